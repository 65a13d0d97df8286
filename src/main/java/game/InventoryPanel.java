/*
 * Keeps the backpack contents and draws and drives the backpack screen. Items are not placed
 * freely: addItem computes a fixed slot from the id range an item falls in, so each item id owns
 * one slot and repeated adds only raise that slot's count. While state is 1, handleKey moves a
 * focus cursor over the grid and calls updateDescription, which wraps the focused item's name and
 * text into lines. update then rotates which page of those lines paint shows, and FIRE uses the
 * focused potion through remove, applying the effect to the shared Player values.
 */
package game;

import elements.ItemCatalog;
import elements.Player;
import dialog.DialogScreen;
import tools.KeyMapper;
import tools.Screen;
import tools.SpriteDrawer;
import tools.TextUtil;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Backpack screen: a 4x8 grid of 32 slots. Slot index = row * 8 + column. slots[slot][0]
 * holds the item id (-1 when empty) and [1] holds the count.
 */
public final class InventoryPanel
{
    private GameView gameView = null;

    /**
     * Not read or written anywhere in this class.
     */
    public int reserved;

    /** Number of non-empty slots (stacks); kept up to date by clearSlots, addItem and remove. */
    public int count;

    /**
     * Row of the cursor. handleKey keeps it equal to focusIndex / 8, which left and right rely on
     * to wrap within the row.
     */
    public int focusRow;
    
    public int[][] slots; //0,itemId     1,num
    
    /**
     * Frame counter advanced by update; it paces the description page rotation and wraps to 0
     * after passing 100000.
     */
    public int tickCount;

    /**
     * Page of descriptionLines being shown, from 0 to pageCount - 1; paint shifts the text up by
     * currentPage * linesPerPage lines.
     */
    public int currentPage = 0;

    public int focusIndex;

    /**
     * 0 draws only the grid and ignores keys; 1 also draws the cursor, description and use hint,
     * and accepts keys.
     */
    public int state = 0;

    public Vector descriptionLines = null;

    public String description = null;

    /**
     * Lines visible per page; it sets both the clip height in paint and the page split in
     * updateDescription.
     */
    private int linesPerPage = 2;
    
    /**
     * Pixel width of the description clip; wrapping uses this minus 4, so 156 at the default.
     */
    private int textWidth;

    private int boxHeight;

    /**
     * Computed by initLayout but not read anywhere in this class.
     */
    private int textOffsetY;

    public InventoryPanel(final GameView gameView) {
        // Starts at 1 so update's wrap test has a valid page range before any description has been
        // built.
        this.pageCount = 1;
        slots = new int[32][2];
        this.focusIndex = 0;
        this.state = 0;
        this.descriptionLines = null;
        this.description = null;
        this.linesPerPage = 2;
        this.textWidth = 160;
        this.boxHeight = 27;
        this.textOffsetY = 0;
        this.gameView = gameView;
        this.state = 0;
        this.focusRow = 0;
        // Must run after slots is allocated, because initLayout ends by clearing every slot.
        this.initLayout();
    }

    private void initLayout() {
        // The minus binds tighter than the shift, so this is (boxHeight - lineHeight) / 2. With
        // lineHeight 15 it gives (27 - 15) >> 1 = 6. A line taller than 27 gives a negative value,
        // which is clamped to 0.
        this.textOffsetY = this.boxHeight - TextUtil.lineHeight >> 1;
        if (this.textOffsetY <= 0) {
            this.textOffsetY = 0;
        }
        this.clearSlots();
    }

    //把数组slots全部初始化为-1或者0
    private final void clearSlots() {
        for (int i = 0; i < this.slots.length; ++i) {
            for (int j = 0; j < this.slots[i].length; ++j) {
                if (j == 1) {
                	this.slots[i][j] = 0;
                } else {
                	this.slots[i][j] = -1;
                }
            }
        }
        // Every slot is now empty, so this leaves count at 0.
        this.countStacks();
    }

    public final void paint(final Graphics graphics) {
        // Grid origin. Slot (column, row) is drawn at x - 4 + column * 19, y + row * 20, and the
        // cursor in case 1 uses the same formula.
        final int x = this.gameView.offsetX + 16;
        final int y = this.gameView.offsetY + 28;
        switch (this.state) {
            case 0: {
                this.drawSlots(graphics, x, y);
                break;
            }
            case 1: {
                this.drawSlots(graphics, x, y);
                graphics.drawImage(this.gameView.images[7], x - 4 + this.focusIndex % 8 * 19, y + this.focusIndex / 8 * 20, 0);
                if (this.descriptionLines != null) {
                    graphics.setColor(-1);
                    graphics.setFont(TextUtil.font);
                    // The clip keeps only linesPerPage lines visible starting at y + 110. Every
                    // wrapped line is drawn, and lines outside the current page fall outside the
                    // clip.
                    graphics.setClip(x - 4, y + 110, this.textWidth, TextUtil.lineHeight * this.linesPerPage);
                    for (int i = 0; i < this.descriptionLines.size(); ++i) {
                        graphics.drawString((String)this.descriptionLines.elementAt(i), x - 4, y + 110 + i * TextUtil.lineHeight - this.currentPage * TextUtil.lineHeight * this.linesPerPage, 20);
                    }
                    // Resets the clip to the full screen so later drawing is not cut to the text
                    // box.
                    graphics.setClip(0, 0, Screen.width, Screen.height);
                }
                // The use hint shows only for ids in the potion range, and never for slot 18,
                // matching the slots that FIRE refuses.
                if (this.slots[this.focusIndex][0] >= ItemCatalog.idBounds[8] && this.slots[this.focusIndex][0] <= ItemCatalog.idBounds[9] && this.focusIndex != 18) {
                    SpriteDrawer.drawFrame(graphics, this.gameView.images[20], 10, 33, 20, 0, Screen.height - 20);
                }
                this.gameView.drawRightButton(graphics);
                break;
            }
        }
        // The money box is drawn in every state, below the grid.
        graphics.drawImage(this.gameView.images[12], x + 72, y + 85, 0);
        graphics.drawImage(this.gameView.images[15], x + 92, y + 88, 0);
        TextUtil.drawDigits(graphics, this.gameView.images[4], 5, 7, x + 130, y + 91, Player.money, 6);
    }
    //画背包界面
    private final void drawSlots(final Graphics graphics, final int x, final int y) {
        //游戏背包界面，画出空块
        for (int i = 0; i < 8; ++i) {
            for (int j = 0; j < 4; ++j) {
                graphics.drawImage(this.gameView.images[9], x - 4 + i * 19, y + j * 20, 0);
            }
        }
        //画出穿在身上的装备
        for (int k = 0; k < 4; ++k) {
            if (Player.equipSlots[k] != -1) {
                // Equipped items are marked at the cell ItemCatalog gives for the item id, not at
                // a slot index.
                graphics.drawImage(this.gameView.images[16], x - 4 + ItemCatalog.iconX(Player.equipSlots[k]) * 19, y + ItemCatalog.iconY(Player.equipSlots[k]) * 20, 0);
            }
        }
        //画出背包中的物品
        for (int l = 0; l < this.slots.length; ++l) {
            if (this.slots[l][0] != -1) {
                //画出物品
                final int column = l % 8;
                final int row = l / 8;
                // The cell drawn from images[18] is picked by the slot's column and row, not by
                // the item id, which works because addItem gives each id a fixed slot.
                SpriteDrawer.drawCell(graphics, this.gameView.images[18], column, row, 16, 16, x - 2 + column * 19, y + 2 + row * 20);
                //画出数量
                if (l >= 16 && l <= 20) {
                    TextUtil.drawDigits(graphics, this.gameView.images[4], 5, 7, x + 9 + column * 19, y + 11 + row * 20, this.slots[l][1], 1);
                }
            }
        }
    }

    private String focusItemName() {
        // The group index comes from the focused slot, and the id range decides which catalog
        // table that index is used with. An id in no range returns the empty string.
        final int groupIndex = ItemCatalog.getGroupIndex(this.slots[this.focusIndex][0]);
        final int itemId = this.slots[this.focusIndex][0];
        String name = "";
        if (itemId >= ItemCatalog.idBounds[0] && itemId <= ItemCatalog.idBounds[1]) {
            name = GameScreen.catalog.weaponEntries[groupIndex][0];
        }
        else if (itemId >= ItemCatalog.idBounds[2] && itemId <= ItemCatalog.idBounds[3]) {
            name = GameScreen.catalog.armorEntries[groupIndex][0];
        }
        else if (itemId >= ItemCatalog.idBounds[4] && itemId <= ItemCatalog.idBounds[5]) {
            name = GameScreen.catalog.helmetEntries[groupIndex][0];
        }
        else if (itemId >= ItemCatalog.idBounds[6] && itemId <= ItemCatalog.idBounds[7]) {
            name = GameScreen.catalog.ringEntries[groupIndex][0];
        }
        else if (itemId >= ItemCatalog.idBounds[8] && itemId <= ItemCatalog.idBounds[9]) {
            name = GameScreen.catalog.potionEntries[groupIndex][0];
        }
        else if (itemId >= ItemCatalog.idBounds[10] && itemId <= ItemCatalog.idBounds[11]) {
            name = GameScreen.catalog.miscEntries[groupIndex][0];
        }
        return name;
    }

    public final void update() {
        // Each time tickCount reaches a multiple of 30 in state 1, the page advances and wraps to
        // 0 after the last page, so a 3-page text cycles 0, 1, 2, 0.
        if (this.state == 1 && this.tickCount > 5 && this.tickCount % 30 == 0) {
            ++this.currentPage;
            this.currentPage = ((this.currentPage > this.pageCount - 1) ? 0 : this.currentPage);
        }
        ++this.tickCount;
        if (this.tickCount > 100000) {
            this.tickCount = 0;
        }
    }

    public final void handleKey(final int keyCode) {
        // The cases below test the mapped values -1 to -7. Any other key reaches the break after
        // the inner switch and changes nothing.
        final int key = KeyMapper.toGameKey(keyCode);
        switch (this.state) {
        	//这是背包面板状态
            case 0: {
                break;
            }
            //这是查看物品面板状态
            case 1: {
                // Only the back key leaves this labeled block, through break backPressed, and
                // reaches the reset below. Every other path hits the plain break that follows the
                // inner switch, and that break exits the outer switch.
                backPressed: {
                    switch (key) {
                    	//左
                        case -3: {
                            // Wraps within the current row. For example, on row 1 moving left from
                            // index 8 gives 7, which is below 8, so the cursor goes to 15.
                            this.focusIndex = --this.focusIndex < this.focusRow * 8 ? (this.focusRow + 1) * 8 - 1 : this.focusIndex;
                            this.updateDescription(this.slots[this.focusIndex][0]);
                            break;
                        }
                        //右
                        case -4: {
                            this.focusIndex = ++this.focusIndex > (this.focusRow + 1) * 8 - 1 ? this.focusRow * 8 : this.focusIndex;
                            this.updateDescription(this.slots[this.focusIndex][0]);
                            break;
                        }
                        //上
                        case -1: {
                            --this.focusRow;
                            if (this.focusRow < 0) {
                                this.focusRow = 3;
                                // Wrapping from row 0 to row 3 keeps the column. For example,
                                // index 3 becomes 27.
                                this.focusIndex += 24;
                            }
                            else {
                                this.focusIndex -= 8;
                            }
                            this.updateDescription(this.slots[this.focusIndex][0]);
                            break;
                        }
                        //下
                        case -2: {
                            ++this.focusRow;
                            if (this.focusRow > 3) {
                                this.focusRow = 0;
                                this.focusIndex -= 24;
                            }
                            else {
                                this.focusIndex += 8;
                            }
                            this.updateDescription(this.slots[this.focusIndex][0]);
                            break;
                        }
                        //FIRE
                        case -5:
                        //中
                        case -6: {
                            // Nothing happens on an empty slot, on slot 18, or when the id is
                            // above the potion range.
                            if (this.slots[this.focusIndex][0] == -1) {
                                break;
                            }
                            if (this.focusIndex == 18) {
                                break;
                            }
                            // Like the use hint, only potions (fifth range) are used here; quest
                            // items stay in the backpack.
                            if (this.slots[this.focusIndex][0] > ItemCatalog.idBounds[9]) {
                                break;
                            }
                            //使用物品
                            if (!this.remove(this.slots[this.focusIndex][0], 1)) {
                                break;
                            }
                            // The effect depends on the slot, not the item id. Slots 16 and 17
                            // restore 100 hp or mana, slots 19 and 20 restore 10.
                            if (this.focusIndex == 16) {
                                // Capped at the maximum. For example, hp 950 with maxHp 1000
                                // becomes 1050 and is then set to 1000.
                                Player.hp += 100;
                                if (Player.hp >= Player.maxHp) {
                                	Player.hp = Player.maxHp;
                                    break;
                                }
                            }
                            else if (this.focusIndex == 17) {
                                Player.mana += 100;
                                if (Player.mana >= Player.maxMana) {
                                	Player.mana = Player.maxMana;
                                    break;
                                }
                            }
                            else if (this.focusIndex == 19) {
                                Player.hp += 10;
                                if (Player.hp >= Player.maxHp) {
                                	Player.hp = Player.maxHp;
                                    break;
                                }
                            }
                            else {
                                if (this.focusIndex != 20) {
                                    break;
                                }
                                Player.mana += 10;
                                if (Player.mana >= Player.maxMana) {
                                	Player.mana = Player.maxMana;
                                    break;
                                }
                            }
                            break;
                        }
                        //返回
                        case -7: {
                            break backPressed;
                        }
                    }
                    break;
                }
                // Leaving the inspect view puts the cursor back at slot 0 and hands control back
                // to gameView.
                this.state = 0;
                this.focusRow = 0;
                this.focusIndex = 0;
                this.gameView.tab = 1;
                this.gameView.scene = 0;
                break;
            }
        }
    }

    public final void addItem(final int itemId, final int count) {
        // Ids below 10 or above the last bound are ignored. Bound pairs 0-1, 2-3, 4-5, 6-7 and 8-9
        // map to base slots 0, 4, 8, 12 and 16.
        if (itemId < 10 || itemId > ItemCatalog.idBounds[ItemCatalog.idBounds.length - 1]) {
            return;
        }
        int index = 0;
        if (itemId >= ItemCatalog.idBounds[0] && itemId <= ItemCatalog.idBounds[1]) {
            index = itemId - ItemCatalog.idBounds[0];
            this.slots[itemId - ItemCatalog.idBounds[0]][0] = itemId;
        }
        else if (itemId >= ItemCatalog.idBounds[2] && itemId <= ItemCatalog.idBounds[3]) {
            index = itemId - ItemCatalog.idBounds[2] + 4;
            this.slots[itemId - ItemCatalog.idBounds[2] + 4][0] = itemId;
        }
        else if (itemId >= ItemCatalog.idBounds[4] && itemId <= ItemCatalog.idBounds[5]) {
            index = itemId - ItemCatalog.idBounds[4] + 8;
            this.slots[itemId - ItemCatalog.idBounds[4] + 8][0] = itemId;
        }
        else if (itemId >= ItemCatalog.idBounds[6] && itemId <= ItemCatalog.idBounds[7]) {
            index = itemId - ItemCatalog.idBounds[6] + 12;
            this.slots[itemId - ItemCatalog.idBounds[6] + 12][0] = itemId;
        }
        else if (itemId >= ItemCatalog.idBounds[8] && itemId <= ItemCatalog.idBounds[9]) {
            index = itemId - ItemCatalog.idBounds[8] + 16;
            this.slots[itemId - ItemCatalog.idBounds[8] + 16][0] = itemId;
        }
        else if (itemId >= ItemCatalog.idBounds[10] && itemId < ItemCatalog.idBounds[11]) {
            index = itemId - ItemCatalog.idBounds[10] + 24;
            this.slots[itemId - ItemCatalog.idBounds[10] + 24][0] = itemId;
        }
        else {
            if (itemId != ItemCatalog.idBounds[11]) {
                return;
            }
            index = itemId - ItemCatalog.idBounds[11] + 21;
            this.slots[itemId - ItemCatalog.idBounds[11] + 21][0] = itemId;
        }
        // Counts add onto whatever the slot already holds, so adding an item that is already
        // present stacks it.
        this.slots[index][1] += count;
        this.countStacks();
    }

    public void countStacks() {
        // Recounts from scratch, so count stays right however the slots were changed.
        this.count = 0;
        for (int i = 0; i < this.slots.length; ++i) {
            if (this.slots[i][0] != -1) {
                ++this.count;
            }
        }
    }

    public final boolean has(final int itemId) {
        // A linear scan of the item-id column. Because empty slots hold -1, has(-1) is true
        // whenever any slot is empty.
        for (int i = 0; i < this.slots.length; ++i) {
            if (this.slots[i][0] == itemId) {
                return true;
            }
        }
        return false;
    }

    public final boolean remove(final int itemId, final int count) {
        // Only potion and misc ids can be removed. Ids in the four equipment ranges return false
        // without changing anything.
        if (itemId < 10 || itemId > ItemCatalog.idBounds[ItemCatalog.idBounds.length - 1]) {
            return false;
        }
        int index = 0;
        if (itemId >= ItemCatalog.idBounds[8] && itemId <= ItemCatalog.idBounds[9]) {
            index = itemId - ItemCatalog.idBounds[8] + 16;
        }
        else {
            if (itemId < ItemCatalog.idBounds[10] || itemId > ItemCatalog.idBounds[11]) {
                return false;
            }
            // As in addItem, idBounds[11] has slot 21, where its icon is drawn.
            index = itemId == ItemCatalog.idBounds[11] ? 21 : itemId - ItemCatalog.idBounds[10] + 24;
        }
        // Asking for more than the stored count fails and changes nothing. Using the exact count
        // empties the slot and sets its count back to 0, as clearSlots leaves it.
        if (this.slots[index][1] > count) {
            // For example, a count of 3 minus 1 leaves 2 and the slot stays occupied.
            this.slots[index][1] -= count;
        }
        else {
            if (this.slots[index][1] != count) {
                return false;
            }
            this.slots[index][0] = -1;
            this.slots[index][1] = 0;
            this.countStacks();
        }
        return true;
    }

    public final void updateDescription(final int itemId) {
        final Object unused = null;
        // When this check passes, the previous description is left as it is.
        if (DialogScreen.checkPassed1()) {
            return;
        }
        this.descriptionLines = null;
        this.description = null;
        // The old Vector and String are dropped before the collector is asked to run, so their
        // memory can be reclaimed before new text is built.
        System.gc();
        if (this.slots[this.focusIndex][0] == -1) {
            return;
        }
        this.descriptionLines = new Vector();
        // The catalog table is chosen by the itemId argument, but the row comes from the focused
        // slot. The callers in handleKey pass that same slot's id.
        final int groupIndex = ItemCatalog.getGroupIndex(this.slots[this.focusIndex][0]);
        if (itemId >= ItemCatalog.idBounds[0] && itemId <= ItemCatalog.idBounds[1]) {
            this.description = GameScreen.catalog.weaponEntries[groupIndex][1];
        }
        else if (itemId >= ItemCatalog.idBounds[2] && itemId <= ItemCatalog.idBounds[3]) {
            this.description = GameScreen.catalog.armorEntries[groupIndex][1];
        }
        else if (itemId >= ItemCatalog.idBounds[4] && itemId <= ItemCatalog.idBounds[5]) {
            this.description = GameScreen.catalog.helmetEntries[groupIndex][1];
        }
        else if (itemId >= ItemCatalog.idBounds[6] && itemId <= ItemCatalog.idBounds[7]) {
            this.description = GameScreen.catalog.ringEntries[groupIndex][1];
        }
        else if (itemId >= ItemCatalog.idBounds[8] && itemId <= ItemCatalog.idBounds[9]) {
            this.description = GameScreen.catalog.potionEntries[groupIndex][1];
        }
        else if (itemId >= ItemCatalog.idBounds[10] && itemId <= ItemCatalog.idBounds[11]) {
            this.description = GameScreen.catalog.miscEntries[groupIndex][1];
        }
        this.description = new StringBuffer().append(this.focusItemName()).append("：").append(this.description).toString();
        // Lines are wrapped to 4 pixels less than the clip width.
        TextUtil.wrapText(this.descriptionLines, this.description, this.textWidth - 4, 0);
        this.currentPage = 0;
        // A new description restarts at page 0, and pageCount is rebuilt for it.
        this.pageCount = TextUtil.pageCount(this.descriptionLines.size(), this.linesPerPage);
    }

    public int pageCount;

    public final void dispose() {
        // Releases the references to the view and the text. paint and updateDescription read
        // gameView or the text fields, so they cannot be used after this.
        this.gameView = null;
        this.description = null;
        this.descriptionLines = null;
        System.gc();
    }
}
