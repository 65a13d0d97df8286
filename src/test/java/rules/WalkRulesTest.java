package rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import abcd.Phone;
import abcd.Play;
import elements.Actor2;
import elements.TileMap;
import game.GameScene;
import game.GameScreen;

/** Job 11 rules: the keypad walks like the arrows, only releasing the held key stops, walls and the map edge block. */
@RunWith(Phone.class)
public class WalkRulesTest {
	@Test
	public void keypadWalksUntilWallOrRelease() throws Exception {
		GameScreen village = Play.newGame();
		Play.talkThrough();
		Actor2 hero = village.stage.hero;
		Play.hold(56, true); // '8' walks down from (4,7) to the map's bottom edge
		walkUntilStopped(hero);
		// Tile row = (posY + 30 + pixelY) / 24 − 1; row 11 means a sum in 288..311.
		assertEquals(11, (hero.posY + 30 + village.stage.map.getPixelY()) / 24 - 1);
		Play.hold(52, false); // releasing '4', which is not held, does not stop the walk
		// A release of a key that is not held leaves the walk action in place.
		assertEquals(-2, GameScene.pendingAction);
		Play.hold(56, false);
		assertEquals(0, GameScene.pendingAction);
		Play.hold(52, true); // '4' walks left along row 11 until the wall at (0,11)
		walkUntilStopped(hero);
		Play.hold(52, false);
		// Column 1 means posX + 3 + pixelX is in 48..71.
		assertEquals(1, (hero.posX + 3 + village.stage.map.getPixelX()) / 24 - 1);
		assertEquals(0, GameScene.pendingAction);
	}

	@Test
	public void aPartTileScrollAtTheMapEdgeScrollsBack() throws Exception {
		Play.newGame();
		GameScene s = Play.enter(3, 0).stage; // the field's view starts at its bottom edge
		// The view's bottom row is the map's last row.
		assertEquals(s.map.mapRows, TileMap.viewY + s.map.viewRows);
		assertTrue(s.map.scroll(0, -6, 0, s.bufferGraphics)); // one step up
		assertTrue(s.map.scroll(0, 6, 0, s.bufferGraphics)); // and back down to the edge
		// A scroll back to the edge leaves no part-tile offset.
		assertEquals(0, TileMap.offsetY);
	}

	private static void walkUntilStopped(Actor2 hero) throws Exception {
		// Stops once a 400 ms poll sees no movement, or after 20 polls.
		for (int i = 0, x = -1, y = -1; i < 20 && (x != hero.posX || y != hero.posY); i++) {
			x = hero.posX;
			y = hero.posY;
			Thread.sleep(400);
		}
	}
}
