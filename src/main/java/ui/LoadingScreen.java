/*
 * Shows a loading screen between game screens: a random hint wrapped into lines under a segmented
 * progress bar, or, when GameSettings.helpHint is nonzero, a flashing two-line prompt. Each
 * update() call advances progress and drives the switch through the static GameCanvas screen
 * fields. At step 7 it releases previousScreen, then keeps calling nextScreen.loadStep() until
 * that returns true, and at progress 10 it makes nextScreen current. loadStep() resets progress
 * and picks and wraps a fresh hint.
 */
package ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import abcd.GameCanvas;
import abcd.GameSettings;
import tools.GameTexts;
import tools.Screen;
import tools.TextUtil;

public final class LoadingScreen extends ui.Screen {
	/**
	 * Set when progress first reaches 7; cleared only by loadStep().
	 */
	private boolean finished;
	private int tipIndex;
	private Vector lines;
	/**
	 * True from a successful nextScreen.loadStep() until the switch to that screen.
	 */
	private boolean transitioning;
	public int progress;

	public LoadingScreen(GameCanvas canvas) {
		this.canvas = canvas;
		this.finished = false;
		this.lines = null;
		this.tipIndex = 0;
		this.transitioning = false;
		this.progress = 0;
		this.lines = new Vector();
	}

	public final void release() {
		this.lines = null;
	}

	public final boolean loadStep() {
		this.progress = 0;
		this.tipIndex = TextUtil.randomInt(0, GameTexts.hintTexts.length - 1);
		this.lines.removeAllElements();
		TextUtil.wrapText(this.lines, GameTexts.hintTexts[this.tipIndex], Screen.width, 0);
		this.finished = false;
		return true;
	}

	public final void onKeyPressed(int keyCode) {
	}

	public final void onKeyReleased(int keyCode) {
	}

	public final void onPointerPressed(int x, int y) {
	}

	public final void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, Screen.width, Screen.height);
		if (GameSettings.helpHint == 0) {
			if (GameTexts.loadWordImage != null && GameTexts.loadImage != null) {
				g.drawImage(GameTexts.loadWordImage, 2, Screen.height - 107, 20);

				int i;
				// empty bar background
				for (i = 0; i < 19; ++i) {
					g.setClip(0, Screen.height - 95, Screen.width, 14);
					// The strip image holds two 14-pixel bands; shifting it up 14 shows the lower
					// band inside the clip, while the second loop shows the upper band, and 19
					// tiles of 13 pixels span 247 pixels.
					g.drawImage(GameTexts.loadImage, i * 13, Screen.height - 95 - 14, 20);
				}

				// filled part, clipped to the current progress
				for (i = 0; i < 19; ++i) {
					// Width is divided before multiplying, so width 240 fills 24 pixels per step
					// and all 240 at progress 10, while width 176 gives 17 per step and stops at
					// 170.
					g.setClip(0, Screen.height - 95, Screen.width / 10 * this.progress, 14);
					g.drawImage(GameTexts.loadImage, i * 13, Screen.height - 95, 20);
				}

				// Restores the full-screen clip.
				g.setClip(0, 0, Screen.width, Screen.height);
			}

			// lines is null after release(), so the tip text is skipped then.
			if (this.lines != null) {
				g.setColor(16777215);
				g.setFont(TextUtil.font);

				for (int i = 0; i < this.lines.size(); ++i) {
					g.drawString((String) this.lines.elementAt(i), 5, Screen.height - 78 + i * TextUtil.lineHeight, 20);
				}
			}
		} else {
			g.setFont(TextUtil.font);
			// Two of every three frames draw the first line white and the second green, and the
			// third frame swaps them.
			if (GameCanvas.frameCount % 3 != 0) {
				g.setColor(16777215);
				g.drawString("如果是初次游戏", Screen.centerX, Screen.centerY - TextUtil.lineHeight, 17);
				g.setColor(65280);
				g.drawString("请查看游戏帮助", Screen.centerX, Screen.centerY + TextUtil.lineHeight, 17);
			} else {
				g.setColor(65280);
				g.drawString("如果是初次游戏", Screen.centerX, Screen.centerY - TextUtil.lineHeight, 17);
				g.setColor(16777215);
				g.drawString("请查看游戏帮助", Screen.centerX, Screen.centerY + TextUtil.lineHeight, 17);
			}
		}

	}

	public final void update() {
		++this.progress;
		// At progress 7 the previous screen is released once.
		if (this.progress == 7 && !this.finished) {
			this.finished = true;
			if (GameCanvas.previousScreen != null) {
				GameCanvas.previousScreen.release();
				GameCanvas.previousScreen = null;
			}
		} else if (this.finished && !this.transitioning && GameCanvas.nextScreen != null && GameCanvas.nextScreen.loadStep()) {
			this.transitioning = true;
		} else if (this.finished && !this.transitioning) {
			// hold progress until the next screen has loaded
			--this.progress;
		} else if (this.finished && this.transitioning && this.progress >= 10) {
			this.transitioning = false;
			GameCanvas.currentScreen = GameCanvas.nextScreen;
			GameCanvas.nextScreen = null;
			// The first-play prompt is shown for one loading pass only.
			if (GameSettings.helpHint == 1) {
				GameSettings.helpHint = 0;
			}
		}

	}
}
