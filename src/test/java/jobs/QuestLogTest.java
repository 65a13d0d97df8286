package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import abcd.Phone;
import abcd.Play;
import elements.QuestPanel;
import game.GameScreen;
import game.GameView;

/** Job 26: the quest log lists 17 quests; an unaccepted one shows "尚未接受", a taken one pages. */
@RunWith(Phone.class)
public class QuestLogTest {
	@Test
	public void theLogListsSeventeenQuestsAndTheirDetails() throws Exception {
		GameScreen screen = Play.newGame();
		Play.talkThrough();
		// Quest index 1 is marked taken before the log opens, so acceptedCount reads 1.
		QuestPanel.questStates[1] = 1; // 帮助妻子 taken
		Play.keys(-6, -4, -4);
		// The pause lets the menu settle before the confirming key opens the log (scene 3).
		Thread.sleep(400);
		Play.keys(-6);
		assertEquals(3, GameView.scene);
		QuestPanel log = (QuestPanel) Play.get(GameView.class, "questPanel", screen.session);
		assertEquals(17, log.questData.length);
		assertEquals(1, QuestPanel.acceptedCount);
		Play.keys(-6); // quest 1, not taken: "尚未接受", closing by itself
		assertEquals(1, log.viewState);
		assertEquals(0, QuestPanel.questStates[log.selectedIdx]);
		// The "尚未接受" view closes by itself, so wait up to 3 s for the selection to hide.
		assertTrue(Play.waitFor(new Play.Condition() {
			public boolean holds() {
				return !log.selectionVisible;
			}
		}, 3));
		Play.keys(-2, -6); // quest 2, taken: its description in pages
		assertEquals(1, log.selectedIdx);
		assertEquals(1, log.viewState);
		assertTrue(log.totalPages > 1);
		Play.keys(-6);
		// One more -6 turns the page; curPage counts from 0, so 1 is the second page.
		assertEquals(1, Play.get(QuestPanel.class, "curPage", log));
		Play.keys(-7);
		assertEquals(0, log.viewState);
		assertFalse(log.selectionVisible);
		// The first -7 only left the detail view; this second one returns to the map, scene 0.
		Play.keys(-7);
		assertEquals(0, GameView.scene);
	}
}
