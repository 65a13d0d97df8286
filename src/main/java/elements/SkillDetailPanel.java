package elements;

import abcd.GameSettings;
import game.GameScene;
import game.GameScreen;
import game.GameView;
import game.SkillMenu;
import rms.SaveSlot;
import tools.GameTexts;
import tools.Screen;
import tools.TextUtil;

import java.util.Calendar;

import javax.microedition.lcdui.Graphics;

/**
 * Save (menu item 2: drawMain, handleMainKey) and load (menu item 3: drawSub, handleSubKey)
 * screen of the in-game system menu, for the two save slots. The slot summaries are the ones
 * GameScreen read into the view (slotRows, slotStatus, slotHp). A save is written in the layout
 * GameScreen (load step 10) and MenuScreen read back.
 */
public final class SkillDetailPanel {
    public SkillMenu menu = null;
    /**
     * Always 0 or 1; the up and down keys toggle it.
     */
    public int slot = 0;
    // frames left to show the "saved" message
    private int messageTicks = 0;

    public SkillDetailPanel(SkillMenu menu) {
        this.menu = menu;
    }

    public final void tick() {
        if (this.messageTicks > 0) {
            this.messageTicks--;
        }
    }

    public final void drawMain(Graphics graphics) {
        drawSlots(graphics, "保存进度");
        if (this.messageTicks > 0) {
            TextUtil.drawFramedText(graphics, "保存成功", Screen.centerX, Screen.centerY, 0x92918c, 0xffffae, 0, -1, 0, 0);
        }
    }

    public final void drawSub(Graphics graphics) {
        drawSlots(graphics, "读取进度");
    }

    private void drawSlots(Graphics graphics, String title) {
        GameView view = this.menu.view;
        int x = Screen.centerX - 76;
        int y = view.offsetY + 50;
        // Room for two text lines: the location and HP, then the time and date.
        int h = TextUtil.lineHeight * 2 + 4;
        graphics.setFont(TextUtil.font);
        graphics.setColor(13421772);
        graphics.drawString(title, Screen.centerX, y - TextUtil.lineHeight - 8, 17);
        for (int i = 0; i < 2; i++) {
            int rowY = y + i * (h + 10);
            if (i == this.slot) {
                graphics.setColor(16777062);
                graphics.drawRect(x - 4, rowY - 2, 159, h);
                graphics.setColor(3342387);
                graphics.fillRect(x - 3, rowY - 1, 158, h - 1);
            }
            graphics.setColor(16777215);
            int[] row = view.slotRows[i];
            // row[0] == -1 marks an empty slot
            if (row[0] == -1) {
                graphics.drawString("存档" + (i + 1) + "  无存档记录", x, rowY, 20);
            } else {
                // slotStatus holds the stageId of the save, used as an index into locationNames.
                graphics.drawString("存档" + (i + 1) + "  " + GameTexts.locationNames[view.slotStatus[i]] + "  HP" + view.slotHp[i], x, rowY, 20);
                // Row 2 of a save is hour, minute, second, year, month, day; hour 9, minute 5,
                // second 3 prints "09:05:03".
                graphics.drawString(twoDigits(row[0]) + ":" + twoDigits(row[1]) + ":" + twoDigits(row[2]) + "  " + row[3] + "-" + twoDigits(row[4]) + "-" + twoDigits(row[5]), x, rowY + TextUtil.lineHeight, 20);
            }
        }
    }

    private static String twoDigits(int value) {
        // Pads one-digit values: 7 gives "07", 12 stays "12".
        return value < 10 ? "0" + value : "" + value;
    }

    public final void handleMainKey(int keyCode) {
        // While the message shows, further confirms are ignored, so holding the key cannot write
        // again before the 20 ticks run out.
        if (moveOrBack(keyCode) && this.messageTicks == 0) {
            save();
            this.messageTicks = 20;
        }
    }

    /**
     * Loading does what the main menu's Continue does: the game screen is rebuilt and restores the
     * chosen slot. An empty slot is ignored.
     */
    public final void handleSubKey(int keyCode) {
        if (moveOrBack(keyCode) && this.menu.view.slotRows[this.slot][0] != -1) {
            // The flags are set before the switch so that the rebuilt screen finds them when it
            // loads.
            GameSettings.saveSlot = this.slot;
            GameSettings.loadFromSave = true;
            this.menu.view.core.switchScreen(4);
        }
    }

    // Up and down switch the slot and -7 returns to the item list; true for a confirm key.
    private boolean moveOrBack(int keyCode) {
        switch (keyCode) {
            case -7:
                // Leaving clears the message so it is not shown again on the next visit.
                this.messageTicks = 0;
                this.menu.state = 1;
                return false;
            case -1:
            case -2:
                // With two slots, up and down both move to the other one.
                this.slot = this.slot == 0 ? 1 : 0;
                return false;
            case -5:
            case -6:
                return true;
            default:
                return false;
        }
    }

    private void save() {
        GameView view = this.menu.view;
        GameScene stage = view.session.stage;
        // stageId, then the seven values GameScene restores from savedPos; the frame is the standing
        // frame of the hero's direction (five frames per direction)
        int[] header = {GameSettings.stageId, TileMap.viewX, TileMap.viewY, TileMap.offsetX, TileMap.offsetY,
                stage.hero.posX, stage.hero.posY, stage.hero.getFrame() / 5 * 5};
        // The save time goes into data row 2 and becomes the slot's new summary row.
        Calendar now = Calendar.getInstance();
        int[][] data = {
            {Player.money, Player.exp, view.session.hud.energy, Player.hp, Player.coins, Player.bonusPoints},
            {Player.level, Player.items, Player.equipSlots[0], Player.equipSlots[1], Player.equipSlots[2], Player.equipSlots[3]},
            {now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND),
                now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH)},
            {Player.equipStats[0], Player.equipStats[1], Player.equipStats[2], Player.equipSlots[4], Player.equipSlots[5], Player.equipSlots[6]},
            {Player.gold, Player.mana, Player.equipStats[3], Player.maxHp, Player.maxMana, GameSettings.stageId},
            {Player.boastState}
        };
        // mission kinds of the records "1".."n", in the order GameScreen restores them
        int count = 0;
        // Counting stops at the first missing key, so records after a gap are not saved.
        while (GameScreen.mission.records.get(Integer.toString(count + 1)) != null) {
            count++;
        }
        int[] kinds = new int[count];
        for (int i = 0; i < count; i++) {
            kinds[i] = ((LevelData) GameScreen.mission.records.get(Integer.toString(i + 1))).kind;
        }
        SaveSlot recordStore = new SaveSlot();
        recordStore.open(this.slot);
        // The record holds header, inventory, stats, then the kinds and quest states as one
        // two-row table.
        recordStore.save(header, view.inventory.slots, data, new int[][]{kinds, QuestPanel.questStates});
        recordStore.close();
        // The view's summaries are updated at once, so the list shows the new save without
        // rereading the store. The view keeps data[2] itself, not a copy.
        view.slotRows[this.slot] = data[2];
        view.slotStatus[this.slot] = GameSettings.stageId;
        view.slotHp[this.slot] = Player.hp;
    }
}
