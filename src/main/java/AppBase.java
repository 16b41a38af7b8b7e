import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Main (MIDlet) application class.
 */

public class AppBase extends MIDlet {

	// The 'canvas' belongs to the application.
	private GameScreen canvas;

	/**
	 * Start the application goes here.
	 * 
	 * @throws javax.microedition.midlet.MIDletStateChangeException
	 */
	protected final void startApp() throws MIDletStateChangeException {
		// Called on first start and whenever the application is resumed.
		
		// if there is no GameScreen yet, then we have not been
		// 'started' before and we should initialize.
		if (canvas == null) {
			// canvas is null only before the first startApp, so it also marks the first start:
			// initialize runs once and every later call resumes instead.
			canvas = new GameScreen(this);
			// set the Display to the canvas first, then kick
			// off our initialization routine.
			Display.getDisplay(this).setCurrent(canvas);
			canvas.start();
		} else {
			// set the display to the canvas and resume it. The canvas is set only when it is not
			// current already: the host answers setting the current one again with a late
			// hideNotify, which would pause the game once more.
			if (Display.getDisplay(this).getCurrent() != canvas) {
				Display.getDisplay(this).setCurrent(canvas);
			}
			canvas.resume();
		}
	}

	/**
	 * Destroy the application goes here.
	 * 
	 * @throws javax.microedition.midlet.MIDletStateChangeException
	 */
	protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		// This relies on startApp having run at least once, because canvas is only assigned there.
		canvas.stop();
	}

	/**
	 * Pause the application goes here.
	 */
	protected final void pauseApp() {
		// The canvas is paused before the platform is told the application is paused.
		canvas.pause();

		notifyPaused();
	}
	
	/**
	 * Ends the application.
	 */
	final void exit() {
		notifyDestroyed();
	}
}
