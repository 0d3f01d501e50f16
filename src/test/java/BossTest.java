/*
 * Resumes level 4 and kills enemies until one of type 11 or above stands. It then checks that this
 * enemy comes with two enemies left, after the boss hint, and takes one shot per hit point.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BossTest {
	// job: the bosses come last, after the boss hint, and take several hits
	@Test
	public void bossesComeLastAndTakeSeveralHits() {
		Phone.resumeLevel(4);
		while (true) {
			Phone.waitUntil(() -> LuckyGame.enemyState == 0, "an enemy standing");
			if (LuckyGame.enemyType >= 11) break;
			assertTrue(LuckyGame.enemiesLeft > 2);
			Phone.killEnemy();
		}
		assertEquals(2, LuckyGame.enemiesLeft);
		assertEquals(true, Phone.get("bossHintShown"));
		final int hitPoints = ((Integer)Phone.get("enemyHitPoints")).intValue();
		assertTrue(hitPoints >= 3);
		// Each aimed press while it lives adds one shot.
		final int shots = LuckyGame.levelShots;
		Phone.killEnemy();
		assertEquals(hitPoints, LuckyGame.levelShots - shots);
	}
}
