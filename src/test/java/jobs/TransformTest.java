package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import abcd.Phone;
import abcd.Play;
import elements.Player;

/** Job 16: 7 with karma plays the transform, then grants the bonus of the karma tier and shows the transformed hero. */
@RunWith(Phone.class)
public class TransformTest {
	@Test
	public void sevenTransformsWithKarma() throws Exception {
		Play.newGame();
		final game.GameScreen screen = Play.enter(3, 0);
		// 30 karma, held in gold, selects the bonus tier checked below.
		Player.gold = 30;
		Play.key(55);
		assertTrue(screen.stage.skillActive);
		assertTrue(Play.waitFor(new Play.Condition() {
			public boolean holds() {
				return screen.stage.skillReady;
			}
		}, 5));
		// After the transform, attack and defense read 14 and the HUD charge reads 20.
		assertEquals(14, Player.attack);
		assertEquals(14, Player.defense);
		assertEquals(20, screen.hud.charge);
		// the transformed hero shows where it stands (the skill animation's placeholder)
		assertTrue(Play.waitFor(new Play.Condition() {
			public boolean holds() throws Exception {
				return Play.heroPixel(screen.stage) == 0x8c50c8;
			}
		}, 2));
	}
}
