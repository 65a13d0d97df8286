/*
 * Runs scripted in-game conversations and, through its second constructor, a timed splash screen
 * that decrypts a bundled resource before the game starts. For dialogs, loadDialogs stores each
 * script as a Vector of lines keyed by id, and showDialog selects one. parseLine interprets the
 * current line by the number before '#', openLine lays out the box and hands the text to
 * TextDialog, paintDialog slides the frame up and draws text, bubble and portrait, and advanceLine
 * moves on. runScript is called each frame to step queued moves, frame animations, waits and label
 * events, and it calls advanceLine itself when a non-speaking script line's effect ends. For the
 * splash, the static block reads raw bytes, initSplash turns them into twenty codes and an image
 * with SHA-1 and RC4, and run repaints until the fixed duration passes, then raises launchCount
 * and restarts the MIDlet.
 */
package dialog;

import abcd.GameMIDlet;
import abcd.GameSettings;

import elements.Actor2;
import elements.Enemy;
import elements.LevelData;
import elements.Player;
import elements.QuestPanel;
import elements.MovingMarker;
import elements.TileMap;

import game.GameScene;
import game.GameScreen;
import game.RewardPanel;
import game.ShopScreen;

import tools.Screen;
import tools.TextUtil;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class DialogScreen extends Canvas implements Runnable {

	/**
	 * Index into lines of the line being shown; advanceLine raises it, and it stays at lineCount
	 * once the dialog has ended.
	 */
	public int lineIndex;
	/**
	 * Number of lines in the selected dialog, read once in showDialog.
	 */
	public int lineCount;
	/**
	 * Number parsed before the first '#' of the current line: above zero is a speech line, 0 is a
	 * waiting script line, -1 is a script line that advances at once.
	 */
	public int speaker;
	/**
	 * Horizontal space reserved for the portrait when laying out text; forced to 0 when no
	 * portrait is set.
	 */
	private int portraitWidth;
	/**
	 * Flipped by every openLine; layout 2 uses it to alternate the text's left edge between lines.
	 */
	private boolean alternate;
	/**
	 * Holds the last TextDialog.draw result; while it is false and no choice is open, advanceLine
	 * skips the typing instead of moving to the next line.
	 */
	public boolean advanceReady;
	/**
	 * Box and text rectangle in screen pixels, recomputed by layoutOverlay for each opened line.
	 */
	private int boxLeft;
	private int boxTop;
	private int boxWidth;
	private int boxHeight;
	private int textX;
	private int textY;
	private int textWidth;
	private int textHeight;
	private TextDialog textDialog;
	private Vector lines;
	private Image portrait;
	private Image frameImage;
	private GameScene gameScene;
	/**
	 * Style value passed unchanged to TextDialog.open.
	 */
	private int textStyle;
	private int screenX;
	/**
	 * Selects one of the three branches of layoutOverlay (0, 1 or 2); other values leave the text
	 * position unchanged.
	 */
	private int layout;
	private Image bubbleImage;
	/**
	 * Screen position of the speech bubble and the 24-pixel column of bubbleImage to show.
	 */
	public int bubbleX, bubbleY, bubbleFrame;
	/**
	 * Queued DialogLine moves; all entries step together in runScript and the vector is replaced
	 * once every one has finished.
	 */
	public Vector pendingActions;
	public boolean eventFlag;
	/**
	 * Public static gate shared with callers: false from showDialog until the next paintDialog, so
	 * input cannot advance a line nobody has seen yet.
	 */
	public static boolean drawReady;
	public boolean showBubble;
	/**
	 * Tile index grids for the frame, four rows of 16-pixel tiles: 15 columns give 240 pixels,
	 * mediumLayout's 13 give 208 and narrowLayout's 11 give 176, and 4 rows give the 64-pixel
	 * height that paintDialog stops at.
	 */
	private byte[][] wideLayout;
	private byte[][] narrowLayout;
	private byte[][] mediumLayout;
	/**
	 * Current top of the frame; it starts at the screen bottom so the frame slides in from below.
	 */
	public int frameY;
	/**
	 * NPC looked up by commands 10 and 12; null means the hero is meant.
	 */
	public Enemy target;
	/**
	 * Shake request from command 1; shakeShown differs by line kind, true for speaker 0 lines and
	 * false for speaker -1 lines.
	 */
	public boolean shaking;
	public boolean shakeShown;
	public int shakeAmplitude, shakeCount;
	/**
	 * True while a speech line is shown; runScript only auto-advances when it is false.
	 */
	public boolean speaking;
	public boolean moving;
	public boolean animating;
	/**
	 * Public static flag set by command 19 while a choice is open; it lets advanceLine move on
	 * even when advanceReady is false.
	 */
	public static boolean choosing;
	/**
	 * Four choice rectangles stored as x, y, w, h in slots 0-3, 4-7, 8-11 and 12-15.
	 */
	public int[] choiceCoords;
	/**
	 * Choice prompt text wrapped into lines by TextUtil.wrapText.
	 */
	public Vector textLines;
	public String animTarget;
	public String pendingLabel;
	/**
	 * Frame animation state for command 7: current frame, first frame, end bound and remaining
	 * loop count.
	 */
	public int animFrame, animStart, animEnd, animLoops;
	public int itemId, itemCount;
	public boolean waitFlag;
	/**
	 * Countdown for command 4; runScript decrements it once per call.
	 */
	public int waitTicks;
	public boolean textEvent;
	public boolean labelShown;
	public boolean statChanged;
	/**
	 * Dialog scripts keyed by the decimal string of their byte id, each value a Vector of raw line
	 * strings.
	 */
	private static Hashtable dialogs = null;
	/**
	 * Twenty strings built in initSplash from the first 80 decrypted bytes and passed through
	 * decode one per paint.
	 */
	private static String[] codes = new String[20];
	/**
	 * Raw resource bytes; initSplash replaces them with the decrypted bytes and then drops the
	 * reference.
	 */
	private static byte[] data = new byte[3213];
	/**
	 * How many codes paint has already decoded; stops at 20.
	 */
	private int decodeIndex = 0;
	/**
	 * Milliseconds per splash frame, also the amount added to elapsed per frame.
	 */
	private int frameDelay;
	private long splashDuration;
	/**
	 * Splash time counted in whole frames, not wall-clock time; the check methods subtract it from
	 * their hashes.
	 */
	private static long elapsed;
	private static MIDlet midlet;
	private Image splashImage;
	/**
	 * Expected first byte of the encrypted input; decrypt rejects anything else.
	 */
	private byte version = 2;
	/**
	 * RC4 permutation and its two indices, kept between rc4Crypt calls so output continues the
	 * same stream.
	 */
	private final byte[] rc4State = new byte[256];
	private int rc4I;
	private int rc4J;
	/**
	 * SHA-1 chaining values, processed bit count, the partial 64-byte block and the 80-word
	 * schedule.
	 */
	private int h0;
	private int h1;
	private int h2;
	private int h3;
	private int h4;
	private long bitCount;
	private int bufferLength;
	private byte[] buffer;
	private int[] words;
	/**
	 * Stays 0 during the splash; markLaunched raises it, and timestamp, openResource,
	 * currentDisplayable and paint change behaviour once it is 1 or more.
	 */
	private static int launchCount = 0;
	/**
	 * Fixed values compared in the check methods below: checkPassed0 reads checksum7, checkPassed1
	 * reads checksum13 and isBusy reads checksum19.
	 */
	private static int checksum0 = 1181748058;
	private static long checksum1 = 285017570;
	private static int checksum2 = -1174916845;
	private static long checksum3 = -1174916845;
	private static int checksum4 = 19526;
	private static long checksum5 = 19546;
	private static int checksum6 = 1181748058;
	private static long checksum7 = 183730398;
	private static int checksum8 = 466737406;
	private static long checksum9 = 333655046;
	private static int checksum10 = -39796443;
	private static long checksum11 = 91076407;
	private static int checksum12 = -1882539868;
	private static long checksum13 = -1357843586;
	private static int checksum14 = 3172581;
	private static long checksum15 = 2094005527;
	private static int checksum16 = 19526;
	private static long checksum17 = -2105965903;
	private static int checksum18 = 3172254;
	private static long checksum19 = 3172581;

	static {
		// Both shared flags start cleared and the dialog table starts empty before any loadDialogs
		// call.
		drawReady = false;
		choosing = false;
		dialogs = new Hashtable();
		Object obj = null;
		byte unusedBuffer[] = new byte[3213];

		try {
			// "".getClass() is String.class, so the absolute path is looked up from the root of
			// the application's resources; any failure, including a null stream, is swallowed and
			// leaves data as it was.
			InputStream inputstream = "".getClass().getResourceAsStream("/_bb");
			inputstream.read(data);
			inputstream.close();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Dialog constructor: resets all state, loads the bubble and frame images, and builds the
	 * TextDialog that will render every line of this screen.
	 */
	public DialogScreen(GameScene gameScene, Image portrait, int screenX, int layout, int textStyle) {
		lineIndex = 0;
		lineCount = 0;
		speaker = 0;
		portraitWidth = 0;
		alternate = false;
		advanceReady = false;
		boxLeft = 0;
		boxTop = 0;
		boxWidth = 0;
		boxHeight = 0;
		textX = 0;
		textY = 0;
		textWidth = 0;
		textHeight = 0;
		textDialog = null;
		lines = null;
		this.portrait = null;
		frameImage = null;
		this.gameScene = null;
		this.textStyle = 0;
		this.screenX = 0;
		this.layout = 0;
		bubbleImage = null;
		bubbleX = 0;
		bubbleY = 0;
		bubbleFrame = 0;
		pendingActions = null;
		eventFlag = false;
		showBubble = false;
		wideLayout = new byte[][]{{1,2,2,2,2,2,2,2,2,2,2,2,2,2,3},{4,5,5,5,5,5,5,5,5,5,5,5,5,5,6},{4,5,5,5,5,5,5,5,5,5,5,5,5,5,6},{7,8,8,8,8,8,8,8,8,8,8,8,8,8,9}};
		narrowLayout = new byte[][]{{1,2,2,2,2,2,2,2,2,2,3},{4,5,5,5,5,5,5,5,5,5,6},{4,5,5,5,5,5,5,5,5,5,6},{7,8,8,8,8,8,8,8,8,8,9}};
		mediumLayout = new byte[][]{{1,2,2,2,2,2,2,2,2,2,2,2,3},{4,5,5,5,5,5,5,5,5,5,5,5,6},{4,5,5,5,5,5,5,5,5,5,5,5,6},{7,8,8,8,8,8,8,8,8,8,8,8,9}};
		// Starting below the visible area makes paintDialog slide the frame up over several
		// paints.
		frameY = Screen.height;
		target = null;
		shaking = false;
		shakeShown = false;
		shakeAmplitude = 0;
		shakeCount = 0;
		speaking = true;
		animating = false;
		choiceCoords = null;
		textLines = null;
		animTarget = null;
		pendingLabel = null;
		animFrame = 0;
		animStart = 0;
		animEnd = 0;
		animLoops = 0;
		itemId = 0;
		itemCount = 0;
		waitFlag = false;
		waitTicks = 0;
		textEvent = false;
		labelShown = false;
		statChanged = false;
		this.gameScene = gameScene;
		this.portrait = portrait;
		// The bubble image holds 24-pixel frames side by side; bubbleFrame picks one.
		bubbleImage = TextUtil.loadImage("/intro/popo0.png");
		frameImage = TextUtil.loadImage("/ui/dialog.png");
		bubbleFrame = 0;
		this.screenX = screenX;
		this.layout = layout;
		this.textStyle = textStyle;
		// The queue must exist before any command 11 line adds to it.
		pendingActions = new Vector();
		textDialog = new TextDialog(TextUtil.font);
	}

	/**
	 * lines comes from dialogs, filled by loadDialogs under the string form of the id. An unknown
	 * dialogId gives null and then a NullPointerException on size().
	 */
	public final synchronized void showDialog(String dialogId, int left, int top, int height, int portraitOffset, int mode) {
		// Cleared so advanceLine ignores input until paintDialog has drawn the new dialog at least
		// once.
		drawReady = false;
		boxLeft = left;
		// The width is always the screen width minus 10, whatever left is passed.
		boxWidth = Screen.width - 10;
		boxTop = top;
		boxHeight = height;
		lines = (Vector)dialogs.get(dialogId);
		// Each call restarts at the first line, so the same dialog can be shown again.
		lineIndex = 0;
		lineCount = lines.size();
		// The portrait offset only counts when a portrait was given to the constructor.
		if(portrait == null)
			portraitWidth = 0;
		else
			portraitWidth = portraitOffset;
		// openLine flips alternate before laying out, so the first line of every dialog lays out
		// with alternate true.
		alternate = false;
		// Only speech lines open text here; script lines run their commands inside parseLine and
		// may already have advanced.
		if(parseLine())
			openLine();
	}

    /**
     * 把对话框画在最上层
     */
  public final synchronized void paintDialog(Graphics g) {

        // The clip is saved because the tile drawing, bubble and portrait each change it, and it
        // is restored before returning.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // The grid follows the screen: wide screens use 15 tiles, a 208-pixel width uses 13 and
        // any other width uses 11. With a height of 208 the frame goes 196, 184, 172, 160, 148 and
        // then clamps at 144 on the sixth paint.
        if(frameImage != null) {
        	// 对话框每帧上移12像素，直到距底部64像素
        	if(GameSettings.wideScreen)
            TextUtil.drawTileMap(g, wideLayout, frameImage, 16, 16, 0, (frameY = frameY - 12 <= Screen.height - 64 ? Screen.height - 64 : frameY - 12), 3);
        	else if(Screen.width == 208)
	            TextUtil.drawTileMap(g, mediumLayout, frameImage, 16, 16, 0, (frameY = frameY - 12 <= Screen.height - 64 ? Screen.height - 64 : frameY - 12), 3);
        	else
        		TextUtil.drawTileMap(g, narrowLayout, frameImage, 16, 16, 0, (frameY = frameY - 12 <= Screen.height - 64 ? Screen.height - 64 : frameY - 12), 3);
        }
        // Text and HUD are drawn only once the frame has reached its resting row, so advanceReady
        // is only refreshed from then on.
        if(frameY <= Screen.height - 64)
        {
        // TextDialog.draw reports whether the line has been fully shown; that decides whether the
        // next advanceLine skips the typing or moves on.
        advanceReady = textDialog.draw(g, 0xf8f1de);
        gameScene.engine.hud.draw(g);
        }
        // The clip is a 24x24 window and the image is shifted left by bubbleFrame*24 to show that
        // frame; GameScene.frame % 4 bobs it by 0 to 3 pixels.
        if(showBubble && bubbleImage != null) {
        	g.setClip(bubbleX, bubbleY + GameScene.frame % 4, 24, 24);
            g.drawImage(bubbleImage, bubbleX - bubbleFrame * 24, bubbleY + GameScene.frame % 4, 0);
        }
        // The portrait's bottom edge sits on boxTop; the clip is widened first so it is not cut by
        // the bubble clip.
        if(portrait != null) {
            g.setClip(0, 0, Screen.width, Screen.height);
            g.drawImage(portrait, 0, boxTop - portrait.getHeight(), 0);
        }
        g.setClip(clipX, clipY, clipW, clipH);
        // Setting drawReady lets advanceLine() act only after at least one paint has shown the line.
        drawReady = true;
    }

    /**
     * <b>处理脚本、更新当前动画<p>
     */
    public final boolean runScript(GameScene gameScene) {
    	// Each queued move steps once per call; finished counts entries already past their last
    	// step in this pass, so the cleanup runs in the pass where the last one ends.
    	if(moving) {
            int finished = 0;
        for(int index = 0; index < pendingActions.size(); index++) {
            DialogLine dl = (DialogLine)pendingActions.elementAt(index);
            // Key "0" means the hero; any other key names an NPC in the scene's npcs table.
            if(dl.key.equals("0")) {
                // The walk animation is set only on the first tick, while remaining still equals
                // duration.
                if(dl.remaining == dl.duration)
                    switch(dl.direction) {
                    case 0:
                        this.gameScene.hero.setAnimation(Actor2.frames[0], 0);
                        break;

                    case 1:
                        this.gameScene.hero.setAnimation(Actor2.frames[1], 1);
                        break;

                    case 2:
                        this.gameScene.hero.setAnimation(Actor2.frames[2], 2);
                        break;

                    case 3:
                        this.gameScene.hero.setAnimation(Actor2.frames[3], 3);
                        break;
                    }
                // Moves happen while remaining stays at 0 or above after the decrement, so a
                // duration of 8 gives 8 steps and the ninth call counts the entry as finished.
                dl.remaining--;
                if(dl.remaining >= 0) {
                    switch(dl.direction) {
                    case 0:
                        // The hero sprite moves on screen until it reaches the centre row; from
                        // there the map scrolls instead, and where scroll returns false the sprite
                        // moves again. moveHero gets 1 when the sprite moved and 0 when the map
                        // scrolled.
                        if(this.gameScene.hero.posY > Screen.centerY - 16) {
                            this.gameScene.hero.move(0, -this.gameScene.hero.speed);
                            GameScene.lastResult = this.gameScene.moveHero(1, 0, -this.gameScene.hero.speed);
                        } else if(this.gameScene.map.scroll(0, -this.gameScene.hero.speed, 0, this.gameScene.bufferGraphics)) {
                            GameScene.lastResult = this.gameScene.moveHero(0, 0, -this.gameScene.hero.speed);
                        } else {
                            this.gameScene.hero.move(0, -this.gameScene.hero.speed);
                            GameScene.lastResult = this.gameScene.moveHero(1, 0, -this.gameScene.hero.speed);
                        }
                        break;

                    case 1:
                        if(this.gameScene.hero.posY < Screen.centerY - 16) {
                            this.gameScene.hero.move(0, this.gameScene.hero.speed);
                            GameScene.lastResult = this.gameScene.moveHero(1, 0, this.gameScene.hero.speed);
                        } else if(this.gameScene.map.scroll(0, this.gameScene.hero.speed, 0, this.gameScene.bufferGraphics)) {
                            GameScene.lastResult = this.gameScene.moveHero(0, 0, this.gameScene.hero.speed);
                        } else {
                            this.gameScene.hero.move(0, this.gameScene.hero.speed);
                            GameScene.lastResult = this.gameScene.moveHero(1, 0, this.gameScene.hero.speed);
                        }
                        break;

                    case 2:
                        if(this.gameScene.hero.posX > Screen.centerX - 6) {
                            this.gameScene.hero.move(-this.gameScene.hero.speed, 0);
                            GameScene.lastResult = this.gameScene.moveHero(1, -this.gameScene.hero.speed, 0);
                        } else if(this.gameScene.map.scroll(-this.gameScene.hero.speed, 0, 0, this.gameScene.bufferGraphics)) {
                            GameScene.lastResult = this.gameScene.moveHero(0, -this.gameScene.hero.speed, 0);
                        } else {
                            this.gameScene.hero.move(-this.gameScene.hero.speed, 0);
                            GameScene.lastResult = this.gameScene.moveHero(1, -this.gameScene.hero.speed, 0);
                        }
                        break;

                    case 3:
                        // Short-circuit: scrolling is only tried once the hero is at or right of
                        // the centre column, and a failed scroll falls back to moving the sprite.
                        if(this.gameScene.hero.posX < Screen.centerX - 6 || !this.gameScene.map.scroll(this.gameScene.hero.speed, 0, 0, this.gameScene.bufferGraphics)) {
                            this.gameScene.hero.move(this.gameScene.hero.speed, 0);
                            GameScene.lastResult = this.gameScene.moveHero(1, this.gameScene.hero.speed, 0);
                        } else {
                            GameScene.lastResult = this.gameScene.moveHero(0, this.gameScene.hero.speed, 0);
                        }
                        break;
                    }
                    // Advances the hero's walk frame on every step, whichever way the movement was
                    // done.
                    this.gameScene.hero.animate();
                }
                else
                if((++finished) >= pendingActions.size()) {
                    pendingActions.removeAllElements();
                    pendingActions = null;
                    pendingActions = new Vector();
                    moving = false;
                    if(!speaking) {
                        advanceReady = true;
                        DialogScreen.drawReady = true;
                        return advanceLine();
                    }
                }
            } else {
                // NPCs move 4 pixels per tick and never scroll the map; an unknown key gives null
                // and fails on first use.
                Enemy enemy = (Enemy)gameScene.scene.npcs.get(dl.key);
                if(dl.duration == dl.remaining)
                    enemy.setAnimation(Actor2.runAnimations[dl.direction], dl.direction);
                dl.remaining--;
                if(dl.remaining >= 0) {
                    switch(dl.direction) {
                    case 0:
                        enemy.move(0, -4);
                        break;

                    case 1:
                        enemy.move(0, 4);
                        break;

                    case 2:
                        enemy.move(-4, 0);
                        break;

                    case 3:
                        enemy.move(4, 0);
                        break;
                    }
                    enemy.animate();
                }
                else
                if((++finished) >= pendingActions.size()) {
                    pendingActions.removeAllElements();
                    pendingActions = null;
                    pendingActions = new Vector();
                    moving = false;
                    if(!speaking) {
                        advanceReady = true;
                        DialogScreen.drawReady = true;
                        return advanceLine();
                    }
                }
            }
			}
        }

        // Command 7 playback on an NPC. Without a running animation it steps frames from animStart
        // up to animEnd - 1 and wraps. Example: start 2, end 5, loops 2 shows 2,3,4,2,3,4 and then
        // stops.
        if(animating) {
        	Enemy enemy = (Enemy)gameScene.scene.npcs.get(animTarget);
            if(enemy.animation == null) {
                enemy.setAnimation(null, animFrame);
                enemy.setFrame(animFrame);
                animFrame++;
                if(animFrame >= animEnd) {
                    animFrame = animStart;
                    animLoops--;
                    if(animLoops == 0) {
                        animating = false;
                        if(!speaking) {
                            advanceReady = true;
                            DialogScreen.drawReady = true;
                            return advanceLine();
                        }
                    }
                }
            } else {
                // With an animation already set, animEnd is used as the animation index and frames
                // run up to the animation's totalFrames before wrapping.
                enemy.setAnimation(null, animEnd);
                enemy.setFrame(animFrame);
                animFrame++;
                if(animFrame >= enemy.totalFrames) {
                	animFrame = animStart;
                    animLoops--;
                    if(animLoops == 0) {
                        animating = false;
                        if(!speaking) {
                            advanceReady = true;
                            DialogScreen.drawReady = true;
                            return advanceLine();
                        }
                    }
                }
            }
        }
        // The post-decrement compares the old value, so waitTicks 3 ends on the fifth call, when
        // the old value is -1.
        if(waitFlag)
            if((waitTicks--) < 0) {
                waitFlag = false;
                if(!speaking) {
                    advanceReady = true;
                    DialogScreen.drawReady = true;
                    return advanceLine();
                }
            }
        // A label event is consumed one frame after command 5 set it, marking labelShown.
        if(textEvent) {
            textEvent = false;
            labelShown = true;
            if(!speaking) {
                advanceReady = true;
                DialogScreen.drawReady = true;
            	return advanceLine();
            }
        }
        // False tells the caller that the dialog has not ended this frame.
        return false;
    }

    /**
     * <b>继续描述下一行<p>
     */
  public final synchronized boolean advanceLine() {
        // Input only acts after a paint has shown the current line.
        if(drawReady) {
            // While text is still typing and no choice is open, the first press completes the text
            // instead of advancing.
            if(!advanceReady && !choosing)
                textDialog.skip();
            else
            if((++lineIndex) >= lineCount)
                return true;
            else {
                // Reaching lineCount returns true to end the dialog; with 3 lines, advancing from
                // index 2 makes 3 >= 3 and ends it. Otherwise the bubble is hidden before the next
                // line decides whether to show it.
                showBubble = false;
                if(parseLine())
                    openLine();
            }
        }
        return false;
    }

  /**
   * <b>分析当前行的类型<p>
   */
  private synchronized boolean parseLine() {
        // A choice only stays open for the line whose command 19 set it.
        choosing = false;
        String line = (String)lines.elementAt(lineIndex);
        // Lines look like "speaker#rest"; a line with no '#' or a non-numeric prefix throws here.
        speaker = Integer.parseInt(line.substring(0, line.indexOf('#')));
        // Speech: the bubble goes over the visible enemy whose variant equals the speaker,
        // skipping category 5. World position minus map offset and view origin gives screen
        // coordinates, centred on the sprite, shifted 20 left and lifted 20 up. A later match
        // overwrites an earlier one.
        if(speaker > 0) {
        	for(int i = 0; i < gameScene.visibleEnemies.size(); i++) {
            	Enemy npc = (Enemy)gameScene.visibleEnemies.elementAt(i);
                if(npc.variant == speaker && 5 != TextUtil.categoryOf(Integer.parseInt(npc.code))) {
                    bubbleX = ((npc.posX - TileMap.offsetX) - TileMap.viewX * TileMap.cellSize) + npc.width / 2 - 20;
                    bubbleY = ((npc.posY - TileMap.offsetY) - TileMap.viewY * TileMap.cellSize) + (TileMap.cellSize - npc.height) - 20;
                    showBubble = true;
                }
            }
            // Speaker 1 falls back to the hero when no matching enemy was on screen.
            if(!showBubble && speaker == 1) {
                bubbleX = gameScene.hero.posX;
                bubbleY = gameScene.hero.posY - 20;
                showBubble = true;
            }
            // Any speech line drops the portrait, so paintDialog stops drawing it from then on.
            portrait = null;
            speaking = true;
            return true;
        }
        // Script line run without opening text. The command number sits between '#' and '(', and
        // the arguments follow comma-separated inside the parentheses. If the line holds a '<',
        // everything after the first '>' is parsed again as the next command, so it must again
        // carry '#' before its number.
        if(speaker == 0) {
        	speaking = false;
            while(true) {
                switch(Integer.parseInt(line.substring(line.indexOf('#') + 1, line.indexOf('(')))) {
                    case 0:
                        // Both arguments are parsed, so a malformed value still throws, but only
                        // eventFlag is set.
                        Integer.parseInt(line.substring(line.indexOf('(') + 1, line.indexOf(',')));
                        Integer.parseInt(line.substring(line.indexOf(',') + 1, line.indexOf(')')));
                        eventFlag = true;
                        break;

                    case 1:
                        // Shake strength and count are stored for other code to act on.
                        shakeAmplitude = Integer.parseInt(line.substring(line.indexOf('(') + 1, line.indexOf(',')));
                        shakeCount = Integer.parseInt(line.substring(line.indexOf(',') + 1, line.indexOf(')')));
                        shakeShown = true;
                        shaking = true;
                        break;

                    case 2: {
                    	// Sets the kind of the mission record named by the first argument; an
                    	// unknown name gives null and throws.
                    	LevelData flag = (LevelData)GameScreen.mission.records.get(line.substring(line.indexOf('(') + 1, line.indexOf(',')));
                        flag.kind = Integer.parseInt(line.substring(line.indexOf(',') + 1, line.indexOf(')')));
                        break;
                    }

                    case 3:
                        itemId = Integer.parseInt(line.substring(line.indexOf('(') + 1, line.indexOf(',')));
                        itemCount = Integer.parseInt(line.substring(line.indexOf(',') + 1, line.indexOf(')')));
                        if(itemId == 1) {
                            // Money (score) is only taken, and the message only shown, when the player has
                            // enough. Item removal has no such check here.
                            if(Player.money >= itemCount) {
                                Player.money -= itemCount;
                                RewardPanel.messages.addElement((new StringBuffer()).append("\u5931\u53bb\u91d1\u94b1x").append(itemCount).toString());
                            }
                        } else {
                        	gameScene.engine.session.inventory.remove(itemId, itemCount);
                            RewardPanel.messages.addElement((new StringBuffer()).append("\u5931\u53bb").append(GameScreen.catalog.itemName(itemId)).append("x").append(itemCount).toString());
                        }
                        // After a stat change, input is reset and the shared frame counter
                        // restarted, and statChanged is raised for other code to see.
                        gameScene.resetInput();
                        GameScene.frame = 0;
                        statChanged = true;
                        break;

                    case 4:
                        // Arms the countdown that runScript consumes before it auto-advances.
                        waitTicks = Integer.parseInt(line.substring(line.indexOf('(') + 1, line.indexOf(')')));
                        waitFlag = true;
                        break;

                    case 5:
                        // Stores the label text for other code; runScript clears textEvent on the
                        // next frame.
                        pendingLabel = line.substring(line.indexOf('(') + 1, line.indexOf(')'));
                        textEvent = true;
                        break;

                    case 6:
                        // Advances at once by calling advanceLine from inside this parse, which
                        // can open or parse the next line; the loop below then goes on with this
                        // line's remaining commands.
                        labelShown = false;
                        advanceReady = true;
                        DialogScreen.drawReady = true;
                        advanceLine();
                        break;

                    case 7: {
                        // Arguments are target, first frame, end frame and loops; the loop count
                        // is the text after the last comma.
                        animTarget = line.substring(line.indexOf('(') + 1, line.indexOf(','));
                        String rest = line.substring(line.indexOf(',') + 1, line.length());
                        animFrame = Integer.parseInt(rest.substring(0, rest.indexOf(',')));
                        animStart = animFrame;
                        String tail = rest.substring(rest.indexOf(',') + 1, rest.length());
                        animEnd = Integer.parseInt(tail.substring(0, tail.indexOf(',')));
                        animLoops = Integer.parseInt(line.substring(line.lastIndexOf(',') + 1, line.indexOf(')')));
                        animating = true;
                        break;
                    }

                    case 9:
                        // Id 0 grants experience, 1 money, 2 and 3 add or subtract a value through
                        // addGold and refresh the HUD charge, 5 only sets the reward panel phase,
                        // and any other id adds that item and sets the phase to the id.
                        itemId = Integer.parseInt(line.substring(line.indexOf('(') + 1, line.indexOf(',')));
                        itemCount = Integer.parseInt(line.substring(line.indexOf(',') + 1, line.indexOf(')')));
                        if(itemId == 0) {
                            RewardPanel.messages.addElement((new StringBuffer()).append("\u83b7\u5f97\u7ecf\u9a8cx").append(itemCount).toString());
                            Player.gainExp(itemCount);
                        } else
                        if(itemId == 1) {
                            RewardPanel.messages.addElement((new StringBuffer()).append("\u83b7\u5f97\u91d1\u94b1x").append(itemCount).toString());
                            Player.addMoney(itemCount);
                        } else
                        if(itemId == 2) {
                            RewardPanel.messages.addElement((new StringBuffer()).append("\u5584\u6076\u503c+").append(itemCount).toString());
                            Player.addGold(itemCount);
                            gameScene.engine.hud.refreshCharge();
                        } else
                        if(itemId == 3) {
                            RewardPanel.messages.addElement((new StringBuffer()).append("\u5584\u6076\u503c-").append(itemCount).toString());
                            Player.addGold(-itemCount);
                            gameScene.engine.hud.refreshCharge();
                        } else
                        if(itemId == 5) {
                            gameScene.rewardPanel.phase = itemId;
                        } else {
                            gameScene.rewardPanel.phase = itemId;
                            gameScene.engine.session.inventory.addItem(itemId, itemCount);
                            RewardPanel.messages.addElement((new StringBuffer()).append("\u83b7\u5f97").append(GameScreen.catalog.itemName(itemId)).toString());
                        }
                        gameScene.resetInput();
                        GameScene.frame = 0;
                        statChanged = true;
                        break;

                    case 10:
                        // The frame argument is read up to the last character, so this command
                        // expects its ')' to end the line.
                        target = (Enemy)gameScene.scene.npcs.get(line.substring(line.indexOf('(') + 1, line.indexOf(',')));
                        if(target != null) {
                        	// An NPC with no animation gets frame n directly; one with an
                        	// animation gets animation n and restarts at frame 0. No NPC under the
                        	// key means the hero is posed instead.
                        	if(target.animation == null){
                        		target.setAnimation(null, 0);
                        		target.setFrame(Integer.parseInt(line.substring(line.indexOf(',') + 1, line.length() - 1)));
                        	}
                            else {
                            	target.setAnimation(null, Integer.parseInt(line.substring(line.indexOf(',') + 1, line.length() - 1)));
                            	target.setFrame(0);
                            }
                        } else {
                            gameScene.hero.setAnimation(null, 0);
                            gameScene.hero.setFrame(Integer.parseInt(line.substring(line.indexOf(',') + 1, line.length() - 1)));
                        }
                        // Posing completes at once, so the line advances without waiting for
                        // runScript.
                        advanceReady = true;
                        DialogScreen.drawReady = true;
                        advanceLine();
                        break;

                    case 11: {
                        // Queues a move of dl.key in the given direction; the count argument is
                        // multiplied by 4 into ticks here, so 2 gives 8 steps. Several 11 commands
                        // chained in one line move together.
                        DialogLine dl = new DialogLine();
                        dl.key = line.substring(line.indexOf('(') + 1, line.indexOf(','));
                        String rest = line.substring(line.indexOf(',') + 1, line.length());
                        dl.direction = Integer.parseInt(rest.substring(0, rest.indexOf(',')));
                        dl.remaining = Integer.parseInt(rest.substring(rest.indexOf(',') + 1, rest.length() - 1)) * 4;
                        dl.duration = dl.remaining;
                        pendingActions.addElement(dl);
                        moving = true;
                        break;
                    }

                    case 12: {
                        // Arguments are target, column, row and facing. With no NPC under the key
                        // the hero is placed: offsets cleared, the map centred on the cell, the
                        // hero set at the tile's pixel position relative to the map origin plus
                        // 24, and the whole buffer redrawn from column and row 0.
                        target = (Enemy)gameScene.scene.npcs.get(line.substring(line.indexOf('(') + 1, line.indexOf(',')));
                        String rest = line.substring(line.indexOf(',') + 1, line.length());
                        int col = Integer.parseInt(rest.substring(0, rest.indexOf(',')));
                        String tail = rest.substring(rest.indexOf(',') + 1, rest.length());
                        int row = Integer.parseInt(tail.substring(0, tail.indexOf(',')));
                        int facing = Integer.parseInt(line.substring(line.lastIndexOf(',') + 1, line.indexOf(')')));
                        if(target == null) {
                            TileMap.offsetX = 0;
                            TileMap.offsetY = 0;
                            gameScene.map.centerOn(col, row);
                            int x = col * gameScene.map.tileWidth - gameScene.map.getPixelX() + 24;
                            int y = row * gameScene.map.tileHeight - gameScene.map.getPixelY();
                            gameScene.hero.setPosition(x, y);
                            gameScene.hero.setAnimation(null, 0);
                            gameScene.hero.setFrame(facing);
                            gameScene.map.drawCol = 0;
                            gameScene.map.drawRow = 0;
                            gameScene.map.drawBuffer(gameScene.bufferGraphics);
                        } else {
                            // An NPC is placed at cell coordinates and given animation facing + 4
                            // with frame facing.
                            target.setPosition(col * TileMap.cellSize, row * TileMap.cellSize);
                            target.setAnimation(null, facing + 4);
                            target.setFrame(facing);
                        }
                        advanceReady = true;
                        DialogScreen.drawReady = true;
                        advanceLine();
                        break;
                    }

                    case 13:
                        // Records the current stage before switching, then asks the engine to
                        // change scene with the new stage and entry point.
                        GameSettings.previousStageId = GameSettings.stageId;
                        GameSettings.stageId = Integer.parseInt(line.substring(line.indexOf('(') + 1, line.indexOf(',')));
                        GameSettings.entry = Integer.parseInt(line.substring(line.indexOf(',') + 1, line.indexOf(')')));
                        gameScene.engine.changeScene(0);
                        break;

                    case 14:
                    	// Recalculates the player's maximum stats and advances without waiting.
                    	Player.recalcMaxStats();
                        advanceReady = true;
                        DialogScreen.drawReady = true;
                        advanceLine();
                        break;

                    case 15:
                        // Replaces the shop with a fresh ShopScreen and switches the game phase to
                        // 3.
                        GameScreen.iFrms = 0;
                        gameScene.engine.shop = null;
                        gameScene.engine.shop = new ShopScreen(gameScene.canvas, gameScene.engine);
                        gameScene.engine.shop.init();
                        GameScreen.gamePhase = 3;
                        break;

                    case 16:
                        line.substring(line.indexOf('(') + 1, line.indexOf(')'));
                        // Command 16 reads its argument without using it and advances at once.
                        advanceReady = true;
                        DialogScreen.drawReady = true;
                        advanceLine();
                        break;

                    case 17:
                    	// Picks which bubble frame paintDialog shows, then advances.
                    	bubbleFrame = Integer.parseInt(line.substring(line.indexOf('(') + 1, line.indexOf(')')));
                    	advanceReady = true;
                    	DialogScreen.drawReady = true;
                    	advanceLine();
                        break;

                    case 18: {
                        // Stores the quest state and recomputes quests; state 1 also raises the
                        // HUD notice.
                        int quest = Integer.parseInt(line.substring(line.indexOf('(') + 1, line.indexOf(',')));
                        int state = Integer.parseInt(line.substring(line.indexOf(',') + 1, line.indexOf(')')));
                        if(state == 1){
                            gameScene.engine.hud.noticeShown = true;
                        }
                        QuestPanel.questStates[quest] = state;
                        QuestPanel.updateQuests();
                        advanceReady = true;
                        DialogScreen.drawReady = true;
                        advanceLine();
                        break;
                    }

                    case 19: {
                        // Opens a choice. The coordinate text runs from '(' through the last '#',
                        // and end starts at 0 on '(' so the first number begins at index 1. Each
                        // group is "x,y,w,h#", four groups in a row; the prompt text follows the
                        // last '#' up to the final character.
                        choosing = true;
                        if(choiceCoords == null)
                            choiceCoords = new int[16];
                        // 四组选项区域，每组 x,y,w,h 以#结尾
                        String coords = line.substring(line.indexOf("("), line.lastIndexOf('#') + 1);
                        int end = 0;
                        for(int k = 0; k < 16; k += 4) {
                            int comma1 = coords.indexOf(',', end + 1);
                            choiceCoords[k] = Integer.parseInt(coords.substring(end + 1, comma1));
                            int comma2 = coords.indexOf(',', comma1 + 1);
                            choiceCoords[k + 1] = Integer.parseInt(coords.substring(comma1 + 1, comma2));
                            int comma3 = coords.indexOf(',', comma2 + 1);
                            choiceCoords[k + 2] = Integer.parseInt(coords.substring(comma2 + 1, comma3));
                            end = coords.indexOf('#', comma3 + 1);
                            choiceCoords[k + 3] = Integer.parseInt(coords.substring(comma3 + 1, end));
                        }
                        String text = line.substring(line.lastIndexOf('#') + 1, line.length() - 1);
                        if(textLines == null)
                            textLines = new Vector();
                        else
                            textLines.removeAllElements();
                        // Wrap width is 115 for a 240-wide screen, 95 for heights 208 or 220, and
                        // stays 0 otherwise.
                        int wrapWidth = 0;
                        if(Screen.width == 240)
                            wrapWidth = 115;
                        else if(Screen.height == 208 || Screen.height == 220)
                            wrapWidth = 95;
                        TextUtil.wrapText(textLines, text, wrapWidth, 2);
                        break;
                    }

                    default:
                        break;
                    }
                // After the last command a speaker 0 line returns false, so no text opens; it
                // waits for runScript or input to advance.
                if(line.indexOf('<') == -1)
                    return false;
                //解析行里多个事件
                line = line.substring(line.indexOf('>') + 1, line.length());
            }
        }
        // Same command set as speaker 0, but the line never waits. The differences are: no
        // eventFlag, shakeShown false, command 6 without an advance, command 10 using frame + 4 as
        // the animation, 8 ticks per unit in command 11, command 13 also resetting the scene
        // state, command 14 also arming HUD effects, and no advance inside commands 10, 12, 14,
        // 16, 17 or 18.
        if(speaker == -1) {
            while(true) {
                switch(Integer.parseInt(line.substring(line.indexOf('#') + 1, line.indexOf('(')))) {
                    case 0:
                        Integer.parseInt(line.substring(line.indexOf('(') + 1, line.indexOf(',')));
                        Integer.parseInt(line.substring(line.indexOf(',') + 1, line.indexOf(')')));
                        break;

                    case 1:
                        shakeAmplitude = Integer.parseInt(line.substring(line.indexOf('(') + 1, line.indexOf(',')));
                        shakeCount = Integer.parseInt(line.substring(line.indexOf(',') + 1, line.indexOf(')')));
                        shakeShown = false;
                        shaking = true;
                        break;

                    case 2: {
                    	LevelData flag = (LevelData)GameScreen.mission.records.get(line.substring(line.indexOf('(') + 1, line.indexOf(',')));
                        flag.kind = Integer.parseInt(line.substring(line.indexOf(',') + 1, line.indexOf(')')));
                        break;
                    }

                    case 3:
                        itemId = Integer.parseInt(line.substring(line.indexOf('(') + 1, line.indexOf(',')));
                        itemCount = Integer.parseInt(line.substring(line.indexOf(',') + 1, line.indexOf(')')));
                        if(itemId == 1) {
                            if(Player.money >= itemCount) {
                                Player.money -= itemCount;
                                RewardPanel.messages.addElement((new StringBuffer()).append("\u5931\u53bb\u91d1\u94b1x").append(itemCount).toString());
                            }
                        } else {
                        	gameScene.engine.session.inventory.remove(itemId, itemCount);
                            RewardPanel.messages.addElement((new StringBuffer()).append("\u5931\u53bb").append(GameScreen.catalog.itemName(itemId)).append("x").append(itemCount).toString());
                        }
                        gameScene.resetInput();
                        GameScene.frame = 0;
                        statChanged = true;
                        break;

                    case 4:
                        waitTicks = Integer.parseInt(line.substring(line.indexOf('(') + 1, line.indexOf(')')));
                        waitFlag = true;
                        break;

                    case 5:
                        pendingLabel = line.substring(line.indexOf('(') + 1, line.indexOf(')'));
                        textEvent = true;
                        break;

                    case 6:
                        // Only clears labelShown; the whole line advances after its last command.
                        labelShown = false;
                        break;

                    case 7: {
                        animTarget = line.substring(line.indexOf('(') + 1, line.indexOf(','));
                        String rest = line.substring(line.indexOf(',') + 1, line.length());
                        animFrame = Integer.parseInt(rest.substring(0, rest.indexOf(',')));
                        animStart = animFrame;
                        String tail = rest.substring(rest.indexOf(',') + 1, rest.length());
                        animEnd = Integer.parseInt(tail.substring(0, tail.indexOf(',')));
                        animLoops = Integer.parseInt(line.substring(line.lastIndexOf(',') + 1, line.indexOf(')')));
                        animating = true;
                        break;
                    }

                    case 9:
                        itemId = Integer.parseInt(line.substring(line.indexOf('(') + 1, line.indexOf(',')));
                        itemCount = Integer.parseInt(line.substring(line.indexOf(',') + 1, line.indexOf(')')));
                        if(itemId == 0) {
                            RewardPanel.messages.addElement((new StringBuffer()).append("\u83b7\u5f97\u7ecf\u9a8cx").append(itemCount).toString());
                            Player.gainExp(itemCount);
                        } else
                        if(itemId == 1) {
                            RewardPanel.messages.addElement((new StringBuffer()).append("\u83b7\u5f97\u91d1\u94b1x").append(itemCount).toString());
                            Player.addMoney(itemCount);
                        } else
                        if(itemId == 2) {
                            RewardPanel.messages.addElement((new StringBuffer()).append("\u5584\u6076\u503c +").append(itemCount).toString());
                            Player.addGold(itemCount);
                            gameScene.engine.hud.refreshCharge();
                        } else
                        if(itemId == 3) {
                            RewardPanel.messages.addElement((new StringBuffer()).append("\u5584\u6076\u503c -").append(itemCount).toString());
                            Player.addGold(-itemCount);
                            gameScene.engine.hud.refreshCharge();
                        } else
                        if(itemId == 5) {
                            gameScene.rewardPanel.phase = itemId;
                        } else
                        if(itemId != 6) {
                        	// Id 6 is left out of the item branch, so it only resets input and
                        	// marks the stats changed.
                        	gameScene.rewardPanel.phase = itemId;
                            gameScene.engine.session.inventory.addItem(itemId, itemCount);
                            RewardPanel.messages.addElement((new StringBuffer()).append("\u83b7\u5f97").append(GameScreen.catalog.itemName(itemId)).append("x").append(itemCount).toString());
                        }
                        gameScene.resetInput();
                        GameScene.frame = 0;
                        statChanged = true;
                        break;

                    case 10:
                        target = (Enemy)gameScene.scene.npcs.get(line.substring(line.indexOf('(') + 1, line.indexOf(',')));
                        if(target != null) {
                            // NPCs get animation facing + 4 and frame facing, the same pairing
                            // command 12 uses.
                            target.setAnimation(null, Integer.parseInt(line.substring(line.indexOf(',') + 1, line.length() - 1)) + 4);
                            target.setFrame(Integer.parseInt(line.substring(line.indexOf(',') + 1, line.length() - 1)));
                        } else {
                            gameScene.hero.setAnimation(null, 0);
                            gameScene.hero.setFrame(Integer.parseInt(line.substring(line.indexOf(',') + 1, line.length() - 1)));
                        }
                        break;

                    case 11: {
                        DialogLine dl = new DialogLine();
                        dl.key = line.substring(line.indexOf('(') + 1, line.indexOf(','));
                        String rest = line.substring(line.indexOf(',') + 1, line.length());
                        dl.direction = Integer.parseInt(rest.substring(0, rest.indexOf(',')));
                        // Each count unit is 8 ticks here, twice the speaker 0 rate; 2 gives 16
                        // steps.
                        dl.remaining = Integer.parseInt(rest.substring(rest.indexOf(',') + 1, rest.length() - 1)) * 8;
                        dl.duration = dl.remaining;
                        pendingActions.addElement(dl);
                        moving = true;
                        break;
                    }

                    case 12: {
                        target = (Enemy)gameScene.scene.npcs.get(line.substring(line.indexOf('(') + 1, line.indexOf(',')));
                        String rest = line.substring(line.indexOf(',') + 1, line.length());
                        int col = Integer.parseInt(rest.substring(0, rest.indexOf(',')));
                        String tail = rest.substring(rest.indexOf(',') + 1, rest.length());
                        int row = Integer.parseInt(tail.substring(0, tail.indexOf(',')));
                        int facing = Integer.parseInt(line.substring(line.lastIndexOf(',') + 1, line.indexOf(')')));
                        if(target == null) {
                            TileMap.offsetX = 0;
                            TileMap.offsetY = 0;
                            gameScene.map.centerOn(col, row);
                            int x = col * gameScene.map.tileWidth - gameScene.map.getPixelX() + 24;
                            int y = row * gameScene.map.tileHeight - gameScene.map.getPixelY();
                            gameScene.hero.setPosition(x, y);
                            gameScene.hero.setAnimation(null, 0);
                            gameScene.hero.setFrame(facing);
                            gameScene.map.drawCol = 0;
                            gameScene.map.drawRow = 0;
                            gameScene.map.drawBuffer(gameScene.bufferGraphics);
                        } else {
                            target.setPosition(col * TileMap.cellSize, row * TileMap.cellSize);
                            target.setAnimation(null, facing + 4);
                            target.setFrame(facing);
                        }
                        break;
                    }

                    case 13:
                        GameSettings.previousStageId = GameSettings.stageId;
                        GameSettings.stageId = Integer.parseInt(line.substring(line.indexOf('(') + 1, line.indexOf(',')));
                        GameSettings.entry = Integer.parseInt(line.substring(line.indexOf(',') + 1, line.indexOf(')')));
                        // Resets the scene state before the engine changes scene.
                        GameScene.state = 0;
                        gameScene.engine.changeScene(0);
                        break;

                    case 14:
                        Player.recalcMaxStats();
                        // Besides recalculating stats, this arms the HUD flash, opens its slots
                        // and gives it 30 fresh effect slots.
                        gameScene.engine.hud.stunFlash = true;
                        gameScene.engine.hud.effects = new MovingMarker[30];
                        gameScene.engine.hud.slotsOpen = true;
                        break;

                    case 15:
                        GameScreen.iFrms = 0;
                        gameScene.engine.shop = null;
                        gameScene.engine.shop = new ShopScreen(gameScene.canvas, gameScene.engine);
                        gameScene.engine.shop.init();
                        GameScreen.gamePhase = 3;
                        break;

                    case 16:
                        line.substring(line.indexOf('(') + 1, line.indexOf(')'));
                        break;

                    case 17:
	                    bubbleFrame = Integer.parseInt(line.substring(line.indexOf('(') + 1, line.indexOf(')')));
	                    break;

                    case 18: {
                        int quest = Integer.parseInt(line.substring(line.indexOf('(') + 1, line.indexOf(',')));
                        int state = Integer.parseInt(line.substring(line.indexOf(',') + 1, line.indexOf(')')));
                        if(state == 1){
                        	gameScene.engine.hud.noticeShown = true;
                        }
                        QuestPanel.questStates[quest] = state;
                        QuestPanel.updateQuests();
                        break;
                    }

                    default:
                        break;
                    }
                if(line.indexOf('<') == -1) {
                    // The advance is forced by setting both gates first.
                    advanceReady = true;
                    DialogScreen.drawReady = true;
                    // Past the last line, the dialog closes as one ending on a script line does.
                    if(advanceLine())
                        speaking = false;
                    // Returns false so showDialog or advanceLine does not open this script line as
                    // text; any following line was already opened by the advanceLine call above.
                    return false;
                }
                line = line.substring(line.indexOf('>') + 1, line.length());
            }
        }
        return false;
    }

    private synchronized void openLine() {
        // Flipping first means the first line of a dialog uses alternate true.
        alternate = !alternate;
        layoutOverlay();
        String line = (String)lines.elementAt(lineIndex);
        // The speaker is read again and everything after the first '#' becomes the text, so
        // "2#Hello" opens "Hello" for speaker 2.
        speaker = Integer.parseInt(line.substring(0, line.indexOf('#')));
        line = line.substring(line.indexOf('#') + 1, line.length());
        textDialog.open(line, textX, textY, textWidth, textHeight, textStyle);
    }

    /**
     * <b>布局悬浮框的位置<p>
     */
  private final synchronized void layoutOverlay() {
        // Layout 0 computes textX from the caller's left before forcing boxLeft to 0, so only the
        // first line of a dialog is offset by it. Layout 1 uses wider 10/12 insets, and layout 2
        // switches between beside the portrait and x = 2 on every line.
        switch(layout) {
        case 0:
            textX = boxLeft + portraitWidth + 4;
            textY = Screen.height - boxHeight + 6;
            boxLeft = 0;
            boxTop = Screen.height - boxHeight;
            break;

        case 1:
            boxTop = Screen.height - boxHeight;
            textX = boxLeft + portraitWidth + 10;
            textY = boxTop + 12;
            break;

        case 2:
            textX = alternate ? boxLeft + portraitWidth + 4 : 2;
            textY = Screen.height - boxHeight + 6;
            boxTop = Screen.height - boxHeight;
            break;
        }
        // Text fills the box minus portrait space; a 230-wide box with a 40-pixel portrait gives
        // 186.
        textWidth = boxWidth - portraitWidth - 4;
        textHeight = boxHeight - 4;
    }

    /**
     * <b>从数据流读取一段对话并按编号保存<p>
     */
  public static synchronized void loadDialogs(DataInputStream dis) {
        // One call reads one dialog: a signed id byte, then UTF lines until one starting with
        // "DialogE". A failure prints the trace and stores nothing. An id already present is
        // replaced, and readByte is signed, so a stored 0xC8 is kept under "-56".
        try {
            byte id = dis.readByte();
            Vector dialog = new Vector();
            String line;
            while(!(line = dis.readUTF()).startsWith("DialogE"))
                dialog.addElement(line);
            dialog.trimToSize();
            dialogs.put(Integer.toString(id), dialog);
        } catch(Exception exception) {
        	exception.printStackTrace();
        }
    }

    /**
     * <b>退出当前对话，释放内存<p>
     */
  public final void release() {
        // Drops every reference for collection; after this, showDialog or paintDialog on this
        // object would hit nulls.
        textDialog = null;
        lines = null;
        portrait = null;
        bubbleImage = null;
        frameImage = null;
        gameScene = null;
        pendingActions = null;
        System.gc();
    }

    // RC4 密钥编排
    private void rc4Init(byte key[]) {
        // RC4 key scheduling: starts from the identity permutation, then swaps each slot with one
        // chosen by the running sum of state and key bytes.
        for(int i = 0; i < 256; i++)
            rc4State[i] = (byte)i;

        int j = 0;
        for(int i = 0; i < 256; i++) {
            // + binds tighter than &, so the whole sum is masked into 0..255 even though the bytes
            // are signed.
            j = j + rc4State[i] + key[i % key.length] & 0xff;
            byte tmp = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = tmp;
        }

        rc4I = 0;
        rc4J = 0;
    }

    /**
     * Walks the bytes from last to first, multiplying by 147 and XOR-ing in each signed byte; int
     * overflow wraps. For "A", 147*147 = 21609, and 21609 ^ 65 = 21544.
     */
    private static final int hash(String text) {
        byte bytes[] = text.getBytes();
        int result = 147;
        try {
            for(int i = bytes.length; (i--) > 0;) {
                result *= 147;
                result ^= bytes[i];
            }
        }
        catch(Exception ignored) {
        }
        return result;
    }

    /**
     * Returns 0 until the splash has finished and raised launchCount, the current time after.
     */
    public static long timestamp() {
        if(launchCount >= 1)
            return System.currentTimeMillis();
        else
            return 0L;
    }

    /**
     * Returns null before launch; afterwards it loads through owner, or with no owner makes the
     * path absolute and loads through String.class.
     */
    public static InputStream openResource(Class owner, String path) {
        if(launchCount >= 1) {
            if(owner != null)
                return owner.getResourceAsStream(path);
            if(!path.startsWith("/"))
                path = (new StringBuffer()).append("/").append(path).toString();
            return "".getClass().getResourceAsStream(path);
        } else {
            return null;
        }
    }

    /**
     * Each character has 1 subtracted and is then XOR-ed with its index (subtraction binds
     * tighter): "bc" becomes ('b'-1)^0 = 'a' and ('c'-1)^1 = 'c'.
     */
    private String decode(String text) {
        char chars[] = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        int mask = 0;
        for(int i = 0; i < chars.length; i++)
            chars[i] = (char)(chars[i] - 1 ^ mask++);

        return new String(chars);
    }

    // RC4 加解密
    private void rc4Crypt(byte in[], int inOffset, byte out[], int outOffset, int length) {
        // RC4 output: each byte steps i and j, swaps, and XORs the input with the keystream byte;
        // the indices are saved so a later call continues the same stream.
        int i = rc4I;
        int j = rc4J;
        for(int n = 0; n < length; n++) {
            i = i + 1 & 0xff;
            j = j + rc4State[i] & 0xff;
            byte tmp = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = tmp;
            out[outOffset + n] = (byte)(in[inOffset + n] ^ rc4State[rc4State[i] + rc4State[j] & 0xff]);
        }

        rc4I = i;
        rc4J = j;
    }

    // SHA-1 初始化
    private final void shaReset() {
        // Standard SHA-1 starting values; h4 is assigned twice and the second value is the one in
        // effect. A fresh 64-byte buffer and 80-word schedule are made on every reset.
        h0 = 1732584193;
        h1 = 0xefcdab89;
        h2 = 0x98badcfe;
        h3 = 0x10325476;
        h4 = 0;
        bitCount = 0L;
        bufferLength = 0;
        h4 = 0xc3d2e1f0;
        buffer = new byte[64];
        words = new int[80];
    }

    /**
     * Writes value big-endian, so 0x01020304 becomes bytes 1, 2, 3, 4.
     */
    private static void putInt(byte dest[], int offset, int value) {
        dest[offset] = (byte)(value >>> 24);
        dest[offset + 1] = (byte)(value >>> 16);
        dest[offset + 2] = (byte)(value >>> 8);
        dest[offset + 3] = (byte)value;
    }

    // 处理一个64字节的SHA-1分组
    private void shaBlock(byte block[], int offset) {
        // The first 16 words are read big-endian; the top byte needs no mask because the shift by
        // 24 drops its sign bits.
        int w[] = words;
        for(int i = 0; i < 16; i++) {
            w[i] = block[offset] << 24 | (block[offset + 1] & 0xff) << 16 | (block[offset + 2] & 0xff) << 8 | block[offset + 3] & 0xff;
            offset += 4;
        }

        // Expands the schedule to 80 words, each the XOR of four earlier words rotated left by
        // one.
        for(int i = 16; i < 80; i++) {
            int x = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
            w[i] = x << 1 | x >>> 31;
        }

        int a = h0;
        int b = h1;
        int c = h2;
        int d = h3;
        int e = h4;
        int i;
        // Four rounds of 20 steps, each with its own mixing function and constant, then the result
        // is added into h0..h4 and 512 bits are counted.
        for(i = 0; i < 20; i++) {
            int t = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[i] + 0x5a827999;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = t;
        }

        for(; i < 40; i++) {
            int t = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[i] + 0x6ed9eba1;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = t;
        }

        for(; i < 60; i++) {
            int t = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[i] + 0x8f1bbcdc;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = t;
        }

        for(; i < 80; i++) {
            int t = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[i] + 0xca62c1d6;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = t;
        }

        h0 += a;
        h1 += b;
        h2 += c;
        h3 += d;
        h4 += e;
        bitCount += 512L;
    }

    private final void shaFinish(byte out[], int offset) {
        byte pad[] = buffer;
        if(pad != null) {
            int pos = bufferLength;
            // The total bit length is taken before padding: processed blocks plus the buffered
            // bytes times 8.
            long bits = bitCount + (pos << 3);
            // Appends the 0x80 marker; if that leaves more than 56 bytes used, no room remains for
            // the length, so an extra zero-filled block is processed.
            pad[pos++] = -128;
            if(pos > 56) {
                for(; pos < 64; pos++)
                    pad[pos] = 0;

                shaBlock(pad, 0);
                pos = 0;
            }
            for(; pos < 56; pos++)
                pad[pos] = 0;

            // The 64-bit length goes big-endian into bytes 56..63 of the last block.
            putInt(pad, 56, (int)(bits >> 32));
            putInt(pad, 60, (int)bits);
            shaBlock(pad, 0);
            // Clearing the buffer makes any later call only re-emit the same digest; shaReset is
            // needed before hashing again.
            buffer = null;
            words = null;
        }
        putInt(out, offset, h0);
        putInt(out, offset + 4, h1);
        putInt(out, offset + 8, h2);
        putInt(out, offset + 12, h3);
        putInt(out, offset + 16, h4);
    }

    private final byte[] shaDigest() {
        byte digest[] = new byte[20];
        shaFinish(digest, 0);
        return digest;
    }

    /**
     * Tops up a partly filled buffer first, hashes whole 64-byte blocks straight from input, then
     * keeps the tail. Example: 7 buffered bytes plus 16 more leave 23 buffered and no block
     * processed.
     */
    private final void shaUpdate(byte input[], int offset, int length) {
        if(bufferLength > 0) {
            int free = 64 - bufferLength;
            if(length >= free) {
                System.arraycopy(input, offset, buffer, bufferLength, free);
                shaBlock(buffer, 0);
                bufferLength = 0;
                offset += free;
                length -= free;
            }
        }
        for(; length >= 64; length -= 64) {
            shaBlock(input, offset);
            offset += 64;
        }

        System.arraycopy(input, offset, buffer, bufferLength, length);
        bufferLength += length;
    }

    public static Displayable currentDisplayable() {
        // Null before launch or when nothing is current; otherwise the MIDlet's current
        // Displayable.
        return Display.getDisplay(midlet).getCurrent() == null ? null : launchCount < 1 ? null : Display.getDisplay(midlet).getCurrent();
    }

    private void markLaunched() {
        launchCount++;
    }

    private static int getInt(byte source[], int offset) {
        // Big-endian read with every byte masked, the inverse of putInt.
        return (source[offset] & 0xff) << 24 | (source[offset + 1] & 0xff) << 16 | (source[offset + 2] & 0xff) << 8 | source[offset + 3] & 0xff;
    }

    // 用SHA-1派生RC4密钥解密，并校验末尾20字节摘要
    private byte[] decrypt(byte key[], byte input[]) {
        // Input layout: a version byte and seven more header bytes, then RC4 data. At least 36
        // bytes are needed: 8 header, 8 inner header and a 20-byte digest.
        int length = input.length;
        if(length < 36 || input[0] != version)
            throw new IllegalArgumentException();
        // The RC4 key is SHA-1 over header bytes 1..7 followed by the caller's key.
        shaReset();
        shaUpdate(input, 1, 7);
        shaUpdate(key, 0, key.length);
        byte rc4Key[] = shaDigest();
        rc4Init(rc4Key);
        byte plain[] = new byte[length - 8];
        rc4Crypt(input, 8, plain, 0, length - 8);
        // The digest over the full 8-byte header and all decrypted bytes but the last 20 must
        // equal those last 20; any difference throws.
        shaReset();
        shaUpdate(input, 0, 8);
        shaUpdate(plain, 0, length - 28);
        byte digest[] = shaDigest();
        for(int i = 0; i < 20; i++)
            if(digest[i] != plain[length - 28 + i])
                throw new IllegalArgumentException();

        // Decrypted bytes 0..3 give the result size and 4..7 must be -1. For a 3213-byte input the
        // payload is 3177 bytes copied from index 8, and the digest sits at 3185..3204.
        int size = getInt(plain, 0);
        int marker = getInt(plain, 4);
        byte result[] = new byte[size];
        if(marker == -1) {
            System.arraycopy(plain, 8, result, 0, length - 36);
            return result;
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * 解密启动画面数据
     */
    private byte[] decryptData() {
        try {
        	// Builds a 16-byte key from two decoded 8-character strings; any exception, including
        	// a rejected input, makes this return null.
        	byte key[] = new byte[16];
           	System.arraycopy(decode("fh;c1>@e").getBytes(), 0, key, 0, 8);
           	System.arraycopy(decode("gehc5g5b").getBytes(), 0, key, 8, 8);
           	byte[] result = decrypt(key, data);

            return result;
        } catch(Exception ignored) {
        }
        return null;
    }

    private void initSplash() {
        try {
            // The first 80 decrypted bytes become twenty decimal strings of big-endian ints and
            // the rest is the splash image. A null result throws on the first read, and any
            // exception destroys the MIDlet.
            data = decryptData();

            int offset = 0;
            for(int i = 0; i < codes.length; i++) {
            	codes[i] = (new StringBuffer()).append("").append((data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff).toString();
                offset += 4;
            }

            splashImage = Image.createImage(data, 80, data.length - 80);
            data = null;
            if(splashImage == null)
                midlet.notifyDestroyed();
        } catch(Exception ignored) {
            data = null;
            midlet.notifyDestroyed();
        }
    }

    private static final void DrawEffect(Graphics g, String text, int x, int y) {
        // Draws the text in black at four one-pixel offsets and then in white on top, giving an
        // outline; anchor 20 is TOP|LEFT.
        g.setColor(0);
        g.drawString(text, x, y - 1, 20);
        g.drawString(text, x - 1, y, 20);
        g.drawString(text, x + 1, y, 20);
        g.drawString(text, x, y + 1, 20);
        g.setColor(0xffffff);
        g.drawString(text, x, y, 20);
    }

    /**
     * Restarts and then resumes the application through its GameMIDlet methods; the cast fails if
     * the MIDlet is another type.
     */
    public void launchGame() throws Exception {
        ((GameMIDlet)midlet).restart();
        ((GameMIDlet)midlet).resume();
    }

    private void tick() { }

    /**
     * Splash constructor: at 64 ms per frame and 2048 ms total the splash lasts 32 counted frames.
     * It decrypts the resource and makes this canvas current; startThread must be called to run
     * the timer.
     */
    public DialogScreen(MIDlet dlet, int reserved1, int reserved2, int reserved3, int reserved4, int reserved5) {
        frameDelay = 64;
        splashDuration = 2048L;
        elapsed = 0L;
        midlet = dlet;
        initSplash();
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void run() {
        // elapsed only grows while the canvas is shown, and by frameDelay per frame whatever the
        // real time taken, so exactly 32 shown frames end the loop.
        while(DialogScreen.elapsed < splashDuration)
            if(isShown()) {
                long start = System.currentTimeMillis();
                tick();
                repaint();
                serviceRepaints();
                int used = (int)(System.currentTimeMillis() - start);
                // Sleeps only the rest of the 64 ms frame; a slow frame is counted as 64 ms all
                // the same.
                if(used < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - used);
                    } catch(Exception ignored) {
                    }
                    DialogScreen.elapsed += frameDelay;
                } else {
                    DialogScreen.elapsed += frameDelay;
                }
            }
        // The launch counter is raised before restarting the game, so timestamp() and openResource()
        // work once the game runs.
        markLaunched();
        try {
            launchGame();
        } catch(Exception ignored) {
        }
    }

    /**
     * Runs run() on a new thread, so the splash timer does not block the caller.
     */
    public void startThread() {
        (new Thread(this)).start();
    }

    public void paint(Graphics g) {
        // Before launch, each paint decodes one more code, so all 20 are decoded after 20 paints.
        // The splash image is centred with anchor 3, HCENTER|VCENTER, on a black fill; after
        // launch nothing is drawn.
        if(launchCount < 1) {
            if(decodeIndex < 20) {
                codes[decodeIndex] = decode(codes[decodeIndex]);
                decodeIndex++;
            }
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xffffff);
            if(splashImage != null) {
                g.drawImage(splashImage, getWidth() / 2, getHeight() / 2, 3);
            }
            return;
        }
    }

    // 校验码与预存值不一致时返回true
    public static boolean checkPassed0() {
        // Returns false only when hash(codes[7]) equals checksum7 plus the elapsed splash time;
        // the int hash is widened to long before subtracting.
        return checksum7 != hash(codes[7]) - DialogScreen.elapsed;
    }

    public static boolean checkPassed1() {
    	// Same comparison as checkPassed0, using codes[13] and checksum13.
    	return checksum13 != hash(codes[13]) - DialogScreen.elapsed;
    }

    public static boolean isBusy() {
        // Same comparison as checkPassed0, using codes[19] and checksum19.
        return checksum19 != hash(codes[19]) - DialogScreen.elapsed;
    }
}
