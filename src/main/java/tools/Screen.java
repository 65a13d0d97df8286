package tools;

/**
 * The logical screen size, read from the /scnb.png header by GameMIDlet.loadHeader.
 */
public class Screen {
	public static int width;
	public static int height;
	/**
	 * Half the width, used by the menus to centre text.
	 */
	public static int centerX;
	public static int centerY;
}
