package ui;

import javax.microedition.lcdui.Graphics;

import abcd.GameCanvas;

/**
 * Base of every screen. GameCanvas drives the current screen through these calls; each screen
 * overrides the ones it needs.
 */
public abstract class Screen {
	public GameCanvas canvas;

	/** Load-step counter, advanced by each screen's loadStep. */
	public int iPercent;

	/** Runs one load step; returns true when loading is done. */
	public boolean loadStep() {
		// The default has nothing to load, so the loading screen moves on from it at once.
		return true;
	}

	/** Draws into the back buffer (logical screen size). */
	public void paint(Graphics g) {
	}

	/** One game tick. */
	public void update() {
	}

	/**
	 * Key codes come as the phone sends them; the digit keys are their characters, so 5 is 53.
	 */
	public void onKeyPressed(int keyCode) {
	}

	public void onKeyReleased(int keyCode) {
	}

	public void onPointerPressed(int x, int y) {
	}

	/** Frees the screen's resources when the loading screen leaves it. */
	public void release() {
	}
}
