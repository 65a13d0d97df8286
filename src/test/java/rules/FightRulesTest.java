package rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import abcd.Phone;
import abcd.Play;
import elements.Enemy;
import elements.Player;
import elements.TileMap;

/** Job 14 rules: which side of a ram hurts whom, room for a new hero arriving in the field, and Player.gainExp's level-up. */
@RunWith(Phone.class)
public class FightRulesTest {

	/**
	 * Puts the field's first enemy dx px right of the hero and dy px below the head-on line (same
	 * row), and the other enemies far away at the top of the map.
	 */
	public static Enemy place(game.GameScene s, int dx, int dy) {
		// Turns hero coordinates into map coordinates by adding the map offset and the view origin
		// in pixels.
		int x = s.hero.posX + TileMap.offsetX + TileMap.viewX * TileMap.cellSize;
		// The extra cellSize puts dy 0 on the hero's walking line.
		int y = s.hero.posY + TileMap.offsetY + TileMap.viewY * TileMap.cellSize + TileMap.cellSize;
		// The other enemies go to the top of the map, 72 px apart, out of reach.
		for (int k = 1; k < s.scene.npcs.size(); k++) {
			Enemy far = (Enemy) s.scene.npcs.get(Integer.toString(51 + k));
			far.setPosition(24 + 72 * k, 24);
		}
		Enemy e = (Enemy) s.scene.npcs.get("51");
		e.setPosition(x + dx, y + dy);
		return e;
	}

	private static boolean hurt(final Enemy e, final int hp) throws Exception {
		return Play.waitFor(new Play.Condition() {
			public boolean holds() {
				return e.stats.hp < hp;
			}
		}, 3);
	}

	@Test
	public void sidesOfARam() throws Exception {
		Play.newGame();
		game.GameScene s = Play.enter(3, 0).stage;
		// Defence 0 makes each enemy hit cost its full attack of 11.
		Player.defense = 0;
		// from the side (10 px off the walking line): only the enemy is hurt
		Enemy e = place(s, 40, 10);
		e.stationary = true;
		Play.hold(-4, true);
		assertTrue(hurt(e, 50));
		assertEquals(50, Player.hp);
		// The enemy is moved away before the key is released so no second contact happens.
		place(s, 120, 0);
		Play.hold(-4, false);
		// head-on: both are hurt (enemy attack 11 against defence 0) and the hero recoils
		e = place(s, 40, 0);
		int price = e.stats.hp;
		Play.hold(-4, true);
		assertTrue(hurt(e, price));
		// 50 less at least the enemy's attack of 11 leaves 39 or less, within 40.
		assertTrue(Player.hp <= 40);
		// The recoil has finished: no action is left pending.
		assertEquals(0, game.GameScene.pendingAction);
		Play.hold(-4, false);
		// from behind while walking right: only the hero is hurt
		Play.hold(-4, true);
		final int hp = Player.hp;
		price = e.stats.hp;
		// 12 px left of the hero is behind it while walking right. price was read from the same
		// enemy just before.
		e = place(s, -12, 0);
		assertTrue(Play.waitFor(new Play.Condition() {
			public boolean holds() {
				return Player.hp < hp;
			}
		}, 3));
		Play.hold(-4, false);
		assertEquals(price, e.stats.hp);
	}

	@Test
	public void aNewHeroArrivingInTheFieldIsAliveAndMovesFiveSecondsLater() throws Exception {
		Play.newGame();
		final game.GameScene s = Play.enter(3, 0).stage; // where stage 7's top exit leads
		Thread.sleep(5000); // no input while the field's enemies chase the hero
		assertTrue(Player.hp > 0);
		assertEquals(0, game.GameScene.state);
		assertEquals(3, abcd.GameSettings.stageId);
		final int x = s.hero.posX;
		Play.hold(-3, true);
		assertTrue(Play.waitFor(new Play.Condition() {
			public boolean holds() {
				return s.hero.posX < x;
			}
		}, 2));
		Play.hold(-3, false);
	}

	@Test
	public void gainExpRaisesOneLevelAndStopsAt40() throws Exception {
		Play.newGame();
		// 250 exp raises exactly one level, to 2, with 100 exp left toward the next.
		Player.gainExp(250);
		assertEquals(2, Player.level);
		assertEquals(100, Player.nextExp);
		assertEquals(13, Player.attack);
		// At level 40 any exp is capped at expTable[39], the last entry.
		Player.level = 40;
		Player.gainExp(100000);
		assertEquals(40, Player.level);
		assertEquals(Player.expTable[39], Player.exp);
		// exp falls off once the hero out-levels the enemy (rank): full, half, quarter, 1
		assertEquals(10, Player.scaleExp(10, 1, 2));
		assertEquals(5, Player.scaleExp(10, 4, 2));
		assertEquals(2, Player.scaleExp(10, 5, 2));
		assertEquals(1, Player.scaleExp(10, 7, 2));
	}
}
