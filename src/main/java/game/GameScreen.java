/*
 * Runs one game screen: a stepwise loader, then input, painting and per-frame updates dispatched
 * on the static gamePhase (0 stage, 1 loading screen, 2 session view, 3 shop). loadStep is called
 * again and again, and its steps must run in order: step 0 builds session and hud, step 5 loads
 * the mission and creates the stage, and step 10 restores a save into both. changeScene switches
 * to phase 1, where update counts iFrms to tear down and rebuild the stage before returning to
 * phase 0. The sparks list is shared by addEffect, updateSprites and drawOverlay.
 */
package game;

import abcd.GameCanvas;
import abcd.GameSettings;
import dialog.DialogScreen;
import elements.HudOverlay;
import elements.ItemCatalog;
import elements.LevelData;
import elements.MovingMarker;
import elements.NodeList;
import elements.Player;
import elements.QuestPanel;
import elements.SceneLoader2;
import elements.Sprite;
import rms.SaveSlot;
import tools.GameTexts;
import tools.SoundPlayer;
import tools.TextUtil;
import ui.Screen;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Screen {

    /**
     * Index into GameTexts.hintTexts, picked at random by changeScene.
     */
    private int hintIndex = 0;

    /**
     * Wrapped lines of the current hint, drawn on the loading screen; null until the first
     * changeScene.
     */
    private Vector hintLines = null;
    /**
     * Set at transition frame 2 and read once the new scene is ready, to decide whether playMusic
     * runs.
     */
    public boolean songChanges = false;
    /**
     * Groups of stage ids: stages 1 and 2 form row 0 and stages 3 to 12 form row 1, the same split
     * playMusic uses to pick a track.
     */
    private int[][] songRows = {
        {1, 2},
        {3, 4, 5, 6, 7, 8, 9, 10, 11, 12}
    };
    /**
     * Timing base for updateTimers' once-per-second mana step, and restamped by changeScene.
     */
    public long startTime = 0;
    /**
     * Restamped by onKeyReleased in phase 0 when no stage action is pending.
     */
    public long eventTime = 0;
    public long now = 0;
    public long elapsed = 0;
    /**
     * Effect sprites: addEffect appends them, updateSprites advances them and drops inactive ones,
     * drawOverlay paints them, and resetLevel empties the list.
     */
    public NodeList sparks = new NodeList();
    /**
     * Shared cursor for walking sparks; it is left null after each walk.
     */
    public Sprite spark = null;
    public MovingMarker[] slides = new MovingMarker[30];
    /**
     * Chosen by changeScene; in update, 0 rebuilds the stage and 1 keeps it and polls reloadMap.
     */
    public static int transitionType = 0;
    /**
     * Selects which object receives keys, paint and update calls; see the overview for the meaning
     * of each value.
     */
    public static int gamePhase = 0;
    /**
     * Filled by loadMission; step 10 writes saved kinds into its records, which are keyed "1",
     * "2", and so on.
     */
    public static SceneLoader2 mission = null;
    public static ItemCatalog catalog = null;
    public GameScene stage = null;
    public GameView session = null;
    public ShopScreen shop = null;
    public HudOverlay hud = null;
    /**
     * Frame counter that update increments and wraps after 100000; changeScene zeroes it so phase
     * 1 can time its steps and size the progress strip.
     */
    public static int iFrms = 0;

    public GameScreen(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Each call does the work for the current iPercent and then increments it, so steps with no
     * case only add delay; it returns true at step 15 or 16 without incrementing. While
     * DialogScreen.checkPassed1() holds, it returns false and makes no progress.
     */
    public final boolean loadStep() {
        if (DialogScreen.checkPassed1()) {
            return false;
        }

        System.out.println("GameScreen.........iPercent: " + iPercent);
        switch (iPercent) {
            case 0:
                // Step 0 resets the player, builds catalog, session and hud, and zeroes every
                // quest state.
                Player.reset();
                initObjects();

                for (int i = 0; i < QuestPanel.questStates.length; ++i) {
                    QuestPanel.questStates[i] = 0;
                }
                // New game path: it sets the start stage, fills session's summaries of save slots
                // 0 and 1, adds ten each of items 60 and 61, and resets player stats.
                if (!GameSettings.loadFromSave) {
                    GameSettings.stageId = 1;
                    GameSettings.entry = 1;
                    // tutorialDone overrides the defaults with stage 7 and entry 0, and is cleared so
                    // the override applies once.
                    if (GameSettings.tutorialDone) {
                        GameSettings.stageId = 7;
                        GameSettings.entry = 0;
                        GameSettings.tutorialDone = false;
                    }
                    GameSettings.previousStageId = 1;
                    // The store is opened at slot 0 and then moved to slot 1 through slotIndex; a
                    // slot whose read returns null leaves session's fields for it untouched.
                    SaveSlot recordStore = new SaveSlot();
                    recordStore.open(0);
                    int[][] record;
                    if ((record = recordStore.readData()) != null) {
                        this.session.slotStatus[0] = record[4][5];
                        this.session.slotHp[0] = record[0][3];
                        this.session.slotRows[0] = record[2];
                    }
                    recordStore.slotIndex = 1;
                    if ((record = recordStore.readData()) != null) {
                        this.session.slotStatus[1] = record[4][5];
                        this.session.slotHp[1] = record[0][3];
                        this.session.slotRows[1] = record[2];
                    }
                    recordStore.close();
                    this.session.inventory.addItem(60, 10);
                    this.session.inventory.addItem(61, 10);
                    Player.resetStats();
                }
                break;

            // Step 5 relies on step 0 having built session and hud. The new GameScene is
            // created after loadMission because it may read the freshly loaded mission.
            case 5:
                loadMission();
                if (this.stage != null) {
                    this.stage.release();
                }
                this.stage = null;
                this.stage = new GameScene(this, this.canvas);
                break;

            case 10:
                // Step 10 writes into stage.savedPos and mission.records, so it depends on step 5
                // having created the stage and loaded the mission.
                if (GameSettings.loadFromSave) {
                    SaveSlot recordStore = new SaveSlot();
                    recordStore.open(GameSettings.saveSlot);
                    int[] saveHeader = recordStore.readHeader();
                    // The header array is laid out as stageId first, then seven stage.savedPos values
                    // at indices 1..7.
                    GameSettings.stageId = saveHeader[0];
                    // previousStageId is set equal to stageId, so the loaded stage counts as the
                    // current song group; step 13 starts its music directly.
                    GameSettings.previousStageId = GameSettings.stageId;
                    this.stage.savedPos[0] = saveHeader[1];
                    this.stage.savedPos[1] = saveHeader[2];
                    this.stage.savedPos[2] = saveHeader[3];
                    this.stage.savedPos[3] = saveHeader[4];
                    this.stage.savedPos[4] = saveHeader[5];
                    this.stage.savedPos[5] = saveHeader[6];
                    this.stage.savedPos[6] = saveHeader[7];
                    // The item array is replaced wholesale, and countStacks then recounts it.
                    this.session.inventory.slots = recordStore.readItems();
                    this.session.inventory.countStacks();
                    // Stats are read from fixed cells of the data grid; row 0 holds money, exp,
                    // energy, hp, coins and bonus points, while rows 1, 3 and 4 hold level, items,
                    // equipment and the remaining stats.
                    int[][] saveStats = recordStore.readData();
                    Player.coins = saveStats[0][4];
                    Player.bonusPoints = saveStats[0][5];
                    Player.level = saveStats[1][0];
                    Player.items = saveStats[1][1];
                    Player.equipSlots[0] = saveStats[1][2];
                    Player.equipSlots[1] = saveStats[1][3];
                    Player.equipSlots[2] = saveStats[1][4];
                    Player.equipSlots[3] = saveStats[1][5];
                    Player.equipSlots[4] = saveStats[3][3];
                    Player.equipSlots[5] = saveStats[3][4];
                    Player.equipSlots[6] = saveStats[3][5];
                    Player.equipStats[0] = saveStats[3][0];
                    Player.equipStats[1] = saveStats[3][1];
                    Player.equipStats[2] = saveStats[3][2];
                    Player.equipStats[3] = saveStats[4][2];
                    Player.money = saveStats[0][0];
                    Player.exp = saveStats[0][1];
                    this.hud.energy = saveStats[0][2];
                    // Regeneration timing is restamped to the load moment, so hud counts from
                    // there and not from when the save was made.
                    this.hud.regenStamp = DialogScreen.timestamp();
                    Player.gold = saveStats[4][0];
                    // refreshCharge runs after energy and gold are restored, so it sees the saved
                    // values.
                    this.hud.refreshCharge();
                    Player.hp = saveStats[0][3];
                    Player.mana = saveStats[4][1];
                    Player.maxHp = saveStats[4][3];
                    Player.maxMana = saveStats[4][4];
                    // nextExp is read from expTable at level - 1, so the saved level must be at
                    // least 1 and no higher than the table's length.
                    Player.nextExp = Player.expTable[Player.level - 1];
                    Player.boastState = saveStats[5][0];
                    Player.recalcAttack();
                    // Table row 0 holds one kind per mission record, matched by the 1-based index
                    // as a string; row 1 replaces the quest state array itself.
                    int[][] saveTable = recordStore.readTable();
                    for (int i = 0; i < saveTable[0].length; ++i) {
                        ((LevelData) mission.records.get(Integer.toString(i + 1))).kind = saveTable[0][i];
                    }
                    QuestPanel.questStates = saveTable[1];
                    // Slot summaries are then refreshed just as on the new game path, reusing
                    // saveStats for each read.
                    recordStore.slotIndex = 0;
                    if ((saveStats = recordStore.readData()) != null) {
                        this.session.slotStatus[0] = saveStats[4][5];
                        this.session.slotHp[0] = saveStats[0][3];
                        this.session.slotRows[0] = saveStats[2];
                    }
                    recordStore.slotIndex = 1;
                    if ((saveStats = recordStore.readData()) != null) {
                        this.session.slotStatus[1] = saveStats[4][5];
                        this.session.slotHp[1] = saveStats[0][3];
                        this.session.slotRows[1] = saveStats[2];
                    }
                    recordStore.close();
                }
                break;

            case 13:
                // New games start no music here; playMusic runs only when resuming a save.
                if (GameSettings.loadFromSave) {
                    playMusic();
                }
                break;

            case 15:
                this.stage.prepareScene();
                // falls through: loading is finished once the scene is prepared
            case 16:
                return true;

            default:
                break;
        }
        ++iPercent;
        return false;
    }

    private static void loadMission() {
        try {
            mission = new SceneLoader2();
            // A load failure is only printed. mission is then a loader without the scene, and the
            // phase counters below are still reset.
            mission.loadScene("/script/mission.bin");
        } catch (Exception e) {
            e.printStackTrace();
        }
        iFrms = 0;
        gamePhase = 0;
    }

    /**
     * Keys go to the object that owns the current phase; phase 1 ignores them.
     */
    public final void onKeyPressed(int keyCode) {
        if (gamePhase == 0) {
            this.stage.handleKey(keyCode);
            return;
        }
        if (gamePhase == 2) {
            this.session.onKeyEvent(keyCode);
            return;
        }
        if (gamePhase == 3) {
            this.shop.onKeyPressed(keyCode);
        }
    }

    /**
     * Only phase 0 forwards releases.
     */
    public final void onKeyReleased(int keyCode) {
        if (DialogScreen.checkPassed1()) {
            return;
        }
        if (gamePhase == 0) {
            this.stage.releaseKey(keyCode);
            // eventTime is stamped only when no stage action is pending.
            if (GameScene.pendingAction == 0) {
                this.eventTime = DialogScreen.timestamp();
            }
        }
    }

    /**
     * Touches in the two bottom corner areas, each 44 pixels wide and 25 high, act as key presses
     * -6 (left) and -7 (right) in phases 0, 2 and 3; touches anywhere else are ignored.
     */
    public final void onPointerPressed(int screenX, int screenY) {
        if (TextUtil.inRect(screenX, screenY, 0, tools.Screen.height - 25, 44, tools.Screen.height)) {
            if (gamePhase == 0 || gamePhase == 2 || gamePhase == 3) {
                this.onKeyPressed(-6);
                return;
            }
        } else if (TextUtil.inRect(screenX, screenY, tools.Screen.width - 44, tools.Screen.height - 25, tools.Screen.width, tools.Screen.height)) {
            if (gamePhase == 0 || gamePhase == 2 || gamePhase == 3) {
                this.onKeyPressed(-7);
            }
        }
    }

    /**
     * Phase 3 with no shop paints nothing.
     */
    public final void paint(final Graphics g) {
        if (gamePhase == 0) {
            this.stage.renderFrame(g);
            return;
        }
        if (gamePhase == 2) {
            this.session.render(g);
            return;
        }
        if (gamePhase == 3) {
            if (this.shop != null) {
                this.shop.paint(g);
                return;
            }
        } else if (gamePhase == 1) {
            // Loading screen: a black background, then a strip 14 pixels high made of 19 tiles
            // spaced 13 pixels apart. The first pass shows each image from 14 pixels down, and the
            // second shows the top 14 rows.
            g.setColor(0);
            g.fillRect(0, 0, tools.Screen.width, tools.Screen.height);
            g.drawImage(GameTexts.loadWordImage, 2, tools.Screen.height - 107, 20);
            for (int i = 0; i < 19; ++i) {
                g.setClip(0, tools.Screen.height - 95, tools.Screen.width, 14);
                g.drawImage(GameTexts.loadImage, i * 13, tools.Screen.height - 95 - 14, 20);
            }
            for (int i = 0; i < 19; ++i) {
                // The fill is clipped to width / 10 * iFrms, so with a 240-pixel screen it grows
                // 24 pixels a frame and covers the width after 10 frames.
                g.setClip(0, tools.Screen.height - 95, tools.Screen.width / 10 * iFrms, 14);
                g.drawImage(GameTexts.loadImage, i * 13, tools.Screen.height - 95, 20);
            }
            // Resets the clip so later drawing is not confined to the progress strip.
            g.setClip(0, 0, tools.Screen.width, tools.Screen.height);

            if (hintLines != null) {
                // 16777215 is 0xFFFFFF, white text over the black background.
                g.setColor(16777215);
                g.setFont(TextUtil.font);
                for (int i = 0; i < hintLines.size(); ++i) {
                    g.drawString((String) hintLines.elementAt(i), 5, tools.Screen.height - 78 + i * TextUtil.lineHeight, 20);
                }
            }
        }
    }

    /**
     * The parameter becomes transitionType, while the static gamePhase is forced to 1
     * (loading screen).
     */
    public final void changeScene(final int transition) {
        iFrms = 0;
        this.hintIndex = TextUtil.randomInt(0, GameTexts.hintTexts.length - 1);
        this.hintLines = null;
        this.hintLines = new Vector();
        TextUtil.wrapText(this.hintLines, GameTexts.hintTexts[this.hintIndex], tools.Screen.width - 10, 0);
        GameScreen.gamePhase = 1;
        transitionType = transition;
        this.hud.dismiss();
        // Stages 1 and 2 reset stage animation and cancel any active skill before the transition.
        if (GameSettings.stageId == 1 || GameSettings.stageId == 2) {
            this.stage.animFrame = 0;
            this.stage.cancelSkill();
        }
        GameCanvas.frameCount = 0;
        this.startTime = DialogScreen.timestamp();
    }

    public final void update() {
        if (gamePhase == 0) {
            this.stage.update();
            this.updateSprites();
            if (GameScene.pendingAction == 0) {
                this.hud.tickRegen();
            }
        } else if (gamePhase == 3) {
            if (this.shop != null) {
                this.shop.update();
            }
        } else if (gamePhase == 2) {
            this.session.update();
        } else if (gamePhase == 1) {
            if (transitionType == 0) {
                // With transitionType 0, frame 2 releases the old stage and frame 3 creates a new
                // one; from frame 16 on, prepareScene is polled each frame until it reports ready.
                if (iFrms == 2) {
                    // Decided before the old stage is released so that music only restarts when
                    // the stage moves to a different song group; moving within a group keeps the
                    // current track playing.
                    this.songChanges = this.changesSong(GameSettings.stageId, GameSettings.previousStageId);
                    if (this.stage != null) {
                        this.stage.release();
                    }
                } else if (iFrms == 3) {
                    this.stage = null;
                    this.stage = new GameScene(this, this.canvas);
                } else if (iFrms > 15 && this.stage.prepareScene()) {
                    if (this.songChanges) {
                        playMusic();
                    }
                    gamePhase = 0;
                }
            } else if (transitionType == 1) {
                // With transitionType 1 the stage is kept, and reloadMap is polled from frame 16
                // until it succeeds.
                if (iFrms > 15 && this.stage.reloadMap()) {
                    gamePhase = 0;
                }
            }
        }
        if (++iFrms > 100000) {
            iFrms = 0;
        }
    }

    // True when the two values lie in different rows of songRows.
    private boolean changesSong(final int scale, final int step) {
        int row = -1;
        for (int i = 0; i < this.songRows.length; ++i) {
            for (int j = 0; j < this.songRows[i].length; ++j) {
                if (scale == this.songRows[i][j]) {
                    row = i;
                    break;
                }
            }
            if (row == i) {
                break;
            }
        }
        for (int k = 0; k < this.songRows[row].length; ++k) {
            if (step == this.songRows[row][k]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Does nothing while GameSettings.dashFlag is set. Stages 1 and 2 get one track and stages 3
     * to 12 another.
     */
    private static void playMusic() {
        // Any existing track is closed before a new one is chosen. For a stage outside 1..12,
        // audio stays null and play() would throw when audio is enabled.
        if (!GameSettings.dashFlag) {
            if (GameSettings.audio != null) {
                GameSettings.audio.stop();
                GameSettings.audio.close();
                GameSettings.audio = null;
            }
            if (GameSettings.stageId == 1 || GameSettings.stageId == 2) {
                GameSettings.audio = new SoundPlayer("/sound/3.mid", 0, -1);
            } else if (GameSettings.stageId >= 3 && GameSettings.stageId <= 12) {
                GameSettings.audio = new SoundPlayer("/sound/4.mid", 0, -1);
            }
            if (GameSettings.audioEnabled) {
                GameSettings.audio.play();
            }
        }
    }

    /**
     * Releases stage, session images, audio, sparks and hud, each only if present, with a garbage
     * collection pass after the sparks are cleared.
     */
    public final void release() {
        if (this.stage != null) {
            this.stage.release();
            this.stage = null;
        }
        if (this.session != null) {
            this.session.releaseImages();
            this.session = null;
        }
        if (GameSettings.audio != null) {
            GameSettings.audio.stop();
            GameSettings.audio.close();
            GameSettings.audio = null;
        }
        // slides is simply dropped, along with sparks below, so this screen cannot be reused
        // after release.
        if (this.slides != null) {
            this.slides = null;
        }
        this.sparks.clear();
        this.sparks = null;
        System.gc();
        if (this.hud != null) {
            this.hud.release();
            this.hud = null;
        }
    }

    /**
     * catalog is static, so each call replaces the one shared by all screens. The field height
     * leaves 24 pixels at the bottom of the screen.
     */
    private void initObjects() {
        catalog = new ItemCatalog();
        this.session = new GameView(this.canvas, this);
        this.hud = new HudOverlay(this.canvas, this);
        GameSettings.fieldHeight = tools.Screen.height - 24;
        Player.boastState = 0;
    }

    /**
     * Does nothing while DialogScreen.checkPassed1() holds.
     */
    public final void updateTimers() {
        if (DialogScreen.checkPassed1()) {
            return;
        }
        // While paused, mana drains by one per elapsed second, otherwise it refills by one per
        // second up to maxMana. The startTime stamp is refreshed only after a point changes, so partial
        // seconds carry over. For example, 1.6 s drains or refills one point and restarts timing.
        // When mana hits zero the early return leaves startTime stale, so elapsed keeps growing.
        if (this.hud.paused) {
            this.now = DialogScreen.timestamp();
            this.elapsed = this.now - this.startTime;
            if ((int) this.elapsed / 1000 < 1) {
                return;
            }
            if (--Player.mana <= 0) {
                Player.mana = 0;
                return;
            }
        } else {
            // At full mana the method returns before restamping, so the first point after mana
            // drops below the maximum can be restored at once if a second has already passed.
            if (Player.mana >= Player.maxMana) {
                return;
            }
            this.now = DialogScreen.timestamp();
            this.elapsed = this.now - this.startTime;
            if ((int) this.elapsed / 1000 < 1) {
                return;
            }
            Player.restoreMana(1);
        }
        this.startTime = DialogScreen.timestamp();
    }

    /**
     * Adds five sprites at (x + 2, y) whose type depends on GameScene.pendingAction; a value not
     * listed adds nothing.
     */
    public final void addEffect(final int x, final int y) {
        switch (GameScene.pendingAction) {
            case 0: {
                for (int i = 0; i < 5; ++i) {
                    // In case 0 each sprite gets its own random type, and the last argument
                    // alternates 1, 2, 1, 2, 1.
                    this.sparks.add(new Sprite(x + 2, y, TextUtil.randomInt(1, 8), 1 + i % 2));
                }
                break;
            }
            case -1: {
                int type;
                // All five sprites share one type, and a draw of 3 becomes 8; the last argument
                // counts down from 5 to 1, as it does in the cases below.
                if ((type = TextUtil.randomInt(1, 3)) == 3) {
                    type = 8;
                }
                for (int j = 0; j < 5; ++j) {
                    this.sparks.add(new Sprite(x + 2, y, type, 5 - j));
                }
                break;
            }
            case -2: {
                int type = TextUtil.randomInt(4, 6);
                for (int k = 0; k < 5; ++k) {
                    this.sparks.add(new Sprite(x + 2, y, type, 5 - k));
                }
                break;
            }
            case -3: {
                int type = TextUtil.randomInt(6, 8);
                for (int l = 0; l < 5; ++l) {
                    this.sparks.add(new Sprite(x + 2, y, type, 5 - l));
                }
                break;
            }
            case -4: {
                int type = TextUtil.randomInt(2, 4);
                for (int i = 0; i < 5; ++i) {
                    this.sparks.add(new Sprite(x + 2, y, type, 5 - i));
                }
                break;
            }
        }
    }

    /**
     * Paints only sprites whose active flag is nonzero.
     */
    public final void drawOverlay(final Graphics graphics) {
        // Iterates through the shared spark field, so spark ends up null after painting.
        for (this.spark = (Sprite) this.sparks.head; this.spark != null; this.spark = (Sprite) this.spark.next) {
            if (this.spark.active != 0) {
                this.spark.draw(graphics);
            }
        }
    }

    /**
     * Active sprites are advanced with the current iFrms; any sprite inactive after that step is
     * removed in the same pass.
     */
    public final void updateSprites() {
        this.spark = (Sprite) this.sparks.head;
        while (this.spark != null) {
            Sprite current = this.spark;
            if (this.spark.active != 0) {
                this.spark.update(iFrms);
            }
            // advance before removing so the list walk is not broken
            this.spark = (Sprite) this.spark.next;
            if (current.active == 0) {
                this.sparks.remove(current);
            }
        }
    }

    /**
     * Drops every effect sprite at once, for example when a level restarts.
     */
    public final void resetLevel() {
        this.sparks.clear();
        System.gc();
    }
}
