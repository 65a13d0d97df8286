package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import abcd.GameSettings;
import abcd.Phone;
import abcd.Play;

/** Job 21: walking onto the village's right exit shows the loading bar, then stage 1 with its music. */
@RunWith(Phone.class)
public class ExitTest {
	@Test
	public void rightExitLeadsToTheVillage() throws Exception {
		final game.GameScreen screen = Play.newGame();
		for (int i = 0; i < 30 && game.GameScene.state != 0; i++) {
			Play.key(-5);
			Thread.sleep(300);
		}
		final game.GameScene old = screen.stage;
		// Cleared so the assertion below shows that the new stage set up its music.
		GameSettings.audio = null;
		// In 24-pixel tiles this is (192, 72), next to the right exit.
		old.hero.setPosition(8 * 24, 4 * 24 - 24);
		Play.hold(-4, true);
		assertTrue(Play.waitFor(new Play.Condition() {
			public boolean holds() {
				return game.GameScreen.gamePhase == 1;
			}
		}, 5));
		// Released only once leaving has begun, so the hero does not keep walking on the new
		// stage.
		Play.hold(-4, false);
		Play.playing();
		assertEquals(1, GameSettings.stageId);
		assertTrue(screen.stage != old);
		assertNotNull(GameSettings.audio);
	}
}
