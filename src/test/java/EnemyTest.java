import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyTest {
	// job: enemies appear in turn with a countdown; a hit takes a hit point, the last kills and scores;
	// an enemy's shot costs a life, shakes the screen and brings the camera back to it
	@Test
	public void hitKillThenGetShot() {
		Phone.playLevel1();
		Phone.waitUntil(() -> LuckyGame.enemyState == 0, "an enemy standing");
		// A standing enemy has its fire countdown running. Setting it high holds the shot while
		// the test aims.
		assertTrue(LuckyGame.enemyFireTimer > 0);
		LuckyGame.enemyFireTimer = 9000;
		final int first = ((Integer)Phone.get("currentEnemy")).intValue();
		Phone.aimAt(LuckyGame.enemyCenterX, LuckyGame.enemyCenterY);
		Phone.press(Phone.KEY_5);
		// Two hit points: the first hit leaves one and the second kills.
		assertEquals(1, Phone.get("enemyHitPoints"));
		Phone.press(Phone.KEY_5);
		assertTrue(LuckyGame.enemyKilled);
		// Five points per kill, counted from a score of zero.
		assertEquals(5, LuckyGame.score);
		Phone.waitUntil(() -> LuckyGame.enemyState == 0 && ((Integer)Phone.get("currentEnemy")).intValue() != first, "the next enemy");
		// The next enemy's fire timer is left alone so that it shoots.
		final int lives = LuckyGame.lives;
		Phone.waitUntil(() -> LuckyGame.lives < lives, "its shot");
		assertEquals(1, LuckyGame.playerState);
		assertTrue(LuckyGame.shakeOffset != 0);
		Phone.waitUntil(() -> LuckyGame.playerState == 3, "the camera back on the enemy");
		// Once the camera has come back, the enemy's centre must lie inside the camera's bounds.
		assertTrue(LuckyGame.enemyCenterX >= LuckyGame.cameraLeft && LuckyGame.enemyCenterX <= LuckyGame.cameraRight);
		assertTrue(LuckyGame.enemyCenterY >= LuckyGame.cameraTop && LuckyGame.enemyCenterY <= LuckyGame.cameraBottom);
	}
}
