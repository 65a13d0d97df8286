package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import abcd.Phone;
import abcd.Play;
import elements.LevelData;
import elements.Player;
import elements.QuestPanel;
import game.GameScene;

/** Job 12: the elder offers "救出小翠"; FIRE accepts it ("新任务" ticker); turning it in pays exp and money and brings the boss out. */
@RunWith(Phone.class)
public class QuestTest {
	/** Walks into the elder at (3,3) with LEFT and presses FIRE until the dialog closes. */
	public static void talkToElder(game.GameScreen s) throws Exception {
		// 96 = 4 × 24 px puts the hero one cell right of the elder's column 3, so one LEFT walks
		// into him.
		s.stage.hero.setPosition(96, 54);
		Play.key(-3);
		assertTrue(Play.waitFor(new Play.Condition() {
			public boolean holds() {
				// State 1 means the elder's dialog has opened. Poll for it before pressing FIRE.
				return GameScene.state == 1;
			}
		}, 3));
		fireUntilMap();
	}

	public static void fireUntilMap() throws Exception {
		Play.talkThrough();
		// State 0 means the dialog has closed and the map takes input again.
		assertEquals(0, GameScene.state);
	}

	public static LevelData mission(int id) {
		// Mission records are keyed by the decimal id as a String.
		return (LevelData) game.GameScreen.mission.records.get(Integer.toString(id));
	}

	@Test
	public void elderOffersAndPaysTheQuest() throws Exception {
		game.GameScreen s = Play.newGame();
		fireUntilMap(); // the welcome dialog
		talkToElder(s);
		assertEquals(1, mission(20).kind);
		assertEquals(1, QuestPanel.questStates[0]);
		assertTrue(s.hud.noticeShown); // the "<新任务>…" ticker runs
		// Record 21 is set to kind 2 directly instead of playing the rescue.
		mission(21).kind = 2; // 小翠 rescued (her script does this)
		talkToElder(s);
		assertEquals(2, QuestPanel.questStates[0]);
		// The turn-in pays 100 exp and 300 money.
		assertEquals(100, Player.exp);
		assertEquals(300, Player.money);
		assertEquals(0, mission(22).kind); // the lair's boss (code 22) is hidden until now
	}
}
