/*
 * Opens the menu screen, waits 400 ms, then sends -3 and -6 to pick the exit item. It then waits
 * up to 3 seconds for the current MIDlet's destroyed flag and checks that the canvas's running
 * flag has turned false.
 */
package jobs;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import abcd.GameCanvas;
import abcd.Phone;
import abcd.Play;
import abcd.TestMIDlet;

/** Job 10: menu item 5 stops the loop and ends the MIDlet. */
@RunWith(Phone.class)
public class QuitTest {
	@Test
	public void exitItemEndsTheMidlet() throws Exception {
		GameCanvas canvas = Play.startBehindCheck();
		canvas.switchScreen(3);
		assertTrue(Play.waitForScreen(menu.MenuScreen.class, 5));
		Thread.sleep(400);
		Play.keys(-3, -6);
		assertTrue(Play.waitFor(new Play.Condition() {
			public boolean holds() throws Exception {
				// Play.get reads the field named destroyed, declared on MIDlet, from the running
				// test MIDlet.
				return ((Boolean) Play.get(javax.microedition.midlet.MIDlet.class, "destroyed", TestMIDlet.current))
						.booleanValue();
			}
		}, 3));
		assertTrue(!((Boolean) Play.get(GameCanvas.class, "running", canvas)).booleanValue());
	}
}
