package jobs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import abcd.Phone;
import abcd.Play;
import elements.Player;
import tools.GameTexts;

/** Job 19: the boast list shows in place; choosing and accepting a boast, then turning in the quest, pays the triple reward. */
@RunWith(Phone.class)
public class BoastTest {
	/** Opens the boast list as loading stage 6 does (an empty boast slot stops the game for it). */
	public static void openBoastList() throws Exception {
		Player.equipSlots[5] = -1;
		Play.waitFor(new Play.Condition() {
			public boolean holds() {
				return Player.boastState == 1;
			}
		}, 3);
		// Lets the list settle before any key is sent to it.
		Thread.sleep(300);
	}

	/** Opens the boast list and picks the boast `down` rows below the first. */
	public static void acceptBoast(game.GameScreen s, int down) throws Exception {
		openBoastList();
		// the list takes a key only once two ticks have passed since the last one
		for (int i = 0; i < 10 && s.hud.selectedIndex != down; i++) {
			Play.key(-2);
		}
		// Repeated while the list stays open, because a key sent within the debounce is dropped.
		for (int i = 0; i < 5 && Player.boastState == 1; i++) {
			Play.key(-6);
		}
		// One more -6 accepts the chosen boast.
		Play.key(-6);
		// The chosen row becomes the boast in slot 5.
		assertEquals(down, Player.equipSlots[5]);
		assertEquals("已开启吹牛任务", GameTexts.statusMessages[s.hud.labelIndex]);
	}

	@Test
	public void successfulBoastPaysTriple() throws Exception {
		game.GameScreen s = Play.newGame();
		QuestTest.fireUntilMap();
		QuestTest.mission(20).kind = 1; // quest accepted
		openBoastList();
		Thread.sleep(1000);
		// Read after a second has passed, so a panel that moves would already have left this
		// pixel.
		assertEquals(0x282830, Play.pixel(60, 316)); // the list's bottom panel stays where it is drawn
		acceptBoast(s, 0);
		QuestTest.mission(21).kind = 2; // 小翠 rescued
		QuestTest.talkToElder(s);
		assertEquals(10, Player.equipSlots[5]);
		assertEquals(100 + 150, Player.exp);
		assertEquals(300 + 300, Player.money);
		assertEquals(45, Player.gold);
	}
}
