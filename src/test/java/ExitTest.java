/*
 * Chooses exit from the main menu, checking that quit is requested, that saved data can be loaded,
 * and that the display is cleared half a second later.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
	// job: exit saves and ends the midlet
	@Test
	public void exitSavesAndEnds() {
		Phone.toMainMenu();
		MainCanvas.saveData(null);
		Phone.press(Phone.LEFT, Phone.SOFT_LEFT);
		assertTrue(GameMidlet.quitRequested);
		assertNotNull(MainCanvas.loadData());
		Phone.sleep(500);
		assertNull(GameMidlet.display);
	}
}
