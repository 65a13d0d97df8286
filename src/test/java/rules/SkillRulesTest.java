/*
 * Presses the skill and potion keys ('*', '#', '7', '0', '1', '3' by their character codes) and
 * reads the HUD label each one shows, checking refusals, costs and timed effects. Outside combat
 * the four skill keys show the same refusal; in the field, mana, cooldown, karma and the energy
 * gauge each decide a refusal. Potion keys need stock and are not used again until the hurt or
 * heal flash ends.
 */
package rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import abcd.Phone;
import abcd.Play;
import elements.Player;

/** Jobs 15-18 rules: when `*`, `#`, 7, 0, 1 and 3 are refused, and what they cost. */
@RunWith(Phone.class)
public class SkillRulesTest {

	private static void waitFor(final game.GameScreen screen, final boolean bossOver) throws Exception {
		assertTrue(Play.waitFor(new Play.Condition() {
			public boolean holds() {
				// Waits either for the ultimate to end or for the HUD bonus tick to reach 0.
				return bossOver ? !game.GameScene.ultimateActive : screen.hud.bonusTick == 0;
			}
		}, 5));
	}

	/** The label a key shows, counted from a fresh label time (a label shown over another keeps its time). */
	private static String labelOf(int key) throws Exception {
		// Resetting the private label tick through reflection lets the new key's label be read
		// instead of an older one still on screen.
		java.lang.reflect.Field tick = elements.HudOverlay.class.getDeclaredField("labelTick");
		tick.setAccessible(true);
		tick.setInt(((game.GameScreen) Play.screen()).hud, 0);
		Play.key(key);
		return Play.label();
	}

	private static void flashOver(final game.GameScreen screen) throws Exception {
		assertTrue(Play.waitFor(new Play.Condition() {
			public boolean holds() {
				return !screen.hud.hurtFlash && !screen.hud.healFlash;
			}
		}, 10));
	}

	@Test
	public void skillsTransformAndUltimateRefusals() throws Exception {
		Play.newGame();
		int[] keys = { 42, 35, 55, 48 };
		Play.enter(1, 0);
		for (int i = 0; i < keys.length; i++) {
			assertEquals("非战斗区域", labelOf(keys[i]));
		}
		assertEquals(50, Player.mana);
		final game.GameScreen screen = Play.enter(3, 0);
		FightRulesTest.place(screen.stage, 0, -300);
		assertEquals("魔法值不足", labelOf(35));
		assertEquals(50, Player.mana);
		// After '*' is pressed, '#' reports its cooldown even with 100 mana, and that mana is left
		// untouched.
		Play.key(42);
		Player.mana = 100;
		assertEquals("技能冷却中...", labelOf(35));
		assertEquals(100, Player.mana);
		// berserk over: combo costs 80 and doubles attack only
		screen.hud.bonusTick = 139;
		waitFor(screen, false);
		assertEquals(10, Player.attack);
		assertEquals("连击中", labelOf(35));
		// Combo cost: 100 - 80 = 20 mana.
		assertEquals(20, Player.mana);
		assertEquals(20, Player.attack);
		assertEquals(10, Player.defense);
		screen.hud.bonusTick = 139;
		waitFor(screen, false);
		assertEquals(10, Player.attack);
		// transform: no karma, then still in effect
		assertEquals("无法变身", labelOf(55));
		Player.gold = 30;
		Play.key(55);
		assertTrue(Play.waitFor(new Play.Condition() {
			public boolean holds() {
				return screen.stage.skillReady;
			}
		}, 5));
		assertEquals("技能冷却中...", labelOf(55));
		assertTrue(screen.stage.skillReady);
		// ultimate: not while walking, not without a full gauge, and the gauge is spent
		Play.hold(-4, true);
		Play.key(48);
		Play.hold(-4, false);
		assertFalse(game.GameScene.ultimateActive);
		// The gauge threshold is 60: 59 is refused, 60 starts the ultimate.
		screen.hud.energy = 59;
		assertEquals("必杀冷却中...", labelOf(48));
		screen.hud.energy = 60;
		Play.key(48);
		assertTrue(game.GameScene.ultimateActive);
		waitFor(screen, true);
		// Refused again afterwards because the gauge was spent.
		assertEquals("必杀冷却中...", labelOf(48));
	}

	@Test
	public void potionsCapUseOneAndNeedStock() throws Exception {
		Play.newGame();
		final game.GameScreen screen = Play.enter(7, 1);
		int[][] slots = screen.session.inventory.slots;
		int mp = slots[17][1];
		Player.hp = 40;
		Player.mana = 10;
		Play.key(49);
		assertEquals(50, Player.hp);
		// Pressed while the flash from the '1' potion is still on, so no mana potion is used.
		Play.key(51);
		assertEquals(mp, slots[17][1]);
		flashOver(screen);
		Play.key(51);
		assertEquals(50, Player.mana);
		assertEquals(mp - 1, slots[17][1]);
		flashOver(screen);
		screen.session.inventory.remove(60, slots[16][1]);
		screen.session.inventory.remove(61, slots[17][1]);
		Player.hp = 40;
		assertEquals("物品不足", labelOf(49));
		// No potion healed; the bound leaves one point of slack.
		assertTrue(Player.hp <= 41);
		assertEquals("物品不足", labelOf(51));
	}
}
