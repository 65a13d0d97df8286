package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

import abcd.Phone;
import abcd.Play;
import elements.Player;
import game.GameScene;

/** Job 13: walking into the chest at (7,2) pays 200 money and a revive potion with popups, once. */
@RunWith(Phone.class)
public class ChestTest {
	static void walkIntoChest(game.GameScreen s) throws Exception {
		s.stage.hero.setPosition(120, 30);
		for (int i = 0; i < 4; i++) {
			// Four left presses from (120, 30) bring the hero into the chest.
			Play.key(-4);
		}
	}

	@Test
	public void chestPaysOnce() throws Exception {
		final game.GameScreen s = Play.newGame();
		QuestTest.fireUntilMap();
		walkIntoChest(s);
		// State 2 shows the reward popup whose texts are checked next.
		assertTrue(Play.waitFor(new Play.Condition() {
			public boolean holds() {
				return GameScene.state == 2;
			}
		}, 3));
		assertEquals(Arrays.asList(new String[] { "获得金钱x200", "获得复活药剂" }), Arrays.asList(s.stage.rewardPanel.texts));
		assertEquals(200, Player.money);
		assertTrue(s.session.inventory.has(62));
		assertTrue(Play.waitFor(new Play.Condition() {
			public boolean holds() {
				return GameScene.state == 0;
			}
		}, 5));
		// A second walk-in must neither open a popup nor pay again; money stays at 200.
		walkIntoChest(s);
		Thread.sleep(500);
		assertEquals(0, GameScene.state);
		assertEquals(200, Player.money);
	}

	@Test
	public void aChestOfItemSixClosesItsPopup() throws Exception {
		final game.GameScreen s = Play.newGame();
		QuestTest.fireUntilMap();
		elements.LevelData chest = null;
		// The chest is the record whose second reward is item 62, the revive potion.
		for (java.util.Enumeration e = game.GameScreen.mission.records.elements(); e.hasMoreElements();) {
			elements.LevelData record = (elements.LevelData) e.nextElement();
			if (record.rewards != null && record.rewards.length == 2 && record.rewards[1][0] == 62) {
				chest = record;
			}
		}
		chest.kind = 6; // unclaimed, whatever an earlier test did
		// A single reward of item 6; the popup must still close and return to state 0.
		chest.rewards = new int[][] { { 6, 1 } };
		walkIntoChest(s);
		assertEquals(7, chest.kind); // claimed
		assertTrue(Play.waitFor(new Play.Condition() {
			public boolean holds() {
				return GameScene.state == 0;
			}
		}, 5));
	}
}
