/*
 * Presses 0 (key 48) with the field's first enemy held still 72 px above the hero's row. It waits
 * for the hit and checks that the enemy's HP is 0, that money rose by 21 and that exp is 10.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import abcd.Phone;
import abcd.Play;
import elements.Enemy;
import elements.Player;
import rules.FightRulesTest;

/** Job 17: 0 with a full gauge, standing still, kills the enemies on screen and pays for them. */
@RunWith(Phone.class)
public class UltimateTest {
	@Test
	public void zeroKillsTheEnemiesOnScreen() throws Exception {
		Play.newGame();
		game.GameScene s = Play.enter(3, 0).stage;
		final Enemy e = FightRulesTest.place(s, 0, -72);
		e.stationary = true;
		int score = Player.money;
		Play.key(48);
		assertTrue(Play.waitFor(new Play.Condition() {
			public boolean holds() {
				return e.hit;
			}
		}, 4));
		assertEquals(0, e.stats.hp);
		assertEquals(score + 21, Player.money);
		assertEquals(10, Player.exp);
	}
}
