package abcd;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;

/**
 * What the tests and tries do on the phone: start the game behind the copy protection, send
 * keys and taps as the phone does, and wait for the game to get somewhere.
 */
public class Play {

	/**
	 * Leaves the state a genuine splash leaves (launch counted, the codes decoded and their stored
	 * checksums agreeing), then starts the game from GameMIDlet.initialize() as the splash does.
	 */
	public static GameCanvas startBehindCheck() throws Exception {
		Class splash = dialog.DialogScreen.class;
		set(splash, "launchCount", new Integer(1));
		set(splash, "elapsed", new Long(2048));
		set(splash, "midlet", TestMIDlet.current);
		// The splash's own array is changed in place, with a distinct value for each code: 1000,
		// 1001 and so on.
		String[] codes = (String[]) get(splash, "codes");
		Method hash = splash.getDeclaredMethod("hash", new Class[] { String.class });
		hash.setAccessible(true);
		for (int i = 0; i < codes.length; i++) {
			codes[i] = Integer.toString(1000 + i);
		}
		// Each stored checksum is the code's hash less the elapsed 2048; for example, a hash of
		// 5000 is stored as 2952.
		int[] checked = { 7, 13, 19 };
		for (int i = 0; i < checked.length; i++) {
			int sum = ((Integer) hash.invoke(null, new Object[] { codes[checked[i]] })).intValue();
			set(splash, "checksum" + checked[i], new Long(sum - 2048L));
		}
		// The MIDlet's own launch count must agree with the splash's, set to 1 above.
		GameMIDlet.launchCount = 1;
		TestMIDlet.current.restart();
		TestMIDlet.current.resume();
		// The canvas of the running MIDlet is read, not one from a new instance.
		Field canvas = GameMIDlet.class.getDeclaredField("canvas");
		canvas.setAccessible(true);
		return (GameCanvas) canvas.get(TestMIDlet.current);
	}

	public static Object get(Class owner, String name) throws Exception {
		return get(owner, name, null);
	}

	/** A field of an object (or a static one when the object is null), private ones too. */
	public static Object get(Class owner, String name, Object object) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	/** The MIDlet the phone runs. */
	public static javax.microedition.midlet.MIDlet midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	/**
	 * This sets static fields only, because the object passed is always null.
	 */
	public static void set(Class owner, String name, Object value) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** A key as the phone sends it: pressed, then released, through the display's event queue. */
	public static void key(int code) throws Exception {
		hold(code, true);
		hold(code, false);
	}

	/** Presses a key (down = true) or releases it, as the phone does, to hold a direction. */
	public static void hold(int code, boolean down) throws Exception {
		if (down) {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		} else {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
		}
		// Gives the game thread time to take the event before the next one arrives.
		Thread.sleep(100);
	}

	/** Keys one after another, each after the screens' key debounce (about four 80 ms ticks). */
	public static void keys(int... codes) throws Exception {
		for (int i = 0; i < codes.length; i++) {
			// The wait comes before each key, so even the first key waits out any earlier input.
			Thread.sleep(250);
			key(codes[i]);
		}
	}

	/** A tap at the given point, as the touch screen sends it. */
	public static void tap(int x, int y) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(x, y);
		Thread.sleep(100);
	}

	/** Waits up to the given seconds until the condition holds; false when it never did. */
	public static boolean waitFor(Condition condition, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			if (condition.holds()) {
				return true;
			}
			Thread.sleep(20);
		}
		// One last check after the deadline, so a condition that turned true during the final
		// sleep still counts.
		return condition.holds();
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** The screen the canvas shows now. */
	public static ui.Screen screen() {
		return GameCanvas.currentScreen;
	}

	/** Waits until the canvas shows a screen of the given class. */
	public static boolean waitForScreen(final Class type, int seconds) throws Exception {
		return waitFor(new Condition() {
			public boolean holds() {
				return type.isInstance(GameCanvas.currentScreen);
			}
		}, seconds);
	}

	/**
	 * Starts behind the check with the sound off, then a new game as the tutorial leaves it
	 * (GameSettings.tutorialDone, screen 4): returns the game screen once the map of stage 7 is playing.
	 */
	public static game.GameScreen newGame() throws Exception {
		GameCanvas canvas = startBehindCheck();
		GameSettings.audioEnabled = false;
		GameSettings.tutorialDone = true;
		canvas.switchScreen(4);
		return playing();
	}

	/** Waits until the game screen plays its map (gamePhase 0, scene state 0) and returns it. */
	public static game.GameScreen playing() throws Exception {
		// A gamePhase of 0 alone is not enough: callers use the stage and its hero, so both must
		// exist.
		if (!waitFor(new Condition() {
			public boolean holds() {
				return GameCanvas.currentScreen instanceof game.GameScreen && game.GameScreen.gamePhase == 0
						&& ((game.GameScreen) GameCanvas.currentScreen).stage != null
						&& ((game.GameScreen) GameCanvas.currentScreen).stage.hero != null;
			}
		}, 20)) {
			// Failing here after 20 seconds names the cause instead of handing back a screen that
			// is not playing.
			throw new IllegalStateException("the map never played");
		}
		return (game.GameScreen) GameCanvas.currentScreen;
	}

	/** Presses 5 as a player does until the scene's dialog (state 1, e.g. the welcome) has closed. */
	public static void talkThrough() throws Exception {
		// At most 30 presses, so a dialog that never closes ends the loop instead of hanging the
		// test.
		for (int i = 0; i < 30 && game.GameScene.state != 0; i++) {
			key(53);
			Thread.sleep(300);
		}
	}

	/** Leaves for another stage the way an exit does (scale, entry offset), and waits for its map. */
	public static game.GameScreen enter(int scale, int offset) throws Exception {
		game.GameScreen screen = playing();
		// Set before stageId is overwritten, so the new stage knows which stage the hero came
		// from.
		GameSettings.previousStageId = GameSettings.stageId;
		GameSettings.stageId = scale;
		GameSettings.entry = offset;
		screen.changeScene(0);
		// Lets the change begin, so playing() does not find the old map still at phase 0.
		Thread.sleep(200);
		return playing();
	}

	/** The colour (0xRRGGBB) of a pixel of the last frame the game painted into the canvas's back buffer. */
	public static int pixel(int x, int y) throws Exception {
		Object canvas = get(GameMIDlet.class, "canvas", TestMIDlet.current);
		int[] rgb = new int[1];
		((javax.microedition.lcdui.Image) get(GameCanvas.class, "backImage", canvas)).getRGB(rgb, 0, 1, x, y, 1, 1);
		// getRGB returns ARGB; the mask drops the alpha.
		return rgb[0] & 0xffffff;
	}

	/** The colour of the painted frame at the centre of the hero's 32x48 box (the map is drawn at its offset). */
	public static int heroPixel(game.GameScene s) throws Exception {
		// 16 and 24 are half of the box's 32 and 48.
		return pixel(((Integer) get(game.GameScene.class, "mapOffsetX", s)).intValue() + s.hero.posX + 16,
				((Integer) get(game.GameScene.class, "mapOffsetY", s)).intValue() + s.hero.posY + 24);
	}

	/** The status label the map's HUD shows now (GameTexts.statusMessages), or null when none. */
	public static String label() {
		elements.HudOverlay hud = ((game.GameScreen) GameCanvas.currentScreen).hud;
		return hud.labelShown ? tools.GameTexts.statusMessages[hud.labelIndex] : null;
	}
}
