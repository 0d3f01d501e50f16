import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShootTest {
	// job: a shot uses a bullet and a wall takes its hole; an empty gun clicks; bullets come back up to six
	@Test
	public void shotHoleEmptyGunAndRegain() {
		Phone.playLevel1();
		LuckyGame.enemyFireTimer = 9000;
		final int ammo = LuckyGame.ammo;
		// the wall at the centre of the world
		Phone.aimAt(192, 160);
		Phone.press(Phone.KEY_5);
		assertEquals(ammo - 1, LuckyGame.ammo);
		assertEquals(1, LuckyGame.levelShots);
		// The wall's hole is stored from objects[254] on.
		assertEquals(37, LuckyGame.objects[254]);
		assertEquals(192, LuckyGame.objects[255]);
		LuckyGame.ammo = 0;
		// Fire also shoots. With no bullets the gun only clicks, so neither count moves.
		Phone.press(Phone.FIRE);
		assertEquals(0, LuckyGame.ammo);
		assertEquals(1, LuckyGame.levelShots);
		LuckyGame.enemyFireTimer = 9000;
		Phone.sleep(2000);
		// One bullet comes back within 2 s.
		assertEquals(1, LuckyGame.ammo);
		LuckyGame.ammo = 6;
		Phone.sleep(2500);
		// At six bullets none is added.
		assertEquals(6, LuckyGame.ammo);
	}
}
