/*
 * Starts an easy game and follows the story's nine pages, then the level intro. Its loading step
 * may only grow until it reaches 14, and play then begins with eight lives.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryTest {
	// job: a new game on easy shows the story's pages with pictures, then the level intro and its loading bar
	@Test
	public void storyPagesThenLevelIntroLoads() {
		// UP moves from the preselected normal entry to easy.
		Phone.newGame(Phone.UP);
		assertEquals(0, LuckyGame.difficulty);
		assertEquals(4, ((SpriteSheet)Phone.get("storySheet")).frameCount);
		final int pages = ((int[])Phone.get("storyPageHeights")).length;
		assertEquals(9, pages);
		for (int page = 1; page < pages; page++) {
			Phone.press(Phone.SOFT_LEFT);
			assertEquals(page, Phone.get("storyPage"));
		}
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitUntil(() -> LuckyGame.state == 2, "level intro");
		final String[][] texts = (String[][])Phone.get("scrollTexts");
		assertEquals(Texts.level1Title, texts[0][1]);
		assertEquals(Texts.level1Subtitle, texts[1][0]);
		int step = 0;
		// Polls every 20 ms while the intro lasts, so the steps are sampled rather than each one
		// seen.
		while (LuckyGame.state == 2) {
			final int now = ((Integer)Phone.get("loadStep")).intValue();
			assertTrue(now >= step);
			step = now;
			Phone.sleep(20);
		}
		assertEquals(14, step);
		Phone.waitState(1);
		assertEquals(8, LuckyGame.lives);
	}
}
