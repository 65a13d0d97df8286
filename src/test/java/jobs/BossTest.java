package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import abcd.Phone;
import abcd.Play;
import elements.Player;

/** Job 20: the boss (kind 201) in its lair attacks through its cast cycles; the blow that defeats it shows the ending, any key the menu. */
@RunWith(Phone.class)
public class BossTest {
	@Test
	public void bossFightEndsTheGame() throws Exception {
		final game.GameScreen screen = Play.newGame();
		// This works like Play.talkThrough, using -5 to close the opening dialog.
		for (int i = 0; i < 30 && game.GameScene.state != 0; i++) {
			Play.key(-5);
			Thread.sleep(300);
		}
		QuestTest.mission(22).kind = 0; // the elder's turn-in brings the boss out
		Play.enter(6, 0);
		assertTrue(Play.waitFor(new Play.Condition() {
			public boolean holds() {
				return Player.boastState == 1;
			}
		}, 5));
		// -7 declines the boast; it is repeated because a key sent within the debounce is lost.
		for (int i = 0; i < 10 && Player.boastState == 1; i++) {
			Play.key(-7); // no boast
			Thread.sleep(300);
		}
		// HP high enough to survive the boss's attacks through the long waits below.
		Player.maxHp = Player.hp = 30000;
		elements.Enemy boss = (elements.Enemy) screen.stage.scene.npcs.get("52");
		assertEquals(201, boss.kind);
		assertTrue(Play.waitFor(new Play.Condition() {
			public boolean holds() {
				return Player.hp < 30000;
			}
		}, 10));
		final int start = game.GameScene.tick; // the game thread ticks on through a whole cast cycle (100 ticks)
		assertTrue(Play.waitFor(new Play.Condition() {
			public boolean holds() {
				// 120 ticks is one 100-tick cycle with 20 to spare.
				return game.GameScene.tick > start + 120;
			}
		}, 20));
		boss.stats.hp = 1; // 12500 HP against 125 defence: only the last blow is played
		// Up is held so the hero keeps attacking until the ending shows; it is released before the
		// asserts, so no key is left down.
		Play.hold(-1, true);
		boolean ending = Play.waitForScreen(intro.IntroScreen.class, 8);
		Play.hold(-1, false);
		assertTrue(ending);
		assertTrue(boss.stats.hp <= 0);
		intro.IntroScreen end = (intro.IntroScreen) Play.screen();
		assertTrue(end.lines.size() > 1 && end.paragraphs[0].indexOf("敬请期待") > 0);
		// Lets the ending settle before a key leaves it.
		Thread.sleep(2000);
		Play.key(53);
		assertTrue(Play.waitForScreen(menu.MenuScreen.class, 10));
	}
}
