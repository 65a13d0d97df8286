/*
 * Gives up the boast with -7 from the boast list and checks that boastState and equipSlots[5] both
 * become 9. The quest turn-in then pays exp 100 + 50, money 300 + 100 and gold 15.
 */
package rules;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import abcd.Phone;
import abcd.Play;
import jobs.BoastTest;
import elements.Player;
import jobs.QuestTest;
import tools.GameTexts;

/** -7 in the boast list gives up ("已放弃吹牛任务"); the turn-in then pays only the plain boast reward. */
@RunWith(Phone.class)
public class BoastGiveUpTest {
	@Test
	public void givingUpPaysNoExtra() throws Exception {
		game.GameScreen s = Play.newGame();
		QuestTest.fireUntilMap();
		// Kind 1 is the value QuestTest sees after the elder's offer, so this marks the quest as
		// taken without talking to him.
		QuestTest.mission(20).kind = 1;
		BoastTest.openBoastList();
		Play.key(-7);
		assertEquals(9, Player.boastState);
		assertEquals(9, Player.equipSlots[5]);
		assertEquals("已放弃吹牛任务", GameTexts.statusMessages[s.hud.labelIndex]);
		QuestTest.mission(21).kind = 2;
		QuestTest.talkToElder(s);
		assertEquals(100 + 50, Player.exp);
		assertEquals(300 + 100, Player.money);
		assertEquals(15, Player.gold);
	}
}
