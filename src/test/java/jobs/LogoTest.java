package jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import abcd.GameCanvas;
import abcd.GameSettings;
import abcd.Phone;
import abcd.Play;

/** Job 2: three logo frames, then the sound prompt; -6 turns the sound on and the story follows. */
@RunWith(Phone.class)
public class LogoTest {
	@Test
	public void logoThenSoundPromptThenStory() throws Exception {
		Play.startBehindCheck();
		final logo.LogoScreen logo = (logo.LogoScreen) GameCanvas.currentScreen;
		assertTrue(Play.waitFor(new Play.Condition() {
			public boolean holds() {
				// -100 is the state in which the sound prompt shows.
				return logo.state == -100;
			}
		}, 10));
		// Sound stays off until the prompt is answered.
		assertFalse(GameSettings.audioEnabled);
		Play.key(-6);
		assertTrue(GameSettings.audioEnabled);
		assertTrue(Play.waitForScreen(intro.TitleScreen.class, 5));
	}
}
