import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ItemTest {
	// job: shooting a hidden item plays its animation, counts it and drops points
	@Test
	public void shotItemIsFoundAndDropsPoints() {
		Phone.playLevel1();
		LuckyGame.enemyFireTimer = 9000;
		// Level 1 hides two items.
		assertEquals(2, LuckyGame.itemTotal);
		// The item's point comes from objects[451] and [452].
		Phone.aimAt(LuckyGame.objects[451], LuckyGame.objects[452]);
		Phone.press(Phone.KEY_5);
		assertEquals(1, LuckyGame.itemsFound);
		// The first shot counts the item, drops bonus kind 3 and counts as a hit.
		assertEquals(1, LuckyGame.objects[450]);
		assertEquals(3, LuckyGame.bonusType);
		assertEquals(1, LuckyGame.levelHits);
		// found once: a second shot plays it again but counts nothing
		Phone.press(Phone.KEY_5);
		assertEquals(1, LuckyGame.itemsFound);
	}
}
