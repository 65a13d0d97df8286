/*
 * Runs an in-game shop screen with a buy tab, which lists a fixed price table, and a sell tab,
 * which lists the player's filled inventory slots. The game loop calls update each frame to
 * advance message timers, the sideways scrolling of long names and the paging of the description,
 * and calls paint to draw the layout chosen by mode and tab. Key presses drive every change: mode
 * 0 chooses a tab, and mode 1 browses a list and steps through state codes for confirmation,
 * quantity choice and timed results. Buying takes money from Player.money and adds to the session
 * inventory. Selling removes items, clears any matching equip slot and pays half the listed price.
 * setup must run, through init or loadStep, before painting, because it builds the item table and
 * the layout.
 */
package game;

import abcd.GameCanvas;
import abcd.GameSettings;
import dialog.DialogScreen;
import elements.Player;
import tools.GameTexts;
import tools.KeyMapper;
import tools.Screen;
import tools.SpriteDrawer;
import tools.TextUtil;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Screen state is kept in instance fields that the key handlers change and the paint methods read,
 * so every draw reflects the last key handled.
 */
public final class ShopScreen extends ui.Screen {

    /**
     * Counts frames for the blink and bob effects and for description paging; onKeyPressed and
     * resetState set it back to 0, which also restarts the key debounce.
     */
    public int frameCount = 0;
    /**
     * Frames spent in the current timed message; compared against 9 in the draw methods and 18 in
     * update.
     */
    private int progress = 0;
    /**
     * Number of description pages, where each page holds linesPerPage wrapped lines.
     */
    public int pageCount = 1;
    /**
     * Page of the description currently shown; update cycles it every 20 frames when there is more
     * than one page.
     */
    public int pageIndex = 0;
    public GameScreen owner = null;
    /**
     * Wrapped lines of the description text, filled by buildDescription.
     */
    public Vector lines = null;
    public String text = null;
    /**
     * Index of the chosen row in the whole list: the prices row on the buy tab, or the filled-slot
     * rank on the sell tab.
     */
    private int selectedIndex = 0;
    /**
     * Row of the cursor within the visible window, from 0 to visibleRows - 1.
     */
    private int cursorRow = 0;
    /**
     * List index shown in the top visible row.
     */
    private int firstRow = 0;
    /**
     * 0 while choosing between the tabs, 1 while browsing the chosen tab's list.
     */
    private int mode = 0;
    /**
     * 0 is the buy tab and 1 is the sell tab.
     */
    private int tab = 0;
    private int tabX = 0, tabY = 0, iconX = 0, iconY = 0;
    private int listX = 0, listY = 0, visibleRows = 0;
    private int rowHeight = 0, textBaseline = 0, topOffset = 0;
    private int linesPerPage = 0;
    /**
     * Width of the description text area; the text is wrapped to 8 pixels less than this.
     */
    private int textWidth = 0;
    // 0 idle, 1..6 buying, 10..16 selling
    private int state = 0;
    /**
     * Unit sell price set when a sale is confirmed in state 10; states 11 and 15 later multiply it
     * by the quantity sold, and state 16 shows it.
     */
    private int reward = 0;
    /**
     * Number of items to sell; it stays between 1 and the stack size while in state 15.
     */
    private int quantity = 0;
    /**
     * Width of the list clip on small screens; a name wider than this scrolls sideways.
     */
    private int clipWidth = 104;
    /**
     * Set when the cursor is in the top half of the list, so the quantity prompt is drawn below
     * the centre instead of above it.
     */
    private boolean promptBelow = false;
    /**
     * True when the selected name is wider than clipWidth, which turns on the scrolling in update.
     */
    private boolean overflowing = false;
    /**
     * Current leftward shift of the selected name in pixels.
     */
    private int scrollPixels = 0;
    /**
     * How many pixels the selected name exceeds clipWidth; scrolling runs to this plus 20 pixels
     * before starting over.
     */
    private int overflowWidth = 0;
    // {item id, price}
    private int[][] prices = {
        {10, GameScreen.catalog.prices[0]}, {11, GameScreen.catalog.prices[1]},
        {12, GameScreen.catalog.prices[2]}, {13, GameScreen.catalog.prices[3]}, {30, GameScreen.catalog.prices[15]}, {31, GameScreen.catalog.prices[16]},
        {32, GameScreen.catalog.prices[17]}, {33, GameScreen.catalog.prices[18]}, {60, GameScreen.catalog.prices[30]}, {61, GameScreen.catalog.prices[31]}, {62, GameScreen.catalog.prices[32]}, {63, GameScreen.catalog.prices[33]},
        {64, GameScreen.catalog.prices[34]}
    };
    /**
     * One {name, description} pair per prices row in the same order; built by buildItems.
     */
    private String[][] items = null;

    /**
     * Only the GameScreen is kept; its session supplies the images, the inventory and the soft-key
     * drawing used throughout.
     */
    public ShopScreen(GameCanvas game, GameScreen gameCtrl) {
        this.owner = gameCtrl;
    }

    public final void init() {
        setup();
    }

    /**
     * Loads in steps driven by the inherited iPercent counter: setup runs when the counter reaches
     * 4, and loading reports done at 7, where the counter stops increasing.
     */
    public final boolean loadStep() {
        switch (iPercent) {
            case 4:
                setup();
                break;
            case 7:
                return true;
        }
        iPercent++;
        return false;
    }

    public final void update() {
        // The name moves one pixel per frame and then snaps back. For example, with overflowWidth
        // 30, scrollPixels counts 1 to 50 and then returns to 0.
        if (overflowing) {
            scrollPixels = (++scrollPixels > overflowWidth + 20) ? 0 : scrollPixels;
        } else {
            scrollPixels = 0;
        }
        // Pages change only once more than 5 frames have passed since the last key or reset, so a
        // fresh description holds its first page for a moment.
        if (pageCount > 1 && frameCount > 5 && frameCount % 20 == 0) {
            pageIndex = (++pageIndex > pageCount - 1) ? 0 : pageIndex;
        }
        // Keeps the counter bounded; the modulo effects only blink or jump once at the wrap.
        if (++frameCount > 100000) {
            frameCount = 0;
        }
        // Messages are timed: 4 and 12 turn into their result at progress 9 (in the draw
        // methods), and every message returns to the list after 18 frames.
        if ((state == 2 || state == 4 || state == 6 || state == 12 || state == 13 || state == 16) && ++progress > 18) {
            resetState();
        }
    }

    /**
     * Mode 0 shows only the tabs and the list. Mode 1 adds the cursor, the description and the
     * active tab's message box on top.
     */
    public final void paint(Graphics g) {
        g.setColor(0x92918c);
        g.fillRect(0, 0, Screen.width, Screen.height);
        switch (mode) {
            case 0:
                if (tab == 0) {
                    drawItemList(g);
                } else if (tab == 1) {
                    drawSellList(g);
                }
                break;
            case 1:
                if (tab == 0) {
                    drawItemList(g);
                    drawScrollArrows(g);
                    drawDescription(g);
                    drawBuyMessage(g);
                } else if (tab == 1) {
                    drawSellList(g);
                    drawScrollArrows(g);
                    drawDescription(g);
                    drawSellMessage(g);
                }
                break;
        }
        owner.session.drawLeftButton(g);
    }

    private final void drawScrollArrows(Graphics g) {
        // Hides the cursor image on one frame in every 30, which makes it blink.
        if (frameCount % 30 != 0) {
            g.drawImage(owner.session.images[5], listX - 20, listY + (cursorRow * rowHeight) + 3, 0);
        }
        // The up and down arrows show only while idle, and move by one pixel on alternate frames.
        // Their spacing uses 26, which is the same as rowHeight.
        if (state == 0) {
            SpriteDrawer.drawFrame(g, owner.session.images[6], 0, 7, 7, Screen.width - 27, listY - frameCount % 2);
            SpriteDrawer.drawFrame(g, owner.session.images[6], 1, 7, 7, Screen.width - 27, (listY + visibleRows * 26) + frameCount % 2);
        }
    }

    private final void drawDescription(Graphics g) {
        // The description is hidden while the purchase-success, sold or gold-gained messages show.
        if (state != 4 && state != 12 && state != 16) {
            SpriteDrawer.drawCell(g, owner.session.images[13], 0, 0, 24, 24, iconX, iconY + 6);
            g.setColor(0xffffff);
            g.setFont(TextUtil.font);
            if (lines != null) {
                g.setClip(iconX + 26, iconY, textWidth - 2, TextUtil.lineHeight * linesPerPage);
                for (int i = 0; i < lines.size(); i++) {
                    g.drawString((String) lines.elementAt(i), iconX + 26, iconY + i * TextUtil.lineHeight - pageIndex * TextUtil.lineHeight * linesPerPage, 0x14);
                }
                g.setClip(0, 0, Screen.width, Screen.height);
                return;
            }
        }
    }

    private final void drawSellMessage(Graphics g) {
        // Each state code selects its own text. State 15 draws its own prompt and returns early,
        // and states outside 10 to 16 draw nothing.
        String info = "";
        if (state == 10) {
            info = "是否出售";
        } else if (state > 10 && state < 15) {
            if (state == 11) {
                info = "已装备 是否出售";
            } else if (state == 12) {
                info = "出售成功";
                // Switches the sold message over to the gold amount halfway through its timer, and
                // restarts progress so the amount gets its own full timer.
                if (progress == 9) {
                    progress = 0;
                    state = 16;
                }
            } else if (state == 13) {
                info = "任务物品 无法交易";
            }
        } else if (state == 15) {
            // Half the width of three digits; the arrows sit just outside this half-width on each
            // side of the centre.
            int offset = TextUtil.stringWidth("888") >> 1;
            if (promptBelow) {
                TextUtil.drawFramedText(g, "请选择数量", Screen.centerX, Screen.centerY + 30, 0x92918c, 0xffffae, 0, -1, 0, 0);
                drawQuantitySelector(g, offset, Screen.centerY + 30);
                return;
            } else {
                TextUtil.drawFramedText(g, "请选择数量", Screen.centerX, Screen.centerY - 70, 0x92918c, 0xffffae, 0, -1, 0, 0);
                drawQuantitySelector(g, offset, Screen.centerY - 70);
                return;
            }
        } else if (state == 16) {
            // Shows twice the reward when the third equip slot holds item 65, and the plain reward
            // otherwise.
            info = (Player.equipSlots[2] == 65) ? ("获得 " + (reward * 2) + "金") : ("获得 " + reward + "金");
        } else {
            return;
        }
        TextUtil.drawFramedText(g, info, Screen.centerX, Screen.centerY, 0x92918c, 0xffffae, 0, -1, 0, 0);
    }

    /**
     * Draws a dark box under the prompt with the current quantity in its centre and a blinking
     * arrow on each side.
     */
    private final void drawQuantitySelector(Graphics g, int arrowOffset, int y) {
        int boxY = y + TextUtil.lineHeight + 1;
        int promptWidth = TextUtil.stringWidth("请选择数量");
        g.setColor(0);
        // The box is 14 pixels wider than the prompt text, with 7 pixels on each side.
        g.fillRect(Screen.centerX - ((promptWidth >> 1) + 7), boxY, promptWidth + 14, TextUtil.lineHeight);
        g.setColor(0xe2b964);
        TextUtil.drawArrow(g, Screen.centerX - arrowOffset - 4 + frameCount % 2, boxY + (TextUtil.fontHeight >> 1), 0);
        TextUtil.drawArrow(g, Screen.centerX + arrowOffset + 4 + frameCount % 2, boxY + (TextUtil.fontHeight >> 1), 1);
        g.setColor(0xffffff);
        g.drawString(quantity + "", Screen.centerX, boxY, 0x11);
    }

    private final void drawBuyMessage(Graphics g) {
        String info = "";
        if (state == 1) {
            info = "是否购买";
        } else if (state > 1 && state <= 5) {
            switch (state) {
                default:
                    info = "";
                    break;
                case 2:
                    info = "金额不足";
                    break;
                case 4:
                    info = "购买成功";
                    // Like the sell side, the purchase message turns into the obtained-item
                    // message at progress 9 and restarts progress.
                    if (progress == 9) {
                        progress = 0;
                        state = 6;
                    }
                    break;
            }
        } else if (state == 6) {
            // Uses the bought row's name, which is still selected because buying does not move the
            // cursor.
            info = "获得" + items[selectedIndex][0];
        } else {
            return;
        }
        TextUtil.drawFramedText(g, info, Screen.centerX, Screen.centerY, 0x92918c, 0xffffae, 0, -1, 0, 0);
    }

    private final void drawItemList(Graphics g) {
        // The tabs and the buy list are drawn only while DialogScreen.checkPassed1() returns
        // false.
        if (!DialogScreen.checkPassed1()) {
            // The same sprite sheet serves both tabs; drawSellList uses the other of the two
            // frames for each tab, which marks the active tab.
            SpriteDrawer.drawCell(g, owner.session.images[4], 0, 4, 26, 16, tabX, tabY);
            SpriteDrawer.drawCell(g, owner.session.images[4], 1, 5, 26, 16, tabX, tabY + 36);
            if (!GameSettings.wideScreen) {
                g.setClip(listX, listY, clipWidth, 118);
            }
            for (int i = 0; i < visibleRows; i++) {
                g.setFont(TextUtil.font);
                // j is the list index for this row. Only the selected row takes the scroll offset,
                // so only its long name moves.
                int j = i + firstRow;
                g.setColor(0xffffff);
                g.drawString(items[j][0], selectedIndex == i + firstRow ? (listX - scrollPixels) : listX, listY + i * rowHeight + textBaseline, 0);
            }
            if (!GameSettings.wideScreen) {
                g.setClip(0, 0, Screen.width, Screen.height);
            }
        }
    }

    private final void drawSellList(Graphics g) {
        SpriteDrawer.drawCell(g, owner.session.images[4], 1, 4, 26, 16, tabX, tabY);
        SpriteDrawer.drawCell(g, owner.session.images[4], 0, 5, 26, 16, tabX, tabY + 36);
        g.setFont(TextUtil.font);
        if (!GameSettings.wideScreen) {
            g.setClip(listX, listY, clipWidth, 118);
        }
        // The loop also stops at the inventory count, so a short inventory leaves empty rows
        // instead of repeating slots.
        for (int i = 0; i < visibleRows && i + firstRow < owner.session.inventory.count; i++) {
            g.setColor(0xffffff);
            g.drawString(sellName(i + firstRow), selectedIndex == i + firstRow ? (listX - scrollPixels) : listX, listY + i * rowHeight + textBaseline, 0);
        }
        if (!GameSettings.wideScreen) {
            g.setClip(0, 0, Screen.width, Screen.height);
        }
    }

    // The sell list shows the inventory's filled slots in slot order; row n is the n-th filled slot.
    private int slotOf(int row) {
        // The post-decrement counts down one per filled slot. For example, with filled slots 2 and
        // 5, row 1 skips slot 2 (row becomes 0) and returns 5. A row past the last filled slot
        // gives slot 0.
        for (int i = 0; i < owner.session.inventory.slots.length; i++) {
            if (owner.session.inventory.slots[i][0] != -1 && row-- == 0) {
                return i;
            }
        }
        return 0;
    }

    private String sellName(int row) {
        int[] slot = owner.session.inventory.slots[slotOf(row)];
        // Label is the catalog name and the stack count, for example "name x3".
        return GameScreen.catalog.itemName(slot[0]) + " x" + slot[1];
    }

    /**
     * Returns half the price from the first prices row with this id, using integer division, so 75
     * gives 37. Ids not in the table give 0, which the sell logic treats as a quest item.
     */
    private int sellPrice(int itemId) {
        for (int i = 0; i < prices.length; i++) {
            if (prices[i][0] == itemId) {
                return prices[i][1] / 2;
            }
        }
        return 0;
    }

    private boolean isEquipped() {
        // The item counts as equipped when its id matches any of the three equip slots.
        return Player.equipSlots[0] == owner.session.inventory.slots[slotOf(selectedIndex)][0] || Player.equipSlots[1] == owner.session.inventory.slots[slotOf(selectedIndex)][0] || Player.equipSlots[2] == owner.session.inventory.slots[slotOf(selectedIndex)][0];
    }

    public final void onKeyPressed(int keyCode) {
        int key = KeyMapper.toGameKey(keyCode);
        // Keys are ignored while the purchase-success, sold or gold-gained messages run, so those
        // always finish on their timer.
        if (state != 4 && state != 12 && state != 16) {
            // Debounce: a key within 4 frames of the last accepted key or reset is dropped.
            if (frameCount < 4) {
                return;
            }
            frameCount = 0;
            // Any accepted key stops the name scrolling; the moves in moveCursor turn it on again
            // for the new selection.
            overflowing = false;
            scrollPixels = 0;
            switch (mode) {
                case 0:
                    handleTabKeys(key);
                    break;
                case 1:
                    if (state == 0) {
                        handleListKeys(key);
                    } else if (state == 1) {
                        handleBuyKeys(key);
                    } else if (state == 10) {
                        // Both values are read before any change, so a later removal cannot shift
                        // which slot they describe.
                        int itemId = owner.session.inventory.slots[slotOf(selectedIndex)][0];
                        int stackCount = owner.session.inventory.slots[slotOf(selectedIndex)][1];
                        if (key != -5 && key != -6) {
                            if (key == -7) {
                                resetState();
                                return;
                            }
                            return;
                        }
                        // An item pays half its shop price each; items the shop does not sell
                        // are quest items and cannot be traded.
                        if ((reward = sellPrice(itemId)) == 0) {
                            state = 13;
                            return;
                        }
                        // A single item is sold at once unless it is equipped, which first goes to
                        // state 11 for confirmation.
                        if (stackCount == 1) {
                            if (isEquipped()) {
                                state = 11;
                                return;
                            } else if (owner.session.inventory.remove(itemId, stackCount)) {
                                this.quantity = 1;
                                reward *= this.quantity;
                                Player.addMoney(reward);
                                state = 12;
                                // After a sale the list returns to the top, because removing a
                                // slot shifts the ranks that slotOf maps.
                                selectedIndex = 0;
                                cursorRow = 0;
                                firstRow = 0;
                            }
                        } else {
                            // A stack opens the quantity selector starting at the full stack, and
                            // an equipped stack is confirmed in state 11 first.
                            promptBelow = (cursorRow <= visibleRows >> 1);
                            this.quantity = stackCount;
                            if (isEquipped()) {
                                state = 11;
                            } else {
                                state = 15;
                            }
                        }
                    } else if (state == 11) {
                        if ((key != -5 && key != -6)) {
                            if (key == -7) {
                                resetState();
                                return;
                            }
                            return;
                        } else {
                            // reward still holds the unit price from state 10, since state 11 is
                            // only entered from there.
                            int itemId = owner.session.inventory.slots[slotOf(selectedIndex)][0];
                            int count = owner.session.inventory.slots[slotOf(selectedIndex)][1];
                            // An equipped stack continues to the quantity selector instead of
                            // being sold whole.
                            if (count > 1) {
                                state = 15;
                                return;
                            } else if (owner.session.inventory.remove(itemId, 1)) {
                                // Only the first matching equip slot is cleared, and attack is
                                // recalculated after the change.
                                if (Player.equipSlots[0] == itemId) {
                                    Player.equipSlots[0] = -1;
                                    Player.recalcAttack();
                                } else if (Player.equipSlots[1] == itemId) {
                                    Player.equipSlots[1] = -1;
                                    Player.recalcAttack();
                                } else if (Player.equipSlots[2] == itemId) {
                                    Player.equipSlots[2] = -1;
                                    Player.recalcAttack();
                                }
                                this.quantity = 1;
                                reward *= this.quantity;
                                Player.addMoney(reward);
                                state = 12;
                                selectedIndex = 0;
                                cursorRow = 0;
                                firstRow = 0;
                            }
                        }
                    } else if (state == 15) {
                        int itemId = owner.session.inventory.slots[slotOf(selectedIndex)][0];
                        int stackCount = owner.session.inventory.slots[slotOf(selectedIndex)][1];
                        switch (key) {
                            case -3:
                                // Left lowers the quantity and wraps from 1 to the full stack. For
                                // example, with a stack of 3, the sequence is 1 then 3.
                                this.quantity = (--this.quantity < 1) ? stackCount : this.quantity;
                                break;
                            case -6:
                            case -5:
                                if (owner.session.inventory.remove(itemId, this.quantity)) {
                                    if (this.quantity + 1 != stackCount) {
                                        if (Player.equipSlots[0] == itemId) {
                                            Player.equipSlots[0] = -1;
                                            Player.recalcAttack();
                                        } else if (Player.equipSlots[1] == itemId) {
                                            Player.equipSlots[1] = -1;
                                            Player.recalcAttack();
                                        } else if (Player.equipSlots[2] == itemId) {
                                            Player.equipSlots[2] = -1;
                                            Player.recalcAttack();
                                        }
                                    }
                                    // The unit price times the chosen quantity is paid in one
                                    // call.
                                    reward *= this.quantity;
                                    Player.addMoney(reward);
                                    state = 12;
                                    selectedIndex = 0;
                                    cursorRow = 0;
                                    firstRow = 0;
                                }
                                break;
                            case -4:
                                // Right raises the quantity and wraps past the stack size back to
                                // 1.
                                this.quantity = (++this.quantity > stackCount) ? 1 : this.quantity;
                                break;
                            case -7:
                                resetState();
                                break;
                        }
                    }
                    break;
            }
        }
    }

    public final void onKeyReleased(int keyCode) {
    }

    public final void onPointerPressed(int x, int y) {
    }

    /**
     * Handles keys in tab mode: back leaves the shop, confirm opens the current tab's list, and
     * the direction keys switch tabs.
     */
    private final void handleTabKeys(int key) {
        switch (key) {
            case -7:
                resetState();
                GameScreen.gamePhase = 0;
                cursorRow = 0;
                overflowing = false;
                // Leaving the shop hands drawing and input back to the current scene and the popup
                // menu; the shopkeeper's dialog moves on past its 0#15() line (or closes).
                DialogScreen.drawReady = true;
                owner.stage.dialog.advanceReady = true;
                owner.stage.dialog.advanceLine();
                break;
            case -6:
            case -5:
                // The buy tab always opens, but the sell tab opens only with at least one item; in
                // both cases the first entry is selected and its overflow is checked.
                if (tab == 0) {
                    selectedIndex = 0;
                    buildDescription();
                    mode = 1;
                    overflowing = updateOverflow();
                } else if (tab == 1) {
                    if (owner.session.inventory.count > 0) {
                        selectedIndex = 0;
                        buildDescription();
                        mode = 1;
                        overflowing = updateOverflow();
                    }
                }
                break;
            case -4:
            case -2:
                // Flips between the two tabs. From 0 the increment gives 1, which is kept; from 1
                // it gives 2, which wraps to 0.
                tab = (++tab > 1) ? 0 : 1;
                resetSelection();
                break;
            case -3:
            case -1:
                // Also a flip. From 0 the decrement gives -1, which wraps to 1; from 1 it gives 0.
                tab = (--tab < 0) ? 1 : 0;
                resetSelection();
                break;
        }
    }

    private final void resetSelection() {
        selectedIndex = 0;
        cursorRow = 0;
        firstRow = 0;
    }

    /**
     * Handles keys in list mode: back returns to tab mode, confirm opens the buy or sell
     * confirmation, and the direction keys move the cursor.
     */
    private final void handleListKeys(int keyCode) {
        switch (keyCode) {
            case -7:
                resetState();
                cursorRow = 0;
                mode = 0;
                break;
            case -6:
            case -5:
                if (tab == 0) {
                    state = 1;
                } else if (tab == 1) {
                    state = 10;
                }
                break;
            case -4:
            case -2:
                // Down and right keys pass -2, and up and left keys pass -1, matching the cases in
                // moveCursor.
                moveSelection(-2);
                break;
            case -3:
            case -1:
                moveSelection(-1);
                break;
            default:
                break;
        }
    }

    /**
     * Takes the price from the selected prices row, so selectedIndex must be a buy-tab index here.
     */
    private final void handleBuyKeys(int keyCode) {
        switch (keyCode) {
            case -7:
                resetState();
                break;
            case -6:
            case -5:
                // Too little money shows the timed shortfall message and changes nothing else.
                // Otherwise the price is deducted and the item id added before the success message
                // starts.
                if (Player.money < prices[selectedIndex][1]) {
                    state = 2;
                    progress = 0;
                } else if (Player.money >= prices[selectedIndex][1]) {
                    Player.money -= prices[selectedIndex][1];
                    if (prices[selectedIndex][0] == 67) {
                        owner.session.inventory.addItem(67, 5);
                    } else {
                        owner.session.inventory.addItem(prices[selectedIndex][0], 1);
                    }
                    progress = 0;
                    state = 4;
                }
                break;
        }
    }

    /**
     * Sets the limits for moveCursor. On the buy tab the window has visibleRows rows over all
     * prices rows; on the sell tab a short inventory shrinks the window. For example, 2 items give
     * maxRow 1 and maxIndex 1.
     */
    private final void moveSelection(int keyCode) {
        int maxRow = 0, maxIndex = 0;
        if (tab == 0) {
            maxRow = visibleRows - 1;
            maxIndex = prices.length - 1;
        } else if (tab == 1) {
            if (owner.session.inventory.count < visibleRows) {
                maxRow = owner.session.inventory.count - 1;
                maxIndex = owner.session.inventory.count - 1;
            } else if (owner.session.inventory.count >= visibleRows) {
                maxRow = visibleRows - 1;
                maxIndex = owner.session.inventory.count - 1;
            }
        }
        moveCursor(keyCode, maxRow, maxIndex);
        // The description is rebuilt after each move so it matches the new selection.
        buildDescription();
    }

    /**
     * cursorRow is the cursor's row on screen and firstRow is the first item shown, so
     * selectedIndex stays equal to firstRow + cursorRow. Moving past either end wraps to the
     * other end. For example, with 16 items and 4 rows, going up from the top gives firstRow 12,
     * cursorRow 3 and selectedIndex 15.
     */
    private final void moveCursor(int key, int maxRow, int maxIndex) {
        switch (key) {
            case -4:
            case -2:
                selectedIndex = (++selectedIndex > maxIndex) ? 0 : selectedIndex;
                if (cursorRow == maxRow && firstRow == (maxIndex - maxRow)) {
                    cursorRow = 0;
                    firstRow = 0;
                } else if (cursorRow == maxRow && firstRow < (maxIndex - maxRow)) {
                    firstRow++;
                } else if (cursorRow < maxRow) {
                    cursorRow++;
                }
                break;
            case -3:
            case -1:
                selectedIndex = (--selectedIndex < 0) ? maxIndex : selectedIndex;
                if (cursorRow == 0 && firstRow == 0) {
                    cursorRow = maxRow;
                    firstRow = (maxIndex - maxRow);
                } else if (cursorRow > 0) {
                    cursorRow--;
                } else if (cursorRow == 0 && firstRow > 0) {
                    firstRow--;
                }
                break;
        }
        // Each move checks again whether the newly selected name needs scrolling.
        overflowing = updateOverflow();
    }

    private final boolean updateOverflow() {
        // Measures the selected entry's label as the list draws it, then keeps the excess width
        // for the scrolling in update.
        int nameWidth = TextUtil.stringWidth(tab == 0 ? items[selectedIndex][0] : sellName(selectedIndex));
        if (clipWidth < nameWidth) {
            overflowWidth = nameWidth - clipWidth;
            return true;
        }
        overflowWidth = 0;
        return false;
    }

    /**
     * Returns to idle with timers cleared; it leaves the cursor and the mode alone.
     */
    private final void resetState() {
        frameCount = 0;
        state = 0;
        progress = 0;
        overflowing = false;
    }

    /**
     * Builds the item table and computes the layout for wide or small screens; it must run before
     * any paint, draw or key handling that reads items.
     */
    private final void setup() {
        mode = 0;
        buildItems();
        computeTextBaseline();
        createTexts();
        if (GameSettings.wideScreen) {
            topOffset = 0;
            tabX = 22;
            tabY = 48;
            visibleRows = 7;
            rowHeight = 26;
            iconX = 22;
            iconY = Screen.height - 44;
            listX = 72;
            listY = 52;
            overflowing = false;
        } else {
            // Screens shorter than 208 give a negative offset (for example 176 gives -32), and
            // height 220 gives 12. Only the 220 case is applied, to tabY and listY below.
            topOffset = Screen.height < 208 ? (Screen.height - 208) : ((Screen.height == 220) ? 12 : 0);
            tabX = 6;
            tabY = 16;
            visibleRows = 4;
            rowHeight = 26;
            iconX = 22;
            iconY = Screen.height - 44;
            listX = 52;
            listY = 20;
            clipWidth = 104;
            if (Screen.height == 220) {
                tabY += topOffset;
                listY += topOffset;
            }
        }
        // Width 176 uses 110 pixels. Other widths subtract the 22-pixel margin, the 24-pixel icon
        // and its gaps; for example, 240 gives 170.
        textWidth = Screen.width == 176 ? 110 : (Screen.width - 44 - 26);
        linesPerPage = 2;
        progress = 0;
        pageCount = 1;
        pageIndex = 0;
    }

    private void computeTextBaseline() {
        // Centres text in a 24-pixel row. For example, a 16-pixel font gives (24 - 16) / 2 = 4,
        // and fonts of 24 pixels or more get no offset.
        textBaseline = (TextUtil.font.getHeight() >= 24) ? 0 : ((24 - TextUtil.font.getHeight()) / 2);
    }

    /**
     * The table has one row per prices entry, in the same order. Rows 0..3 take weapon texts and
     * rows 4..7 take armor texts, the rest potion texts.
     */
    private void buildItems() {
        items = new String[prices.length][2];
        for (int i = 0; i < prices.length; i++) {
            if (i < 4) {
                items[i][0] = GameScreen.catalog.weaponEntries[i][0];
                items[i][1] = GameScreen.catalog.weaponEntries[i][1];
            } else if (i >= 4 && i < 8) {
                items[i][0] = GameScreen.catalog.armorEntries[i - 4][0];
                items[i][1] = GameScreen.catalog.armorEntries[i - 4][1];
            } else {
                items[i][0] = GameScreen.catalog.potionEntries[i - 8][0];
                items[i][1] = GameScreen.catalog.potionEntries[i - 8][1];
            }
        }
    }

    private final void buildDescription() {
        // Nothing is rebuilt while DialogScreen.checkPassed1() returns true, so the previous lines
        // stay.
        if (DialogScreen.checkPassed1()) {
            return;
        }
        lines = null;
        text = null;
        System.gc();
        lines = new Vector();
        pageCount = 1;
        pageIndex = 0;
        if (tab == 0) {
            // On the buy tab the text is the name, the price and the description; the sell tab
            // assigns no text here.
            text = items[selectedIndex][0] + " " + "购买价格：" + prices[selectedIndex][1] + "金" + " " + items[selectedIndex][1];
        }
        TextUtil.wrapText(lines, text, textWidth - 8, 0);
        updatePageCount();
    }

    private void updatePageCount() {
        // Rounds up the number of pages. For example, 5 lines at 2 per page give 3 pages, any 1 or
        // 2 lines give 1 page, and 1 line per page gives one page per line.
        pageCount = (linesPerPage == 1) ? lines.size() : ((lines.size() <= linesPerPage) ? 1 : ((lines.size() % linesPerPage == 0) ? (lines.size() / linesPerPage) : (lines.size() / linesPerPage + 1)));
    }

    /**
     * Drops the item table, the description and owner. paint and the key handlers read owner, so
     * they must not run after this.
     */
    public final void release() {
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                items[i][0] = null;
                items[i][1] = null;
            }
            items = null;
        }
        System.gc();
        text = null;
        lines = null;
        owner = null;
        System.gc();
    }

    /**
     * Constructs a GameTexts without keeping it, so any effect comes from its constructor alone.
     */
    private final void createTexts() {
        new GameTexts();
    }
}
