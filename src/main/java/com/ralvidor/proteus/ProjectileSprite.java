/*
 * Runs pooled projectile and effect sprites placed in polar coordinates, each behaving by an
 * integer type from 0 to 6: inward bullets, outward bullets, homing missiles, drifting mines and
 * short explosion animations. setType marks the sprite live and acquires that type's images from
 * ImageCache. update moves it and steps its animation once per tick, and calls release when it
 * leaves its range or its animation ends. draw and updateCartPos pick a size by quadrant (1
 * medium, 2 small, 0 large), using static tables indexed by type. release must follow setType with
 * the same type so the same image paths are returned.
 */
package com.ralvidor.proteus;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ProjectileSprite extends PolarSprite {
   /**
    * Types whose table images preloadAssets acquires; each entry t reads imagePaths[3 * t] and
    * usually 3 * t + 1.
    */
   private static final int[] preloadTypes = new int[]{1, 3, 2};
   // Three image paths per type: small, medium, large
   private static final String[] imagePaths = new String[]{"/hero_bullet_s.png", "/hero_bullet_m.png", "/hero_bullet_l.png", "/explosion.png", "", "", "/e_bullet_s.png", "/e_bullet_m.png", "/e_bullet_l.png", "/red_s.png", "/red_m.png", "/red_l.png", "/mine.png", "", ""};
   // Six frame dimensions per type: small w/h, medium w/h, large w/h
   private static final int[] frameSizes;
   /**
    * Sixteen (x, y) pairs, one per missile rotation frame, placing the thruster next to the
    * missile body; x sits at frame << 1 and y right after it, so frame 8 reads entries 16 and 17,
    * giving (2, -3) here.
    */
   private static final int[] largeThrusterOffsets;
   private static final int[] mediumThrusterOffsets;
   private static final int[] smallThrusterOffsets;
   private static final int[] speedSteps;
   /**
    * Selects the behaviour in setType, draw, update, updateCartPos and release, and scales every
    * table index (3 * type into imagePaths, 6 * type into frameSizes).
    */
   private int type;
   /**
    * Change in distance per update; negative values move the sprite toward the centre.
    */
   private int speed;
   private int angleSpeed;
   private Image mediumImage;
   private Image largeImage;
   private Image smallImage;
   private Image mediumThrusterImage;
   private Image smallThrusterImage;
   private Image largeThrusterImage;
   // Animation counters are fixed point with 8 fractional bits
   private int frame;
   /**
    * Thruster animation counter, fixed point like frame; it cycles 0, 128, ... 640, so
    * thrusterFrame >> 8 gives thruster frames 0 to 2.
    */
   private int thrusterFrame;
   /**
    * Missile phase: 0 while creeping outward toward the player's angle, 1 once lined up and
    * accelerating; draw shows the thruster only in phase 1.
    */
   private int homing;
   private int startDistance;
   private int startAngle;

   /**
    * Acquires images from ImageCache ahead of use, so setType later finds them already loaded.
    */
   public static final void preloadAssets() {
      for(int index = 0; index < preloadTypes.length; ++index) {
         ImageCache.acquire(imagePaths[3 * preloadTypes[index]]);
         // Type 1 draws from one image, so only its first path is acquired.
         if(preloadTypes[index] != 1 && preloadTypes[index] != 5) {
            ImageCache.acquire(imagePaths[3 * preloadTypes[index] + 1]);
         }
      }

      ImageCache.acquire("/missile_s.png");
      ImageCache.acquire("/missile_m.png");
      ImageCache.acquire("/missile_thruster_s.png");
      ImageCache.acquire("/missile_thruster_m.png");
      ImageCache.acquire("/mine.png");
      ImageCache.acquire("/explosion_small.png");
   }

   /**
    * inUse = 1 marks the sprite as live, and release sets it back to 0. Each type acquires only
    * the images it draws, and release must return the same paths.
    */
   public final void setType(int type) {
      inUse = 1;
      this.frame = 0;
      switch(type) {
         case 0:
            smallImage = ImageCache.acquire(imagePaths[3 * type]);
            mediumImage = ImageCache.acquire(imagePaths[3 * type + 1]);
            // Negative speed moves the bullet inward; update frees it once distance falls to 2560
            // or below.
            speed = -1200;
            break;
         case 1:
            mediumImage = ImageCache.acquire(imagePaths[3 * type]);
            this.frame = 0;
            break;
         case 2:
            smallImage = ImageCache.acquire(imagePaths[3 * type]);
            mediumImage = ImageCache.acquire(imagePaths[3 * type + 1]);
            this.frame = 0;
            speed = 1536;
            break;
         case 3:
            smallImage = ImageCache.acquire(imagePaths[3 * type]);
            mediumImage = ImageCache.acquire(imagePaths[3 * type + 1]);
            speed = -1600;
            break;
         case 4:
            smallImage = ImageCache.acquire("/missile_s.png");
            mediumImage = ImageCache.acquire("/missile_m.png");
            smallThrusterImage = ImageCache.acquire("/missile_thruster_s.png");
            mediumThrusterImage = ImageCache.acquire("/missile_thruster_m.png");
            // The missile starts in the creeping phase; 512 becomes its first step once it starts
            // homing.
            speed = 512;
            angleSpeed = 2048;
            homing = 0;
            break;
         case 5:
            mediumImage = ImageCache.acquire("/mine.png");
            // angleSpeed is added to the angle on every update, so the mine drifts sideways by
            // 4 degrees per update while moving outward.
            angleSpeed = 4;
            speed = 512;
            break;
         case 6:
            this.frame = 0;
            mediumImage = ImageCache.acquire("/explosion_small.png");
            break;
         default:
            break;
      }

      // The type is stored last, so draw, update and release switch on the new type from here on.
      this.type = type;
   }

   public final void draw(Graphics g, int x, int y) {
      switch(type) {
         case 0:
            // The quadrant picks the image size: 1 medium, 2 small, 0 large, each with its own
            // width and height pair in frameSizes.
            switch(quadrant) {
               case 1:
                  // frame >> 8 is the whole frame number, so a counter of 576 gives frame 2 and a
                  // source x of 2 × frame width.
                  g.drawRegion(mediumImage, frameSizes[6 * type + 2] * (frame >> 8), 0, frameSizes[6 * type + 2], frameSizes[6 * type + 3], 0, cartPos[0] + x, cartPos[1] + y, 0);
                  break;
               case 2:
                  g.drawRegion(smallImage, frameSizes[6 * type] * (frame >> 8), 0, frameSizes[6 * type], frameSizes[6 * type + 1], 0, cartPos[0] + x, cartPos[1] + y, 0);
                  break;
               case 0:
                  g.drawRegion(largeImage, frameSizes[6 * type + 4] * (frame >> 8), 0, frameSizes[6 * type + 4], frameSizes[6 * type + 5], 0, cartPos[0] + x, cartPos[1] + y, 0);
            }
            break;
         case 1:
            // Type 1 is a strip of 30-pixel frames; update frees it before frame >> 8 goes past 5.
            g.drawRegion(mediumImage, 30 * (frame >> 8), 0, 30, mediumImage.getHeight(), 0, cartPos[0] + x, cartPos[1] + y, 0);
            break;
         case 2:
            switch(quadrant) {
               case 1:
                  g.drawRegion(mediumImage, frameSizes[6 * type + 2] * (frame >> 8), 0, frameSizes[6 * type + 2], frameSizes[6 * type + 3], 0, cartPos[0] + x, cartPos[1] + y, 0);
                  break;
               case 2:
                  g.drawRegion(smallImage, frameSizes[6 * type] * (frame >> 8), 0, frameSizes[6 * type], frameSizes[6 * type + 1], 0, cartPos[0] + x, cartPos[1] + y, 0);
                  break;
               case 0:
                  g.drawRegion(largeImage, frameSizes[6 * type + 4] * (frame >> 8), 0, frameSizes[6 * type + 4], frameSizes[6 * type + 5], 0, cartPos[0] + x, cartPos[1] + y, 0);
            }
            break;
         case 3:
            // Pick one of 16 rotation frames from the angle
            frame = (this.angle + 11) * 16 / 360 - 4;
            // Angle 0 gives (11 * 16 / 360) - 4 = -4, wrapped to 12; angle 90 gives 0. Adding 11
            // centres each 22.5-degree sector on its frame. Here frame holds a plain index, not a
            // fixed-point counter.
            if(frame >= 16) {
               frame -= 16;
            } else if(frame < 0) {
               frame += 16;
            }

            switch(quadrant) {
               case 1:
                  g.drawRegion(mediumImage, frame * frameSizes[6 * type + 2], 0, frameSizes[6 * type + 2], frameSizes[6 * type + 3], 0, cartPos[0] + x, cartPos[1] + y, 0);
                  break;
               case 2:
                  g.drawRegion(smallImage, frame * frameSizes[6 * type], 0, frameSizes[6 * type], frameSizes[6 * type + 1], 0, cartPos[0] + x, cartPos[1] + y, 0);
                  break;
               case 0:
                  g.drawRegion(largeImage, frame * frameSizes[6 * type + 4], 0, frameSizes[6 * type + 4], frameSizes[6 * type + 5], 0, cartPos[0] + x, cartPos[1] + y, 0);
            }

            return;
         case 4:
            // This uses the same angle-to-frame mapping as type 3 but shifted by +4, so angle 90
            // gives frame 8. The modulo keeps the index in 0..15 even for angles outside one turn.
            frame = (this.angle + 11) * 16 / 360 + 4;
            if(frame >= 16) {
               frame %= 16;
            } else if(frame < 0) {
               frame %= 16;
               frame += 16;
            }

            switch(quadrant) {
               case 1:
                  // The thruster is drawn before the body so the missile is painted over it.
                  if(homing == 1) {
                     g.drawRegion(mediumThrusterImage, 7 * (thrusterFrame >> 8), 0, 7, 7, 0, cartPos[0] + x + mediumThrusterOffsets[frame << 1], cartPos[1] + y + mediumThrusterOffsets[(frame << 1) + 1], 0);
                  }

                  g.drawRegion(mediumImage, frame * frameSizes[6 * type + 2], 0, frameSizes[6 * type + 2], frameSizes[6 * type + 3], 0, cartPos[0] + x, cartPos[1] + y, 0);
                  break;
               case 2:
                  if(homing == 1) {
                     g.drawRegion(smallThrusterImage, 5 * (thrusterFrame >> 8), 0, 5, 5, 0, cartPos[0] + x + smallThrusterOffsets[frame << 1], cartPos[1] + y + smallThrusterOffsets[(frame << 1) + 1], 0);
                  }

                  g.drawRegion(smallImage, frame * frameSizes[6 * type], 0, frameSizes[6 * type], frameSizes[6 * type + 1], 0, cartPos[0] + x, cartPos[1] + y, 0);
                  break;
               case 0:
                  if(homing == 1) {
                     g.drawRegion(largeThrusterImage, 10 * (thrusterFrame >> 8), 0, 10, 10, 0, cartPos[0] + x + largeThrusterOffsets[frame << 1], cartPos[1] + y + largeThrusterOffsets[(frame << 1) + 1], 0);
                  }

                  g.drawRegion(largeImage, frame * frameSizes[6 * type + 4], 0, frameSizes[6 * type + 4], frameSizes[6 * type + 5], 0, cartPos[0] + x, cartPos[1] + y, 0);
            }
            break;
         case 5:
            // Mine frames are 25 pixels square; frame >> 8 runs 0 to 2 as update cycles the
            // counter.
            g.drawRegion(mediumImage, 25 * (frame >> 8), 0, 25, 25, 0, cartPos[0] + x, cartPos[1] + y, 0);
            break;
         case 6:
            // Explosion frames are 23 pixels square; update frees the sprite once frame reaches
            // 1280, after frames 0 to 4.
            g.drawRegion(mediumImage, 23 * (frame >> 8), 0, 23, 23, 0, cartPos[0] + x, cartPos[1] + y, 0);
      }

   }

   /**
    * Advances the sprite by one tick; every branch that moves it goes through setDistance or
    * setPosition.
    */
   public final void update() {
      switch(type) {
         case 0:
         case 3:
            this.setDistance(distance + speed);
            // The counter steps 0, 192, 384, 576, 768, 960 and then resets, so frame >> 8 shows
            // frames 0, 0, 1, 2, 3, 3 in turn.
            frame += 192;
            if(frame >= 1024) {
               frame = 0;
            }

            if(distance <= 2560) {
               this.release();
            }
            break;
         case 1:
            // Type 1 does not move; it plays six frames (counter 0 to 1280) and frees itself when
            // it reaches 1536.
            frame += 256;
            if(frame >= 1536) {
               this.release();
            }
            break;
         case 2:
            this.setDistance(distance + speed);
            frame += 192;
            if(frame >= 1024) {
               frame = 0;
            }

            // Outward bullets are freed once they pass distance 35840.
            if(distance > 35840) {
               this.release();
            }
            break;
         case 4:
            this.startAngle = angle;
            this.startDistance = distance;
            if(homing == 0) {
               // Creep outward until lined up with the player's angle, then accelerate
               int target = GameScreen.getInstance().getPlayer().getAngle();
               int currentAngle = angle;
               // Both angles are normalised into 0..359 before they are compared, and the
               // difference is taken the short way round the circle.
               if(target < 0) {
                  // Example: -30 % 360 is -30, plus 360 gives 330.
                  target = target % 360 + 360;
               } else if(target >= 360) {
                  target %= 360;
               }

               if(currentAngle < 0) {
                  currentAngle = currentAngle % 360 + 360;
               } else if(currentAngle >= 360) {
                  currentAngle %= 360;
               }

               int difference = target - currentAngle;
               if(difference < 0) {
                  difference = -difference;
               }
               // Example: target 350 and current 5 differ by 345, which becomes 15 the short way,
               // too wide to start homing; 355 and 2 give 7, which starts it.
               if(difference > 180) {
                  difference = 360 - difference;
               }

               if(difference < 10) {
                  homing = 1;
               }

               // While creeping the missile gains a fixed 128 per tick at a constant angle.
               distance += 128;
            } else {
               // After lining up, the step grows by 384 each tick: 512, 896, 1280 and so on.
               distance += speed;
               speed += 384;
            }

            // Steps the thruster animation on every tick, even before homing starts.
            thrusterFrame += 128;
            if(thrusterFrame >= 768) {
               thrusterFrame = 0;
            }

            // Distance was changed directly above, so setPosition is what applies it together with
            // the unchanged angle.
            this.setPosition(distance, angle);
            if(distance > 35840) {
               this.release();
            }
            break;
         case 5:
            // Each tick the mine moves 512 outward and angleSpeed degrees around.
            this.setPosition(distance + speed, angle + angleSpeed);
            frame += 128;
            if(frame >= 768) {
               frame = 0;
            }

            // When the mine reaches distance 30720, it bursts into four explosions at small
            // angle offsets and removes itself.
            if(distance >= 30720) {
               GameScreen.getInstance().spawnExplosion(distance, angle);
               GameScreen.getInstance().spawnExplosion(distance, angle + 4);
               GameScreen.getInstance().spawnExplosion(distance, angle - 4);
               GameScreen.getInstance().spawnExplosion(distance, angle - 2);
               this.release();
            }
            break;
         case 6:
            frame += 256;
            // The small explosion does not move; it only plays its frames and then frees itself.
            if(frame >= 1280) {
               this.release();
            }
      }

   }

   /**
    * Shifts the position returned by the superclass back by half the current frame width, so the
    * sprite is drawn centred on its polar position; type 2 in quadrant 2 has width 4 and shifts by
    * 2.
    */
   public final int[] updateCartPos() {
      int[] pos = super.updateCartPos();
      int offset = 0;
      switch(this.quadrant) {
         case 1:
            offset = frameSizes[6 * this.type + 2];
            break;
         case 2:
            offset = frameSizes[6 * this.type];
            break;
         case 0:
            offset = frameSizes[6 * this.type + 4];
      }

      // The width is used for both axes because every frameSizes pair holds equal width and
      // height.
      this.cartPos[0] -= offset / 2;
      this.cartPos[1] -= offset / 2;
      return pos;
   }

   /**
    * Releases each path that setType acquired for the current type, so type must not change
    * between the two calls.
    */
   public final void release() {
      // An inUse of 0 marks the sprite as free for reuse.
      this.inUse = 0;
      switch(this.type) {
         case 0:
         case 3:
            ImageCache.release(imagePaths[3 * this.type]);
            ImageCache.release(imagePaths[3 * this.type + 1]);
            break;
         case 1:
            ImageCache.release(imagePaths[3 * this.type]);
            break;
         case 4:
            ImageCache.release("/missile_s.png");
            ImageCache.release("/missile_m.png");
            ImageCache.release("/missile_thruster_s.png");
            ImageCache.release("/missile_thruster_m.png");
            this.largeThrusterImage = null;
            this.smallThrusterImage = null;
            this.mediumThrusterImage = null;
            break;
         case 5:
            ImageCache.release("/mine.png");
            break;
         case 6:
            ImageCache.release("/explosion_small.png");
            break;
         case 2:
            ImageCache.release(imagePaths[3 * this.type]);
            ImageCache.release(imagePaths[3 * this.type + 1]);
      }

      // Clears every image field for all types, so draw must not be called again until setType
      // runs.
      this.largeImage = null;
      this.smallImage = null;
      this.mediumImage = null;
   }

   static {
      // Seven types with six entries each (small, medium and large width and height), read at 6 *
      // type.
      frameSizes = new int[]{5, 5, 9, 9, 18, 18, 30, 30, 30, 30, 30, 30, 4, 4, 8, 8, 16, 16, 12, 12, 15, 15, 20, 20, 8, 8, 11, 11, 15, 15, 25, 25, 25, 25, 25, 25, 23, 23, 23, 23, 23, 23};
      largeThrusterOffsets = new int[]{3, 11, 0, 10, -3, 8, -3, 6, -4, 3, -3, 0, -2, -2, 1, -2, 2, -3, 5, -3, 7, -2, 9, 1, 10, 3, 10, 6, 10, 9, 7, 10};
      mediumThrusterOffsets = new int[]{2, 8, 0, 8, -2, 7, -2, 4, -3, 2, -2, 0, -1, -1, 1, -1, 3, -3, 5, -1, 7, -1, 8, 1, 8, 2, 9, 5, 8, 7, 6, 9};
      smallThrusterOffsets = new int[]{1, 5, 0, 6, -2, 5, -1, 3, -2, 2, -1, 0, 0, 0, 1, -1, 2, -1, 3, 0, 4, 0, 6, 0, 6, 2, 6, 4, 6, 5, 4, 6};
      speedSteps = new int[]{5, 7, 10};
   }
}
