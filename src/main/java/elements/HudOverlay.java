/*
 * Draws and animates the in-game HUD. It covers a status panel with level, HP and mana bars, a
 * corner equipment indicator with a shrinking cover overlay, charge and energy gauges, an
 * experience strip along the bottom edge, a scrolling notice, a centered status label, a gold
 * popup and particle-like markers. The owner is expected to call update each frame to advance
 * counters and recompute bar widths, and then render to draw. tickRegen, tickEnergy and tickCharge
 * are separate one-second counters driven by stored timestamps. Most values are shared through
 * static Player fields and through the GameScreen's stage and session, so this class both reads
 * and writes game state. The constructor loads images and calls initBars, which calls reset and
 * then refreshCharge, so Player.maxHp and Player.maxMana must be nonzero before construction.
 */
package elements;

import java.util.Vector;

import abcd.GameCanvas;
import abcd.GameSettings;
import dialog.DialogScreen;
import game.GameScene;
import game.GameScreen;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import tools.GameTexts;
import tools.Screen;
import tools.SpriteDrawer;
import tools.TextUtil;

public final class HudOverlay {
	
	private int panelX;
	private int panelY;
	private int indicatorX;
	private int indicatorY;
	/**
	 * Time of the last energy tick; zero means energy regeneration is stopped.
	 */
	public long regenStamp;
	public long regenNow;
	public long regenElapsed;
	public int energy;
	public int maxEnergy;
	/**
	 * Time of the last charge drain; zero means tickCharge does nothing.
	 */
	public long chargeStamp;
	public long chargeNow;
	public long chargeElapsed;
	/**
	 * Slots 0 and 1 hold the attack and defense added by grantBonus kinds 0 to 4, and slots 2 and
	 * 3 those added by kinds 5 and 6. revertBonus subtracts them again.
	 */
	public int[] bonuses;
	/**
	 * Height of the rectangles drawn over the two indicator icons while bonusTick runs; tickFlash
	 * shrinks it by 1 every 14 ticks.
	 */
	private int coverHeight;
	/**
	 * Zero means the timed bonus is inactive. startFlash sets it to 1, and tickFlash counts it up
	 * to 140.
	 */
	public int bonusTick;
	/**
	 * Fourteen images loaded from /ui/screen0.png to /ui/screen13.png, where array index i is file
	 * i.
	 */
	public Image[] images;
	private Image labelImages;
	/**
	 * Wrapped lines of the selected boast text, shown pageRowsNum lines per page by
	 * drawSelectionMenu.
	 */
	public Vector wrappedLines;
	private int pageRowsNum;
	public int totalPages;
	public int pageNum;
	private int pageWidth;
	public GameScreen screen;
	/**
	 * Filled HP bar length in pixels, 0 to 50 as computed by barWidth; manaBarWidth works the same
	 * way.
	 */
	private int hpBarWidth;
	private int manaBarWidth;
	public boolean hurtFlash;
	public boolean healFlash;
	/**
	 * Gate for spawnEffect. It is cleared once the last effect slot has been filled, and by reset.
	 */
	public boolean slotsOpen;
	public boolean stunFlash;
	/**
	 * Counted up only in drawHitFlash, which draws the hit or heal icon only while this stays at 3
	 * or below.
	 */
	public int iconFrame;
	/**
	 * Counts updatePopups calls; passing 30 ends the level-up popups.
	 */
	public int popupTick;
	public MovingMarker[] effects;
	public MovingMarker[] popups;
	public boolean noticeShown;
	public String questNotice;
	/**
	 * Left x of the scrolling notice. It starts at Screen.width and moves left 3 pixels per
	 * update.
	 */
	public int noticeX;
	private int noticeWidth;
	public boolean labelShown;
	/**
	 * Index into GameTexts.statusMessages, chosen by setLabel.
	 */
	public int labelIndex;
	public int labelWidth;
	/**
	 * Counts updates while the label is visible; the label hides once it passes 15.
	 */
	private int labelTick;
	public boolean paused;
	/**
	 * Measured from the popup prefix followed by three digits, so the black box fits a three-digit
	 * amount.
	 */
	private final int goldPopupWidth;
	public int goldPopupTick;
	public int goldPopupAmount;
	/**
	 * Left edge of both gauge bars; their labels sit 28 pixels further left.
	 */
	public int gaugeX;
	public int gaugeY;
	public GameTexts btnCommand;
	/**
	 * Index into boastTexts and row of the selection cursor, 22 pixels per row.
	 */
	public int selectedIndex;
	/**
	 * Current charge, which drawGauges also uses directly as the fill width in pixels.
	 */
	public int charge;
	public int maxCharge;
	/**
	 * Gold tier boundaries used by refreshCharge; tickCharge also compares gold to the first
	 * entry.
	 */
	public final int[] goldThresholds;
	public int levelStep;
	/**
	 * Four texts, one of which refreshLines picks by selectedIndex.
	 */
	private String[] boastTexts;

	/**
	 * Energy starts full, while charge is set later by refreshCharge when the constructor reaches
	 * reset.
	 */
	public HudOverlay(GameCanvas gameCanvas, GameScreen gameScreen) {
		this.panelX = 5;
		this.panelY = 6;
		this.indicatorX = Screen.width - 70;
		this.indicatorY = Screen.height - 35;
		this.regenStamp = 0L;
		this.regenNow = 0L;
		this.regenElapsed = 0L;
		this.energy = GameSettings.wideScreen ? 60 : 40;
		this.maxEnergy = GameSettings.wideScreen ? 60 : 40;
		this.chargeStamp = 0L;
		this.chargeNow = 0L;
		this.chargeElapsed = 0L;
		this.bonuses = new int[]{0, 0, 0, 0};
		this.coverHeight = 14;
		this.bonusTick = 0;
		this.images = null;
		this.labelImages = null;
		this.wrappedLines = null;
		this.pageRowsNum = 2;
		this.totalPages = 1;
		this.pageNum = 0;
		this.pageWidth = GameSettings.wideScreen ? 240 : 176;
		this.screen = null;
		this.hpBarWidth = 0;
		this.manaBarWidth = 0;
		this.hurtFlash = false;
		this.healFlash = false;
		this.slotsOpen = false;
		this.stunFlash = false;
		this.iconFrame = 0;
		this.popupTick = 0;
		this.effects = null;
		this.popups = null;
		this.noticeShown = false;
		this.questNotice = "<\u65b0\u4efb\u52a1>\uff0c\u8bf7\u67e5\u770b<\u7cfb\u7edf\u83dc\u5355>\u91cc\u7684<\u4efb\u52a1\u65e5\u5fd7>";
		this.noticeX = Screen.width;
		this.noticeWidth = TextUtil.measureText(this.questNotice);
		this.labelShown = false;
		this.labelIndex = 0;
		this.labelWidth = 0;
		this.labelTick = 0;
		this.paused = false;
		this.goldPopupWidth = TextUtil.measureText("\u83b7\u5f97\u91d1\u94b1x000");
		this.goldPopupTick = 0;
		this.goldPopupAmount = 0;
		if (GameSettings.wideScreen) {
			this.gaugeX = Screen.width - 70;
		} else {
			this.gaugeX = Screen.width - 48;
		}
		this.gaugeY = 26;
		this.btnCommand = null;
		this.selectedIndex = 0;
		this.charge = 0;
		this.maxCharge = 15;
		this.goldThresholds = new int[]{0, 25, 50, 75, 125, 175};
		this.levelStep = 0;
		this.boastTexts = new String[]{"\u6211\u4e0d\u7a7f\u9632\u5177\u4e5f\u80fd\u5b8c\u6210\u8fd9\u4e2a\u4efb\u52a1\uff0c\u90a3\u5e2e\u8822\u8d27\u7684\u653b\u51fb\u5bf9\u6211\u6765\u8bf4\u5c31\u50cf\u662f\u6320\u75d2\u75d2\u4e00\u6837\u3002", "\u6211\u4e0d\u5e26\u6b66\u5668\u4e5f\u80fd\u5b8c\u6210\u8fd9\u4e2a\u4efb\u52a1\uff0c\u5c31\u8ba9\u90a3\u5e2e\u5bb6\u4f19\u5c1d\u5c1d\u6211\u7684\u62f3\u5934\u7684\u5389\u5bb3\u5427\u3002", "\u6211\u7684\u8eab\u4f53\u975e\u5e38\u7684\u7075\u5de7\uff0c\u90a3\u7fa4\u8822\u8d27\u8ddf\u672c\u653b\u51fb\u4e0d\u5230\u6211\uff0c\u5b83\u4eec\u53ea\u662f\u88ab\u6211\u73a9\u5f04\u4e8e\u624b\u638c\u4e4b\u95f4\u7684\u86d0\u86d0\u800c\u5df2\u3002", "\u6211\u505a\u4ec0\u4e48\u4e8b\u60c5\u90fd\u662f\u5b8c\u7f8e\u7684\uff0c\u4e0d\u7ba1\u662f\u4e0d\u7a7f\u9632\u5177\uff0c\u4e0d\u5e26\u6b66\u5668\u6216\u8005\u4e0d\u53d7\u4f24\u5bb3\u5bf9\u6211\u6765\u8bf4\u90fd\u4e0d\u7b97\u4ec0\u4e48\u3002\u5c31\u8ba9\u4f60\u4eec\u6765\u9886\u7565\u6211\u7684\u98ce\u59ff\u5427\u3002"};
		// Assigned after the field defaults above, which set screen to null.
		this.screen = gameScreen;
		// Images must be loaded before any draw call. initBars then divides by Player.maxHp and
		// Player.maxMana, so a zero maximum would throw here.
		this.loadImages();
		this.initBars();
	}

	/**
	 * n and n2 are two numbers drawn as digits in the gauge area. The panel and the bottom strip
	 * are drawn in every state. Gauges, the gold popup, the notice and the label appear only when
	 * GameScene.state is 0, and the gauges also appear while DialogScreen.choosing is set.
	 */
	public final void render(Graphics g, int n, int n2) {
		this.draw(g);
		if (GameScene.state == 0) {
			this.drawGauges(g, n, n2);
			if (this.goldPopupTick > 0 && this.goldPopupAmount > 0) {
				// Centers the box: with centerX 120 and a width of 80 the box starts at x 40. n2
				// is reused here as the popup's y.
				int n3 = Screen.centerX - (this.goldPopupWidth >> 1);
				n2 = Screen.height - TextUtil.fontHeight - 5;
				g.setColor(0);
				g.fillRect(n3, n2, this.goldPopupWidth, TextUtil.fontHeight);
				// The text skips every fifth stage frame, which makes it flicker over the black
				// box.
				if (this.screen.stage.frame % 5 != 0) {
					g.setColor(-1);
					g.drawString("\u83b7\u5f97\u91d1\u94b1x" + this.goldPopupAmount, Screen.centerX, n2, 17);
					// The popup counter only advances on frames that draw the text. About 20
					// visible frames then clear the gold and Player.moneyGained.
					if (++this.goldPopupTick > 20) {
						this.resetGoldPopup();
					}
				}
			}
			if (this.noticeShown) {
				g.setColor(0);
				g.fillRect(0, 0, Screen.width, TextUtil.lineHeight);
				// Drawn at noticeX, y 2, in white (-1), inside a black strip one line high.
				TextUtil.drawText(g, this.questNotice, this.noticeX, 2, -1);
			}
			if (this.labelShown) {
				this.drawLabel(g);
			}
		} else if (DialogScreen.choosing) {
			this.drawGauges(g, n, n2);
		}
		// The clip is restored because draw and drawGauges leave narrower clip areas behind.
		g.setClip(0, 0, Screen.width, Screen.height);
		this.drawProgressBar(g);
	}

	/**
	 * Centers a bordered box on the screen: with centerX 120 and labelWidth 60, the text box
	 * starts at x 90 and the outline at 87 with width 66. Anchor 17 is HCENTER plus TOP in MIDP
	 * Graphics.
	 */
	public final void drawLabel(Graphics g) {
		int labelX = Screen.centerX - (this.labelWidth >> 1);
		g.setColor(16777062);
		g.setClip(0, 0, Screen.width, Screen.height);
		g.drawRect(labelX - 3, Screen.centerY - 2, this.labelWidth + 6, TextUtil.fontHeight + 4);
		g.setColor(3342387);
		g.fillRect(labelX - 2, Screen.centerY - 1, this.labelWidth + 4, TextUtil.fontHeight + 3);
		g.setColor(-1);
		g.setFont(TextUtil.font);
		g.drawString(GameTexts.statusMessages[this.labelIndex], Screen.centerX, Screen.centerY, 17);
	}

	/**
	 * Draws a full-screen black backdrop. The wide layout puts the panel at y 104 and the cursor
	 * at 106 + 22 * selectedIndex, so index 2 gives y 150; the narrow layout starts at y 8
	 * instead.
	 */
	public final void drawSelectionMenu(Graphics g) {
		int line;
		g.setColor(0);
		g.fillRect(0, 0, Screen.width, Screen.height);
		if (GameSettings.wideScreen) {
			g.drawImage(this.images[6], 0, 0, 0);
			g.drawImage(this.images[7], 8, 104, 0);
			g.drawImage(this.images[11], 8, 104, 0);
			g.drawImage(this.images[8], 116, 106 + this.selectedIndex * 22, 0);
		} else {
			g.drawImage(this.images[7], 8, 8, 0);
			g.drawImage(this.images[11], 8, 8, 0);
			g.drawImage(this.images[8], 116, 10 + this.selectedIndex * 22, 0);
		}
		g.drawImage(this.images[9], 0, Screen.height - 55, 0);
		if (this.wrappedLines != null) {
			g.setColor(-1);
			g.setFont(TextUtil.font);
			g.setClip(0, Screen.height - 51, this.pageWidth, TextUtil.lineHeight * this.pageRowsNum);
			for (line = 0; line < this.wrappedLines.size(); ++line) {
				g.drawString((String)this.wrappedLines.elementAt(line), 4, Screen.height - 49 + line * TextUtil.lineHeight - this.pageNum * TextUtil.lineHeight * this.pageRowsNum, 20);
			}
			g.setClip(0, 0, Screen.width, Screen.height);
		}
		this.drawAnimatedIcon(g);
		// Boast state 2 shows image 12 and the left soft button and stops; state 1 only adds the
		// right soft button.
		if (Player.boastState == 2) {
			g.drawImage(this.images[12], Screen.centerX, Screen.centerY - 25, 17);
			this.screen.session.drawLeftButton(g);
			return;
		}
		if (Player.boastState == 1) {
			this.screen.session.drawRightButton(g);
		}
	}

	public final void drawAnimatedIcon(Graphics g) {
		// Cycles through four 12x13 frames using GameScreen.iFrms. centerX - 6 centers a frame
		// horizontally near the bottom edge.
		SpriteDrawer.drawFrame(g, this.images[10], GameScreen.iFrms % 4, 12, 13, Screen.centerX - 6, Screen.height - 14);
	}

	/**
	 * Three 13-pixel clip windows each show a different band of labelImages. They show rows 0 to
	 * 12 beside the digits, rows 26 to 38 beside the upper gauge and rows 13 to 25 beside the
	 * lower one.
	 */
	private final void drawGauges(Graphics g, int col, int row) {
		g.setClip(this.gaugeX - 28, this.gaugeY - 15, 25, 13);
		g.drawImage(this.labelImages, this.gaugeX - 28, this.gaugeY - 15, 20);
		TextUtil.drawDigits(g, this.images[2], 6, 9, this.gaugeX + 15, this.gaugeY - 3, col);
		TextUtil.drawDigits(g, this.images[2], 6, 9, this.gaugeX + 35, this.gaugeY - 3, row);
		g.setClip(this.gaugeX - 28, this.gaugeY - 2, 25, 13);
		g.drawImage(this.labelImages, this.gaugeX - 28, this.gaugeY - 28, 20);
		// The gauge inner width matches the energy and charge maxima, 40 or 60 on a 240-wide screen, so a
		// full value fills it exactly.
		int gaugeWidth = GameSettings.wideScreen ? 60 : 40;
		g.setColor(0);
		// A fixed 240x80 clip, so the gauges must lie within the top 80 pixels.
		g.setClip(0, 0, 240, 80);
		// Nested rectangles draw a black frame, then a tan frame, then a blinking frame and a dark
		// track. The fill on top is charge pixels wide.
		g.drawRect(this.gaugeX, this.gaugeY + 1, gaugeWidth + 5, 8);
		g.setColor(16764315);
		g.drawRect(this.gaugeX + 1, this.gaugeY + 2, gaugeWidth + 3, 6);
		// the upper gauge border blinks while the charge is nearly empty or the stage is inactive
		g.setColor((this.charge > 0 && this.charge < 3 || !this.screen.stage.skillReady && this.charge != 0) && GameScreen.iFrms % 2 != 0 ? 15949149 : 0);
		g.drawRect(this.gaugeX + 2, this.gaugeY + 3, gaugeWidth + 1, 4);
		g.setColor(333333);
		g.fillRect(this.gaugeX + 3, this.gaugeY + 4, gaugeWidth, 3);
		g.setColor(16511496);
		g.fillRect(this.gaugeX + 3, this.gaugeY + 4, this.charge, 3);
		g.setClip(this.gaugeX - 28, this.gaugeY + 10, 25, 13);
		g.drawImage(this.labelImages, this.gaugeX - 28, this.gaugeY - 13 + 10, 20);
		g.setColor(0);
		g.setClip(0, 0, 240, 80);
		g.drawRect(this.gaugeX, this.gaugeY + 11, gaugeWidth + 5, 8);
		g.setColor(16764315);
		g.drawRect(this.gaugeX + 1, this.gaugeY + 12, gaugeWidth + 3, 6);
		// the lower gauge border blinks once it is full
		g.setColor(this.energy >= this.maxEnergy && GameScreen.iFrms % 2 != 0 ? 15949149 : 0);
		g.drawRect(this.gaugeX + 2, this.gaugeY + 13, gaugeWidth + 1, 4);
		g.setColor(333333);
		g.fillRect(this.gaugeX + 3, this.gaugeY + 14, gaugeWidth, 3);
		g.setColor(16511496);
		g.fillRect(this.gaugeX + 3, this.gaugeY + 14, this.energy, 3);
	}

	/**
	 * Draws a 4-pixel strip along the bottom edge with a 1-pixel highlight. At level 1, exp is
	 * measured against expTable[0]. At higher levels, progress runs from expTable[level - 2] to
	 * nextExp. For example, with a base of 100, nextExp 300, exp 200 and a width of 240, the
	 * filled width is 120. Level 0 or below draws only the empty strip.
	 */
	private void drawProgressBar(Graphics g) {
		g.setColor(2699325);
		g.fillRect(0, Screen.height - 4, Screen.width, 4);
		g.setColor(6710886);
		g.fillRect(1, Screen.height - 3, Screen.width - 2, 1);
		if (Player.level == 1) {
			g.setColor(14981934);
			g.fillRect(0, Screen.height - 4, HudOverlay.scaleWidth(Screen.width, Player.exp, Player.expTable[0]), 4);
			g.setColor(16776960);
			// The thin highlight line is drawn full width once the level target is reached, so a
			// scaled width of Screen.width minus 2 never overshoots.
			if (Player.exp >= Player.expTable[0]) {
				g.fillRect(1, Screen.height - 3, Screen.width - 2, 1);
			} else {
				g.fillRect(1, Screen.height - 3, HudOverlay.scaleWidth(Screen.width, Player.exp, Player.expTable[0]) - 2, 1);
			}
		} else {
			if (Player.level <= 1) {
				return;
			}
			g.setColor(14981934);
			g.fillRect(0, Screen.height - 4, HudOverlay.scaleWidth(Screen.width, Player.exp - Player.expTable[Player.level - 2], Player.nextExp - Player.expTable[Player.level - 2]), 4);
			g.setColor(16776960);
			if (Player.exp - Player.expTable[Player.level - 2] >= Player.nextExp - Player.expTable[Player.level - 2]) {
				g.fillRect(1, Screen.height - 3, Screen.width - 2, 1);
			} else {
				g.fillRect(1, Screen.height - 3, HudOverlay.scaleWidth(Screen.width, Player.exp - Player.expTable[Player.level - 2], Player.nextExp - Player.expTable[Player.level - 2]) - 2, 1);
			}
		}
	}

	/**
	 * Width in pixels proportional to value/max of full, truncated toward zero. Example: full=240,
	 * value=30, max=120 gives 60. The two 1000000L factors cancel; the long multiply keeps
	 * value*full*1000000 from overflowing int, but value*full itself is still an int product. max of
	 * zero throws ArithmeticException.
	 */
	private static int scaleWidth(int full, int value, int max) {
		return (int)(value * full * 1000000L / (max * 1000000L));
	}

	/**
	 * After 16 calls the label hides. When the label shown was index 7, the first of equipSlots[5]
	 * or equipSlots[6] whose value is between 0 and 4 is set to 8, and only one of them changes.
	 */
	public final void updateLabel() {
		if (++this.labelTick > 15) {
			this.labelTick = 0;
			if (this.labelIndex == 7) {
				if (Player.equipSlots[5] > -1 && Player.equipSlots[5] < 5) {
					Player.equipSlots[5] = 8;
				} else if (Player.equipSlots[6] > -1 && Player.equipSlots[6] < 5) {
					Player.equipSlots[6] = 8;
				}
			}
			this.labelShown = false;
		}
	}

	/**
	 * Runs once per frame: the label timer, the screen timers, flash markers, notice scrolling,
	 * bar widths and then the bonus countdown.
	 */
	public final void update() {
		if (this.labelShown) {
			this.updateLabel();
		}
		if (this.screen.startTime > 0L) {
			this.screen.updateTimers();
		}
		if (this.hurtFlash || this.healFlash || this.stunFlash) {
			// While any flash is on, one marker per update is added at a random x offset of 1 to
			// 32 from the hero.
			this.spawnEffect(this.screen.stage.hero.posX + TextUtil.randomInt(1, 32), this.screen.stage.hero.posY);
			this.updateEffects();
		}
		if (this.noticeShown) {
			this.noticeX -= 3;
			// Scrolling stops once the right edge has passed the left side, for example at -200
			// for a 200-pixel notice. The notice is then reset to Screen.width.
			if (this.noticeX <= -this.noticeWidth) {
				this.noticeX = Screen.width;
				this.noticeShown = false;
			}
		}
		// Bar widths are recomputed every frame from Player values, so a zero maxHp or maxMana
		// throws ArithmeticException.
		this.hpBarWidth = HudOverlay.barWidth(Player.hp, Player.maxHp);
		this.manaBarWidth = HudOverlay.barWidth(Player.mana, Player.maxMana);
		this.tickFlash();
	}

	/**
	 * Drops all references, so the instance cannot be drawn or updated afterwards. effects is
	 * nulled even when clearEffects returns early.
	 */
	public final void release() {
		if (this.btnCommand != null) {
			this.btnCommand = null;
		}
		this.screen = null;
		this.clearEffects();
		this.effects = null;
		this.clearPopups();
		this.popups = null;
		this.wrappedLines = null;
		for (int i = 0; i < this.images.length; ++i) {
			this.images[i] = null;
		}
		this.images = null;
		this.labelImages = null;
	}

	/**
	 * A hit takes priority over a heal. The icon, frame 0 or frame 1 of session image 19, is drawn
	 * 16 pixels above the target only on frames divisible by 3.
	 */
	public final void drawHitFlash(Graphics g, int x, int y, int frame) {
		if (this.hurtFlash) {
			this.drawEffects(g, 10026899);
			if (frame % 3 == 0 && ++this.iconFrame <= 3) {
				SpriteDrawer.drawFrame(g, this.screen.session.images[19], 0, 16, 16, x + 6, y - 16);
			}
		} else if (this.healFlash) {
			this.drawEffects(g, 16563406);
			if (frame % 3 == 0 && ++this.iconFrame <= 3) {
				SpriteDrawer.drawFrame(g, this.screen.session.images[19], 1, 16, 16, x + 6, y - 16);
			}
		}
	}

	public final void drawStunFlash(Graphics g, int frame) {
		if (this.stunFlash) {
			// One frame in four uses the heal color and the rest use the hit color.
			this.drawEffects(g, frame % 4 == 0 ? 16563406 : 10026899);
		}
	}

	/**
	 * Draws the panel image with the level digits, plus two item icons shown only when inventory
	 * slots 16 and 17 are not -1. It also draws the bottom-right indicator with the equipment
	 * frame from equipSlots[4]. While bonusTick runs, the two 14-pixel icons are covered to
	 * coverHeight.
	 */
	public final void draw(Graphics g) {
		int half;
		g.drawImage(this.images[0], this.panelX, this.panelY, 0);
		TextUtil.drawDigits(g, this.images[2], 6, 9, this.panelX + 37, this.panelY + 5, Player.level, 1);
		if (this.screen.session.inventory.slots[16][0] != -1) {
			SpriteDrawer.drawFrame(g, this.screen.session.images[19], 0, 16, 16, this.panelX + 41, this.panelY + 12);
		}
		if (this.screen.session.inventory.slots[17][0] != -1) {
			SpriteDrawer.drawFrame(g, this.screen.session.images[19], 1, 16, 16, this.panelX + 58, this.panelY + 12);
		}
		g.drawImage(this.images[1], this.indicatorX, this.indicatorY, 0);
		SpriteDrawer.drawFrame(g, this.images[3], Player.equipSlots[4], 16, 16, this.indicatorX + 22, this.indicatorY + 5);
		SpriteDrawer.drawFrame(g, this.screen.session.images[22], 0, 14, 14, this.indicatorX + 3, this.indicatorY + 9);
		SpriteDrawer.drawFrame(g, this.screen.session.images[22], 1, 14, 14, this.indicatorX + 44, this.indicatorY + 9);
		if (this.bonusTick > 0) {
			g.setColor(15264223);
			g.fillRect(this.indicatorX + 3, this.indicatorY + 9, 14, this.coverHeight);
			g.fillRect(this.indicatorX + 44, this.indicatorY + 9, 14, this.coverHeight);
		}
		g.drawImage(this.images[13], this.indicatorX, this.indicatorY + 7, 0);
		// Skipped in scene state 5. Each bar is a full-length image clipped to the computed width.
		if (GameScene.state != 5) {
			g.setClip(this.panelX + 42, this.panelY + 29, this.hpBarWidth, 3);
			g.drawImage(this.images[4], this.panelX + 42, this.panelY + 29, 0);
			g.setClip(this.panelX + 40, this.panelY + 35, this.manaBarWidth, 2);
			g.drawImage(this.images[5], this.panelX + 40, this.panelY + 35, 0);
			g.setClip(0, 0, Screen.width, Screen.height);
			// trailing segment behind each bar shrinks by half every frame
			if (Player.hp != Player.maxHp && Player.damageTaken > 0 && Player.hp > 0) {
				g.setColor(12322584);
				// The remaining amount halves each frame: 40 becomes 20, 10, 5, 3, 2 and then 1,
				// where it stays because 1 >> 1 is 0.
				half = Player.damageTaken >> 1;
				Player.damageTaken -= half;
				g.fillRect(this.panelX + 42 + this.hpBarWidth, this.panelY + 29, HudOverlay.barWidth(Player.damageTaken, Player.maxHp), 3);
			}
			if (Player.mana != Player.maxMana && Player.manaSpent > 0 && Player.mana > 0) {
				g.setColor(30906);
				half = Player.manaSpent >> 1;
				Player.manaSpent -= half;
				g.fillRect(this.panelX + 40 + this.manaBarWidth, this.panelY + 35, HudOverlay.barWidth(Player.manaSpent, Player.maxMana), 2);
			}
		}
	}

	/**
	 * Bar length out of a 50-pixel maximum, proportional to value/max and truncated. Example: hp 37
	 * of 80 gives 50*37/80 = 23. The 1000000 factors cancel; max of zero throws ArithmeticException.
	 */
	private static int barWidth(int value, int max) {
		return (int)(50000000L * value / (max * 1000000L));
	}

	/**
	 * While screen.eventTime is set, each call at least a second after the last heal adds health.
	 * Base healing of 1 applies on stages 0 to 7, 13, 14 and 20, and equipSlots[2] equal to 61
	 * adds 2 on every stage. Reaching maxHp clears eventTime, which stops the ticks.
	 */
	public final void tickRegen() {
		if (this.screen.eventTime > 0L) {
			this.screen.now = DialogScreen.timestamp();
			this.screen.elapsed = this.screen.now - this.screen.eventTime;
			// The long is cast to int before the division, so the check means at least 1000 ms
			// have passed.
			if ((int)this.screen.elapsed / 1000 >= 1) {
				if (Player.hp < Player.maxHp) {
					this.screen.eventTime = DialogScreen.timestamp();
					// the base heal only applies on some scenes; the bonus heal applies everywhere
					if (GameSettings.stageId < 0 || GameSettings.stageId > 7) {
						if (GameSettings.stageId != 13) {
							if (GameSettings.stageId != 14) {
								if (GameSettings.stageId != 20) {
									if (Player.equipSlots[2] == 61) {
										Player.heal(2);
									}
									return;
								}
							}
						}
					}
					Player.heal(1);
					if (Player.equipSlots[2] == 61) {
						Player.heal(2);
					}
				} else {
					this.screen.eventTime = 0L;
				}
			}
		}
	}

	public final void tickEnergy() {
		if (this.regenStamp > 0L) {
			this.regenNow = DialogScreen.timestamp();
			this.regenElapsed = this.regenNow - this.regenStamp;
			if ((int)this.regenElapsed / 1000 >= 1) {
				// The stamp is reset at each tick, so a gap of 2500 ms still gives only one point
				// per call.
				this.regenStamp = DialogScreen.timestamp();
				// The energy gauge gains 1 per second and is clamped to maxEnergy (40, or 60 on a
				// 240-wide screen). Clearing regenStamp stops the ticking until resetEnergyTimer.
				if (++this.energy >= this.maxEnergy) {
					this.energy = this.maxEnergy;
					this.regenStamp = 0L;
				}
			}
		}
	}

	/**
	 * Empties the gauge and starts ticking; it refills after maxEnergy seconds, 40 or 60.
	 */
	public final void resetEnergyTimer() {
		this.energy = 0;
		this.regenStamp = DialogScreen.timestamp();
	}

	/**
	 * Drains the charge gauge by 1 per second while chargeStamp is set. The stage ends when the
	 * charge runs out, or when gold has fallen back to goldThresholds[0].
	 */
	public final void tickCharge() {
		if (this.chargeStamp > 0L) {
			this.chargeNow = DialogScreen.timestamp();
			this.chargeElapsed = this.chargeNow - this.chargeStamp;
			if ((int)this.chargeElapsed / 1000 >= 1) {
				this.chargeStamp = DialogScreen.timestamp();
				Player.addGold(0);
				// For example, charge 3 drops to 2 and continues unless gold equals
				// goldThresholds[0]. Charge 1 drops to 0 and ends the transform.
				if (--this.charge > 0) {
					if (Player.gold != this.goldThresholds[0]) {
						return;
					}
				}
				this.screen.stage.endTransform();
			}
		}
	}

	/**
	 * Clearing chargeStamp stops tickCharge; charge itself is left unchanged.
	 */
	public final void resetChargeTimers() {
		this.chargeStamp = 0L;
		this.chargeElapsed = 0L;
		this.chargeNow = 0L;
	}

	/**
	 * Advances every live marker without removing any. When the last slot's marker becomes
	 * inactive, one flash flag is cleared in the order hurt, heal, stun.
	 */
	public final void updateEffects() {
		if (this.effects != null) {
			for (int i = 0; i < this.effects.length; ++i) {
				if (this.effects[i] != null) {
					this.effects[i].advance();
					if (i == this.effects.length - 1 && this.effects[this.effects.length - 1].active == 0) {
						if (this.hurtFlash) {
							this.hurtFlash = false;
							continue;
						}
						if (this.healFlash) {
							this.healFlash = false;
							continue;
						}
						if (!this.stunFlash) continue;
						this.stunFlash = false;
					}
				}
			}
		}
	}

	public final void clearEffects() {
		// When checkPassed1 is true, nothing is cleared and no collection is requested.
		if (DialogScreen.checkPassed1()) {
			return;
		}
		if (this.effects != null) {
			for (int i = 0; i < this.effects.length; ++i) {
				if (this.effects[i] != null) {
					this.effects[i] = null;
				}
			}
		}
		System.gc();
	}

	/**
	 * Fills empty slots and stops after filling slot 5, 10 or any other nonzero multiple of 5, so
	 * an empty array gets indices 0 to 5 on the first call.
	 */
	public final void spawnPopups() {
		if (this.popups != null) {
			for (int i = 0; i < this.popups.length; ++i) {
				if (this.popups[i] == null) {
					int offset = TextUtil.randomInt(1, 32);
					int x = this.screen.stage.hero.posX - 2 + offset;
					int y = this.screen.stage.hero.posY + this.screen.stage.hero.height + 3;
					int size = TextUtil.randomInt(3, 5);
					int speed = size + 5;
					int swing = 1;
					// An offset of 6 to 11 or 21 to 26 lowers the marker 4 pixels with swing 2,
					// and 12 to 20 lowers it 8 with swing 3. Other offsets keep swing 1.
					if (offset >= 6 && offset <= 26) {
						if (offset >= 6 && offset < 12 || offset > 20 && offset <= 26) {
							y += 4;
							swing = 2;
						} else {
							y += 8;
							swing = 3;
						}
					}
					this.popups[i] = new MovingMarker(size, speed, x, y, 5, 100, swing);
					if (i > 0 && i % 5 == 0) break;
				}
			}
		}
	}

	/**
	 * While Player.leveledUp is set, draws a 32x20 ellipse 32 pixels below y, changing color every
	 * third frame.
	 */
	public static void drawPulse(Graphics g, int x, int y, int frame) {
		if (Player.leveledUp) {
			g.setClip(0, 0, Screen.width, Screen.height);
			g.setColor(frame % 3 == 0 ? 13395558 : 16763904);
			g.fillArc(x, y + 32, 32, 20, 0, 360);
		}
	}

	/**
	 * Draws only popups whose active value is 1, and only during a level-up; nothing is drawn when
	 * checkPassed1 is true.
	 */
	public final void drawPopups(Graphics g) {
		if (DialogScreen.checkPassed1()) {
			return;
		}
		if (Player.leveledUp) {
			g.setClip(0, 0, Screen.width, Screen.height);
			if (this.popups != null) {
				for (int i = 0; i < this.popups.length; ++i) {
					if (this.popups[i] == null || this.popups[i].active != 1) continue;
					this.popups[i].drawShadow(g);
				}
			}
		}
	}

	/**
	 * Retreats each popup and frees those that reach active 0. popupTick counts every call, and
	 * after 31 calls all popups are cleared and leveledUp ends.
	 */
	public final void updatePopups() {
		if (this.popups != null) {
			for (int i = 0; i < this.popups.length; ++i) {
				if (this.popups[i] == null) continue;
				this.popups[i].retreat();
				if (this.popups[i].active != 0) continue;
				this.popups[i] = null;
			}
		}
		if (++this.popupTick > 30) {
			this.popupTick = 0;
			this.clearPopups();
			Player.leveledUp = false;
		}
	}

	private void clearPopups() {
		if (this.popups != null) {
			for (int i = 0; i < this.popups.length; ++i) {
				if (this.popups[i] != null) {
					this.popups[i] = null;
				}
			}
		}
		System.gc();
	}

	public final void resetGoldPopup() {
		this.goldPopupTick = 0;
		this.goldPopupAmount = 0;
		Player.moneyGained = 0;
	}

	/**
	 * Every 30 frames after frame 5 the page advances and wraps: with 3 pages it goes 0, 1, 2, 0.
	 */
	public final void advancePage() {
		if (GameScreen.iFrms > 5 && GameScreen.iFrms % 30 == 0) {
			this.pageNum = ++this.pageNum > this.totalPages - 1 ? 0 : this.pageNum;
		}
	}

	/**
	 * Also runs reset, which allocates popups and sets charge through refreshCharge.
	 */
	private void initBars() {
		this.hpBarWidth = HudOverlay.barWidth(Player.hp, Player.maxHp);
		this.manaBarWidth = HudOverlay.barWidth(Player.mana, Player.maxMana);
		this.reset();
	}

	/**
	 * Maps gold onto the charge gauge capacity: up to 25 gives 5, up to 49 gives 10, 50 to 75
	 * gives 15, up to 125 gives 20, up to 175 gives 30, and above that 40. A 240-wide screen doubles
	 * these except the top value, which becomes 60. The gauge is refilled to the new capacity. The
	 * boundaries at 25 and 50 use different comparisons: 50 falls in the 15 tier.
	 */
	public final void refreshCharge() {
		// Gold at or below goldThresholds[0] also reaches the final else below, which sets
		// maxCharge to 0.
		if (Player.gold == this.goldThresholds[0]) {
			this.maxCharge = 0;
			this.levelStep = 0;
		}
		if (Player.gold > this.goldThresholds[0] && Player.gold <= this.goldThresholds[1]) {
			this.maxCharge = GameSettings.wideScreen ? 10 : 5;
			this.levelStep = 0;
		} else if (Player.gold > this.goldThresholds[1] && Player.gold < this.goldThresholds[2]) {
			this.maxCharge = GameSettings.wideScreen ? 20 : 10;
			this.levelStep = 0;
		} else if (Player.gold >= this.goldThresholds[2] && Player.gold <= this.goldThresholds[3]) {
			this.maxCharge = GameSettings.wideScreen ? 30 : 15;
			this.levelStep = 0;
		} else if (Player.gold > this.goldThresholds[3] && Player.gold <= this.goldThresholds[4]) {
			this.maxCharge = GameSettings.wideScreen ? 40 : 20;
			this.levelStep = 0;
		} else if (Player.gold > this.goldThresholds[4] && Player.gold <= this.goldThresholds[5]) {
			this.maxCharge = GameSettings.wideScreen ? 50 : 30;
			this.levelStep = 0;
		} else if (Player.gold > this.goldThresholds[5]) {
			this.maxCharge = GameSettings.wideScreen ? 60 : 40;
			this.levelStep = 0;
		} else {
			this.maxCharge = 0;
		}
		// charge is also the fill width in pixels in drawGauges, so the capacity must not exceed
		// the gauge width gaugeWidth (40 or 60).
		this.charge = this.maxCharge;
	}

	/**
	 * Saves the current attack and defense first so that revertBonus(0) can restore them.
	 * Percentages truncate: attack 37 with kind 0 adds 37 * 40 / 100 = 14. A second call saves the
	 * already raised values.
	 */
	public final void grantBonus(int kind) {
		Player.equipAttack = Player.attack;
		Player.equipDefense = Player.defense;
		switch (kind) {
			case 0: {
				this.bonuses[0] = Player.attack * 40 / 100;
				this.bonuses[1] = Player.defense * 40 / 100;
				Player.attack += this.bonuses[0];
				Player.defense += this.bonuses[1];
				break;
			}
			case 1: {
				this.bonuses[0] = Player.attack * 10 / 100;
				this.bonuses[1] = Player.defense * 10 / 100;
				Player.attack += this.bonuses[0];
				Player.defense += this.bonuses[1];
				break;
			}
			case 2: {
				this.bonuses[0] = Player.attack * 30 / 100;
				this.bonuses[1] = Player.defense * 30 / 100;
				Player.attack += this.bonuses[0];
				Player.defense += this.bonuses[1];
				break;
			}
			case 3: {
				this.bonuses[0] = Player.attack * 70 / 100;
				this.bonuses[1] = Player.defense * 70 / 100;
				Player.attack += this.bonuses[0];
				Player.defense += this.bonuses[1];
				break;
			}
			case 4: {
				this.bonuses[0] = Player.attack * 100 / 100;
				this.bonuses[1] = Player.defense * 100 / 100;
				Player.attack += this.bonuses[0];
				Player.defense += this.bonuses[1];
				break;
			}
			case 5: {
				this.bonuses[2] = Player.attack * 50 / 100;
				this.bonuses[3] = Player.defense * 50 / 100;
				Player.attack += this.bonuses[2];
				Player.defense += this.bonuses[3];
				break;
			}
			case 6: {
				// Kind 6 doubles attack and leaves defense unchanged.
				this.bonuses[2] = Player.attack * 100 / 100;
				this.bonuses[3] = 0;
				Player.attack += this.bonuses[2];
				Player.defense += this.bonuses[3];
			}
		}
	}

	/**
	 * Kind 0 restores the saved values, kind 1 subtracts bonuses[0] and [1], and kind 2 subtracts
	 * bonuses[2] and [3]. Any other kind does nothing.
	 */
	public final void revertBonus(int kind) {
		switch (kind) {
			case 0: {
				Player.attack = Player.equipAttack;
				Player.defense = Player.equipDefense;
				break;
			}
			case 1: {
				Player.attack -= this.bonuses[0];
				Player.defense -= this.bonuses[1];
				break;
			}
			case 2: {
				Player.attack -= this.bonuses[2];
				Player.defense -= this.bonuses[3];
			}
		}
	}

	/**
	 * coverHeight drops by 1 at ticks 14, 28 and so on up to 140, from 14 to 4. On the next tick
	 * the cover is removed and revertBonus(2) takes off bonuses[2] and [3].
	 */
	private void tickFlash() {
		if (this.bonusTick > 0) {
			if (++this.bonusTick > 140) {
				this.bonusTick = 0;
				this.coverHeight = 0;
				this.revertBonus(2);
			} else if (this.bonusTick % 14 == 0 && --this.coverHeight <= 0) {
				this.coverHeight = 0;
			}
		}
	}

	/**
	 * The overlay height must be reset together with the tick, because tickFlash leaves coverHeight
	 * at 0.
	 */
	public final void startFlash() {
		this.coverHeight = 14;
		this.bonusTick = 1;
	}

	/**
	 * Option 0 shows label code 13 and grants kind 5, and option 1 shows code 14 and grants kind
	 * 6. Both write bonuses[2] and [3], which tickFlash later reverts.
	 */
	public final void selectOption(int option) {
		switch (option) {
			case 0: {
				this.setLabel(13);
				this.grantBonus(5);
				break;
			}
			case 1: {
				this.setLabel(14);
				this.grantBonus(6);
			}
		}
	}

	/**
	 * Setting bonusTick to 0 stops tickFlash without calling revertBonus(2).
	 */
	public final void dismiss() {
		Player.leveledUp = false;
		this.popupTick = 0;
		this.clearPopups();
		this.noticeShown = false;
		this.noticeX = Screen.width;
		this.clearLabel();
		this.bonusTick = 0;
	}

	public final void clearLabel() {
		this.labelShown = false;
		this.labelIndex = 0;
	}

	private void loadImages() {
		this.images = new Image[14];
		for (int i = 0; i < this.images.length; ++i) {
			this.images[i] = TextUtil.loadImage("/ui/screen" + i + ".png");
		}
		this.labelImages = TextUtil.loadImage("/ui/title.png");
	}

	/**
	 * Wraps the selected text to pageWidth - 8, which leaves the 4-pixel margin used when drawing.
	 * It then returns to page 0 and counts pages of pageRowsNum lines.
	 */
	public final void refreshLines() {
		this.wrappedLines = null;
		System.gc();
		this.wrappedLines = new Vector();
		TextUtil.wrapText(this.wrappedLines, this.boastTexts[this.selectedIndex], this.pageWidth - 8, 0);
		this.pageNum = 0;
		this.totalPages = TextUtil.pageCount(this.wrappedLines.size(), this.pageRowsNum);
	}

	/**
	 * Maps a code to a message index; codes 1 and 3 both give 2. Code 2 and unlisted codes keep
	 * the previous labelIndex but still show the label.
	 */
	public final void setLabel(int code) {
		switch (code) {
			case 0: {
				this.labelIndex = 1;
				break;
			}
			case 1: {
				this.labelIndex = 2;
				break;
			}
			case 3: {
				this.labelIndex = 2;
				break;
			}
			case 4: {
				this.labelIndex = 4;
				break;
			}
			case 5: {
				this.labelIndex = 3;
				break;
			}
			case 6: {
				this.labelIndex = 5;
				break;
			}
			case 7: {
				this.labelIndex = 6;
				break;
			}
			case 8: {
				this.labelIndex = 7;
				break;
			}
			case 9: {
				this.labelIndex = 8;
				break;
			}
			case 10: {
				this.labelIndex = 9;
				break;
			}
			case 11: {
				this.labelIndex = 10;
				break;
			}
			case 12: {
				this.labelIndex = 11;
				break;
			}
			case 13: {
				this.labelIndex = 12;
				break;
			}
			case 14: {
				this.labelIndex = 13;
				break;
			}
			case 15: {
				this.labelIndex = 14;
				break;
			}
			case 16: {
				this.labelIndex = 15;
			}
		}
		this.labelWidth = TextUtil.measureText(GameTexts.statusMessages[this.labelIndex]);
		this.labelShown = true;
	}

	/**
	 * Clears all flags and the label, and replaces popups with 30 fresh slots, dropping any old
	 * markers. It then recomputes charge from gold.
	 */
	public final void reset() {
		this.slotsOpen = false;
		this.hurtFlash = false;
		this.healFlash = false;
		this.stunFlash = false;
		this.paused = false;
		this.clearLabel();
		this.selectedIndex = 0;
		this.popups = new MovingMarker[30];
		this.levelStep = 0;
		this.refreshCharge();
	}

	/**
	 * Adds at most one marker per call, in the first free slot. Filling the last slot uses size 5
	 * and closes slotsOpen; updateEffects watches that slot to end the flash.
	 */
	public final void spawnEffect(int x, int y) {
		if (this.effects != null && this.slotsOpen) {
			for (int i = 0; i < this.effects.length; ++i) {
				if (this.effects[i] != null) continue;
				int seed = TextUtil.randomInt(0, 1);
				int speed = seed + 2;
				int size = TextUtil.randomInt(1, 5);
				if (i == this.effects.length - 1) {
					size = 5;
					this.slotsOpen = false;
				}
				this.effects[i] = new MovingMarker(size, speed, x, y, 12, 60, 15, seed);
				return;
			}
		}
	}

	/**
	 * Nothing is drawn when checkPassed0 is true, and only markers with active 1 are drawn.
	 */
	private void drawEffects(Graphics g, int color) {
		if (DialogScreen.checkPassed0()) {
			return;
		}
		if (this.effects != null) {
			for (int i = 0; i < this.effects.length; ++i) {
				if (this.effects[i] == null || this.effects[i].active != 1) continue;
				this.effects[i].drawMarker(g, color);
			}
		}
	}
}
