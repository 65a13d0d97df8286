/*
 * Runs an interactive controls tutorial as a state machine held in state. State 10 shows an intro
 * banner, 20 teaches four direction keys in a fixed order, 30 the two potion keys, 40 the group
 * skill key (0) and 50 the transform key (7); state 0 draws scrolling text with a waving prompt.
 * loadStep must be called until it returns true, which loads music, the skill animation and the
 * images and then runs init; paint and update depend on that data. update advances per-frame
 * timers and tick, onKeyPressed and onKeyReleased move between steps with pendingNext gating the
 * next key, and onPointerPressed maps the two bottom corners onto the same keys. exit marks the
 * tutorial done and switches screens, and release drops the images, HUD and skill panel.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import abcd.GameCanvas;
import abcd.GameSettings;
import dialog.DialogScreen;
import elements.HudOverlay;
import elements.MovingMarker;
import tools.KeyMapper;
import tools.SoundPlayer;
import tools.SpriteDrawer;
import tools.TextUtil;
import ui.Screen;

public final class TutorialScreen extends Screen {
    /**
     * 游戏画面实例
     */
    public GameScreen core = null;
    /**
     * 技能使用情况
     */
    private boolean skillCasting = false;
    /**
     * 文本画面卷动值
     */
    int scrollOffset = 0;
    /**
     * 说明状态
     */
    public int state = 10;
    /**
     * 勇者的X坐标
     */
    private int heroOffsetX = 0;
    /**
     * 勇者姿势
     */
    private int heroPose = 0;
    /**
     * 目标闪烁状态
     */
    private int flashMode = 2;
    /**
     * 勇者动作帧
     */
    private int frameIndex = 0;
    /**
     * 勇者动作帧数列
     */
    private int[] frameSequence = {1, 2, 3, 2};
    /**
     * 底部基准Y
     */
    private int baseY = 240;
    /**
     * 顶部基准Y
     */
    private int heroY = 100;
    /**
     * 下一步按钮激活状态
     */
    private boolean pendingNext = false;

    /**
     * 剪切区上边距
     */
    int clipTop = 35;
    /**
     * 显示技能画面
     */
    public TileMap skillPanel = null;
    /**
     * 技能画面时间
     */
    public int skillTimer = 0;
    /**
     * 特技图像
     */
    public Image skillImage = null;

    /**
     * 等待技能释放完毕
     */
    private boolean skillWaiting = false;
    /**
     * 技能释放中标志
     */
    public boolean skillRunning = false;
    /**
     * 特技状态
     */
    public byte skillState = 0;
    /**
     * 特技流程时间
     */
    private byte skillDuration = 16;
    /**
     * 循环计时器
     */
    public int tick = 0;

    /**
     * Lower bound for scrollOffset in state 0: once the offset drops below minus this value,
     * update wraps it back to 0.
     */
    int scrollLimit = 0;
    /**
     * 选项号
     */
    public int selectedChoice = 0;
    /**
     * 消息文本
     */
    private String message = null;
    /**
     * 文本宽度
     */
    private int messageWidth = 0;
    /**
     * 摇摆偏移列表
     */
    private int[] waveOffsets;
    /**
     * 摇摆索引
     */
    private int waveIndex = 6;
    /**
     * 图像数组
     */
    private Image[] images = null;
    /**
     * 面板Y坐标
     */
    private int panelY = 0;
    /**
     * 文本行列表
     */
    private Vector lines = null;

    public TutorialScreen(GameCanvas newCanvas) {
        // A 1-2-3-3-2-1 bump at indices 7 to 12 inside zeros. drawMessage reads index waveIndex -
        // i for character i, and waveIndex never goes below 6, so a message of up to 7 characters
        // stays in bounds.
        waveOffsets = new int[]{0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 3, 2, 1, 0, 0, 0, 0, 0, 0, 0};

        this.canvas = newCanvas;
        // In this class core is used only through its hud, which draws and updates the potion
        // effects in state 30.
        this.core = new GameScreen(newCanvas);
        this.core.hud = new HudOverlay(newCanvas, this.core);
    }

    public final void paint(Graphics g) {
        // The whole screen is cleared to black each frame before the current step is drawn.
        fillBackground(g, 0);

        g.setFont(TextUtil.font);

        // Every step after the intro (20 to 50) shows this prompt at the top.
        if (this.state > 10) {
            TextUtil.drawFramedText(g, "请<按提示>按键", tools.Screen.centerX, 10, 0,
                    0, 0, -1, 2, 1);
        }
        switch (this.state) {
            case 0:
                paintScrollText(g);
                break;
            case 10:
                // The banner alternates yellow and red on each tick until update moves on to state
                // 20.
                setBlinkColor(g, 16776960, 16711680, 2);
                g.drawString("进入操作说明", tools.Screen.centerX,
                        tools.Screen.centerY, 17);
                break;
            case 20:
                paintSkillChoice(g);
                break;
            case 30:
                paintPotionChoice(g);
                break;
            case 40:
                paintGroupSkill(g);
                break;
            case 50:
                // While the transform plays, the skill panel is drawn with skillTimer as its frame
                // in place of the standing hero.
                if (this.skillWaiting && this.skillPanel != null) {
                    this.skillPanel.draw(g, tools.Screen.centerX - 4, this.heroY + 49, 0, this.skillTimer, this.skillImage);
                } else {
                    SpriteDrawer.drawCell(g, this.images[4], 0, this.heroPose, 32, 48, tools.Screen.centerX - 15, this.heroY);
                }
                // The text is hidden on every fifteenth tick, so it flickers.
                if (this.tick % 15 != 0) {
                    g.setColor(-1);
                    g.drawString("按键 7 使用变身", tools.Screen.centerX, 20 + TextUtil.lineHeight, 17);
                    g.drawString("与善恶值相关联", tools.Screen.centerX, 20 + TextUtil.lineHeight * 2, 17);
                }
                paintHint(g);
                break;
            default:
                break;
        }
        // The next and skip labels sit in the bottom corners, the same areas that onPointerPressed
        // turns into keys -6 and -7.
        if (this.state == 20 || this.state == 30 || this.state == 40 || this.state == 50) {
            if (this.pendingNext) {
                setBlinkColor(g, 16776960, 16711680, 2);
                // Anchor 36 is BOTTOM plus LEFT, so the label hugs the bottom-left corner; 40
                // below is BOTTOM plus RIGHT.
                g.drawString("下一步", 0, tools.Screen.height, 36);
            }
            g.setColor(-1);
            g.drawString("跳过", tools.Screen.width, tools.Screen.height, 40);
        }
    }

    private final void setBlinkColor(Graphics g, int c1, int c2, int rate) {
        // With rate 2, odd ticks get c1 and even ticks get c2, for example tick 5 gives c1 and
        // tick 6 gives c2.
        g.setColor(this.tick % rate != 0 ? c1 : c2);
    }

    private final void paintScrollText(Graphics g) {
        Object lab = null;



        // Nothing is drawn while DialogScreen.checkPassed1() returns true.
        if (DialogScreen.checkPassed1()) {
            return;
        }
        // The clip leaves a clipTop-high band free at the top and bottom; with clipTop 35 on a
        // 320-pixel screen, text shows only from y 35 to y 285.
        g.setClip(0, this.clipTop, tools.Screen.width, tools.Screen.height - (this.clipTop << 1));


        if (this.lines != null) {
            g.setColor(-1);


            for (int i = 0; i < this.lines.size(); i++) {
                // The lines start 30 pixels above the bottom edge and move with scrollOffset,
                // which update lowers by 2 each frame.
                g.drawString((String) this.lines.elementAt(i), tools.Screen.centerX - 78, tools.Screen.height - 30 + i * TextUtil.lineHeight + this.scrollOffset, 0);
            }
        }



        // The full clip is restored first so the waving message at the very bottom is not cut off.
        g.setClip(0, 0, tools.Screen.width, tools.Screen.height);
        drawMessage(g);
    }
    /**
     * 渲染提示图标
     */
    private final void paintHint(Graphics g) {
        Object lab = null;


        if (DialogScreen.checkPassed1()) {
            return;
        }
        // In state 20 the hint moves 20 pixels left, so its span ends at centerX - 5, where the
        // arrow drawn by paintSkillChoice begins.
        int hintX = this.state == 20 ? tools.Screen.centerX - 20 : tools.Screen.centerX;
        // The base frame alternates between two 30 by 19 cells each tick.
        SpriteDrawer.drawFrame(g, this.images[1], this.tick % 2, 30, 19, hintX - 15, this.baseY - 40);

        if (this.tick % 5 != 0) {
            g.setColor(-1);
            // flashMode selects the 9 by 9 cell, which is hidden on every fifth tick. In states
            // 30, 40 and 50 the value matches the digit key named in the text (1 and 3, 0, 7).
            TextUtil.drawImagePart(g, this.images[3], 9, 9, hintX - 4, this.baseY - 35, this.flashMode, 0);
        }
        // The top image bobs by one pixel on alternate ticks.
        g.drawImage(this.images[2], hintX - 7, this.baseY - 54 + this.tick % 2, 0);
    }

    private final void paintSkillChoice(Graphics g) {
        // A value of zero or more means no press is waiting, so the hero stands on frame 0. A
        // negative value means a press is still waiting for onKeyReleased, and the walk cycle plays
        // meanwhile.
        if (this.selectedChoice >= 0) {
            SpriteDrawer.drawCell(g, this.images[4], 0, this.heroPose, 32, 48, tools.Screen.centerX - 15, this.heroY);
        } else {
            SpriteDrawer.drawCell(g, this.images[4], this.frameSequence[this.frameIndex], this.heroPose, 32, 48, tools.Screen.centerX - 15, this.heroY);
        }
        paintHint(g);

        // Poses 0 and 1 bob the arrow vertically and poses 2 and 3 bob it horizontally, each by
        // one pixel per tick.
        if (this.heroPose == 0 || this.heroPose == 1) {
            SpriteDrawer.drawFrame(g, this.images[0], this.heroPose, 19, 19, tools.Screen.centerX - 15 + 20, this.baseY - 44 + this.tick % 2);
        } else {
            SpriteDrawer.drawFrame(g, this.images[0], this.heroPose, 19, 19, tools.Screen.centerX - 15 + 20 + this.tick % 2, this.baseY - 44);
        }
    }

    private final void paintPotionChoice(Graphics g) {
        // The hero always uses the walk sequence here, shifted by heroOffsetX as update paces it
        // left and right.
        SpriteDrawer.drawCell(g, this.images[4], this.frameSequence[this.frameIndex], this.heroPose, 32, 48, tools.Screen.centerX - 15 + this.heroOffsetX, this.heroY);
        this.core.hud.drawStunFlash(g, this.tick);
        // Two hint icons, 15 pixels either side of centre, show cells 1 and 3 for the two potion
        // keys.
        SpriteDrawer.drawFrame(g, this.images[1], this.tick % 2, 30, 19, tools.Screen.centerX - 15 - 15, this.baseY - 40);
        if (this.tick % 5 != 0) {
            g.setColor(-1);
            TextUtil.drawImagePart(g, this.images[3], 9, 9, tools.Screen.centerX - 4 - 15, this.baseY - 35, 1, 0);
        }
        g.drawImage(this.images[2], tools.Screen.centerX - 7 - 15, this.baseY - 54 + this.tick % 2, 0);
        SpriteDrawer.drawFrame(g, this.images[1], this.tick % 2, 30, 19, tools.Screen.centerX - 15 + 15, this.baseY - 40);
        if (this.tick % 5 != 0) {
            g.setColor(-1);
            TextUtil.drawImagePart(g, this.images[3], 9, 9, tools.Screen.centerX - 4 + 15, this.baseY - 35, 3, 0);
        }
        g.drawImage(this.images[2], tools.Screen.centerX - 7 + 15, this.baseY - 54 + this.tick % 2, 0);
        // The key text appears only after key 1 or 3 has turned on stunFlash, and flickers on
        // every fifteenth tick.
        if (this.core.hud.stunFlash && this.tick % 15 != 0) {
            g.setColor(-1);
            g.drawString("按键 1 使用生命药剂", tools.Screen.centerX, 20 + TextUtil.lineHeight, 17);
            g.drawString("按键 3 使用魔法药剂", tools.Screen.centerX, 20 + TextUtil.lineHeight * 2, 17);
        }
    }

    private final void paintGroupSkill(Graphics g) {
        if (this.skillCasting) {
            // The background flashes by step: white at 2, 4, 13 and 15, red at 3 and 14, and black
            // otherwise, over the 16 steps before update ends the cast.
            if (this.skillState == 2 || this.skillState == 4 || this.skillState == 13 || this.skillState == 15) {
                g.setColor(-1);
            } else if (this.skillState == 3 || this.skillState == 14) {
                g.setColor(16711680);
            } else {
                g.setColor(0);
            }
            g.fillRect(0, 0, tools.Screen.width, tools.Screen.height);
            // The skill panel takes skillState as the current frame.
            this.skillPanel.draw(g, tools.Screen.centerX - 4, this.heroY + 50, 13, this.skillState, this.skillImage);
        } else {
            SpriteDrawer.drawCell(g, this.images[4], 0, this.heroPose, 32, 48, tools.Screen.centerX - 15, this.heroY);
        }
        if (this.tick % 15 != 0) {
            g.setColor(-1);
            g.drawString("按键 0 能使用群必杀", tools.Screen.centerX, 20 + TextUtil.lineHeight, 17);
            g.drawString("冷却时间60秒", tools.Screen.centerX, 20 + TextUtil.lineHeight * 2, 17);
        }
        paintHint(g);
    }

    private final void loadSkill() {
        // Clears every skill flag along with the load, so states 40 and 50 start idle.
        this.skillPanel = new TileMap("skill");
        this.skillImage = TextUtil.loadImage("/game/skill.png");
        this.skillTimer = 0;
        this.skillWaiting = false;
        this.skillRunning = false;
        this.skillState = 0;
    }

    public final void update() {
        Object lab = null;

        // While DialogScreen.checkPassed1() returns true, no state advances and tick does not
        // count.
        if (DialogScreen.checkPassed1()) {
            return;
        }




        switch (this.state) {
            case 0:
                this.scrollOffset -= 2;
                if (this.scrollOffset < -this.scrollLimit) {
                    this.scrollOffset = 0;
                }
                // The wave index loops over 6 to 19, so the bump in waveOffsets slides across the
                // message and then restarts.
                this.waveIndex++;
                if (this.waveIndex > this.waveOffsets.length - 1) {
                    this.waveIndex = 6;
                }
                break;
            case 10:
                // tick was zeroed by init, so the banner stays for about 21 frames before the
                // direction lesson starts with resetState's values.
                if (this.tick > 20) {
                    this.tick = 0;
                    resetState();
                    this.state = 20;
                }
                break;
            case 20:
                // frameIndex cycles 0, 1, 2, 3 and back, which plays frameSequence as 1, 2, 3, 2.
                this.frameIndex = ++this.frameIndex > 3 ? 0 : this.frameIndex;
                break;
            case 30:
                // While a potion effect is active, one effect is spawned at the hero each frame
                // and all effects advance.
                if (this.core.hud.stunFlash) {
                    this.core.hud.spawnEffect(tools.Screen.centerX + this.heroOffsetX, this.heroY);
                    this.core.hud.updateEffects();
                }
                this.frameIndex = ++this.frameIndex > 3 ? 0 : this.frameIndex;
                // Pose 2 walks left 3 pixels a frame and pose 3 walks right. From 42, the 28th
                // step gives -42, which is clamped to -39 and turns the hero; from -39, the 28th
                // step gives 45, which is clamped to 42 and turns him back.
                if (this.heroPose == 2) {
                    this.heroOffsetX -= 3;
                    if (this.heroOffsetX < -39) {
                        this.heroOffsetX = -39;
                        this.heroPose = 3;
                    }
                } else if (this.heroPose == 3) {
                    this.heroOffsetX += 3;
                    if (this.heroOffsetX > 42) {
                        this.heroOffsetX = 42;
                        this.heroPose = 2;
                    }
                }
                break;
            case 40:
                // skillRunning is set on the key press and only cleared here, so the flash sequence
                // runs from skillState 0 up to skillDuration (16) frames and then ends. onKeyPressed
                // ignores every key during that time.
                if (this.skillCasting && this.skillRunning) {
                    this.skillState++;
                    if (this.skillState >= this.skillDuration) {
                        this.skillState = 0;
                        this.skillRunning = false;
                        this.skillCasting = false;
                    }
                }
                break;
            case 50:
                // After key 7, the transform runs for 27 frames and only then enables the next
                // key.
                if (this.skillWaiting) {
                    this.skillTimer++;
                    if (this.skillTimer >= 27) {
                        this.skillWaiting = false;
                        this.skillTimer = 0;
                        this.pendingNext = true;
                    }
                }
        }
        // tick wraps to 0 past 100000 so it cannot overflow; the modulo-based blinking simply
        // restarts.
        this.tick++;
        if (this.tick > 100000) {
            this.tick = 0;
        }
    }

    public final void onKeyPressed(int code) {
        // Keys are dropped while the group skill flash runs and, below, while the transform plays,
        // so a step cannot change mid-animation.
        if (this.state == 40 && this.skillRunning) {
            return;
        }
        if (this.skillWaiting && this.state == 50) {
            return;
        } else {
            int keyEvent = KeyMapper.toGameKey(code);

            switch (this.state) {
                case 30:
                    // Keys 1 and 3 (codes 49 and 51) restart the HUD effect list with 20 empty
                    // slots and turn on the flash, which also unlocks the next key.
                    if (keyEvent == 49 || keyEvent == 51) {
                        this.core.hud.clearEffects();
                        this.core.hud.iconFrame = 0;
                        this.core.hud.effects = new MovingMarker[20];
                        this.core.hud.slotsOpen = true;
                        this.core.hud.stunFlash = true;
                        this.pendingNext = true;
                        return;
                    } else if (this.pendingNext && keyEvent == -6) {
                        this.tick = 0;
                        this.flashMode = 0;
                        this.heroPose = 1;
                        if (this.core.hud != null) {
                            this.core.hud.clearEffects();
                            this.core.hud.slotsOpen = false;
                            this.core.hud.stunFlash = false;
                            this.core.hud.iconFrame = 0;
                        }
                        this.frameIndex = 0;
                        this.skillCasting = false;
                        this.pendingNext = false;
                        this.state = 40;
                        return;
                    } else if (keyEvent == -7) {
                        exit();
                        return;
                    } else {
                        return;
                    }
                case 10:
                    return;
                // In state 0, any key returns to the intro banner with a fresh tick.
                case 0:
                    this.tick = 0;
                    this.state = 10;
                    return;
                case 20:
                    // Each direction key is accepted only in turn. The expected key code equals
                    // minus the current selectedChoice minus one, so the flow is 0 then -1, 1 then
                    // -2, 2 then -3, 3 then -4. A negative value marks a press that onKeyReleased
                    // has not yet turned into the next step; it resets the choice to 0 after -4,
                    // so the cycle can repeat.
                    if (this.selectedChoice == 0 && keyEvent == -1) {
                        this.selectedChoice = -1;
                    } else if (this.selectedChoice == 1 && keyEvent == -2) {
                        this.selectedChoice = -2;
                    } else if (this.selectedChoice == 2 && keyEvent == -3) {
                        this.selectedChoice = -3;
                    } else if (this.selectedChoice == 3 && keyEvent == -4) {
                        this.selectedChoice = -4;
                        this.pendingNext = true;
                    }
                    // The next key works only after the fourth direction press has set
                    // pendingNext. The hero then starts walking from offset 42 with pose 2.
                    if (this.pendingNext && keyEvent == -6) {
                        this.pendingNext = false;
                        this.tick = 0;
                        this.flashMode = 1;
                        this.heroPose = 2;
                        this.heroOffsetX = 42;
                        this.state = 30;
                        return;
                    } else if (keyEvent == -7) {
                        exit();
                        return;
                    } else {
                        return;
                    }
                case 40:
                    // Key 0 (code 48) starts the 16-frame flash only when no cast is active, and
                    // unlocks the next key.
                    if (!this.skillCasting && keyEvent == 48) {
                        this.skillState = 0;
                        this.skillRunning = true;
                        this.skillCasting = true;
                        this.pendingNext = true;
                    }
                    // Here -7 acts like -6 and moves to state 50; neither key works before key 0
                    // has been pressed.
                    if (this.pendingNext && (keyEvent == -6 || keyEvent == -7)) {
                        this.tick = 0;
                        this.flashMode = 7;
                        this.heroPose = 1;
                        this.frameIndex = 0;
                        this.skillCasting = false;
                        this.pendingNext = false;
                        this.state = 50;
                        return;
                    } else {
                        return;
                    }
                case 50:
                    // Key 7 (code 55) starts the transform, which update times with skillTimer.
                    if (keyEvent == 55) {
                        this.skillTimer = 0;
                        this.skillWaiting = true;
                    }
                    // In the last step, next or skip ends the tutorial, but only once the
                    // transform has finished.
                    if (this.pendingNext && (keyEvent == -6 || keyEvent == -7)) {
                        exit();
                        return;
                    } else {
                        return;
                    }
                default:
                    return;
            }
        }
    }

    /**
     * Marks the tutorial as done before switching to screen 4, so the next screen starts from a
     * finished tutorial.
     */
    private final void exit() {
        this.pendingNext = false;
        GameSettings.tutorialDone = true;
        this.canvas.switchScreen(4);
    }

    public final void onKeyReleased(int keyCode) {
        // Only negative choices, which are set only by state 20 presses, cause a change. Releasing
        // any key turns the pending press into a settled pose, the expected next choice and the
        // matching hint cell; after -4 it returns to choice 0 so the sequence can repeat.
        switch (this.selectedChoice) {
            case -4:
                this.heroPose = 0;
                this.selectedChoice = 0;
                this.flashMode = 2;
                return;
            case -3:
                this.heroPose = 3;
                this.selectedChoice = 3;
                this.flashMode = 6;
                return;
            case -2:
                this.heroPose = 2;
                this.selectedChoice = 2;
                this.flashMode = 4;
                return;
            case -1:
                this.heroPose = 1;
                this.selectedChoice = 1;
                this.flashMode = 8;
                return;
            case 0:
                return;
            default:
                return;
        }
    }

    public final void onPointerPressed(int x, int y) {
        // A touch in the area from (0, height-25) to (44, height) acts as -6, and the mirrored
        // area at the right edge acts as -7.
        if (tools.TextUtil.inRect(x, y, 0, tools.Screen.height - 25, 44, tools.Screen.height)) {
            onKeyPressed(-6);
        } else if (tools.TextUtil.inRect(x, y, tools.Screen.width - 44, tools.Screen.height - 25, tools.Screen.width, tools.Screen.height)) {
            onKeyPressed(-7);
        }
    }

    private static void fillBackground(Graphics g, int c) {
        g.setColor(c);
        g.fillRect(0, 0, tools.Screen.width, tools.Screen.height);
    }

    public final void release() {
        // After this, core and its hud are null, so paint and update must not run again until a
        // fresh instance is loaded.
        this.message = null;
        releaseImages();
        this.lines = null;
        if (this.core.hud != null) {
            this.core.hud.release();
            this.core.hud = null;
        }
        this.core = null;
        if (this.skillPanel != null) {
            this.skillPanel.release();
            this.skillPanel = null;
        }
        this.skillImage = null;
        System.gc();
    }

    private void releaseImages() {
        if (this.images != null) {
            for (int i = 0; i < this.images.length; i++) {
                this.images[i] = null;
            }
            this.images = null;
        }
        System.gc();
    }

    public final boolean loadStep() {
        // iPercent counts calls. Steps 0, 1, 3 and 6 only advance it, and step 7 runs init and
        // reports completion without advancing, so callers stop once true comes back.
        switch (this.iPercent) {
            case 2:
                // Unless dashFlag is set, any playing track is stopped and closed before the menu
                // music is created, and it plays only when audio is enabled.
                if (!GameSettings.dashFlag) {
                    if (GameSettings.audio != null) {
                        GameSettings.audio.stop();
                        GameSettings.audio.close();
                        GameSettings.audio = null;
                    }
                    GameSettings.audio = new SoundPlayer("/sound/menu.mid", 0, -1);
                    if (GameSettings.audioEnabled) {
                        GameSettings.audio.play();
                    }
                }
                break;
            case 4:
                loadSkill();
                break;
            case 5:
                loadImages();
                break;
            case 7:
                init();
                return true;
        }
        this.iPercent++;
        return false;
    }
    /**
     * 初始化方法
     * 设置布局和初始状态
     */
    private void init() {
        this.pendingNext = false;
        this.tick = 0;
        // Subtraction binds tighter than the shift, so a 320-pixel screen gives (320 - 120) / 2 =
        // 100.
        this.panelY = tools.Screen.height - 120 >> 1;
        // Screens shorter than 300 pixels move the hint row and the hero up by 30 pixels.
        if (tools.Screen.height >= 300) {
            this.baseY = 240;
            this.heroY = 100;
        } else {
            this.baseY = 210;
            this.heroY = 70;
        }
        this.state = 10;
        this.heroOffsetX = 42;
        this.message = "请按任意键继续";
        this.messageWidth = TextUtil.measureText("请按任意键继续");
        // resetState runs last, so the direction lesson's pose, hint cell, offset and choice start
        // from their defaults.
        resetState();
    }

    private void resetState() {
        // Puts the direction lesson back at its start: standing pose, first expected key and the
        // matching hint cell.
        this.heroOffsetX = 0;
        this.heroPose = 0;
        this.flashMode = 2;
        this.frameIndex = 0;
        this.selectedChoice = 0;
    }

    private void drawMessage(Graphics g) {
        if (this.message != null) {
            g.setColor(-1);
            // Each character is drawn on its own, spaced by charWidth and centred using
            // messageWidth.
            for (int i = 0; i < this.message.length(); i++) {
                g.setFont(TextUtil.font);
                // Character i is lifted by waveOffsets[waveIndex - i]. With waveIndex 9,
                // characters 0, 1 and 2 rise by 3, 2 and 1 pixels, so the crest moves right as
                // waveIndex grows.
                g.drawString(this.message.substring(i, i + 1), tools.Screen.centerX + 8 + i * TextUtil.charWidth - (this.messageWidth >> 1), tools.Screen.height - 5 - this.waveOffsets[this.waveIndex - i], 33);
            }
        }
    }

    private void loadImages() {
        this.images = null;
        this.images = new Image[5];
        // Slots 0 to 3 hold the arrow, hint base, hint top and hint cell sheets from /title, and
        // slot 4 holds the 32 by 48 hero sheet.
        for (int i = 0; i < 4; i++) {
            this.images[i] = TextUtil.loadImage(new StringBuffer().append("/title/").append(i).append(".png").toString());
        }
        this.images[4] = TextUtil.loadImage("/game/hero.png");
    }
}
