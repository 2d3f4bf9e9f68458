import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas, shows it and starts its thread, whose run() is the game
 * loop. quit() is the one way the game ends the MIDlet.
 */
public final class MainClass extends MIDlet {

	public static MainClass midlet;
	private RacingCanvas canvas;

	public MainClass() {
		midlet = this;
	}

	protected void startApp() {
		if (canvas == null) {
			canvas = new RacingCanvas(false);
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		} else {
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public static void quit() {
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}
}
