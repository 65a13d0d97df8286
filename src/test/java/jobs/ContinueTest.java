package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import abcd.Phone;
import abcd.Play;
import elements.Player;

/** Job 6: a game saved in play (system menu item 2) resumes from the main menu's Continue. */
@RunWith(Phone.class)
public class ContinueTest {
	@Test
	public void aSavedGameResumesWhereItWasSaved() throws Exception {
		game.GameScreen screen = Play.newGame();
		Play.talkThrough();
		screen.session.inventory.addItem(10, 1);
		Player.money = 321;
		Play.key(-4);
		Thread.sleep(300);
		// menu, tab 3 (system), item 2 save, confirm; then back to the list, item 6 to the title
		Play.keys(-6, -3, -6, -2, -2, -6, -6);
		// This position, read after saving and before leaving, is what Continue must restore.
		int x = screen.stage.hero.posX, y = screen.stage.hero.posY;
		// -7 returns to the list, four downs reach item 6, and -6 goes to the title.
		Play.keys(-7, -2, -2, -2, -2, -6);
		assertTrue(Play.waitForScreen(menu.MenuScreen.class, 10));
		Thread.sleep(500);
		// main menu item 1 (continue), slot 1
		Play.keys(-2, -6, -6);
		Thread.sleep(500);
		screen = Play.playing();
		assertEquals(x, screen.stage.hero.posX);
		assertEquals(y, screen.stage.hero.posY);
		assertEquals(321, Player.money);
		// Slot 0 holds item 10, added above; slot 16 keeps the new game's 10 potions.
		assertEquals(10, screen.session.inventory.slots[0][0]);
		assertEquals(10, screen.session.inventory.slots[16][1]);
	}
}
