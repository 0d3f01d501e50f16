/*
 * Opens the credits twice from the main menu. It checks that the scroll offset falls over time,
 * and that the right soft key or the scroll's end returns to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AboutTest {
	// job: the credits scroll up; back or their end returns to the menu
	@Test
	public void creditsScrollAndReturn() {
		Phone.toMainMenu();
		Phone.press(Phone.LEFT, Phone.LEFT, Phone.SOFT_LEFT);
		Phone.waitState(10);
		final int start = ((Integer)Phone.get("scrollOffset")).intValue();
		Phone.sleep(500);
		assertTrue(((Integer)Phone.get("scrollOffset")).intValue() < start);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(6);
		Phone.press(Phone.LEFT, Phone.LEFT, Phone.SOFT_LEFT);
		Phone.waitState(10);
		// Jumps the offset so the last line leaves the view, which ends the credits.
		Phone.skipScroll();
		Phone.waitState(6);
		assertEquals(6, LuckyGame.state);
	}
}
