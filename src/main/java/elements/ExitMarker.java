/*
 * Draws a framed box with a blinking icon and one or two labels, placing each inside the box by
 * scaling its offset against rangeX and rangeY. draw does nothing until visible is true, and
 * GameSettings.stageId picks one of three layouts in drawLabel. release drops the icon reference.
 */
package elements;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import abcd.GameSettings;
import game.GameScreen;
import tools.GameTexts;
import tools.SpriteDrawer;
import tools.TextUtil;

/**
 * Framed box drawn with an icon and label when visible is set; label layout depends on
 * GameSettings.stageId.
 */
public final class ExitMarker {
   public boolean visible = false;
   private Image icon;
   private int width;
   private int height;
   private int boxX;
   private int boxY;
   private int iconOffsetX;
   private int iconOffsetY;
   private int rangeX;
   private int rangeY;
   private int labelOffsetX;
   private int labelOffsetY;
   private int secondLabelOffsetX;
   private int secondLabelOffsetY;

   public final void draw(Graphics g) {
      if (this.visible) {
         this.drawFrame(g);
         this.drawLabel(g);
      }
   }

   /**
    * Draws outlines 5, 3 and 2 pixels outside boxX/boxY and fills the 2-pixel area black before
    * outlining it, so the content area starts at boxX - 2.
    */
   private void drawFrame(Graphics g) {
      g.setColor(0);
      g.drawRect(this.boxX - 5, this.boxY - 5, this.width + 10, this.height + 10);
      g.setColor(10322788);
      g.drawRect(this.boxX - 3, this.boxY - 3, this.width + 6, this.height + 6);
      g.setColor(0);
      g.fillRect(this.boxX - 2, this.boxY - 2, this.width + 4, this.height + 4);
      g.setColor(13808002);
      g.drawRect(this.boxX - 2, this.boxY - 2, this.width + 4, this.height + 4);
   }

   private final void drawLabel(Graphics g) {
      int fillX = this.boxX - 2;
      int fillY = this.boxY - 2;
      int fillH = this.height + 4;
      // Stage 0 draws the icon and one label, 9 and 11 draw the icon and two labels, and any other
      // stage draws a centered status message.
      if (GameSettings.stageId == 0) {
         // Blinking icon
         if (GameScreen.iFrms % 8 != 0) {
            SpriteDrawer.drawFrame(g, this.icon, 0, 20, 13, fillX - 10 + this.scale(this.width - 4, this.iconOffsetX, this.rangeX), fillY - 6 + this.scale(fillH - 8, this.iconOffsetY, this.rangeY));
         }

         g.setColor(-1);
         g.setFont(TextUtil.font);
         g.drawString("\u51fa\u53e3", fillX + this.scale(this.width - 4, this.labelOffsetX, this.rangeX) + 2, fillY + this.scale(this.height - 4, this.labelOffsetY, this.rangeY) + 2, 0);
      } else if (GameSettings.stageId != 9 && GameSettings.stageId != 11) {
         g.setColor(-1);
         g.setFont(TextUtil.font);
         // Anchor 17 centres the text horizontally on boxX + 50, with its top at boxY + 50.
         g.drawString(GameTexts.statusMessages[0], this.boxX + 50, this.boxY + 50, 17);
      } else {
         // Same rule as stage 0: the icon is hidden only on frames where GameScreen.iFrms % 8 is
         // 0, one frame in eight.
         if (GameScreen.iFrms % 8 != 0) {
            SpriteDrawer.drawFrame(g, this.icon, 0, 20, 13, fillX - 10 + this.scale(this.width - 4, this.iconOffsetX, this.rangeX), fillY - 6 + this.scale(fillH - 8, this.iconOffsetY, this.rangeY));
         }

         g.setColor(-1);
         g.setFont(TextUtil.font);
         g.drawString("\u51fa\u53e3", fillX + this.scale(this.width - 4, this.labelOffsetX, this.rangeX) + 2, fillY + this.scale(this.height - 4, this.labelOffsetY, this.rangeY) + 2, 0);
         g.drawString("\u51fa\u53e3", fillX + this.scale(this.width - 4, this.secondLabelOffsetX, this.rangeX) + 2, fillY + this.scale(this.height - 4, this.secondLabelOffsetY, this.rangeY) + 2, 0);
      }
   }

   // Maps value from the range [0, range) onto [0, span)
   private static int scale(int span, int value, int range) {
      // Example: span 96, value 5 and range 20 give 5 * 96 = 480, then 480 million divided by 20
      // million is 24. The result truncates, and range must be nonzero.
      return (int)((long)(value * span) * 1000000L / ((long)range * 1000000L));
   }

   /**
    * The icon is null afterwards; System.gc only requests a collection.
    */
   public final void release() {
      this.icon = null;
      System.gc();
   }
}
