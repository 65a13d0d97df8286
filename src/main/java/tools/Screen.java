package tools;

/**
 * The logical screen size, read from the /scnb.png header by GameMIDlet.loadHeader.
 */
public class Screen {
	public static int width;
	public static int height;
	public static int halfWidth;
	public static int halfHeight;
	public static int centerX;
	public static int centerY;
	public static int screenWidth;
	public static int screenHeight;
	public static int rightX;

	/** Copies width, height and their halves to the names the screens read. */
	public static void update() {
		screenWidth = width;
		screenHeight = height;
		centerX = rightX = halfWidth;
		centerY = halfHeight;
	}
}
