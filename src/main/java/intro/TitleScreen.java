/*
 * Plays a timed intro cutscene followed by a switch to screen 3. Repeated loadStep calls, keyed by
 * iPercent, load the black strip image, lay out the screen, load five frames and restart the
 * music. Each update then moves phase from 10 to 15 to 20 while changing the pan offsets and
 * stripOffset. paint draws that phase's frames between letterbox bars, with the current page of
 * story lines and a blinking skip label. The screen leaves when phase 20 closes the strip or the
 * right soft key is pressed, and both paths set helpHint to 1 first.
 */
package intro;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import abcd.GameCanvas;
import abcd.GameSettings;
import tools.KeyMapper;
import tools.Screen;
import tools.SoundPlayer;
import tools.SpriteDrawer;
import tools.TextUtil;

/** Intro story sequence with a skip button. */
public final class TitleScreen extends ui.Screen {

    public Image[] frames = null;
    public Image altFrame = null;
    public Image blackImage = null;
    /**
     * Each bar's height is the screen height minus a 120-pixel picture band, halved; for example,
     * a 208-pixel screen gives 44.
     */
    public int bandHeight = 0;
    /**
     * Counts updates within the current phase; it is reset to 0 on each phase change and wraps
     * after 100000.
     */
    public int tick = 0;

    private String[] storyParagraphs = {
        "\u5728\u963f\u5c14\u6bd4\u6069\u7684\u6df1\u6797\u6df1\u5904\uff0c\u6709\u4e00\u5ea7\u6a61\u6728\u6751\u5c0f\u57ce\uff0c\u8fd9\u662f\u4e2a\u5386\u53f2\u60a0\u4e45\uff0c\u672a\u53d7\u6218\u4e89\u6ce2\u53ca\u4e4b\u5730\u3002",
        "\u8fd9\u91cc\u4f4f\u4e86\u4e00\u4e2a\u5c0f\u7537\u5b69\u548c\u4ed6\u7684\u5bb6\u4eba\u3002\u4ed6\u662f\u4e2a\u6e34\u671b\u6210\u5c31\u5927\u4e8b\u7684\u5b69\u5b50\uff0c\u5e0c\u671b\u81ea\u5df1\u6709\u4e00\u5929\u6210\u4e3a\u82f1\u96c4\u3002",
        "\u6709\u65f6\u5019\uff0c\u4ed6\u4f1a\u60f3\u50cf\u81ea\u5df1\u662f\u4e2a\u9ad8\u8d35\u7684\u9a91\u58eb\uff0c\u6216\u6cd5\u529b\u65e0\u8fb9\u7684\u5deb\u5e08\u3002\u4e0d\u7ba1\u4ed6\u7684\u68a6\u60f3\u591a\u4f1f\u5927\uff0c\u4ed6\u7ec8\u7a76\u60f3\u50cf\u4e0d\u5230\u547d\u8fd0\u4e4b\u795e\u4e3a\u4ed6\u6240\u94fa\u57ab\u7684\u9053\u8def\u3002"
    };

    private int pageCount = 1;
    private int pageIndex = 0;
    private int textWidth = 0;
    private int linesPerPage = 3;
    private Vector textLines = null;

    private int phase = 0;
    /**
     * The sprite frame index, from 0 to 9, given to drawFrame; each phase starts at 9, counts down
     * to 0, and counts back up to 9 before the next phase or the screen switch.
     */
    private int stripOffset = 9;
    private int panX = 0;
    private int panY = 0;
    private int textY = 0;
    private int frameTimer = 0;

    /**
     * Creates the screen bound to the given canvas.
     * @param gameCanvas the parent game canvas
     */
    public TitleScreen(GameCanvas gameCanvas) {
        canvas = gameCanvas;
    }

    /**
     * Performs one loading step.
     * @return true once all resources are loaded
     */
    public final boolean loadStep() {
        // Each call runs one step and then increments iPercent, so values 0, 1 and 5 still use a
        // call. Case 7 returns before incrementing, so every later call keeps returning true.
        switch (iPercent) {
            case 2:
                blackImage = TextUtil.loadImage("/intro/black.png");
                break;
            case 3: setupLayout(); break;
            case 4: loadFrames(); break;
            case 6:
                // Unless dashFlag is set, any existing player is stopped and closed before
                // /sound/1.mid replaces it, and the new one only plays when audioEnabled is true.
                if (!GameSettings.dashFlag) {
                    if (GameSettings.audio != null) {
                        GameSettings.audio.stop();
                        GameSettings.audio.close();
                        GameSettings.audio = null;
                    }
                    GameSettings.audio = new SoundPlayer("/sound/1.mid", 0, -1);
                    if (GameSettings.audioEnabled) GameSettings.audio.play();
                }
                break;
            case 7: return true;
        }
        iPercent++;
        return false;
    }

    private void setupLayout() {
        bandHeight = (Screen.height - 120) / 2;
        panX = 0;
        panY = 0;
        // Text starts one line height below the top of the bottom bar; with a 208-pixel screen,
        // that is 164 plus lineHeight.
        textY = Screen.height - bandHeight + TextUtil.lineHeight;
        loadPage(0);
        tick = 0;
        frameTimer = 0;
        stripOffset = 9;
        phase = 10;
    }

    /** Wraps the given story paragraph into lines and resets paging. */
    private final void loadPage(int page) {
        pageCount = 1;
        pageIndex = 0;
        textWidth = Screen.width - 10;
        textLines = null;
        // The old line vector is dropped before the collector runs, so both vectors are never held
        // at once.
        System.gc();
        textLines = new Vector();
        TextUtil.wrapText(textLines, storyParagraphs[page], textWidth, 0);
        // Splits the wrapped lines into pages of linesPerPage (3) lines each.
        pageCount = TextUtil.pageCount(textLines.size(), linesPerPage);
    }
    /** Loads intro story image frames. */
    private void loadFrames() {
        frames = new Image[5];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = TextUtil.loadImage("/intro/intro" + i + ".png");
        }
    }

    /** Paints the current intro scene, the story text and the skip label. */
    public final void paint(Graphics g) {
        g.setFont(TextUtil.font);
        fillScreen(g, 0x000000);

        switch (phase) {
            case 10:
                // Anchor 20 is TOP|LEFT. The picture rises as panY falls, and the strip is drawn
                // while it opens during the first 10 ticks.
                g.drawImage(frames[0], 0, bandHeight + panY, 20);
                if (tick < 10 || panY < -120) drawStrip(g, 0);
                break;
            case 15:
                g.drawImage(frames[0], panX, bandHeight + panY, 20);
                if (panX < -66) drawStrip(g, 0);
                break;
            case 20:
                g.drawImage(frames[2], 0, bandHeight, 20);
                // Between ticks 0 and 39 an overlay cycles through frames 3, 4 and 1, ten ticks
                // each. After that, only frames[2] remains.
                if (tick < 20) g.drawImage(frames[3], panX, bandHeight, 20);
                else if (tick >= 20 && tick < 30) g.drawImage(frames[4], panX, bandHeight, 20);
                else if (tick >= 30 && tick < 40) g.drawImage(frames[1], panX, bandHeight, 20);
                // The strip is drawn while it opens in the first 10 ticks and again from tick 121,
                // while it closes.
                if (tick < 10 || tick > 120) drawStrip(g, 0);
                break;
        }

        drawLetterbox(g);
        TextUtil.drawLines(g, textLines, 5, textY, linesPerPage, pageIndex, 0, -1);

        // The label shows on 7 of every 9 ticks, which makes it blink.
        if (tick % 9 > 1) {
            g.setColor(0xBB8800);
            g.setClip(Screen.width - 40, Screen.height - 20, 40, 20);
            // The label is right-aligned by subtracting its width; anchor 0 is treated as
            // TOP|LEFT.
            g.drawString("\u8df3\u8fc7", Screen.width - TextUtil.stringWidth("\u8df3\u8fc7"), Screen.height - TextUtil.lineHeight, 0);
        }
    }

    /** Animates the title screen elements over time. */
    public final void update() {
        switch (phase) {
            case 10:
                // stripOffset drops from 9 to 0 over the first ten ticks; the clamp keeps it from
                // going below 0.
                if (tick < 10 && --stripOffset <= 0) stripOffset = 0;
                panY -= 3;
                // At 3 pixels per update, panY reaches -123 after 41 updates, which moves the
                // screen to phase 15.
                if (panY < -120) { tick = 0; panX = 0; phase = 15; }
                break;
            case 15:
                panY -= 2;
                panX -= 2;
                // Because of the short-circuit, stripOffset only rises once panX is below -66.
                // That happens after 34 updates, when panX is -68, and the strip then closes over
                // 9 more updates before paragraph 1 loads.
                if (panX < -66 && ++stripOffset >= 9) {
                    tick = 0;
                    panX = 0;
                    panY = 0;
                    loadPage(1);
                    phase = 20;
                    stripOffset = 9;
                }
                break;
            case 20:
                if (tick < 10) {
                    if (--stripOffset <= 0) stripOffset = 0;
                } else if (tick == 35) {
                    loadPage(2);
                } else if (tick >= 120) {
                    // From tick 120 the strip closes. Once it is fully closed the screen switches
                    // with helpHint set to 1, the same as skipping.
                    if (++stripOffset >= 9) {
                        stripOffset = 9;
                        GameSettings.helpHint = 1;
                        canvas.switchScreen(3);
                    }
                }
                // Slides the overlay left by one pixel per update and stops it at -40.
                panX = --panX <= -40 ? -40 : panX;
                break;
        }

        // Turn the story text page at fixed moments of the sequence
        frameTimer++;
        // frameTimer is only reset by setupLayout, while loadPage resets pageIndex to 0, so these
        // fixed moments can fall in any paragraph. The clamp keeps a turn past the end on the last
        // page; with 2 pages, the turn at 20 shows page 1 and the turn at 60 leaves it there.
        if (frameTimer == 20 || frameTimer == 60 || frameTimer == 113 || frameTimer == 138) {
            pageIndex = ++pageIndex > pageCount - 1 ? pageCount - 1 : pageIndex;
        }
        if (++tick > 100000) tick = 0;
    }

    /**
     * Skips the intro when the right soft key is pressed.
     * @param action the key code
     */
    public final void onKeyPressed(int action) {
        // Only a key that KeyMapper resolves to -7 skips the intro, and skipping sets the same
        // hint as a natural finish.
        int resolved = KeyMapper.toGameKey(action);
        if (resolved == -7) {
            GameSettings.helpHint = 1;
            canvas.switchScreen(3);
        }
    }

    /** Ignores key releases. */
    public final void onKeyReleased(int action) {
    }

    /** Treats a touch on the skip label as the right soft key. */
    public final void onPointerPressed(int x, int y) {
        if (TextUtil.inRect(x, y, Screen.width - 44, Screen.height - 25, Screen.width, Screen.height)) {
            onKeyPressed(-7);
        }
    }

    /** Draws the top and bottom letterbox bars. */
    private final void drawLetterbox(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Screen.width, bandHeight);
        g.fillRect(0, Screen.height - bandHeight, Screen.width, bandHeight);
    }

    /** Draws the fade strip rows at the current strip offset. */
    private void drawStrip(Graphics g, int variant) {
        // Draws the current strip frame in ten rows placed 32 pixels apart, starting at y 0.
        for (int row = 0; row < 10; row++) {
            if (variant == 0) {
                SpriteDrawer.drawFrame(g, blackImage, stripOffset, 240, 32, 0, row * 32);
            } else {
                SpriteDrawer.drawFrame(g, altFrame, stripOffset, 240, 32, 0, row * 32);
            }
        }
        // Afterwards the clip is set to the full screen.
        g.setClip(0, 0, Screen.width, Screen.height);
    }

    private static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, Screen.width, Screen.height);
    }

    public final void release() {
        // paint indexes frames and loadPage reads storyParagraphs, so paint and update must not
        // run after release.
        if (frames != null) {
            for (int i = 0; i < frames.length; i++) {
                if (frames[i] != null) frames[i] = null;
            }
            frames = null;
        }
        altFrame = null;
        blackImage = null;
        storyParagraphs = null;
        System.gc();
    }
}
