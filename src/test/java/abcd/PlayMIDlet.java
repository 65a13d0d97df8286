package abcd;

/**
 * For trying the game by hand in MicroEmulator: starts it behind the copy protection, as the
 * tests do (see Play.startBehindCheck). Test code only; the product's start stays at the splash.
 */
public class PlayMIDlet extends TestMIDlet {
	protected void startApp() {
		// The parent only records the MIDlet, so the game is started here.
		super.startApp();
		try {
			Play.startBehindCheck();
		} catch (Exception e) {
			// startApp declares no checked exceptions.
			throw new RuntimeException(e.toString());
		}
	}
}
