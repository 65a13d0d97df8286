package tools;

/**
 * Turns raw key codes into the game's codes: the keypad's 2/8/4/6 walk like the arrows and 5 acts
 * as FIRE. Codes already in the game's set, and all other keys, pass through unchanged, so mapping
 * twice gives the same code.
 */
public final class KeyMapper {
	/** The key held down at the moment, 0 when none. */
	public static int heldKey = 0;

	public static int toGameKey(int keyCode) {
		switch (keyCode) {
		// 50, 56, 52, 54 and 53 are the character codes of '2', '8', '4', '6' and '5'.
		case 50:
			return -1;
		case 56:
			return -2;
		case 52:
			return -3;
		case 54:
			return -4;
		case 53:
			return -5;
		default:
			return keyCode;
		}
	}

	public static void press(int keyCode) {
		heldKey = keyCode;
	}

	public static void release(int keyCode) {
		// Releasing a key other than the held one leaves heldKey as it is.
		if (heldKey == keyCode) {
			heldKey = 0;
		}
	}
}
