import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResumeTest {
	// job: after leaving a game past level 1 for the main menu, continue resumes the saved level with the saved
	// score, lives, ammo and scope time
	@Test
	public void continueResumesTheSavedLevel() {
		Phone.playLevel1();
		Phone.clearLevel();
		Phone.waitState(15);
		assertEquals(2, LuckyGame.savedLevel);
		// The saved values are taken at the results, before level 2 spends any of them.
		final int score = LuckyGame.savedScore, lives = LuckyGame.savedLives, ammo = LuckyGame.savedAmmo, scope = LuckyGame.savedScopeTime;
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitState(17);
		Phone.throughStory();
		Phone.waitUntil(() -> LuckyGame.gameState == 0, "play");
		// A shot and a cut scope time make the live values differ from the saved ones. Continue
		// must bring back the saved ones.
		Phone.press(Phone.KEY_5);
		LuckyGame.scopeTime = 1000;
		// Open the in-game menu, go two down to main menu and choose it.
		Phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.SOFT_LEFT);
		Phone.waitState(6);
		// The menu now offers continue.
		assertEquals(1, Phone.menuEntry());
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitState(1);
		assertEquals(2, LuckyGame.level);
		assertEquals(score, LuckyGame.score);
		assertEquals(lives, LuckyGame.lives);
		assertEquals(ammo, LuckyGame.ammo);
		assertEquals(scope, LuckyGame.scopeTime);
	}
}
