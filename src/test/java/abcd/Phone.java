package abcd;

import java.io.File;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class on the phone: MicroEmulator is started headless in this JVM with
 * {@link TestMIDlet}, and the test class is loaded again through the MIDlet's class loader, so the
 * tests see the game's classes exactly as the running MIDlet does. Test classes run in their own
 * JVM (see the pom), so each starts from a fresh phone.
 */
public class Phone extends BlockJUnit4ClassRunner {

	/** Classes the tests share with JUnit and the emulator: loaded once, by this JVM's loader. */
	private static final String[] SHARED = { "org.junit.Test", "org.junit.Assert", "org.junit.runner.RunWith",
			"abcd.Phone", "org.microemu.MIDletBridge", "org.microemu.MIDletAccess",
			"org.microemu.DisplayAccess" };

	/**
	 * JUnit receives the test class as reloaded by the MIDlet's loader, not the class it was
	 * handed.
	 */
	public Phone(Class testClass) throws Exception {
		super(load(testClass));
	}

	private static Class load(Class testClass) throws Exception {
		String midlet = TestMIDlet.class.getName();
		// The compiled game and test class folders, found from where these classes were loaded;
		// both go on the emulated MIDlet's class path.
		String classes = new File(GameMIDlet.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		String tests = new File(Phone.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// Record stores are kept in memory, so no saved game outlives this JVM.
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclasspath", classes,
				"--appclasspath", tests, midlet });
		MIDletClassLoader loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		for (int i = 0; i < SHARED.length; i++) {
			// Without this, the MIDlet loader would load its own copies of these classes, and the
			// annotations, asserts and bridge would not match the runner's.
			loader.disableClassPreporcessing(SHARED[i]);
		}
		return loader.loadClass(testClass.getName());
	}
}
