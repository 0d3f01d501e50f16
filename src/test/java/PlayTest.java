import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
	// job: four briefing hints, then the keys move the sight, the camera follows and arrows point to the enemy
	@Test
	public void briefingThenSightAndCameraMove() {
		Phone.newGame();
		Phone.throughStory();
		Phone.waitUntil(() -> LuckyGame.gameState == 3, "briefing");
		for (int i = 0; i < 4; i++) {
			assertEquals(i, LuckyGame.briefingIndex);
			// Each of the four briefing pages shows its hint, and the left soft key moves on.
			assertTrue(LuckyGame.hintVisible);
			Phone.press(Phone.SOFT_LEFT);
		}
		assertEquals(0, LuckyGame.gameState);
		final int x = LuckyGame.cursorLeft, y = LuckyGame.cursorTop, camera = LuckyGame.cameraLeft;
		// Holding the enemy's fire keeps the sight and camera free of the shake.
		LuckyGame.enemyFireTimer = 9000;
		Phone.hold(Phone.RIGHT);
		// Right is held for about 900 ms with the key's own pauses, which must move the sight more
		// than 20.
		Phone.sleep(600);
		Phone.release(Phone.RIGHT);
		assertTrue(LuckyGame.cursorLeft > x + 20);
		assertTrue(LuckyGame.cameraLeft > camera);
		final int x3 = LuckyGame.cursorLeft;
		// 3 moves the sight up and to the right.
		Phone.press(Phone.KEY_3);
		assertTrue(LuckyGame.cursorLeft > x3 && LuckyGame.cursorTop < y);
		// with the sight on the far side, the enemy is off screen and an arrow points to it
		Phone.aimAt(LuckyGame.enemyCenterX < 192 ? 370 : 14, 160);
		Phone.sleep(300);
		assertTrue(LuckyGame.enemyState == 0 || LuckyGame.enemyState == 4);
		assertTrue(LuckyGame.enemyLeft > LuckyGame.cameraRight || LuckyGame.enemyRight < LuckyGame.cameraLeft
				|| LuckyGame.enemyTop > LuckyGame.cameraBottom || LuckyGame.enemyBottom < LuckyGame.cameraTop);
	}

	// a ping-pong animation turns at both ends: frames 0-2 of 100 ms, stepped by 100 ms from frame 0 playing forward
	@Test
	public void pingPongAnimationTurnsAtBothEnds() {
		final Animation anim = new Animation(null, 3, 3, 2);
		for (int f = 0; f < 3; f++) anim.setKeyFrame(f, f, f, 100, 0, 0);
		final StringBuffer frames = new StringBuffer();
		// State 1 is frame 0 playing forward.
		for (int i = 0, state = 1; i < 9; i++) {
			state = anim.update(state, 100);
			// The frame number sits above the state's two low bits.
			frames.append((state & 0xfffc) >>> 2);
		}
		// The ends repeat as the animation turns: frame 2 shows three times and frame 0 twice in
		// 900 ms.
		assertEquals("122210012", frames.toString());
	}
}
