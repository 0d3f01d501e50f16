import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class PauseTest {
	// job: 0 pauses and resumes; the left soft key opens the in-game menu: back, hints, main menu
	@Test
	public void pauseAndInGameMenu() {
		Phone.playLevel1();
		Phone.press(Phone.KEY_0);
		// 0 pauses the game, and pressing 0 again resumes it.
		assertEquals(1, LuckyGame.gameState);
		Phone.press(Phone.KEY_0);
		assertEquals(0, LuckyGame.gameState);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(2, LuckyGame.gameState);
		// The in-game menu's first three slots are back, hints and main menu.
		assertArrayEquals(new int[] {8, 10, 9}, Arrays.copyOfRange(LuckyGame.objects, 432, 435));
		Phone.press(Phone.KEY_5);
		assertEquals(0, LuckyGame.gameState);
		// Open the menu, go two down to main menu and choose it.
		Phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.SOFT_LEFT);
		Phone.waitState(6);
	}
}
