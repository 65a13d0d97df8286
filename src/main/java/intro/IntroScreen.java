package intro;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import abcd.GameCanvas;
import abcd.GameSettings;
import tools.Screen;
import tools.TextUtil;

/** Closing story text screen with a "press any key" hint. */
public final class IntroScreen extends ui.Screen {

    public Vector lines = null;
    public String[] paragraphs = { "     排除万难，姐弟二人终于又见面了，但是他的路还没有走完，父母的仇一定要报，今后的路该怎样还要他自己选择，下部作品，敬请期待。" };

    private int state = 0;
    private int clipHeight = 0;
    private int textY = 0;
    private int wobble = 0;
    private String hintText = null;
    private int slideX = 0;
    private int bounceIdx = 6;
    private int frameCounter = 0;

    private int[] bounceTable = new int[] { 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 3, 2, 1, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Creates the screen bound to the given canvas.
     * @param gameCanvas the parent game canvas
     */
    public IntroScreen(GameCanvas gameCanvas) {
        canvas = gameCanvas;
    }

    /** Prepares the text in a single step. */
    public final boolean loadStep() {
        state = 10;
        initText();
        return true;
    }

    /** Initialises display position and loads text lines. */
    private boolean initText() {
        // The hint is kept as a string so drawBouncingHint can draw it one character at a time; it
        // has seven characters, which the bounce indexing relies on.
        hintText = "\u8bf7\u6309\u4efb\u610f\u952e\u7ee7\u7eed";
        // slideX holds the hint's pixel width here; drawBouncingHint subtracts half of it to
        // centre the hint.
        slideX = TextUtil.stringWidth("\u8bf7\u6309\u4efb\u610f\u952e\u7ee7\u7eed");
        loadLines();
        // The text clip starts at y=30 and leaves 45 pixels plus one line free at the bottom for
        // the hint; for example a 320-pixel screen with 16-pixel lines gives 320 - 45 - 16 = 259.
        clipHeight = Screen.height - 45 - TextUtil.lineHeight;
        textY = GameSettings.wideScreen ? Screen.centerY - 50 : 30;
        return true;
    }
    /** Wraps the paragraphs into display lines. */
    private void loadLines() {
        // Dropping the old vector before the gc request lets it be collected before the new one is
        // filled.
        lines = null;
        System.gc();
        lines = new Vector();
        for (int i = 0; i < paragraphs.length; i++) {
            TextUtil.wrapText(lines, paragraphs[i], Screen.width - 20, 0);
        }
    }

    /**
     * Leaves the screen on a key press once the text has been shown for a while.
     * @param action the key code
     */
    public final void onKeyPressed(int action) {
        switch (state) {
            case 0: break;
            case 5: break;
            case 10:
                // A press within the first 21 frames after reaching state 10 is ignored. Because
                // frameCounter wraps to 0 after 100000, this window opens again then.
                if (frameCounter > 20) {
                    canvas.switchScreen(3);
                }
                break;
        }
    }

    /** Ignores key releases. */
    public final void onKeyReleased(int action) {
    }

    /** Paints the story text and the key hint. */
    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Screen.width, Screen.height);
        g.setColor(16777215);
        g.setFont(TextUtil.font);
        g.setClip(0, 30, Screen.width, clipHeight);
        if (lines != null) {
            for (int i = 0; i < lines.size(); i++) {
                g.drawString((String) lines.elementAt(i), Screen.centerX, textY + i * TextUtil.lineHeight, 17);
            }
        }
        g.setClip(0, 0, Screen.width, Screen.height);
        drawBouncingHint(g);
    }

    /** Draws bouncing hint text prompting the user. */
    private void drawBouncingHint(Graphics g) {
        if (hintText != null) {
            g.setColor(16777215);
            for (int i = 0; i < hintText.length(); i++) {
                g.setFont(TextUtil.font);
                // Each character reads the table one slot behind its left neighbour, so the lift
                // travels along the text. bounceIdx never drops below 6, and i is at most 6 for
                // the seven-character hint, so the index stays at 0 or above. Anchor 33 is
                // HCENTER|BOTTOM.
                g.drawString(hintText.substring(i, i + 1), Screen.centerX + 8 + i * TextUtil.charWidth - (slideX >> 1),
                        Screen.height - 5 - bounceTable[bounceIdx - i], 33);
            }
        }
    }

    /** Advances the animation by one frame. */
    public final void update() {
        switch (state) {
            case 0:
                if (frameCounter > 0 && frameCounter % 10 == 0) {
                    wobble += 6;
                    if (wobble >= 18) { wobble = 0; frameCounter = 0; }
                }
                break;
            case 5:
                if (frameCounter > 2) {
                    slideX += 8;
                    if (slideX >= Screen.width) { frameCounter = 0; state = 8; }
                }
                break;
            case 8:
                if (frameCounter > 2 && initText()) { frameCounter = 0; state = 10; }
                break;
            case 10:
                // Cycles 6..19; the table lifts characters by 0 to 3 pixels.
                bounceIdx++;
                if (bounceIdx > bounceTable.length - 1) bounceIdx = 6;
                break;
        }
        frameCounter++;
        if (frameCounter > 100000) frameCounter = 0;
    }

    /** Releases text buffers. */
    public final void release() {
        lines = null;
        hintText = null;
    }

    /** Maps touches on the left and right soft key areas to their key codes. */
    public final void onPointerPressed(int x, int y) {
        // Bottom-left 44x25 area maps to the left soft key (-6), bottom-right to the right one
        // (-7). onKeyPressed ignores the code, so either leaves only in state 10.
        if (TextUtil.inRect(x, y, 0, Screen.height - 25, 44, Screen.height)) {
            onKeyPressed(-6);
        } else if (TextUtil.inRect(x, y, Screen.width - 44, Screen.height - 25, Screen.width, Screen.height)) {
            onKeyPressed(-7);
        }
    }
}
