import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: makes the FactsCanvas, whose own thread runs the app, and shows it.
 */
public class FactsMIDlet extends MIDlet {
	public FactsCanvas canvas;

	protected void startApp() {
		// startApp runs again after each resume, so the canvas is made only once.
		if (canvas == null) {
			canvas = new FactsCanvas(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
