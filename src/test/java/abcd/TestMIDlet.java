package abcd;

/**
 * The MIDlet the behind-the-check tests start: it only records itself and waits; the test's
 * helper (Play.startBehindCheck) then starts the game as the splash would.
 */
public class TestMIDlet extends GameMIDlet {
	public static TestMIDlet current;

	protected void startApp() {
		// No splash is shown; the game waits until Play.startBehindCheck starts it.
		current = this;
	}

	/** The product's own start, GameMIDlet.startApp: the protected splash. */
	public void realStart() {
		super.startApp();
	}
}
