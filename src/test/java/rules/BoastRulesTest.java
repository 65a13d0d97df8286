/*
 * Takes boast 2 on the field and keeps the hero against enemy 52 until boastState is 5. It then
 * expects lower HP, the failure label, and equipSlots[5] at 8 once the label ends. Back in the
 * village, the elder's turn-in adds 150 exp, 400 money and 15 gold.
 */
package rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import abcd.Phone;
import abcd.Play;
import elements.Enemy;
import elements.Player;
import jobs.BoastTest;
import jobs.QuestTest;
import tools.GameTexts;

/** Damage under boast 2 ("no damage") fails it: "吹牛失败", and the turn-in pays only the plain boast reward. */
@RunWith(Phone.class)
public class BoastRulesTest {
	@Test
	public void damageFailsTheNoDamageBoast() throws Exception {
		Play.newGame();
		QuestTest.fireUntilMap();
		QuestTest.mission(20).kind = 1;
		final game.GameScreen s = Play.enter(3, 0);
		BoastTest.acceptBoast(s, 2);
		final Enemy foe = (Enemy) s.stage.scene.npcs.get("52");
		final int hp = Player.hp;
		assertTrue(Play.waitFor(new Play.Condition() {
			public boolean holds() {
				// Subtracting the map's scroll from the foe's position puts the hero 24 px to its
				// right. Repeating this on every poll keeps the two in contact even if either one
				// moves.
				s.stage.hero.setPosition(foe.posX + 24 - s.stage.map.getPixelX(), foe.posY - s.stage.map.getPixelY());
				return Player.boastState == 5; // failed
			}
		}, 5));
		assertTrue(Player.hp < hp);
		assertEquals("吹牛失败", GameTexts.statusMessages[s.hud.labelIndex]);
		assertTrue(Play.waitFor(new Play.Condition() {
			public boolean holds() {
				return Player.equipSlots[5] == 8; // marked failed when the label ends
			}
		}, 3));
		game.GameScreen v = Play.enter(7, 1);
		QuestTest.mission(21).kind = 2;
		// The baseline is taken just before the turn-in, so what the fight earned does not count,
		// and the asserts measure only the reward.
		int exp = Player.exp, score = Player.money, gold = Player.gold;
		QuestTest.talkToElder(v);
		assertEquals(exp + 100 + 50, Player.exp);
		assertEquals(score + 300 + 100, Player.money);
		assertEquals(gold + 15, Player.gold);
	}
}
