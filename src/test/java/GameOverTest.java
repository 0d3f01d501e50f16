import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

public class GameOverTest {
	// job: with a score for the table, the name entry (letters, digits, '<' steps back), the table with the
	// new row blinking, then the title
	@Test
	public void nameEntryThenBlinkingRowThenTitle() {
		Phone.playLevel1();
		// A score of 1000 makes the table, so the name entry follows game over.
		LuckyGame.score = 1000;
		Phone.loseLastLife();
		Phone.waitState(5);
		Phone.waitState(14);
		// B, then '<' back to the first letter, then A, 9 and A
		Phone.press(Phone.DOWN, Phone.SOFT_LEFT, Phone.UP, Phone.SOFT_LEFT, Phone.SOFT_LEFT, Phone.UP, Phone.KEY_2, Phone.KEY_5, Phone.FIRE);
		Phone.waitState(8);
		assertEquals(4, Phone.get("newHighScoreRank"));
		// Rank 4 is the last row. The names are three characters each, so that row's name starts
		// at 4 * 3 = 12.
		assertEquals(1000, LuckyGame.objects[552]);
		assertEquals("B9A", new String(LuckyGame.highScoreNames, 12, 3));
		final int[] layout = LuckyGame.scrollLayout;
		final int color = layout[19];
		// The row's colour must change while the table shows.
		Phone.waitUntil(() -> layout[19] != color, "the row blinking");
		Phone.waitState(13);
	}

	// a new score takes its rank and moves the rows below it down; a score below the table takes none
	@Test
	public void insertHighScoreShiftsRows() throws Exception {
		final Method reset = LuckyGame.class.getDeclaredMethod("resetSaveData");
		final Method insert = LuckyGame.class.getDeclaredMethod("insertHighScore", int.class, String.class);
		reset.setAccessible(true);
		insert.setAccessible(true);
		// Reset before and after, so the other tests see the default table.
		reset.invoke(null);
		// Rank 1 counts from 0: XYZ goes in after AAA, the rows below move down one, and EEE drops
		// off.
		assertEquals(1, insert.invoke(null, 5000, "XYZ"));
		// 100 is below every score in the table, so it gets -1 and nothing changes.
		assertEquals(-1, insert.invoke(null, 100, "LOW"));
		assertEquals(5000, LuckyGame.objects[549]);
		assertEquals(5000, LuckyGame.objects[550]);
		assertEquals(1250, LuckyGame.objects[552]);
		assertEquals("AAAXYZBBBCCCDDD", new String(LuckyGame.highScoreNames));
		reset.invoke(null);
	}
}
