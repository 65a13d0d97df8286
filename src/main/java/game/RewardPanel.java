/*
 * Drives the modal overlays of a game scene: timed popups from texts or the shared messages queue,
 * DialogScreen conversations with the Enemy held in element, and map exits. GameScene.state
 * carries the mode. Dialog openers set it to 1, and updateDialog or handleKey return it to 0.
 * grantReward and onInterfaceSelected fill texts and set it to 2, and paintPopup steps through
 * those texts back to 0. GameScene.frame is the per-message timer and phase chooses how a message
 * is laid out. Methods that read element need it set beforehand, because they dereference it
 * without a null check.
 */
package game;

import elements.Actor2;
import elements.Enemy;
import elements.ItemCatalog;
import elements.LevelData;
import elements.Player;

import java.util.Vector;

import abcd.GameSettings;
import dialog.DialogScreen;
import tools.Screen;
import tools.SpriteDrawer;
import tools.TextUtil;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Popup and dialog driver for reward messages, pending result texts, event dialogs and map exits;
 * reads and writes shared static state on GameScene, Player, DialogScreen and GameSettings.
 */
public final class RewardPanel {

    /**
     * Supplies hud, session.inventory and changeScene to this class.
     */
    private GameScreen controller = null;
    /**
     * Scene whose dialog, dialogOpen flag, resetInput, heroDir and scene tables this class reads
     * and replaces.
     */
    private GameScene stage = null;

    /**
     * Scratch record reused by every quest scan; after a scan it holds the last record looked up,
     * not necessarily a match.
     */
    public LevelData currentItem = null;
    /**
     * Scratch record for the linked-item checks inside the requirement scans.
     */
    public LevelData targetItem = null;
    /**
     * Position in texts for paintPopup and in messages for paintResult; both advance it and reset
     * it to 0 when their list ends.
     */
    public int index = 0;
    public String[] texts = null;
    /**
     * Static, so queued result strings are shared by every instance; paintResult empties it once
     * index reaches its size.
     */
    public static Vector messages = new Vector();
    /**
     * Cached icon sheet, loaded lazily by drawIcon and dropped after each message so the next icon
     * draw loads it again.
     */
    public Image bgImage = null;
    /**
     * An item id between the first and last ItemCatalog.idBounds entries gives icon layout; 5 runs
     * the boast sequence; 6 hides box and text; 10 clears equip slot 5 when its message ends.
     */
    public int phase = 0;
    /**
     * Serves as both the icon width reserved before item text and the minimum box height for item
     * messages.
     */
    private int padding = 16;
    String successText = "吹牛成功 获得额外奖励";
    String failText = "吹牛失败 没有额外奖励";
    String idleText = "未尝试吹牛 没有额外奖励";
    /**
     * Step 0 to 3 of the boast reward sequence; it wraps to 0 after the fourth step.
     */
    int rewardStep = 0;
    /**
     * The NPC currently being handled; several methods set it to null once the interaction ends.
     */
    public Enemy element = null;
    /**
     * Frame index that finishRandomDialog puts back on the element when there is no chat line.
     */
    public int selection = 0;

    public RewardPanel(GameScreen screen, GameScene scene) {
        controller = screen;
        stage = scene;
    }

    /**
     * Precondition: texts is non-null and index is below texts.length. The box is sized from
     * texts[index] and centred on the screen, then the frame timer decides whether to move to the
     * next text.
     */
    public final void paintPopup(Graphics g) {
        g.setFont(TextUtil.font);
        int textWidth = TextUtil.font.stringWidth(texts[index]);
        int textHeight = TextUtil.font.getHeight();
        int boxWidth;
        int boxHeight;
        int textOffset = 0;
        g.setClip(0, 0, Screen.width, Screen.height);
        // item phases reserve room for a 16px icon in front of the text
        if (phase >= ItemCatalog.idBounds[0] && phase <= ItemCatalog.idBounds[ItemCatalog.idBounds.length - 1]) {
            // Example: a text 80 px wide gives boxWidth 96, and the text is drawn from x + 16,
            // leaving the icon its 16 px.
            boxWidth = textWidth + padding;
            if (textHeight <= padding) {
                // Shift binds looser than minus, so this is (padding - textHeight) / 2; a 12 px
                // font gives offset 2, centring the text in the 16 px box.
                textOffset = padding - textHeight >> 1;
                boxHeight = padding;
            } else {
                boxHeight = TextUtil.font.getHeight();
            }
        } else {
            boxWidth = TextUtil.font.stringWidth(texts[index]);
            boxHeight = TextUtil.font.getHeight();
        }
        int x = Screen.centerX - boxWidth / 2;
        int y = Screen.centerY - boxHeight / 2;
        // Phase 6 skips both frame and fill, so nothing but the icon step runs for it.
        if (phase != 6) {
            g.setColor(16777062);
            // The outline is one pixel larger on each side than the fill below it, so the border
            // stays visible around the dark fill.
            g.drawRect(x - 10 - 3, y - 4 - 2, boxWidth + 20 + 6, boxHeight + 8 + 4);
            g.setColor(3342387);
            g.fillRect(x - 10 - 2, y - 4 - 1, boxWidth + 20 + 4, boxHeight + 8 + 3);
        }
        g.setColor(16777215);
        // Clipping to the box keeps text from drawing past its measured width.
        g.setClip(Screen.centerX - boxWidth / 2, y, boxWidth, boxHeight);
        if (phase >= ItemCatalog.idBounds[0] && phase <= ItemCatalog.idBounds[ItemCatalog.idBounds.length - 1]) {
            // MIDP anchor 20 is TOP|LEFT, and 17 below is TOP|HCENTER.
            TextUtil.drawText(g, texts[index], x + padding, y + textOffset, 20);
        } else if (phase != 6) {
            TextUtil.drawText(g, texts[index], Screen.centerX, y + textOffset, 17);
        }
        drawIcon(g, y, x - 6);
        // Each message stays up for about 16 timer ticks, then the next one shows. After the last
        // one, state 0 leaves the popup.
        if (GameScene.frame > 15) {
            index++;
            GameScene.frame = 0;
            bgImage = null;
            phase = 0;
            // Resetting phase to 0 makes every later text use the plain centred layout with no
            // icon.
            controller.hud.reset();
            // Example: with two texts, index reaches 2 after the second one times out, so it wraps
            // to 0 and state 0 ends the popup.
            if (index == texts.length) {
                index = 0;
                GameScene.state = 0;
            }
        }
    }

    /**
     * Performs the same step as the paintPopup timeout, without resetting the HUD, so a message
     * can be skipped before its time runs out.
     */
    public final void advance() {
        index++;
        GameScene.frame = 0;
        bgImage = null;
        phase = 0;
        if (index == texts.length) {
            index = 0;
            GameScene.state = 0;
        }
    }

    /**
     * Shows one pending result text per cycle. Phase 5 instead runs the boast outcome, a four-step
     * sequence of exp, money and moral-value rewards keyed off equip slots 5/6 (8, 9 or 10) and
     * Player.boastState.
     */
    private void paintResult(Graphics g) {
        g.setFont(TextUtil.font);
        int textWidth;
        int textHeight;
        // Phase 5 starts from idleText's width, but the branch below replaces boxWidth with the
        // width of whichever boast text the slots select.
        if (phase == 5) {
            textWidth = TextUtil.font.stringWidth(idleText);
            textHeight = TextUtil.font.getHeight();
        } else {
            textWidth = TextUtil.font.stringWidth((String) messages.elementAt(index));
            textHeight = TextUtil.font.getHeight();
        }
        int boxWidth = textWidth;
        int boxHeight = textHeight;
        int textOffset = 0;
        g.setClip(0, 0, Screen.width, Screen.height);
        // Item phases get the same icon room and vertical centring as in paintPopup.
        if (phase >= ItemCatalog.idBounds[0] && phase <= ItemCatalog.idBounds[ItemCatalog.idBounds.length - 1]) {
            boxWidth += padding;
            if (textHeight <= padding) {
                textOffset = padding - textHeight >> 1;
                boxHeight = padding;
            } else {
                boxHeight = TextUtil.font.getHeight();
            }
        } else if (phase == 5) {
            // Success wording is sized only when boastState is 4, but it is drawn whenever a slot holds
            // 10. The measured width and the drawn text can therefore differ.
            if (Player.boastState == 4 && (Player.equipSlots[5] == 10 || Player.equipSlots[6] == 10)) {
                boxWidth = TextUtil.font.stringWidth(successText);
            } else if (Player.equipSlots[5] == 8 || Player.equipSlots[6] == 8) {
                boxWidth = TextUtil.font.stringWidth(failText);
            } else if (Player.equipSlots[5] == 9 || Player.equipSlots[6] == 9) {
                boxWidth = TextUtil.font.stringWidth(idleText);
            }
            boxHeight = TextUtil.font.getHeight();
        } else {
            boxWidth = TextUtil.font.stringWidth((String) messages.elementAt(index));
            boxHeight = TextUtil.font.getHeight();
        }
        int x = Screen.centerX - boxWidth / 2;
        int y = Screen.centerY - boxHeight / 2;
        // The box is drawn only while frame is below 17, so setting frame to 17 at the end of a
        // boast sequence hides it for that final tick.
        if (GameScene.frame < 17) {
            if (phase != 6) {
                g.setColor(16777062);
                g.drawRect(x - 10 - 3, y - 4 - 2, boxWidth + 20 + 6, boxHeight + 8 + 4);
                g.setColor(3342387);
                g.fillRect(x - 10 - 2, y - 4 - 1, boxWidth + 20 + 4, boxHeight + 8 + 3);
            } else {
                // Forcing frame to 16 makes phase 6 expire in this same call and reach the frame
                // == 16 branch that clears slot 6.
                GameScene.frame = 16;
            }
        }
        g.setColor(16777215);
        g.setClip(Screen.centerX - boxWidth / 2, y, boxWidth, boxHeight);
        if (phase >= ItemCatalog.idBounds[0]) {
            g.drawString((String) messages.elementAt(index), x + padding, y + textOffset, 20);
        } else if (phase == 5) {
            if (GameScene.frame < 17) {
                if (Player.equipSlots[5] == 10 || Player.equipSlots[6] == 10) {
                    g.drawString(successText, Screen.centerX, y + textOffset, 17);
                } else if (Player.equipSlots[5] == 8 || Player.equipSlots[6] == 8) {
                    g.drawString(failText, Screen.centerX, y + textOffset, 17);
                } else if (Player.equipSlots[5] == 9 || Player.equipSlots[6] == 9) {
                    g.drawString(idleText, Screen.centerX, y + textOffset, 17);
                }
            }
        } else if (phase != 6) {
            g.drawString((String) messages.elementAt(index), Screen.centerX, y + textOffset, 17);
        }
        // The boast sequence draws no icon.
        if (phase != 5) {
            drawIcon(g, y, x - 6);
        }
        if (GameScene.frame > 15) {
            // Clearing happens only when the message ends exactly on frame 16, either by a normal
            // timeout or by the phase 6 shortcut above.
            if (GameScene.frame == 16) {
                if (phase == 10) {
                    Player.equipSlots[5] = -1;
                    Player.boastState = 0;
                } else if (phase == 6) {
                    Player.equipSlots[6] = -1;
                    Player.boastState = 0;
                }
            }
            index++;
            // In these boast states index is wound back to 0, so the queue is not judged finished
            // and the dialog does not advance yet.
            if (phase == 5) {
                if (Player.boastState == 5 && (Player.equipSlots[5] == 8 || Player.equipSlots[6] == 8)) {
                    index = 0;
                } else if (GameScene.frame == 18 && Player.equipSlots[5] == 10) {
                    index = 0;
                    Player.boastState = 0;
                } else if (Player.boastState == 10 && Player.equipSlots[6] == 10
                        || Player.boastState == 9 && (Player.equipSlots[5] == 9 || Player.equipSlots[6] == 9)) {
                    index = 0;
                }
            }
            GameScene.frame = 0;
            phase = 0;
            bgImage = null;
            controller.hud.reset();
            // When the queue is exhausted, statChanged is cleared so paint stops routing here, and
            // the dialog is advanced to its next line.
            if (index == messages.size()) {
                messages.removeAllElements();
                index = 0;
                stage.dialog.statChanged = false;
                stage.dialog.advanceReady = true;
                stage.dialog.advanceLine();
                return;
            }
            return;
        }
        // Frame 14 is the moment each reward step fires. Resetting frame to 0 schedules the next
        // step 14 ticks later, and frame 17 after the fourth step ends the message on the next
        // check. Example: steps 0 to 3 fire on four successive frame-14 ticks.
        if (GameScene.frame == 14) {
            if ((Player.boastState == 9 || Player.boastState == 5) && phase == 5) {
                if (Player.equipSlots[5] == 8 || Player.equipSlots[5] == 9) {
                    // Slot 5 holding 8 or 9 gives 50 exp, 100 money and 15 to the value that
                    // addGold changes. The fourth step only changes the shown text.
                    switch (rewardStep) {
                        case 0:
                            failText = "经验+50";
                            idleText = "经验+50";
                            Player.gainExp(50);
                            break;
                        case 1:
                            failText = "金钱+100";
                            idleText = "金钱+100";
                            Player.addMoney(100);
                            break;
                        case 2:
                            failText = "善恶值+15";
                            idleText = "善恶值+15";
                            Player.addGold(15);
                            controller.hud.refreshCharge();
                            break;
                        case 3:
                            failText = "善恶值+15";
                            idleText = "善恶值+15";
                            break;
                    }
                    // The step counter is shared with the slot 6 block and the success blocks
                    // below.
                    rewardStep++;
                    if (rewardStep >= 4) {
                        GameScene.frame = 17;
                        rewardStep = 0;
                        failText = "吹牛失败 没有额外奖励";
                        idleText = "未尝试吹牛 没有额外奖励";
                    } else {
                        GameScene.frame = 0;
                    }
                }

                // This block is not an else. If both slots hold 8 or 9, rewardStep increments twice
                // in one tick.
                if (Player.equipSlots[6] == 8 || Player.equipSlots[6] == 9) {
                    // Same sequence as slot 5, except that the money step gives 300.
                    switch (rewardStep) {
                        case 0:
                            failText = "经验+50";
                            idleText = "经验+50";
                            Player.gainExp(50);
                            break;
                        case 1:
                            failText = "金钱+300";
                            idleText = "金钱+300";
                            Player.addMoney(300);
                            break;
                        case 2:
                            failText = "善恶值+15";
                            idleText = "善恶值+15";
                            Player.addGold(15);
                            controller.hud.refreshCharge();
                            break;
                        case 3:
                            failText = "善恶值+15";
                            idleText = "善恶值+15";
                            break;
                    }
                    rewardStep++;
                    if (rewardStep >= 4) {
                        GameScene.frame = 17;
                        rewardStep = 0;
                        failText = "吹牛失败 没有额外奖励";
                        idleText = "未尝试吹牛 没有额外奖励";
                    } else {
                        GameScene.frame = 0;
                    }
                }
            }

            // Successful boasts are handled only at boastState 4. Every other case ends here for this
            // tick.
            if (phase != 5 || Player.boastState != 4) {
                return;
            }

            // Slot 5 is tested first, so slot 6's success sequence runs only when slot 5 does not
            // hold 10.
            if (Player.equipSlots[5] == 10) {
                // A slot-5 success gives 150 exp, then 300 money, then 45 moral value. When done,
                // boastState goes back to 0.
                switch (rewardStep) {
                    case 0:
                        successText = "经验+150";
                        Player.gainExp(150);
                        break;
                    case 1:
                        successText = "金钱+300";
                        Player.addMoney(300);
                        break;
                    case 2:
                        successText = "善恶值+45";
                        Player.addGold(45);
                        controller.hud.refreshCharge();
                        break;
                    case 3:
                        successText = "善恶值+45";
                        break;
                }
                rewardStep++;
                if (rewardStep < 4) {
                    GameScene.frame = 0;
                } else {
                    GameScene.frame = 17;
                    rewardStep = 0;
                    Player.boastState = 0;
                    successText = "吹牛成功 获得额外奖励";
                }
            } else if (Player.equipSlots[6] == 10) {
                // A slot-6 success gives 900 money and does not refresh the HUD stats. When done,
                // boastState is set to 10, which matches the index rewind test above.
                switch (rewardStep) {
                    case 0:
                        successText = "经验+150";
                        Player.gainExp(150);
                        break;
                    case 1:
                        successText = "金钱+900";
                        Player.addMoney(900);
                        break;
                    case 2:
                        successText = "善恶值+45";
                        Player.addGold(45);
                        break;
                    case 3:
                        successText = "善恶值+45";
                        break;
                }
                rewardStep++;
                if (rewardStep < 4) {
                    GameScene.frame = 0;
                } else {
                    GameScene.frame = 17;
                    rewardStep = 0;
                    Player.boastState = 10;
                    successText = "吹牛成功 获得额外奖励";
                }
            }

        }
    }

    /**
     * Opens the dialog for the first offeredQuests record of kind 0 and puts the UI into dialog state 1.
     * It does nothing when there is none.
     */
    public final void showPendingDialog() {
        // Precondition: element is set. offeredQuests holds keys into GameScreen.mission.records,
        // and offerDialogs is read at the same index i.
        if (element.offeredQuests.length == 0) {
            return;
        }
        for (int i = 0; i < element.offeredQuests.length; i++) {
            currentItem = (LevelData) GameScreen.mission.records.get(element.offeredQuests[i]);
            if (currentItem.kind != 0) {
                continue;
            }
            stage.dialog = null;
            // Each opener replaces any existing dialog with a fresh DialogScreen built with the
            // same fixed arguments.
            stage.dialog = new DialogScreen(stage, null, 2, 1, 10);
            stage.dialog.showDialog(element.offerDialogs[i], 0, 0, 64, 28, 33);
            stage.dialogOpen = true;
            if (element != null) {
                element.talking = true;
            }
            stage.resetInput();
            // State 1 stays in effect until updateDialog finds the script finished or handleKey's
            // confirm ends the dialog.
            GameScene.state = 1;
            break;
        }
    }

    /**
     * Runs the same kind-0 scan as showPendingDialog without opening anything; currentItem is left
     * at the last record examined.
     */
    public final boolean hasPendingReward(Enemy e) {
        if (e.offeredQuests.length == 0) {
            return false;
        }
        for (int i = 0; i < e.offeredQuests.length; i++) {
            currentItem = (LevelData) GameScreen.mission.records.get(e.offeredQuests[i]);
            if (currentItem.kind != 0) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * True when some kind-1 record in turnInQuests has every condition met. Linked records must have the
     * expected kind, money must be at or above the threshold for type 1, and other types need the
     * item in the inventory.
     */
    public final boolean meetsRequirements(Enemy e) {
        if (e.turnInQuests.length == 0) {
            return false;
        }
        for (int i = 0; i < e.turnInQuests.length; i++) {
            currentItem = (LevelData) GameScreen.mission.records.get(e.turnInQuests[i]);
            if (currentItem.kind != 1) {
                continue;
            }
            // met counts satisfied conditions, and the record passes only if every linked item and
            // every condition counted. Example: two linked ids with matching kinds plus a money
            // condition of 300 while holding 500 gives met 3 = 2 + 1, so it returns true.
            int met = 0;
            int itemCount = currentItem.linkedIds[2].length;
            int pointCount = currentItem.conditions.length;
            if (itemCount != 0) {
                for (int k = 0; k < itemCount; k++) {
                    targetItem = (LevelData) GameScreen.mission.records.get(currentItem.linkedIds[2][k]);
                    if (targetItem.kind == currentItem.linkedKinds[2][k]) {
                        met++;
                    }
                }

            }
            // A kind-1 record with no linked ids and no conditions gives 0 == 0 and always passes.
            if (pointCount != 0) {
                for (int k = 0; k < pointCount; k++) {
                    // Condition type 1 compares money with column 1; any other type treats column
                    // 0 as an item id and asks only whether the inventory has it.
                    if (currentItem.conditions[k][0] == 1) {
                        if (Player.money >= currentItem.conditions[k][1]) {
                            met++;
                        }
                        continue;
                    }
                    if (controller.session.inventory.has(currentItem.conditions[k][0])) {
                        met++;
                    }
                }

            }
            if (met == itemCount + pointCount) {
                return true;
            }
        }

        return false;
    }

    /**
     * Draws the 16x16 cell for the current phase from the icon sheet. If loading fails the draw is
     * skipped and loading is tried again on the next call. Note the order of the parameters: y
     * comes before x.
     */
    private void drawIcon(Graphics g, int offsetY, int offsetX) {
        if (phase >= ItemCatalog.idBounds[0] && phase <= ItemCatalog.idBounds[ItemCatalog.idBounds.length - 1]) {
            if (bgImage == null) {
                bgImage = TextUtil.loadImage("/ui/ui18.png");
            }
            if (bgImage != null) {
                SpriteDrawer.drawCell(g, bgImage, ItemCatalog.iconX(phase), ItemCatalog.iconY(phase), 16, 16, offsetX, offsetY);
            }
        }
    }

    /**
     * Returns true only if no kind-1 prerequisite record exists. Otherwise it opens one of three
     * dialogs and returns false: turnInDialogs when all conditions are met, a random chatDialogs line when
     * reminderDialogs is empty, and reminderDialogs[i] otherwise. Only the first kind-1 record is ever looked at.
     */
    public final boolean checkPrerequisites() {
        // Precondition: element is set. turnInDialogs and reminderDialogs are read at the same
        // index as turnInQuests. The requirement test repeats meetsRequirements line for line.
        if (element.turnInQuests.length == 0) {
            return true;
        }
        for (int i = 0; i < element.turnInQuests.length; i++) {
            currentItem = (LevelData) GameScreen.mission.records.get(element.turnInQuests[i]);
            if (currentItem.kind != 1) {
                continue;
            }
            int met = 0;
            int itemCount = currentItem.linkedIds[2].length;
            int pointCount = currentItem.conditions.length;
            if (itemCount != 0) {
                for (int k = 0; k < itemCount; k++) {
                    targetItem = (LevelData) GameScreen.mission.records.get(currentItem.linkedIds[2][k]);
                    if (targetItem.kind == currentItem.linkedKinds[2][k]) {
                        met++;
                    }
                }

            }
            if (pointCount != 0) {
                for (int k = 0; k < pointCount; k++) {
                    if (currentItem.conditions[k][0] == 1) {
                        if (Player.money >= currentItem.conditions[k][1]) {
                            met++;
                        }
                        continue;
                    }
                    if (controller.session.inventory.has(currentItem.conditions[k][0])) {
                        met++;
                    }
                }

            }
            if (met == itemCount + pointCount) {
                stage.dialog = null;
                stage.dialog = new DialogScreen(stage, null, 2, 1, 10);
                stage.dialog.showDialog(element.turnInDialogs[i], 0, 0, 64, 28, 33);
                stage.dialogOpen = true;
                if (element != null) {
                    element.talking = true;
                }
                stage.resetInput();
                GameScene.state = 1;
                return false;
            }
            if (element.reminderDialogs.length == 0) {
                stage.dialog = null;
                stage.dialog = new DialogScreen(stage, null, 2, 1, 10);
                int pick = TextUtil.randomInt(0, element.chatDialogs.length);
                stage.dialog.showDialog(element.chatDialogs[pick], 0, 0, 64, 28, 33);
                stage.dialogOpen = true;
                if (element != null) {
                    element.talking = true;
                }
                stage.resetInput();
                GameScene.state = 1;
                return false;
            }
            stage.dialog = null;
            stage.dialog = new DialogScreen(stage, null, 2, 1, 10);
            stage.dialog.showDialog(element.reminderDialogs[i], 0, 0, 64, 28, 33);
            stage.dialogOpen = true;
            if (element != null) {
                element.talking = true;
            }
            stage.resetInput();
            GameScene.state = 1;
            return false;
        }

        // Reached when turnInQuests holds no kind-1 record.
        return true;
    }

    /**
     * Shows a random chatDialogs line. With none, it restores the element's facing animation and state
     * and releases it.
     */
    public final void finishRandomDialog() {
        // Precondition: element is set; it is released only on the branch with no chat lines.
        if (element.chatDialogs.length != 0) {
            stage.dialog = null;
            stage.dialog = new DialogScreen(stage, null, 2, 1, 10);
            // randomInt draws an index from 0 to chatDialogs.length - 1 here.
            int i = TextUtil.randomInt(0, element.chatDialogs.length - 1);
            stage.dialog.showDialog(element.chatDialogs[i], 0, 0, 64, 28, 33);
            stage.dialogOpen = true;
            if (element != null) {
                element.talking = true;
            }
            stage.resetInput();
            GameScene.state = 1;
            return;
        }
        if (element != null && element.image != null) {
            // A positive range marks an element that walks, so its walk animation for its current
            // facing is restored before the frame is set.
            if (element.range > 0) {
                element.setAnimation(Actor2.walkAnimations[element.facing], element.facing);
            }
            element.setFrame(selection);
            element = null;
        }
    }

    /**
     * Negative pendingAction values pick a facing state: -1 → 0, -2 → 5, -3 → 10, -4 → 15. Any other
     * value leaves the actor as it is.
     */
    public static void applyFacing(Actor2 actor) {
        // applyFacingStep pairs these frames with moves, so frame 0 faces down (+y), 5 up, 10
        // right (+x) and 15 left. Clearing the animation first keeps it from replacing the chosen
        // frame.
        switch (GameScene.pendingAction) {
            default:
                break;

            case -1:
                actor.setAnimation(null, 0);
                actor.setFrame(0);
                break;

            case -2:
                actor.setAnimation(null, 0);
                actor.setFrame(5);
                break;

            case -3:
                actor.setAnimation(null, 0);
                actor.setFrame(10);
                break;

            case -4:
                actor.setAnimation(null, 0);
                actor.setFrame(15);
                break;
        }
    }

    /**
     * Like applyFacing, but it also moves the actor one speed step in that direction. pendingAction 0
     * falls back to the stage heroDir.
     */
    private void applyFacingStep(Actor2 actor) {
        // Example: pendingAction -3 with speed 4 shows frame 10 and moves the actor by (4, 0).
        // heroDir values 0 to 3 map to the same facings as -1 to -4, and any other heroDir does
        // nothing.
        switch (GameScene.pendingAction) {
            case -4:
                actor.setAnimation(null, 0);
                actor.setFrame(15);
                actor.move(-actor.speed, 0);
                return;

            case -3:
                actor.setAnimation(null, 0);
                actor.setFrame(10);
                actor.move(actor.speed, 0);
                return;

            case -2:
                actor.setAnimation(null, 0);
                actor.setFrame(5);
                actor.move(0, -actor.speed);
                return;

            case -1:
                actor.setAnimation(null, 0);
                actor.setFrame(0);
                actor.move(0, actor.speed);
                return;

            case 0:
                switch (stage.heroDir) {
                    case 0:
                        actor.setAnimation(null, 0);
                        actor.setFrame(0);
                        actor.move(0, actor.speed);
                        return;

                    case 1:
                        actor.setAnimation(null, 0);
                        actor.setFrame(5);
                        actor.move(0, -actor.speed);
                        return;

                    case 2:
                        actor.setAnimation(null, 0);
                        actor.setFrame(10);
                        actor.move(actor.speed, 0);
                        return;

                    case 3:
                        actor.setAnimation(null, 0);
                        actor.setFrame(15);
                        actor.move(-actor.speed, 0);
                        return;
                }
                return;
        }
    }

    /**
     * Kind 2 elements are never turned or stepped, and skipAnim suppresses the step for the other
     * kinds. Only kind 1 reports true.
     */
    public final boolean handleTransition(Actor2 actor, boolean skipAnim) {
        if (element.kind != 2 && !skipAnim) {
            applyFacingStep(actor);
        }
        if (element.kind == 1) {
            return true;
        }
        return false;
    }

    /**
     * Claims an element's reward once. Kind 6 turns into 7 so it cannot be claimed again, and the
     * gains are then listed as popup texts through state 2.
     */
    public final void grantReward() {
        LevelData reward;
        // A code of "0" means the element has no reward record. Only records of kind 6 pay out,
        // and the switch to 7 below makes a later call skip it.
        if (!element.code.equals("0") && (reward = (LevelData) GameScreen.mission.records.get(element.code)).kind == 6) {
            element.setFrame(1);
            if (reward.kind == 6) {
                reward.kind = 7;
            }
            if (reward.rewards.length != 0) {
                texts = null;
                texts = new String[reward.rewards.length];
                for (int j = 0; j < texts.length; j++) {
                    // Column 0 equal to 1 means money with the amount in column 1; otherwise
                    // column 0 is an item id and column 1 its count.
                    if (reward.rewards[j][0] == 1) {
                        texts[j] = (new StringBuffer()).append("获得金钱x").append(reward.rewards[j][1]).toString();
                        Player.addMoney(reward.rewards[j][1]);
                    } else {
                        controller.session.inventory.addItem(reward.rewards[j][0], reward.rewards[j][1]);
                        // After the loop, phase holds the id of the last item row, so the first
                        // popup text is drawn with that item's icon.
                        this.phase = reward.rewards[j][0];
                        // Item 6 gets an empty text: its popup draws neither box nor text.
                        if (phase != 6) {
                            texts[j] = (new StringBuffer()).append("获得").append(GameScreen.catalog.itemName(reward.rewards[j][0])).toString();
                        } else {
                            texts[j] = "";
                        }
                    }
                }

            }
            // Restarting the timer gives the first popup its full time. With no rewards the state
            // is not changed and element stays set.
            GameScene.frame = 0;
            if (reward.rewards.length != 0) {
                element = null;
                this.stage.resetInput();
                GameScene.state = 2;
            }
        }
    }

    /**
     * Exit ids start at 11, so exitId - 11 indexes scene.outputTable. Column 2 is a record id, 0 means a plain
     * transfer, and columns 0 and 1 give the destination stage and entry.
     */
    public final void onInterfaceSelected(int exitId) {
        System.out.println(this.stage.scene.outputTable);
        System.out.println((new StringBuffer()).append("iOInterfaceArray = ").append(this.stage.scene.outputTable[exitId - 11][2]).
                toString());
        System.out.println("000000000000000000000000....................................");
        // outputTable rows hold destination stage, entry and record id; exitId 11 reads row 0.
        if (this.stage.scene.outputTable[exitId - 11][2] == 0) {
            this.stage.iPercent = 0;
            // The previous stage is kept in previousStageId before it is overwritten.
            GameSettings.previousStageId = GameSettings.stageId;
            GameSettings.stageId = this.stage.scene.outputTable[exitId - 11][0];
            GameSettings.entry = this.stage.scene.outputTable[exitId - 11][1];
            this.controller.changeScene(0);
            return;
        }
        // Records are keyed by the decimal string of the id, so id 42 looks up "42".
        LevelData exitItem = (LevelData) GameScreen.mission.records.get((new StringBuffer()).append("").append(this.stage.scene.outputTable[exitId - 11][2]).toString());
        // A kind 2 record allows the same transfer as id 0.
        if (exitItem.kind == 2) {
            this.stage.iPercent = 0;
            GameSettings.previousStageId = GameSettings.stageId;
            GameSettings.stageId = this.stage.scene.outputTable[exitId - 11][0];
            GameSettings.entry = this.stage.scene.outputTable[exitId - 11][1];
            this.controller.changeScene(0);
            return;
        }

        // Kind 8 blocks the exit and shows its title as a single popup, unless the title is the
        // literal "NULL", in which case nothing happens.
        if (exitItem.kind == 8) {
            if (exitItem.title.equals("NULL")) {
                return;
            }

            this.texts = null;
            this.texts = new String[1];
            this.texts[0] = exitItem.title;
            GameScene.frame = 0;
            this.stage.resetInput();
            GameScene.state = 2;
            return;
        }

        if (exitItem.kind == 1 && exitItem.linkedIds[2].length > 0) {
            int n = 0;

            while (true) {
                if (n >= exitItem.linkedIds[2].length) {
                    return;
                }

                GameScreen.mission.records.get((new StringBuffer()).append("").append(n).toString());
                ++n;
            }
        }
    }

    private void applyShake(Graphics g) {
        if (stage.dialog.shaking) {
            // Post-decrement: the shake runs until shakeCount drops below zero. Then the translation
            // is undone and the dialog moves to its next line.
            if (stage.dialog.shakeCount-- < 0) {
                stage.dialog.shakeAmplitude = stage.dialog.shakeCount = 0;
                stage.dialog.shaking = false;
                stage.dialog.shakeShown = false;
                // Translating by the negated current origin returns the Graphics origin to (0, 0).
                g.translate(-g.getTranslateX(), -g.getTranslateY());
                DialogScreen.drawReady = true;
                stage.dialog.advanceReady = true;
                stage.dialog.advanceLine();
                return;
            }

            // Alternating the sign on even and odd counts bounces the view up and down by shakeAmplitude
            // pixels.
            if (stage.dialog.shakeCount % 2 == 0) {
                g.translate(0, stage.dialog.shakeAmplitude);
            } else {
                g.translate(0, -stage.dialog.shakeAmplitude);
            }
        }
    }
    private int tick = 0;

    /**
     * Priority order: camera shake, then a speech line, then the result popup, then the
     * waiting prompt, then the label screen.
     */
    public final void paint(Graphics g
    ) {
        Object ref = null;
        // When checkPassed0 reports true nothing is drawn and tick is not counted.
        if (DialogScreen.checkPassed0()) {
            return;
        }

        // A shake takes the whole frame, so dialog text is not painted while it runs.
        if (this.stage.dialog.shakeShown) {
            applyShake(g);
            return;
        }

        // waitFlag hides every overlay, but tick is still counted below.
        if (!this.stage.dialog.waitFlag) {
            if (this.stage.dialog.speaking) {
                this.stage.dialog.paintDialog(g);
            } else if (this.stage.dialog.statChanged) {
                paintResult(g);
            } else if (DialogScreen.choosing) {
                g.setClip(0, 0, 240, 320);
                g.setColor(65535);
                // choiceCoords indices 4 to 11 are two line segments, each drawn again one pixel
                // over to make it two pixels thick.
                g.drawLine(this.stage.dialog.choiceCoords[4], this.stage.dialog.choiceCoords[5], this.stage.dialog.choiceCoords[6], this.stage.dialog.choiceCoords[7]);
                g.drawLine(this.stage.dialog.choiceCoords[8], this.stage.dialog.choiceCoords[9], this.stage.dialog.choiceCoords[10], this.stage.dialog.choiceCoords[11]);
                g.drawLine(this.stage.dialog.choiceCoords[4] + 1, this.stage.dialog.choiceCoords[5], this.stage.dialog.choiceCoords[6] + 1, this.stage.dialog.choiceCoords[7]);
                g.drawLine(this.stage.dialog.choiceCoords[8], this.stage.dialog.choiceCoords[9] + 1, this.stage.dialog.choiceCoords[10], this.stage.dialog.choiceCoords[11] + 1);
                ++this.blinkTick;
                // The outline shows on 4 of every 6 frames (remainders 2 to 5) and is hidden on
                // the other two, which makes the choice box blink.
                if (this.blinkTick % 6 > 1) {
                    g.drawRect(this.stage.dialog.choiceCoords[0], this.stage.dialog.choiceCoords[1], this.stage.dialog.choiceCoords[2], this.stage.dialog.choiceCoords[3]);
                    g.drawRect(this.stage.dialog.choiceCoords[0] + 1, this.stage.dialog.choiceCoords[1] + 1, this.stage.dialog.choiceCoords[2] - 2, this.stage.dialog.choiceCoords[3] - 2);
                }

                g.setColor(3381759);
                // Indices 12 to 15 give x, y, width and height of the filled choice area.
                g.fillRect(this.stage.dialog.choiceCoords[12], this.stage.dialog.choiceCoords[13], this.stage.dialog.choiceCoords[14], this.stage.dialog.choiceCoords[15]);
                g.setColor(6710886);

                int textY = 0;
                int textX = 0;
                // The text origin is fixed per supported screen size; other sizes keep it at (0,
                // 0).
                if (Screen.width == 240) {
                    textX = 65;
                    textY = 101;
                } else if (Screen.height == 208) {
                    textX = 42;
                    textY = 65;
                } else if (Screen.height == 220) {
                    textX = 42;
                    textY = 75;
                }

                // Lines are 19 px apart. This darker pass and the white pass drawn one pixel
                // up-left produce a drop shadow.
                for (int line = 0; line < this.stage.dialog.textLines.size(); ++line) {
                    g.drawString((String) this.stage.dialog.textLines.elementAt(line), textX, textY + line * 19, 20);
                }

                g.setColor(16777215);

                for (int line = 0; line < this.stage.dialog.textLines.size(); ++line) {
                    g.drawString((String) this.stage.dialog.textLines.elementAt(line), textX - 1, textY - 1 + line * 19, 20);
                }
            } else if (this.stage.dialog.labelShown) {
                // The label screen blanks the whole display and centres pendingLabel.
                g.setClip(0, 0, Screen.width, Screen.height);
                g.setColor(0);
                g.fillRect(0, 0, Screen.width, Screen.height);
                TextUtil.drawText(g, this.stage.dialog.pendingLabel, Screen.centerX, Screen.centerY, 17);
            }
        }

        ++this.tick;
    }
    private int blinkTick = 0;

    /**
     * Once the script has run past its last line, it frees the element, closes the dialog and
     * returns to state 0.
     */
    public final void updateDialog() {

        // The script runs only while no line is being spoken, so speech is never cut short.
        if (stage.dialog != null && !stage.dialog.speaking) {
            stage.dialog.runScript(stage);
            if (stage.dialog.lineIndex >= stage.dialog.lineCount) {
                // element is released only when it has an image, and its talking flag is cleared
                // first so it is no longer held in conversation.
                if (element != null && element.image != null) {
                    element.talking = false;
                    element = null;
                }

                stage.dialogOpen = false;
                controller.hud.reset();
                GameScene.state = 0;
                if (stage.dialog != null) {
                    // The dialog is released before the reference is dropped.
                    stage.dialog.release();
                    stage.dialog = null;
                }
            }
        }
    }

    public final void handleKey(int keyCode) {

        // Confirm is key 53 (Canvas.KEY_NUM5) or -5; every other key returns without effect.
        switch (keyCode) {
            case -5:
            case 53:
                if (stage.dialog != null) {
                    if (stage.dialog.speaking) {
                        // A true result from advanceLine is treated as the end of the
                        // conversation: the dialog closes, the mode returns to 0 and pendingAction
                        // is cleared.
                        if (stage.dialog.advanceLine()) {
                            stage.dialogOpen = false;
                            controller.hud.reset();
                            GameScene.state = 0;
                            GameScene.pendingAction = 0;
                            if (stage.dialog != null) {
                                stage.dialog = null;
                                return;
                            }
                        }
                    } else {

                        // When a choice is on screen, confirm marks it ready to draw and advances
                        // the dialog.
                        if (DialogScreen.choosing) {
                            DialogScreen.drawReady = true;
                            stage.dialog.advanceLine();
                        }
                    }
                }
                break;
            case -4:
            case 54:
                return;
            case -3:
            case 52:
                return;
            default:
                return;
        }
    }

    public final void onStageEnter() {

        Object ref = null;
        // Uses the same checkPassed0 guard as paint before touching the scene.
        if (DialogScreen.checkPassed0()) {
            return;
        }

        // Opens the first kind-1 event dialog for the current map entry, using the dialog id at
        // the same index.
        if (this.stage.scene.inputMissions[GameSettings.entry].length != 0) {
            for (int i = 0; i < this.stage.scene.inputMissions[GameSettings.entry].length; ++i) {
                // inputMissions and inputDialogs are indexed by GameSettings.entry and then by
                // position, so mission i pairs with dialog i. This does not set element, so no NPC
                // is marked as talking.
                currentItem = (LevelData) GameScreen.mission.records.get(Integer.toString(this.stage.scene.inputMissions[GameSettings.entry][i]));
                if (currentItem.kind == 1) {
                    this.stage.dialog = null;
                    this.stage.dialog = new DialogScreen(this.stage, null, 2, 1, 10);
                    this.stage.dialog.showDialog(Integer.toString(this.stage.scene.inputDialogs[GameSettings.entry][i]), 0, 0, 64, 28, 33);
                    this.stage.dialogOpen = true;
                    GameScene.state = 1;
                    break;
                }
            }

        }
    }
}
