package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import abcd.GameCanvas;
import abcd.GameSettings;
import abcd.Phone;
import abcd.Play;
import game.TutorialScreen;

/** Job 5: the new-game tutorial drills directions, potion, ultimate, transform, then starts the game at stage 7. */
@RunWith(Phone.class)
public class TutorialTest {
	@Test
	public void drillsLeadIntoTheGame() throws Exception {
		GameCanvas canvas = Play.startBehindCheck();
		// Audio is off so no music player takes part in the drills.
		GameSettings.audioEnabled = false;
		canvas.switchScreen(2); // menu item 0, "new game"
		assertTrue(Play.waitForScreen(TutorialScreen.class, 10));
		final TutorialScreen tutorial = (TutorialScreen) Play.screen();
		// State 20 is the direction drill, reached once the blinking intro ends.
		assertTrue(Play.waitFor(new Play.Condition() {
			public boolean holds() {
				return tutorial.state == 20; // after the blinking "进入操作说明"
			}
		}, 5));
		Play.keys(-1, -2, -3, -4); // UP, DOWN, LEFT, RIGHT in order unlock "下一步"
		assertTrue(next(tutorial));
		Play.keys(-6, 49); // "下一步", then 1 drinks the potion
		assertEquals(30, tutorial.state);
		assertTrue(next(tutorial));
		Play.keys(-6, 48); // 0: the group ultimate flashes
		assertEquals(40, tutorial.state);
		assertTrue(tutorial.skillRunning);
		Play.key(-6); // locked while the flash plays
		assertEquals(40, tutorial.state);
		// Wait for the flash to end, or the next -6 would still be locked.
		Play.waitFor(new Play.Condition() {
			public boolean holds() {
				return !tutorial.skillRunning;
			}
		}, 3);
		Play.keys(-6, 55); // 7: the transform plays
		assertEquals(50, tutorial.state);
		// 下一步 only unlocks after the transform finishes, so poll for up to 4 s.
		assertTrue(Play.waitFor(new Play.Condition() {
			public boolean holds() throws Exception {
				return next(tutorial);
			}
		}, 4));
		Play.key(-6);
		// The last 下一步 starts the game; playing() returns the game screen.
		game.GameScreen screen = Play.playing();
		assertEquals(7, GameSettings.stageId);
		// The new game starts at stage 7 already holding item 60.
		assertTrue(screen.session.inventory.has(60));
		assertEquals(1, game.GameScene.state); // the elder's welcome
	}

	static boolean next(TutorialScreen tutorial) throws Exception {
		return ((Boolean) Play.get(TutorialScreen.class, "pendingNext", tutorial)).booleanValue();
	}
}
