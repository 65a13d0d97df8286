/*
 * A pause-style menu drawn over a GameView: `state` 0 shows the seven item strip, 1 adds a
 * highlight box at `selection`, and 2 shows the screen of the chosen item. `handleKey` moves
 * between states: in state 1 keys change `selection` or confirm into state 2, and the -7 key in
 * state 2 returns to state 1. `update` advances per-frame animation and auto-pages skill text,
 * while `draw` renders whatever the current state and selection call for. The skill description
 * screen (item 1) and the help screen (item 5) share `lines`, `page`, `pageCount` and
 * `linesPerPage`; `showSkillText` and `loadHelpText` rebuild them on entry. `release` drops the
 * held references.
 */
package game;

import abcd.GameSettings;
import elements.InfoPanel;
import elements.SkillDetailPanel;
import tools.GameTexts;
import tools.KeyMapper;
import tools.Screen;
import tools.SpriteDrawer;
import tools.TextUtil;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SkillMenu {
    /**
     * Host view that supplies images, screen offsets, soft-button drawing and the game session.
     */
    public GameView view = null;
    /**
     * Created lazily on the first confirm of item 2 or item 3; both items share this one panel
     * until `release`.
     */
    public SkillDetailPanel detailPanel = null;
    private InfoPanel infoPanel = null;
    /**
     * 0 is the plain item list, 1 is the list with a highlight box, and 2 is the screen of the
     * selected item.
     */
    public int state = 0;

    /**
     * Menu item index from 0 to 6; in state 2 it also picks which screen is drawn and which key
     * handler runs.
     */
    public int selection = 0;

    /**
     * Row-major slot index in the skill grid, `row * columns + column`; only slots 0 and 1 have
     * descriptions.
     */
    public int cursor = 0;

    /**
     * Drives the auto-paging in `update`; it wraps to 0 once it passes 100000, which keeps the `%
     * 30` test in range.
     */
    public int frameCounter = 0;

    /**
     * Index of the last grid row, so the grid has rows 0 to 2, matching the three slot rows that
     * `draw` paints.
     */
    private int maxRow = 2;

    private int columns = 2;

    /**
     * Row of `cursor`; `moveCursor` keeps it in step so that `cursor / columns == row`.
     */
    private int row = 0;

    /**
     * Wrapped text lines for the skill or help screen; replaced as a whole by `showSkillText` or
     * `loadHelpText`.
     */
    private Vector lines = null;

    /**
     * Help screen tab from 0 to 3; tabs 0 to 2 show wrapped text, and tab 3 cycles a fixed set of
     * three pages.
     */
    private int infoTab = 0;

    /**
     * Set by `layoutText`, then passed to `InfoPanel.drawScreen` along with the wrapping and
     * paging values.
     */
    private int textX = 0;

    private int textY = 0;

    private int wrapWidth = 0;

    private int textHeight = 0;

    /**
     * 2 on the skill screen, otherwise `textHeight / lineHeight` as computed by `layoutText`.
     */
    private int linesPerPage = 0;

    private int pageCount = 1;
    private int page = 0;
    /**
     * Clip width of the skill text box; the text is wrapped 6 px narrower than this.
     */
    private int panelWidth = 160;

    /**
     * One title and body pair for each of grid slots 0 and 1; `showSkillText` concatenates the two
     * before wrapping.
     */
    private String[][] skillDescriptions = {new String[]{"\u72c2\u66b4\uff1a",
            "\u9632\u5fa1\u529b\u51cf\u5c1150%\uff0c\u653b\u51fb\u529b\u589e\u52a050%\uff0c\u72b6\u6001\u6301\u7eed\u65f6\u95f4\u4e3a10\u79d2\uff0c\u6d88\u801730\u70b9\u84dd\uff0c\u6280\u80fd\u51b7\u5374\u65f6\u95f410\u79d2\u3002"},
            new String[]{"\u8fde\u51fb\uff1a",
            "\u589e\u52a0100%\u653b\u51fb\u529b\uff0c\u72b6\u6001\u6301\u7eed\u65f6\u95f4\u4e3a10\u79d2\uff0c\u6d88\u801780\u70b9\u84dd\uff0c\u6280\u80fd\u51b7\u5374\u65f6\u95f410\u79d2\u3002"}};

    public SkillMenu(GameView view) {
        this.view = view;
        this.state = 0;
        this.selection = 0;
    }

    public final void update() {
        switch (this.state) {
            case 2:
                switch (this.selection) {
                    case 1:
                        // scroll the skill description to its next page every 30 frames
                        if (this.frameCounter > 5 && this.frameCounter % 30 == 0) {
                            this.page++;
                            // Wraps back to the first page, so with `pageCount` 3 the pages run 0,
                            // 1, 2, 0.
                            this.page = this.page > this.pageCount - 1 ? 0 : this.page;
                        }
                        break;
                    case 2:
                        if (this.detailPanel != null) {
                            this.detailPanel.tick();
                            break;
                        }
                        break;
                    case 3:
                        if (this.detailPanel != null) {
                            break;
                        }
                        break;
                    case 5:
                        if (this.infoPanel != null) {
                            this.infoPanel.tick();
                            break;
                        }
                        break;
                }
        }
        this.frameCounter++;
        if (this.frameCounter > 100000) {
            this.frameCounter = 0;
        }
    }

    public final void draw(Graphics graphics) {
        // Items are anchored 24 px left of screen centre and 40 px below the view offset, and
        // stacked 20 px apart.
        int x = Screen.centerX - 24;
        int y = this.view.offsetY + 40;
        switch (this.state) {
            case 0:
                drawMenu(graphics, x, y);
                return;
            case 1:
                // with dashFlag set, item 4 is hidden and the items below it move up one slot
                if (!GameSettings.dashFlag || this.selection < 4) {
                    graphics.setColor(16777062);
                    // The highlight is a 67x14 outline around a 66x13 fill, starting 2 px above
                    // the item row.
                    graphics.drawRect(x - 10, y + (this.selection * 20) - 2, 67, 14);
                    graphics.setColor(3342387);
                    graphics.fillRect(x - 9, y + (this.selection * 20) - 1, 66, 13);
                } else {
                    graphics.setColor(16777062);
                    graphics.drawRect(x - 10, y + ((this.selection - 1) * 20) - 2, 67, 14);
                    graphics.setColor(3342387);
                    graphics.fillRect(x - 9, y + ((this.selection - 1) * 20) - 1, 66, 13);
                }
                drawMenu(graphics, x, y);
                return;
            case 2:
                switch (this.selection) {
                    case 0:
                        return;
                    case 1:
                        TextUtil.drawTileMap(graphics, this.view.backpackTabTiles, this.view.images[2], 16, 16, this.view.offsetX, this.view.offsetY, 7);
                        // Frame 1 of the item strip serves as the title above the grid.
                        SpriteDrawer.drawFrame(graphics, this.view.images[13], 1, 48, 12, x, y - 12);
                        int col = 0;
                        // Paints the 2-column by 3-row slot grid, 24 px apart across and 22 px
                        // down, matching `columns` and `maxRow`.
                        while (col < 2) {
                            for (int slotRow = 0; slotRow < 3; slotRow++) {
                                graphics.drawImage(this.view.images[9], x + (col * 24), y + 2 + (slotRow * 22), 0);
                            }
                            col++;
                        }
                        SpriteDrawer.drawFrame(graphics, this.view.images[21], 0, 16, 16, x + 2, y + 4);
                        SpriteDrawer.drawFrame(graphics, this.view.images[21], 1, 16, 16, x + 2 + 24, y + 4);
                        // For example, `cursor` 3 gives column 1 and row 1, so the cursor box
                        // lands at x+24, y+24.
                        graphics.drawImage(this.view.images[7], x + ((this.cursor % this.columns) * 24), y + 2 + ((this.cursor / this.columns) * 22), 0);
                        if (this.lines != null && this.cursor < 2) {
                            graphics.setColor(16777215);
                            graphics.setFont(TextUtil.font);
                            int textLeft = this.view.offsetX + 12;
                            int textTop = y + 110;
                            // Clips to `linesPerPage` lines of text so that lines from other pages
                            // stay hidden.
                            graphics.setClip(textLeft, textTop, this.panelWidth, TextUtil.lineHeight * this.linesPerPage);
                            for (int line = 0; line < this.lines.size(); line++) {
                                graphics.drawString((String) this.lines.elementAt(line), textLeft, textTop + (line * TextUtil.lineHeight) - ((this.page * TextUtil.lineHeight) * this.linesPerPage), 20);
                            }
                            // Restores the full-screen clip so later drawing is not cut off.
                            graphics.setClip(0, 0, Screen.width, Screen.height);
                        }
                        this.view.drawRightButton(graphics);
                        return;
                    case 2:
                        if (this.detailPanel != null) {
                            this.detailPanel.drawMain(graphics);
                        }
                        this.view.drawLeftButton(graphics);
                        return;
                    case 3:
                        if (this.detailPanel != null) {
                            this.detailPanel.drawSub(graphics);
                        }
                        this.view.drawLeftButton(graphics);
                        return;
                    case 4:
                        graphics.setColor(13421772);
                        graphics.setFont(TextUtil.font);
                        // Shows the item label next to a toggle word: the audio on or off text, or
                        // a fixed text when `dashFlag` is set.
                        graphics.drawString(GameTexts.menuItems[1], Screen.centerX - 20, Screen.centerY - 30, 24);
                        if (!GameSettings.dashFlag) {
                            if (GameSettings.audioEnabled) {
                                graphics.drawString(GameTexts.toggleOptions[0], Screen.centerX + 35, Screen.centerY - 30, 20);
                            } else {
                                graphics.drawString(GameTexts.toggleOptions[1], Screen.centerX + 35, Screen.centerY - 30, 20);
                            }
                        } else {
                            graphics.drawString(GameTexts.toggleOptions[3], Screen.centerX + 35, Screen.centerY - 30, 20);
                        }
                        this.view.drawLeftButton(graphics);
                        return;
                    case 5:
                        if (this.infoPanel != null) {
                            this.infoPanel.drawScreen(graphics, this.infoTab, this.lines, this.textX, this.textY, this.wrapWidth, this.linesPerPage, this.page, this.view.session.hud.images[0], this.view.session.hud.images[2], this.view.images[19], this.view.session.hud.images[1], this.view.session.hud.images[3], this.view.images[22], this.view.session.hud.images[13], this.view.session.hud.images[4], this.view.session.hud.images[5]);
                        }
                        // blinking page indicator when there is more than one page
                        if ((this.pageCount > 1 || this.infoTab == 3) && GameScreen.iFrms % 10 != 0) {
                            SpriteDrawer.drawFrame(graphics, this.view.images[20], 6, 33, 20, 0, Screen.height - 20);
                        }
                        this.view.drawRightButton(graphics);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    private void drawMenu(Graphics graphics, int x, int y) {
        for (int item = 0; item < 7; item++) {
            // with dashFlag set, item 4 is hidden and the items below it move up one slot
            if (!GameSettings.dashFlag || item != 4) {
                // Items after the hidden one move up a slot, so with `dashFlag` set item 5 is
                // drawn at y+80.
                SpriteDrawer.drawFrame(graphics, this.view.images[13], item, 48, 12, x, y + ((GameSettings.dashFlag && item > 4 ? item - 1 : item) * 20));
            }
        }
        this.view.drawLeftButton(graphics);
    }

    public final void handleKey(int keyCode) {
        int key = KeyMapper.toGameKey(keyCode);
        switch (this.state) {
            case -7:
                this.state = 1;
                return;
            case 0:
            default:
                return;
            case 1:
                // -7 leaves the menu, -6 or -5 confirms the selection, and -2 and -1 step the
                // selection forward and back.
                switch (KeyMapper.toGameKey(key)) {
                    case -7:
                        this.state = 0;
                        this.selection = 0;
                        GameView.scene = 0;
                        return;
                    case -6:
                    case -5:
                        switch (this.selection) {
                            // Item 0 leaves the menu and resumes the stage, then resets
                            // `gamePhase` to 0.
                            case 0:
                                this.selection = 0;
                                this.state = 0;
                                GameView.scene = 0;
                                this.view.tab = 0;
                                this.view.idleTicks = 0;
                                this.view.session.stage.resume();
                                GameScreen.gamePhase = 0;
                                return;
                            case 1:
                                // The description for the slot under the cursor is loaded before
                                // entering the skill screen, so text is present right away.
                                showSkillText(this.cursor);
                                this.state = 2;
                                return;
                            case 2:
                                if (this.detailPanel == null) {
                                    this.detailPanel = new SkillDetailPanel(this);
                                }
                                this.state = 2;
                                return;
                            case 3:
                                if (this.detailPanel == null) {
                                    this.detailPanel = new SkillDetailPanel(this);
                                }
                                this.state = 2;
                                return;
                            case 4:
                                this.state = 2;
                                return;
                            case 5:
                                loadHelpText();
                                if (this.infoPanel == null) {
                                    this.infoPanel = new InfoPanel();
                                }
                                this.state = 2;
                                return;
                            case 6:
                                // Item 6 resets the menu and view state before switching the core
                                // to screen 3.
                                this.view.tab = 0;
                                this.view.idleTicks = 0;
                                this.state = 0;
                                this.selection = 0;
                                GameView.scene = 0;
                                this.view.core.switchScreen(3);
                                return;
                            default:
                                return;
                        }
                    case -4:
                    case -3:
                    default:
                        return;
                    case -2:
                        // Wraps from 6 to 0; with `dashFlag` set, a step from 3 to the hidden item
                        // 4 moves on to 5.
                        this.selection = ++this.selection > 6 ? 0 : this.selection;
                        if (!GameSettings.dashFlag || this.selection != 4) {
                            return;
                        }
                        this.selection = 5;
                        return;
                    case -1:
                        int previous = this.selection - 1;
                        // Wraps from 0 to 6; with `dashFlag` set, a step from 5 to 4 moves on to
                        // 3.
                        this.selection = previous < 0 ? 6 : previous;
                        if (!GameSettings.dashFlag || this.selection != 4) {
                            return;
                        }
                        this.selection = 3;
                        return;
                }
            case 2:
                switch (this.selection) {
                    case 0:
                        return;
                    case 1:
                        // Arrow keys move the grid cursor and reload its text; -7 returns to the
                        // list but keeps `cursor` and `row`.
                        moveCursor(key);
                        if (key == -7) {
                            this.state = 1;
                            return;
                        }
                        return;
                    case 2:
                        // `detailPanel` is dereferenced directly here; confirming item 2 or 3
                        // creates it before state 2 is entered.
                        this.detailPanel.handleMainKey(key);
                        return;
                    case 3:
                        this.detailPanel.handleSubKey(key);
                        return;
                    case 4:
                        switch (KeyMapper.toGameKey(key)) {
                            case -7:
                                this.state = 1;
                                return;
                            case -6:
                            case -5:
                                // While `dashFlag` is set the audio toggle does nothing, which
                                // matches the fixed text that `draw` shows.
                                if (GameSettings.dashFlag) {
                                    return;
                                }
                                GameSettings.audioEnabled = !GameSettings.audioEnabled;
                                // The flag still flips when there is no audio object; only the
                                // play or stop call is skipped.
                                if (GameSettings.audio == null) {
                                    return;
                                }
                                if (GameSettings.audioEnabled) {
                                    GameSettings.audio.play();
                                    return;
                                } else {
                                    GameSettings.audio.stop();
                                    return;
                                }
                            default:
                                return;
                        }
                    case 5:
                        handleInfoKey(key);
                        return;
                    default:
                        return;
                }
        }
    }

    private void handleInfoKey(int keyCode) {
        switch (KeyMapper.toGameKey(keyCode)) {
            case -7:
                // Resets the tab and paging so that the next visit starts on tab 0 with a fresh
                // page count.
                this.infoTab = 0;
                this.page = 0;
                this.pageCount = 1;
                this.state = 1;
                return;
            case -6:
            case -5:
                // Tabs 0 to 2 step through their wrapped pages; tab 3 steps through its three
                // fixed pages, 0 to 2.
                if (this.infoTab <= 2) {
                    this.page = ++this.page > this.pageCount - 1 ? 0 : this.page;
                    return;
                } else if (this.infoTab != 3) {
                    return;
                } else {
                    this.page = ++this.page > 2 ? 0 : this.page;
                    return;
                }
            case -4:
                // Steps to the next tab, wrapping from 3 to 0; tab 3 does not reload, so `lines`
                // and `pageCount` keep the values from the previous tab.
                this.infoTab = ++this.infoTab > 3 ? 0 : this.infoTab;
                this.page = 0;
                if (this.infoTab <= 2) {
                    this.pageCount = 1;
                    loadHelpText();
                    return;
                }
                return;
            case -3:
                // Steps to the previous tab, wrapping from 0 to 3, with the same reload rule as
                // the forward step.
                this.infoTab = --this.infoTab < 0 ? 3 : this.infoTab;
                this.page = 0;
                if (this.infoTab <= 2) {
                    this.pageCount = 1;
                    loadHelpText();
                    return;
                }
                return;
            case -2:
            case -1:
            default:
                return;
        }
    }

    private final void moveCursor(int keyCode) {
        switch (keyCode) {
            case -4:
                // Wraps within the current row; with `row` 1 (cursors 2 to 3), stepping past 3
                // gives 2.
                this.cursor = ++this.cursor > ((this.row + 1) * this.columns) - 1 ? this.row * this.columns : this.cursor;
                break;
            case -3:
                // For example, on row 0 stepping back from cursor 0 gives -1, which wraps to 1.
                this.cursor = --this.cursor < this.row * this.columns ? ((this.row + 1) * this.columns) - 1 : this.cursor;
                break;
            case -2:
                this.row++;
                // Moving down from the last row returns to row 0; for example, cursor 5 becomes 5
                // - 4 = 1.
                if (this.row > this.maxRow) {
                    this.row = 0;
                    this.cursor -= this.maxRow * this.columns;
                    break;
                } else {
                    this.cursor += this.columns;
                    break;
                }
            case -1:
                this.row--;
                // Moving up from row 0 jumps to row 2; for example, cursor 1 becomes 1 + 4 = 5.
                if (this.row < 0) {
                    this.row = this.maxRow;
                    this.cursor += this.maxRow * this.columns;
                    break;
                } else {
                    this.cursor -= this.columns;
                    break;
                }
            default:
                return;
        }
        // Runs after any of the four moves, but only slots 0 and 1 reload text; `draw` hides the
        // old lines for the other slots.
        showSkillText(this.cursor);
    }

    private void loadHelpText() {
        // Drops the old vector and requests collection before allocating the new one.
        this.lines = null;
        System.gc();
        this.lines = new Vector();
        // Recomputes the layout so that `linesPerPage` fits the full-screen help area rather than
        // the 2 lines used on the skill screen.
        layoutText(0);
        switch (this.infoTab) {
            case 0:
                // Tab 0 wraps every help text except the last two, tab 1 the second-to-last, and
                // tab 2 the last; any other tab leaves `lines` empty.
                for (int i = 0; i < GameTexts.helpTexts.length - 2; i++) {
                    TextUtil.wrapText(this.lines, GameTexts.helpTexts[i], this.wrapWidth, 0);
                }
                break;
            case 1:
                TextUtil.wrapText(this.lines, GameTexts.helpTexts[GameTexts.helpTexts.length - 2], this.wrapWidth, 0);
                break;
            case 2:
                TextUtil.wrapText(this.lines, GameTexts.helpTexts[GameTexts.helpTexts.length - 1], this.wrapWidth, 0);
                break;
        }
        // The page count comes from the wrapped line count and the lines that fit on one page.
        this.pageCount = TextUtil.pageCount(this.lines.size(), this.linesPerPage);
    }

    private static int divide(int dividend, int divisor) {
        return dividend / divisor;
    }

    private void layoutText(int mode) {
        this.textX = 10;
        // Text starts 10 px from the left and two line heights plus 7 px from the top, with 10 px
        // margins on each side.
        this.textY = (TextUtil.lineHeight * 2) + 7;
        this.wrapWidth = Screen.width - 20;
        // For example, a 320 px screen with 16 px lines gives 320 - 14 - 48 = 258 px, so mode 0
        // sets 16 lines per page.
        this.textHeight = (Screen.height - 14) - (TextUtil.lineHeight * 3);
        if (mode == 0) {
            this.linesPerPage = divide(this.textHeight, TextUtil.lineHeight);
        }
    }

    private void showSkillText(int index) {
        // Only slots 0 and 1 have descriptions; higher slots return at once and leave `lines` as
        // they were.
        if (index > 1) {
            return;
        }
        this.lines = null;
        System.gc();
        this.lines = new Vector();
        // Title and body are wrapped as one string to 154 px, the clip width minus 6.
        TextUtil.wrapText(this.lines, new StringBuffer().append(this.skillDescriptions[index][0]).append(this.skillDescriptions[index][1]).toString(), this.panelWidth - 6, 0);
        // Two lines per page, which `update` pages through every 30 frames starting from page 0.
        this.linesPerPage = 2;
        this.page = 0;
        this.pageCount = TextUtil.pageCount(this.lines.size(), this.linesPerPage);
    }

    public final void release() {
        // `draw` and `handleKey` dereference `view`, so this menu must not be used after release.
        this.view = null;
        this.detailPanel = null;
        this.infoPanel = null;
        System.gc();
    }
}
