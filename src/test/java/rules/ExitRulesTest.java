/*
 * Runs the same walk left into stage 7's exit three times, changing the kind of mission record 3
 * before each. Kind 8 shows the record's message in the reward panel and stays on stage 7. Kind 1
 * leaves state, phase, stage and the panel's texts unchanged. Kind 2 starts a phase-1 change that
 * ends on stage 1.
 */
package rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import abcd.GameSettings;
import abcd.Phone;
import abcd.Play;

/** Exit records (RewardPanel.onInterfaceSelected): kind 8 shows its message, kind 1 does nothing, kind 2 leaves. */
@RunWith(Phone.class)
public class ExitRulesTest {
	@Test
	public void lockedEmptyAndOpenExitRecords() throws Exception {
		final game.GameScreen screen = Play.newGame();
		for (int i = 0; i < 30 && game.GameScene.state != 0; i++) {
			Play.key(-5);
			Thread.sleep(300);
		}
		elements.LevelData lock = (elements.LevelData) game.GameScreen.mission.records.get("3");
		walkLeftIntoExit(screen);
		assertTrue(Play.waitFor(new Play.Condition() {
			public boolean holds() {
				return game.GameScene.state == 2;
			}
		}, 3));
		assertEquals("前方道路已封锁，无法通行", screen.stage.rewardPanel.texts[0]);
		assertEquals(7, GameSettings.stageId);
		// Closes the message before the next walk so each run starts from state 0 on the map.
		for (int i = 0; i < 30 && game.GameScene.state != 0; i++) {
			Play.key(-5);
			Thread.sleep(200);
		}

		lock.kind = 1;
		// Clearing texts first lets the null check below show that kind 1 put up no message.
		screen.stage.rewardPanel.texts = null;
		walkLeftIntoExit(screen);
		Thread.sleep(1000);
		assertEquals(0, game.GameScene.state);
		assertEquals(0, game.GameScreen.gamePhase);
		assertEquals(7, GameSettings.stageId);
		assertEquals(null, screen.stage.rewardPanel.texts);

		lock.kind = 2;
		walkLeftIntoExit(screen);
		assertTrue(Play.waitFor(new Play.Condition() {
			public boolean holds() {
				return game.GameScreen.gamePhase == 1;
			}
		}, 3));
		Play.playing();
		assertEquals(1, GameSettings.stageId);
	}

	private static void walkLeftIntoExit(game.GameScreen screen) throws Exception {
		// Places the hero at x 24, y 72 (cells of 24 px), then holds LEFT for 800 ms so the hero
		// walks into the exit.
		screen.stage.hero.setPosition(1 * 24, 4 * 24 - 24);
		Play.hold(-3, true);
		Thread.sleep(800);
		Play.hold(-3, false);
	}
}
