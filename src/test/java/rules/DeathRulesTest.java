/*
 * Closes the welcome dialog, checks that slot 18 holds -1 (no revive potion), and sets HP to 0 to
 * reach state 5. An early -6 must leave the game screen in place. Once gameOverTicks passes 24,
 * key 53 must lead to the menu within 10 seconds.
 */
package rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import abcd.Phone;
import abcd.Play;
import elements.Player;

/** Death without a revive potion: keys wait for "游戏结束" and its bouncing line, then any key goes to the menu. */
@RunWith(Phone.class)
public class DeathRulesTest {
	@Test
	public void gameOverGoesToTheMenu() throws Exception {
		final game.GameScreen screen = Play.newGame();
		// Sends up to 30 presses, 300 ms apart, stopping as soon as the dialog has closed and
		// state is 0.
		for (int i = 0; i < 30 && game.GameScene.state != 0; i++) {
			Play.key(-5);
			Thread.sleep(300);
		}
		assertEquals(-1, screen.session.inventory.slots[18][0]);
		Player.hp = 0;
		assertTrue(Play.waitFor(new Play.Condition() {
			public boolean holds() {
				return game.GameScene.state == 5;
			}
		}, 3));
		// A key sent before the game-over line has run must not leave the game, so the screen is
		// still a GameScreen.
		Play.key(-6);
		assertTrue(Play.screen() instanceof game.GameScreen);
		assertTrue(Play.waitFor(new Play.Condition() {
			public boolean holds() throws Exception {
				return ((Integer) Play.get(game.GameScene.class, "gameOverTicks", screen.stage)).intValue() > 24;
			}
		}, 5));
		Play.key(53);
		assertTrue(Play.waitForScreen(menu.MenuScreen.class, 10));
	}
}
