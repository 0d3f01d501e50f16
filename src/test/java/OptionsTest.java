import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class OptionsTest {
	// job: hints on/off changes its label; no sound or vibration entry where the phone reports neither
	@Test
	public void hintsToggleAndNoUnsupportedEntries() {
		Phone.toMainMenu();
		assertFalse(LuckyGame.soundSupported || LuckyGame.vibrationSupported);
		// No menu slot may hold entry 4 or 5 when the phone reports neither sound nor vibration.
		for (int i = 432; i < 438; i++) assertFalse(LuckyGame.objects[i] == 4 || LuckyGame.objects[i] == 5);
		// From new game, three lefts wrap round to hints.
		Phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT);
		assertEquals(10, Phone.menuEntry());
		Phone.press(Phone.SOFT_LEFT);
		assertFalse(LuckyGame.hintsOn);
		// Turning hints off also saves the setting.
		assertFalse(LuckyGame.savedHints);
		// Fire toggles it back on.
		Phone.press(Phone.FIRE);
		assertEquals(true, LuckyGame.hintsOn);
	}
}
