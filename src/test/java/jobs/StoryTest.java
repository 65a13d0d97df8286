/*
 * Runs the story intro (screen 7) after the launch behind the check. The first test polls the
 * title screen's textLines and records each new first line until the menu appears. It then expects
 * three distinct first lines and requires that the loading screen was seen with helpHint 1 on the
 * way. The second test waits for the intro to run a few ticks, sends -7 and expects the menu.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

import abcd.GameCanvas;
import abcd.GameSettings;
import abcd.Phone;
import abcd.Play;

/** Job 3: the story intro shows its three paragraphs and ends on the menu by itself; -7 skips it. */
@RunWith(Phone.class)
public class StoryTest {
	@Test
	public void threeParagraphsThenTheMenuByItself() throws Exception {
		GameCanvas canvas = Play.startBehindCheck();
		// Audio is switched on before the screen change so the title's music starts and its player
		// can be checked as STARTED.
		GameSettings.audioEnabled = true;
		canvas.switchScreen(7);
		assertTrue(Play.waitForScreen(intro.TitleScreen.class, 5));
		javax.microedition.media.Player music = (javax.microedition.media.Player) Play.get(tools.SoundPlayer.class,
				"player", GameSettings.audio);
		assertEquals(javax.microedition.media.Player.STARTED, music.getState());
		final intro.TitleScreen title = (intro.TitleScreen) GameCanvas.currentScreen;
		final Vector firstLines = new Vector();
		// A one-element array lets the anonymous Condition set a flag that the test method reads
		// afterwards.
		final boolean[] hint = { false };
		assertTrue(Play.waitFor(new Play.Condition() {
			public boolean holds() throws Exception {
				Vector lines = (Vector) Play.get(intro.TitleScreen.class, "textLines", title);
				// A paragraph counts once, however many polls see it: its first line is added only
				// if it is not already recorded, so three entries mean three distinct paragraphs.
				if (lines != null && lines.size() > 0 && !firstLines.contains(lines.elementAt(0))) {
					firstLines.addElement(lines.elementAt(0));
				}
				// The |= keeps the flag true once it has been seen, because the loading screen
				// only passes by on the way to the menu.
				hint[0] |= GameCanvas.currentScreen instanceof ui.LoadingScreen && GameSettings.helpHint == 1;
				return GameCanvas.currentScreen instanceof menu.MenuScreen;
			}
		}, 25));
		assertEquals(3, firstLines.size());
		assertTrue("the loading screen asks a first-time player to read the help", hint[0]);
	}

	@Test
	public void rightSoftKeySkipsToTheMenu() throws Exception {
		GameCanvas canvas = Play.startBehindCheck();
		canvas.switchScreen(7);
		assertTrue(Play.waitFor(new Play.Condition() {
			public boolean holds() throws Exception {
				return GameCanvas.currentScreen instanceof intro.TitleScreen
						&& ((intro.TitleScreen) GameCanvas.currentScreen).tick > 5;
			}
		}, 5));
		Play.key(-7);
		assertTrue(Play.waitForScreen(menu.MenuScreen.class, 5));
	}
}
