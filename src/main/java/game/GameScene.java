/*
 * Runs one playable stage: prepareScene builds the back buffer, tile map, scene elements and hero,
 * and then the host calls update once per tick, renderFrame to draw, and handleKey and releaseKey
 * for input. The static field state selects the mode that these three methods share: 0 is play, 1
 * is a dialog run through rewardPanel, 2 is a reward popup, 5 is death and game over, and 6 is an
 * exit marker. In state 0 the hero walks on screen until it reaches a centre line, and from there
 * the map scrolls instead; moveHero undoes any step that lands on a trigger cell and reports that
 * cell's code. Contacts with elements and boss projectiles go through handleCollision, retreat,
 * onHit and the damage helpers, which write Player's static stats. Defeating a boss or the kind
 * 199 element opens a dialog in state 1. Much of the state is static, so it lasts beyond one
 * instance, and release must run last because it nulls spriteList.
 */
package game;

import dialog.DialogScreen;
import elements.Actor2;
import elements.Enemy;
import elements.ExitMarker;
import elements.HudOverlay;
import elements.MovingMarker;
import elements.NodeList;
import elements.Player;
import elements.SceneLoader;
import elements.TileMap;
import tools.GameTexts;
import tools.KeyMapper;
import tools.SpriteDrawer;
import tools.TextUtil;
import tools.Screen;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * canvas and iPercent are not declared in this class, so they come from ui.Screen. prepareScene
 * steps iPercent, and handleKey and update switch screens through canvas.
 */
public final class GameScene extends ui.Screen
{
    public TileMap map = null;
    /**
     * Holds the stage's elements in npcs, keyed by decimal strings that start at "51", and the
     * entry table inputTable, whose rows are column, row and facing.
     */
    public SceneLoader scene = null;
    public RewardPanel rewardPanel = null;
    /**
     * Static, so it is shared between instances and reachable without one. handleKey does nothing
     * in states 3 and 4. update stops before the element loop in states 1, 2 and 5, and returns
     * early in state 6.
     */
    public static int state = 0;
    /**
     * Set when the transform animation ends. update counts bonusTimer while the flag is set and
     * clears both after 600 ticks in state 0. While it is set, key 55 is refused with label 12.
     */
    public boolean bonusActive = false;
    public int bonusTimer = 0;
    /**
     * Exists only while state is 6. The key handler for that state releases it and sets it to
     * null.
     */
    public ExitMarker exitMarker = null;
    /**
     * The hero works in screen coordinates. Adding TileMap.offsetX plus viewX times cellSize (and
     * the same for y) gives world coordinates, which is how every element comparison in this class
     * is written. loadStage and reloadMap create a new instance each time.
     */
    public Actor2 hero = null;
    /**
     * Loaded only when GameSettings.active is set. renderFrame draws it as the strike animation,
     * row heroDir and column frame % 7.
     */
    public game.TileMap attackEffect = null;
    /**
     * Set by handleCollision when the hero strikes a walking contact. It selects the strike poses
     * in renderFrame. releaseKey, resume, retreat and the knock-back branches clear it.
     */
    public boolean isHit = false;
    public DialogScreen dialog = null;
    /**
     * A shared cursor. collectElements, the update loop and the NPC trigger path all overwrite it,
     * and updateDialog hands it to rewardPanel as the element being talked to.
     */
    public Enemy currentElement = null;
    /**
     * The back image that holds the map tiles. renderFrame draws it four times so that the map can
     * wrap around inside it.
     */
    private Image buffer = null;
    public boolean dialogOpen = false;
    /**
     * Stage of the title animation run by animateTitle: 0 slides in, 1 holds, 2 slides out, and 3
     * is finished, after which drawStageName is no longer called.
     */
    public int phase = 0;
    /**
     * The static animation clock. prepareScene sets it to 2. savePositions and a slot hit in
     * update reset it to 0.
     */
    public static int frame = 0;
    /**
     * Raised on every update and never reset in this class. In state 5 its parity sets the pace of
     * the collapse frames.
     */
    public static int tick;
    /**
     * The trigger code from the latest moveHero call. In the walking step, codes 2 to 9 stop
     * walking, 11 to 50 go to rewardPanel, and 51 to 199 name an NPC key.
     */
    public static int lastResult = 0;
    /**
     * Seven slots in a fixed order: viewX, viewY, offsetX, offsetY, hero x, hero y, hero frame.
     * loadStage and reloadMap read them back in the same order.
     */
    public int[] savedPos = new int[7];
    /**
     * Floating damage numbers. update removes each one once its age reaches 4. release sets this
     * field to null, so the instance cannot update or draw after that.
     */
    public NodeList spriteList = new NodeList();
    public FloatingText cursorText = null;
    /**
     * Static walking direction. -1 is up, -2 down, -3 left and -4 right, matching the moves in
     * update, and 0 means standing. handleCollision strikes only while this is non-zero or
     * directMode is set.
     */
    public static int pendingAction = 0;
    /**
     * update clears all six entries every 15 frames in state 2. keyIndex is the position that
     * update tests.
     */
    public String[] recentKeys = new String[6];
    public int keyIndex = 0;
    public GameScreen engine = null;
    /**
     * Counts the ticks in phase 1 of the title animation. The hold ends at 20.
     */
    public int counter = 0;
    /**
     * How far the two halves of the stage name have slid apart. It runs from 0 up to half the text
     * width.
     */
    public int textOffset = 0;
    public Graphics bufferGraphics = null;
    public Image attackImage = null;
    /**
     * Key debounce for state 1. update raises it each tick, and the key handler needs at least 6
     * and then resets it. If it passes 100000 it wraps to 6, so the gate stays open.
     */
    public int tickCounter = 0;
    public game.TileMap skillEffect = null;
    /**
     * Clock of the transform effect. update raises it from 0 to 27 while skillActive is set.
     * endTransform sets it to 30, and renderFrame raises it to 38 and then back to 0. Play input
     * is ignored while it is 30 or more.
     */
    public int animFrame = 0;
    public Image skillImage = null;
    /**
     * skillActive is set while the 27-tick transform animation runs. skillReady is set once the
     * transform has finished and stays set until endTransform or cancelSkill.
     */
    public boolean skillActive = false;
    public boolean skillReady = false;
    /**
     * Static state of the ultimate. update counts ultimateFrame up to ultimateFrames and then
     * clears the flag. renderFrame uses the frame as both the flash colour key and the effect
     * column.
     */
    public static boolean ultimateActive = false;
    public static byte ultimateFrame = 0;
    private byte ultimateFrames = 16;
    /**
     * Facing of the hero: 0 up, 1 down, 2 left, 3 right. Each facing owns five sprite frames
     * starting at heroDir * 5, so the standing frames are 0, 5, 10 and 15.
     */
    public int heroDir = 0;
    /**
     * Counts the ticks spent in the selection menu. The menu key handler needs at least 2 between
     * accepted keys. When the count passes 100000 it wraps to 3, which keeps that gate open.
     */
    private int moveTicks = 0;
    /**
     * Counted in state 5 on every second tick. The count paces the collapse animation, the one
     * call to engine.resetLevel and the game-over screens.
     */
    int gameOverTicks = 0;
    /**
     * Shifts used to centre a map that is smaller than the screen. loadStage sets them, and
     * renderFrame translates by them on entry and back on every exit path.
     */
    int mapOffsetX;
    int mapOffsetY;
    /**
     * Rebuilt by collectElements on every update. It holds the stage elements and the hero's
     * projectiles near the screen, sorted by y for drawing.
     */
    public Vector visibleEnemies = new Vector();
    /**
     * The hero's projectiles. collectElements drops the ones that leave the screen margin, and the
     * update loop drops the ones that hit a wall or an enemy.
     */
    public NodeList projectileList = new NodeList();
    public Enemy cursorProjectile = null;
    /**
     * The boss timer. updateBoss raises it each call and wraps it to 0 at 100. It is also reset
     * when shots split or burst and when the boss is defeated.
     */
    public int effectTimer = 0;
    /**
     * Three rows of 16 boss projectiles, built by updateBoss: row 0 holds 8x8 shots, row 1 holds
     * 49x47 burst effects, and row 2 holds 64x64 falling stones. It is null until a boss updates
     * and again after a boss is defeated.
     */
    Enemy[][] bossProjectiles = null;
    /**
     * Released and set to null by releaseActors. Nothing in this class fills it.
     */
    public Actor2[] actorPool = null;
    /**
     * When set, every contact with a walking element becomes a push in heroDir. When clear, a
     * contact strikes only while the hero walks. The constructor sets it to false.
     */
    public boolean directMode = false;
    /**
     * Letters drawn one by one, with a bounce, on the game-over screen. hostHash is used as the
     * full width of the row when drawHostName centres it.
     */
    private String hostName = "wap.mg.example";
    private int hostHash = TextUtil.stringWidth("wap.mg.example");
    /**
     * Vertical lifts in pixels for the game-over letters. The 20 entries are mostly 0, with one
     * rise to 3 and back, so a single bump travels along the row as bounceIndex moves.
     */
    private int[] bounceTable = new int[] {
        0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 3, 2, 1, 0, 0, 0, 0, 0, 
        0, 0
    };
    private int bounceIndex = 6;
    /**
     * Set when effectTimer wraps or when the cross burst fires. While it is set, updateBoss plays
     * the boss's pose frames, and at timer 50 it launches the boss upward and clears the flag.
     */
    boolean burstFired = false;
    /**
     * Boss images, loaded by updateBoss together with the projectile pool. projectileImage being
     * null marks that the pool must be built again.
     */
    Image projectileImage = null;
    Image bulletImage = null;
    Image stoneImage = null;
    Image[] shadowImages = null;
    Image stoneShadow = null;

    /**
     * Only stores the engine and the canvas. hero, map and buffer stay null until prepareScene
     * returns true, so no update or draw may come before that.
     */
    public GameScene(GameScreen gameScreen, abcd.GameCanvas gameCanvas)
    {
        directMode = false;
        projectileImage = null;
        bulletImage = null;
        stoneImage = null;
        shadowImages = null;
        stoneShadow = null;
        canvas = gameCanvas;
        engine = gameScreen;
    }

    /**
     * Each call advances iPercent until it is 0. That step builds the whole scene and returns
     * true. A failed check returns false without advancing.
     */
    public final boolean prepareScene()
    {
        // While this check passes, each call returns false and iPercent is left unchanged.
        if(DialogScreen.checkPassed0())
            return false;
        switch(iPercent)
        {
        // rewardPanel and the buffer must exist before loadStage, because loadStage draws the map
        // into bufferGraphics and ends by calling rewardPanel.onStageEnter.
        case 0:
            state = 0;
            rewardPanel = null;
            rewardPanel = new RewardPanel(engine, this);
            createBuffer();
            loadStage(bufferGraphics);
            // Starting at 2 instead of 0 shortens the delay before animateTitle, which runs once
            // frame passes 5.
            frame = 2;
            textOffset = 0;
            phase = 0;
            if(abcd.GameSettings.active)
            {
                attackEffect = new game.TileMap("gongji");
                attackImage = TextUtil.loadImage("/game/gong.png");
            }
            // Stages 6 and 12 load the three shadow images once and clear slot 5.
            if(abcd.GameSettings.stageId == 6 || abcd.GameSettings.stageId == 12)
                if(shadowImages == null)
                {
                    Player.equipSlots[5] = -1;
                    shadowImages = new Image[3];
                    for(int index = 0; index < shadowImages.length; index++)
                        shadowImages[index] = TextUtil.loadImage((new StringBuffer("/game/ying")).append(index).append(".png").toString());

                }
            // Loaded on every stage, unlike the attack sheet. All the skill and ultimate drawing
            // in renderFrame is guarded by skillEffect being non-null.
            skillEffect = new game.TileMap("skill");
            skillImage = TextUtil.loadImage("/game/skill.png");
            engine.hud.resetGoldPopup();
            // All skill, transform and ultimate flags start cleared, so a new stage never begins
            // in the middle of an effect. recalcAttack comes last so that it sees slot changes
            // made above.
            Player.leveledUp = false;
            tickCounter = 0;
            animFrame = 0;
            skillActive = false;
            skillReady = false;
            ultimateActive = false;
            ultimateFrame = 0;
            Player.recalcAttack();
            return true;
        }
        iPercent++;
        return false;
    }

    /**
     * Applies a choice made in the selection menu by clearing equipment slots. Choice 0 clears
     * slots 1 and 2, choice 1 clears slot 0, and choice 3 clears 0, 1 and 2. Choice 2 and any
     * other value return before recalcAttack.
     */
    private static void resetSlots(int choice)
    {
        switch(choice)
        {
        case 0:
            Player.equipSlots[1] = -1;
            Player.equipSlots[2] = -1;
            break;

        case 1:
            Player.equipSlots[0] = -1;
            break;

        case 3:
            Player.equipSlots[1] = -1;
            Player.equipSlots[2] = -1;
            Player.equipSlots[0] = -1;
            break;

        default:
            return;
        }
        Player.recalcAttack();
    }

    public final void handleKey(int keyCode)
    {
        switch(state)
        {
        case 0:
            // Player.boastState 1 is the selection menu. update stops the world while the menu is
            // open and only raises moveTicks, which paces these keys.
            if(Player.boastState == 1)
            {
                if(moveTicks < 2)
                    return;
                moveTicks = 0;
                keyCode = KeyMapper.toGameKey(keyCode);
                switch(keyCode)
                {
                case -2: 
                    // The selection wraps over 0 to 3. For example, index 3 plus one gives 4,
                    // which becomes 0, and index 0 minus one gives -1, which becomes 3.
                    engine.hud.selectedIndex++;
                    engine.hud.selectedIndex = engine.hud.selectedIndex <= 3 ? engine.hud.selectedIndex : 0;
                    engine.hud.refreshLines();
                    break;

                case -1: 
                    engine.hud.selectedIndex--;
                    engine.hud.selectedIndex = engine.hud.selectedIndex >= 0 ? engine.hud.selectedIndex : 3;
                    engine.hud.refreshLines();
                    break;

                case -6: 
                case -5: 
                    // Keys -6 and -5 move to the confirm step, Player.boastState 2, keeping the
                    // current selection.
                    Player.boastState = 2;
                    break;

                // Key -7 puts 9 into the first empty slot of 5 and 6. A filled slot stops update
                // from reopening the menu, because update reopens it while either slot holds -1.
                case -7: 
                    if(Player.equipSlots[5] == -1)
                        Player.equipSlots[5] = 9;
                    else
                    if(Player.equipSlots[6] == -1)
                        Player.equipSlots[6] = 9;
                    engine.hud.selectedIndex = 0;
                    moveTicks = 0;
                    Player.boastState = 9;
                    state = 0;
                    engine.hud.setLabel(16);
                    break;
                }
                return;
            }
            // Player.boastState 2 is the confirm step. Key -7 returns to the menu. Key -6 stores
            // the chosen index in the first empty slot, applies it through resetSlots, and moves
            // to Player.boastState 3, where update watches the stored slots.
            if(Player.boastState == 2)
            {
                keyCode = KeyMapper.toGameKey(keyCode);
                switch(keyCode)
                {
                case -7: 
                    Player.boastState = 1;
                    moveTicks = 0;
                    break;

                case -6: 
                    if(Player.equipSlots[5] == -1)
                    {
                        Player.equipSlots[5] = engine.hud.selectedIndex;
                        resetSlots(Player.equipSlots[5]);
                    } else
                    if(Player.equipSlots[6] == -1)
                    {
                        Player.equipSlots[6] = engine.hud.selectedIndex;
                        resetSlots(Player.equipSlots[6]);
                    }
                    engine.hud.selectedIndex = 0;
                    Player.boastState = 3;
                    moveTicks = 0;
                    state = 0;
                    engine.hud.setLabel(15);
                    break;
                }
                return;
            }
            // Play keys are ignored during the transform animation, its closing animation
            // (animFrame 30 or more) and the ultimate. releaseKey is not gated this way.
            if(!skillActive && animFrame < 30 && !ultimateActive)
            {
                keyCode = KeyMapper.toGameKey(keyCode);
                switch(keyCode)
                {
                // Each direction key only sets the walking animation, pendingAction and heroDir.
                // The step itself is taken by update on every tick until the key is released.
                case -1: 
                case 50:
                    hero.setAnimation(Actor2.frames[0], 0);
                    pendingAction = -1;
                    heroDir = 0;
                    break;

                case -2: 
                case 56:
                    hero.setAnimation(Actor2.frames[1], 1);
                    pendingAction = -2;
                    heroDir = 1;
                    break;

                case -3: 
                case 52:
                    hero.setAnimation(Actor2.frames[2], 2);
                    pendingAction = -3;
                    heroDir = 2;
                    break;

                case -4: 
                case 54:
                    hero.setAnimation(Actor2.frames[3], 3);
                    pendingAction = -4;
                    heroDir = 3;
                    break;

                // Key 35 costs 80 mana and selects HUD option 1. Stages 1 and 2 refuse it with
                // label 4, a running bonusTick refuses it with label 12, and short mana shows
                // label 5.
                case 35:
                    if(abcd.GameSettings.stageId == 1 || abcd.GameSettings.stageId == 2)
                    {
                        engine.hud.setLabel(4);
                        break;
                    }
                    if(engine.hud.bonusTick != 0)
                    {
                        engine.hud.setLabel(12);
                        break;
                    }
                    if(Player.mana >= 80)
                    {
                        Player.spendMana(80);
                        engine.hud.startFlash();
                        engine.hud.selectOption(1);
                        engine.startTime = DialogScreen.timestamp();
                    } else
                    {
                        engine.hud.setLabel(5);
                    }
                    break;

                // Same checks as key 35, but it costs 30 mana and selects option 0.
                case 42:
                    if(abcd.GameSettings.stageId == 1 || abcd.GameSettings.stageId == 2)
                    {
                        engine.hud.setLabel(4);
                        break;
                    }
                    if(engine.hud.bonusTick != 0)
                    {
                        engine.hud.setLabel(12);
                        break;
                    }
                    if(Player.mana >= 30)
                    {
                        engine.hud.startFlash();
                        engine.hud.selectOption(0);
                        Player.spendMana(30);
                        engine.startTime = DialogScreen.timestamp();
                    } else
                    {
                        engine.hud.setLabel(5);
                    }
                    break;

                // Key 55 toggles the transform. When skillReady is set it ends the transform at
                // once; otherwise it stops the hero and starts the 27-tick animation. Gold equal
                // to the first HUD threshold is refused with label 11.
                case 55:
                    if(abcd.GameSettings.stageId == 1 || abcd.GameSettings.stageId == 2)
                    {
                        engine.hud.setLabel(4);
                        break;
                    }
                    if(Player.gold == engine.hud.goldThresholds[0])
                    {
                        engine.hud.setLabel(11);
                        break;
                    }
                    if(bonusActive)
                    {
                        engine.hud.setLabel(12);
                        break;
                    }
                    if(skillReady)
                    {
                        endTransform();
                    } else
                    {
                        pendingAction = 0;
                        playHeroIdle();
                        skillActive = true;
                    }
                    break;

                // Key 48 starts the ultimate. It does nothing on stage 7 or while the hero walks
                // or an ultimate runs. It needs 60 energy on wide screens or 40 otherwise, and no
                // energy is spent here.
                case 48:
                    if(abcd.GameSettings.stageId == 7)
                        break;
                    if(abcd.GameSettings.stageId == 1 || abcd.GameSettings.stageId == 2)
                    {
                        engine.hud.setLabel(4);
                        break;
                    }
                    if(pendingAction != 0 || ultimateActive)
                        break;
                    if(engine.hud.energy >= (abcd.GameSettings.wideScreen ? 60 : 40))
                    {
                        // The hero is invincible for 50 ticks so the ultimate cannot be interrupted
                        // by damage.
                        Player.invincibleTicks = 50;
                        ultimateFrame = 0;
                        playHeroIdle();
                        ultimateActive = true;
                    } else
                    {
                        engine.hud.setLabel(10);
                    }
                    break;

                // Key 49 uses one of item 60 to restore 100 hp, capped at maxHp; for example, 950
                // of 1000 ends at 1000. It is blocked while either HUD potion flash is showing,
                // and label 1 shows when none are left.
                case 49:
                    if(!engine.hud.healFlash && !engine.hud.hurtFlash)
                        if(engine.session.inventory.remove(60, 1))
                        {
                            engine.hud.clearEffects();
                            engine.hud.hurtFlash = true;
                            engine.hud.iconFrame = 0;
                            engine.hud.effects = new MovingMarker[20];
                            engine.hud.slotsOpen = true;
                            Player.hp += 100;
                            if(Player.hp >= Player.maxHp)
                                Player.hp = Player.maxHp;
                        } else
                        {
                            engine.hud.setLabel(1);
                        }
                    break;

                // Key 51 works the same way for mana with item 61, and label 3 shows when none are
                // left.
                case 51:
                    if(!engine.hud.healFlash && !engine.hud.hurtFlash)
                        if(engine.session.inventory.remove(61, 1))
                        {
                            engine.hud.clearEffects();
                            engine.hud.healFlash = true;
                            engine.hud.iconFrame = 0;
                            engine.hud.effects = new MovingMarker[20];
                            engine.hud.slotsOpen = true;
                            Player.mana += 100;
                            if(Player.mana >= Player.maxMana)
                                Player.mana = Player.maxMana;
                        } else
                        {
                            engine.hud.setLabel(3);
                        }
                    break;

                case 57:
                    break;

                // Key -6 saves the view and hero position before handing over to GameScreen phase
                // 2, so that reloadMap can put them back later. It is ignored while a HUD label is
                // shown.
                case -6: 
                    if(!engine.hud.labelShown)
                    {
                        savePositions();
                        GameScreen.gamePhase = 2;
                    }
                    break;
                }
            }
            return;

        // State 1 takes only keys 53 and -5, and only while the dialog is open. Moving
        // dialog.frameY to Screen.height comes before rewardPanel handles the key.
        case 1:
            if(tickCounter < 6)
                return;
            tickCounter = 0;
            if(keyCode != -5 && keyCode != 53 || dialog == null || !dialogOpen)
                return;
            dialog.frameY = Screen.height;
            rewardPanel.handleKey(keyCode);
            return;

        // Any key moves the reward popup on. Leaving the switch through return keeps state at 2.
        case 2:
            rewardPanel.advance();
            return;

        case 3:
            return;

        case 4:
            return;

        // State 5 offers a revive while inventory slot 18 holds a stack with a count above 0. Key
        // -6 spends item 62 and returns to play with full stats and 200 invincible ticks. Key -7
        // goes to screen 3. Without the stack, any key after 15 game-over ticks goes to screen 3.
        case 5:
            if(engine.session.inventory.slots[18][0] != -1 && engine.session.inventory.slots[18][1] > 0)
            {
                if(keyCode == -6)
                {
                    if(engine.session.inventory.remove(62, 1))
                    {
                        Player.hp = Player.maxHp;
                        Player.mana = Player.maxMana;
                        Player.invincibleTicks = 200;
                        Player.equipSlots[5] = 8;
                        Player.equipSlots[6] = 8;
                        Player.boastState = 5;
                        playHeroIdle();
                        break;
                    }
                    // If item 62 cannot be removed, the scene stays in state 5.
                    return;
                }
                if(keyCode == -7)
                {
                    Player.invincibleTicks = 0;
                    Player.equipSlots[5] = -1;
                    Player.equipSlots[6] = -1;
                    Player.boastState = 0;
                    canvas.switchScreen(3);
                }
                return;
            }
            if(gameOverTicks > 15)
            {
                Player.equipSlots[5] = -1;
                Player.equipSlots[6] = -1;
                Player.boastState = 0;
                canvas.switchScreen(3);
            }
            return;

        case 6:
            keyCode = KeyMapper.toGameKey(keyCode);
            // Only 9, FIRE and the soft keys close the marker. The break then returns to state 0.
            if(keyCode != 57 && keyCode != -6 && keyCode != -7 && keyCode != -5)
                return;
            exitMarker.visible = false;
            exitMarker.release();
            exitMarker = null;
            break;

        default:
            return;
        }
        // Reached only after a revive in state 5 and after closing the exit marker in state 6.
        state = 0;
    }

    /**
     * Saves the view, the hero position and the frame that is shown into savedPos in reloadMap's
     * order. It also stops walking and resets the frame counters, so the next screen starts from a
     * stand.
     */
    private void savePositions()
    {
        savedPos[0] = TileMap.viewX;
        savedPos[1] = TileMap.viewY;
        savedPos[2] = TileMap.offsetX;
        savedPos[3] = TileMap.offsetY;
        savedPos[4] = hero.posX;
        savedPos[5] = hero.posY;
        savedPos[6] = hero.shownFrame;
        frame = 0;
        GameScreen.iFrms = 0;
        pendingAction = 0;
    }

    /**
     * Starts the eight-frame closing animation by setting animFrame to 30. cancelSkill clears
     * skillReady, which renderFrame needs in order to choose that animation.
     */
    public final void endTransform()
    {
        animFrame = 30;
        engine.hud.revertBonus(1);
        cancelSkill();
        engine.hud.refreshCharge();
    }

    public final void cancelSkill()
    {
        pendingAction = 0;
        playHeroIdle();
        skillReady = false;
        skillActive = false;
        engine.hud.clearLabel();
    }

    /** Stops walking and shows the standing frame before a dialog or popup takes the input. */
    public final void resetInput()
    {
        pendingAction = 0;
        playHeroIdle();
    }

    /** Resumes play after the menu. Key releases were not passed on while it was open. */
    public final void resume()
    {
        isHit = false;
        resetInput();
    }

    /**
     * Walking stops only when the released key matches pendingAction after mapping, so releasing
     * one direction while walking in another changes nothing. A release of 53 or -5 while standing
     * redraws the standing frame.
     */
    public final void releaseKey(int keyCode)
    {
        isHit = false;
        if(state != 0)
            return;
        if(pendingAction == 0 && (keyCode == 53 || keyCode == -5))
        {
            playHeroIdle();
            return;
        }
        if(pendingAction != KeyMapper.toGameKey(keyCode))
            return;
        if(keyCode != -1 && keyCode != -2 && keyCode != -3 && keyCode != -4 && keyCode != 50 && keyCode != 52 && keyCode != 54 && keyCode != 56 && keyCode != 53 && keyCode != -5)
            return;
        switch(keyCode)
        {
        case -1: 
        case 50:
            // Each released direction shows its standing frame, 0, 5, 10 or 15, which is the same
            // as heroDir * 5 in playHeroIdle.
            hero.setAnimation(null, 0);
            hero.setFrame(0);
            break;

        case -2: 
        case 56:
            hero.setAnimation(null, 0);
            hero.setFrame(5);
            break;

        case -3: 
        case 52:
            hero.setAnimation(null, 0);
            hero.setFrame(10);
            break;

        case -4: 
        case 54:
            hero.setAnimation(null, 0);
            hero.setFrame(15);
            break;
        }
        pendingAction = 0;
    }

    /**
     * Shows frame heroDir * 5 with no animation. For example, facing left (2) shows frame 10. Any
     * other heroDir leaves the sprite unchanged.
     */
    public final void playHeroIdle()
    {
        switch(heroDir)
        {
        case 0:
            hero.setAnimation(null, 0);
            hero.setFrame(0);
            break;

        case 1:
            hero.setAnimation(null, 0);
            hero.setFrame(5);
            break;

        case 2:
            hero.setAnimation(null, 0);
            hero.setFrame(10);
            break;

        case 3:
            hero.setAnimation(null, 0);
            hero.setFrame(15);
            break;
        }
    }

    public final void renderFrame(Graphics g)
    {
        if(DialogScreen.checkPassed0())
            return;
        clearScreen(g, 0);
        // Centres small maps. Every return from this method translates back by the same amount, so
        // the HUD is drawn in plain screen coordinates.
        g.translate(mapOffsetX, mapOffsetY);
        g.setClip(0, 0, Screen.width, Screen.height);
        g.translate(-TileMap.offsetX, -TileMap.offsetY);
        // The buffer wraps around, and drawCol and drawRow say where. The four copies are spaced
        // viewCols cells apart across and viewRows cells apart down, so they join into one view.
        // For example, drawCol 3 and viewCols 12 place the horizontal copies at -4 and +8 cells.
        g.drawImage(buffer, -TileMap.cellSize - map.drawCol * TileMap.cellSize, -TileMap.cellSize - map.drawRow * TileMap.cellSize, 0);
        g.drawImage(buffer, -TileMap.cellSize + (map.viewCols - map.drawCol) * TileMap.cellSize, -TileMap.cellSize - map.drawRow * TileMap.cellSize, 0);
        g.drawImage(buffer, -TileMap.cellSize - map.drawCol * TileMap.cellSize, -TileMap.cellSize + (map.viewRows - map.drawRow) * TileMap.cellSize, 0);
        g.drawImage(buffer, -TileMap.cellSize + (map.viewCols - map.drawCol) * TileMap.cellSize, -TileMap.cellSize + (map.viewRows - map.drawRow) * TileMap.cellSize, 0);
        g.translate(TileMap.offsetX, TileMap.offsetY);
        // While the selection menu or its confirm step is open, only the map is drawn behind the
        // menu.
        if(Player.boastState == 1 || Player.boastState == 2)
        {
            g.translate(-mapOffsetX, -mapOffsetY);
            engine.hud.drawSelectionMenu(g);
            return;
        }
        // During the transform animation the screen is filled with black, with white on animFrame
        // 2, 4, 22 and 24 and red on 3 and 23. Then effect row 0 is drawn at column animFrame.
        if(skillActive && skillEffect != null)
        {
            g.setClip(0, 0, Screen.width, Screen.height);
            g.setColor(0);
            if(animFrame == 2 || animFrame == 4 || animFrame == 22 || animFrame == 24)
                g.setColor(0xffffff);
            else
            if(animFrame == 3 || animFrame == 23)
                g.setColor(0xff0000);
            g.fillRect(0, 0, Screen.width, Screen.height);
            skillEffect.drawCell(g, hero.posX + 8, hero.posY + 46, 0, animFrame, skillImage);
            g.translate(-mapOffsetX, -mapOffsetY);
            return;
        }
        // Closing animation after endTransform. The hero shows on animFrame 30, 33 and 36, and the
        // standing cast pose shows on the other frames.
        if(animFrame >= 30 && !skillReady && skillEffect != null)
        {
            g.setClip(0, 0, Screen.width, Screen.height);
            g.setColor(0);
            g.fillRect(0, 0, Screen.width, Screen.height);
            if(animFrame % 3 == 0)
                hero.draw(g);
            else
                skillEffect.drawCell(g, hero.posX + 8, hero.posY + 46, heroDir + 5, 0, skillImage);
            animFrame++;
            // After endTransform sets animFrame to 30, eight frames alternate between the hero
            // and the cast pose. At 38 the counter resets to 0.
            if(animFrame >= 38)
                animFrame = 0;
            g.translate(-mapOffsetX, -mapOffsetY);
            return;
        }
        // Elements are drawn in two passes around the hero: those behind the hero's feet first,
        // then the front pass after the hero. During the ultimate the back pass comes after the
        // flash fill instead.
        if(!ultimateActive)
            drawElements(g, false, hero);
        HudOverlay.drawPulse(g, hero.posX, hero.posY, frame);
        // The ultimate flashes white on frames 2, 4, 13 and 15 and red on 3 and 14. It uses effect
        // row 14 when transformed and row 13 otherwise, with column ultimateFrame.
        if(ultimateActive && skillEffect != null)
        {
            g.setClip(0, 0, Screen.width, Screen.height);
            g.setColor(0);
            if(ultimateFrame == 2 || ultimateFrame == 4 || ultimateFrame == 13 || ultimateFrame == 15)
                g.setColor(0xffffff);
            else
            if(ultimateFrame == 3 || ultimateFrame == 14)
                g.setColor(0xff0000);
            g.fillRect(0, 0, Screen.width, Screen.height);
            drawElements(g, false, hero);
            if(skillReady)
                skillEffect.drawCell(g, hero.posX + 8, hero.posY + 46, 14, ultimateFrame, skillImage);
            else
                skillEffect.drawCell(g, hero.posX + 8, hero.posY + 46, 13, ultimateFrame, skillImage);
        } else
        if(abcd.GameSettings.active)
        {
            // A transformed hero is drawn from the skill sheet: the standing pose in row heroDir +
            // 5, walking in row heroDir + 1 over 4 columns, and striking in row heroDir + 9 over
            // 14 columns. For example, walking left at frame 9 uses row 3, column 1.
            if(skillReady)
            {
                if(skillEffect != null)
                    if(pendingAction == 0)
                    {
                        skillEffect.drawCell(g, hero.posX + 8, hero.posY + 46, heroDir + 5, 0, skillImage);
                    } else
                    {
                        int col = frame % 4;
                        if(isHit)
                            col = frame % 14;
                        int row = isHit ? heroDir + 9 : heroDir + 1;
                        skillEffect.drawCell(g, hero.posX + 8, hero.posY + 46, row, col, skillImage);
                    }
            } else
            if(isHit)
            {
                if(attackEffect != null)
                    attackEffect.drawCell(g, hero.posX + 8, hero.posY + 46, heroDir, frame % 7, attackImage);
            } else
            if(Player.invincibleTicks > 0)
            {
                if(Player.invincibleTicks % 4 != 0)
                    hero.draw(g);
            } else
            {
                hero.draw(g);
            }
        } else
        if(Player.invincibleTicks > 0)
        {
            if(Player.invincibleTicks % 4 == 0)
                hero.draw(g);
        } else
        {
            hero.draw(g);
        }
        engine.hud.drawPopups(g);
        engine.hud.drawStunFlash(g, frame);
        engine.hud.drawHitFlash(g, hero.posX, hero.posY, frame);
        // The front pass and the map's top layer are drawn after the hero so that they cover it.
        // The top layer is left out during the ultimate.
        drawElements(g, true, hero);
        if(!ultimateActive)
            map.drawBase(g);
        g.translate(-mapOffsetX, -mapOffsetY);
        // Damage numbers are drawn in screen coordinates after the translate back and are left out
        // in state 1.
        for(FloatingText sprite = (FloatingText)spriteList.head; state != 1 && sprite != null; sprite = (FloatingText)sprite.next)
            sprite.render(g);

        g.setClip(0, 0, Screen.width, Screen.height);
        engine.drawOverlay(g);
        SpriteDrawer.drawFrame(g, engine.session.images[20], 0, 33, 20, 0, Screen.height - 23);
        // The HUD gets the hero's map cell. For example, if hero x plus the map's pixel x is 250
        // and cellSize is 24, the column is 10.
        engine.hud.render(g, (hero.posX + map.getPixelX()) / TileMap.cellSize, (hero.posY + map.getPixelY()) / TileMap.cellSize);
        switch(state)
        {
        case 0:
            // The stage name shows from frame 7 until the title animation reaches phase 3.
            if(frame > 6 && phase != 3)
                drawStageName(g);
            return;

        case 1:
            if(dialog != null && dialogOpen)
                rewardPanel.paint(g);
            return;

        case 2:
            rewardPanel.paintPopup(g);
            return;

        case 5:
            // The screen goes black after 10 game-over ticks. With a stack in inventory slot 18,
            // the prompt is centred and its two answers sit at the bottom-left and bottom-right
            // corners (anchors BOTTOM|LEFT and BOTTOM|RIGHT). Without it, the end text and the
            // bouncing letters show after 15 ticks.
            if(gameOverTicks > 10)
            {
                g.setColor(0);
                g.setClip(0, 0, Screen.width, Screen.height);
                g.fillRect(0, 0, Screen.width, Screen.height);
                g.setFont(TextUtil.font);
                g.setColor(0xffffff);
                if(engine.session.inventory.slots[18][0] != -1 && engine.session.inventory.slots[18][1] > 0)
                {
                    g.drawString("是否复活", Screen.centerX, Screen.centerY, 17);
                    g.drawString("是", 0, Screen.height, 36);
                    g.drawString("否", Screen.width, Screen.height, 40);
                    return;
                }
                if(gameOverTicks > 15)
                {
                    g.drawString("游戏结束", Screen.centerX, Screen.centerY, 17);
                    drawHostName(g);
                    return;
                }
            }
            break;

        case 6:
            if(exitMarker != null)
                exitMarker.draw(g);
            break;
        }
    }

    private void drawStageName(Graphics g)
    {
        int textWidth = TextUtil.font.stringWidth(GameTexts.locationNames[abcd.GameSettings.stageId]);
        int textHeight = TextUtil.font.getHeight();
        // The name is split into two clipped halves that slide in opposite directions by
        // textOffset. For example, a 100-pixel name is centred at x = centerX - 50, each half 50
        // pixels wide.
        int x = Screen.centerX - (textWidth >> 1);
        g.setColor(0);
        // A black band one font-height tall at y 50 holds the name, so the halves are drawn over
        // black.
        g.fillRect(0, 50, Screen.width, textHeight);
        // Left half: as textOffset grows, the text moves left out of the centre seam. With
        // textOffset 0 it starts at the clip's right edge and nothing shows. With textOffset at
        // half the width, for example 50 of 100, it starts at x and shows its first half.
        g.setClip(x, 50, textWidth / 2, textHeight);
        g.setColor(0xffffff);
        g.setFont(TextUtil.font);
        g.drawString(GameTexts.locationNames[abcd.GameSettings.stageId], (x + textWidth / 2) - textOffset, 50, 20);
        g.setClip(0, 0, 240, 320);
        // The right half mirrors this. At textOffset 50 of 100 the text also starts at x, so the
        // two halves make up the whole name.
        g.setClip(x + textWidth / 2, 50, textWidth / 2, textHeight);
        g.setColor(0xffffff);
        g.setFont(TextUtil.font);
        g.drawString(GameTexts.locationNames[abcd.GameSettings.stageId], (x - textWidth / 2) + textOffset, 50, 20);
        g.setClip(0, 0, 240, 320);
    }

    public final void update()
    {
        // Both counters advance even in state 5, where tick paces the collapse.
        tick++;
        frame++;
        if(state != 5)
        {
            // Death is checked before anything else in every state except 5. Walking is cleared so
            // that the collapse starts from a stand.
            if(Player.hp <= 0)
            {
                pendingAction = 0;
                state = 5;
                return;
            }
            if(state == 6)
                return;
            // While the selection menu is open, the world is frozen. Only the HUD charge and the
            // key pacing counter run. The counter wraps to 3 rather than 0 so that keys stay
            // allowed.
            if(Player.boastState == 1)
            {
                engine.hud.tickCharge();
                if(++moveTicks > 100000)
                    moveTicks = 3;
                return;
            }
            // While slot 5 or 6 is empty, the game stops to open the selection menu (Player.boastState
            // 1).
            if(Player.boastState == 0)
            {
                if(Player.equipSlots[5] == -1)
                {
                    savePositions();
                    engine.hud.selectedIndex = 0;
                    engine.hud.refreshLines();
                    Player.boastState = 1;
                    state = 0;
                    return;
                }
                if(Player.equipSlots[6] == -1)
                {
                    savePositions();
                    engine.hud.selectedIndex = 0;
                    engine.hud.refreshLines();
                    Player.boastState = 1;
                    state = 0;
                    return;
                }
            } else
            if(Player.boastState == 3)
            {
                // Only slot 5 is checked while it holds 0..4, and slot 6 is checked only when slot 5
                // does not. A hit sets the slot to 10.
                if(Player.equipSlots[5] > -1 && Player.equipSlots[5] < 5)
                {
                    if(TextUtil.categoryOf(20) == 2)
                    {
                        Player.equipSlots[5] = 10;
                        frame = 0;
                        Player.boastState = 4;
                        return;
                    }
                } else
                if(Player.equipSlots[6] > -1 && Player.equipSlots[6] < 5 && TextUtil.categoryOf(25) == 2)
                {
                    Player.equipSlots[6] = 10;
                    frame = 0;
                    Player.boastState = 4;
                    return;
                }
            }
            // Must run before the element loop below, which walks the visibleEnemies that this
            // call rebuilds.
            collectElements();
            // Because of this gate the title starts a few ticks after prepareScene sets frame to
            // 2. Once phase reaches 3, later resets of frame do not restart it.
            if(frame > 5)
                animateTitle();
            engine.updateTimers();
            if(Player.leveledUp)
            {
                engine.hud.spawnPopups();
                engine.hud.updatePopups();
            }
        }
        switch(state)
        {
        case 0:
            if(bonusActive)
            {
                bonusTimer++;
                if(bonusTimer >= 600)
                {
                    bonusActive = false;
                    bonusTimer = 0;
                }
            }
            // The transform animation takes 27 ticks. When it ends, the bonus starts, the HUD
            // bonus for levelStep is granted and skillReady is set. Returning early freezes
            // movement, enemies and invincibility during the animation.
            if(skillActive)
            {
                if(++animFrame >= 27)
                {
                    skillActive = false;
                    bonusActive = true;
                    animFrame = 0;
                    engine.hud.refreshCharge();
                    engine.hud.grantBonus(engine.hud.levelStep);
                    engine.hud.chargeStamp = DialogScreen.timestamp();
                    skillReady = true;
                }
                return;
            }
            // Energy ticks only while transformed.
            if(skillReady)
                engine.hud.tickEnergy();
            if(ultimateActive)
            {
                // The ultimate lasts ultimateFrames ticks (16). Then the gauge is restored from
                // the hero's base charge.
                if(++ultimateFrame >= ultimateFrames)
                {
                    ultimateFrame = 0;
                    ultimateActive = false;
                    engine.hud.goldPopupTick = 1;
                    engine.hud.goldPopupAmount = Player.moneyGained;
                    engine.hud.resetEnergyTimer();
                }
            } else
            {
                engine.hud.tickRegen();
            }
            // Invincibility counts down by one per tick in play. For example, the 50 ticks set by
            // the ultimate outlast its 16 frames.
            if(Player.invincibleTicks > 0)
                Player.invincibleTicks--;
            engine.hud.update();
            if(pendingAction != 0)
            {
                // Walking up: the hero moves on screen while it is below the line at centreY minus
                // one cell. From there the map scrolls, and at the map's edge, where scroll fails,
                // the hero moves on screen again. The moveHero mode matches what moved, 1 for the
                // hero and 0 for the map, so that a blocked step is undone the same way.
                if(pendingAction == -1)
                {
                    if(hero.posY > Screen.centerY - TileMap.cellSize)
                    {
                        hero.move(0, -hero.speed);
                        lastResult = moveHero(1, 0, -hero.speed);
                    } else
                    if(map.scroll(0, -hero.speed, 0, bufferGraphics))
                    {
                        lastResult = moveHero(0, 0, -hero.speed);
                    } else
                    {
                        hero.move(0, -hero.speed);
                        lastResult = moveHero(1, 0, -hero.speed);
                    }
                } else
                if(pendingAction == -2)
                {
                    if(hero.posY < Screen.centerY - TileMap.cellSize)
                    {
                        hero.move(0, hero.speed);
                        lastResult = moveHero(1, 0, hero.speed);
                    } else
                    if(map.scroll(0, hero.speed, 0, bufferGraphics))
                    {
                        lastResult = moveHero(0, 0, hero.speed);
                    } else
                    {
                        hero.move(0, hero.speed);
                        lastResult = moveHero(1, 0, hero.speed);
                    }
                } else
                if(pendingAction == -3)
                {
                    if(hero.posX > Screen.centerX - 6)
                    {
                        hero.move(-hero.speed, 0);
                        lastResult = moveHero(1, -hero.speed, 0);
                    } else
                    if(map.scroll(-hero.speed, 0, 0, bufferGraphics))
                    {
                        lastResult = moveHero(0, -hero.speed, 0);
                    } else
                    {
                        hero.move(-hero.speed, 0);
                        lastResult = moveHero(1, -hero.speed, 0);
                    }
                } else
                if(pendingAction == -4)
                {
                    // Walking right scrolls only once the hero is at or past centreX - 6.
                    // Otherwise, and at the map's edge, the hero moves itself.
                    if(hero.posX >= Screen.centerX - 6 && map.scroll(hero.speed, 0, 0, bufferGraphics))
                    {
                        lastResult = moveHero(0, hero.speed, 0);
                    } else
                    {
                        hero.move(hero.speed, 0);
                        lastResult = moveHero(1, hero.speed, 0);
                    }
                }
                hero.animate();
                // Codes 1 and 10, and codes of 200 and above, are undone by moveHero but leave
                // pendingAction set, so the hero keeps pressing against the cell.
                if(lastResult > 1 && lastResult < 10)
                    pendingAction = 0;
                else
                if(lastResult > 10 && lastResult < 51)
                {
                    pendingAction = 0;
                    rewardPanel.onInterfaceSelected(lastResult);
                } else
                if(lastResult > 50 && lastResult < 200)
                {
                    // The view and hero position are saved here before the NPC dialog.
                    // savePositions and reloadMap use the same seven slots in the same order, so
                    // the order must stay as it is.
                    savedPos[0] = TileMap.viewX;
                    savedPos[1] = TileMap.viewY;
                    savedPos[2] = TileMap.offsetX;
                    savedPos[3] = TileMap.offsetY;
                    savedPos[4] = hero.posX;
                    savedPos[5] = hero.posY;
                    savedPos[6] = hero.getFrame();
                    // Codes 51 to 199 are element keys. scene.npcs uses the same decimal strings,
                    // from "51" upward, that collectElements walks.
                    String key = Integer.toString(lastResult);
                    currentElement = (Enemy)scene.npcs.get(key);
                    updateDialog(true);
                    RewardPanel.applyFacing(hero);
                    pendingAction = 0;
                    return;
                }
            } else
            if(hero.shownFrame == 4 || hero.shownFrame == 9 || hero.shownFrame == 14 || hero.shownFrame == 19)
                hero.setFrame(hero.shownFrame - 4);
            else
            if(hero.shownFrame == 1 || hero.shownFrame == 7 || hero.shownFrame == 13 || hero.shownFrame == 16)
                hero.setFrame(hero.shownFrame - 1);
            cursorText = (FloatingText)spriteList.head;
            while(cursorText != null)
            {
                // The next node is read before a finished number is removed, so the walk continues
                // past it.
                FloatingText sprite = cursorText;
                cursorText.update();
                cursorText = (FloatingText)cursorText.next;
                if(sprite.age == 4)
                    spriteList.remove(sprite);
            }
            break;

        case 1:
            if(++tickCounter >= 100000)
                tickCounter = 6;
            if(dialog != null && dialogOpen)
                rewardPanel.updateDialog();
            break;

        case 2:
            // Every 15 frames, if the slot at keyIndex is empty, or if it is filled and keyIndex
            // goes past 5 when raised, all six slots are cleared. For example, a filled slot at
            // index 2 only moves keyIndex to 3.
            if(frame % 15 == 0 && (recentKeys[keyIndex] == null || ++keyIndex > 5))
            {
                for(int i1 = 0; i1 < 6; i1++)
                    recentKeys[i1] = null;

                keyIndex = 0;
            }
            break;

        case 5:
            // Every second tick the hero shows frame 0, 6, 12 or 18 in turn, and gameOverTicks
            // rises by one.
            if(tick % 2 == 0)
            {
                hero.setAnimation(null, 0);
                hero.setFrame(gameOverTicks % 4 * 6);
                gameOverTicks++;
            }
            // gameOverTicks changes only on even ticks, and this test needs an even tick, so
            // resetLevel runs exactly once, on the tick the count reaches 6.
            if(gameOverTicks == 6 && tick % 2 == 0)
                engine.resetLevel();
            else
            if(gameOverTicks > 15)
            {
                // bounceIndex cycles through 6..19. drawHostName reads entries behind it (wrapping
                // round the table for the 14 letters), so that the letters follow one another in a wave.
                bounceIndex++;
                if(bounceIndex > bounceTable.length - 1)
                    bounceIndex = 6;
            }
            break;
        }
        // States 0, 3 and 4 reach the element loop. Dialogs, popups and death freeze the elements.
        if(state == 5 || state == 2 || state == 1)
            return;
        for(int l = 0; l < visibleEnemies.size(); l++)
        {
            currentElement = (Enemy)visibleEnemies.elementAt(l);
            // After a stage clear, the loop ends at the first visible element whatever its kind.
            // Kind 199 resets stats, gold and energy. Kinds 200 and 201 pay out, free the boss
            // pool, open dialog "1" and clear the flag, and only they clear it.
            if(Player.stageCleared)
            {
                if(currentElement.kind == 199)
                {
                    Player.recalcMaxStats();
                    engine.hud.energy = abcd.GameSettings.wideScreen ? 60 : 40;
                    Player.gold = 0;
                    Player.recalcAttack();
                    System.gc();
                    return;
                }
                if(currentElement.kind == 200 || currentElement.kind == 201)
                {
                    Player.gainExp(Player.scaleExp(currentElement.stats.exp, Player.level, currentElement.stats.level));
                    Player.addMoney(currentElement.stats.money);
                    engine.hud.goldPopupAmount = currentElement.stats.money;
                    engine.hud.goldPopupTick = 1;
                    projectileImage = null;
                    if(bossProjectiles != null)
                    {
                        for(int i2 = 0; i2 < bossProjectiles.length; i2++)
                        {
                            for(int l2 = 0; l2 < bossProjectiles[i2].length; l2++)
                                if(bossProjectiles[i2][l2] != null)
                                {
                                    bossProjectiles[i2][l2].release();
                                    bossProjectiles[i2][l2] = null;
                                }

                        }

                        bossProjectiles = null;
                    }
                    effectTimer = 0;
                    engine.resetLevel();
                    System.gc();
                    pendingAction = 0;
                    dialog = null;
                    dialog = new DialogScreen(this, null, 2, 1, 10);
                    dialog.showDialog("1", 0, 0, 64, 28, 33);
                    dialogOpen = true;
                    playHeroIdle();
                    Player.stageCleared = false;
                    state = 1;
                }
                return;
            }
            if(!currentElement.projectile)
            {
                if(state != 1)
                {
                    // A boss that is not in category 5 runs its own logic. Then each live, visible
                    // boss projectile overlapping the hero, with the y test raised by 32, hits
                    // through onHit.
                    if(currentElement.kind >= 200 && 5 != TextUtil.categoryOf(Integer.parseInt(currentElement.code)))
                    {
                        switch(currentElement.kind)
                        {
                        case 200: 
                            updateBoss(currentElement);
                            break;

                        case 201: 
                            updateBoss(currentElement);
                            break;
                        }
                        if((currentElement.kind == 200 || currentElement.kind == 201) && bossProjectiles != null)
                        {
                            for(int j3 = 0; j3 < bossProjectiles.length; j3++)
                            {
                                for(int j4 = 0; j4 < bossProjectiles[j3].length; j4++)
                                    if(bossProjectiles[j3][j4] != null && bossProjectiles[j3][j4].alive && bossProjectiles[j3][j4].overlaps(hero, map.getPixelX(), map.getPixelY() - 32) && bossProjectiles[j3][j4].visible)
                                        onHit(currentElement, bossProjectiles[j3][j4]);

                            }

                        }
                    }
                    // Contact needs an element that is not in category 5, not defeated, alive, not
                    // of kinds 1 to 3, and overlapping the hero.
                    if(5 != TextUtil.categoryOf(Integer.parseInt(currentElement.code)) && !currentElement.hit && currentElement.alive && (currentElement.kind < 1 || currentElement.kind > 3) && currentElement.overlaps(hero, map.getPixelX(), map.getPixelY()))
                    {
                        if(currentElement.kind >= 100)
                        {
                            // Non-boss hostiles of kind below 200 go to handleCollision on every
                            // overlapping tick. Bosses 200 and 201 instead take one mode 0 hit
                            // when a contact begins, because hasTarget still holds the previous
                            // tick's overlap.
                            if(currentElement.kind != 200 && currentElement.kind != 201 || currentElement.hasTarget)
                            {
                                if(currentElement.kind < 200)
                                    handleCollision(currentElement);
                            } else
                            {
                                currentElement.stats.hp = applyDamage(0, currentElement.stats.maxHp, currentElement.stats.hp, Player.attack, Player.defense, currentElement.stats.attack, currentElement.stats.defense);
                                spriteList.add(new FloatingText((currentElement.posX - TileMap.offsetX - TileMap.viewX * TileMap.cellSize) + currentElement.width / 2, (currentElement.posY - TileMap.offsetY - TileMap.viewY * TileMap.cellSize) + TileMap.cellSize - currentElement.height / 2, Player.damageDealt));
                            }
                            // stats.hp is used as the element's remaining health. At 0 or below
                            // it counts as defeated.
                            if(currentElement.stats.hp <= 0)
                            {
                                isHit = false;
                                currentElement.hit = true;
                                // Defeating kind 199 resets the hero's stats, gold and energy
                                // instead of paying experience and money, and opens dialog "1".
                                if(currentElement.kind == 199)
                                {
                                    pendingAction = 0;
                                    Player.recalcMaxStats();
                                    Player.recalcAttack();
                                    Player.gold = 0;
                                    engine.hud.energy = abcd.GameSettings.wideScreen ? 60 : 40;
                                    dialog = null;
                                    dialog = new DialogScreen(this, null, 2, 1, 10);
                                    dialog.showDialog("1", 0, 0, 64, 28, 33);
                                    dialogOpen = true;
                                    playHeroIdle();
                                    state = 1;
                                    return;
                                }
                                Player.gainExp(Player.scaleExp(currentElement.stats.exp, Player.level, currentElement.stats.level));
                                Player.addMoney(currentElement.stats.money);
                                engine.hud.goldPopupAmount = currentElement.stats.money;
                                engine.hud.goldPopupTick = 1;
                                // A defeated boss frees its projectile pool and opens dialog "1".
                                // Kind 201 switches the canvas to screen 8 instead of entering
                                // state 1.
                                if(currentElement.kind >= 200)
                                {
                                    projectileImage = null;
                                    if(bossProjectiles != null)
                                    {
                                        for(int k3 = 0; k3 < bossProjectiles.length; k3++)
                                        {
                                            for(int k4 = 0; k4 < bossProjectiles[k3].length; k4++)
                                                if(bossProjectiles[k3][k4] != null)
                                                {
                                                    bossProjectiles[k3][k4].release();
                                                    bossProjectiles[k3][k4] = null;
                                                }

                                        }

                                        bossProjectiles = null;
                                    }
                                    effectTimer = 0;
                                    engine.resetLevel();
                                    System.gc();
                                    pendingAction = 0;
                                    dialog = null;
                                    dialog = new DialogScreen(this, null, 2, 1, 10);
                                    dialog.showDialog("1", 0, 0, 64, 28, 33);
                                    dialogOpen = true;
                                    if(currentElement.kind == 201)
                                    {
                                        canvas.switchScreen(8);
                                        return;
                                    }
                                    state = 1;
                                    return;
                                }
                            }
                        } else
                        if(!currentElement.hasTarget)
                        {
                            updateDialog(false);
                            pendingAction = 0;
                        }
                    } else
                    {
                        // Elements out of contact lose their stun.
                        currentElement.stunned = false;
                    }
                } else
                if(!currentElement.hasTarget && currentElement.overlaps(hero, map.getPixelX(), map.getPixelY()))
                    currentElement.timer = 0;
                // Records this tick's overlap, which lets the next tick tell a new contact from a
                // lasting one.
                currentElement.hasTarget = currentElement.overlaps(hero, map.getPixelX(), map.getPixelY());
                if(currentElement.kind != 4 && !currentElement.hasTarget && !currentElement.stationary && 5 != TextUtil.categoryOf(Integer.parseInt(currentElement.code)))
                {
                    // During the skill or ultimate animation this returns from update, so the
                    // remaining elements are not processed this tick.
                    if(skillActive || animFrame >= 30 || ultimateActive)
                        return;
                    if(currentElement.kind >= 100)
                    {
                        // Hostiles of kind 200 and above never chase here, because updateBoss
                        // moves them. Stunned or defeated hostiles stand still, and friendly
                        // elements wander.
                        if(!currentElement.stunned && !currentElement.hit && currentElement.kind < 200)
                            currentElement.chaseTarget(map, hero);
                    } else
                    {
                        currentElement.wander(map);
                    }
                }
            } else
            {
                // the hero's projectile: stop at walls, otherwise hit the first enemy it touches
                currentElement.step();
                if(currentElement.collide(map.triggers, TileMap.cellSize, TileMap.cellSize, 0, TileMap.cellSize, 0) != 0)
                {
                    // World to screen: subtract the scroll offset and the view origin in pixels.
                    // The +8 centres the impact effect on the projectile.
                    engine.addEffect((currentElement.posX - TileMap.offsetX - TileMap.viewX * TileMap.cellSize) + 8, (currentElement.posY - TileMap.offsetY - TileMap.viewY * TileMap.cellSize) + 8);
                    projectileList.remove(currentElement);
                } else
                {
                    for(int l1 = 0; l1 < visibleEnemies.size(); l1++)
                    {
                        Enemy enemy = (Enemy)visibleEnemies.elementAt(l1);
                        // Only live, grounded hostiles that are not defeated, not projectiles, not
                        // in category 5 and not of kinds 1 to 3 can be hit. The loop stops at the
                        // first overlap.
                        if(enemy.kind >= 100 && !enemy.projectile && !enemy.airborne && 5 != TextUtil.categoryOf(Integer.parseInt(enemy.code)) && !enemy.hit && enemy.alive && (enemy.kind < 1 || enemy.kind > 3))
                        {
                            if(!enemy.hit && currentElement.overlaps(enemy))
                            {
                                enemy.stunned = true;
                                if(enemy.kind != 200 && enemy.kind != 201)
                                {
                                    // Kinds 202 and 203 take damage without the hit pose. Other
                                    // non-boss hostiles show their hit frame, 3 + facing * 4; for
                                    // example, facing 2 gives frame 11.
                                    if(enemy.kind >= 202 && enemy.kind <= 203)
                                    {
                                        enemy.stats.hp = computeDamage(enemy.stats.maxHp, Player.attack, enemy.stats.defense, enemy.stats.hp);
                                        spriteList.add(new FloatingText((enemy.posX - TileMap.offsetX - TileMap.viewX * TileMap.cellSize) + enemy.width / 2, (enemy.posY - TileMap.offsetY - TileMap.viewY * TileMap.cellSize) + TileMap.cellSize - enemy.height / 2, Player.damageDealt));
                                    } else
                                    {
                                        enemy.setAnimation(null, enemy.facing + 4);
                                        enemy.setFrame(3 + enemy.facing * 4);
                                        enemy.stats.hp = computeDamage(enemy.stats.maxHp, Player.attack, enemy.stats.defense, enemy.stats.hp);
                                        spriteList.add(new FloatingText((enemy.posX - TileMap.offsetX - TileMap.viewX * TileMap.cellSize) + enemy.width / 2, (enemy.posY - TileMap.offsetY - TileMap.viewY * TileMap.cellSize) + TileMap.cellSize - enemy.height, Player.damageDealt));
                                    }
                                } else
                                {
                                    enemy.stats.hp = computeDamage(enemy.stats.maxHp, Player.attack, enemy.stats.defense, enemy.stats.hp);
                                    spriteList.add(new FloatingText((enemy.posX - TileMap.offsetX - TileMap.viewX * TileMap.cellSize) + enemy.width / 2, (enemy.posY - TileMap.offsetY - TileMap.viewY * TileMap.cellSize) + TileMap.cellSize - enemy.height / 2, Player.damageDealt));
                                }
                                engine.addEffect((currentElement.posX - TileMap.offsetX - TileMap.viewX * TileMap.cellSize) + 10, (currentElement.posY - TileMap.offsetY - TileMap.viewY * TileMap.cellSize) + 5);
                                // The projectile is spent on its first hit, and the break below
                                // stops the scan.
                                projectileList.remove(currentElement);
                                if(enemy.stats.hp <= 0 && !enemy.hit)
                                {
                                    enemy.hit = true;
                                    Player.gainExp(Player.scaleExp(enemy.stats.exp, Player.level, enemy.stats.level));
                                    Player.addMoney(enemy.stats.money);
                                    engine.hud.goldPopupAmount = enemy.stats.money;
                                    engine.hud.goldPopupTick = 1;
                                    // A boss defeated by a projectile frees its pool and opens
                                    // dialog "1", the same as a contact kill.
                                    if(enemy.kind >= 200)
                                    {
                                        projectileImage = null;
                                        if(bossProjectiles != null)
                                        {
                                            for(int i3 = 0; i3 < bossProjectiles.length; i3++)
                                            {
                                                for(int i4 = 0; i4 < bossProjectiles[i3].length; i4++)
                                                    if(bossProjectiles[i3][i4] != null)
                                                    {
                                                        bossProjectiles[i3][i4].release();
                                                        bossProjectiles[i3][i4] = null;
                                                    }

                                            }

                                            bossProjectiles = null;
                                        }
                                        effectTimer = 0;
                                        engine.resetLevel();
                                        System.gc();
                                        pendingAction = 0;
                                        dialog = null;
                                        dialog = new DialogScreen(this, null, 2, 1, 10);
                                        dialog.showDialog("1", 0, 0, 64, 28, 33);
                                        dialogOpen = true;
                                        state = 1;
                                        return;
                                    }
                                    if(enemy.kind == 199)
                                    {
                                        isHit = false;
                                        enemy.hit = true;
                                        pendingAction = 0;
                                        Player.recalcMaxStats();
                                        Player.gold = 0;
                                        engine.hud.energy = abcd.GameSettings.wideScreen ? 60 : 40;
                                        Player.recalcAttack();
                                        dialog = null;
                                        dialog = new DialogScreen(this, null, 2, 1, 10);
                                        dialog.showDialog("1", 0, 0, 64, 28, 33);
                                        dialogOpen = true;
                                        playHeroIdle();
                                        state = 1;
                                        return;
                                    }
                                }
                                break;
                            }
                            // Every eligible enemy that this projectile does not touch has its
                            // stun cleared.
                            enemy.stunned = false;
                        }
                    }

                }
            }
        }

    }

    /**
     * Frees the images and effect sheets, resets the engine level and HUD effects, clears the
     * scene and map, closes the audio only when songChanges is set and dashFlag is clear, and
     * finally frees the actor pool. After it, spriteList is null, so no further update or
     * renderFrame may run on this instance.
     */
    public final void release()
    {
        if(exitMarker != null)
        {
            exitMarker.release();
            exitMarker = null;
        }
        buffer = null;
        stoneShadow = null;
        bulletImage = null;
        stoneImage = null;
        if(shadowImages != null)
        {
            for(int i = 0; i < shadowImages.length; i++)
                shadowImages[i] = null;

            shadowImages = null;
        }
        attackImage = null;
        spriteList.clear();
        spriteList = null;
        if(attackEffect != null)
        {
            attackEffect.release();
            attackEffect = null;
        }
        engine.resetLevel();
        engine.hud.clearEffects();
        if(scene != null)
            scene.clear();
        if(map != null)
            map.reset();
        if(engine.songChanges && !abcd.GameSettings.dashFlag && abcd.GameSettings.audio != null)
        {
            abcd.GameSettings.audio.close();
            abcd.GameSettings.audio.stop();
            abcd.GameSettings.audio = null;
        }
        skillImage = null;
        if(skillEffect != null)
        {
            skillEffect.release();
            skillEffect = null;
        }
        System.gc();
        releaseActors();
    }

    /**
     * Releases each pooled actor and drops the array. Calling it a second time does nothing,
     * because the array is then null.
     */
    private final void releaseActors()
    {
        if(actorPool != null)
        {
            for(int i = 0; i < actorPool.length; i++)
                if(actorPool[i] != null)
                {
                    actorPool[i].release();
                    actorPool[i] = null;
                }

            actorPool = null;
        }
        System.gc();
    }

    /**
     * Undoes a blocked step. When mode is 0 the step was taken by scrolling the map, so the map is
     * scrolled back and the trigger code is passed on. Otherwise the hero itself moved, so the
     * hero is moved back. It returns the trigger code, where 0 means the step was free, and
     * callers store it in lastResult.
     */
    public final int moveHero(int mode, int dx, int dy)
    {
        int trigger = hero.collide(map.triggers, TileMap.cellSize, TileMap.cellSize, 0, map.getPixelX(), map.getPixelY());
        // For example, a scrolled step of 4 to the right onto a cell with code 2 calls
        // map.scroll(-4, 0, 2, ...) to undo it and returns 2, which stops walking in update.
        if(trigger != 0)
            if(mode == 0)
                map.scroll(-dx, -dy, trigger, bufferGraphics);
            else
                hero.move(-dx, -dy);
        return trigger;
    }

    private void loadStage(Graphics g)
    {
        scene = null;
        map = null;
        scene = new SceneLoader();
        // The view grid is the screen rounded up to whole cells, plus 2 columns and 3 rows. For
        // example, a width of 250 with 24-pixel cells gives 2 + 10 + 1 = 13 columns, while an
        // exact 240 gives 12.
        map = new TileMap(2 + Screen.width / TileMap.cellSize + (Screen.width % TileMap.cellSize <= 0 ? 0 : 1), 3 + abcd.GameSettings.fieldHeight / TileMap.cellSize + (abcd.GameSettings.fieldHeight % TileMap.cellSize <= 0 ? 0 : 1));
        // A failed load is printed and not rethrown, so the code below runs regardless.
        try
        {
            map.loadMap((new StringBuffer("/script/map")).append(abcd.GameSettings.stageId).append(".bin").toString());
            scene.load((new StringBuffer("/script/scene")).append(abcd.GameSettings.stageId).append(".bin").toString());
            System.gc();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        if(abcd.GameSettings.loadFromSave)
        {
            // For saved games the hero and view are restored from savedPos instead of the scene's
            // start table. The flag is cleared below, so this happens for one load only.
            TileMap.viewX = savedPos[0];
            TileMap.viewY = savedPos[1];
            TileMap.offsetX = savedPos[2];
            TileMap.offsetY = savedPos[3];
            hero = null;
            hero = new Actor2(null, TextUtil.loadImage("/game/hero.png"), 32, 48);
            hero.setPosition(savedPos[4], savedPos[5]);
            // The hitbox is a 22x12 strip that starts 30 pixels down the 32x48 frame, so
            // collisions use the lower part of the sprite.
            hero.setHitbox(3, 30, 22, 12);
            hero.setAnimation(null, 0);
            hero.setFrame(savedPos[6]);
            // The facing is taken back from the saved frame. For example, frame 12 gives 12 / 5 =
            // facing 2.
            heroDir = savedPos[6] / 5;
        } else
        {
            // The entry row gives column, row and facing. The map is centred on the entry cell
            // first, and then the hero's screen position is that cell's pixel position minus the
            // map's pixel origin, plus one cell across.
            map.centerOn(scene.inputTable[abcd.GameSettings.entry][0], scene.inputTable[abcd.GameSettings.entry][1]);
            int x = (scene.inputTable[abcd.GameSettings.entry][0] * map.tileWidth - map.getPixelX()) + TileMap.cellSize;
            int y = scene.inputTable[abcd.GameSettings.entry][1] * map.tileHeight - map.getPixelY();
            hero = null;
            hero = new Actor2(null, TextUtil.loadImage("/game/hero.png"), 32, 48);
            hero.setPosition(x, y);
            hero.setHitbox(3, 30, 22, 12);
            hero.setAnimation(null, 0);
            hero.setFrame(scene.inputTable[abcd.GameSettings.entry][2] * 5);
            heroDir = scene.inputTable[abcd.GameSettings.entry][2];
        }
        dialog = null;
        dialog = new DialogScreen(this, null, 2, 0, 10);
        // Maps with a one-cell border (length minus 2) that fit the field are centred. For
        // example, 8 inner rows of 20 pixels against a field of 200 plus 20 give (220 - 160) >> 1
        // = 30.
        if((map.triggers.length - 2) * TileMap.cellSize <= abcd.GameSettings.fieldHeight + TileMap.cellSize)
            mapOffsetY = ((abcd.GameSettings.fieldHeight + TileMap.cellSize) - (map.triggers.length - 2) * TileMap.cellSize) >> 1;
        // Same for width. For example, 10 inner columns of 20 pixels on a 240-pixel screen give
        // 20.
        if((map.triggers[0].length - 2) * TileMap.cellSize <= Screen.width)
            mapOffsetX = (Screen.width - (map.triggers[0].length - 2) * TileMap.cellSize) >> 1;
        map.drawBuffer(g);
        if(abcd.GameSettings.loadFromSave)
        {
            abcd.GameSettings.loadFromSave = false;
            return;
        }
        // The stage entry dialog is skipped after a restore from a save.
        rewardPanel.onStageEnter();
    }

    /** Creates the map's back buffer, cleared to black, and its graphics. */
    private void createBuffer()
    {
        // Each size is rounded down to whole cells and then padded by 72 pixels across and 96
        // down. For example, a width of 250 with 24-pixel cells gives 250 + 72 - 10 = 312.
        int bufferWidth = (Screen.width + 48 + 24) - Screen.width % TileMap.cellSize;
        int bufferHeight = (abcd.GameSettings.fieldHeight + 48 + 48) - abcd.GameSettings.fieldHeight % TileMap.cellSize;
        buffer = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = buffer.getGraphics();
        bufferGraphics.setColor(0);
        bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
        bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
    }

    /**
     * Rebuilds the buffer and reloads the same stage's map, then puts back the position in
     * savedPos. Resetting drawCol and drawRow to 0 before drawBuffer starts the buffer with no
     * wrap. heroDir is not restored here.
     */
    public final boolean reloadMap()
    {
        createBuffer();
        try
        {
            map.loadMap((new StringBuffer("/script/map")).append(abcd.GameSettings.stageId).append(".bin").toString());
            System.gc();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        // The position saved by savePositions or by an NPC contact is restored over a freshly
        // loaded map.
        TileMap.viewX = savedPos[0];
        TileMap.viewY = savedPos[1];
        TileMap.offsetX = savedPos[2];
        TileMap.offsetY = savedPos[3];
        hero = null;
        hero = new Actor2(null, TextUtil.loadImage("/game/hero.png"), 32, 48);
        hero.setPosition(savedPos[4], savedPos[5]);
        hero.setHitbox(3, 30, 22, 12);
        hero.setAnimation(null, 0);
        hero.setFrame(savedPos[6]);
        pendingAction = 0;
        map.drawCol = 0;
        map.drawRow = 0;
        map.drawBuffer(bufferGraphics);
        return true;
    }

    private static void clearScreen(Graphics g, int color)
    {
        g.setColor(color);
        g.setClip(0, 0, Screen.width, Screen.height);
        g.fillRect(0, 0, Screen.width, Screen.height);
    }

    private void updateDialog(boolean flag)
    {
        // If the element's transition succeeds, the reward is granted and nothing else runs.
        // Otherwise a pending dialog shows when prerequisites are met, and if no dialog is open
        // after that, a random line is used. The flag is true on the NPC trigger path and false on
        // a contact.
        rewardPanel.element = currentElement;
        if(rewardPanel.handleTransition(hero, flag))
        {
            rewardPanel.grantReward();
            return;
        }
        if(rewardPanel.checkPrerequisites())
            rewardPanel.showPendingDialog();
        if(!dialogOpen)
            rewardPanel.finishRandomDialog();
    }

    private void collectElements()
    {
        if(visibleEnemies != null)
            visibleEnemies.removeAllElements();
        // Keys are read as 51, 52 and upward, one for each entry, so the loop relies on npcs
        // holding consecutive keys from "51".
        for(int i1 = 0; i1 < scene.npcs.size(); i1++)
        {
            String key = Integer.toString(i1 + 51);
            currentElement = (Enemy)scene.npcs.get(key);
            // a defeated element respawns after a while
            if(currentElement.hit && ++currentElement.frameIndex > 350)
            {
                currentElement.stats.hp = currentElement.stats.maxHp;
                currentElement.lastX = currentElement.originX;
                currentElement.lastY = currentElement.originY;
                currentElement.posY = currentElement.originY;
                currentElement.posX = currentElement.originX;
                currentElement.hit = false;
                currentElement.frameIndex = 0;
            }
            // An element is listed while it is alive, during its first 7 ticks after defeat, or
            // while flashTimer is not -1. It must also be within 48 pixels of the screen, except
            // bosses of kind 200 and above, which are always listed. For example, a screen y of
            // -40 is in and -50 is out.
            if((!currentElement.hit || currentElement.frameIndex <= 7 || currentElement.flashTimer != -1) && (currentElement.kind >= 200 || currentElement.posY - TileMap.offsetY - TileMap.viewY * TileMap.cellSize > -48 && currentElement.posY - TileMap.offsetY - TileMap.viewY * TileMap.cellSize < Screen.height + 48 && currentElement.posX - TileMap.offsetX - TileMap.viewX * TileMap.cellSize > -48 && currentElement.posX - TileMap.offsetX - TileMap.viewX * TileMap.cellSize < Screen.width + 48))
            {
                // Friendly elements are marked when rewardPanel has a reward pending for them or
                // their requirements are met.
                if(currentElement.kind < 100 && (rewardPanel.hasPendingReward(currentElement) || rewardPanel.meetsRequirements(currentElement)))
                    currentElement.missionMarked = true;
                else
                    currentElement.missionMarked = false;
                // keep the list sorted by y so nearer elements are drawn later
                if(visibleEnemies.size() != 0)
                {
                    // Insertion before the first entry at the same or a greater y, or before a
                    // kind 3 entry. For example, with entries at y 10 and 40, a new y of 25 goes
                    // to index 1 and a y of 50 is appended.
                    int size = visibleEnemies.size();
                    for(int i2 = 0; i2 < size; i2++)
                    {
                        if(currentElement.posY <= ((Enemy)visibleEnemies.elementAt(i2)).posY || ((Enemy)visibleEnemies.elementAt(i2)).kind == 3)
                        {
                            visibleEnemies.insertElementAt(currentElement, i2);
                            break;
                        }
                        if(i2 == size - 1)
                            visibleEnemies.addElement(currentElement);
                    }

                } else
                {
                    visibleEnemies.addElement(currentElement);
                }
            }
        }

        cursorProjectile = (Enemy)projectileList.head;
        while(cursorProjectile != null)
        {
            if(cursorProjectile.posY - TileMap.offsetY - TileMap.viewY * TileMap.cellSize > -48 && cursorProjectile.posY - TileMap.offsetY - TileMap.viewY * TileMap.cellSize < Screen.height + 48 && cursorProjectile.posX - TileMap.offsetX - TileMap.viewX * TileMap.cellSize > -48 && cursorProjectile.posX - TileMap.offsetX - TileMap.viewX * TileMap.cellSize < Screen.width + 48)
            {
                if(visibleEnemies.size() != 0)
                {
                    int size = visibleEnemies.size();
                    for(int i1 = 0; i1 < size; i1++)
                    {
                        // Projectiles are also placed before airborne entries, so airborne
                        // elements stay behind them in the list.
                        if(cursorProjectile.posY <= ((Enemy)visibleEnemies.elementAt(i1)).posY || ((Enemy)visibleEnemies.elementAt(i1)).kind == 3 || ((Enemy)visibleEnemies.elementAt(i1)).airborne)
                        {
                            visibleEnemies.insertElementAt(cursorProjectile, i1);
                            break;
                        }
                        if(i1 == size - 1)
                            visibleEnemies.addElement(cursorProjectile);
                    }

                } else
                {
                    visibleEnemies.addElement(cursorProjectile);
                }
                cursorProjectile = (Enemy)cursorProjectile.next;
            } else
            {
                // The next pointer is read before removal, so the walk goes on past the removed
                // node. Off-screen moving entries are dropped from projectileList for good.
                Enemy enemy = cursorProjectile;
                cursorProjectile = (Enemy)cursorProjectile.next;
                projectileList.remove(enemy);
            }
        }

    }

    private void drawElements(Graphics g, boolean front, Actor2 actor)
    {
        // Moves the origin so that elements can be drawn at their world positions.
        g.translate(-TileMap.offsetX - TileMap.viewX * TileMap.cellSize, -TileMap.offsetY - TileMap.viewY * TileMap.cellSize);
        for(int k = 0; k < visibleEnemies.size(); k++)
        {
            Enemy enemy = (Enemy)visibleEnemies.elementAt(k);
            // Category 7 elements always show frame 1.
            if(TextUtil.categoryOf(Integer.parseInt(enemy.code)) == 7)
                enemy.setFrame(1);
            // This condition reduces to kinds 200 to 204. The boss projectiles are split between
            // the passes by the same feet line as the elements, and a stone's shadow is added only
            // for bosses 200 and 201.
            if((enemy.kind < 100 || enemy.kind >= 200) && enemy.kind >= 200 && enemy.kind <= 204 && bossProjectiles != null)
            {
                for(int k1 = 0; k1 < bossProjectiles.length; k1++)
                {
                    for(int j1 = 0; j1 < bossProjectiles[k1].length; j1++)
                    {
                        if(bossProjectiles[k1][j1] != null && bossProjectiles[k1][j1].alive)
                        {
                            if(front)
                            {
                                // The hero's feet line in world y is the hero's y plus the scroll
                                // offset, the view origin and 48, the sprite height. A projectile
                                // whose y plus one cell is below it goes in the front pass.
                                if(bossProjectiles[k1][j1].posY + TileMap.cellSize < actor.posY + TileMap.offsetY + TileMap.viewY * TileMap.cellSize + 48)
                                    continue;
                                bossProjectiles[k1][j1].draw(g);
                                if(enemy.kind != 200 && enemy.kind != 201 || k1 != 2)
                                    continue;
                            } else
                            {
                                if(bossProjectiles[k1][j1].posY + TileMap.cellSize > actor.posY + TileMap.offsetY + TileMap.viewY * TileMap.cellSize + 48)
                                    continue;
                                bossProjectiles[k1][j1].draw(g);
                                if(enemy.kind != 200 && enemy.kind != 201 || k1 != 2)
                                    continue;
                            }
                            // The shadow is drawn at the stone's target spot, lastX + 8 and lastY,
                            // clipped to 39x21 and drawn after the stone itself.
                            g.setClip(bossProjectiles[k1][j1].lastX + 8, bossProjectiles[k1][j1].lastY, 39, 21);
                            g.drawImage(stoneShadow, bossProjectiles[k1][j1].lastX + 8, bossProjectiles[k1][j1].lastY, 0);
                        }
                    }

                }

            }
            if(5 != TextUtil.categoryOf(Integer.parseInt(enemy.code)) && enemy.alive)
            {
                if(front)
                {
                    // The front pass draws elements at or below the hero's feet line, all kind 3
                    // elements and airborne ones, but never kind 2. An element exactly on the line
                    // is drawn in both passes.
                    if(enemy.kind != 2 && (enemy.posY + TileMap.cellSize >= actor.posY + TileMap.offsetY + TileMap.viewY * TileMap.cellSize + 48 || enemy.kind == 3 || enemy.airborne))
                    {
                        if(enemy.kind == 200 || enemy.kind == 201)
                        {
                            g.setClip(enemy.posX, 0, enemy.posX + enemy.width, enemy.posY);
                            g.setColor(0xffffff);
                            // Bosses get a white vertical line through their centre from y 0 down
                            // to their top.
                            g.drawLine(enemy.posX + enemy.width / 2, 0, enemy.posX + enemy.width / 2, enemy.posY);
                            g.setClip(0, 0, 240, 320);
                            if(shadowImages != null && state != 5)
                            {
                                g.setClip(enemy.posX, 125, 93, 47);
                                // The shadow size follows the flight. While rising (dy -8) it uses
                                // image 0 up to delay 7, image 1 up to 14 and image 2 after that.
                                // On the way down it uses image 0 from delay 38, image 2 at delay
                                // 30 or less, and image 1 in between.
                                if(enemy.dy != 0)
                                    if(enemy.dy == -8)
                                    {
                                        if(enemy.delay <= 7)
                                            g.drawImage(shadowImages[0], enemy.posX + 46, 148, 3);
                                        else
                                        if(enemy.delay > 14)
                                            g.drawImage(shadowImages[2], enemy.posX + 46, 148, 3);
                                        else
                                            g.drawImage(shadowImages[1], enemy.posX + 46, 148, 3);
                                    } else
                                    if(enemy.delay >= 38)
                                        g.drawImage(shadowImages[0], enemy.posX + 46, 148, 3);
                                    else
                                    if(enemy.delay <= 30)
                                        g.drawImage(shadowImages[2], enemy.posX + 46, 148, 3);
                                    else
                                        g.drawImage(shadowImages[1], enemy.posX + 46, 148, 3);
                            }
                        }
                        enemy.draw(g);
                    }
                } else
                if(enemy.kind != 3 && (enemy.posY + TileMap.cellSize <= actor.posY + TileMap.offsetY + TileMap.viewY * TileMap.cellSize + 48 || enemy.kind == 2))
                {
                    if(enemy.kind == 200 || enemy.kind == 201)
                    {
                        g.setClip(enemy.posX, 0, enemy.posX + enemy.width, enemy.posY);
                        g.setColor(0xffffff);
                        g.drawLine(enemy.posX + enemy.width / 2, 0, enemy.posX + enemy.width / 2, enemy.posY);
                        g.setClip(0, 0, 240, 320);
                        // In the back pass a grounded boss gets the first shadow image at a fixed
                        // spot.
                        if(shadowImages != null && state != 5 && !enemy.airborne)
                        {
                            g.setClip(enemy.posX, 125, 93, 47);
                            g.drawImage(shadowImages[0], enemy.posX, 125, 0);
                        }
                    }
                    enemy.draw(g);
                }
            } else
            if(enemy.kind == 5)
                map.triggers[enemy.posY / TileMap.cellSize + 1][enemy.posX / TileMap.cellSize + 1] = 1;
            else
            if(enemy.kind == 6)
                map.triggers[enemy.posY / TileMap.cellSize + 1][enemy.posX / TileMap.cellSize + 1] = 0;
        }

        g.translate(TileMap.offsetX + TileMap.viewX * TileMap.cellSize, TileMap.offsetY + TileMap.viewY * TileMap.cellSize);
    }

    /**
     * Phase 0 widens the slide by 3 each tick up to half the text width, phase 1 holds for 20
     * ticks, and phase 2 narrows it back to 0. For a 100-pixel name that is 17 ticks out, clamped
     * at 50, then 20 ticks held and 17 ticks back.
     */
    private void animateTitle()
    {
        int textWidth = TextUtil.font.stringWidth(GameTexts.locationNames[abcd.GameSettings.stageId]);
        if(phase == 0)
        {
            textOffset += 3;
            if(textOffset >= textWidth / 2)
            {
                textOffset = textWidth / 2;
                phase = 1;
                counter = 0;
            }
        } else
        if(phase == 1)
        {
            counter++;
            if(counter < 20)
                return;
            counter = 0;
            phase = 2;
            return;
        }
        if(phase != 2)
            return;
        textOffset -= 3;
        if(textOffset > 0)
        {
            return;
        } else
        {
            textOffset = 0;
            phase = 3;
            return;
        }
    }

    /**
     * Runs on each tick that the hero overlaps a hostile of kind 100 to 199. A standing hero
     * without directMode does not strike. Otherwise the enemy is stunned, its flash starts, and a
     * number for attack minus defence floats up.
     */
    private void handleCollision(Enemy enemy)
    {
        if(!directMode && pendingAction == 0)
        {
            isHit = false;
        } else
        {
            if(enemy.flashTimer < 0)
                enemy.flashTimer = 0;
            enemy.stunned = true;
            isHit = true;
            spriteList.add(new FloatingText((enemy.posX - TileMap.offsetX - TileMap.viewX * TileMap.cellSize) + enemy.width / 2, (enemy.posY - TileMap.offsetY - TileMap.viewY * TileMap.cellSize) + TileMap.cellSize - enemy.height, Player.attack - enemy.stats.defense));
        }
        // Offsets of the enemy from the hero in world coordinates, using the enemy's foot y and x
        // + 11. dy chooses a side strike, and dx chooses a strike from above or below.
        int dy = (enemy.posY + TileMap.cellSize - enemy.height) - (hero.posY + TileMap.offsetY + TileMap.viewY * TileMap.cellSize);
        int dx = (enemy.posX + 11) - (hero.posX + TileMap.offsetX + TileMap.viewX * TileMap.cellSize);
        int absDy = Math.abs(dy);
        int absDx = Math.abs(dx);
        // directMode pushes the enemy one hero step in heroDir. If the enemy is blocked, it is put
        // back and the hero is pushed the opposite way, using the same scroll-or-move choice as
        // walking. The enemy then takes a mode 0 hit.
        if(directMode)
        {
            switch(heroDir)
            {
            case 0:
                enemy.setAnimation(null, enemy.facing + 4);
                enemy.setFrame(3 + enemy.facing * 4);
                enemy.move(0, -hero.speed);
                if(enemy.collide(map.triggers, TileMap.cellSize, TileMap.cellSize, 0, TileMap.cellSize, 0) != 0)
                {
                    enemy.move(0, hero.speed);
                    if(hero.posY < Screen.centerY - TileMap.cellSize || !map.scroll(0, hero.speed, 0, bufferGraphics))
                    {
                        hero.move(0, hero.speed);
                        lastResult = moveHero(1, 0, hero.speed);
                    } else
                    {
                        lastResult = moveHero(0, 0, hero.speed);
                    }
                }
                enemy.stats.hp = applyDamage(0, enemy.stats.maxHp, enemy.stats.hp, Player.attack, Player.defense, enemy.stats.attack, enemy.stats.defense);
                engine.addEffect(hero.posX + 16 + dx, hero.posY - 8);
                return;

            case 1:
                enemy.setAnimation(null, enemy.facing + 4);
                enemy.setFrame(3 + enemy.facing * 4);
                enemy.move(0, hero.speed);
                if(enemy.collide(map.triggers, TileMap.cellSize, TileMap.cellSize, 0, TileMap.cellSize, 0) != 0)
                {
                    enemy.move(0, -hero.speed);
                    if(hero.posY > Screen.centerY - TileMap.cellSize || !map.scroll(0, -hero.speed, 0, bufferGraphics))
                    {
                        hero.move(0, -hero.speed);
                        lastResult = moveHero(1, 0, -hero.speed);
                    } else
                    {
                        lastResult = moveHero(0, 0, -hero.speed);
                    }
                }
                enemy.stats.hp = applyDamage(0, enemy.stats.maxHp, enemy.stats.hp, Player.attack, Player.defense, enemy.stats.attack, enemy.stats.defense);
                engine.addEffect(hero.posX + 16 + dx, hero.posY + 48);
                return;

            case 2:
                enemy.setAnimation(null, enemy.facing + 4);
                enemy.setFrame(3 + enemy.facing * 4);
                enemy.move(-hero.speed, 0);
                if(enemy.collide(map.triggers, TileMap.cellSize, TileMap.cellSize, 0, TileMap.cellSize, 0) != 0)
                {
                    enemy.move(hero.speed, 0);
                    if(hero.posX < Screen.centerX - 6 || !map.scroll(hero.speed, 0, 0, bufferGraphics))
                    {
                        hero.move(hero.speed, 0);
                        lastResult = moveHero(1, hero.speed, 0);
                    } else
                    {
                        lastResult = moveHero(0, hero.speed, 0);
                    }
                }
                enemy.stats.hp = applyDamage(0, enemy.stats.maxHp, enemy.stats.hp, Player.attack, Player.defense, enemy.stats.attack, enemy.stats.defense);
                engine.addEffect(hero.posX - 16, hero.posY + 16 + dy);
                return;

            case 3:
                enemy.setAnimation(null, enemy.facing + 4);
                enemy.setFrame(3 + enemy.facing * 4);
                enemy.move(hero.speed, 0);
                if(enemy.collide(map.triggers, TileMap.cellSize, TileMap.cellSize, 0, TileMap.cellSize, 0) != 0)
                {
                    enemy.move(-hero.speed, 0);
                    if(hero.posX > Screen.centerX - 6 || !map.scroll(-hero.speed, 0, 0, bufferGraphics))
                    {
                        hero.move(-hero.speed, 0);
                        lastResult = moveHero(1, -hero.speed, 0);
                    } else
                    {
                        lastResult = moveHero(0, -hero.speed, 0);
                    }
                }
                enemy.stats.hp = applyDamage(0, enemy.stats.maxHp, enemy.stats.hp, Player.attack, Player.defense, enemy.stats.attack, enemy.stats.defense);
                engine.addEffect(hero.posX + 48, hero.posY + 16 + dy);
                return;

            default:
                return;
            }
        }
        switch(pendingAction)
        {
        // Walking right. An enemy to the left goes through retreat. One more than 4 pixels off
        // vertically is pushed aside with a mode 0 hit. One in line is knocked speed + 2 pixels
        // while the hero recoils twice its speed, shows frame 19 and takes a mode 1 exchange. For
        // example, at speed 4 the enemy moves 6 and the hero moves 8 back.
        case -4: 
            if(enemy.posX < hero.posX + TileMap.offsetX + TileMap.viewX * TileMap.cellSize)
            {
                retreat(enemy);
                pendingAction = 0;
            } else
            if(absDy > 4)
            {
                enemy.setAnimation(null, enemy.facing + 4);
                enemy.setFrame(3 + enemy.facing * 4);
                enemy.move(hero.speed, 0);
                if(enemy.collide(map.triggers, TileMap.cellSize, TileMap.cellSize, 0, TileMap.cellSize, 0) != 0)
                {
                    enemy.move(-hero.speed, 0);
                    if(hero.posX > Screen.centerX - 6 || !map.scroll(-hero.speed, 0, 0, bufferGraphics))
                    {
                        hero.move(-hero.speed, 0);
                        lastResult = moveHero(1, -hero.speed, 0);
                    } else
                    {
                        lastResult = moveHero(0, -hero.speed, 0);
                    }
                }
                enemy.stats.hp = applyDamage(0, enemy.stats.maxHp, enemy.stats.hp, Player.attack, Player.defense, enemy.stats.attack, enemy.stats.defense);
            } else
            {
                isHit = false;
                enemy.setAnimation(null, enemy.facing + 4);
                enemy.setFrame(3 + enemy.facing * 4);
                enemy.move(hero.speed + 2, 0);
                if(enemy.collide(map.triggers, TileMap.cellSize, TileMap.cellSize, 0, TileMap.cellSize, 0) != 0)
                    enemy.move(-(hero.speed + 2), 0);
                if(hero.posX > Screen.centerX - 6 || !map.scroll(-hero.speed * 2, 0, 0, bufferGraphics))
                {
                    hero.move(-hero.speed * 2, 0);
                    lastResult = moveHero(1, -hero.speed * 2, 0);
                } else
                {
                    lastResult = moveHero(0, -hero.speed * 2, 0);
                }
                hero.setAnimation(null, 0);
                hero.setFrame(19);
                pendingAction = 0;
                enemy.stats.hp = applyDamage(1, enemy.stats.maxHp, enemy.stats.hp, Player.attack, Player.defense, enemy.stats.attack, enemy.stats.defense);
            }
            engine.addEffect(hero.posX + 48, hero.posY + 16 + dy);
            return;

        // Walking left mirrors the right case, with recoil frame 14.
        case -3: 
            if(enemy.posX > hero.posX + TileMap.offsetX + TileMap.viewX * TileMap.cellSize)
            {
                retreat(enemy);
                pendingAction = 0;
            } else
            if(absDy > 4)
            {
                enemy.setAnimation(null, enemy.facing + 4);
                enemy.setFrame(3 + enemy.facing * 4);
                enemy.move(-hero.speed, 0);
                if(enemy.collide(map.triggers, TileMap.cellSize, TileMap.cellSize, 0, TileMap.cellSize, 0) != 0)
                {
                    enemy.move(hero.speed, 0);
                    if(hero.posX < Screen.centerX - 6 || !map.scroll(hero.speed, 0, 0, bufferGraphics))
                    {
                        hero.move(hero.speed, 0);
                        lastResult = moveHero(1, hero.speed, 0);
                    } else
                    {
                        lastResult = moveHero(0, hero.speed, 0);
                    }
                }
                enemy.stats.hp = applyDamage(0, enemy.stats.maxHp, enemy.stats.hp, Player.attack, Player.defense, enemy.stats.attack, enemy.stats.defense);
            } else
            {
                isHit = false;
                enemy.setAnimation(null, enemy.facing + 4);
                enemy.setFrame(3 + enemy.facing * 4);
                enemy.move(-(hero.speed + 2), 0);
                if(enemy.collide(map.triggers, TileMap.cellSize, TileMap.cellSize, 0, TileMap.cellSize, 0) != 0)
                    enemy.move(hero.speed + 2, 0);
                if(hero.posX < Screen.centerX - 6 || !map.scroll(hero.speed * 2, 0, 0, bufferGraphics))
                {
                    hero.move(hero.speed * 2, 0);
                    lastResult = moveHero(1, hero.speed * 2, 0);
                } else
                {
                    lastResult = moveHero(0, hero.speed * 2, 0);
                }
                hero.setAnimation(null, 0);
                hero.setFrame(14);
                pendingAction = 0;
                enemy.stats.hp = applyDamage(1, enemy.stats.maxHp, enemy.stats.hp, Player.attack, Player.defense, enemy.stats.attack, enemy.stats.defense);
            }
            engine.addEffect(hero.posX - 16, hero.posY + 16 + dy);
            return;

        // Walking down uses the horizontal offset to judge alignment. The hero recoils upward and
        // shows frame 9.
        case -2: 
            if(enemy.posY + TileMap.cellSize - enemy.height < hero.posY + TileMap.offsetY + TileMap.viewY * TileMap.cellSize)
            {
                retreat(enemy);
                pendingAction = 0;
            } else
            if(absDx > 4)
            {
                enemy.setAnimation(null, enemy.facing + 4);
                enemy.setFrame(3 + enemy.facing * 4);
                enemy.move(0, hero.speed);
                if(enemy.collide(map.triggers, TileMap.cellSize, TileMap.cellSize, 0, TileMap.cellSize, 0) != 0)
                {
                    enemy.move(0, -hero.speed);
                    if(hero.posY > Screen.centerY - TileMap.cellSize || !map.scroll(0, -hero.speed, 0, bufferGraphics))
                    {
                        hero.move(0, -hero.speed);
                        lastResult = moveHero(1, 0, -hero.speed);
                    } else
                    {
                        lastResult = moveHero(0, 0, -hero.speed);
                    }
                }
                enemy.stats.hp = applyDamage(0, enemy.stats.maxHp, enemy.stats.hp, Player.attack, Player.defense, enemy.stats.attack, enemy.stats.defense);
            } else
            {
                isHit = false;
                enemy.setAnimation(null, enemy.facing + 4);
                enemy.setFrame(3 + enemy.facing * 4);
                enemy.move(0, hero.speed + 2);
                if(enemy.collide(map.triggers, TileMap.cellSize, TileMap.cellSize, 0, TileMap.cellSize, 0) != 0)
                    enemy.move(0, -(hero.speed + 2));
                if(hero.posY > Screen.centerY - TileMap.cellSize || !map.scroll(0, -hero.speed * 2, 0, bufferGraphics))
                {
                    hero.move(0, -hero.speed * 2);
                    lastResult = moveHero(1, 0, -hero.speed * 2);
                } else
                {
                    lastResult = moveHero(0, 0, -hero.speed * 2);
                }
                hero.setAnimation(null, 0);
                hero.setFrame(9);
                pendingAction = 0;
                enemy.stats.hp = applyDamage(1, enemy.stats.maxHp, enemy.stats.hp, Player.attack, Player.defense, enemy.stats.attack, enemy.stats.defense);
            }
            engine.addEffect(hero.posX + 16 + dx, hero.posY + 48);
            return;

        // Walking up mirrors walking down, with recoil frame 4.
        case -1: 
            if(enemy.posY + TileMap.cellSize - enemy.height > hero.posY + TileMap.offsetY + TileMap.viewY * TileMap.cellSize)
            {
                retreat(enemy);
                pendingAction = 0;
            } else
            if(absDx > 4)
            {
                enemy.setAnimation(null, enemy.facing + 4);
                enemy.setFrame(3 + enemy.facing * 4);
                enemy.move(0, -hero.speed);
                if(enemy.collide(map.triggers, TileMap.cellSize, TileMap.cellSize, 0, TileMap.cellSize, 0) != 0)
                {
                    enemy.move(0, hero.speed);
                    if(hero.posY < Screen.centerY - TileMap.cellSize || !map.scroll(0, hero.speed, 0, bufferGraphics))
                    {
                        hero.move(0, hero.speed);
                        lastResult = moveHero(1, 0, hero.speed);
                    } else
                    {
                        lastResult = moveHero(0, 0, hero.speed);
                    }
                }
                enemy.stats.hp = applyDamage(0, enemy.stats.maxHp, enemy.stats.hp, Player.attack, Player.defense, enemy.stats.attack, enemy.stats.defense);
            } else
            {
                isHit = false;
                enemy.setAnimation(null, enemy.facing + 4);
                enemy.setFrame(3 + enemy.facing * 4);
                enemy.move(0, -(hero.speed + 2));
                if(enemy.collide(map.triggers, TileMap.cellSize, TileMap.cellSize, 0, TileMap.cellSize, 0) != 0)
                    enemy.move(0, hero.speed + 2);
                if(hero.posY < Screen.centerY - TileMap.cellSize || !map.scroll(0, hero.speed * 2, 0, bufferGraphics))
                {
                    hero.move(0, hero.speed * 2);
                    lastResult = moveHero(1, 0, hero.speed * 2);
                } else
                {
                    lastResult = moveHero(0, 0, hero.speed * 2);
                }
                hero.setAnimation(null, 0);
                hero.setFrame(4);
                pendingAction = 0;
                enemy.stats.hp = applyDamage(1, enemy.stats.maxHp, enemy.stats.hp, Player.attack, Player.defense, enemy.stats.attack, enemy.stats.defense);
            }
            engine.addEffect(hero.posX + 16 + dx, hero.posY - 8);
            return;

        // A standing hero only receives the hit through retreat. If the enemy's health is then at
        // 0 or below, the event time is stamped.
        case 0:
            retreat(enemy);
            if(enemy.stats.hp <= 0)
                engine.eventTime = DialogScreen.timestamp();
            return;

        default:
            return;
        }
    }

    /**
     * Pushes the hero one step in the direction given by the enemy's facing, which uses the hero's
     * numbering, and shows the hero's recoil frame for the opposite row. The enemy steps back by
     * its own dx and dy, undone if blocked. The hero then takes a mode 2 hit, so only the hero
     * loses health.
     */
    private void retreat(Enemy enemy)
    {
        switch(enemy.facing)
        {
        case 0:
            if(hero.posY > Screen.centerY - TileMap.cellSize || !map.scroll(0, -hero.speed, 0, bufferGraphics))
            {
                hero.move(0, -hero.speed);
                lastResult = moveHero(1, 0, -hero.speed);
            } else
            {
                lastResult = moveHero(0, 0, -hero.speed);
            }
            enemy.move(-enemy.dx, -enemy.dy);
            if(enemy.collide(map.triggers, TileMap.cellSize, TileMap.cellSize, 0, TileMap.cellSize, 0) != 0)
                enemy.move(enemy.dx, enemy.dy);
            hero.setAnimation(null, 0);
            hero.setFrame(9);
            engine.addEffect(hero.posX + 16, hero.posY + 16);
            break;

        case 1:
            if(hero.posY < Screen.centerY - TileMap.cellSize || !map.scroll(0, hero.speed, 0, bufferGraphics))
            {
                hero.move(0, hero.speed);
                lastResult = moveHero(1, 0, hero.speed);
            } else
            {
                lastResult = moveHero(0, 0, hero.speed);
            }
            enemy.move(-enemy.dx, -enemy.dy);
            if(enemy.collide(map.triggers, TileMap.cellSize, TileMap.cellSize, 0, TileMap.cellSize, 0) != 0)
                enemy.move(enemy.dx, enemy.dy);
            hero.setAnimation(null, 0);
            hero.setFrame(4);
            engine.addEffect(hero.posX + 16, hero.posY);
            break;

        case 2:
            if(hero.posX > Screen.centerX - 6 || !map.scroll(-hero.speed, 0, 0, bufferGraphics))
            {
                hero.move(-hero.speed, 0);
                lastResult = moveHero(1, -hero.speed, 0);
            } else
            {
                lastResult = moveHero(0, -hero.speed, 0);
            }
            enemy.move(-enemy.dx, -enemy.dy);
            if(enemy.collide(map.triggers, TileMap.cellSize, TileMap.cellSize, 0, TileMap.cellSize, 0) != 0)
                enemy.move(enemy.dx, enemy.dy);
            hero.setAnimation(null, 0);
            hero.setFrame(19);
            engine.addEffect(hero.posX + 16, hero.posY + 10);
            break;

        case 3:
            if(hero.posX < Screen.centerX - 6 || !map.scroll(hero.speed, 0, 0, bufferGraphics))
            {
                hero.move(hero.speed, 0);
                lastResult = moveHero(1, hero.speed, 0);
            } else
            {
                lastResult = moveHero(0, hero.speed, 0);
            }
            enemy.move(-enemy.dx, -enemy.dy);
            if(enemy.collide(map.triggers, TileMap.cellSize, TileMap.cellSize, 0, TileMap.cellSize, 0) != 0)
                enemy.move(enemy.dx, enemy.dy);
            hero.setAnimation(null, 0);
            hero.setFrame(14);
            engine.addEffect(hero.posX, hero.posY + 10);
            break;
        }
        enemy.stats.hp = applyDamage(2, enemy.stats.maxHp, enemy.stats.hp, Player.attack, Player.defense, enemy.stats.attack, enemy.stats.defense);
        isHit = false;
    }

    private void onHit(Enemy boss, Enemy projectile)
    {
        if(DialogScreen.checkPassed0())
            return;
        // Recoil frames are those with shownFrame % 5 equal to 4. For example, frame 11 is in row
        // 2 and becomes 14, while a hero already on a recoil frame keeps it.
        if(hero.shownFrame % 5 != 4)
        {
            int i = hero.shownFrame / 5;
            hero.setAnimation(null, 0);
            hero.setFrame(4 + i * 5);
        }
        engine.addEffect(hero.posX + 8, hero.posY + 10);
        pendingAction = 0;
        projectile.alive = false;
        // The projectile is spent, and the boss's health is passed through unchanged, because mode
        // 2 deals no damage to the boss.
        boss.stats.hp = applyDamage(2, boss.stats.maxHp, boss.stats.hp, Player.attack, Player.defense, boss.stats.attack, boss.stats.defense);
    }

    private static int computeDamage(int maxHealth, int attack, int defense, int health)
    {
        // Four fifths of attack minus defence, or 1 when attack does not exceed defence by more
        // than 1. For example, attack 30 against defence 10 gives (20 << 2) / 5 = 16. The new
        // health comes from Player.difference.
        Player.damageDealt = attack > defense + 1 ? ((attack - defense) << 2) / 5 : 1;
        Player.targetHp = Player.difference(maxHealth, health, Player.damageDealt);
        return Player.targetHp;
    }

    /**
     * Mode 0 only deals damage to the element. Mode 1 both deals and takes damage. Mode 2 only
     * takes damage. Damage dealt is attack minus the element's value, and damage taken is the
     * element's value minus the hero's defence. Both have a minimum of 1, but damage taken drops
     * to 0 while invincible. Stage 7 always forces mode 0.
     */
    private int applyDamage(int mode, int maxHealth, int health, int attack, int defense, int enemyAttack, 
            int enemyDefense)
    {
        int dealt = 0;
        int taken = 0;
        if(abcd.GameSettings.stageId == 7)
            mode = 0;
        // A hit taken while standing clears the engine's event time.
        if(pendingAction == 0)
            engine.eventTime = 0L;
        if(mode == 0)
        {
            // For example, attack 30 against enemy defence 10 deals 20, and attack 8 against 10
            // deals 1.
            Player.damageDealt = attack > enemyDefense ? attack - enemyDefense : 1;
            Player.targetHp = Player.difference(maxHealth, health, Player.damageDealt);
        } else
        if(mode == 1)
        {
            // For example, hero defence 8 against enemy attack 12 costs the hero 4 hp, and attack
            // 30 against defence 10 deals 20. Each value is at least 1, except that damage taken
            // is 0 while invincible.
            taken = enemyAttack - defense;
            dealt = attack - enemyDefense;
            taken = taken > 0 ? taken : 1;
            taken = Player.invincibleTicks > 0 ? 0 : taken;
            Player.hp -= taken;
            Player.damageTaken = taken;
            Player.damageDealt = dealt > 0 ? dealt : 1;
            Player.targetHp = Player.difference(maxHealth, health, Player.damageDealt);
        } else
        if(mode == 2)
        {
            taken = enemyAttack - defense;
            taken = taken > 0 ? taken : 1;
            taken = Player.invincibleTicks > 0 ? 0 : taken;
            Player.hp -= taken;
            Player.damageTaken = taken;
            Player.damageDealt = 0;
            Player.targetHp = Player.difference(maxHealth, health, 0);
        }
        // Any damage taken while slot 5 or 6 holds 2 or 3 shows label 8 and moves Player.boastState to
        // 5.
        if((mode == 1 || mode == 2) && (Player.equipSlots[5] == 2 || Player.equipSlots[5] == 3 || Player.equipSlots[6] == 2 || Player.equipSlots[6] == 3))
        {
            engine.hud.setLabel(8);
            Player.boastState = 5;
        }
        return Player.targetHp;
    }

    private void drawHostName(Graphics g)
    {
        // Letters are spaced by TextUtil.charWidth from centreX + 8 minus half of hostHash, with
        // anchor HCENTER|BOTTOM. Letter i rises by the table entry i places behind bounceIndex,
        // wrapping round. For example, at index 9 the first four letters read entries 9, 8, 7 and
        // 6, which lift them 3, 2, 1 and 0 pixels.
        for(int i = 0; i < hostName.length(); i++)
        {
            g.setColor(0xffffff);
            g.setFont(TextUtil.font);
            g.drawString(hostName.substring(i, i + 1), (Screen.centerX + 8 + i * TextUtil.charWidth) - (hostHash >> 1), Screen.height - 5 - bounceTable[(bounceIndex - i + bounceTable.length) % bounceTable.length], 33);
        }

    }

    public final void onEvent(int i, int j)
    {
    }

    /**
     * One tick of a boss and its projectile pool, skipped during the transform and the ultimate.
     * The pool is built the first time a live boss updates. effectTimer runs from 0 to 99, and its
     * wrap starts a pose and a burst. The boss flies above the screen, rains stones and lands back
     * at its origin, which relaunches its first shot.
     */
    private void updateBoss(Enemy boss)
    {
        if(skillActive || ultimateActive)
            return;
        if(boss.alive)
        {
            if(boss.airborne)
                boss.delay++;
            if(projectileImage == null)
            {
                projectileImage = TextUtil.loadImage("/game/zidan.png");
                bulletImage = TextUtil.loadImage("/game/dan.png");
                stoneImage = TextUtil.loadImage("/game/shitou.png");
                stoneShadow = TextUtil.loadImage("/game/shitouying.png");
                bossProjectiles = null;
                bossProjectiles = new Enemy[3][16];
                for(int i = 0; i < bossProjectiles.length; i++)
                {
                    for(int j = 0; j < bossProjectiles[i].length; j++)
                    {
                        // Only shot [0][0] starts live, falling 4 pixels per tick from the boss's
                        // centre. Every entry starts with its target spot at the hero's feet in
                        // world coordinates.
                        if(i == 0)
                            bossProjectiles[i][j] = new Enemy(null, projectileImage, 8, 8);
                        else
                        if(i == 1)
                            bossProjectiles[i][j] = new Enemy(null, bulletImage, 49, 47);
                        else
                        if(i == 2)
                            bossProjectiles[i][j] = new Enemy(null, stoneImage, 64, 64);
                        bossProjectiles[i][j].setPosition(boss.posX + boss.width / 2, boss.posY);
                        bossProjectiles[i][j].setHitbox(0, 0, 8, 8);
                        bossProjectiles[i][j].setAnimation(null, 0);
                        if(i == 0 && j == 0)
                        {
                            bossProjectiles[i][j].visible = true;
                            bossProjectiles[i][j].alive = true;
                            bossProjectiles[i][j].dy = 4;
                        } else
                        {
                            bossProjectiles[i][j].visible = false;
                            bossProjectiles[i][j].alive = false;
                        }
                        bossProjectiles[i][j].lastX = hero.posX + TileMap.offsetX + TileMap.viewX * TileMap.cellSize;
                        bossProjectiles[i][j].lastY = hero.posY + TileMap.offsetY + TileMap.viewY * TileMap.cellSize + 28;
                    }

                }

                effectTimer = 0;
            }
        }
        if(bossProjectiles != null)
        {
            for(int k = 0; k < bossProjectiles.length; k++)
            {
                for(int k1 = 0; k1 < bossProjectiles[k].length; k1++)
                {
                    // falling stones land on their target spot
                    if(k == 2 && bossProjectiles[k][k1].alive)
                    {
                        // A live stone falls 24 pixels per tick while it is above its target y,
                        // then snaps to its target and becomes visible. When its animation reaches
                        // the last frame it dies, and the boss starts down with dy 8.
                        if(bossProjectiles[k][k1].posY < bossProjectiles[k][k1].lastY)
                        {
                            bossProjectiles[k][k1].dy = 24;
                        } else
                        {
                            bossProjectiles[k][k1].dy = 0;
                            bossProjectiles[k][k1].setPosition(bossProjectiles[k][k1].lastX, bossProjectiles[k][k1].lastY);
                            bossProjectiles[k][k1].visible = true;
                        }
                        if(bossProjectiles[k][k1].totalFrames - 1 == bossProjectiles[k][k1].shownFrame)
                        {
                            bossProjectiles[k][k1].alive = false;
                            bossProjectiles[k][k1].visible = false;
                            bossProjectiles[k][k1].setFrame(0);
                            boss.dy = 8;
                            boss.move(boss.dx, boss.dy);
                        }
                    }
                    if(bossProjectiles[k][k1].visible && bossProjectiles[k][k1].alive)
                    {
                        // Burst effects in row 1 die after their last animation frame.
                        if(k == 1 && bossProjectiles[k][k1].totalFrames - 1 == bossProjectiles[k][k1].shownFrame)
                        {
                            bossProjectiles[k][k1].alive = false;
                            bossProjectiles[k][k1].visible = false;
                            bossProjectiles[k][k1].setFrame(0);
                        }
                        // When the first shot reaches half the map's pixel height, measured with
                        // +28, shots 0 to 3 split from its spot at ±6 on both axes. For example,
                        // with 20 rows of 16 pixels the line is at 160.
                        if(k == 0 && k1 == 0 && bossProjectiles[k][k1].posY + 28 >= map.mapRows * TileMap.cellSize / 2)
                        {
                            for(int l1 = 0; l1 < 4; l1++)
                            {
                                bossProjectiles[0][l1].setPosition(bossProjectiles[k][k1].posX, bossProjectiles[k][k1].posY);
                                bossProjectiles[0][l1].alive = true;
                                bossProjectiles[0][l1].visible = true;
                                switch(l1)
                                {
                                case 0:
                                    bossProjectiles[0][l1].dx = -6;
                                    bossProjectiles[0][l1].dy = -6;
                                    break;

                                case 1:
                                    bossProjectiles[0][l1].dx = 6;
                                    bossProjectiles[0][l1].dy = 6;
                                    break;

                                case 2:
                                    bossProjectiles[0][l1].dx = -6;
                                    bossProjectiles[0][l1].dy = 6;
                                    break;

                                case 3:
                                    bossProjectiles[0][l1].dx = 6;
                                    bossProjectiles[0][l1].dy = -6;
                                    break;
                                }
                            }

                            effectTimer = 0;
                        }
                        // Ten ticks after the split, if shot [0][1] is still live and no pose is
                        // running, all 16 row 0 shots form a cross from the four split points.
                        // Shot i takes the position of shot i % 4, and group i / 4 picks the
                        // direction: up, right, left, down. For example, shot 6 starts at shot 2
                        // and moves right.
                        if(!burstFired && k == 0 && k1 == 1 && bossProjectiles[k][k1].alive && effectTimer > 10)
                        {
                            burstFired = true;
                            effectTimer = 0;
                            for(int i2 = 0; i2 < 16; i2++)
                            {
                                bossProjectiles[0][i2].setPosition(bossProjectiles[0][i2 % 4].posX, bossProjectiles[0][i2 % 4].posY);
                                switch(i2 / 4)
                                {
                                case 0:
                                    bossProjectiles[0][i2].dy = -4;
                                    bossProjectiles[0][i2].dx = 0;
                                    break;

                                case 1:
                                    bossProjectiles[0][i2].dx = 4;
                                    bossProjectiles[0][i2].dy = 0;
                                    break;

                                case 2:
                                    bossProjectiles[0][i2].dx = -4;
                                    bossProjectiles[0][i2].dy = 0;
                                    break;

                                case 3:
                                    bossProjectiles[0][i2].dy = 4;
                                    bossProjectiles[0][i2].dx = 0;
                                    break;
                                }
                                bossProjectiles[0][i2].alive = true;
                                bossProjectiles[0][i2].visible = true;
                            }

                        }
                    }
                    if(bossProjectiles[k][k1].alive)
                    {
                        bossProjectiles[k][k1].move(bossProjectiles[k][k1].dx, bossProjectiles[k][k1].dy);
                        // Shots and bursts die on a trigger cell, but stones pass over walls.
                        if(k != 2 && bossProjectiles[k][k1].collide(map.triggers, TileMap.cellSize, TileMap.cellSize, 0, TileMap.cellSize, 0) != 0)
                            bossProjectiles[k][k1].alive = false;
                        if(bossProjectiles[k][k1].visible)
                            bossProjectiles[k][k1].animate();
                    }
                }

            }

        }
        // Above y -20 the boss moves by dx and dy. Once it has come back down past its origin, it
        // snaps to the origin, relaunches shot [0][0] and stops flying.
        if(boss.posY > -20)
        {
            boss.move(boss.dx, boss.dy);
            if(boss.posY > boss.originY)
            {
                boss.setPosition(boss.originX, boss.originY);
                bossProjectiles[0][0].setPosition(boss.posX + boss.width / 2, boss.posY);
                bossProjectiles[0][0].visible = true;
                bossProjectiles[0][0].alive = true;
                bossProjectiles[0][0].dy = 4;
                bossProjectiles[0][0].dx = 0;
                boss.dy = 0;
                boss.airborne = false;
            }
        } else
        {
            // When the boss first rises past y -20, six stones spawn at y 24: the first targets
            // the hero's feet, and the others target random spots up to 80 pixels from the boss's
            // origin. Setting dy to 0 keeps the boss waiting above until a stone lands.
            if(boss.dy != 0)
            {
                for(int l = 0; l < 6; l++)
                    if(l == 0)
                    {
                        bossProjectiles[2][l].setPosition(hero.posX + TileMap.offsetX + TileMap.viewX * TileMap.cellSize, 24);
                        bossProjectiles[2][l].alive = true;
                        bossProjectiles[2][l].visible = false;
                        bossProjectiles[2][l].lastX = hero.posX + TileMap.offsetX + TileMap.viewX * TileMap.cellSize;
                        bossProjectiles[2][l].lastY = hero.posY + TileMap.offsetY + TileMap.viewY * TileMap.cellSize + 28;
                    } else
                    {
                        int spreadX = TextUtil.randomInt(-80, 80);
                        int spreadY = TextUtil.randomInt(-80, 80);
                        bossProjectiles[2][l].setPosition(boss.originX + spreadX, 24);
                        bossProjectiles[2][l].alive = true;
                        bossProjectiles[2][l].visible = false;
                        bossProjectiles[2][l].lastX = boss.originX + spreadX;
                        bossProjectiles[2][l].lastY = boss.originY + spreadY;
                    }

            }
            boss.dy = 0;
        }
        if(burstFired)
            if(effectTimer < 40)
            {
                // Pose frames while the timer is under 40 rise 0 to 5 and fall back. For example,
                // timer 24 gives 24 / 4 = 6, so frame 5 + (5 - 6) = 4, and timer 36 gives frame 1.
                if(effectTimer / 4 > 5)
                    boss.setFrame(5 + (5 - effectTimer / 4));
                else
                    boss.setFrame(effectTimer / 4);
            } else
            if(effectTimer == 40)
            {
                // At timer 40 six burst effects are placed at random near the boss, still hidden.
                // At 50 they are shown and the boss launches upward with delay 0, which the shadow
                // drawing uses.
                for(int l2 = 0; l2 < 6; l2++)
                {
                    bossProjectiles[1][l2].setPosition(boss.posX + TextUtil.randomInt(-80, 80), boss.posY + TextUtil.randomInt(-80, 80));
                    bossProjectiles[1][l2].alive = true;
                    bossProjectiles[1][l2].visible = false;
                }

            } else
            if(effectTimer == 50)
            {
                burstFired = false;
                for(int i3 = 0; i3 < 6; i3++)
                    bossProjectiles[1][i3].visible = true;

                boss.dy = -8;
                boss.airborne = true;
                boss.delay = 0;
            }
        effectTimer++;
        // The wrap at 100 sets burstFired, which starts the pose and the next burst cycle.
        if(effectTimer >= 100)
        {
            effectTimer = 0;
            if(!burstFired)
                burstFired = true;
        }
    }
}
