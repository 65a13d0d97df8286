package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import abcd.Phone;
import abcd.Play;
import elements.Player;
import game.GameScreen;
import game.GameView;
import tools.GameTexts;

/** Job 24: the equip panel equips and unequips a weapon, and a boast that forbids it refuses. */
@RunWith(Phone.class)
public class EquipTest {
	@Test
	public void equipRaisesAttackUnequipLowersItAndABoastRefuses() throws Exception {
		GameScreen screen = Play.newGame();
		Play.talkThrough();
		screen.session.inventory.addItem(11, 1); // 铁制武士刀, attack 20, grid cell 1
		int attack = Player.attack;
		Play.keys(-6, -6); // the menu, then its first tab: the equip panel on the four slots
		assertEquals(1, GameView.scene);
		Play.keys(-6, -4, -6); // weapon group, cell 1, equip
		assertEquals(11, Player.equipSlots[0]);
		assertEquals(attack + 20, Player.attack);
		// Three more lefts from cell 1 reach an empty cell.
		Play.keys(-4, -4, -4, -6); // an empty cell unequips
		assertEquals(-1, Player.equipSlots[0]);
		assertEquals(attack, Player.attack);
		Player.equipSlots[5] = 1; // a boast taken that forbids weapons
		// Three rights go back to cell 1, but the boast refuses the equip, so slot 0 stays empty.
		Play.keys(-3, -3, -3, -6);
		assertEquals(-1, Player.equipSlots[0]);
		assertEquals(attack, Player.attack);
		assertTrue(screen.hud.labelShown);
		assertEquals("吹牛中，不能装备", GameTexts.statusMessages[screen.hud.labelIndex]);
		Play.keys(-7, -7);
		assertEquals(0, GameView.scene);
	}

	@Test
	public void armourUnderBerserkAddsOnlyItsOwnDefence() throws Exception {
		final GameScreen screen = Play.newGame();
		Play.enter(3, 0);
		screen.session.inventory.addItem(30, 1); // 村民上衣, defence 10, armour row cell 0
		Player.equipSlots[2] = 40; // a helmet already worn in the other defence slot
		// Recalculated so the helmet's defence is counted before berserk starts.
		Player.recalcAttack();
		Play.key(42); // berserk
		// Read under berserk, so only the armour's 10 may be added to it.
		int defense = Player.defense;
		Play.waitFor(new Play.Condition() {
			public boolean holds() {
				return !screen.hud.labelShown; // the "狂暴中" label has gone
			}
		}, 5);
		Play.keys(-6, -6, -4, -6, -6); // the equip panel, the armour group, cell 0, equip
		assertEquals(30, Player.equipSlots[1]);
		assertEquals(defense + 10, Player.defense);
	}
}
