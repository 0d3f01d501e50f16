import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndingTest {
	// job: finishing level 5 shows the ending story, the summary, the ending credits and the closing line, then
	// game over and the name entry; finishing on normal unlocks hard for good, which starts with its own lives,
	// ammo and scope time
	@Test
	public void endingThenHardUnlocked() {
		Phone.resumeLevel(5);
		Phone.clearLevel();
		Phone.waitState(15);
		// Both flags are already set when the results of level 5 show, before the ending story.
		assertTrue(LuckyGame.hardUnlocked && LuckyGame.gameCompleted);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitState(17);
		assertEquals(5, LuckyGame.storyIndex);
		while (LuckyGame.storyIndex == 5) Phone.press(Phone.SOFT_LEFT);
		Phone.waitState(17);
		final String[][] summary = (String[][])Phone.get("storyTexts");
		// Row 2 of the summary holds the final score, and row 5 holds the rank for normal.
		assertEquals(Integer.toString(LuckyGame.score), summary[2][0]);
		assertEquals(Texts.rankNormal, summary[5][0]);
		while (LuckyGame.state == 17) Phone.press(Phone.SOFT_LEFT);
		Phone.waitState(11);
		assertNotNull(Phone.get("endingImage"));
		// skip to the credits' last line leaving the view: the closing line shows, then game over after 5 s
		Phone.skipScroll();
		// endingTime stays negative until the closing line shows.
		Phone.waitUntil(() -> ((Integer)Phone.get("endingTime")).intValue() >= 0, "the closing line");
		Phone.waitState(14);
		Phone.press(Phone.SOFT_LEFT, Phone.SOFT_LEFT, Phone.SOFT_LEFT);
		Phone.waitState(8);
		// start again from the saved record: hard can be chosen
		LuckyGame.hardUnlocked = false;
		LuckyGame.nextState = 0;
		// One down from normal picks hard.
		Phone.newGame(Phone.DOWN);
		assertEquals(2, LuckyGame.difficulty);
		assertEquals(3, LuckyGame.lives);
		assertEquals(24, LuckyGame.ammo);
		assertEquals(8000, LuckyGame.scopeTime);
	}
}
