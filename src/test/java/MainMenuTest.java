import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {
	// job: left/right and 4/6 browse and wrap, each entry opens what it names, continue only with a saved game
	@Test
	public void entriesBrowseWrapAndOpen() {
		Phone.toMainMenu();
		final int[] entries = new int[6];
		for (int i = 0; i < entries.length; i++) {
			entries[i] = Phone.menuEntry();
			// Alternating right and 6 checks that both keys browse.
			Phone.press(i % 2 == 0 ? Phone.RIGHT : Phone.KEY_6);
		}
		// new game, high scores, help, hints, about, exit: no continue without a saved game
		assertArrayEquals(new int[] {0, 2, 3, 10, 6, 7}, entries);
		// Six steps from new game wrap back to it.
		assertEquals(0, Phone.menuEntry());
		Phone.press(Phone.KEY_4);
		// From new game, 4 wraps back to exit.
		assertEquals(7, Phone.menuEntry());
		// Left from exit reaches about, and fire opens it.
		Phone.press(Phone.LEFT, Phone.FIRE);
		Phone.waitState(10);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(6);
		Phone.press(Phone.RIGHT, Phone.SOFT_LEFT);
		Phone.waitState(8);
		// Set while the table shows, so the menu built on return includes continue.
		LuckyGame.canContinue = true;
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(6);
		// Continue sits right after new game.
		assertEquals(1, Phone.menuEntry());
		Phone.press(Phone.RIGHT, Phone.KEY_5);
		Phone.waitState(7);
	}
}
