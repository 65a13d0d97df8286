/*
 * Checks that key 49 on stage 7, with the hero at 10 of 300 HP, uses one item 60 from inventory
 * slot 16 and adds exactly 100 HP.
 */
package jobs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import abcd.Phone;
import abcd.Play;
import elements.Player;

/** Job 18: 1 drinks an HP potion (+100 HP), using one of them. */
@RunWith(Phone.class)
public class PotionTest {
	@Test
	public void oneDrinksAnHpPotion() throws Exception {
		Play.newGame();
		game.GameScreen screen = Play.enter(7, 1);
		int[] slot = screen.session.inventory.slots[16];
		assertEquals(60, slot[0]);
		int count = slot[1];
		// A 300 HP maximum leaves room, so 10 + 100 = 110 is reached without any cap.
		Player.maxHp = 300;
		Player.hp = 10;
		Play.key(49);
		assertEquals(110, Player.hp);
		assertEquals(count - 1, slot[1]);
	}
}
