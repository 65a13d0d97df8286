package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import abcd.Phone;
import abcd.Play;
import game.GameScreen;
import game.GameView;

/** Job 27: the system menu (tab 3): continue, skill info, save, back to the title. */
@RunWith(Phone.class)
public class SystemMenuTest {
	@Test
	public void systemMenuItemsDoWhatTheySay() throws Exception {
		GameScreen screen = Play.newGame();
		Play.talkThrough();
		Play.keys(-6, -3, -6); // the menu, tab 3, open
		assertEquals(4, GameView.scene);
		Play.keys(-6); // item 0: continue
		assertEquals(0, GameScreen.gamePhase);
		Play.keys(-6, -3, -6, -2, -6); // item 1: skill info
		// State 2 is the skill info view.
		assertEquals(2, screen.session.systemMenu.state);
		Play.keys(-7, -2, -6, -6); // item 2: save into slot 1
		assertEquals(7, screen.session.slotStatus[0]);
		// Column 3 of a save row holds the save's year, compared with the current year.
		assertEquals(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR), screen.session.slotRows[0][3]);
		// -7 leaves the save view; four DOWNs move on to item 6.
		Play.keys(-7, -2, -2, -2, -2, -6); // item 6: back to the title
		assertTrue(Play.waitForScreen(menu.MenuScreen.class, 10));
	}

	@Test
	public void withDashFlagTheAudioItemIsHiddenAndTheLastTwoMoveUp() throws Exception {
		GameScreen screen = Play.newGame();
		Play.talkThrough();
		Play.keys(-6, -3, -6);
		// dashFlag is static, so the finally resets it before any later test runs.
		abcd.GameSettings.dashFlag = true;
		try {
			Thread.sleep(300);
			// Rows are 20 px apart. Row n's middle is y + n × 20, so the sixth row is at +100 and
			// the seventh at +120.
			int y = screen.session.offsetY + 46; // the middle of the first item's row
			assertEquals(Play.pixel(120, y), Play.pixel(120, y + 5 * 20)); // item 6 sits in the sixth row
			assertTrue(Play.pixel(120, y) != Play.pixel(120, y + 6 * 20)); // the seventh row is empty
		} finally {
			abcd.GameSettings.dashFlag = false;
		}
	}
}
