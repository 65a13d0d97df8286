package jobs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import abcd.Phone;
import abcd.Play;
import elements.Player;
import game.GameScreen;
import game.GameView;
import game.InventoryPanel;

/** Job 25: the backpack's 8x4 grid; a life potion used from it heals and its count drops. */
@RunWith(Phone.class)
public class BackpackTest {
	@Test
	public void aLifePotionFromTheBackpackHeals() throws Exception {
		GameScreen screen = Play.newGame();
		Play.talkThrough();
		InventoryPanel bag = screen.session.inventory;
		int potions = bag.slots[16][1]; // 生命药剂 in slot 16 (row 2, column 0); a new game has 10
		assertEquals(60, bag.slots[16][0]);
		Player.hp = 20;
		// -6 opens the menu and -4 moves to tab 1, the backpack; the sleep waits for the tab's
		// slide.
		Play.keys(-6, -4);
		Thread.sleep(400);
		Play.keys(-6);
		assertEquals(2, GameView.scene);
		assertEquals(1, bag.state);
		// In the 8-wide grid, row 2, column 0 is 2 * 8 + 0 = 16.
		Play.keys(-2, -2); // down to row 2
		assertEquals(16, bag.focusIndex);
		Play.keys(-6);
		assertEquals(Player.maxHp, Player.hp); // 20 + 100, held at the maximum
		assertEquals(potions - 1, bag.slots[16][1]);
		Play.keys(-7);
		assertEquals(0, GameView.scene);
	}
}
