/*
 * Starts the game, samples the middle sprite's frame across 30 painted frames and expects it to
 * visit every frame of sequence 0 of sprite sheet 1 without finishing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class AnimationTest {

    @Test
    public void theSpriteInTheMiddlePlaysItsSequenceInALoop() throws Exception {
        Game.start();
        Set<Integer> seen = new HashSet<Integer>();
        for (int i = 0; i < 30; i++) {
            seen.add(GameScreen.animation.getFrame());
            Game.frames(1);
        }
        assertEquals(GameScreen.sprites[1].getFrameCount(0), seen.size());
        assertFalse(GameScreen.animation.isFinished());
    }
}
