package jobs;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import abcd.GameCanvas;
import abcd.Phone;
import abcd.Play;
import abcd.TestMIDlet;

/** Job 1: the real start shows the protected splash; without /_bb it ends the MIDlet there. */
@RunWith(Phone.class)
public class StartTest {
	@Test
	public void withoutTheSplashFileTheMidletEndsAtTheSplash() throws Exception {
		try {
			// realStart may throw once the splash has ended the MIDlet; that is the expected path.
			TestMIDlet.current.realStart();
		} catch (RuntimeException afterTheEnd) {
			// the splash has already ended the MIDlet; the emulator refuses what follows
		}
		// 2.5 s lets the splash run out before anything is checked.
		Thread.sleep(2500);
		assertTrue(((Boolean) Play.get(javax.microedition.midlet.MIDlet.class, "destroyed", TestMIDlet.current)).booleanValue());
		// No screen is ever set and the dialog clock never starts.
		assertNull(GameCanvas.currentScreen);
		assertTrue(dialog.DialogScreen.timestamp() == 0);
	}
}
