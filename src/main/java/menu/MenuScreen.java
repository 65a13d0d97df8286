/*
 * Runs the main menu and its sub-screens from one object; mode chooses what paint draws and how
 * onKeyPressed reacts: 6 is the item carousel, 2 the sound toggle, 3 the paged help panel, 5 the
 * save-slot picker and 7 the about text. loadStep loads images, music and the help panel over
 * several calls before setting mode 6. Key presses are dropped while DialogScreen.checkPassed1()
 * is true, or until four update ticks have passed since the last accepted press. Selecting an item
 * switches canvas screens, stops the canvas, or changes mode after loading saves or building
 * wrapped text.
 */
package menu;

import elements.InfoPanel;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import abcd.GameCanvas;
import abcd.GameSettings;

import dialog.DialogScreen;

import rms.SaveSlot;

import tools.GameTexts;
import tools.KeyMapper;
import tools.Screen;
import tools.SoundPlayer;
import tools.SpriteDrawer;
import tools.TextUtil;

public final class MenuScreen extends ui.Screen {
   /**
    * Animation clock for the arrow frames and footer blinking. It is reset on menu return and slot
    * changes, and wraps to 0 above 1000000.
    */
   public int tick = 0;
   // Counts ticks since the last accepted key press
   private int ticksSinceKey = 0;
   private Image[] navImages = null;
   private Image[] screenImages = null;
   private Image digitsImage = null;
   /**
    * Arrow frame sequence indexed by tick % 4, so the arrows cycle through frames 0, 1, 2, 1.
    */
   private int[] arrowFrames = new int[]{0, 1, 2, 1};
   /**
    * Active sub-screen; switchToMenu returns it to 6.
    */
   private int mode = 0;
   /**
    * Carousel item 0-5. It also serves as the label frame in drawNavBar and picks help or about
    * text in buildLines.
    */
   private int selection = 0;
   /**
    * -1 in the first cell of a slot marks it as empty; both drawing and loading check
    * saveTimes[n][0].
    */
   private int[][] saveTimes = new int[][]{{-1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1}};
   /**
    * Per slot, an index into GameTexts.locationNames, read from save data cell [4][5].
    */
   private int[] saveStageIds;
   private int[] saveHp;
   /**
    * Wrapped text for the help and about screens. It is null when no text screen is built, and
    * paint checks for that before drawing.
    */
   private Vector lines;
   /**
    * Help page group 0-3. Groups 0-2 choose which help texts buildLines wraps; group 3 pages
    * through a fixed three-page cycle without rebuilding.
    */
   private int subMode;
   private int lineMax;
   private int lineHeight;
   private int lineWidth;
   private int lineAreaHeight;
   /**
    * Number of text lines that fit in lineAreaHeight; only layout(0) computes it.
    */
   private int linesPerPage;
   /**
    * Starts at 1, the same value handleListKey restores when leaving the help screen.
    */
   private int pageCount;
   private int pageIndex;
   private InfoPanel helpPanel;
   /**
    * Fixed lines for the about screen; buildLines wraps each one when selection is 4.
    */
   private final String[] aboutLines;

   public MenuScreen(GameCanvas canvas) {
      this.saveStageIds = new int[]{0, 0};
      this.saveHp = new int[]{0, 0};
      this.lines = null;
      this.subMode = 0;
      this.lineMax = 0;
      this.lineHeight = 0;
      this.lineWidth = 0;
      this.lineAreaHeight = 0;
      this.linesPerPage = 0;
      this.pageCount = 1;
      this.pageIndex = 0;
      this.helpPanel = null;
      this.aboutLines = new String[]{"关  于", "示例软件版权所有", "中国地区独家发行", "客服电话：", "000-00000000", "Email:", "service@publisher.example"};
      super.canvas = canvas;
   }

   /**
    * Draws the active mode's screen, then overlays the soft-key footer for every mode except 6 and
    * 8.
    */
   public final void paint(Graphics g) {
      switch(this.mode) {
      case 2:
         this.drawSoundScreen(g);
         break;
      case 3:
         g.setColor(0);
         g.fillRect(0, 0, Screen.width, Screen.height);
         if(this.lines != null) {
            // Passes the layout values and screen images 1-9, in order, to the panel; image 0
            // stays reserved for footer icons.
            this.helpPanel.drawScreen(g, this.subMode, this.lines, this.lineMax, this.lineHeight, this.lineWidth, this.linesPerPage, this.pageIndex, this.screenImages[1], this.screenImages[2], this.screenImages[3], this.screenImages[4], this.screenImages[5], this.screenImages[6], this.screenImages[7], this.screenImages[8], this.screenImages[9]);
         }
         break;
      case 5:
         clearScreen(g, 0);
         if(this.digitsImage != null) {
            this.drawSaveSlots(g);
         }

         g.setColor(16777215);
         if(GameSettings.saveSlot == 0) {
            // Highlights the upper slot box when saveSlot is 0, the lower one 40 pixels down when
            // saveSlot is 1.
            g.drawRect(Screen.centerX - 65, Screen.centerY - 69, 131, 40);
         } else {
            g.drawRect(Screen.centerX - 65, Screen.centerY - 69 + 40, 131, 39);
         }
         break;
      case 6:
         this.drawNavBar(g);
         break;
      case 7:
         this.drawTextLines(g);
      }

      this.drawFooter(g);
   }

   /**
    * Mode 3 also ticks the help panel and then falls through, so both counters advance in every
    * mode.
    */
   public final void update() {
      switch(this.mode) {
      case 3:
         this.helpPanel.tick();
      default:
         ++this.ticksSinceKey;
         // Wraps before the counter can grow without bound. After a wrap to 0, the next key must
         // wait another four ticks.
         if(this.ticksSinceKey > 10000) {
            this.ticksSinceKey = 0;
         }

         ++this.tick;
         if(this.tick > 1000000) {
            this.tick = 0;
         }

      }
   }

   public final void onKeyPressed(int key) {
      // Ignores input while checkPassed1 holds and debounces the rest: a press is accepted only
      // once ticksSinceKey reaches 4, which restarts the count. Rejected presses leave the count
      // running.
      if(!DialogScreen.checkPassed1()) {
         if(this.ticksSinceKey >= 4) {
            this.ticksSinceKey = 0;
            key = KeyMapper.toGameKey(key);
            switch(this.mode) {
            case 2:
               this.handleSoundKey(key);
               return;
            case 3:
               this.handleListKey(key);
               return;
            case 5:
               switch(key) {
               case -7:
                  this.switchToMenu();
                  return;
               case -6:
               case -5:
                  // A load goes ahead only if the highlighted slot holds data, that is, its first
                  // time field is not -1. Otherwise the key just returns to the menu. loadFromSave
                  // is set before switching to screen 4.
                  if(this.saveTimes[0][0] != -1 && GameSettings.saveSlot == 0 || this.saveTimes[1][0] != -1 && GameSettings.saveSlot == 1) {
                     GameSettings.loadFromSave = true;
                     super.canvas.switchScreen(4);
                     return;
                  }

                  this.switchToMenu();
                  return;
               case -4:
               case -2:
                  // saveSlot toggles between 0 and 1 in both directions, wrapping at each end.
                  GameSettings.saveSlot = ++GameSettings.saveSlot > 1?0:GameSettings.saveSlot;
                  this.tick = 0;
                  return;
               case -3:
               case -1:
                  // Reverse of the step above: slot 0 wraps to 1.
                  GameSettings.saveSlot = --GameSettings.saveSlot < 0?1:GameSettings.saveSlot;
                  this.tick = 0;
                  return;
               default:
                  return;
               }
            case 6:
               switch(key) {
               case -6:
               case -5:
                  this.handleSelect();
                  return;
               case -4:
               case -2:
                  // Items wrap from 5 to 0. With dashFlag set, item 3 (the sound toggle) is
                  // skipped forward to 4, so stepping from 2 lands on 4.
                  this.selection = ++this.selection > 5?0:this.selection;
                  if(GameSettings.dashFlag && this.selection == 3) {
                     this.selection = 4;
                     return;
                  }

                  return;
               case -3:
               case -1:
                  // Items wrap from 0 to 5; with dashFlag set, item 3 is skipped backward to 2.
                  this.selection = --this.selection < 0?5:this.selection;
                  if(GameSettings.dashFlag && this.selection == 3) {
                     this.selection = 2;
                     return;
                  }
                  break;
               default:
                  return;
               }

               return;
            case 7:
               // Falls through into the empty cases, so nothing else happens after handleBackKey.
               this.handleBackKey(key);
            case 8:
            default:
            }
         }
      }
   }

   public final void onKeyReleased(int key) {
   }

   /**
    * Same soft-key touch areas as the splash screen: bottom-left maps to -6 and bottom-right to
    * -7.
    */
   public final void onPointerPressed(int x, int y) {
      if(TextUtil.inRect(x, y, 0, Screen.height - 25, 44, Screen.height)) {
         this.onKeyPressed(-6);
      } else if(TextUtil.inRect(x, y, Screen.width - 44, Screen.height - 25, Screen.width, Screen.height)) {
         this.onKeyPressed(-7);
      }

   }

   /**
    * Draws the background, then the current item's 74x21 label frame centered near the bottom,
    * with a 37x13 animated arrow 7 pixels to each side.
    */
   private final void drawNavBar(Graphics g) {
      clearScreen(g, 0);
      g.drawImage(this.navImages[2], 0, 0, 20);
      SpriteDrawer.drawFrame(g, this.navImages[0], this.selection, 74, 21, Screen.centerX - 37, Screen.height - 37);
      SpriteDrawer.drawFrame(g, this.navImages[1], this.arrowFrames[this.tick % 4], 37, 13, Screen.centerX - 37 - 37 - 7, Screen.height - 33);
      SpriteDrawer.drawFrame(g, this.navImages[3], this.arrowFrames[this.tick % 4], 37, 13, Screen.centerX + 37 + 7, Screen.height - 33);
   }

   /**
    * Mode 5 always shows footer frame 2 at the bottom-left. Mode 3 blinks frame 6 there, hiding it
    * whenever tick % 10 is 0; for subMode 0-2 it appears only when there is more than one page.
    * Frame 4 sits at the bottom-right in every mode that gets a footer.
    */
   private final void drawFooter(Graphics g) {
      if(this.mode != 6 && this.mode != 8) {
         if(this.mode == 5) {
            SpriteDrawer.drawFrame(g, this.screenImages[0], 2, 33, 20, 0, Screen.height - 20);
         } else if(this.mode == 3) {
            if(this.subMode <= 2) {
               if(this.pageCount > 1 && this.tick % 10 != 0) {
                  SpriteDrawer.drawFrame(g, this.screenImages[0], 6, 33, 20, 0, Screen.height - 20);
               }
            } else if(this.tick % 10 != 0) {
               SpriteDrawer.drawFrame(g, this.screenImages[0], 6, 33, 20, 0, Screen.height - 20);
            }
         }

         SpriteDrawer.drawFrame(g, this.screenImages[0], 4, 33, 20, Screen.width - 33, Screen.height - 20);
      }
   }

   /**
    * Title at the top, then the sound label right-aligned 20 pixels left of center and the current
    * on/off text left-aligned 35 pixels right of center.
    */
   private final void drawSoundScreen(Graphics g) {
      this.drawHeader(g);
      g.drawString(GameTexts.toggleOptions[2], Screen.centerX, 10, 17);
      g.drawString(GameTexts.menuItems[1], Screen.centerX - 20, Screen.centerY, 24);
      if(GameSettings.audioEnabled) {
         g.drawString(GameTexts.toggleOptions[0], Screen.centerX + 35, Screen.centerY, 20);
      } else {
         g.drawString(GameTexts.toggleOptions[1], Screen.centerX + 35, Screen.centerY, 20);
      }

      SpriteDrawer.drawFrame(g, this.screenImages[0], 2, 33, 20, 0, Screen.height - 20);
   }

   private final void drawTextLines(Graphics g) {
      this.drawHeader(g);
      if(this.lines != null) {
         g.drawString((String)this.lines.elementAt(0), Screen.centerX, 8, 17);

         for(int index = 1; index < this.lines.size(); ++index) {
            g.drawString((String)this.lines.elementAt(index), Screen.centerX, 20 + index * TextUtil.lineHeight, 17);
         }
      }

   }

   /**
    * Does nothing when DialogScreen.checkPassed0() is true, so the screen is not cleared and the
    * header color and font are not set.
    */
   private final void drawHeader(Graphics g) {
      if(!DialogScreen.checkPassed0()) {
         clearScreen(g, 0);
         g.setColor(1986327);
         g.fillRect(7, 7, Screen.width - 14, TextUtil.lineHeight);
         g.setColor(13421772);
         g.setFont(TextUtil.font);
      }
   }

   private final void drawSaveSlots(Graphics g) {
      g.setFont(TextUtil.font);
      if(this.saveTimes[0][0] != -1) {
         // Each slot row draws three two-digit fields split by separator frame 11, then a
         // four-digit field and two two-digit fields split by frame 10, from saveTimes[slot][0..5].
         TextUtil.drawDigits(g, this.digitsImage, Screen.centerX - 60, Screen.centerY - 37, 5, 8, TextUtil.digitCount(22), this.saveTimes[0][0], 1);
         SpriteDrawer.drawFrame(g, this.digitsImage, 11, 5, 8, Screen.centerX - 60 + 11, Screen.centerY - 37);
         TextUtil.drawDigits(g, this.digitsImage, Screen.centerX - 60 + 17, Screen.centerY - 37, 5, 8, TextUtil.digitCount(22), this.saveTimes[0][1], 1);
         SpriteDrawer.drawFrame(g, this.digitsImage, 11, 5, 8, Screen.centerX - 60 + 29, Screen.centerY - 37);
         TextUtil.drawDigits(g, this.digitsImage, Screen.centerX - 60 + 35, Screen.centerY - 37, 5, 8, TextUtil.digitCount(22), this.saveTimes[0][2], 1);
         TextUtil.drawDigits(g, this.digitsImage, Screen.centerX + 8, Screen.centerY - 37, 5, 8, TextUtil.digitCount(4444), this.saveTimes[0][3], 1);
         SpriteDrawer.drawFrame(g, this.digitsImage, 10, 5, 8, Screen.centerX + 8 + 24, Screen.centerY - 37);
         TextUtil.drawDigits(g, this.digitsImage, Screen.centerX + 8 + 29, Screen.centerY - 37, 5, 8, TextUtil.digitCount(22), this.saveTimes[0][4], 1);
         SpriteDrawer.drawFrame(g, this.digitsImage, 10, 5, 8, Screen.centerX + 8 + 40, Screen.centerY - 37);
         TextUtil.drawDigits(g, this.digitsImage, Screen.centerX + 8 + 46, Screen.centerY - 37, 5, 8, TextUtil.digitCount(22), this.saveTimes[0][5], 1);
         g.setColor(16777215);
         // saveStageIds indexes locationNames, so a stored value outside that array's range would
         // throw here.
         g.drawString(GameTexts.locationNames[this.saveStageIds[0]], Screen.centerX, Screen.centerY - 67, 17);
      }

      // The lower slot uses the same layout at centerY instead of centerY - 37, with its location
      // name at centerY - 29.
      if(this.saveTimes[1][0] != -1) {
         TextUtil.drawDigits(g, this.digitsImage, Screen.centerX - 60, Screen.centerY, 5, 8, TextUtil.digitCount(22), this.saveTimes[1][0], 1);
         SpriteDrawer.drawFrame(g, this.digitsImage, 11, 5, 8, Screen.centerX - 60 + 11, Screen.centerY);
         TextUtil.drawDigits(g, this.digitsImage, Screen.centerX - 60 + 17, Screen.centerY, 5, 8, TextUtil.digitCount(22), this.saveTimes[1][1], 1);
         SpriteDrawer.drawFrame(g, this.digitsImage, 11, 5, 8, Screen.centerX - 60 + 29, Screen.centerY);
         TextUtil.drawDigits(g, this.digitsImage, Screen.centerX - 60 + 35, Screen.centerY, 5, 8, TextUtil.digitCount(22), this.saveTimes[1][2], 1);
         TextUtil.drawDigits(g, this.digitsImage, Screen.centerX + 8, Screen.centerY, 5, 8, TextUtil.digitCount(4444), this.saveTimes[1][3], 1);
         SpriteDrawer.drawFrame(g, this.digitsImage, 10, 5, 8, Screen.centerX + 8 + 24, Screen.centerY);
         TextUtil.drawDigits(g, this.digitsImage, Screen.centerX + 8 + 29, Screen.centerY, 5, 8, TextUtil.digitCount(22), this.saveTimes[1][4], 1);
         SpriteDrawer.drawFrame(g, this.digitsImage, 10, 5, 8, Screen.centerX + 8 + 40, Screen.centerY);
         TextUtil.drawDigits(g, this.digitsImage, Screen.centerX + 8 + 46, Screen.centerY, 5, 8, TextUtil.digitCount(22), this.saveTimes[1][5], 1);
         g.setColor(16777215);
         g.drawString(GameTexts.locationNames[this.saveStageIds[1]], Screen.centerX, Screen.centerY - 67 + 38, 17);
      }

      g.setColor(16777215);
      // The bottom-right caption reads "无存档记录" only when both slots are empty, and "读取界面"
      // otherwise.
      if(this.saveTimes[0][0] == -1 && this.saveTimes[1][0] == -1) {
         g.drawString("无存档记录", Screen.centerX + 67, Screen.centerY + 34, 40);
      } else {
         g.drawString("读取界面", Screen.centerX + 67, Screen.centerY + 34, 40);
      }

   }

   private static void clearScreen(Graphics g, int color) {
      g.setColor(color);
      g.fillRect(0, 0, Screen.width, Screen.height);
   }

   /**
    * Item 0 switches to canvas screen 2, and item 1 reads saves and opens the slot picker. Items 2
    * and 4 build the help or about text, item 3 opens the sound toggle and item 5 stops the
    * canvas.
    */
   private final void handleSelect() {
      switch(this.selection) {
      case 0:
         super.canvas.switchScreen(2);
         break;
      case 1:
         this.loadSaves();
         break;
      case 2:
      case 4:
         this.buildLines();
         if(this.selection == 2) {
            this.mode = 3;
         } else {
            this.mode = 7;
         }
         break;
      case 3:
         this.mode = 2;
         break;
      case 5:
         super.canvas.stop();
      default:
         break;
      }

   }

   /**
    * Reads both slots through one SaveSlot. Slot 0 is read after open(0), and slot 1 is read after
    * setting slotIndex, before the second readData. A null read leaves that slot's previous
    * values, initially -1 times, so an unread slot draws as empty. saveTimes[n] is set to row
    * data[2]. Nothing happens while checkPassed1 holds.
    */
   private final void loadSaves() {
      if(!DialogScreen.checkPassed1()) {
         SaveSlot slot;
         (slot = new SaveSlot()).open(0);
         int[][] data;
         if((data = slot.readData()) != null) {
            this.saveStageIds[0] = data[4][5];
            this.saveHp[0] = data[0][3];
            this.saveTimes[0] = data[2];
         }

         // The second read reuses the same open SaveSlot with slotIndex changed to 1, and close
         // runs once after both reads.
         slot.slotIndex = 1;
         if((data = slot.readData()) != null) {
            this.saveStageIds[1] = data[4][5];
            this.saveHp[1] = data[0][3];
            this.saveTimes[1] = data[2];
         }

         slot.close();
         // The digit strip is loaded here, not in loadStep, and mode 5 skips slot drawing until it
         // exists.
         this.digitsImage = TextUtil.loadImage("/ui/2.png");
         this.mode = 5;
      }
   }

   /**
    * -7 returns to the menu. -6 or -5 flip audioEnabled and start or stop GameSettings.audio to
    * match.
    */
   private final void handleSoundKey(int key) {
      // The key passes through toGameKey again here, on top of the call in onKeyPressed.
      switch(KeyMapper.toGameKey(key)) {
      case -7:
         this.switchToMenu();
         return;
      case -6:
      case -5:
         GameSettings.audioEnabled = !GameSettings.audioEnabled;
         if(GameSettings.audioEnabled) {
            GameSettings.audio.play();
         } else {
            GameSettings.audio.stop();
         }
      default:
      }
   }

   /**
    * -7 resets paging and subMode, drops the text and returns to the menu. -6 or -5 advance one
    * page with wraparound: over pageCount pages for subMode 0-2, or three pages for subMode 3. -4
    * and -3 cycle subMode through 0-3 and rebuild the lines only for 0-2.
    */
   private final void handleListKey(int key) {
      switch(KeyMapper.toGameKey(key)) {
      case -7:
         this.subMode = pageIndex = this.pageCount = 0;
         this.pageCount = 1;
         this.switchToMenu();
         this.lines = null;
         System.gc();
         break;
      case -6:
      case -5:
         if(this.subMode <= 2) {
            // Wraps after the last page, e.g. with pageCount 3 and pageIndex 2, the increment
            // gives 3, which exceeds 2, so the index returns to 0.
            this.pageIndex = ++this.pageIndex > this.pageCount - 1 ? 0 : this.pageIndex;
         } else if(this.subMode == 3) {
            this.pageIndex = ++this.pageIndex > 2 ? 0 : this.pageIndex;
         }
         break;
      case -4:
         // Moving into group 3 keeps the lines built for the previous group, because only groups
         // 0-2 rebuild.
         this.subMode = ++this.subMode > 3?0:this.subMode;
         if(this.subMode <= 2) {
            this.buildLines();
         }
         break;
      case -3:
         this.subMode = --this.subMode < 0?3:this.subMode;
         if(this.subMode <= 2) {
            this.buildLines();
         }
      }

   }

   /**
    * Only -7 acts, returning to the menu; while checkPassed0 holds every key is ignored.
    */
   private final void handleBackKey(int key) {
      if(!DialogScreen.checkPassed0()) {
         switch(KeyMapper.toGameKey(key)) {
         case -7:
            this.switchToMenu();
            return;
         case -5:
         default:
            return;
         }
      }
   }

   private final void switchToMenu() {
      this.tick = 0;
      this.mode = 6;
   }

   /**
    * Truncating integer division, e.g. 146 / 16 gives 9.
    */
   private static int divide(int dividend, int divisor) {
      return dividend / divisor;
   }

   /**
    * Each help entry gets a height of two text lines plus 7 pixels and a width 20 pixels narrower
    * than the screen. The text area is the screen height minus 14 pixels and three text lines.
    * Example: height 208 with lineHeight 16 gives 208 - 14 - 48 = 146, and 146 / 16 = 9 lines per
    * page, computed only for layoutMode 0.
    */
   private final void layout(int layoutMode) {
      this.lineMax = 10;
      this.lineHeight = TextUtil.lineHeight * 2 + 7;
      this.lineWidth = Screen.width - 20;
      this.lineAreaHeight = Screen.height - 14 - TextUtil.lineHeight * 3;
      if(layoutMode == 0) {
         this.linesPerPage = divide(this.lineAreaHeight, TextUtil.lineHeight);
      }

   }

   /**
    * Selection 2 (help) wraps every helpTexts entry except the last two for subMode 0, the
    * second-to-last entry for 1 and the last entry for 2. Selection 4 (about) wraps every
    * aboutLines entry. Any other combination leaves the Vector empty. Paging then restarts at page
    * 0, and pageCount is recomputed from the line count.
    */
   private final void buildLines() {
      // Nulls the old Vector and requests collection before allocating the new one, so the old
      // text can be reclaimed first.
      this.lines = null;
      System.gc();
      this.lines = new Vector();
      this.layout(0);
      int index;
      if(this.selection == 2) {
         switch(this.subMode) {
         case 0:
            for(index = 0; index < GameTexts.helpTexts.length - 2; ++index) {
               TextUtil.wrapText(this.lines, GameTexts.helpTexts[index], this.lineWidth, 0);
            }
            break;
         case 1:
            TextUtil.wrapText(this.lines, GameTexts.helpTexts[GameTexts.helpTexts.length - 2], this.lineWidth, 0);
            break;
         case 2:
            TextUtil.wrapText(this.lines, GameTexts.helpTexts[GameTexts.helpTexts.length - 1], this.lineWidth, 0);
         }
      } else if(this.selection == 4) {
         for(index = 0; index < this.aboutLines.length; ++index) {
            TextUtil.wrapText(this.lines, this.aboutLines[index], this.lineWidth, 0);
         }
      }

      this.pageIndex = 0;
      this.pageCount = TextUtil.pageCount(this.lines.size(), this.linesPerPage);
   }

   /**
    * Drops the text lines and both image arrays, requesting a collection after each. digitsImage
    * and helpPanel are not cleared here.
    */
   public final void release() {
      this.lines = null;
      System.gc();
      int index;
      if(this.screenImages != null) {
         for(index = 0; index < this.screenImages.length; ++index) {
            this.screenImages[index] = null;
         }

         this.screenImages = null;
      }

      System.gc();
      if(this.navImages != null) {
         for(index = 0; index < this.navImages.length; ++index) {
            this.navImages[index] = null;
         }

         this.navImages = null;
      }

      System.gc();
   }

   /**
    * Performs one step per call, chosen by iPercent: 1 loads nav images; 2 resets tick, selection
    * and subMode; 3 loads screen images; 4 sets up menu music; 5 creates the help panel; 7 enters
    * the carousel and reports done. Other values, such as 0 and 6, only advance. Every call except
    * the final one logs and increments iPercent.
    */
   public final boolean loadStep() {
      switch(super.iPercent) {
      case 1:
         this.loadNavImages();
         break;
      case 2:
         this.tick = 0;
         this.selection = 0;
         this.subMode = 0;
         break;
      case 3:
         this.loadMenuImages();
         break;
      case 4:
         // The music is replaced only when dashFlag is false. Any old player is stopped, closed
         // and released first, and the new one starts at once only if audio is enabled.
         if(!GameSettings.dashFlag) {
            if(GameSettings.audio != null) {
               GameSettings.audio.stop();
               GameSettings.audio.close();
               GameSettings.audio = null;
            }

            GameSettings.audio = new SoundPlayer("/sound/menu.mid", 0, -1);
            System.out.println(new StringBuffer().append("Controller.sound = ").append(GameSettings.audio).toString());
            if(GameSettings.audioEnabled) {
               GameSettings.audio.play();
            }
         }
         break;
      case 5:
         this.helpPanel = new InfoPanel();
         break;
      case 7:
         this.mode = 6;
         return true;
      }

      System.out.println(new StringBuffer().append("iPercent: ").append(super.iPercent).toString());
      ++super.iPercent;
      return false;
   }

   /**
    * drawNavBar relies on this index order: 0 is the label strip, 1 the left arrow, 2 the
    * background and 3 the right arrow.
    */
   private final void loadNavImages() {
      this.navImages = new Image[4];
      this.navImages[0] = TextUtil.loadImage("/menu/word.png");
      this.navImages[1] = TextUtil.loadImage("/menu/arrowL.png");
      this.navImages[2] = TextUtil.loadImage("/menu/back.png");
      this.navImages[3] = TextUtil.loadImage("/menu/arrowR.png");
   }

   /**
    * Index 0 is the footer sprite strip used by drawFooter, drawSoundScreen and the slot picker.
    * Indexes 1-9 go to helpPanel.drawScreen in this order.
    */
   private final void loadMenuImages() {
      this.screenImages = new Image[10];
      this.screenImages[0] = TextUtil.loadImage("/ui/ui20.png");
      this.screenImages[1] = TextUtil.loadImage("/ui/screen0.png");
      this.screenImages[2] = TextUtil.loadImage("/ui/screen2.png");
      this.screenImages[3] = TextUtil.loadImage("/ui/ui19.png");
      this.screenImages[4] = TextUtil.loadImage("/ui/screen1.png");
      this.screenImages[5] = TextUtil.loadImage("/ui/screen3.png");
      this.screenImages[6] = TextUtil.loadImage("/ui/ui22.png");
      this.screenImages[7] = TextUtil.loadImage("/ui/screen13.png");
      this.screenImages[8] = TextUtil.loadImage("/ui/screen4.png");
      this.screenImages[9] = TextUtil.loadImage("/ui/screen5.png");
   }
}
