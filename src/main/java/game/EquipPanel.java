package game;

import elements.ItemCatalog;
import elements.Player;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import tools.KeyMapper;
import tools.Screen;
import tools.SpriteDrawer;
import tools.TextUtil;

/**
 * EquipPanel — equipment & inventory panel.
 *
 * Renders the player's stats, the four equipped slots and the item grid, and
 * handles key input while the panel is shown. Sprite sheets come from the
 * owning GameView.
 *
 * ─── State (mode) ────────────────────────────────────────────────────────────
 *   0 = Status view       — stats and equipped items
 *   1 = Group select      — cursor moves over the four equipped slots
 *   2 = Item grid         — cursor moves over the grid, equips or unequips
 *   3 = Same drawing as mode 1
 */
public final class EquipPanel {
    // ── Parent reference ─────────────────────────────────────────────────────
    private GameView owner = null; // back-reference to GameView

    // ── State fields ─────────────────────────────────────────────────────────
    public byte mode         = 0;  // 0=status, 1=group select, 2=item grid
    public int  selectedGroup = 0; // which equip group is selected (0-3)
    private boolean secondRow = false; // true while the grid cursor is on the second row
    public Vector descLines  = null; // word-wrapped description lines
    public String descText   = null; // raw description string
    private int linesPerPage = 2;   // description rows visible per page
    public int pageCount     = 1;   // total description pages
    public int pageIndex  = 0;   // current page index

    private int panelWidth = 160;   // description viewport pixel width
    public int cursor = 0;          // slot / grid cursor position

    // ── Hint state ───────────────────────────────────────────────────────────
    // 0 = no hint
    // 1 = cursor on an item: description box and hint frame 8 are shown
    // 2 = cursor on an empty cell while the group has an item equipped: hint frame 9
    private int hintState = 0;

    // ── Constructor ──────────────────────────────────────────────────────────
    public EquipPanel(GameView view) {
        owner        = view;
        mode         = 0;
        selectedGroup = 0;
        secondRow   = false;
        hintState    = 0;
    }

    // ── update() ─────────────────────────────────────────────────────────────
    // In the item grid: resets an active scene dialog of type 8 and pages the
    // description automatically.
    public final void update() {
        if (mode == 2) {
            // Only an active type 8 dialog is reset, each tick while in the grid.
            if (owner.session.hud.labelIndex == 8 && owner.session.hud.labelShown) {
                owner.session.hud.updateLabel();
            }
            // Advance description pages every 30 ticks
            if (GameScreen.iFrms > 5 && GameScreen.iFrms % 30 == 0) {
                // Pages run 0..pageCount-1 and wrap to 0; the tick > 5 guard keeps the first
                // tick-0 hit from paging at once. Example: pageCount 3 gives 0,1,2,0 at ticks 30,
                // 60, 90, 120.
                pageIndex = ++pageIndex > pageCount - 1 ? 0 : pageIndex;
            }
        }
    }

    // ── paint() ──────────────────────────────────────────────────────────────
    // Renders the entire equipment panel.
    public final void paint(Graphics graphics) {
        // Left edge of the panel content area
        int x = owner.offsetX + 16;

        // Always-visible elements
        drawStatLabels(graphics, x);
        drawSlotRow(graphics, x);
        drawInventoryGrid(graphics, x);

        // Mode-specific overlays
        switch (mode) {
            case 0: // status only — show equipped item icons
                drawEquippedItems(graphics, x, owner.offsetY + 138);
                break;
            case 1:
                this.owner.drawLeftButton(graphics);
                break;
            case 2: // item grid — draw an active scene dialog of type 8
                // Only an active type 8 dialog is drawn here.
                if (owner.session.hud.labelShown && owner.session.hud.labelIndex == 8) {
                    owner.session.hud.drawLabel(graphics);
                }
                break;
            case 3:
                this.owner.drawLeftButton(graphics);
                break;
        }

        // Hint overlays in mode 2
        if (mode == 2) {
            // With a description shown, the stats block is not drawn, so the box covers that area.
            if (hintState == 1) {
                // Description box
                int iconX = x - 10;
                int iconY = owner.offsetY + 21;
                graphics.drawImage(this.owner.images[17], iconX, iconY, 0);
                this.drawDescription(graphics, iconX + 4, iconY + 4);       // draw text inside
                SpriteDrawer.drawFrame(graphics, this.owner.images[20], 8, 33, 20, 0, Screen.height - 20);
            } else {
                if (hintState == 2) {
                    SpriteDrawer.drawFrame(graphics, this.owner.images[20], 9, 33, 20, 0, Screen.height - 20);
                }
                // Hint 2 and no hint both keep the stats block visible.
                this.drawStatsBlock(graphics, x);
            }
            this.owner.drawRightButton(graphics);
        } else {
            drawStatsBlock(graphics, x);
        }
    }

    // ── drawStatsBlock() ─────────────────────────────────────────────────────
    // Draws the portrait, level, HP and mana block.
    private void drawStatsBlock(Graphics g, int x) {
        int y = owner.offsetY + 34; // stats block top

        // Portrait
        g.drawImage(owner.images[1], x, y - 6, 0);

        SpriteDrawer.drawFrame(g, owner.images[6], 0, 24, 12, x + 44, y);

        // Level box
        g.drawImage(owner.images[10], x + 70, y, 0);
        TextUtil.drawDigits(g, owner.images[4], 5, 7, x + 83, y + 3, Player.level, 1);

        // HP row
        SpriteDrawer.drawFrame(g, owner.images[6], 1, 36, 12, x + 44, y + 16);
        TextUtil.drawDigits(g, owner.images[4], 5, 7,  x + 96, y + 18, Player.hp,   2);
        SpriteDrawer.drawFrame(g, owner.images[4], 10, 5, 7, x + 102, y + 18);  // divider ("/")
        TextUtil.drawDigits(g, owner.images[4], 5, 7,  x + 118, y + 18, Player.maxHp, 2);

        // Mana row
        SpriteDrawer.drawFrame(g, owner.images[6], 2, 36, 12, x + 44, y + 32);
        TextUtil.drawDigits(g, owner.images[4], 5, 7,  x + 96, y + 34, Player.mana,   2);
        SpriteDrawer.drawFrame(g, owner.images[4], 10, 5, 7, x + 102, y + 34);
        TextUtil.drawDigits(g, owner.images[4], 5, 7,  x + 118, y + 34, Player.maxMana, 2);
    }

    // ── drawStatLabels() ─────────────────────────────────────────────────────
    // Draws three labelled stat values.
    private void drawStatLabels(Graphics g, int x) {
        int y = owner.offsetY + 92;

        SpriteDrawer.drawFrame(g, owner.images[6], 3, 36, 12, x, y);
        TextUtil.drawDigits(g, owner.images[4], 5, 7, x + 55, y + 2, Player.attack, 2);

        SpriteDrawer.drawFrame(g, owner.images[6], 5, 36, 12, x, y + 16);
        TextUtil.drawDigits(g, owner.images[4], 5, 7, x + 60, y + 16 + 2, Player.items, 2);

        SpriteDrawer.drawFrame(g, owner.images[6], 4, 36, 12, x + 80, y);
        TextUtil.drawDigits(g, owner.images[4], 5, 7, x + 55 + 80, y + 2, Player.defense, 2);
    }

    // ── drawSlotRow() ─────────────────────────────────────────────────────────
    // Draws the 4 equipped-slot boxes in a row.
    // In mode 1, also draws the equipped items and the cursor highlight.
    private void drawSlotRow(Graphics g, int x) {
        int y = owner.offsetY + 138; // slot row Y

        for (int i = 0; i < 4; i++) {
            SpriteDrawer.drawFrame(g, owner.images[14], i, 14, 14,
                x - 5 + i * 40, y);

            g.drawImage(owner.images[9], x + 10 + i * 40, y - 6, 0);
        }

        // In mode 1, show equipped items + blinking cursor
        if (mode == 1) {
            drawEquippedItems(g, x, y);
            // The cursor is skipped when animTick is a multiple of 10, which makes it blink.
            if (owner.animTick % 10 != 0) {
                // hidden on every 10th tick
                g.drawImage(owner.images[7], x + 10 + cursor % 8 * 40, y - 6, 0);
            }
        }
    }

    // ── drawInventoryGrid() ───────────────────────────────────────────────────
    // Draws the 8×2 item grid in the bottom half of the panel.
    // In mode 2, overlays the selected group's items and the cursor.
    private void drawInventoryGrid(Graphics g, int x) {
        int y = owner.offsetY + 158;

        // 16 grid cells: row 0 = cells 0-7 (y), row 1 = cells 8-15 (y+20)
        for (int i = 0; i < 16; i++) {
            if (i < 8) {
                g.drawImage(owner.images[9], x - 4 + i * 19, y,      0);
            } else {
                g.drawImage(owner.images[9], x - 4 + (i - 8) * 19, y + 20, 0);
            }
        }

        if (mode == 2) {
            // Mark the grid cell of the item currently equipped in the selected group
            if (Player.equipSlots[selectedGroup] != -1) {
                for (int i = 0; i < 4; i++) {
                    // The marker is drawn only when the equipped item is one of this group's four
                    // table entries; it goes at that item's group index on the first row.
                    if (Player.equipSlots[selectedGroup] == owner.inventory.slots[i + selectedGroup * 4][0]) {
                        g.drawImage(owner.images[16], x - 4 + ItemCatalog.getGroupIndex(Player.equipSlots[selectedGroup]) * 19, y, 0);
                    }
                }
            }

            drawEquippedItems(g, x, y - 20); // equipped icons above grid

            // Item icons of the selected group
            for (int i = 0; i < 4; i++) {
                // Entries of -1 are empty and are not drawn.
                if (owner.inventory.slots[i + selectedGroup * 4][0] != -1) {
                    SpriteDrawer.drawCell(g, owner.images[18],
                        ItemCatalog.iconX(owner.inventory.slots[i + selectedGroup * 4][0]),
                        ItemCatalog.iconY(owner.inventory.slots[i + selectedGroup * 4][0]),
                        16, 16, x - 2 + i * 19, y + 2);
                }
            }

            // Blinking grid cursor
            if (owner.animTick % 10 != 0) {
                // Cell column is cursor % 8 at 19-pixel spacing, row is cursor / 8 at 20 pixels.
                // Example: cursor 10 is column 2, row 1.
                g.drawImage(owner.images[7], x - 4 + cursor % 8 * 19, y + cursor / 8 * 20, 0);
            }
        }
    }

    // ── drawEquippedItems() ──────────────────────────────────────────────────
    // Draws up to 4 equipped-item icons in the slot row.
    private void drawEquippedItems(Graphics g, int x, int y) {
        for (int i = 0; i < 4; i++) {
            // -1 marks an empty slot and is skipped so it never reaches ItemCatalog.
            if (Player.equipSlots[i] != -1) {
                SpriteDrawer.drawCell(g, owner.images[18],
                    ItemCatalog.iconX(Player.equipSlots[i]),
                    ItemCatalog.iconY(Player.equipSlots[i]),
                    16, 16, x + 12 + i * 40, y - 4);
            }
        }
    }

    // ── drawDescription() ────────────────────────────────────────────────────
    // Draws the paged word-wrapped item description in white.
    // Clip region: panelWidth × (lineHeight × linesPerPage)
    private void drawDescription(Graphics graphics, int x, int y) {
        if (this.descLines == null) { return; }
        graphics.setColor(-1);
        graphics.setFont(tools.TextUtil.font);
        // The clip shows exactly linesPerPage rows; lines of other pages are drawn outside it and
        // cut off.
        graphics.setClip(x, y, this.panelWidth, TextUtil.lineHeight * this.linesPerPage);
        for (int i = 0; i < this.descLines.size(); i++) {
            graphics.drawString((String) this.descLines.elementAt(i),
                x, y + i * TextUtil.lineHeight - this.pageIndex * TextUtil.lineHeight * this.linesPerPage, 20);
        }
        // The clip is reset to the full screen so later drawing in this frame is not cut off.
        graphics.setClip(0, 0, Screen.width, Screen.height);
    }

    // ── keyPressed() ─────────────────────────────────────────────────────────
    // Key handling for the equipment panel (mapped key codes):
    //
    //   mode 0: -5 / -6 / -7 close the panel
    //   mode 1:
    //     -7       → close the panel
    //     -5 / -6  → select the group under the cursor → mode 2
    //     -4 / -3  → move cursor between the 4 slots
    //   mode 2:
    //     -7       → back to mode 1
    //     -5 / -6  → equip the item at the cursor, or unequip on an empty cell
    //     -4 / -3  → move within the grid row (wrapping)
    //     -2 / -1  → switch grid row
    public final void handleKey(int key) {
        int action = KeyMapper.toGameKey(key);

        if (mode == 0) {
            switch (action) {
                case -5: case -6: case -7:
                    // scene 0 closes the panel; mode stays 0.
                    GameView.scene = 0;
                    break;
            }
        } else if (mode == 1) {
            switch (action) {
                case -7:
                    // Leaving from mode 1 resets the cursor so the next opening starts on slot 0.
                    this.cursor = 0;
                    mode = 0;
                    GameView.scene = 0; // exit panel
                    break;
                case -5:
                case -6:
                    // The cursor of the four slots becomes the group, and the grid starts on its
                    // first cell in the first row.
                    selectedGroup = cursor;
                    // Builds the description for cell 0 so it matches the cursor reset just below.
                    this.buildDescription(0);
                    mode = 2;
                    secondRow = false;
                    cursor     = 0;
                    break;
                // The slot cursor wraps within 0..3.
                case -4: this.cursor = ++this.cursor > 3 ? 0 : this.cursor; break;
                case -3: this.cursor = --this.cursor < 0 ? 3 : this.cursor; break;
            }
        } else if (mode == 2) {
            switch (action) {
                case -7: // back to mode 1
                    // Returning to group select puts the cursor on slot 0, not on the group just
                    // left.
                    mode   = 1;
                    cursor = 0;
                    break;
                case -6:
                case -5:
                // Some values in equip slots 5 and 6 block changes to certain
                // groups; dialog 9 is shown instead.
                if (Player.equipSlots[5] == 0 && (this.selectedGroup == 1 || this.selectedGroup == 2)) {
                    owner.session.hud.setLabel(9);
                } else if (Player.equipSlots[5] == 1 && this.selectedGroup == 0) {
                    owner.session.hud.setLabel(9);
                } else if (Player.equipSlots[5] == 3 && this.selectedGroup >= 0) {
                    owner.session.hud.setLabel(9);
                } else if (Player.equipSlots[6] == 0 && (this.selectedGroup == 1 || this.selectedGroup == 2)) {
                    owner.session.hud.setLabel(9);
                } else if (Player.equipSlots[6] == 1 && this.selectedGroup == 0) {
                    owner.session.hud.setLabel(9);
                } else if (Player.equipSlots[6] == 3 && this.selectedGroup >= 0) {
                    owner.session.hud.setLabel(9);
                } else if (this.cursor < 4) {
                    // Only cells 0-3 of the current row map to inventory slots; the row holds entry
                    // cursor + group*4, so group 2, cursor 1 reads entry 9.
                    if (owner.inventory.slots[this.cursor + this.selectedGroup * 4][0] != -1) {
                        // itemBefore is the item being replaced; its price is taken back out of
                        // the running equipAttack / equipDefense total before the new price is
                        // added.
                        int itemBefore = Player.equipSlots[this.selectedGroup];
                        Player.equipSlots[this.selectedGroup] = owner.inventory.slots[this.cursor + this.selectedGroup * 4][0];

                        // Bonus level active: rebuild stats with bonuses[2] / bonuses[3]
                        if (owner.session.hud.bonusTick > 0) {
                            switch (this.selectedGroup) {
                                case 0:
                                    // attack is derived from equipAttack before equipAttack
                                    // itself is updated, so both must use the same old total;
                                    // swapping these two lines would count the price change twice.
                                    Player.attack = Player.equipAttack - GameScreen.catalog.getValue(itemBefore) + GameScreen.catalog.getValue(Player.equipSlots[0]) + owner.session.hud.bonuses[2];
                                    Player.equipAttack = Player.equipAttack - GameScreen.catalog.getValue(itemBefore) + GameScreen.catalog.getValue(Player.equipSlots[0]);
                                    break;
                                case 1:
                                case 2:
                                    // Groups 1 and 2 share one defense total; the slot not being
                                    // changed is still in equipDefense, so only this slot's new
                                    // value is added.
                                    Player.defense = Player.equipDefense - GameScreen.catalog.getValue(itemBefore) + GameScreen.catalog.getValue(Player.equipSlots[this.selectedGroup]) + owner.session.hud.bonuses[3];
                                    Player.equipDefense = Player.equipDefense - GameScreen.catalog.getValue(itemBefore) + GameScreen.catalog.getValue(Player.equipSlots[this.selectedGroup]);
                                    break;
                            }
                            // After the bonus-level pass has applied the change, itemBefore is set
                            // to the new item so the hero pass below adds a net zero price change
                            // instead of applying it twice.
                            itemBefore = Player.equipSlots[this.selectedGroup];
                        }

                        // Hero ready: rebuild stats with bonuses[0] / bonuses[1]
                        if (owner.session.stage.skillReady) {
                            switch (this.selectedGroup) {
                                case 0:
                                    Player.attack = Player.equipAttack - GameScreen.catalog.getValue(itemBefore) + GameScreen.catalog.getValue(Player.equipSlots[0]) + owner.session.hud.bonuses[0];
                                    Player.equipAttack = Player.equipAttack - GameScreen.catalog.getValue(itemBefore) + GameScreen.catalog.getValue(Player.equipSlots[0]);
                                    break;
                                case 1:
                                case 2:
                                    Player.defense = Player.equipDefense - GameScreen.catalog.getValue(itemBefore) + GameScreen.catalog.getValue(Player.equipSlots[this.selectedGroup]) + owner.session.hud.bonuses[1];
                                    Player.equipDefense = Player.equipDefense - GameScreen.catalog.getValue(itemBefore) + GameScreen.catalog.getValue(Player.equipSlots[this.selectedGroup]);
                                    break;
                            }
                        }

                        // Post-equip stat recalculation
                        if (owner.session.hud.bonusTick <= 0 && !owner.session.stage.skillReady) {
                            Player.recalcAttack();
                        }
                    }
                } else {
                    // cursor >= 4  →  unequip the selected group
                    if (Player.equipSlots[this.selectedGroup] != -1) {
                        int itemRemoved = Player.equipSlots[this.selectedGroup];
                        Player.equipSlots[this.selectedGroup] = -1;

                        if (owner.session.hud.bonusTick > 0) {
                            switch (this.selectedGroup) {
                                case 0:
                                    Player.attack -= GameScreen.catalog.getValue(itemRemoved);
                                    Player.equipAttack -= GameScreen.catalog.getValue(itemRemoved);
                                    break;
                                case 1:
                                case 2:
                                    Player.defense -= GameScreen.catalog.getValue(itemRemoved);
                                    Player.equipDefense -= GameScreen.catalog.getValue(itemRemoved);
                                    break;
                            }
                            // itemRemoved now reads -1, so the hero pass below subtracts getValue(-1) rather
                            // than the removed item's price a second time.
                            itemRemoved = Player.equipSlots[this.selectedGroup];
                        }

                        if (owner.session.stage.skillReady) {
                            switch (this.selectedGroup) {
                                case 0:
                                    Player.attack -= GameScreen.catalog.getValue(itemRemoved);
                                    Player.equipAttack -= GameScreen.catalog.getValue(itemRemoved);
                                    break;
                                case 1:
                                case 2:
                                    Player.defense -= GameScreen.catalog.getValue(itemRemoved);
                                    Player.equipDefense -= GameScreen.catalog.getValue(itemRemoved);
                                    break;
                            }
                        }

                        if (owner.session.hud.bonusTick <= 0 && !owner.session.stage.skillReady) {
                            Player.recalcAttack();
                        }
                    }
                }
                break;
                case -4: // next cell in the row (wrapping)
                    // secondRow tracks the row: the second row wraps within 8..15, the first
                    // within 0..7, so left/right never leave the row. Example: 15 then -4 gives 8.
                    if (this.secondRow) {
                        this.cursor = ++this.cursor > 15 ? 8 : this.cursor;
                    } else {
                        this.cursor = ++this.cursor > 7 ? 0 : this.cursor;
                    }
                    this.buildDescription(this.cursor);
                    break;
                case -3: // previous cell in the row (wrapping)
                    if (this.secondRow) {
                        this.cursor = --this.cursor < 8 ? 15 : this.cursor;
                    } else {
                        this.cursor = --this.cursor < 0 ? 7 : this.cursor;
                    }
                    this.buildDescription(this.cursor);
                    break;
                // Up/down toggles the row by adding or subtracting 8 modulo 16; the flag is set to
                // match. Example: cursor 12 plus 8 is 20, minus 16 is 4 on the first row.
                case -2: // cursor += 8, wrapping past the second row
                    this.cursor += 8;
                    secondRow = true;
                    if (this.cursor > 15) {
                        this.cursor -= 16;
                        secondRow   = false;
                    }
                    this.buildDescription(this.cursor);
                    break;
                case -1: // cursor -= 8, wrapping past the first row
                    this.cursor -= 8;
                    secondRow = false;
                    if (this.cursor < 0) {
                        this.cursor += 16;
                        secondRow   = true;
                    }
                    this.buildDescription(this.cursor);
                    break;
            }
        }

        // After every key event in mode 1 or 2: update hintState.
        if (mode == 1 || mode == 2) {
            // hintState is recomputed after every key in modes 1 and 2 so paint() never shows a
            // hint for a cell the cursor has left.
            if (this.cursor < 4) {
                // hintState 1 if the cell has an item, 0 if it is empty
                hintState = (owner.inventory.slots[this.cursor + this.selectedGroup * 4][0] != -1) ? 1 : 0;
            } else {
                // hintState 2 if the group has an equipped item, 0 otherwise
                hintState = (Player.equipSlots[this.selectedGroup] != -1) ? 2 : 0;
            }
        }
    }

    // ── buildDescription() ───────────────────────────────────────────────────
    // Resolves the item at grid position [slot] (0-3 within the group) and
    // builds a word-wrapped description from the item table matching the
    // item id range.
    private void buildDescription(int slot) {
        // Old text is dropped before any early return, so an empty cell never shows the previous
        // item's description.
        this.descLines = null;
        this.descText  = null;
        // Frees the old description strings before new ones are built.
        System.gc();

        // Only slots 0-3 name an item; larger slots leave descLines null, which drawDescription
        // treats as nothing to draw.
        if (slot > 3) { return; } // cells 4+ hold no item

        int idx = slot + selectedGroup * 4;
        // The -1 test reads the table before idx > 15 is checked, so idx must already be in range;
        // with slot <= 3 and group 0-3 it is at most 15.
        if (owner.inventory.slots[idx][0] == -1 || idx > 15) { return; } // empty cell

        descLines = new Vector();
        int subIdx = ItemCatalog.getGroupIndex(owner.inventory.slots[idx][0]);

        int itemId = owner.inventory.slots[idx][0];
        // idBounds holds inclusive id ranges in pairs: weapon, armor, helmet, ring. An id in no
        // range leaves descText null before wrapping.
        if (itemId >= ItemCatalog.idBounds[0] && itemId <= ItemCatalog.idBounds[1]) {
            this.descText = GameScreen.catalog.weaponEntries[subIdx][0] + "，" + GameScreen.catalog.weaponEntries[subIdx][1];
        } else if (itemId >= ItemCatalog.idBounds[2] && itemId <= ItemCatalog.idBounds[3]) {
            this.descText = GameScreen.catalog.armorEntries[subIdx][0] + "，" + GameScreen.catalog.armorEntries[subIdx][1];
        } else if (itemId >= ItemCatalog.idBounds[4] && itemId <= ItemCatalog.idBounds[5]) {
            this.descText = GameScreen.catalog.helmetEntries[subIdx][0] + "，" + GameScreen.catalog.helmetEntries[subIdx][1];
        } else if (itemId >= ItemCatalog.idBounds[6] && itemId <= ItemCatalog.idBounds[7]) {
            this.descText = GameScreen.catalog.ringEntries[subIdx][0] + "，" + GameScreen.catalog.ringEntries[subIdx][1];
        }

        // Word-wrap the description string into lines
        TextUtil.wrapText(descLines, this.descText, this.panelWidth - 8, 0);
        // A new description always starts on its first page.
        pageIndex = 0;

        // Compute total pages
        this.pageCount = TextUtil.pageCount(descLines.size(), linesPerPage);
    }

    // ── Garbage collector shim ────────────────────────────────────────────────
    public static void collectGarbage() {
        System.gc();
    }
}
