package rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import abcd.GameCanvas;
import abcd.GameSettings;
import abcd.Phone;
import abcd.Play;
import game.TutorialScreen;

/** Job 5 rules: the directions count only in order (the keypad 2/8/4/6 as well), "下一步" stays locked until then, "跳过" starts the game. */
@RunWith(Phone.class)
public class TutorialRulesTest {
	@Test
	public void directionsInOrderThenSkip() throws Exception {
		GameCanvas canvas = Play.startBehindCheck();
		GameSettings.audioEnabled = false;
		canvas.switchScreen(2);
		assertTrue(Play.waitForScreen(TutorialScreen.class, 10));
		final TutorialScreen tutorial = (TutorialScreen) Play.screen();
		// Keys sent before state 20 would not reach the direction step.
		assertTrue(Play.waitFor(new Play.Condition() {
			public boolean holds() {
				return tutorial.state == 20;
			}
		}, 5));
		// The codes of '8', '6' and '4'. Only '2' (up) may come first, then down, left and right.
		Play.keys(56, 54, 52, -6); // DOWN, RIGHT, LEFT before UP do not count; "下一步" is locked
		assertEquals(20, tutorial.state);
		assertFalse(next(tutorial));
		Play.keys(50, 56, 52); // 2, 8, 4
		assertFalse(next(tutorial));
		Play.key(54); // 6 completes the four
		assertTrue(next(tutorial));
		Play.key(-7); // "跳过"
		Play.playing();
		// "跳过" goes straight into stage 7.
		assertEquals(7, GameSettings.stageId);
	}

	static boolean next(TutorialScreen tutorial) throws Exception {
		return ((Boolean) Play.get(TutorialScreen.class, "pendingNext", tutorial)).booleanValue();
	}
}
