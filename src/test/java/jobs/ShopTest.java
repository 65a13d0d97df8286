package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import abcd.Phone;
import abcd.Play;
import game.GameScene;
import game.GameScreen;
import game.ShopScreen;

/** Job 28: the shopkeeper's script (op 15) opens the shop; a purchase; -7 gives the map back. */
@RunWith(Phone.class)
public class ShopTest {
	@Test
	public void shopkeeperSellsAndLetsThePlayerGo() throws Exception {
		final GameScreen screen = Play.newGame();
		// Press 5 at most 30 times, stopping as soon as the welcome dialog has closed (state 0).
		for (int i = 0; i < 30 && GameScene.state != 0; i++) {
			Play.key(-5); // the welcome dialog
			Thread.sleep(400);
		}
		elements.Player.money = 5000;
		screen.stage.hero.setPosition(168, 144); // just above the shopkeeper (7,8)
		// Walk DOWN into the shopkeeper until his dialog starts (state leaves 0).
		for (int i = 0; i < 20 && GameScene.state == 0; i++) {
			Play.key(-2);
		}
		// Phase 3 is the shop, reached once the greeting ends and runs script op 15.
		for (int i = 0; i < 20 && GameScreen.gamePhase != 3; i++) {
			Play.key(-5); // "欢迎光临！", then 0#15()
			Thread.sleep(400);
		}
		assertEquals(3, GameScreen.gamePhase);
		shopKey(-6); // buy list
		shopKey(-6); // "是否购买"
		assertEquals(1, state(screen.shop));
		shopKey(-6);
		assertEquals(4, state(screen.shop)); // "购买成功"
		// 5000 − 4000: the first item, item 10, costs 1000.
		assertEquals(4000, elements.Player.money);
		assertEquals(1, screen.session.inventory.slots[0][1]); // item 10 added
		// The "购买成功" message returns the shop to state 0 by itself.
		assertTrue(Play.waitFor(new Play.Condition() {
			public boolean holds() throws Exception {
				return state(screen.shop) == 0;
			}
		}, 5));
		shopKey(-7); // back to the tabs
		shopKey(-7); // leave
		assertTrue(Play.waitFor(new Play.Condition() {
			public boolean holds() {
				return GameScreen.gamePhase == 0 && GameScene.state == 0;
			}
		}, 3));
	}

	/**
	 * Each key waits 400 ms first so the previous shop screen has taken effect.
	 */
	static void shopKey(int code) throws Exception {
		Thread.sleep(400);
		Play.key(code);
	}

	static int state(ShopScreen shop) throws Exception {
		return ((Integer) Play.get(ShopScreen.class, "state", shop)).intValue();
	}
}
