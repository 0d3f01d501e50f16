import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelEndTest {
	// job: with every enemy down the level ends, the results show, OK goes on to the next story and the progress is saved
	@Test
	public void resultsThenStoryAndSavedProgress() {
		Phone.playLevel1();
		// Read the count before clearing, so the expected score can be worked out.
		final int enemies = ((Integer)Phone.get("enemyCount")).intValue();
		Phone.clearLevel();
		Phone.waitUntil(() -> LuckyGame.gameState == 5, "the wipe");
		Phone.waitState(15);
		final String[][] texts = (String[][])Phone.get("scrollTexts");
		// Every shot hit, so the accuracy is 100.0%; none of the two items were found.
		assertEquals("100.0%", texts[1][0]);
		assertEquals("0/2", texts[3][0]);
		assertEquals("$0", texts[6][0]);
		assertEquals("$200", texts[8][0]);
		assertEquals("$" + LuckyGame.score, texts[10][0]);
		// Five points per enemy plus 200: six enemies would give 230.
		assertEquals(enemies * 5 + 200, LuckyGame.score);
		assertTrue(LuckyGame.canContinue);
		// The saved progress points at the next level.
		assertEquals(2, LuckyGame.savedLevel);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitState(17);
		assertEquals(1, LuckyGame.storyIndex);
		// start again from the saved record: the menu offers continue
		LuckyGame.canContinue = false;
		// Clearing the flag in memory and restarting at state 0 means continue can only come back
		// from the saved record.
		LuckyGame.nextState = 0;
		Phone.toMainMenu();
		assertEquals(1, Phone.menuEntry());
	}
}
