import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	// job: the midlet starts, loads the archive and settings, shows both flags, moves the cursor and loads the chosen texts
	@Test
	public void languageChooserLoadsTheChosenTexts() {
		Phone.start();
		// One flag per language.
		assertEquals(2, ((Object[])Phone.get("languageImages")).length);
		assertEquals(3, ((SpriteSheet)Phone.get("softKeySheet")).frameCount);
		Phone.press(Phone.DOWN);
		assertEquals(1, Phone.get("languageIndex"));
		// Up then down comes back to the second language, french.
		Phone.press(Phone.UP, Phone.DOWN, Phone.SOFT_LEFT);
		Phone.waitState(12);
		// The chosen language's prefix.
		assertEquals("fr.", LuckyGame.language);
		assertEquals("Nouvelle partie", Texts.newGameLabel);
	}
}
