package abcd;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;

/**
 * Runs a test class on the phone: MicroEmulator is started headless in this JVM with the MIDlet
 * the class names, and the test class is loaded again through the MIDlet's class loader, so the
 * tests see the game's classes exactly as the running MIDlet does. Test classes run in their own
 * JVM (see the pom), so each starts from a fresh phone.
 */
public class Phone extends BlockJUnit4ClassRunner {

	/** The MIDlet a test class starts; without it, {@link TestMIDlet}, which waits behind the check. */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Start {
		String value();
	}

	public Phone(Class testClass) throws Exception {
		super(load(testClass));
	}

	private static Class load(Class testClass) throws Exception {
		Start start = (Start) testClass.getAnnotation(Start.class);
		String midlet = start == null ? TestMIDlet.class.getName() : start.value();
		String classes = new File(GameMIDlet.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		String tests = new File(Phone.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclasspath", classes,
				"--appclasspath", tests, midlet });
		ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		return loader.loadClass(testClass.getName());
	}

	// ---- helpers the tests call (they run inside the MIDlet's class loader) ----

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
			int sum = ((Integer) hash.invoke(null, new Object[] { codes[i] })).intValue();
			try {
				set(splash, "checksum" + i, new Long(sum - 2048L));
			} catch (IllegalArgumentException intField) {
				set(splash, "checksum" + i, new Integer(sum - 2048));
			}
		}
		GameMIDlet.launchCount = 1;
		TestMIDlet.current.restart();
		TestMIDlet.current.resume();
		Field canvas = GameMIDlet.class.getDeclaredField("canvas");
		canvas.setAccessible(true);
		return (GameCanvas) canvas.get(TestMIDlet.current);
	}

	public static Object get(Class owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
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
