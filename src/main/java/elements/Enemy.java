/*
 * Holds one map unit whose data load reads from a byte stream; callers then move it with
 * chaseTarget, wander or step and render it with draw. chaseTarget pursues a nearby target in
 * 4-pixel steps and otherwise roams around a home point, while wander takes 2-pixel steps within
 * range cells of home. Both movers share timer, dx, dy and facing: a direction is kept for 16
 * calls, and a step that collides with map.triggers is undone and forces a new direction. draw
 * also applies area-attack damage and rewards when GameScene.ultimateFrame is 15, so that game
 * logic only runs when draw is called.
 */
package elements;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.GameScene;
import tools.SpriteDrawer;
import tools.TextUtil;

/**
 * Map sprite whose position, kind and code lists come from load; chaseTarget and wander each move
 * it one step per call, and draw draws it.
 */
public final class Enemy extends Sprite {
   /**
    * Roaming radius in cells around homeX/homeY; at zero or below, wander never picks a direction,
    * and load also uses it to choose the starting animation.
    */
   public int range = 0;
   public String[] chatDialogs = null;
   public UnitStats stats = null;
   public String[] reminderDialogs = null;
   public String[] offerDialogs = null;
   public String[] turnInDialogs = null;
   public String[] offeredQuests = null;
   public String[] turnInQuests = null;
   public String code = null;
   /**
    * Unit type, read unsigned by load (0 to 255): 100 and above get UnitStats, 200 gets the large
    * hitbox, 5 gets no setHitbox call, and wander never animates kind 1.
    */
   public int kind = 0;
   /**
    * Counts calls since the last direction pick; the movers pick a direction when it is 0 and
    * reset it to 0 once it reaches 16.
    */
   public int timer = 0;
   public int variant = 0;
   public int dx = 0;
   public int dy = 0;
   /**
    * Direction code as the movers set it: 0 up, 1 down, 2 left, 3 right; it also indexes
    * runAnimations and walkAnimations.
    */
   public int facing = 1;
   public boolean hasTarget = false;
   public boolean engaged = false;
   /**
    * Set by chaseTarget for the one direction whose last step collided, and cleared before every
    * chase step, so a block only steers the next call.
    */
   public boolean blockedUp = false;
   public boolean blockedDown = false;
   public boolean blockedLeft = false;
   public boolean blockedRight = false;
   public boolean talking = false;
   public boolean flagY = false;
   public boolean hit = false;
   public boolean alive = true;
   public boolean flagB = false;
   public int delay = 0;
   public boolean visible = true;
   public boolean missionMarked = false;
   public boolean showMission = false;
   /**
    * Explosion frame counter once hit is set; the body is drawn only while it is below 4.
    */
   public int frameIndex = 0;
   /**
    * -1 means idle; from any value of 0 or more, draw counts it up and returns it to -1 after it
    * passes 6, so starting at 0 it lasts seven draws.
    */
   public int flashTimer = -1;
   public boolean projectile = false;
   public boolean stationary = false;
   public boolean stunned = false;
   public boolean airborne = false;
   /**
    * Loaded once at class initialisation and shared by every instance; draw checks paoImage for
    * null before using it.
    */
   public static final Image paoImage = TextUtil.loadImage("/game/pao.png");
   public static final Image missionImage = TextUtil.loadImage("/game/mission.png");

   public Enemy(game.TileMap context, Image img, int w, int h) {
      super(context, img, w, h);
   }

   /**
    * Steps toward target when it lies within 8 cells on both axes; otherwise it roams around home
    * with the same timer rule as wander, but at 4 pixels and with run animations. Before every
    * comparison with posX/posY, the target's position is shifted by TileMap.offsetX/offsetY plus
    * the view origin times cellSize.
    */
   public final void chaseTarget(TileMap map, Sprite target) {
      // Target within 8 cells in both directions: pursue it
      if (target.posX + TileMap.offsetX + TileMap.viewX * TileMap.cellSize < this.posX + TileMap.cellSize * 8
         && target.posX + TileMap.offsetX + TileMap.viewX * TileMap.cellSize > this.posX - TileMap.cellSize * 8
         && target.posY + TileMap.offsetY + TileMap.viewY * TileMap.cellSize < this.posY + TileMap.cellSize * 8
         && target.posY + TileMap.offsetY + TileMap.viewY * TileMap.cellSize > this.posY - TileMap.cellSize * 8) {
         this.engaged = true;
         // Horizontal moves come before vertical ones: go right when the shifted target is more
         // than 13 pixels past posX, left when it is below posX + 9. Example: posX 100 and shifted
         // target X 110 match neither test, so the vertical tests run.
         if (!this.blockedRight && target.posX + TileMap.offsetX + TileMap.viewX * TileMap.cellSize > this.posX + 13) {
            // The run animation is reset only when facing changes or animState is above 3, so
            // holding one direction doesn't restart it every step.
            if (this.facing != 3 || this.animState > 3) {
               this.facing = 3;
               this.setAnimation(runAnimations[3], 3);
            }

            this.dx = 4;
            this.dy = 0;
         } else if (!this.blockedLeft && target.posX + TileMap.offsetX + TileMap.viewX * TileMap.cellSize < this.posX + 9) {
            if (this.facing != 2 || this.animState > 3) {
               this.facing = 2;
               this.setAnimation(runAnimations[2], 2);
            }

            this.dx = -4;
            this.dy = 0;
         } else if (!this.blockedUp && target.posY + TileMap.offsetY + TileMap.viewY * TileMap.cellSize < this.posY - 12) {
            if (this.facing != 0 || this.animState > 3) {
               this.facing = 0;
               this.setAnimation(runAnimations[0], 0);
            }

            this.dx = 0;
            this.dy = -4;
         } else if (!this.blockedDown) {
            if (this.facing != 1 || this.animState > 3) {
               this.facing = 1;
               this.setAnimation(runAnimations[1], 1);
            }

            this.dx = 0;
            this.dy = 4;
         }

         this.blockedUp = false;
         this.blockedDown = false;
         this.blockedLeft = false;
         this.blockedRight = false;
         super.move(this.dx, this.dy);
         if (super.collide(map.triggers, TileMap.cellSize, TileMap.cellSize, 0, TileMap.cellSize, 0) != 0) {
            // Undo the step and remember the blocked direction
            super.move(-this.dx, -this.dy);
            // Only the facing direction is marked; for example, a failed step up leaves just
            // blockedUp true, so the next call can still choose right, left or down.
            switch (this.facing) {
               case 0:
                  this.blockedUp = true;
                  this.blockedDown = false;
                  this.blockedLeft = false;
                  this.blockedRight = false;
                  break;
               case 1:
                  this.blockedUp = false;
                  this.blockedDown = true;
                  this.blockedLeft = false;
                  this.blockedRight = false;
                  break;
               case 2:
                  this.blockedUp = false;
                  this.blockedDown = false;
                  this.blockedLeft = true;
                  this.blockedRight = false;
                  break;
               case 3:
                  this.blockedUp = false;
                  this.blockedDown = false;
                  this.blockedLeft = false;
                  this.blockedRight = true;
            }
         }

         this.animate();
      } else {
         if (this.engaged) {
            // Moving home to where the chase ended centres the roaming box there rather than on
            // the earlier home.
            this.homeX = this.posX;
            this.homeY = this.posY;
            this.engaged = false;
         }

         // A timer of 0 means pick a random facing and a matching 4-pixel step.
         if (this.timer == 0) {
            this.facing = TextUtil.randomInt(0, 3);
            this.setAnimation(runAnimations[this.facing], this.facing);
            switch (this.facing) {
               case 0:
                  this.dx = 0;
                  this.dy = -4;
                  break;
               case 1:
                  this.dx = 0;
                  this.dy = 4;
                  break;
               case 2:
                  this.dx = -4;
                  this.dy = 0;
                  break;
               case 3:
                  this.dx = 4;
                  this.dy = 0;
            }
         }

         super.move(this.dx, this.dy);
         if (super.collide(map.triggers, TileMap.cellSize, TileMap.cellSize, 0, TileMap.cellSize, 0) != 0) {
            super.move(-this.dx, -this.dy);
            // Setting 16 makes the timer++ below reach 17 and reset to 0, so a blocked enemy picks
            // a new direction on the next call.
            this.timer = 16;
         }

         this.animate();
         this.timer++;
         // Pick a new direction after 16 steps or when far away from home
         if (this.timer >= 16 || (this.posX >= this.homeX + TileMap.cellSize * this.range || this.posX <= this.homeX - TileMap.cellSize * this.range) && (this.posY >= this.homeY + TileMap.cellSize * this.range || this.posY <= this.homeY - TileMap.cellSize * this.range)) {
            // Leaving the range counts only when X and Y are both at or past its edge; with range
            // 0 every position qualifies, so the timer returns to 0 on each call.
            this.timer = 0;
         }
      }
   }

   /**
    * Roams in 2-pixel steps with walk animations. A direction is picked only when range is
    * positive, so at range 0 or below the enemy keeps moving by whatever dx and dy already hold.
    */
   public final void wander(TileMap tileMap) {
      if (this.range > 0 && this.timer == 0) {
         this.facing = TextUtil.randomInt(0, 3);
         this.setAnimation(walkAnimations[this.facing], this.facing);
         switch (this.facing) {
            case 0:
               this.dx = 0;
               this.dy = -2;
               break;
            case 1:
               this.dx = 0;
               this.dy = 2;
               break;
            case 2:
               this.dx = -2;
               this.dy = 0;
               break;
            case 3:
               this.dx = 2;
               this.dy = 0;
         }
      }

      super.move(this.dx, this.dy);
      if (super.collide(tileMap.triggers, TileMap.cellSize, TileMap.cellSize, 0, TileMap.cellSize, 0) != 0) {
         super.move(-this.dx, -this.dy);
         this.timer = 16;
      }

      // kind 1 never animates here; a positive range animates on every call; range 0 animates on
      // every third GameScene.tick if an image is set; a negative range never animates.
      if (this.kind != 1) {
         boolean redraw;
         if (this.range != 0 || GameScene.tick % 3 != 0) {
            redraw = this.range > 0;
         } else {
            redraw = this.image != null;
         }

         if (redraw) {
            this.animate();
         }
      }

      this.timer++;
      if (this.timer >= 16 || (this.posX >= this.homeX + TileMap.cellSize * this.range || this.posX <= this.homeX - TileMap.cellSize * this.range) && (this.posY >= this.homeY + TileMap.cellSize * this.range || this.posY <= this.homeY - TileMap.cellSize * this.range)) {
         this.timer = 0;
      }
   }

   /**
    * Draws nothing unless onScreen and image are both set. The showMission branch draws only the
    * body; the other branch draws the body, mission marker, area-attack effects, hit explosion and
    * flash timer. A health bar follows whenever stats exist, and a null g throws
    * NullPointerException first.
    */
   public final void draw(Graphics g) {
      if (g == null) {
         throw new NullPointerException();
      } else {
         if (this.onScreen && this.image != null) {
            if (this.showMission) {
               if (this.animation != null) {
                  this.animation.draw(g, this.posX, this.posY + TileMap.cellSize - this.height, this.animState, this.sequencePos, this.image);
               } else {
                  // The clip limits drawing to the sprite's width by height, and the sheet is
                  // shifted by the current frame's offsets so that only this frame shows; posY +
                  // cellSize - height puts the frame's bottom at its cell's bottom.
                  g.setClip(this.posX, this.posY + TileMap.cellSize - this.height, this.width, this.height);
                  g.drawImage(this.image, this.posX - this.frameOffsetX[this.frameSequence[this.sequencePos]], this.posY + TileMap.cellSize - this.height - this.frameOffsetY[this.frameSequence[this.sequencePos]], 20);
               }
            } else {
               if (this.frameIndex < 4) {
                  if (this.animation != null) {
                     this.animation.drawCell(g, this.posX + this.width / 2, this.posY + this.height - TileMap.cellSize, this.animState, this.sequencePos, this.image);
                  } else {
                     g.setClip(this.posX, this.posY + TileMap.cellSize - this.height, this.width, this.height);
                     g.drawImage(this.image, this.posX - this.frameOffsetX[this.frameSequence[this.sequencePos]], this.posY + TileMap.cellSize - this.height - this.frameOffsetY[this.frameSequence[this.sequencePos]], 0);
                  }
               }

               // The marker bobs down by GameScene.tick % 4, that is 0 to 3 pixels, and is hidden
               // while GameScene.state is 1.
               if (GameScene.state != 1 && this.missionMarked) {
                  SpriteDrawer.drawFrame(g, missionImage, 0, 6, 22, this.posX + this.width / 2 - 3, this.posY + TileMap.cellSize - this.height - 20 + GameScene.tick % 4);
               }

               // Area attack: regular units die at once, bosses lose health
               if (GameScene.state == 0 && this.stats != null && GameScene.ultimateActive && GameScene.ultimateFrame == 15) {
                  // typeId 199 and 200 lose 40 hp per application and are marked hit only at 0 or
                  // below; for example, 100 hp takes three applications (60, 20, -20). Other units
                  // die at once and award money, scaled experience and moneyGained.
                  if (this.stats.typeId == 200 || this.stats.typeId == 199) {
                     this.stats.hp -= 40;
                     if (this.stats.hp <= 0) {
                        this.hit = true;
                     }
                  } else {
                     this.stats.hp = 0;
                     this.hit = true;
                     Player.addMoney(this.stats.money);
                     Player.gainExp(Player.scaleExp(this.stats.exp, Player.level, this.stats.level));
                     Player.moneyGained = Player.moneyGained + this.stats.money;
                  }

                  if (this.hit && (this.stats.typeId == 199 || this.stats.typeId == 200)) {
                     Player.stageCleared = true;
                  }
               }

               // A hit unit with kind below 200 shows a 4-frame explosion; frameIndex advances on
               // every third tick, and once it reaches 4 the body stops drawing.
               if (this.hit && paoImage != null && this.kind < 200) {
                  SpriteDrawer.drawFrame(g, paoImage, this.frameIndex % 4, 22, 22, this.posX + 15, this.posY + TileMap.cellSize - this.height + 30);
                  if (GameScene.tick % 3 == 0) {
                     this.frameIndex++;
                  }
               }

               if (this.flashTimer >= 0) {
                  this.flashTimer++;
                  if (this.flashTimer > 6) {
                     this.flashTimer = -1;
                  }
               }
            }

            if (this.stats != null) {
               // A hit unit's bar blinks: it is skipped on even ticks.
               if (!this.hit || GameScene.tick % 2 != 0) {
                  int barX = 0;
                  int y = 0;
                  int barWidth = 0;
                  // typeId 200 and 201 get a 100-pixel bar 45 pixels above posY; every other unit
                  // gets a 20-pixel bar 30 pixels above, placed around the sprite's horizontal
                  // middle.
                  if (this.stats.typeId != 200 && this.stats.typeId != 201) {
                     barX = this.posX + (this.width >> 1) - 10;
                     y = this.posY - 30;
                     barWidth = 20;
                  } else {
                     barX = this.posX + (this.width >> 1) - 50;
                     y = this.posY - 45;
                     barWidth = 100;
                  }

                  // Health bar
                  g.setClip(barX, y, barWidth + 4, 8);
                  // Black outer frame, light inner frame, then a red fill inset by 2 pixels; the
                  // clip is barWidth + 4 wide so both frames fit.
                  g.setColor(0);
                  g.drawRect(barX, y, barWidth + 3, 6);
                  g.setColor(16764315);
                  g.drawRect(barX + 1, y + 1, barWidth + 1, 4);
                  g.setColor(16711680);
                  // Fill width is barWidth * hp / maxHp, scaled by 10000 to keep integer
                  // precision. Example: barWidth 20, maxHp 200, hp 100 gives 20*10000/200 =
                  // 1000, then 1000*100/10000 = 10. maxHp must be nonzero.
                  g.fillRect(barX + 2, y + 2, barWidth * 10000 / this.stats.maxHp * this.stats.hp / 10000, 3);
               }
            }
         }
      }
   }

   /**
    * Moves by the current dx and dy with no collision test, then advances the animation; the
    * direction is whatever a mover last set.
    */
   public final void step() {
      super.move(this.dx, this.dy);
      this.animate();
   }

   /**
    * Reads one record in a fixed byte order: tile X, tile Y, kind, range, variant, then six lists
    * each led by a count byte, then one code byte. The tile coordinates are multiplied by
    * cellSize. A negative count makes the array allocation throw NegativeArraySizeException, and a
    * short stream makes readByte throw EOFException.
    */
   public final void load(DataInputStream reader) throws Exception {
      super.setPosition(reader.readByte() * TileMap.cellSize, reader.readByte() * TileMap.cellSize);
      this.kind = reader.readByte();
      // readByte is signed; adding 256 turns -56 into 200, so kinds 128 to 255 keep their unsigned
      // value.
      if (this.kind < 0) {
         this.kind += 256;
      }

      this.range = reader.readByte();
      this.variant = reader.readByte();
      if (this.kind != 5) {
         int boxX;
         int boxY;
         int boxWidth;
         int boxHeight;
         // UnitStats is built only here, so kinds below 100 keep stats null and draw gives them no
         // health bar and no area damage.
         if (this.kind >= 100) {
            this.stats = new UnitStats(this.kind);
            if (this.kind != 200) {
               boxX = 10;
               boxY = 26;
               boxWidth = 30;
               boxHeight = 22;
            } else {
               boxX = 5;
               boxY = 0;
               boxWidth = 83;
               boxHeight = 56;
            }
         } else {
            boxX = 3;
            boxY = 26;
            boxWidth = 22;
            boxHeight = 18;
         }

         this.setHitbox(boxX, boxY, boxWidth, boxHeight);
      }

      // kind 200 and up with no positive range gets a null animation, other kinds of 100 and up
      // run facing down, lower kinds walk facing down only when range is positive, and the rest
      // keep their current animation.
      if (this.range <= 0 && this.kind >= 200) {
         this.setAnimation(null, 1);
      } else if (this.kind >= 100) {
         this.setAnimation(runAnimations[1], 1);
      } else if (this.range > 0) {
         this.setAnimation(walkAnimations[1], 1);
      }

      // Each list stores raw byte values as decimal strings, so byte 12 becomes "12", kept in
      // stream order.
      byte countA = reader.readByte();
      this.chatDialogs = new String[countA];
      for (int index = 0; index < countA; index++) {
         this.chatDialogs[index] = Integer.toString(reader.readByte());
      }

      byte countB = reader.readByte();
      this.reminderDialogs = new String[countB];
      for (int index = 0; index < countB; index++) {
         this.reminderDialogs[index] = Integer.toString(reader.readByte());
      }

      byte countC = reader.readByte();
      this.offerDialogs = new String[countC];
      for (int index = 0; index < countC; index++) {
         this.offerDialogs[index] = Integer.toString(reader.readByte());
      }

      byte countD = reader.readByte();
      this.turnInDialogs = new String[countD];
      for (int index = 0; index < countD; index++) {
         this.turnInDialogs[index] = Integer.toString(reader.readByte());
      }

      byte countE = reader.readByte();
      this.offeredQuests = new String[countE];
      for (int index = 0; index < countE; index++) {
         this.offeredQuests[index] = Integer.toString(reader.readByte());
      }

      byte countF = reader.readByte();
      this.turnInQuests = new String[countF];
      for (int index = 0; index < countF; index++) {
         this.turnInQuests[index] = Integer.toString(reader.readByte());
      }

      this.code = Integer.toString(reader.readByte());
   }
}
