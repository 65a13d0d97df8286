package tools;

import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static text, number and image helpers. All fields are set in the static initializer, because
 * they are read from other classes' field and static initializers.
 * Text may carry {@code <...>} markup: the enclosed part is drawn in {@link #HIGHLIGHT}.
 */
public final class TextUtil {
    /** Colour of {@code <...>} marked text, of help headers and of the speaker name. */
    public static final int HIGHLIGHT = 0xFFF186;

    public static final Font font;
    /** Pitch of one text line: the font height plus 2 pixels above and below. */
    public static final int lineHeight;
    public static final int fontHeight;
    /** Width of one CJK glyph. */
    public static final int charWidth;
    /** Horizontal offset added to a highlighted substring (drawHighlight). */
    public static final int highlightX;

    private static final Random rnd = new Random();

    static {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fontHeight = font.getHeight();
        // With a 16-pixel font a line is 20 pixels high.
        lineHeight = fontHeight + 4;
        charWidth = font.charWidth('\u597d'); // 好
        highlightX = 0;
    }

    /** Loads an image; returns null instead of throwing when it is missing or cannot be decoded. */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Throwable e) {
            return null;
        }
    }

    /** Random int in [min, max], both inclusive. */
    public static int randomInt(int min, int max) {
        // An empty or reversed range gives min. (3, 5) draws nextInt(3), giving 3, 4 or 5.
        return max <= min ? min : min + rnd.nextInt(max - min + 1);
    }

    /** State (LevelData.kind) of mission record n in GameScreen.mission; 0 when there is none. */
    public static int categoryOf(int n) {
        elements.SceneLoader2 table = game.GameScreen.mission;
        if (table == null || table.records == null) {
            return 0;
        }
        // Records are keyed by the decimal string of n.
        elements.LevelData rec = (elements.LevelData) table.records.get(Integer.toString(n));
        return rec == null ? 0 : rec.kind;
    }

    /** Pixel width of s in {@link #font}. */
    public static int stringWidth(String s) {
        return s == null ? 0 : font.stringWidth(s);
    }

    /** Pixel width of s without its {@code <} and {@code >} markup characters. */
    public static int measureText(String s) {
        return stringWidth(stripMarkup(s));
    }

    /** Number of decimal digits of n (1 for 0; the sign is not counted). */
    public static int digitCount(int n) {
        int d = 1;
        // Division rounds towards zero, so -123 gives 3 as well.
        while ((n /= 10) != 0) {
            d++;
        }
        return d;
    }

    /** Number of pages of perPage lines needed for the given lines; at least 1. */
    public static int pageCount(int lines, int perPage) {
        // 11 lines at 5 per page give 3 pages; 0 lines still give 1.
        return perPage <= 0 || lines <= perPage ? 1 : (lines + perPage - 1) / perPage;
    }

    /**
     * Appends s to out as lines at most width pixels wide, breaking at any character and at '\n'.
     * out is not cleared. maxLines &gt; 0 stops after that many lines; width &lt;= 0 means no wrapping.
     */
    public static void wrapText(Vector out, String s, int width, int maxLines) {
        if (s == null) {
            return;
        }
        int len = s.length(), start = 0, w = 0, n = 0;
        for (int i = 0; i <= len; i++) {
            // The end of the text counts as a '\n', so the last line is flushed.
            char c = i < len ? s.charAt(i) : '\n';
            if (c == '\n') {
                // A real '\n' always ends a line, even an empty one. The final pseudo '\n' adds a
                // line only if text is left or s is empty: "ab\n" gives just "ab", "" gives one
                // empty line.
                if (i < len || start < len || len == 0) {
                    out.addElement(s.substring(start, i));
                    // n is at least 1 here, so maxLines 0 never stops the loop.
                    if (++n == maxLines) {
                        return;
                    }
                }
                start = i + 1;
                w = 0;
            } else {
                int cw = font.charWidth(c);
                // i > start puts at least one character on each line, even one wider than width.
                if (width > 0 && w + cw > width && i > start) {
                    out.addElement(s.substring(start, i));
                    if (++n == maxLines) {
                        return;
                    }
                    start = i;
                    w = 0;
                }
                w += cw;
            }
        }
    }

    /** Same as the four-argument form with no line limit. */
    public static void wrapText(Vector out, String s, int width) { wrapText(out, s, width, 0); }

    /**
     * Draws lines [page*perPage, page*perPage+perPage) at (x, y + k*lineHeight) in color.
     * Mode 1 draws header lines (starting with '「') in {@link #HIGHLIGHT}.
     */
    public static void drawLines(Graphics g, Vector lines, int x, int y, int perPage, int page, int mode, int color) {
        g.setFont(font);
        // A page past the end draws nothing.
        for (int k = 0, i = page * perPage; k < perPage && i < lines.size(); k++, i++) {
            String s = (String) lines.elementAt(i);
            g.setColor(mode == 1 && s.startsWith("\u300c") ? HIGHLIGHT : color);
            g.drawString(s, x, y + k * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** True when (px, py) lies in the rectangle with corners (x1, y1) and (x2, y2), edges included. */
    public static boolean inRect(int px, int py, int x1, int y1, int x2, int y2) {
        return px >= x1 && px <= x2 && py >= y1 && py <= y2;
    }

    /**
     * Draws value with digit frames 0-9 of a sheet of w x h frames, one digit every w+1 pixels.
     * Mode 1: first digit at x. Mode 2: last digit at x. Larger modes: last digit at x, zero-padded
     * to that many digits.
     */
    public static void drawDigits(Graphics g, Image img, int w, int h, int x, int y, int value, int mode) {
        // Mode 3 or more is also the digit count; modes 1 and 2 pad to nothing. Value 7 in mode 3
        // draws "007" ending at x.
        drawDigits(g, img, x, y, w, h, mode > 2 ? mode : 1, value, mode);
    }

    /** Same as the 8-argument form with mode 2 (last digit at x). */
    public static void drawDigits(Graphics g, Image img, int w, int h, int x, int y, int value) {
        drawDigits(g, img, x, y, w, h, 1, value, 2);
    }

    /** Draws value zero-padded to nDigits; note position before size. Mode 1 aligns left, else right. */
    public static void drawDigits(Graphics g, Image img, int x, int y, int w, int h, int nDigits, int value, int mode) {
        // Negative values are drawn as 0.
        String s = Integer.toString(value < 0 ? 0 : value);
        while (s.length() < nDigits) {
            s = "0" + s;
        }
        int n = s.length();
        if (mode != 1) {
            // Right-aligns by starting n-1 steps left: 3 digits of width 8 start at x - 18.
            x -= (n - 1) * (w + 1);
        }
        for (int i = 0; i < n; i++) {
            // The digit character minus '0' is its frame number.
            SpriteDrawer.drawFrame(g, img, s.charAt(i) - '0', w, h, x + i * (w + 1), y);
        }
    }

    /**
     * Fills the map layout: cell value t &gt; 0 draws tile t-1 of a sheet of tw x th tiles, cols per
     * row, at (x + c*tw, y + r*th); 0 leaves the cell empty.
     */
    public static void drawTileMap(Graphics g, byte[][] map, Image sheet, int tw, int th, int x, int y, int cols) {
        for (int r = 0; r < map.length; r++) {
            for (int c = 0; c < map[r].length; c++) {
                // & 0xFF reads the byte unsigned, so 128 to 255 are tiles 127 to 254; 0 becomes -1
                // and is skipped.
                int t = (map[r][c] & 0xFF) - 1;
                if (t >= 0) {
                    SpriteDrawer.drawCell(g, sheet, t % cols, t / cols, tw, th, x + c * tw, y + r * th);
                }
            }
        }
    }

    /**
     * Draws s at (x, y) in the current font. p is used as the anchor when it is a valid text anchor
     * (0, 17, 20, ...); any other p is a colour and the text is anchored TOP|LEFT.
     */
    public static void drawText(Graphics g, String s, int x, int y, int p) {
        int h = p & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        int v = p & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE);
        // A valid anchor has exactly one of HCENTER 1, LEFT 4, RIGHT 8 and one of TOP 16, BOTTOM
        // 32, BASELINE 64 (VCENTER is not a text anchor). So 17 is TOP|HCENTER and 0x92918c a
        // colour. p 0 is read as an anchor, so black cannot be set through p.
        boolean anchor = p == 0 || ((p & ~(h | v)) == 0 && (h == 1 || h == 4 || h == 8) && (v == 16 || v == 32 || v == 64));
        if (!anchor) {
            g.setColor(p);
        }
        // p 0 draws TOP|LEFT in the current colour.
        drawMarkup(g, s, x, y, anchor && p != 0 ? p : Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws s centred on cx in a lineHeight-high box at y: fill colour, an outer border and an inner
     * edge line, then the text in color. padX and padY widen the box on each side.
     */
    public static void drawFramedText(Graphics g, String s, int cx, int y, int border, int edge, int fill, int color, int padX, int padY) {
        // 14 pixels of margin, 7 on each side of the text.
        int w = measureText(s) + 14 + 2 * padX, h = lineHeight + 2 * padY;
        int bx = cx - (w >> 1), by = y - padY;
        g.setColor(fill);
        g.fillRect(bx, by, w, h);
        g.setColor(border);
        // drawRect covers width + 1 pixels, hence w-1 and h-1 to stay inside the fill.
        g.drawRect(bx, by, w - 1, h - 1);
        g.setColor(edge);
        g.drawRect(bx + 1, by + 1, w - 3, h - 3);
        g.setFont(font);
        g.setColor(color);
        // Centres the font in the line: (lineHeight - fontHeight) / 2 is 2.
        drawMarkup(g, s, cx, y + ((lineHeight - fontHeight) >> 1), Graphics.TOP | Graphics.HCENTER);
    }

    /** Redraws s[start, end) in color where it sits inside s drawn TOP|LEFT at (x, y), shifted by dx. */
    public static void drawHighlight(Graphics g, String s, int color, int dx, int start, int end, int x, int y) {
        // end is clamped to the string; a negative start or an empty range draws nothing.
        end = Math.min(end, s.length());
        if (start < 0 || start >= end) {
            return;
        }
        int old = g.getColor();
        g.setColor(color);
        // Starts at the pixel width of the text before start, as the full string drew it.
        g.drawSubstring(s, start, end - start, x + dx + g.getFont().substringWidth(s, 0, start), y, Graphics.TOP | Graphics.LEFT);
        g.setColor(old);
    }

    /** Small filled triangle in the current colour centred vertically on y; dir 0 points left, 1 right. */
    public static void drawArrow(Graphics g, int x, int y, int dir) {
        if (dir == 0) {
            g.fillTriangle(x - 2, y, x + 1, y - 3, x + 1, y + 3);
        } else {
            g.fillTriangle(x + 2, y, x - 1, y - 3, x - 1, y + 3);
        }
    }

    /** Draws cell f (counted row by row) of a sheet of w x h cells, moved down by row rows, at (x, y). */
    public static void drawImagePart(Graphics g, Image img, int w, int h, int x, int y, int f, int row) {
        if (img == null || f < 0 || w <= 0) {
            return;
        }
        int cols = Math.max(1, img.getWidth() / w);
        // row adds whole cell rows below the frame's own row.
        SpriteDrawer.drawCell(g, img, f % cols, f / cols + row, w, h, x, y);
    }

    /** s without its '&lt;' and '&gt;' markup characters. */
    private static String stripMarkup(String s) {
        // Strings without markup are returned as they are, without a copy.
        if (s == null || (s.indexOf('<') < 0 && s.indexOf('>') < 0)) {
            return s;
        }
        StringBuffer b = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '<' && c != '>') {
                b.append(c);
            }
        }
        return b.toString();
    }

    /** Draws s like drawString, with {@code <...>} parts in {@link #HIGHLIGHT} and the rest in the current colour. */
    private static void drawMarkup(Graphics g, String s, int x, int y, int anchor) {
        if (s == null) {
            return;
        }
        if (s.indexOf('<') < 0) {
            g.drawString(s, x, y, anchor);
            return;
        }
        Font f = g.getFont();
        int w = f.stringWidth(stripMarkup(s));
        if ((anchor & Graphics.HCENTER) != 0) {
            // The start is worked out from the width without markup, because the pieces are drawn
            // LEFT-anchored one after another.
            x -= w >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        int v = anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE);
        int base = g.getColor();
        boolean marked = false;
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            // The end counts as a '<', so the last piece is drawn.
            char c = i < s.length() ? s.charAt(i) : '<';
            if (c == '<' || c == '>') {
                String part = s.substring(start, i);
                g.setColor(marked ? HIGHLIGHT : base);
                g.drawString(part, x, y, v | Graphics.LEFT);
                x += f.stringWidth(part);
                // '<' turns highlighting on and '>' off; nested marks are not counted.
                marked = c == '<';
                start = i + 1;
            }
        }
        // The caller's colour is restored after the highlighted pieces.
        g.setColor(base);
    }
}
