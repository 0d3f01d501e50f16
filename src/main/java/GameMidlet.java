import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// base MIDlet running the game loop; the game extends this class
public abstract class GameMidlet extends MIDlet implements Runnable {
	// exit request
	public static boolean quitRequested;
	public static boolean paused = true;
	public static GameMidlet instance;
	public static Display display;

	// collect the garbage and give the VM a moment
	public static final void collectGarbage() {
		System.gc();
		try { Thread.sleep(20); } catch (InterruptedException e) { }
	}

	// start the midlet and initialize it
	public final /*override*/ void startApp() {
		// Initiate everything in if not yet...
		if (instance == null) {
			instance = this;
			display = Display.getDisplay(this);
			new MainCanvas();
			onResize(MainCanvas.screenWidth, MainCanvas.screenHeight);
			new Thread(this).start();
		}

		// show the main canvas and resume
		display.setCurrent(MainCanvas.instance);
		paused = false;
		onResume();
	}

	// pauses the app
	public final /*override*/ void pauseApp() {
		paused = true;
		MainCanvas.clearKeyState();
		onPause();
	}

	// called when the canvas is shown
	public final void onShow() {
		paused = false;
		onResume();
	}

	// called when the canvas is hidden
	public final void onHide() {
		paused = true;
		MainCanvas.clearKeyState();
		onPause();
	}

	// run the game loop until exit is requested
	public final /*override*/ void run() {
		long t = System.currentTimeMillis();

		while (!quitRequested) {
			for (; paused; Thread.yield()) { }

			// fetch current time
			long t1 = System.currentTimeMillis();
			int dt = (int)(t1 - t);
			final int elapsed = dt;
			t = t1;

			// clamp the time step
			if (dt < 75) {
				dt = 75;
			} else if (dt > 125) {
				dt = 125;
			}

			// Update, paint then wait for the rest of the frame...
			update(dt, elapsed);
			render();
			MainCanvas.instance.flushGraphics();
			final long s = 75L - (System.currentTimeMillis() - t1);
			if (s > 0L) {
				try {
					Thread.sleep(s);
				} catch (InterruptedException e) {
				}
			}

			// make sure at least 75 ms passed since the frame started
			for (; (System.currentTimeMillis() - t1) < 75L; Thread.yield()) { }
		}

		// release the display and notify that the MIDlet is done
		display = null;
		notifyDestroyed();
	}

	// to be implemented in the actual game
	public abstract void onResize(final int w, final int h);
	public abstract void destroyApp(boolean ok);
	public abstract void update(int dt, int elapsed);
	public abstract void render();
	public abstract void onPause();
	public abstract void onResume();
}
