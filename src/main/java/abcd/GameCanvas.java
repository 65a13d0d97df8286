/*
 * Runs the whole game on one background thread. Each frame, the current screen paints into an
 * off-screen image, that image is copied to the display, and then the screen updates its logic,
 * with each pass padded to at least 80 ms. Screens are swapped through the static fields:
 * switchScreen puts up the shared loading screen and builds the requested one into nextScreen.
 * Hiding the canvas pauses play and stops audio, and the next key or pointer press resumes it.
 */
package abcd;

import com.nokia.mid.ui.FullCanvas;

import dialog.DialogScreen;
import game.GameScreen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

	public static ui.Screen currentScreen = null;
	public static ui.Screen nextScreen = null;
	public static ui.Screen previousScreen = null;
	
	public ui.Screen defaultScreen = null;
	private Thread gameThread = null;
	private Graphics offscreenGraphics = null;
	private GameMIDlet midlet = null;

	private boolean visible = false;
	private boolean paused = false;
	private int frameDelay = 80;  // 渲染帧间隔

	private volatile boolean running = false;

	public static int frameCount = 0;
	private Image backImage = null;
	
	
	/**
	 * Order matters here: the back buffer is sized from tools.Screen.width and height, so those
	 * must already hold the real screen size, and the logo screen gets its first loadStep before
	 * the thread can paint it.
	 */
	public GameCanvas(GameMIDlet midlet) {
		this.midlet = midlet;
		defaultScreen = new ui.LoadingScreen(this);
		currentScreen = new logo.LogoScreen(this); // start
		currentScreen.loadStep();
		offscreenGraphics = createBackBuffer();
		gameThread = new Thread(this);
		gameThread.start();
	}

	private void drawFrame() {
		if (!paused) {
			currentScreen.paint(offscreenGraphics);
		}
	}

	private final void updateFrame() {
		if (!paused) {
			currentScreen.update();
		}
	}

	/**
	 * While paused, a press only clears the pause and restarts audio (unless dashFlag is set,
	 * audio is off or audio is null); it never reaches the screen or KeyMapper.
	 */
	protected final void keyPressed(int keyCode) {
		if (!paused) {
			currentScreen.onKeyPressed(keyCode);
			tools.KeyMapper.press(keyCode);
		} else {
			paused = false;
			if (!GameSettings.dashFlag && GameSettings.audioEnabled && GameSettings.audio != null) {
				GameSettings.audio.play();
			}
		}
	}

	public final void pointerPressed(int x, int y) {
		if (!paused) {
			currentScreen.onPointerPressed(x, y);
		} else {
			paused = false;
			if (!GameSettings.dashFlag && GameSettings.audioEnabled && GameSettings.audio != null) {
				GameSettings.audio.play();
			}
		}
	}

	protected final void keyReleased(int keyCode) {
		if (!paused) {
			currentScreen.onKeyReleased(keyCode);
			tools.KeyMapper.release(keyCode);
		}
	}

	/**
	 * The loading screen takes over at once, and the requested screen is built into nextScreen.
	 */
	public final void switchScreen(int screenId) {
		defaultScreen.loadStep();
		previousScreen = currentScreen;
		currentScreen = defaultScreen;
		nextScreen = createScreen(screenId);
	}

	/**
	 * Ids 3 and 9 both build a MenuScreen; any unlisted id, such as 5, yields defaultScreen
	 * itself.
	 */
	private ui.Screen createScreen(int screenId) {
		ui.Screen screen;
		switch (screenId) {
		case 3:
			screen = new menu.MenuScreen(this);
			break;
		case 2:
			screen = new game.TutorialScreen(this);
			break;
		case 7:
			screen = new intro.TitleScreen(this);
			break;
		case 8:
			screen = new intro.IntroScreen(this);
			break;
		case 4:
			screen = new GameScreen(this);
			break;
		case 1:
			screen = new logo.LogoScreen(this);
			break;
		case 9:
			screen = new menu.MenuScreen(this);
			break;
		default:
			screen = defaultScreen;
			break;
		}
		return screen;
	}

	protected final void showNotify() {
		this.visible = true;
	}

	/**
	 * showNotify does not clear paused, so after returning the game stays on the resume prompt
	 * until input arrives.
	 */
	protected final void hideNotify() {
		this.visible = false;
		this.paused = true;
		if (!GameSettings.dashFlag && GameSettings.audioEnabled && GameSettings.audio != null) {
			GameSettings.audio.stop();
		}
	}

	/**
	 * Each pass paints, flushes and then updates, so the frame on screen always predates the
	 * latest update. A 30 ms frame sleeps 50 ms, and a frame over 80 ms starts the next at once.
	 * When stop clears running, the loop ends and the MIDlet is destroyed.
	 */
	public final void run() {
		this.running = true;
		long frameStart;
		long frameEnd;
		long elapsed;
		while (this.running) {
			frameStart = DialogScreen.timestamp();
			if (this.visible) {
				drawFrame();
				flushBuffer();
				updateFrame();
				frameCount++;
			}
			frameEnd = DialogScreen.timestamp();
			elapsed = frameEnd - frameStart;
			if (elapsed < this.frameDelay) {
				try {
					Thread.sleep(this.frameDelay - elapsed);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		this.midlet.notifyDestroyed();
	}

	public final void stop() {
		this.running = false;
	}

	private Graphics createBackBuffer() {
		backImage = Image.createImage(tools.Screen.width, tools.Screen.height);
		return backImage.getGraphics();
	}

	/**
	 * serviceRepaints blocks until paint has copied the buffer; the clip reset undoes any clip a
	 * screen left on the buffer.
	 */
	private void flushBuffer() {
		repaint(0, 0, tools.Screen.width, tools.Screen.height);
		serviceRepaints();
		offscreenGraphics.setClip(0, 0, tools.Screen.width, tools.Screen.height);
	}

	/**
	 * Anchor 20 is TOP|LEFT. While paused, frameCount still rises, so the white centred prompt is
	 * skipped on multiples of 10 and blinks off one frame in ten.
	 */
	public final void paint(Graphics g) {
		if (!paused) {
			g.setClip(0, 0, 240, 320);
			g.setColor(0x000000);
			g.fillRect(0, 0, 240, 320);
			g.drawImage(backImage, 0, 0, 20);
		} else {
			g.setClip(0, 0, 240, 320);
			g.setColor(0);
			g.fillRect(0, 0, tools.Screen.width, tools.Screen.height);
			g.setColor(16777215);
			if (frameCount % 10 != 0) {
				g.drawString("按任意键继续", tools.Screen.centerX, tools.Screen.centerY,
						0x10 | 0x01);
			}
		}

	}

}
