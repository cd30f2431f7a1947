/**
 * Holds the left (-6) and right (-7) soft key codes, both reassignable.
 */
final class SoftKeys {

    public static int LEFT_SOFT_KEY  = -6;
    public static int RIGHT_SOFT_KEY = -7;

}
