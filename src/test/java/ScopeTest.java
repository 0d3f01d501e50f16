import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScopeTest {
	// job: holding * shows the scope while its time runs down, with a hint when it runs low; hints off silences it
	@Test
	public void scopeRunsDownAndHintsLowTime() {
		Phone.playLevel1();
		LuckyGame.enemyFireTimer = 9000;
		LuckyGame.scopeTime = 2500;
		// Holding star enters scope mode.
		Phone.hold(Phone.STAR);
		assertEquals(4, LuckyGame.playerState);
		Phone.sleep(300);
		Phone.release(Phone.STAR);
		assertEquals(0, LuckyGame.playerState);
		// About 600 ms in the scope takes 2500 below 2000, which is low enough for the hint.
		assertTrue(LuckyGame.scopeTime < 2000);
		assertTrue(LuckyGame.hintVisible);
		assertTrue(Texts.hintScopeLow.startsWith(((String[][])Phone.get("scrollTexts"))[0][0]));
		// hints off in the in-game menu
		Phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.KEY_5);
		assertFalse(LuckyGame.hintsOn);
		// Up reaches back, and 5 resumes play.
		Phone.press(Phone.UP, Phone.KEY_5);
		assertEquals(0, LuckyGame.gameState);
		LuckyGame.enemyFireTimer = 9000;
		LuckyGame.scopeTime = 2500;
		// The hash key shows the scope as well.
		Phone.hold('#');
		Phone.sleep(300);
		Phone.release('#');
		assertTrue(LuckyGame.scopeTime < 2000);
		assertFalse(LuckyGame.hintVisible);
	}
}
