import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoresTest {
	// job: the five default entries show; back or 5 s return to the menu
	@Test
	public void defaultTableThenBackOrTimeout() {
		Phone.toMainMenu();
		Phone.press(Phone.RIGHT, Phone.SOFT_LEFT);
		Phone.waitState(8);
		final String[][] rows = (String[][])Phone.get("scrollTexts");
		// Scores are padded to five digits.
		assertEquals("AAA $20000", rows[0][0]);
		assertEquals("EEE $00625", rows[4][0]);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(6);
		Phone.press(Phone.RIGHT, Phone.SOFT_LEFT);
		Phone.waitState(8);
		// At 4 s the table still shows. By 5.5 s the 5 s timeout has returned to the menu.
		Phone.sleep(4000);
		assertEquals(8, LuckyGame.state);
		Phone.sleep(1500);
		Phone.waitState(6);
	}
}
