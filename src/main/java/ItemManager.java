/*
 * Keeps up to 100 world items as parallel arrays indexed by slot. addItem and spawnItem claim the
 * highest free slot. update runs only in screen states 6 and 22: it counts down timers, moves
 * falling items against the tile map, animates resting ones and checks overlap with the player,
 * passing collection through tryPickup, pickupValue and applyItemEffect, each of which frees the
 * slot. render draws occupied slots that are on screen and sets visible, which update reads on the
 * following tick, so an item can only be collected if it was drawn in the last frame. save and
 * load write and read only the occupied slots.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Fixed pool of 100 item slots; a slot whose positionX is -1979 is empty.
public final class ItemManager {
   /**
    * Positions are world coordinates of the item's centre, because render draws with HCENTER |
    * VCENTER.
    */
   public int[] positionX = new int[100];
   public int[] positionY = new int[100];
   public byte[] velocityX = new byte[100];
   public byte[] velocityY = new byte[100];
   /**
    * Holds -1979 for an item that never expires; otherwise it is the number of update ticks left,
    * and the slot is freed once it drops to 0 or below.
    */
   public int[] timer = new int[100];
   /**
    * A value of 1 means the item is falling under the physics in update; any other value means it
    * is resting, animated and collectible.
    */
   public byte[] state = new byte[100];
   public char[] itemType = new char[100];
   /**
    * A bob counter that update steps from -6 up to 6 and wraps; render turns it into abs(frame)/2,
    * a vertical offset of 0 to 3 pixels.
    */
   public byte[] frame = new byte[100];
   public Image[] images = new Image[100];
   public byte[] width = new byte[100];
   public byte[] height = new byte[100];
   /**
    * Set only by render and read by update, so an item that is off screen or in a blink-hidden
    * frame cannot be picked up on the next tick.
    */
   public boolean[] visible = new boolean[100];

   /**
    * Scans from slot 99 down and returns the highest occupied slot of that type, or -1979 when
    * there is none; addItem reports a full pool with -1 instead.
    */
   public final int findSlotByType(int type) {
      byte slot = 100;

      do {
         if (--slot < 0) {
            return -1979;
         }
      } while(this.positionX[slot] == -1979 || this.itemType[slot] != type);

      return slot;
   }

   /**
    * Empty slots are skipped. Otherwise the slot takes the shared image for its itemType and
    * caches its size, which is used by the on-screen test and by pickup reach.
    */
   private void loadImage(int idx) {
      if (this.positionX[idx] == -1979) {
         return;
      }

      this.images[idx] = GameAssets.images[this.itemType[idx]];
      this.width[idx] = (byte)this.images[idx].getWidth();
      this.height[idx] = (byte)this.images[idx].getHeight();
   }

   /**
    * New items start resting, with no expiry timer and a random bob phase. A full pool returns -1.
    * Types below 8 also raise the player's slotCounts entry for that type.
    */
   public final int addItem(int x, int y, int type) {
      byte slot = 100;

      do {
         if (--slot < 0) {
            return -1;
         }
      } while(this.positionX[slot] != -1979);

      this.positionX[slot] = x;
      this.positionY[slot] = y;
      this.velocityX[slot] = 0;
      this.velocityY[slot] = 0;
      this.itemType[slot] = (char)type;
      this.state[slot] = 0;
      this.timer[slot] = -1979;
      this.frame[slot] = (byte)MathUtil.random(6);
      this.loadImage(slot);
      if (type < 8) {
         ++MainGameCanvas.gameWorld.player.slotCounts[type];
      }

      return slot;
   }

   /**
    * Type 0 asks for a random drop of 131 + random(typeCount). An energy above -1 widens the range
    * from 7 types to 9.
    */
   public final void spawnItem(int x, int y, int type) {
      if (type == 0) {
         // Items 138 and 139 can only drop once the player has ammo
         byte typeCount = 7;
         if (MainGameCanvas.gameWorld.player.energy > -1) {
            typeCount = 9;
         }

         type = 131 + MathUtil.random(typeCount);
      }

      // When the pool is full the drop is silently dropped.
      int slot = this.addItem(x, y, type);
      if (slot < 0) {
         return;
      }
      // Horizontal speed is 1 + random(2), with its sign taken from the parity of random(100). The
      // vertical launch is negative, so the item moves upward first; for example random(2) = 0
      // gives -4. State 1 then hands the item to the falling physics.
      this.velocityX[slot] = (byte)((1 + MathUtil.random(2)) * (MathUtil.random(100) % 2 == 0 ? -1 : 1));
      this.velocityY[slot] = (byte)(-(MathUtil.random(2) + 2) * 2);
      this.state[slot] = 1;
   }

   /**
    * Occupied slots are counted first so that the count comes before the records. Each record is
    * 18 bytes, in the field order that load reads. Images, sizes and visible are not stored. Any
    * exception is swallowed, so a failed write leaves a partial stream and gives the caller no
    * error.
    */
   public final void save(DataOutputStream out) {
      int count = 0;
      try {
         for (int i = 0; i < 100; i++) {
            if (this.positionX[i] != -1979) {
               ++count;
            }
         }

         out.writeInt(count);
         for (int i = 0; i < 100; i++) {
            if (this.positionX[i] != -1979) {
               out.writeInt(this.positionX[i]);
               out.writeInt(this.positionY[i]);
               out.writeByte(this.velocityX[i]);
               out.writeByte(this.velocityY[i]);
               out.writeInt(this.timer[i]);
               out.writeByte(this.state[i]);
               out.writeChar(this.itemType[i]);
               out.writeByte(this.frame[i]);
            }
         }
      } catch (Throwable e) {
      }
   }

   /**
    * positionX is cleared through clearInts, then records fill slots 0 to count-1 in order, which
    * packs saved items to the front. Any exception, including a count above 100 that overruns the
    * arrays, stops loading silently and keeps the slots already filled.
    */
   public final void load(DataInputStream in) {
      MainGameCanvas.clearInts(this.positionX);

      try {
         int count = in.readInt();
         for (int i = 0; i < count; i++) {
            this.positionX[i] = in.readInt();
            this.positionY[i] = in.readInt();
            this.velocityX[i] = in.readByte();
            this.velocityY[i] = in.readByte();
            this.timer[i] = in.readInt();
            this.state[i] = in.readByte();
            this.itemType[i] = in.readChar();
            this.frame[i] = in.readByte();
            this.loadImage(i);
         }
      } catch (Throwable e) {
      }
   }

   /**
    * Each spark gets 5 * randomOffset(3) per axis. Its direction sign is -1 whenever that speed is
    * zero or negative.
    */
   private static void spawnSparks(int x, int y, int color, int count) {
      while(true) {
         if (--count < 0) {
            return;
         }

         int speedX = 5 * MathUtil.randomOffset(3);
         int speedY = 5 * MathUtil.randomOffset(3);
         int dirX = speedX > 0 ? 1 : -1;
         int dirY = speedY > 0 ? 1 : -1;
         MainGameCanvas.gameWorld.spawnSpark(x, y, speedX, speedY, dirX, dirY, 1 + MathUtil.random(2), color, false);
      }
   }

   /**
    * Returns true when the item is consumed. Bomb types 140 to 143 use variant itemId - 140 at
    * screen coordinates (world minus camera). Heal and energy items are refused at full health
    * (20) or full energy (10), and energy also at a negative value. For those types pickupValue
    * and applyItemEffect both give 0, so a refused item stays on the ground.
    */
   private boolean tryPickup(int itemId, int idx) {
      if (itemId >= 140 && itemId <= 143) {
         MainGameCanvas.gameWorld.spawnBomb(0, itemId - 140, this.positionX[idx] - MainGameCanvas.gameWorld.cameraX, this.positionY[idx] - MainGameCanvas.gameWorld.cameraY, 50, 10);
         this.positionX[idx] = -1979;
         MainGameCanvas.soundManager.playTone(1, 2, 2);
         return true;
      }
      if (itemId == 136 || itemId == 137) {
         int v = itemId == 136 ? 7 : 20;
         if (MainGameCanvas.gameWorld.player.health == 20) return false;
         MainGameCanvas.gameWorld.player.addHealth(v);
         MainGameCanvas.gameWorld.spawnSpriteBurst(this.positionX[idx], this.positionY[idx], 15983453, 10, GameAssets.sprites[205], false);
         this.positionX[idx] = -1979;
         MainGameCanvas.soundManager.playTone(1, 2, 2);
         return true;
      }
      if (itemId == 138 || itemId == 139) {
         if (MainGameCanvas.gameWorld.player.energy < 0) return false;
         int v = itemId == 138 ? 5 : 10;
         if (MainGameCanvas.gameWorld.player.energy == 10) return false;
         MainGameCanvas.gameWorld.player.addEnergy(v);
         MainGameCanvas.gameWorld.spawnSpriteBurst(this.positionX[idx], this.positionY[idx], 15983453, 10, GameAssets.sprites[205], false);
         this.positionX[idx] = -1979;
         MainGameCanvas.soundManager.playTone(1, 2, 2);
         return true;
      }
      return false;
   }

   /**
    * Coin values. Types 134 and 135 also raise the player's bonus by 3 or 1, so this should be
    * called only when the item is about to be removed.
    */
   private static int pickupValue(int itemId) {
      switch (itemId) {
         case 131:
            return 200;
         case 132:
            return 50;
         case 133:
            return 100;
         case 134:
         case 135:
            int bonus = itemId == 134 ? 20 : 5;
            MainGameCanvas.gameWorld.player.bonus += itemId == 134 ? 3 : 1;
            return bonus;
         default:
            return 0;
      }
   }

   /**
    * Every branch returns 0. Each effect frees its own slot through removeItem, which passes 0 or
    * 100 coins.
    */
   private int applyItemEffect(int itemId, int idx) {
      if (itemId == 163) {
         MainGameCanvas.gameWorld.spawnBomb(1, 500, this.positionX[idx] - MainGameCanvas.gameWorld.cameraX, this.positionY[idx] - MainGameCanvas.gameWorld.cameraY, 50, 10);
         this.removeItem(itemId, 0, idx);
         // itemType is still readable here, because freeing a slot only overwrites positionX.
         MainGameCanvas.gameWorld.showPopup(TextUtils.getString("38"), this.itemType[idx]);
         MainGameCanvas.gameWorld.player.energy = 10;
         MainGameCanvas.gameWorld.dirtyFlag = true;
         return 0;
      }
      if (itemId == 165) {
         MainGameCanvas.gameWorld.spawnBomb(2, 1, this.positionX[idx] - MainGameCanvas.gameWorld.cameraX, this.positionY[idx] - MainGameCanvas.gameWorld.cameraY, 50, 10);
         this.removeItem(itemId, 100, idx);
         MainGameCanvas.gameWorld.player.invulnTimer = 40;
         return 0;
      }
      // Any type from 144 up that is not handled above counts as a treasure, worth a 1000 bomb
      // effect and a popup whose text depends on the type.
      if (itemId >= 144) {
         ++MainGameCanvas.gameWorld.player.treasuresFound;
         MainGameCanvas.gameWorld.spawnBomb(1, 1000, this.positionX[idx] - MainGameCanvas.gameWorld.cameraX, this.positionY[idx] - MainGameCanvas.gameWorld.cameraY, 50, 10);
         this.removeItem(itemId, 0, idx);
         String message = TextUtils.getString("39");
         if (itemId == 147) {
            message = TextUtils.getString("36");
         } else if (itemId == 151) {
            message = TextUtils.getString("37");
         } else if (itemId == 163) {
            message = TextUtils.getString("38");
         }

         MainGameCanvas.gameWorld.showPopup(message, itemId);
      }
      return 0;
   }

   /**
    * Awards the points as coins, raises slotLevels for types below 8, plays the burst and the
    * tone, then frees the slot.
    */
   private void removeItem(int itemId, int points, int idx) {
      MainGameCanvas.gameWorld.player.addCoins(points);
      if (itemId < 8) {
         ++MainGameCanvas.gameWorld.player.slotLevels[itemId];
      }

      MainGameCanvas.gameWorld.spawnSpriteBurst(this.positionX[idx], this.positionY[idx], 15983453, 10, GameAssets.sprites[205], false);
      this.positionX[idx] = -1979;
      MainGameCanvas.soundManager.playTone(1, 2, 2);
   }

   /**
    * Walks the slots from 99 down. Collecting any item returns at once, so at most one item is
    * collected per tick, and lower slots miss that tick's movement.
    */
   public final void update() {
      if (MainGameCanvas.screenState != 6 && MainGameCanvas.screenState != 22) {
         return;
      }

      int i = this.positionX.length;

      while (true) {
         if (--i < 0) {
            return;
         }

         if (this.positionX[i] != -1979) {
            if (this.timer[i] != -1979) {
               this.timer[i]--;
               if (this.timer[i] <= 0) {
                  this.positionX[i] = -1979;
                  continue;
               }
            }

            if (this.state[i] == 1) {
               // Falling: move with gravity until landing on a solid or platform tile
               int nextX = this.positionX[i] + this.velocityX[i];
               int nextY = this.positionY[i] + this.velocityY[i];
               byte tileAtNextX = MainGameCanvas.gameWorld.tileAt(nextX / 16, this.positionY[i] / 16);
               byte tileAtNextY = MainGameCanvas.gameWorld.tileAt(this.positionX[i] / 16, nextY / 16);
               if ((tileAtNextY != 1 || this.velocityY[i] <= 0) &&
                   (tileAtNextY != 2 || nextY % 16 > 4 || this.velocityY[i] <= 0)) {
                  // Gravity adds 1 per tick up to a fall speed of 7.
                  if (this.velocityY[i] < 7) {
                     ++this.velocityY[i];
                  }

                  this.positionY[i] = nextY;
                  if (tileAtNextX == 1) {
                     this.velocityX[i] = 0;
                  } else {
                     this.positionX[i] = nextX;
                     // Keeps the item at least its own width from the left world edge.
                     if (this.positionX[i] < this.width[i]) {
                        this.positionX[i] = this.width[i];
                     }

                     // Sparks are emitted only on ticks when the horizontal move succeeds.
                     spawnSparks(nextX, nextY, 15973731, 3);
                  }
               } else if (nextY < 0) {
                  // A blocked downward move while above the top of the world (nextY below 0)
                  // bounces the item instead of landing it.
                  this.velocityY[i] = (byte)(-this.velocityY[i]);
               } else {
                  this.state[i] = 0;
               }
            } else if (this.visible[i]) {
               if (this.frame[i] < 6) {
                  ++this.frame[i];
               } else {
                  this.frame[i] = -6;
               }

               // The player's tileY must be at or below the item's y, by no more than boundHeight.
               // For example, an item at 100 and a player at 120 with boundHeight 24 gives dy 20,
               // which is within reach.
               int dy = MainGameCanvas.gameWorld.player.tileY - this.positionY[i];
               if (MainGameCanvas.gameWorld.player.health > 0 && dy >= 0 && dy <= MainGameCanvas.gameWorld.player.boundHeight) {
                  int dx = Math.abs(this.positionX[i] - MainGameCanvas.gameWorld.player.tileX);
                  // The horizontal reach is the item's own image width, measured from its centre.
                  if (dx <= this.width[i]) {
                     int type = this.itemType[i];
                     if (this.tryPickup(type, i)) {
                        return;
                     }

                     int points = pickupValue(type);
                     if (points > 0) {
                        this.removeItem(type, points, i);
                        return;
                     }

                     points = this.applyItemEffect(type, i);
                     if (points > 0) {
                        this.removeItem(type, points, i);
                        return;
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * visible is cleared for every occupied slot and set again only when the item is drawn.
    */
   public final void render(Graphics g) {
      int i = 100;

      while (true) {
         if (--i < 0) {
            return;
         }

         if (this.positionX[i] != -1979) {
            this.visible[i] = false;
            int timeLeft = this.timer[i];
            // Blink during the last 20 ticks before expiring
            if (timeLeft == -1979 || timeLeft >= 20 || timeLeft % 2 != 1) {
               int bob = Math.abs(this.frame[i]);
               int offsetY = bob / 2;
               int drawX = this.positionX[i];
               int drawY = this.positionY[i] + offsetY;
               // The on-screen test uses world coordinates; the camera is subtracted and the HUD
               // offset added only for drawing.
               if (MainGameCanvas.isOnScreen(drawX, drawY, this.width[i], this.height[i])) {
                  this.visible[i] = true;
                  drawX -= MainGameCanvas.gameWorld.cameraX;
                  drawY -= MainGameCanvas.gameWorld.cameraY;
                  drawY += MainGameCanvas.gameWorld.hudOffsetY;
                  g.drawImage(this.images[i], drawX, drawY, Graphics.HCENTER | Graphics.VCENTER);
               }
            }
         }
      }
   }
}
