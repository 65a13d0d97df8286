/*
 * Runs a four-tab menu whose static scene field picks what is shown: scene 0 draws the tab bar
 * with a preview of the selected tab, and scenes 1 to 4 hand render, update and key input to the
 * equip, inventory, quest or system panel. In scene 0, sideways keys start a slide that update
 * finishes a few ticks later by changing tab, and a select key opens the panel for that tab. Key
 * -7 leaves the menu by resuming session.stage and setting GameScreen.gamePhase to 0. The
 * inventory and equip panels are built in the constructor, the other two on first open, and
 * releaseImages drops them all with the images.
 */
package game;

import abcd.GameCanvas;
import abcd.GameSettings;
import elements.QuestPanel;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import tools.Screen;
import tools.SpriteDrawer;
import tools.TextUtil;

/**
 * Draws the four-tab menu screen and routes updates and key input
 * to the sub-panel that is currently open.
 */
public final class GameView {

	/**
	 * Counts update calls and wraps to 0 past 100000; drawTabBar uses it to nudge the selected
	 * label right by one pixel on ticks 2 and 3 of every 4.
	 */
	int animTick = 0;
	/**
	 * onKeyEvent ignores keys until update has run at least 4 times since the last accepted key,
	 * so input is throttled to one key per 4 ticks.
	 */
	public int idleTicks = 0;

	public GameCanvas core = null;
	public GameScreen session = null;

	private QuestPanel questPanel = null;
	private EquipPanel equipPanel = null;
	public InventoryPanel inventory = null;
	public SkillMenu systemMenu = null;

	/**
	 * 0 shows the tab bar, 1 the equip panel, 2 the inventory, 3 the quest panel and 4 the system
	 * menu; being static, the value is shared by all instances.
	 */
	public static int scene = 0;
	public int tab = 0;
	/**
	 * Pixel shift of the tab highlight during a slide, moved 12 per tick in the direction of
	 * slideDir (-1, 0 when idle, or 1).
	 */
	public int slideOffset = 0;
	public int slideDir = 0;
	public Image[] images = null;
	public int[][] slotRows = {{-1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1}};
	public int[] slotStatus = {0, 0};
	public int[] slotHp = {0, 0};

	/**
	 * Each tab's frame is a 13 by 11 grid of tile indices into images[2], drawn as 16 pixel tiles
	 * by drawTabBar for the matching tab.
	 */
	public byte[][] backpackTabTiles = {
		{0,0,0,0,0,0,0,0,0,0,0},
		{0,0,0,0,0,0,0,0,0,0,0},
		{22,23,23,23,23,23,23,23,23,23,24},
		{22,23,23,23,23,23,23,23,23,23,24},
		{22,23,23,23,23,23,23,23,23,23,24},
		{22,23,23,23,23,23,23,23,23,23,24},
		{18,19,19,19,19,19,19,19,19,19,35},
		{32,33,33,33,33,33,33,33,33,33,34},
		{25,26,26,26,26,26,26,26,26,26,28},
		{22,23,23,23,23,23,23,23,23,23,24},
		{22,23,23,23,23,23,23,23,23,23,24},
		{22,23,23,23,23,23,23,23,23,23,24},
		{29,30,30,30,30,30,30,30,30,30,31}
	};
	private byte[][] equipTabTiles = {
		{0,0,0,0,0,0,0,0,0,0,0},
		{0,0,0,0,0,0,0,0,0,0,0},
		{22,23,23,23,23,23,23,23,23,23,24},
		{22,23,23,23,23,23,23,23,23,23,24},
		{22,23,23,23,23,23,23,23,23,23,24},
		{1,2,2,2,2,2,2,2,2,2,3},
		{22,23,23,23,23,23,23,23,23,23,24},
		{8,9,9,9,9,9,9,9,9,9,10},
		{22,23,23,23,23,23,23,23,23,23,24},
		{15,16,16,16,16,16,16,16,16,16,17},
		{22,23,23,23,23,23,23,23,23,23,24},
		{22,23,23,23,23,23,23,23,23,23,24},
		{29,30,30,30,30,30,30,30,30,30,31}
	};
	private byte[][] questTabTiles = {
		{0,0,0,0,0,0,0,0,0,0,0},
		{0,0,0,0,0,0,0,0,0,6,7},
		{22,23,23,23,23,23,23,23,23,13,14},
		{22,23,23,23,23,23,23,23,23,13,14},
		{22,23,23,23,23,23,23,23,23,13,14},
		{22,23,23,23,23,23,23,23,23,13,14},
		{22,23,23,23,23,23,23,23,23,13,14},
		{18,19,19,19,19,19,19,19,19,20,14},
		{25,27,27,27,27,27,27,27,27,27,28},
		{22,23,23,23,23,23,23,23,23,23,24},
		{22,23,23,23,23,23,23,23,23,23,24},
		{22,23,23,23,23,23,23,23,23,23,24},
		{29,30,30,30,30,30,30,30,30,30,31}
	};
	private byte[][] systemTabTiles = {
		{0,0,0,0,0,0,0,0,0,0,0},
		{0,0,0,0,0,0,0,0,0,0,0},
		{22,23,23,23,23,23,23,23,23,23,24},
		{22,23,23,23,23,23,23,23,23,23,24},
		{22,23,23,23,23,23,23,23,23,23,24},
		{22,23,23,23,23,23,23,23,23,23,24},
		{22,23,23,23,23,23,23,23,23,23,24},
		{22,23,23,23,23,23,23,23,23,23,24},
		{22,23,23,23,23,23,23,23,23,23,24},
		{22,23,23,23,23,23,23,23,23,23,24},
		{22,23,23,23,23,23,23,23,23,23,24},
		{22,23,23,23,23,23,23,23,23,23,24},
		{29,30,30,30,30,30,30,30,30,30,31}
	};

	/**
	 * Shift for the whole menu, set from GameSettings.screenType by placeForScreenType.
	 */
	public byte offsetX = 0;
	public byte offsetY = 0;

	GameView(GameCanvas core, GameScreen session) {
		this.core = core;
		this.session = session;
		loadImages();
		System.gc();
		// Offsets are set here, before the two panels are created; the quest and system panels are
		// created only when first opened.
		resetState();
		inventory = new InventoryPanel(this);
		equipPanel = new EquipPanel(this);
	}

	private void resetState() {
		scene = 0;
		tab = 0;
		slideOffset = 0;
		slideDir = 0;
		placeForScreenType();
	}

	/**
	 * Loads /ui/ui0.png through /ui/ui23.png into slots 0 to 23, so images[i] is always file
	 * number i.
	 */
	private void loadImages() {
		images = null;
		images = new Image[24];
		for (int i = 0; i < images.length; i++) {
			images[i] = TextUtil.loadImage(new StringBuffer().append("/ui/ui").append(i).append(".png").toString());
		}
	}

	/**
	 * Draws the active tab content along with the tab bar and side buttons.
	 */
	public final void render(Graphics graphics) {
		// Clears a fixed 240 by 320 area to black before any layer is drawn.
		graphics.setColor(0x00000000);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setFont(TextUtil.font);
		drawTabBar(graphics);

		switch (scene) {
		case 0:
			switch (tab) {
				case 0:
					if (equipPanel != null) equipPanel.paint(graphics);
					break;

				case 1:
					if (inventory != null) inventory.paint(graphics);
					break;

				case 2:
					// The quest tab preview shows the accepted quest count at questX + 18 and the
					// total quest count at questX + 40, using digits from session.hud.images[2].
					int questX = Screen.centerX - 10;
					int questY = 50 + offsetY - 23;
					graphics.drawImage(session.session.images[23], questX, questY, 0x11);
					TextUtil.drawDigits(graphics, session.hud.images[2], 6, 9, questX + 18, questY + 4, QuestPanel.acceptedCount, 1);
					TextUtil.drawDigits(graphics, session.hud.images[2], 6, 9, questX + 40, questY + 4, QuestPanel.questStates.length, 1);
					break;

				case 3:
					// Seven 48 by 12 frames of images[13], one per menu row, spaced 20 pixels
					// apart from y = 40 + offsetY.
					for (int i = 0; i < 7; i++) {
						SpriteDrawer.drawFrame(graphics, images[13], i, 48, 12, Screen.centerX - 24, 40 + offsetY + i * 20);
					}
					drawLeftButton(graphics);
					break;
			}
			// Drawn after the tab content so the buttons sit on top; drawLeftButton also draws the
			// right button.
			drawLeftButton(graphics);
			break;

		// Opened panels draw themselves alone on top of the tab bar, without the buttons drawn
		// here.
		case 1:
			if (equipPanel != null) equipPanel.paint(graphics);
			break;

		case 2:
			if (inventory != null) inventory.paint(graphics);
			break;

		case 3:
			if (questPanel != null) questPanel.paint(graphics);
			break;

		case 4:
			if (systemMenu != null) systemMenu.draw(graphics);
			break;
		}
	}

	private void drawTabBar(Graphics graphics) {
		graphics.drawImage(images[0], offsetX, offsetY, 0);

		switch (tab) {
		case 0:
			TextUtil.drawTileMap(graphics, equipTabTiles, images[2], 16, 16, offsetX, offsetY, 7);
			break;
		case 1:
			TextUtil.drawTileMap(graphics, backpackTabTiles, images[2], 16, 16, offsetX, offsetY, 7);
			break;
		case 2:
			TextUtil.drawTileMap(graphics, questTabTiles, images[2], 16, 16, offsetX, offsetY, 7);
			break;
		case 3:
			TextUtil.drawTileMap(graphics, systemTabTiles, images[2], 16, 16, offsetX, offsetY, 7);
			break;
		}

		// The tab highlight follows the slide animation while a tab change is in progress.
		if (scene == 0 && slideDir != 0) {
			// Example: tab 1 sliding right with slideOffset 24 puts the highlight at offsetX + 43
			// + 24 = offsetX + 67.
			graphics.drawImage(images[5], offsetX + tab * 43 + slideOffset, offsetY + 1, 0);
		} else {
			graphics.drawImage(images[5], offsetX + tab * 43, offsetY + 1, 0);
		}

		// Labels are 34 by 13 frames of images[8], where frame i is tab i, spaced 43 pixels like
		// the highlight.
		for (int i = 0; i < 4; i++) {
			if (i == tab) {
				SpriteDrawer.drawFrame(graphics, images[8], i, 34, 13, offsetX + 4 + i * 43 + (animTick % 4 > 1 ? 1 : 0), offsetY + 5);
			} else {
				SpriteDrawer.drawFrame(graphics, images[8], i, 34, 13, offsetX + 4 + i * 43, offsetY + 5);
			}
		}
	}

	public final void drawLeftButton(Graphics graphics) {
		SpriteDrawer.drawFrame(graphics, images[20], 2, 33, 20, 0, Screen.height - 20);
		drawRightButton(graphics);
	}

	public final void drawRightButton(Graphics graphics) {
		SpriteDrawer.drawFrame(graphics, images[20], 4, 33, 20, Screen.width - 33, Screen.height - 20);
	}

	public final void update() {
		idleTicks++;

		switch (scene) {
		case 0:
			if (scene == 0) {
				// Example for slideDir 1: offsets go 12, 24, 36, 48; at 48 the test passes, so the
				// tab advances on the fourth tick and the highlight snaps from +36 to the next
				// tab's slot at +43.
				switch (slideDir) {
				case -1:
					slideOffset -= 12;
					if (slideOffset < -42) {
						slideOffset = 0;
						tab--;
						if (tab < 0) tab = 3;
						slideDir = 0;
					}
					break;

				case 1:
					slideOffset += 12;
					if (slideOffset > 42) {
						slideOffset = 0;
						tab++;
						if (tab > 3) tab = 0;
						slideDir = 0;
					}
					break;
				}
			}
			break;

		case 1:
			if (equipPanel != null) equipPanel.update();
			break;

		case 2:
			if (inventory != null) inventory.update();
			break;

		case 3:
			if (questPanel != null) questPanel.tick();
			break;

		case 4:
			if (systemMenu != null) systemMenu.update();
			break;
		}

		animTick++;
		if (animTick > 100000) animTick = 0;
	}

	/**
	 * Each accepted key resets idleTicks, and a key pressed sooner is dropped rather than queued.
	 */
	public final void onKeyEvent(int keyCode) {
		if (idleTicks < 4) return;
		idleTicks = 0;

		switch (scene) {
		case 0:
			handleTabKey(keyCode);
			break;

		case 1:
			if (equipPanel != null) equipPanel.handleKey(keyCode);
			break;

		case 2:
			if (inventory != null) inventory.handleKey(keyCode);
			break;

		case 3:
			if (questPanel != null) questPanel.onKey(keyCode);
			break;

		case 4:
			if (systemMenu != null) systemMenu.handleKey(keyCode);
			break;
		}
	}

	private void handleTabKey(int keyCode) {
		switch (keyCode) {
		// Leaves the menu and returns control to the stage, resetting scene, tab and slide so the
		// next open starts on the first tab.
		case -7:
			scene = 0;
			tab = 0;
			slideOffset = 0;
			idleTicks = 0;
			session.stage.resume();
			GameScreen.gamePhase = 0;
			break;

		case -6:
		case -5:
			// Select is ignored while a slide runs, so the panel opened always matches the tab
			// shown.
			if (slideDir == 0) {
				switch (tab + 1) {
				case 1:
					System.gc();
					equipPanel.mode = 1;
					scene = 1;
					break;

				case 2:
					if (inventory != null) {
						// A first slot of -1 means empty; otherwise its description is prepared
						// before the inventory opens.
						if (inventory.slots[0][0] != -1) {
							inventory.updateDescription(inventory.slots[0][0]);
						}
						inventory.state = 1;
						scene = 2;
					}
					break;

				case 3:
					System.gc();
					if (questPanel == null) questPanel = new QuestPanel(this);
					questPanel.reset();
					scene = 3;
					break;

				case 4:
					System.gc();
					if (systemMenu == null) systemMenu = new SkillMenu(this);
					systemMenu.state = 1;
					systemMenu.cursor = 0;
					scene = 4;
					break;
				}
			}
			break;

		case -4:
			// tab is stepped and tested for wrap: from tab 3 it jumps to 0 with no slide;
			// otherwise it is stepped back and slideDir 1 leaves the increment to update, e.g. tab
			// 1 stays 1 until the fourth tick.
			if (slideDir == 0) {
				tab++;
				if (tab > 3) {
					tab = 0;
					slideDir = 0;
				} else {
					tab--;
					slideDir = 1;
				}
			}
			break;

		case -3:
			// Mirror of the right key: from tab 0 it jumps to 3 at once, otherwise a left slide is
			// started and update decrements tab when it ends.
			if (slideDir == 0) {
				tab--;
				if (tab < 0) {
					tab = 3;
					slideDir = 0;
				} else {
					tab++;
					slideDir = -1;
				}
			}
			break;
		}
	}

	public final void releaseImages() {
		if (images != null) {
			for (int i = 0; i < images.length; i++) {
				if (images[i] != null) images[i] = null;
			}
			images = null;
		}
		System.gc();
		releaseScreens();
	}

	/**
	 * Each panel runs its own release step before its reference is dropped; the equip panel's step
	 * is the static EquipPanel.collectGarbage.
	 */
	private final void releaseScreens() {
		if (questPanel != null) {
			questPanel.release();
			questPanel = null;
		}
		if (inventory != null) {
			inventory.dispose();
			inventory = null;
		}
		if (systemMenu != null) {
			systemMenu.release();
			systemMenu = null;
		}
		if (equipPanel != null) {
			EquipPanel.collectGarbage();
			equipPanel = null;
		}
		System.gc();
	}

	// Positions the menu for the current screen type.
	private final void placeForScreenType() {
		// A screen type other than 0 to 3 leaves both offsets unchanged; type 0, for example,
		// moves the menu 32 pixels right and 64 down.
		switch (GameSettings.screenType) {
		case 0:
			offsetX = 32;
			offsetY = 64;
			return;

		case 1:
			offsetX = 0;
			offsetY = 0;
			return;

		case 2:
			offsetX = 0;
			offsetY = 6;
			return;

		case 3:
			offsetX = 16;
			offsetY = 0;
			return;
		}
	}
}
