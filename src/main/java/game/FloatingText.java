package game;

import elements.Node;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import tools.TextUtil;

/**
 * Number drawn from a digit sprite sheet that rises over its first few ticks.
 */
public final class FloatingText extends Node {

	public int x;
	public int y;
	public int age = 0;
	public int value;
	public int riseOffset = 0;
	public int drift = 0;
	public static Image sprite = TextUtil.loadImage("/game/shu.png");

	FloatingText(int x, int y, int baseValue) {
		this.x = x;
		this.y = y;
		drift = TextUtil.randomInt(-2, 2);
		// A non-positive base value is treated as 1 before adding 10 to 15, so the drawn value
		// is at least 11.
		value = (baseValue <= 0 ? 1 : baseValue) + TextUtil.randomInt(10, 15);
	}

	public final void render(Graphics graphics) {
		TextUtil.drawDigits(
			graphics,
			sprite,
			10,
			16,
			this.x - 4 + (TextUtil.digitCount(value) - 1) * 3 + drift,
			y - 4 - riseOffset,
			value);
	}

	public final void update() {
		// drift doubles every tick, so a nonzero start of ±1 or ±2 grows quickly while 0 stays 0.
		drift += drift;
		age++;

		// The text rises 4, 7 and 8 pixels over its first three ticks, 19 in all, and then stays
		// still.
		if (age == 1) riseOffset += 4;
		else if (age == 2) riseOffset += 7;
		else if (age == 3) riseOffset += 8;
	}
}
