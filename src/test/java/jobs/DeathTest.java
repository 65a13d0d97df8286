package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import abcd.Phone;
import abcd.Play;
import elements.Player;

/** Job 22: dying with a revive potion (item 62) offers "是否复活"; -6 uses the potion and plays on at full HP/MP. */
@RunWith(Phone.class)
public class DeathTest {
	@Test
	public void revivePotionBringsTheHeroBack() throws Exception {
		final game.GameScreen screen = Play.newGame();
		for (int i = 0; i < 30 && game.GameScene.state != 0; i++) {
			Play.key(-5);
			Thread.sleep(300);
		}
		int[][] slots = screen.session.inventory.slots;
		screen.session.inventory.addItem(62, 1);
		// The potion lands in slot 18 of a new game's bag, as a single item.
		assertEquals(1, slots[18][1]);
		// Mana is lowered so the revive's refill to maxMana can be seen.
		Player.mana = 3;
		// Zero HP makes the scene play the death, state 5.
		Player.hp = 0;
		assertTrue(Play.waitFor(new Play.Condition() {
			public boolean holds() throws Exception {
				return game.GameScene.state == 5 && ((Integer) Play.get(game.GameScene.class, "gameOverTicks", screen.stage)).intValue() > 10;
			}
		}, 5));
		Play.key(-6);
		assertTrue(Play.waitFor(new Play.Condition() {
			public boolean holds() {
				return game.GameScene.state == 0;
			}
		}, 3));
		assertEquals(Player.maxHp, Player.hp);
		assertEquals(Player.maxMana, Player.mana);
		assertTrue(Player.hp > 0);
		// The used potion either empties the slot or leaves a count of zero.
		assertTrue(slots[18][0] == -1 || slots[18][1] <= 0);
		Thread.sleep(500);
		assertEquals(0, game.GameScene.state);
		assertTrue(Play.screen() instanceof game.GameScreen);
	}
}
