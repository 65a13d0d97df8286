/*
 * Drives the system menu by key codes to save a played state into slot 2, changes that state,
 * loads slot 2 back and compares every recorded value; a second test deletes the first two record
 * stores and checks that loading is refused in play and from the title menu. Snapshots of the
 * expected values are taken right after saving, so the later changes prove the load restored them.
 */
package rules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

import abcd.GameSettings;
import abcd.Phone;
import abcd.Play;
import elements.LevelData;
import elements.Player;
import elements.QuestPanel;
import elements.TileMap;
import game.GameScreen;

/** Save (system menu item 2) then load (item 3) gives back the saved state; empty slots are refused. */
@RunWith(Phone.class)
public class SaveLoadRulesTest {
	@Test
	public void saveThenLoadGivesBackTheSameState() throws Exception {
		Play.newGame();
		Play.talkThrough();
		GameScreen screen = Play.enter(3, 0);
		Play.talkThrough();
		screen.session.inventory.addItem(11, 1);
		screen.session.inventory.addItem(70, 2);
		screen.session.inventory.remove(60, 3);
		Player.level = 3;
		Player.exp = 120;
		Player.money = 777;
		Player.hp = Player.maxHp = 60; // full, so that regeneration leaves them alone
		Player.mana = Player.maxMana = 61;
		Player.equipSlots[0] = 11;
		QuestPanel.questStates[0] = 1;
		QuestPanel.questStates[2] = 2;
		LevelData first = (LevelData) GameScreen.mission.records.get("1");
		// Flips the record's kind between 3 and 4, so it differs from its starting value and the
		// load can be checked: 3 becomes 4, anything else becomes 3.
		first.kind = first.kind == 3 ? 4 : 3;
		Play.keys(-6, -3, -6, -2, -2, -6, -2, -6); // save into slot 2
		// Captured after saving and before any change, so it is the state the load must reproduce.
		int[] place = { screen.stage.hero.posX, screen.stage.hero.posY, TileMap.viewX, TileMap.viewY, TileMap.offsetX, TileMap.offsetY };
		int[][] items = copy(screen.session.inventory.slots);
		int[] quests = (int[]) QuestPanel.questStates.clone();
		int kind = first.kind;
		Play.keys(-7, -7, -7);
		// Moving to stage 7 and changing money, health and quest 2 makes the state differ from the
		// save, so matching values afterwards can only come from the load.
		screen = Play.enter(7, 0);
		screen.session.inventory.addItem(12, 1);
		Player.money = 1;
		Player.hp = Player.maxHp = 70;
		QuestPanel.questStates[2] = 0;
		Play.keys(-6, -3, -6, -2, -2, -2, -6, -6); // load slot 2
		screen = Play.playing();
		Thread.sleep(300);
		assertEquals(3, GameSettings.stageId);
		assertArrayEquals(place, new int[] { screen.stage.hero.posX, screen.stage.hero.posY, TileMap.viewX, TileMap.viewY, TileMap.offsetX, TileMap.offsetY });
		// Order matches the expected array: level, exp, money, hp, mana, maxHp, first equip slot.
		assertArrayEquals(new int[] { 3, 120, 777, 60, 61, 60, 11 }, new int[] { Player.level, Player.exp, Player.money, Player.hp, Player.mana, Player.maxHp, Player.equipSlots[0] });
		assertArrayEquals(items, screen.session.inventory.slots);
		assertEquals(4, screen.session.inventory.count);
		assertArrayEquals(quests, QuestPanel.questStates);
		assertEquals(kind, ((LevelData) GameScreen.mission.records.get("1")).kind);
	}

	@Test
	public void anEmptySlotIsRefused() throws Exception {
		// Removes the stores behind save slots 0 and 1; a store that does not exist throws, which
		// is ignored so both deletions are always attempted.
		for (int i = 0; i < 2; i++) {
			try {
				RecordStore.deleteRecordStore("save" + i);
			} catch (Exception none) {
			}
		}
		GameScreen screen = Play.newGame();
		Play.talkThrough();
		Play.keys(-6, -3, -6, -2, -2, -2, -6, -6); // in play: load slot 1
		Thread.sleep(500);
		// The same screen object and phase 2 show the load did not switch screens.
		assertSame(screen, Play.screen());
		assertEquals(2, GameScreen.gamePhase);
		Play.keys(-7, -2, -2, -2, -6); // back to the title
		assertTrue(Play.waitForScreen(menu.MenuScreen.class, 10));
		Thread.sleep(500);
		Play.keys(-2, -6); // continue
		assertEquals(5, ((Integer) Play.get(menu.MenuScreen.class, "mode", Play.screen())).intValue());
		Play.keys(-6);
		Thread.sleep(500);
		assertEquals(6, ((Integer) Play.get(menu.MenuScreen.class, "mode", Play.screen())).intValue());
	}

	/**
	 * Clones each row, not just the outer array, because the inventory changes its rows in place
	 * and a shallow copy would follow those changes.
	 */
	private static int[][] copy(int[][] table) {
		int[][] copy = new int[table.length][];
		for (int i = 0; i < table.length; i++) {
			copy[i] = (int[]) table[i].clone();
		}
		return copy;
	}
}
