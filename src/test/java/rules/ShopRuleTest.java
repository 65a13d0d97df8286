package rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import abcd.Phone;
import abcd.Play;
import elements.Player;
import game.GameScreen;
import game.ShopScreen;

/** Job 28 rules: a purchase needs the price; a sale pays half the price per item and removes it. */
@RunWith(Phone.class)
public class ShopRuleTest {
	/**
	 * Static so one new game serves both tests. Money and inventory carry over, so each test sets
	 * them itself.
	 */
	private static GameScreen screen;
	private ShopScreen shop;

	/** The shop as the script's op 15 opens it (keys from here on). */
	private void open() throws Exception {
		if (screen == null) {
			screen = Play.newGame();
		}
		GameScreen.gamePhase = 0;
		shop = new ShopScreen(null, screen);
		shop.init();
		screen.shop = shop;
		GameScreen.gamePhase = 3;
	}

	private void keys(int[] codes) throws Exception {
		for (int i = 0; i < codes.length; i++) {
			// Keys sent 400 ms apart, so each one lands on the state the previous one left.
			Thread.sleep(400);
			Play.key(codes[i]);
		}
	}

	private int state() throws Exception {
		return ((Integer) Play.get(ShopScreen.class, "state", shop)).intValue();
	}

	/** Waits until the timed message has gone. */
	private void idle() throws Exception {
		assertTrue(Play.waitFor(new Play.Condition() {
			public boolean holds() throws Exception {
				return state() == 0;
			}
		}, 5));
	}

	@Test
	public void tooLittleMoneyIsRefused() throws Exception {
		open();
		// One below the 40000 price.
		Player.money = 39999; // the last row (item 64) costs 40000
		keys(new int[] { -6, -1, -6, -6 }); // list, UP wraps to row 12, "是否购买", buy
		assertEquals(2, state()); // "金额不足"
		assertEquals(39999, Player.money);
		assertFalse(screen.session.inventory.has(64));
		// Later keys must not land while the message is still up.
		idle(); // the message times out while the list is drawn
	}

	@Test
	public void sellingPaysHalfThePriceAndRemovesTheItem() throws Exception {
		open();
		Player.money = 0;
		int[][] slots = screen.session.inventory.slots; // a new game holds only potions 60 and 61
		slots[16][1] = 1; // first row: a single potion 60 (price 10000)
		slots[17][1] = 3; // then a stack of potion 61 (price 7000)
		keys(new int[] { -4, -6, -6 }); // sell tab, list, "是否出售"
		assertEquals(10, state());
		keys(new int[] { -6 });
		// Half of 10000 is 5000.
		assertEquals(5000, Player.money);
		assertFalse(screen.session.inventory.has(60));

		idle();
		keys(new int[] { -6, -6 }); // "是否出售", then the stack asks for the quantity
		assertEquals(15, state());
		keys(new int[] { -3, -6 }); // 3 -> 2, sell
		// Two of potion 61 at half of 7000, 2 × 3500 = 7000, added to 5000 gives 12000.
		assertEquals(5000 + 2 * 3500, Player.money);
		assertEquals(1, slots[17][1]);
	}
}
