/*
 * MIDlet lifecycle: the first startApp builds and starts one GameScreen, and each startApp resumes
 * it; pauseApp pauses it; destroyApp calls GameScreen.loadChunkTable, printing any exception, then
 * resets shared canvas state.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftSPDN extends MIDlet {

	private static GameScreen gameCanvas = null;
	public static GloftSPDN instance;

	public GloftSPDN() {
		instance = this;
	}

	public final void destroyApp(boolean unconditional) {
		try {
			GameScreen.loadChunkTable();
		} catch (Exception exception) {
			System.out.println("Exception e::" + exception);
		}
		// resetState runs only if startApp has built the canvas.
		if (gameCanvas != null)
			ResourceGameCanvas.resetState();
	}

	public final void pauseApp() {
		// Requires startApp to have run first, since gameCanvas stays null until then.
		gameCanvas.pause();
	}

	public final void startApp() {
		if (gameCanvas == null) {
			gameCanvas = new GameScreen(this, Display.getDisplay(this));
			gameCanvas.start();
		}
		gameCanvas.resume();
	}
}
