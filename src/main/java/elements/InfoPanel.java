/*
 * Paints a full-screen help view: a cleared background, a title bar with two sliding arrows, then
 * either text rows or one of three fixed illustration pages. drawScreen picks the content from
 * index and page, and tick advances the arrow offsets that drawHeader reads. The title width used
 * to place the arrows is measured once in init, which the constructor runs.
 */
package elements;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import tools.GameTexts;
import tools.Screen;
import tools.SpriteDrawer;
import tools.TextUtil;

/**
 * Its only changing state is the two arrow offsets and the measured title width; the page methods
 * lay out from the four fixed origin fields.
 */
public final class InfoPanel {
   int panelX = 5;
   int panelY = 26;
   int barX = 5;
   int barY = 30;
   private int titleWidth;
   private int leftSlide;
   private int rightSlide;

   public InfoPanel() {
      this.titleWidth = 0;
      this.leftSlide = 0;
      this.rightSlide = 0;
      this.init();
   }

   /**
    * With null rows only the header is drawn. Index 3 draws the page numbered by page and passes
    * the images in the order each page method declares.
    */
   public final void drawScreen(Graphics g, int index, Vector rows, int textX, int textY, int wrapWidth, int linesPerPage, int page, Image statusBackground, Image digits, Image potionIcons, Image skillBackground, Image skillIcon, Image keyIcons, Image skillOverlay, Image hpBar, Image mpBar) {
      this.drawHeader(g, index);
      if (rows != null) {
         // Indexes 0 to 2 draw rows as paged text; index 0 differs from 1 and 2 only in drawLines'
         // sixth argument. Index 3 never reads rows but still needs it non-null, and any other
         // index draws only the header.
         switch (index) {
            case 0:
               TextUtil.drawLines(g, rows, textX, textY, linesPerPage, page, 1, 13421772);
               break;
            case 1:
            case 2:
               TextUtil.drawLines(g, rows, textX, textY, linesPerPage, page, 0, 13421772);
               break;
            case 3:
               // Only the chosen page's images are used; a page outside 0 to 2 leaves the body
               // blank.
               switch (page) {
                  case 0:
                     this.drawStatusPage(g, statusBackground, digits, potionIcons, hpBar, mpBar);
                     break;
                  case 1:
                     this.drawSkillPage(g, skillBackground, skillIcon, keyIcons, skillOverlay);
                     break;
                  case 2:
                     this.drawExpBar(g);
               }
         }
      }
   }

   public final void tick() {
      // leftSlide cycles 0, -1 … -5, back to 0; rightSlide cycles 0 … 5, back to 0. Both must be
      // called once per frame for the arrows to move.
      this.leftSlide = --this.leftSlide < -5 ? 0 : this.leftSlide;
      this.rightSlide = ++this.rightSlide > 5 ? 0 : this.rightSlide;
   }

   /**
    * Clears the whole screen to black first, so each call repaints from scratch.
    */
   private final void drawHeader(Graphics g, int tab) {
      g.setColor(0);
      g.fillRect(0, 0, Screen.width, Screen.height);
      g.setColor(1986327);
      g.fillRect(7, 7, Screen.width - 14, TextUtil.lineHeight);
      g.setColor(13421772);
      g.setFont(TextUtil.font);
      g.drawString(GameTexts.helpTitles[tab], Screen.centerX, 10, 17);
      // Sliding arrows on both sides of the title
      TextUtil.drawArrow(g, Screen.centerX - (this.titleWidth >> 1) - 4 + this.leftSlide, 10 + (TextUtil.fontHeight >> 1), 0);
      TextUtil.drawArrow(g, Screen.centerX + (this.titleWidth >> 1) + 4 + this.rightSlide, 10 + (TextUtil.fontHeight >> 1), 1);
   }

   private final void drawSkillPage(Graphics g, Image background, Image skillIcon, Image keyIcons, Image overlay) {
      g.drawImage(background, this.panelX, this.panelY, 0);
      SpriteDrawer.drawFrame(g, skillIcon, 0, 16, 16, this.panelX + 22, this.panelY + 5);
      SpriteDrawer.drawFrame(g, keyIcons, 0, 14, 14, this.panelX + 3, this.panelY + 9);
      SpriteDrawer.drawFrame(g, keyIcons, 1, 14, 14, this.panelX + 44, this.panelY + 9);
      g.drawImage(overlay, this.panelX, this.panelY + 7, 0);
      g.setColor(-1);
      g.drawString("近战技能", this.panelX, this.barY + 30, 0);
      g.drawString("快捷键 * 狂暴术", this.panelX, this.barY + 30 + TextUtil.lineHeight, 0);
      g.drawString("快捷键 # 连击技", this.panelX, this.barY + 30 + (TextUtil.lineHeight << 1), 0);
   }

   private final void drawStatusPage(Graphics g, Image background, Image digits, Image potionIcons, Image hpBar, Image mpBar) {
      g.drawImage(background, this.panelX, this.panelY, 0);
      TextUtil.drawDigits(g, digits, 6, 9, this.panelX + 37, this.panelY + 5, Player.level, 1);
      SpriteDrawer.drawFrame(g, potionIcons, 0, 16, 16, this.panelX + 41, this.panelY + 12);
      SpriteDrawer.drawFrame(g, potionIcons, 1, 16, 16, this.panelX + 58, this.panelY + 12);
      g.drawImage(hpBar, this.panelX + 42, this.panelY + 29, 0);
      g.drawImage(mpBar, this.panelX + 40, this.panelY + 35, 0);
      g.setColor(-1);
      g.setFont(TextUtil.font);
      // Text starts 3 pixels below the background image, one lineHeight per row, so background
      // must not be null.
      int textY = this.panelY + background.getHeight() + 3;
      g.drawString("人物等级", this.panelX, textY, 0);
      g.drawString("快捷键 1 生命药剂", this.panelX, textY + TextUtil.lineHeight, 0);
      g.drawString("快捷键 3 魔法药剂", this.panelX, textY + (TextUtil.lineHeight << 1), 0);
      g.drawString("人物生命值", this.panelX, textY + TextUtil.lineHeight * 3, 0);
      g.drawString("人物魔法值", this.panelX, textY + TextUtil.lineHeight * 4, 0);
   }

   /**
    * Both bars use constant fills, 15 and 48 of 60 pixels, and the bottom strip a constant 52, so
    * this page reads no game state.
    */
   private final void drawExpBar(Graphics g) {
      g.setColor(0);
      g.drawRect(this.barX, this.barY + 1, 65, 8);
      g.setColor(16764315);
      g.drawRect(this.barX + 1, this.barY + 2, 63, 6);
      g.setColor(0);
      g.drawRect(this.barX + 2, this.barY + 3, 61, 4);
      g.setColor(333333);
      g.fillRect(this.barX + 3, this.barY + 4, 60, 3);
      g.setColor(16511496);
      g.fillRect(this.barX + 3, this.barY + 4, 15, 3);
      g.setColor(0);
      g.drawRect(this.barX, this.barY + 11, 65, 8);
      g.setColor(16764315);
      g.drawRect(this.barX + 1, this.barY + 12, 63, 6);
      g.setColor(0);
      g.drawRect(this.barX + 2, this.barY + 13, 61, 4);
      g.setColor(333333);
      g.fillRect(this.barX + 3, this.barY + 14, 60, 3);
      g.setColor(16511496);
      g.fillRect(this.barX + 3, this.barY + 14, 48, 3);
      g.setColor(-1);
      g.drawString("快捷键 7 变身系统", this.panelX, this.barY + 30, 0);
      g.drawString("快捷键 0 必杀技", this.panelX, this.barY + 30 + TextUtil.lineHeight, 0);
      g.drawString("经验值", Screen.centerX, Screen.height - (TextUtil.lineHeight << 1), 17);
      g.setColor(2699325);
      g.fillRect(0, Screen.height - 4, Screen.width, 4);
      g.setColor(6710886);
      g.fillRect(1, Screen.height - 3, Screen.width - 2, 1);
      g.setColor(14981934);
      g.fillRect(0, Screen.height - 4, 52, 4);
      g.setColor(16776960);
      g.fillRect(1, Screen.height - 3, 50, 1);
   }

   /**
    * Measures the title once; the constructor calls this after zeroing the slide offsets.
    */
   private void init() {
      this.leftSlide = 0;
      this.rightSlide = 0;
      this.titleWidth = TextUtil.stringWidth("\u6e38\u620f\u5e2e\u52a9");
   }
}
