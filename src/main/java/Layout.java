/**
 * Holds a table of int layout values, each built by passing a plain number through
 * ResourceGameCanvas.toFixed, with a few negated, multiplied or divided after the call. Interface
 * fields are implicitly public, static and final, so every entry is computed once, when Layout is
 * first initialized, and that initialization runs toFixed in ResourceGameCanvas; toFixed must
 * already work at that point, before any entry is read.
 */
interface Layout {
	/**
	 * Because each initializer calls a method, none of these is a compile-time constant: other
	 * classes read the field at run time instead of inlining a literal, so a change to toFixed
	 * reaches every entry without touching its users.
	 */
	public static int LAYOUT_01 = ResourceGameCanvas.toFixed(225);
	public static int LAYOUT_02 = ResourceGameCanvas.toFixed(480);
	public static int LAYOUT_03 = ResourceGameCanvas.toFixed(350);
	public static int LAYOUT_04 = ResourceGameCanvas.toFixed(10);
	public static int LAYOUT_05 = ResourceGameCanvas.toFixed(75);
	public static int LAYOUT_06 = ResourceGameCanvas.toFixed(170);
	public static int LAYOUT_07 = ResourceGameCanvas.toFixed(80);
	public static int LAYOUT_08 = ResourceGameCanvas.toFixed(120);
	public static int LAYOUT_09 = ResourceGameCanvas.toFixed(40);
	/**
	 * Same input as LAYOUT_09, kept as its own field, so editing one of the two leaves the other
	 * unchanged.
	 */
	public static int LAYOUT_10 = ResourceGameCanvas.toFixed(40);
	public static int LAYOUT_11 = ResourceGameCanvas.toFixed(20);
	public static int LAYOUT_12 = ResourceGameCanvas.toFixed(15);
	public static int LAYOUT_13 = ResourceGameCanvas.toFixed(25);
	public static int LAYOUT_14 = ResourceGameCanvas.toFixed(10);
	/**
	 * Zero goes through toFixed like the other inputs, so this entry is whatever toFixed returns
	 * for 0, not necessarily a literal 0.
	 */
	public static int LAYOUT_15 = ResourceGameCanvas.toFixed(0);
	public static int LAYOUT_16 = ResourceGameCanvas.toFixed(7);
	public static int LAYOUT_17 = ResourceGameCanvas.toFixed(2);
	public static int LAYOUT_18 = ResourceGameCanvas.toFixed(2);
	/**
	 * LAYOUT_19 and LAYOUT_20 pass a negative input into toFixed, while LAYOUT_39 and LAYOUT_53
	 * negate the converted result; the two forms give the same number only if toFixed(-n) equals
	 * -toFixed(n).
	 */
	public static int LAYOUT_19 = ResourceGameCanvas.toFixed(-2);
	public static int LAYOUT_20 = ResourceGameCanvas.toFixed(-2);
	public static int LAYOUT_21 = ResourceGameCanvas.toFixed(3);
	public static int LAYOUT_22 = ResourceGameCanvas.toFixed(2);
	public static int LAYOUT_23 = ResourceGameCanvas.toFixed(2);
	public static int LAYOUT_24 = ResourceGameCanvas.toFixed(140);
	public static int LAYOUT_25 = ResourceGameCanvas.toFixed(85);
	public static int LAYOUT_26 = ResourceGameCanvas.toFixed(30);
	public static int LAYOUT_27 = ResourceGameCanvas.toFixed(15);
	public static int LAYOUT_28 = ResourceGameCanvas.toFixed(3);
	/**
	 * Many inputs repeat across separate fields: 200 is used by LAYOUT_29, LAYOUT_91, LAYOUT_106
	 * and LAYOUT_111.
	 */
	public static int LAYOUT_29 = ResourceGameCanvas.toFixed(200);
	public static int LAYOUT_30 = ResourceGameCanvas.toFixed(14);
	public static int LAYOUT_31 = ResourceGameCanvas.toFixed(15);
	public static int LAYOUT_32 = ResourceGameCanvas.toFixed(25);
	public static int LAYOUT_33 = ResourceGameCanvas.toFixed(150);
	public static int LAYOUT_34 = ResourceGameCanvas.toFixed(22);
	public static int LAYOUT_35 = ResourceGameCanvas.toFixed(16);
	public static int LAYOUT_36 = ResourceGameCanvas.toFixed(20);
	public static int LAYOUT_37 = ResourceGameCanvas.toFixed(95);
	public static int LAYOUT_38 = ResourceGameCanvas.toFixed(16);
	/**
	 * The minus sign is applied after the call, so the value is the negation of toFixed(61).
	 */
	public static int LAYOUT_39 = -ResourceGameCanvas.toFixed(61);
	public static int LAYOUT_40 = ResourceGameCanvas.toFixed(60);
	public static int LAYOUT_41 = ResourceGameCanvas.toFixed(36);
	public static int LAYOUT_42 = ResourceGameCanvas.toFixed(100);
	public static int LAYOUT_43 = ResourceGameCanvas.toFixed(800);
	public static int LAYOUT_44 = ResourceGameCanvas.toFixed(20);
	public static int LAYOUT_45 = ResourceGameCanvas.toFixed(300);
	public static int LAYOUT_46 = ResourceGameCanvas.toFixed(350);
	public static int LAYOUT_47 = ResourceGameCanvas.toFixed(75);
	public static int LAYOUT_48 = ResourceGameCanvas.toFixed(100);
	public static int LAYOUT_49 = ResourceGameCanvas.toFixed(250);
	public static int LAYOUT_50 = ResourceGameCanvas.toFixed(20);
	public static int LAYOUT_51 = ResourceGameCanvas.toFixed(40);
	public static int LAYOUT_52 = ResourceGameCanvas.toFixed(30);
	/**
	 * Negated after conversion, like LAYOUT_39.
	 */
	public static int LAYOUT_53 = -ResourceGameCanvas.toFixed(12);
	/**
	 * LAYOUT_54 and LAYOUT_55 use the same input, so they hold equal values.
	 */
	public static int LAYOUT_54 = ResourceGameCanvas.toFixed(720);
	public static int LAYOUT_55 = ResourceGameCanvas.toFixed(720);
	/**
	 * The largest input in the table; the numbers passed to toFixed range from -2 to 1000.
	 */
	public static int LAYOUT_56 = ResourceGameCanvas.toFixed(1000);
	public static int LAYOUT_57 = ResourceGameCanvas.toFixed(35);
	public static int LAYOUT_58 = ResourceGameCanvas.toFixed(10);
	public static int LAYOUT_59 = ResourceGameCanvas.toFixed(40);
	public static int LAYOUT_60 = ResourceGameCanvas.toFixed(10);
	public static int LAYOUT_61 = ResourceGameCanvas.toFixed(40);
	public static int LAYOUT_62 = ResourceGameCanvas.toFixed(20);
	public static int LAYOUT_63 = ResourceGameCanvas.toFixed(150);
	public static int LAYOUT_64 = ResourceGameCanvas.toFixed(80);
	public static int LAYOUT_65 = ResourceGameCanvas.toFixed(100);
	public static int LAYOUT_66 = ResourceGameCanvas.toFixed(150);
	public static int LAYOUT_67 = ResourceGameCanvas.toFixed(30);
	public static int LAYOUT_68 = ResourceGameCanvas.toFixed(50);
	public static int LAYOUT_69 = ResourceGameCanvas.toFixed(10);
	public static int LAYOUT_70 = ResourceGameCanvas.toFixed(10);
	public static int LAYOUT_71 = ResourceGameCanvas.toFixed(60);
	public static int LAYOUT_72 = ResourceGameCanvas.toFixed(45);
	public static int LAYOUT_73 = ResourceGameCanvas.toFixed(40);
	public static int LAYOUT_74 = ResourceGameCanvas.toFixed(67);
	public static int LAYOUT_75 = ResourceGameCanvas.toFixed(250);
	public static int LAYOUT_76 = ResourceGameCanvas.toFixed(150);
	public static int LAYOUT_77 = ResourceGameCanvas.toFixed(75);
	public static int LAYOUT_78 = ResourceGameCanvas.toFixed(35);
	public static int LAYOUT_79 = ResourceGameCanvas.toFixed(24);
	public static int LAYOUT_80 = ResourceGameCanvas.toFixed(20);
	public static int LAYOUT_81 = ResourceGameCanvas.toFixed(2);
	public static int LAYOUT_82 = ResourceGameCanvas.toFixed(20);
	public static int LAYOUT_83 = ResourceGameCanvas.toFixed(60);
	public static int LAYOUT_84 = ResourceGameCanvas.toFixed(30);
	public static int LAYOUT_85 = ResourceGameCanvas.toFixed(24);
	public static int LAYOUT_86 = ResourceGameCanvas.toFixed(10);
	public static int LAYOUT_87 = ResourceGameCanvas.toFixed(60);
	public static int LAYOUT_88 = ResourceGameCanvas.toFixed(6);
	public static int LAYOUT_89 = ResourceGameCanvas.toFixed(6);
	public static int LAYOUT_90 = ResourceGameCanvas.toFixed(30);
	public static int LAYOUT_91 = ResourceGameCanvas.toFixed(200);
	public static int LAYOUT_92 = ResourceGameCanvas.toFixed(150);
	public static int LAYOUT_93 = ResourceGameCanvas.toFixed(100);
	public static int LAYOUT_94 = ResourceGameCanvas.toFixed(75);
	public static int LAYOUT_95 = ResourceGameCanvas.toFixed(10);
	public static int LAYOUT_96 = ResourceGameCanvas.toFixed(250);
	public static int LAYOUT_97 = ResourceGameCanvas.toFixed(25);
	public static int LAYOUT_98 = ResourceGameCanvas.toFixed(5);
	/**
	 * Multiplied after conversion: three times toFixed(200), which equals toFixed(600) only if
	 * toFixed scales linearly; a product past Integer.MAX_VALUE would wrap, as Java int arithmetic
	 * does.
	 */
	public static int LAYOUT_99 = ResourceGameCanvas.toFixed(200) * 3;
	public static int LAYOUT_100 = ResourceGameCanvas.toFixed(20);
	public static int LAYOUT_101 = ResourceGameCanvas.toFixed(60);
	public static int LAYOUT_102 = ResourceGameCanvas.toFixed(30);
	public static int LAYOUT_103 = ResourceGameCanvas.toFixed(700);
    public static int LAYOUT_104 = ResourceGameCanvas.toFixed(450);
    public static int LAYOUT_105 = ResourceGameCanvas.toFixed(400);
    public static int LAYOUT_106 = ResourceGameCanvas.toFixed(200);
    public static int LAYOUT_107 = ResourceGameCanvas.toFixed(450);
    public static int LAYOUT_108 = ResourceGameCanvas.toFixed(10);
    public static int LAYOUT_109 = ResourceGameCanvas.toFixed(100);
    public static int LAYOUT_110 = ResourceGameCanvas.toFixed(50);
    public static int LAYOUT_111 = ResourceGameCanvas.toFixed(200);
    public static int LAYOUT_112 = ResourceGameCanvas.toFixed(500);
    public static int LAYOUT_113 = ResourceGameCanvas.toFixed(10);
	public static int LAYOUT_114 = ResourceGameCanvas.toFixed(150);
	/**
	 * Divided after conversion with int division, which truncates toward zero: if toFixed(180)
	 * returned 100, this entry would be 33, dropping the remainder 1.
	 */
	public static int LAYOUT_115 = ResourceGameCanvas.toFixed(180)/3;
	/**
	 * Last entry; a new entry that reads another Layout field must come after that field, since
	 * the static initializers run in textual order.
	 */
	public static int LAYOUT_116 = ResourceGameCanvas.toFixed(250);
}
