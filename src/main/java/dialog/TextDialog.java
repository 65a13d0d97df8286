package dialog;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import tools.TextUtil;

// TextDialog renders multi-line text blocks with scrolling support.
// It word-wraps long lines and highlights character name prefixes
// (parsed up to the fullwidth colon) in a different color.

public final class TextDialog {
	private Font font = null;
	private String fullText = "";
	private int lineHeightPx = 0;
	private int charWidthPx = 0;
	private int fullTextLength = 0;
	private int drawX = 0;
	private int drawY = 0;
	private int maxCharsPerLine = 0;
	private int topIndex = 0;
	private int stage = 0;  // Dialog stage; open() sets it to 2
	private Vector wrappedLines = null;
	private int colonPos = 0;

	/**
	 * The font is fixed for the dialog's lifetime. charWidth and line height come from it in open.
	 */
	public TextDialog(Font font) {
		this.font = font;
	}

	// Opens the dialog with the given text and rendering parameters.
	// Word-wraps the text and prepares for scrolling display.
	public final synchronized void open(String text, int drawX, int drawY, int width, int unused1,
			int unused2) {
		reset();
		stage = 2;
		fullText = text;
		wrappedLines = null;
		wrappedLines = new Vector();
		TextUtil.wrapText(wrappedLines, fullText, width);
		this.drawX = drawX;
		this.drawY = drawY;
		// Width is measured on one CJK glyph. With a 12-pixel glyph and width 120, that
		// gives 10 characters per line.
		int charDim = font.charWidth('\u597d'); // 好
		charWidthPx = charDim;
		maxCharsPerLine = width / charDim;
		// Adds 2 pixels of spacing between lines.
		lineHeightPx = font.getHeight() + 2;
		fullTextLength = text.length();
	}

	// Draws the dialog lines. Returns true once the last page is visible.
	public final boolean draw(Graphics g, int color) {
		boolean done;
		switch (stage) {
		case 0:
		case 1:
		case 2:
			done = drawLines(g, color);
			break;
		default:
			done = false;
		}

		return done;
	}

	// Scrolls the text view by two lines.
	// Always returns false.
	public final synchronized boolean skip() {
		switch (stage) {
		case 2:
			if (wrappedLines != null && topIndex < wrappedLines.size()) {
				topIndex = topIndex + 2;
			}
			break;
		default:
			break;
		}
		return false;
	}

	// Renders the visible portion of the wrapped text lines.
	// The first line's character name prefix (up to colon) is
	// highlighted in a distinct color.
	private final synchronized boolean drawLines(Graphics g, int color) {
		g.setFont(font);
		g.setColor(color);
		if (wrappedLines != null) {
			// Exactly two lines are drawn per page.
			for (int i = 0; i < 2
					&& topIndex + i < wrappedLines.size(); i++) {
				String line = (String) wrappedLines.elementAt(topIndex + i);
				TextUtil.drawText(g, line, drawX, drawY + i * lineHeightPx, color);

				// The name highlight applies only when the very first wrapped line is on screen.
				// Its colon index is applied to fullText, which matches only while the first line
				// is an unmodified prefix of fullText.
				if (i + topIndex == 0) {
					colonPos = line.indexOf("\uff1a");
					if (colonPos != -1 && fullText != null) {
						TextUtil.drawHighlight(g, fullText, 16773510,
								TextUtil.highlightX, 0, colonPos,
								drawX, drawY + i * lineHeightPx);
					}
				}
			}

			// Done when the current page holds the last two lines or fewer. Five lines give true
			// at topIndex 4.
			if (topIndex >= wrappedLines.size()
					|| wrappedLines.size() - topIndex <= 2) {
				return true;
			}
		}

		return false;
	}

	// Resets text and layout state and triggers garbage collection.
	private void reset() {
		fullText = "";
		lineHeightPx = 0;
		charWidthPx = 0;
		fullTextLength = 0;
		drawX = 0;
		drawY = 0;
		maxCharsPerLine = 0;
		topIndex = 0;
		System.gc();
	}
}
