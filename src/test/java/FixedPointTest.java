/*
 * Checks the fixed-point helpers against floating point, with the tables of chunks 0 and 1 of
 * /data loaded as GameScreen.load does first.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class FixedPointTest {

    @BeforeClass
    public static void loadTheShippedTables() {
        ResourceGameCanvas.loadTables(GameScreen.DATA, 0, 1);
    }

    @Test
    public void sineAndCosineFollowTheCircleForAnyAngle() {
        for (int angle = -512; angle <= 512; angle++) {
            // 256 angle units make a full turn and results are scaled by 256; angles outside 0 to
            // 255 must wrap.
            double radians = angle * Math.PI / 128;
            assertEquals("sine " + angle, Math.sin(radians) * 256, ResourceGameCanvas.sine(angle), 1.01);
            assertEquals("cosine " + angle, Math.cos(radians) * 256, ResourceGameCanvas.cosine(angle), 1.01);
        }
    }

    @Test
    public void computeAngleFindsTheDirectionInEveryOctantAndOnTheAxes() {
        for (int degrees = 0; degrees < 360; degrees += 5) {
            double radians = Math.toRadians(degrees);
            int angle = ResourceGameCanvas.computeAngle((int) Math.round(Math.cos(radians) * 1000),
                                                        (int) Math.round(Math.sin(radians) * 1000));
            // Folds the error into -128 to 127 so a wrap counts as near: angle 255 for 0 degrees
            // gives (255 + 384) % 256 - 128 = -1.
            int difference = (angle - degrees * 256 / 360 + 384) % 256 - 128;
            assertEquals(degrees + " degrees gave " + angle, 0, difference, 1.01);
        }
    }

    @Test
    public void squareRootHoldsAcrossItsRanges() {
        for (long value = 1; value < Integer.MAX_VALUE; value = value * 3 + 7) {
            double root = Math.sqrt(value);
            // The allowed error grows with the root, by a sixteenth plus one.
            assertEquals("sqrt " + value, root, ResourceGameCanvas.squareRoot((int) value), root / 16 + 1);
        }
        assertEquals(0, ResourceGameCanvas.squareRoot(-5));
    }

    @Test
    public void fixedPointProductQuotientAndRounding() {
        // The expected values agree with a * b / 256 and a * 256 / b: 384 * 640 / 256 = 960 and
        // 256 * 256 / 360 = 182 after truncation; roundFixed takes 1.5 (384) up to 2.
        assertEquals(960, ResourceGameCanvas.multiplyScale(384, 640));
        assertEquals(-960, ResourceGameCanvas.multiplyScale(-384, 640));
        assertEquals(182, ResourceGameCanvas.divideScale(256, 360));
        assertEquals(640, ResourceGameCanvas.divideScale(1280, 512));
        assertEquals(1, ResourceGameCanvas.roundFixed(383));
        assertEquals(2, ResourceGameCanvas.roundFixed(384));
        assertEquals(64, ResourceGameCanvas.toScreenScale(90));
    }
}
