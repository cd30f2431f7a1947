import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void theEmulatorStartsTheGameAndItsLoopPaintsFrames() throws Exception {
        Game.start();
        int first = Game.frameCount();
        Game.frames(5);
        assertTrue(Game.frameCount() >= first + 5);
        assertTrue(ResourceGameCanvas.frameDelta > 0);
        assertTrue(GameScreen.sprites[0] != null && ResourceGameCanvas.getString(0).length() > 0);
    }
}
