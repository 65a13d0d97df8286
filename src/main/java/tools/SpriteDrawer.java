package tools;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws one cell of a sprite sheet made of equal w x h cells. It draws by frame index (cells
 * counted row by row) or by (col, row).
 * The clip is set to the cell while drawing, whatever clip an earlier sprite left, and restored
 * afterwards.
 */
public final class SpriteDrawer {

    /** Draws cell (col, row) of the w x h grid of img with its top-left corner at (x, y). */
    public static void drawCell(Graphics g, Image img, int col, int row, int w, int h, int x, int y) {
        if (img == null || col < 0 || row < 0) {
            return;
        }
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.setClip(x, y, w, h);
        // Shifts the sheet so the cell lands at (x, y): column 2 of 16-pixel cells moves it 32
        // pixels left.
        g.drawImage(img, x - col * w, y - row * h, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    /** Draws frame f of img, whose w x h frames are numbered row by row, at (x, y). */
    public static void drawFrame(Graphics g, Image img, int f, int w, int h, int x, int y) {
        // h is not checked; a non-positive h sets an empty clip and nothing shows.
        if (img == null || f < 0 || w <= 0) {
            return;
        }
        // At least one column, so an image narrower than w cannot divide by zero.
        int cols = Math.max(1, img.getWidth() / w);
        drawCell(g, img, f % cols, f / cols, w, h, x, y);
    }
}
