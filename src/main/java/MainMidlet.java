/*
 * Boots the game as a MIDlet: the constructor keeps the instance in app and builds the canvas,
 * startApp hands control over, and exitApp shuts down.
 */
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {

	static MainMidlet app = null;

	static GameCanvas2 c;

	public final void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	public final void pauseApp() {
		notifyPaused();
	}

	public MainMidlet() {
		app = this;
		c = new GameCanvas2();
	}

	public static void exitApp() {
		app.destroyApp(true);
		app.notifyDestroyed();
		app = null;
	}
	
	public final void startApp() {
		c.startApp();
	}

}
