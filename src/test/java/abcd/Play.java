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
		String[] codes = (String[]) get(splash, "codes");
		Method hash = splash.getDeclaredMethod("hash", new Class[] { String.class });
		hash.setAccessible(true);
		for (int i = 0; i < codes.length; i++) {
			codes[i] = Integer.toString(1000 + i);
		}
		int[] checked = { 7, 13, 19 };
		for (int i = 0; i < checked.length; i++) {
			int sum = ((Integer) hash.invoke(null, new Object[] { codes[checked[i]] })).intValue();
			set(splash, "checksum" + checked[i], new Long(sum - 2048L));
		}
		GameMIDlet.launchCount = 1;
		TestMIDlet.current.restart();
		TestMIDlet.current.resume();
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

	public static void set(Class owner, String name, Object value) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** A key as the phone sends it: pressed, then released, through the display's event queue. */
	public static void key(int code) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		Thread.sleep(100);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
		Thread.sleep(100);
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
		return condition.holds();
	}

	public interface Condition {
		boolean holds() throws Exception;
	}
}
