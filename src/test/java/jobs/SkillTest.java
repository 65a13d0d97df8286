package jobs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import abcd.Phone;
import abcd.Play;
import elements.Player;

/** Job 15: `*` on the field spends 30 MP for berserk (+50 % atk and def, "狂暴中"). */
@RunWith(Phone.class)
public class SkillTest {
	@Test
	public void berserkCosts30MpAndRaisesAttack() throws Exception {
		Play.newGame();
		Play.enter(3, 0);
		Play.key(42);
		assertEquals("狂暴中", Play.label());
		// 20 MP left means the berserk cost 30 from 50.
		assertEquals(20, Player.mana);
		// +50 % on a base of 10 gives 15 for both attack and defense.
		assertEquals(15, Player.attack);
		assertEquals(15, Player.defense);
	}
}
