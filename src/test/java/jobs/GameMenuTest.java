package jobs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import abcd.Phone;
import abcd.Play;
import game.GameScreen;
import game.GameView;

/** Job 23: -6 opens the four-tab game menu, LEFT/RIGHT move the tab, -6 opens it, -7 back to the map. */
@RunWith(Phone.class)
public class GameMenuTest {
	@Test
	public void softKeysOpenTheMenuItsTabsAndReturnToTheMap() throws Exception {
		GameScreen screen = Play.newGame();
		Play.talkThrough();
		Play.keys(-6);
		assertEquals(2, GameScreen.gamePhase);
		GameView view = screen.session;
		assertEquals(0, view.tab);
		// Two rights from tab 0 reach tab 2.
		Play.keys(-4, -4);
		Thread.sleep(400); // the highlight slides for four ticks before the tab changes
		assertEquals(2, view.tab);
		Play.keys(-3);
		Thread.sleep(400);
		assertEquals(1, view.tab);
		Play.keys(-6);
		assertEquals(2, GameView.scene); // the backpack
		Play.keys(-7);
		assertEquals(0, GameView.scene);
		assertEquals(1, view.tab);
		Play.keys(-3, -3); // tab 0 wraps to 3
		assertEquals(3, view.tab);
		Play.keys(-7);
		// -7 from the tab row leaves the menu for the map.
		assertEquals(0, GameScreen.gamePhase);
	}
}
