package rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import abcd.Phone;
import abcd.Play;
import dialog.DialogScreen;
import elements.QuestPanel;
import game.GameScene;
import jobs.QuestTest;

/** The elder picks offer, in-progress, turn-in and small talk by the quest state, never small talk over a quest dialog. */
@RunWith(Phone.class)
public class QuestRulesTest {
	/**
	 * Walks the hero to the elder and opens the dialog. The lines are read before firing through,
	 * because the dialog is cleared once it closes.
	 */
	static Object opened(final game.GameScreen s) throws Exception {
		s.stage.hero.setPosition(96, 54);
		Play.key(-3);
		assertTrue(Play.waitFor(new Play.Condition() {
			public boolean holds() {
				return GameScene.state == 1 && s.stage.dialog != null;
			}
		}, 3));
		Object lines = Play.get(DialogScreen.class, "lines", s.stage.dialog);
		QuestTest.fireUntilMap();
		return lines;
	}

	/**
	 * The caller compares by identity (assertSame), so this returns the exact table entry.
	 */
	static Object dialog(String id) throws Exception {
		return ((java.util.Hashtable) Play.get(DialogScreen.class, "dialogs")).get(id);
	}

	@Test
	public void elderDialogFollowsTheQuestState() throws Exception {
		game.GameScreen s = Play.newGame();
		QuestTest.fireUntilMap();
		assertSame(dialog("10"), opened(s)); // offer
		assertSame(dialog("11"), opened(s)); // accepted, 小翠 not yet rescued
		assertEquals(1, QuestPanel.questStates[0]);
		// With mission 21 at kind 2, the elder turns to the turn-in dialog; otherwise dialog 11
		// would repeat.
		QuestTest.mission(21).kind = 2;
		assertSame(dialog("12"), opened(s)); // turn-in
		assertSame(dialog("13"), opened(s)); // done: small talk
		assertEquals(2, QuestPanel.questStates[0]);
	}

	@Test
	public void aDialogEndingOnARunThroughLineForTheHeroCloses() throws Exception {
		final GameScene s = Play.newGame().stage;
		QuestTest.fireUntilMap();
		java.util.Vector lines = new java.util.Vector();
		lines.addElement("2#村长：有事就来找我吧。");
		lines.addElement("-1#10(0,1)"); // the hero (no NPC "0") faces down, then the dialog ends
		((java.util.Hashtable) Play.get(DialogScreen.class, "dialogs")).put("99", lines);
		// A dialog built by hand only runs once it is set on the stage, marked open and put in
		// scene state 1.
		final DialogScreen d = new DialogScreen(s, null, 2, 1, 10);
		d.showDialog("99", 0, 0, 64, 28, 33);
		s.dialog = d;
		s.dialogOpen = true;
		GameScene.state = 1;
		assertTrue(Play.waitFor(new Play.Condition() {
			public boolean holds() {
				return d.advanceReady && DialogScreen.drawReady;
			}
		}, 3));
		// Sent only after advanceReady and drawReady, so the key is not dropped.
		d.advanceLine(); // FIRE on the last speech line
		assertTrue(Play.waitFor(new Play.Condition() {
			public boolean holds() {
				return GameScene.state == 0 && s.dialog == null;
			}
		}, 3));
		// "(0,1)" leaves the hero on frame 1.
		assertEquals(1, s.hero.getFrame());
	}
}
