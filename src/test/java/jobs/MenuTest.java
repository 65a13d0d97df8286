package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import abcd.GameCanvas;
import abcd.GameSettings;
import abcd.Phone;
import abcd.Play;

/** Jobs 4, 7, 8, 9: the main menu, its help pages, the sound setting and the about page. */
@RunWith(Phone.class)
public class MenuTest {
	/**
	 * Static, so the game starts once per test class and each test reopens the menu on it.
	 */
	static GameCanvas canvas;
	menu.MenuScreen menu;

	/** Opens the main menu (JUnit's @Before is not seen through the phone's class loader). */
	void openMenu() throws Exception {
		if (canvas == null) {
			canvas = Play.startBehindCheck();
		}
		GameSettings.audioEnabled = false;
		canvas.switchScreen(3);
		assertTrue(Play.waitFor(new Play.Condition() {
			public boolean holds() throws Exception {
				// Mode 6 is the item list.
				return GameCanvas.currentScreen instanceof menu.MenuScreen && get("mode") == 6;
			}
		}, 5));
		menu = (menu.MenuScreen) GameCanvas.currentScreen;
		// Waits out the key debounce before the first key.
		Thread.sleep(400);
	}

	/** A menu field, private ones too. */
	int get(String name) throws Exception {
		return ((Integer) Play.get(menu.MenuScreen.class, name, GameCanvas.currentScreen)).intValue();
	}

	@Test
	public void arrowsWrapOverTheSixItemsAndFireSelects() throws Exception {
		openMenu();
		// Up from item 0 wraps to 5, and down from 5 wraps back to 0.
		Play.keys(-3);
		assertEquals(5, get("selection"));
		Play.keys(-4);
		assertEquals(0, get("selection"));
		Play.keys(-2, -2);
		assertEquals(2, get("selection"));
		Play.keys(-1);
		assertEquals(1, get("selection"));
		// -5 selects like -6: item 2 opens mode 3, the help.
		Play.keys(-4, -5);
		assertEquals(3, get("mode"));
	}

	@Test
	public void helpHasFourTabsAndPages() throws Exception {
		openMenu();
		Play.keys(-4, -4, -6);
		assertEquals(3, get("mode"));
		assertEquals(0, get("subMode"));
		Play.keys(-4);
		assertEquals(1, get("subMode"));
		// Left from tab 1 wraps past 0 to 3.
		Play.keys(-3, -3);
		assertEquals(3, get("subMode"));
		Play.keys(-6, -6);
		assertEquals(2, get("pageIndex"));
		// The third -6 wraps this tab from page 2 back to 0, so the tab has three pages.
		Play.keys(-6);
		assertEquals(0, get("pageIndex"));
		// Right from tab 3 wraps to 0.
		Play.keys(-4);
		assertEquals(0, get("subMode"));
		Play.keys(-7);
		assertEquals(6, get("mode"));
	}

	@Test
	public void soundSettingFlipsAndPlaysTheMusic() throws Exception {
		openMenu();
		// Up three times from item 0 reaches item 3, the sound setting.
		Play.keys(-1, -1, -1, -6);
		assertEquals(2, get("mode"));
		assertNotNull(GameSettings.audio);
		Play.keys(-6);
		assertTrue(GameSettings.audioEnabled);
		assertMusic(javax.microedition.media.Player.STARTED);
		Play.keys(-6);
		assertFalse(GameSettings.audioEnabled);
		// Turning the sound off leaves the player PREFETCHED rather than closed, so turning it on
		// can restart it.
		assertMusic(javax.microedition.media.Player.PREFETCHED);
		Play.keys(-7);
		assertEquals(6, get("mode"));
	}

	void assertMusic(int state) throws Exception {
		javax.microedition.media.Player player = (javax.microedition.media.Player) Play.get(tools.SoundPlayer.class,
				"player", GameSettings.audio);
		assertEquals(state, player.getState());
	}

	@Test
	public void aboutShowsThePublisherAndOnlyBackLeaves() throws Exception {
		openMenu();
		// Up twice from item 0 reaches item 4, the about page.
		Play.keys(-1, -1, -6);
		assertEquals(7, get("mode"));
		assertEquals("\u5173  \u4e8e", ((java.util.Vector) Play.get(menu.MenuScreen.class, "lines", menu)).elementAt(0));
		// Neither -6 nor -5 leaves the about page.
		Play.keys(-6, -5);
		assertEquals(7, get("mode"));
		Play.keys(-7);
		assertEquals(6, get("mode"));
	}
}
