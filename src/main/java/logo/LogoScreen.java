/*
 * Shows a three-stage splash sequence and, when GameSettings.dashFlag is false, a sound on/off
 * prompt before handing control to another canvas screen. update advances frameCounter each tick.
 * paint picks the splash image from that counter, and once the counter reaches 60, update either
 * switches screens directly or enters prompt state -100. In that state onKeyPressed records
 * audioEnabled and switches screens; onPointerPressed also feeds it through two soft-key touch
 * areas. paint dereferences images in state 0, so loadStep must have filled them first.
 */
package logo;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import abcd.GameCanvas;
import abcd.GameSettings;

import tools.KeyMapper;
import tools.Screen;
import tools.TextUtil;

public final class LogoScreen extends ui.Screen {
   /**
    * 0 runs the splash sequence and -100 shows the sound prompt; these are the only values this
    * class assigns.
    */
   public int state = 0;
   private Image[] images = null;
   /**
    * Ticks since the splash began. It drives both the image choice and the 60-tick hand-off, and
    * it wraps to 0 above 100000.
    */
   private int frameCounter = 0;

   public LogoScreen(GameCanvas canvas) {
      super.canvas = canvas;
      this.state = 0;
   }

   /**
    * When iPercent is 0, loads all three splash images in one step and reports completion. Any
    * other iPercent is only incremented, and the call reports not done.
    */
   public final boolean loadStep() {
      switch(super.iPercent) {
      case 0:
         this.images = new Image[3];
         this.images[0] = TextUtil.loadImage("/logo/logo0.png");
         this.images[1] = TextUtil.loadImage("/logo/logo1.png");
         this.images[2] = TextUtil.loadImage("/logo/logo.png");
         return true;
      default:
         ++super.iPercent;
         return false;
      }
   }

   public final void paint(Graphics g) {
      switch(this.state) {
      // Sound prompt: the question is centered, yes is anchored bottom-left and no bottom-right,
      // matching the touch areas in onPointerPressed.
      case -100:
         g.setColor(0);
         g.fillRect(0, 0, Screen.width, Screen.height);
         g.setColor(16777215);
         g.drawString("是否开启声音", Screen.centerX, Screen.centerY, 17);
         g.drawString("是", 0, Screen.height, 36);
         g.drawString("否", Screen.width, Screen.height, 40);
         break;
      case 0:
         g.setColor(16777215);
         g.fillRect(0, 0, Screen.width, Screen.height);
         g.setColor(0);
         // Frames 0-19 show images[0], 20-39 show images[1] and 40 onward show images[2]. For
         // example, frameCounter 45 draws the last image until update leaves the splash at 60.
         if(this.frameCounter < 20) {
            g.drawImage(this.images[0], Screen.centerX, Screen.centerY, 3);
         } else if(this.frameCounter >= 20 && this.frameCounter < 40) {
            g.drawImage(this.images[1], Screen.centerX, Screen.centerY, 3);
         } else if(this.frameCounter >= 40) {
            g.drawImage(this.images[2], Screen.centerX, Screen.centerY, 3);
         }
      }

   }

   public final void update() {
      switch(this.state) {
      case 0:
         // After 60 ticks with dashFlag set, the prompt is skipped and the screen switches at once
         // (7 if underscoreFlag, else 3). Otherwise the prompt state is entered.
         if(this.frameCounter >= 60) {
            if(GameSettings.dashFlag) {
               if(GameSettings.underscoreFlag) {
                  GameSettings.helpHint = 1;
                  super.canvas.switchScreen(7);
               } else {
                  GameSettings.helpHint = 1;
                  super.canvas.switchScreen(3);
               }
            } else {
               this.state = -100;
            }
         }
      // Case 0 falls through to here, so the counter advances in every state, including the
      // prompt.
      default:
         ++this.frameCounter;
         if(this.frameCounter > 100000) {
            this.frameCounter = 0;
         }

      }
   }

   public final void onKeyPressed(int key) {
      key = KeyMapper.toGameKey(key);
      // Only the prompt state reacts to keys. -6 turns audio on and -7 turns it off, while other
      // keys leave audioEnabled unchanged. The screen switch below still runs for every key.
      if(this.state == -100) {
         switch(key) {
         case -7:
            GameSettings.audioEnabled = false;
            this.frameCounter = 0;
            this.state = 0;
            break;
         case -6:
            GameSettings.audioEnabled = true;
            this.frameCounter = 0;
            this.state = 0;
            break;
         default:
            break;
         }

         // Same target choice as the dashFlag path in update: screen 7 when underscoreFlag is set,
         // otherwise 3.
         GameSettings.helpHint = 1;
         if(GameSettings.underscoreFlag) {
            super.canvas.switchScreen(7);
         } else {
            super.canvas.switchScreen(3);
         }
      }

   }

   public final void onKeyReleased(int key) {
   }

   /**
    * Drops each image reference and the array, then requests a collection. A second call finds
    * images null and only calls System.gc().
    */
   public final void release() {
      if(this.images != null) {
         for(int index = 0; index < this.images.length; ++index) {
            if(this.images[index] != null) {
               this.images[index] = null;
            }
         }

         this.images = null;
      }

      System.gc();
   }

   /**
    * A press inside the 44x25 area at the bottom-left acts as key -6 (yes) and one at the
    * bottom-right as -7 (no). Presses elsewhere are ignored.
    */
   public final void onPointerPressed(int x, int y) {
      if(TextUtil.inRect(x, y, 0, Screen.height - 25, 44, Screen.height)) {
         this.onKeyPressed(-6);
      } else if(TextUtil.inRect(x, y, Screen.width - 44, Screen.height - 25, Screen.width, Screen.height)) {
         this.onKeyPressed(-7);
      }

   }
}
