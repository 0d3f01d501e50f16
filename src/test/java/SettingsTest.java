import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SettingsTest {
	// job: the settings and the chosen language are saved; at the next start that language is preselected
	@Test
	public void languageAndHintsComeBackAtNextStart() {
		Phone.start();
		// Down picks the second language.
		Phone.press(Phone.DOWN, Phone.SOFT_LEFT);
		Phone.waitState(13);
		Phone.press(Phone.KEY_5);
		Phone.waitState(6);
		// From new game, three lefts wrap to hints, and the left soft key toggles them off.
		Phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.SOFT_LEFT);
		// start again from the saved record
		LuckyGame.language = "";
		LuckyGame.hintsOn = true;
		LuckyGame.nextState = 0;
		Phone.waitState(18);
		assertEquals(1, Phone.get("languageIndex"));
		assertFalse(LuckyGame.hintsOn);
	}
}
