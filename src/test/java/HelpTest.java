/*
 * Opens the help from the main menu, where each left soft key shows the next of nine pages and its
 * scroll title matches the title list. Pressing 5 on the last page returns, and so does the right
 * soft key on the first.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest {
	// job: next walks every help page with its title and icons, then returns; back returns
	@Test
	public void nextWalksEveryPage() {
		Phone.toMainMenu();
		Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.SOFT_LEFT);
		Phone.waitState(9);
		final String[] titles = (String[])Phone.get("helpTitles");
		assertEquals(9, titles.length);
		assertEquals(Texts.helpTitle1, titles[0]);
		assertEquals(6, ((SpriteSheet)Phone.get("helpSheet")).frameCount);
		// Page 0 shows on entry, so the loop starts at 1.
		for (int page = 1; page < titles.length; page++) {
			Phone.press(Phone.SOFT_LEFT);
			assertEquals(page, Phone.get("helpPage"));
			assertEquals(titles[page], ((String[])Phone.get("scrollTitleLines"))[0]);
		}
		Phone.press(Phone.KEY_5);
		Phone.waitState(6);
		Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.SOFT_LEFT);
		Phone.waitState(9);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(6);
	}
}
