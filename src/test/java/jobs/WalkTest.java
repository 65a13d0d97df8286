package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import abcd.Phone;
import abcd.Play;
import game.GameScene;
import game.GameScreen;

/** Job 11: arrows walk the hero over the map, drawn where it stands; the map scrolls, the place name slides in. */
@RunWith(Phone.class)
public class WalkTest {
	@Test
	public void arrowsWalkTheHeroAndScrollTheMap() throws Exception {
		final GameScreen village = Play.newGame();
		Play.talkThrough(); // the elder's welcome dialog holds the hero until 5 closes it
		final int x = village.stage.hero.posX;
		Play.key(-4);
		assertTrue(Play.waitFor(new Play.Condition() {
			public boolean holds() {
				// pendingAction 0 shows the step has finished, not merely started.
				return village.stage.hero.posX > x && GameScene.pendingAction == 0;
			}
		}, 3));
		// the painted frame shows the hero (its blue placeholder) where it stands, over the NPCs drawn before it
		assertTrue(Play.waitFor(new Play.Condition() {
			public boolean holds() throws Exception {
				return Play.heroPixel(village.stage) == 0x3c78dc;
			}
		}, 3));

		final GameScreen field = Play.enter(3, 0); // the field is taller than the screen
		field.stage.scene.npcs.clear(); // its enemies would fight the hero (job 14), not tested here
		// x 30 lines the hero up with the hedge gap so UP is not blocked.
		field.stage.hero.setPosition(30, field.stage.hero.posY); // up through the hedge's gap near the left
		// The map's pixel Y falls while the view scrolls up, so it is compared with this start
		// value.
		final int top = field.stage.map.getPixelY();
		Play.hold(-1, true);
		assertTrue(Play.waitFor(new Play.Condition() {
			public boolean holds() {
				return field.stage.map.getPixelY() < top;
			}
		}, 6));
		Play.hold(-1, false);
		assertTrue(Play.waitFor(new Play.Condition() {
			public boolean holds() {
				return field.stage.phase >= 1; // "工会野外" has slid in
			}
		}, 3));
		// The place name is looked up by the current stageId, which must now be the field's.
		assertEquals("工会野外", tools.GameTexts.locationNames[abcd.GameSettings.stageId]);
	}
}
