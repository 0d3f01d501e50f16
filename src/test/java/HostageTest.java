import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HostageTest {
	/**
	 * Reads an int private static of the game by name.
	 */
	private static int at(final String name) {
		return ((Integer)Phone.get(name)).intValue();
	}

	// job: shooting the hostage costs a life and plays its animation; shooting its holder counts as a hit
	@Test
	public void hostageCostsALifeHolderCountsAsHit() {
		Phone.resumeLevel(3);
		Phone.waitUntil(() -> LuckyGame.enemyState == 0, "an enemy standing");
		assertEquals(7, LuckyGame.enemyType);
		LuckyGame.enemyFireTimer = 9000;
		final int lives = LuckyGame.lives;
		// Aim at the middle of the hostage's box.
		Phone.aimAt((at("hostageLeft") + at("hostageRight")) / 2, (at("hostageTop") + at("hostageBottom")) / 2);
		Phone.press(Phone.KEY_5);
		assertEquals(3, LuckyGame.enemyState);
		// Hitting the hostage costs one life, and it does not count as a hit.
		assertEquals(lives - 1, LuckyGame.lives);
		assertEquals(0, LuckyGame.levelHits);
		// Slot 45 of the enemy's animations is the hostage's animation.
		assertTrue(Phone.get("enemyAnim") == ((Object[])Phone.get("enemyAnims"))[45]);
		// the holder comes back after the others
		for (int i = 0; i < 3; i++) Phone.killEnemy();
		Phone.waitUntil(() -> LuckyGame.enemyState == 0, "the holder back");
		assertEquals(7, LuckyGame.enemyType);
		final int hits = LuckyGame.levelHits;
		Phone.killEnemy();
		// The holder counts as one hit like any other enemy.
		assertEquals(hits + 1, LuckyGame.levelHits);
	}
}
