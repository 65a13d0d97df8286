package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import abcd.Phone;
import abcd.Play;
import elements.Player;
import rules.FightRulesTest;

/** Job 14: ramming an enemy from the side on the field hurts it; the kill pays exp and money and levels up. */
@RunWith(Phone.class)
public class FightTest {
	@Test
	public void sideRamKillsTheEnemyAndLevelsUp() throws Exception {
		Play.newGame();
		final game.GameScene s = Play.enter(3, 0).stage;
		// One HP, so the first ram kills the enemy.
		final elements.Enemy e = FightRulesTest.place(s, 40, 10);
		e.stats.hp = 1;
		// 45 plus the kill's 10 gives the 55 asserted below, which reaches level 2.
		Player.exp = 45;
		int score = Player.money;
		Play.hold(-4, true);
		assertTrue(Play.waitFor(new Play.Condition() {
			public boolean holds() {
				return e.hit;
			}
		}, 5));
		assertNotNull(s.spriteList.head);
		Play.hold(-4, false);
		assertEquals(2, Player.level);
		assertEquals(55, Player.exp);
		assertEquals(score + 21, Player.money);
		assertEquals(55, Player.maxHp);
		// The level-up fills HP up to the new maximum of 55.
		assertEquals(55, Player.hp);
		assertTrue(Player.leveledUp);
	}
}
