/*
 * Boots the game. The first startApp hands off to a DialogScreen thread, and later calls show the
 * canvas again. initialize reads the screen size and two flags from a bundled resource, builds the
 * canvas and picks a layout type from the size.
 */
package abcd;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
	private GameCanvas canvas;
	private Display display;

	public GameMIDlet() {
	}

	public static int launchCount = 0;

	protected void startApp() {
		// launchCount limits the dialog to the first start; showCanvas needs initialize to have
		// set display.
		if (launchCount == 0) {
			new dialog.DialogScreen(this, (byte) 0, (short) 0, (byte) 0, (byte) 0, 0).startThread();
			launchCount++;
		} else {
			showCanvas();
		}

	}

	protected void destroyApp(boolean unconditional) {
	}

	protected void pauseApp() {
	}

	/**
	 * The size string needs a three-digit width, one separator character and then the height. For
	 * example, "176_208" gives width 176, underscoreFlag true, height 208 and centre (88, 104). A
	 * read error is printed, not thrown.
	 */
	private static void loadHeader() {
		InputStream resource = GameMIDlet.class.getResourceAsStream("/scnb.png");
		DataInputStream stream = new DataInputStream(resource);
		try {
			stream.skip(20);
			String size = stream.readUTF();
			tools.Screen.width = Integer.parseInt(size.substring(0, 3));
			GameSettings.underscoreFlag = size.substring(3, 4).equals("_");
			GameSettings.dashFlag = size.substring(3, 4).equals("-");
			tools.Screen.height = Integer.parseInt(size.substring(4, size.length()));
			tools.Screen.centerX = tools.Screen.width >> 1;
			tools.Screen.centerY = tools.Screen.height >> 1;
			stream.readUTF();
			String edition = stream.readUTF();
			String editionVersion = edition.substring(0, 1) + "." + edition.substring(1, 2);
			short editionCode = 1;
			editionCode = (short) (edition.substring(2, 3).equals("1") ? 1 : 0);
			edition.substring(0x3, edition.length());
			stream.readInt();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				stream.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}

	/**
	 * 176x220 gives 2, 176 wide with height up to 208 gives 1, 208 wide gives 3, and 240 wide
	 * gives 0. Any other size, such as 176x216, returns early and keeps the current screenType.
	 */
	private static void detectScreenMode() {
		byte mode;
		GameSettings.wideScreen = tools.Screen.width == 240;
		if (tools.Screen.width == 176) {
			if (tools.Screen.height == 220) {
				mode = 2;
			} else if (tools.Screen.height > 208) {
				return;
			} else {
				mode = 1;
			}
		} else if (tools.Screen.width == 208) {
			mode = 3;
		} else if (tools.Screen.width == 240) {
			mode = 0;
		} else {
			return;
		}
		GameSettings.screenType = mode;
	}

	public void initialize() {
		this.canvas = null;
		this.display = null;
		loadHeader();
		this.canvas = new GameCanvas(this);
		this.display = Display.getDisplay(this);
		detectScreenMode();
	}

	public void showCanvas() {
		this.display.setCurrent(this.canvas);
	}

	public void restart() {
		this.initialize();
	}

	public void resume() {
		this.showCanvas();
	}
}
