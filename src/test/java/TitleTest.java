import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleTest {
	// job: the splash shows lc, the credits and tmt, then the title with its music; a key opens the main menu
	@Test
	public void splashThenTitleThenMenu() {
		Phone.start();
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitState(12);
		assertEquals(3, Phone.get("splashCount"));
		Phone.waitState(13);
		// The last of the three splashes has index 2.
		assertEquals(2, Phone.get("splashIndex"));
		assertEquals(8, LuckyGame.titleSheet.frameCount);
		// A non-negative value means the title music is loaded.
		assertTrue(LuckyGame.titleMusic >= 0);
		Phone.press(Phone.KEY_5);
		Phone.waitState(6);
	}
}
