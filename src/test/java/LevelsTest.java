import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelsTest {
	// job: levels 2 to 5 each load one of their variants and play to their results and the next story
	@Test
	public void levelsTwoToFivePlayThrough() {
		Phone.resumeLevel(2);
		for (int level = 2; level <= 5; level++) {
			assertEquals(level, LuckyGame.level);
			// Each level loads variant 1, 2 or 3.
			assertTrue(LuckyGame.levelVariant >= 1 && LuckyGame.levelVariant <= 3);
			assertTrue(((Integer)Phone.get("enemyCount")).intValue() >= 2);
			Phone.clearLevel();
			Phone.waitState(15);
			Phone.press(Phone.SOFT_LEFT);
			Phone.waitState(17);
			// For levels 2 to 5 this is the level itself: level 2 is followed by story 2.
			assertEquals(level < 5 ? level : 5, LuckyGame.storyIndex);
			// After level 5 the ending story follows instead of another level.
			if (level == 5) break;
			Phone.throughStory();
			Phone.waitUntil(() -> LuckyGame.gameState == 0, "play");
		}
	}
}
