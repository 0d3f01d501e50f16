import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContinueTest {
	// job: losing the last life offers to continue with a countdown; OK restarts the level with the score
	// it began with and fresh lives; letting the countdown run out ends in game over, then the title
	@Test
	public void continueThenCountdownRunsOut() {
		Phone.resumeLevel(2);
		Phone.killEnemy();
		// The kill lifts the score above the 300 it began with. This is how the restart is seen to
		// go back to 300.
		assertTrue(LuckyGame.score > 300);
		Phone.loseLastLife();
		assertEquals(10, Phone.get("countdown"));
		// The countdown starts at 10 and must drop within 1.5 s.
		Phone.sleep(1500);
		assertTrue(((Integer)Phone.get("countdown")).intValue() < 10);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitState(4);
		Phone.waitState(1);
		assertEquals(2, LuckyGame.level);
		assertEquals(300, LuckyGame.score);
		assertEquals(5, LuckyGame.lives);
		// loseLastLife needs an enemy standing, so play must be under way again first.
		Phone.waitUntil(() -> LuckyGame.gameState == 0, "play");
		Phone.loseLastLife();
		Phone.waitState(5);
		Phone.waitState(13);
	}
}
