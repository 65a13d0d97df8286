package rules;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import abcd.Phone;
import abcd.Play;
import elements.Player;
import game.GameScreen;
import game.GameView;
import game.InventoryPanel;

/** Using backpack items (by slot, empty and unusable slots, a potion bought again) and equip stats. */
@RunWith(Phone.class)
public class ItemRulesTest {
	@Test
	public void backpackItemsThenEquipmentDefence() throws Exception {
		GameScreen screen = Play.newGame();
		Play.talkThrough();
		InventoryPanel bag = screen.session.inventory;
		bag.addItem(62, 1); // revive potion, slot 18
		bag.addItem(63, 1); // apple, slot 19
		bag.addItem(64, 1); // pear, slot 20
		bag.addItem(70, 1); // a quest item, slot 24
		// Both start at 20, so each +10 item is an exact step: the apple gives 30, the second
		// apple 40.
		Player.hp = 20;
		Player.mana = 20;
		Play.keys(-6, -4);
		// Lets the menu open before the next keys arrive.
		Thread.sleep(400);
		Play.keys(-6, -6); // the backpack, use on the empty slot 0: nothing happens
		assertEquals(2, GameView.scene);
		assertEquals(1, bag.state);
		assertEquals(20, Player.hp);
		Play.keys(-2, -2, -4, -6); // slot 17, mana potion: +100 held at the maximum
		assertEquals(Player.maxMana, Player.mana);
		Play.keys(-4, -6); // slot 18, the revive potion is not used from the backpack
		assertEquals(1, bag.slots[18][1]);
		Play.keys(-4, -6); // slot 19, the last apple: +10 and the slot empties
		assertEquals(30, Player.hp);
		assertEquals(-1, bag.slots[19][0]);
		// The emptied slot 19 takes the apple back rather than some other cell.
		bag.addItem(63, 1); // an apple bought again can be eaten
		assertEquals(1, bag.slots[19][1]);
		// Focus is still on slot 19, so FIRE alone eats it.
		Play.keys(-6);
		assertEquals(40, Player.hp);
		// The mana potion left mana at its maximum; 20 + 10 from the pear gives 30.
		Player.mana = 20;
		Play.keys(-4, -6); // slot 20, pear: +10 mana
		assertEquals(30, Player.mana);
		Play.keys(-2, -3, -3, -3, -3, -6); // slot 24, the quest item stays
		assertEquals(24, bag.focusIndex);
		assertEquals(1, bag.slots[24][1]);
		bag.addItem(78, 1); // the last misc id has slot 21, the cell its icon is drawn in
		assertEquals(78, bag.slots[21][0]);
		assertEquals(true, bag.remove(78, 1));
		assertEquals(-1, bag.slots[21][0]);

		bag.addItem(31, 1); // armour +30, cell 1 of group 1
		bag.addItem(33, 1); // armour +80, cell 3
		bag.addItem(41, 1); // helmet +20, cell 1 of group 2
		// The start defence is the baseline: 31 then 33 replace each other (+80), and helmet 41
		// adds 20 for +100.
		int defence = Player.defense;
		Play.keys(-7, -3);
		Thread.sleep(400);
		Play.keys(-6, -4, -6, -4, -6); // equip panel, armour group, armour 31
		assertEquals(defence + 30, Player.defense);
		Play.keys(-4, -4, -6); // armour 33 replaces it
		assertEquals(defence + 80, Player.defense);
		Play.keys(-7, -4, -4, -6, -4, -6); // helmet group, helmet 41 adds to the armour
		assertEquals(defence + 100, Player.defense);
		Play.keys(-4, -4, -4, -6); // an empty cell takes the helmet off
		assertEquals(-1, Player.equipSlots[2]);
		assertEquals(defence + 80, Player.defense);
	}
}
