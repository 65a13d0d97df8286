/*
 * Stand-in for Nokia's UI API FullCanvas, which no package registry serves.
 * A plain abstract Canvas in full-screen mode, nothing else.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, this stub defines no softkey key constants.
 */
public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
