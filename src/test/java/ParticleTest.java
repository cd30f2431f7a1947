/*
 * Drives the running game with key presses and frame steps, then reads the particle rows in
 * EntityManager.subUnits by reflection. The first entity's params[0] is 0 while a burst is alive
 * and -1 once it has ended. The second test zeroes two table cells before firing to check that a
 * row without spread still launches particles.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ParticleTest {

    /**
     * Each row is one particle: columns 0 and 1 hold its position, column 2 its sideways speed.
     */
    private static int[][] children() throws Exception {
        return (int[][]) Game.field(EntityManager.class, "subUnits").get(null);
    }

    @Test
    public void fireSpawnsABurstWhoseParticlesMoveAndThenReleaseIt() throws Exception {
        GameScreen screen = Game.start();
        screen.keyPressed(53);
        Game.frames(2);
        screen.keyReleased(53);
        assertEquals(0, GameScreen.levelEntities[0].params[0]);
        int child[] = children()[0];
        assertTrue(child[6] > 0);
        // Upwards first: the burst's base angle is 180 degrees.
        assertTrue(child[1] < ResourceGameCanvas.toFixed(TileLayers.getLayerY(1) + 240));
        int x = child[0], y = child[1];
        Game.frames(2);
        assertTrue(x != child[0] || y != child[1]);
        Game.hold(-5, 1);
        assertEquals(0, GameScreen.levelEntities[0].params[0]);
        // The 60-frame cap makes a burst that never ends fail the assertion below instead of
        // hanging the test.
        for (int i = 0; i < 60 && GameScreen.levelEntities[0].params[0] != -1; i++) {
            Game.frames(1);
        }
        assertEquals(-1, GameScreen.levelEntities[0].params[0]);
        Game.hold(-5, 1);
        assertEquals(0, GameScreen.levelEntities[0].params[0]);
    }

    @Test
    public void aRowWithoutSpreadOrLifespanVarianceStillLaunchesParticles() throws Exception {
        Game.start();
        // Waits for any earlier burst to end, so the press below spawns a fresh burst after the
        // edits.
        for (int i = 0; i < 100 && GameScreen.levelEntities[0].params[0] != -1; i++) {
            Game.frames(1);
        }
        ((short[][]) Game.field(EntityManager.class, "unitTable").get(null))[2][1] = 0;
        ((short[][]) Game.field(EntityManager.class, "unitTableScaled").get(null))[2][3] = 0;
        Game.hold(53, 1);
        int child[] = children()[0];
        assertTrue(child[6] > 0);
        // Straight up, at 180 degrees: no sideways speed.
        assertEquals(0, child[2]);
    }
}
