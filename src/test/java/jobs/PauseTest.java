package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;

import abcd.GameCanvas;
import abcd.GameSettings;
import abcd.Phone;
import abcd.Play;
import game.GameScene;
import game.GameScreen;

/** Job 29: hiding the canvas (a call) pauses game and music; back on screen, any key resumes. */
@RunWith(Phone.class)
public class PauseTest {
	/**
	 * The pause is seen from both sides: the canvas flag and the shared music player. The steps
	 * must run in order, because each check depends on the state the one before it left.
	 */
	@Test
	public void callPausesAndAKeyResumes() throws Exception {
		Play.newGame();
		// Audio must be on before entering the village, or its music never starts and the STARTED
		// check fails.
		GameSettings.audioEnabled = true;
		final GameScreen village = Play.enter(1, 0); // its music starts
		final Player music = (Player) Play.get(tools.SoundPlayer.class, "player", GameSettings.audio);
		assertEquals(Player.STARTED, music.getState());
		Display display = Display.getDisplay(Play.midlet());
		final Displayable canvas = display.getCurrent();
		display.setCurrent(new Form("来电")); // the phone hides the canvas: hideNotify
		// hideNotify comes through the display, not this thread, so poll for up to 2 s rather than
		// assert at once.
		assertTrue(Play.waitFor(new Play.Condition() {
			public boolean holds() throws Exception {
				return paused(canvas) && music.getState() != Player.STARTED;
			}
		}, 2));
		display.setCurrent(canvas); // back: "按任意键继续" blinks, the game stays frozen
		Thread.sleep(300);
		// The tick is sampled after a 300 ms settle and compared 400 ms later. An unchanged tick
		// proves the loop is frozen, not just slow.
		int tick = GameScene.tick, x = village.stage.hero.posX;
		Thread.sleep(400);
		assertEquals(tick, GameScene.tick);
		Play.key(-4); // any key resumes, and is used up by it
		assertFalse(paused(canvas));
		assertEquals(Player.STARTED, music.getState());
		Thread.sleep(300);
		assertTrue(GameScene.tick > tick);
		// The resuming key is used up: RIGHT must not also move the hero.
		assertEquals(x, village.stage.hero.posX);
	}

	static boolean paused(Object canvas) throws Exception {
		return ((Boolean) Play.get(GameCanvas.class, "paused", canvas)).booleanValue();
	}
}
