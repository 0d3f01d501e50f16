import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DifficultyTest {
	// job: new game opens the difficulty menu; hard is locked until normal is completed; back returns; easy starts
	@Test
	public void hardIsLockedEasyStarts() {
		Phone.toMainMenu();
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitState(7);
		// The difficulty menu opens on normal.
		assertEquals(12, Phone.menuEntry());
		Phone.press(Phone.DOWN);
		assertEquals(13, Phone.menuEntry());
		// Hard is locked, so choosing it leaves the difficulty menu open.
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(7, LuckyGame.state);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(6);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitState(7);
		// Two ups from hard reach easy.
		Phone.press(Phone.UP, Phone.UP);
		assertEquals(11, Phone.menuEntry());
		Phone.press(Phone.FIRE);
		Phone.waitState(17);
		assertEquals(0, LuckyGame.difficulty);
		// Easy starts with eight lives.
		assertEquals(8, LuckyGame.lives);
	}
}
