import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// the rules run first, before a game is under way
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BonusTest {
	// job: a dead enemy drops the bonus the player needs; shooting it collects it
	@Test
	public void deadEnemyDropsClipsThatCanBeShot() {
		Phone.playLevel1();
		// A known count makes the result exact: 11 - 1 + 12 = 22.
		LuckyGame.ammo = 11;
		Phone.killEnemy();
		assertEquals(2, LuckyGame.bonusType);
		final int ammo = LuckyGame.ammo;
		Phone.aimAt(LuckyGame.bonusX, LuckyGame.bonusY);
		Phone.press(Phone.KEY_5);
		assertEquals(-1, LuckyGame.bonusType);
		// The shot at the clips spends one bullet, and the clips add twelve.
		assertEquals(ammo - 1 + 12, LuckyGame.ammo);
	}

	// what each kind gives on each difficulty, within the caps
	@Test
	public void bonusKindsAndCaps() throws Exception {
		Phone.start();
		final Method collect = LuckyGame.class.getDeclaredMethod("collectBonus", int.class);
		collect.setAccessible(true);
		LuckyGame.difficulty = 0;
		LuckyGame.lives = 8;
		LuckyGame.score = 0;
		// Two lives bonuses from 8 leave 9, so easy stops lives at 9.
		collect.invoke(null, 0);
		collect.invoke(null, 0);
		assertEquals(9, LuckyGame.lives);
		// Kind 3 gives 25 points on easy.
		collect.invoke(null, 3);
		assertEquals(25, LuckyGame.score);
		LuckyGame.difficulty = 2;
		LuckyGame.scopeTime = 1000;
		LuckyGame.ammo = 50;
		// On hard, kind 1 adds 4000 to the scope time (1000 to 5000), and kind 2 adds six bullets
		// (50 to 56).
		collect.invoke(null, 1);
		collect.invoke(null, 2);
		assertEquals(5000, LuckyGame.scopeTime);
		assertEquals(56, LuckyGame.ammo);
		// A second clip would give 62, but hard stops ammo at 60.
		collect.invoke(null, 2);
		assertEquals(60, LuckyGame.ammo);
		// Kind 5 gives 500 on hard: 25 + 500 = 525.
		collect.invoke(null, 5);
		assertEquals(525, LuckyGame.score);
		LuckyGame.difficulty = 1;
		LuckyGame.scopeTime = 17000;
		LuckyGame.score = 99950;
		// On normal, the scope time stops at 18000 and the score stops at 99999. Without those
		// limits, 17000 and 99950 would go past them.
		collect.invoke(null, 1);
		collect.invoke(null, 4);
		assertEquals(18000, LuckyGame.scopeTime);
		assertEquals(99999, LuckyGame.score);
	}
}
