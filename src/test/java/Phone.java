import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

// runs the real LuckyGame in MicroEmulator's headless host, once per jvm, and presses the phone's keys
public final class Phone {
	// key codes of the default device
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	/**
	 * The digit and star keys send their character codes.
	 */
	public static final int KEY_0 = '0', KEY_2 = '2', KEY_4 = '4', KEY_5 = '5', KEY_6 = '6', KEY_3 = '3', STAR = '*';

	// start the midlet if not yet and wait for the language chooser
	public static void start() {
		// The midlet sets MainCanvas.instance once it is running, so the host starts only once per
		// jvm.
		if (MainCanvas.instance == null) Headless.main(new String[] {"--usesystemclassloader", "LuckyGame"});
		waitState(18);
	}

	// from the start, choose english and go past the splash and the title to the main menu
	public static void toMainMenu() {
		start();
		// The chooser opens on english, so the left soft key picks it.
		press(SOFT_LEFT);
		waitState(13);
		press(KEY_5);
		waitState(6);
	}

	// press and release each key in turn, giving the game a few frames after each
	public static void press(final int... codes) {
		for (final int code : codes) {
			hold(code);
			release(code);
		}
	}

	public static void hold(final int code) {
		MainCanvas.instance.keyPressed(code);
		// Each pause lets the game loop handle the event before the next one arrives.
		sleep(300);
	}

	public static void release(final int code) {
		MainCanvas.instance.keyReleased(code);
		sleep(300);
	}

	// from the start, open new game, pick a difficulty with the keys (none: normal) and wait for the story
	public static void newGame(final int... keys) {
		toMainMenu();
		press(SOFT_LEFT);
		waitState(7);
		press(keys);
		press(SOFT_LEFT);
		waitState(17);
	}

	// walk the story's pages, then wait for the level to load and begin
	public static void throughStory() {
		while (LuckyGame.state == 17) press(SOFT_LEFT);
		waitState(1);
	}

	// from the start, begin a new game on normal and go through the story, the loading and the briefing of level 1
	public static void playLevel1() {
		newGame();
		throughStory();
		waitUntil(() -> LuckyGame.gameState == 3, "briefing");
		while (LuckyGame.gameState == 3) press(SOFT_LEFT);
	}

	// from the start, with a game saved at the level on normal with 300 points, continue it from the main menu until play begins
	public static void resumeLevel(final int level) {
		start();
		LuckyGame.canContinue = true;
		LuckyGame.savedLevel = level;
		LuckyGame.savedDifficulty = 1;
		LuckyGame.savedScore = 300;
		LuckyGame.savedLives = 5;
		LuckyGame.savedAmmo = 30;
		LuckyGame.savedScopeTime = 12000;
		toMainMenu();
		press(KEY_5);
		waitState(1);
		waitUntil(() -> LuckyGame.gameState == 0, "play");
	}

	// kill every enemy left in the level
	public static void clearLevel() {
		// The count is taken once up front, because enemiesLeft drops as the enemies die.
		for (int n = LuckyGame.enemiesLeft; n > 0; n--) killEnemy();
		waitUntil(() -> LuckyGame.gameState == 6, "the level's end");
	}

	// let the next standing enemy shoot the player on the last life, then wait for the continue screen
	public static void loseLastLife() {
		// With no lives left, the next enemy shot ends the game.
		LuckyGame.lives = 0;
		waitUntil(() -> LuckyGame.enemyState == 0, "an enemy standing");
		// A short fire timer makes the standing enemy shoot soon.
		LuckyGame.enemyFireTimer = 100;
		waitState(3);
	}

	// skip the scrolling text to where its last line leaves the view
	public static void skipScroll() {
		try {
			final Field offset = LuckyGame.class.getDeclaredField("scrollOffset");
			offset.setAccessible(true);
			// The offset 2 minus the content height puts the last line just past the top: a height
			// of 400 gives -398.
			offset.setInt(null, 2 - ((Integer)get("scrollContentHeight")).intValue());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	// put the sight's centre on a point of the world, as the game does after a hit
	public static void aimAt(final int x, final int y) {
		try {
			final Method m = LuckyGame.class.getDeclaredMethod("setCursor", int.class, int.class, int.class);
			m.setAccessible(true);
			m.invoke(null, x, y, 3);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	// wait for the current enemy to stand, hold its fire, and shoot it until it dies
	public static void killEnemy() {
		waitUntil(() -> LuckyGame.enemyState == 0, "an enemy standing");
		// Each shot takes one hit point. The fire timer is held again before every shot, so the
		// enemy cannot shoot in between.
		while (!LuckyGame.enemyKilled) {
			LuckyGame.enemyFireTimer = 9000;
			aimAt(LuckyGame.enemyCenterX, LuckyGame.enemyCenterY);
			press(KEY_5);
		}
	}

	// wait until the game has entered the state and run a frame in it
	public static void waitState(final int state) {
		// nextState < 0 means no change is pending, and stateFrames > 0 means a frame has run in
		// the new state.
		waitUntil(() -> LuckyGame.state == state && LuckyGame.nextState < 0 && LuckyGame.stateFrames > 0, "state " + state);
	}

	public static void waitUntil(final BooleanSupplier condition, final String what) {
		// 600 tries of 50 ms give at most 30 s before the test fails.
		for (int t = 0; t < 600; t++) {
			if (condition.getAsBoolean()) return;
			sleep(50);
		}
		fail("no " + what + " in state " + LuckyGame.state);
	}

	// the menu entry under the cursor
	public static int menuEntry() {
		// The menu's entries sit one per slot from objects[432] on.
		return LuckyGame.objects[432 + ((Integer)get("menuIndex")).intValue()];
	}

	// a private static of the game
	public static Object get(final String name) {
		try {
			final Field f = LuckyGame.class.getDeclaredField(name);
			f.setAccessible(true);
			// The fields are static, so no instance is passed.
			return f.get(null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	public static void sleep(final long ms) {
		// An interrupt only cuts the wait short.
		try { Thread.sleep(ms); } catch (InterruptedException e) { }
	}
}
