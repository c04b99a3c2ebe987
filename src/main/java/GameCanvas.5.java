import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas {

   private static int[] codeTable = new int[]{42994, 68150, 31922, 31084, 30716, 8897, 22170, 48826, 50190, 9425, 71647, 39492, 45767, 9424, 57609, 66116, 50448, 31592};
   private static int[] altTable = new int[]{5918, 6851, 6803, 6833, 6493, 6261};
   private int screenState;
   private int cameraX2;
   private int cameraY2;
   private int lapCount;
   private byte[] animFrames;
   private int stepX;
   private int stepY;
   private int[] cellTypes;
   private int current;
   private byte[] frameData;
   private byte[][] frameOffsets;
   private MIDlet midlet;

   private final boolean hasClearLine(int fromX, int fromY, int toX, int toY) {
      int dx = toX - fromX;
      int dy = toY - fromY;
      int distance = approxHypot(dx, dy);
      boolean startInZone = 17 == this.tileAt(fromX, fromY);

      // Samples every 1024 units (four cells at 256 units per cell) and stops before the endpoint,
      // which is tested separately below. A thin wall lying between two samples can be missed.
      for(int travelled = 1024; travelled < distance; travelled += 1024) {
         // The position along the line as a fraction out of 256. For example, travelled 1024 over
         // a distance of 4096 gives 64, a quarter of the way.
         int fraction = (travelled << 8) / distance;
         int tile;
         // Tiles 13 and 14 block the line, and so does crossing into or out of a tile-17 zone in
         // either direction.
         if ((tile = this.tileAt(fromX + (dx * fraction >> 8), fromY + (dy * fraction >> 8))) == 14 || tile == 13 || startInZone != (17 == tile)) {
            return false;
         }
      }

      // Both ends must be on the same side of the tile-17 zone boundary.
      if (startInZone == (17 == this.tileAt(toX, toY))) {
         return true;
      } else {
         return false;
      }
   }

   // Tries the axis-aligned parts of the step first, then the step turned 45 degrees either way.
   private final void chooseStep(int x, int y, int dx, int dy) {
      int fromTile = this.tileAt(x, y);
      if (dx != 0 && dy != 0) {
         if (isPassable(fromTile, this.tileAt(x + dx, y))) {
            this.stepX = dx;
            this.stepY = 0;
            return;
         }

         if (isPassable(fromTile, this.tileAt(x, y + dy))) {
            this.stepX = 0;
            this.stepY = dy;
            return;
         }
      }

      int length = approxHypot(dx, dy);
      if (length == 0) {
         this.stepX = 0;
         this.stepY = 0;
      } else {
         // Rotates the step by 45 degrees. The result is about 1.41 times longer, so scale shrinks
         // it back to the original length.
         int turnedX = -dy + dx;
         int turnedY = dx + dy;
         // Worked example with dx=256, dy=0: the turned vector is (256,256) with hypot about 362,
         // so scale is 65536/362 = 181 and the candidate step is (181,181).
         int scale = (length << 8) / approxHypot(turnedX, turnedY);
         int candidateX = turnedX * scale >> 8;
         int candidateY = turnedY * scale >> 8;
         if (isPassable(fromTile, this.tileAt(x + candidateX, y + candidateY))) {
            this.stepX = candidateX;
            this.stepY = candidateY;
         } else {
            // Same rotation in the other direction.
            turnedX = dy + dx;
            turnedY = -dx + dy;
            scale = (length << 8) / approxHypot(turnedX, turnedY);
            candidateX = turnedX * scale >> 8;
            candidateY = turnedY * scale >> 8;
            if (isPassable(fromTile, this.tileAt(x + candidateX, y + candidateY))) {
               this.stepX = candidateX;
               this.stepY = candidateY;
            } else {
               // If every option is blocked, the step is zero and the mover stays put.
               this.stepX = 0;
               this.stepY = 0;
            }
         }
      }
   }

   private static boolean isPassable(int fromTile, int toTile) {
      boolean passable = false;
      // Tiles 13 to 16 are never entered. Tile 17 can only be entered from 17, and from 17 the
      // target tile must be above 4.
      if (toTile != 14 && toTile != 13 && toTile != 15 && toTile != 16 && (fromTile == 17 || toTile != 17) && (fromTile != 17 || toTile > 4)) {
         passable = true;
      }

      return passable;
   }

   private int currentFrame(int base) {
      byte frameIndex = this.frameData[this.cellTypes[base + 26] + this.cellTypes[base + 27] + 1];
      int set = this.cellTypes[base + 32];
      // Each set stores pairs indexed by frame, and this reads the second value of the pair.
      return this.frameOffsets[set][(frameIndex << 1) + 1];
   }

   private final int scanUp(int x, int y) {
      int cellX = x >> 8;
      int cellY = y >> 8;
      int blockX = cellX / 16;
      int localX = cellX % 16;
      int row = cellY;
      int blockY = cellY / 16;
      int localY = cellY % 16;

      while(13 == this.cellAt(blockX, blockY, localX, localY)) {
         --row;
         --localY;
         if (localY < 0) {
            localY = 15;
            --blockY;
         }
      }

      int top = row;
      // The offset from y up to the top edge of the run of tile-13 cells, in fixed-point units of
      // 256 per cell.
      return y - (top << 8);
   }

   private final int scanDown(int x, int y) {
      int cellX = x >> 8;
      int cellY = y >> 8;
      int blockX = cellX / 16;
      int localX = cellX % 16;
      int row = cellY;
      int blockY = cellY / 16;
      int localY = cellY % 16;

      while(13 == this.cellAt(blockX, blockY, localX, localY)) {
         ++row;
         ++localY;
         if (localY >= 16) {
            localY = 0;
            ++blockY;
         }
      }

      int bottom = row;
      // The offset from y down to the cell just past the run of tile-13 cells.
      return (bottom << 8) - y;
   }

   /**
    * Walks down at most height>>8 cells. It returns the full span of the first tile-13 run found,
    * or -1 if tile 14 or the limit comes first.
    */
   private int scanRay(int x, int y, int height) {
      int cellX = x >> 8;
      int cellY = y >> 8;
      int lastRow = cellY + (height >> 8);
      int blockX = cellX / 16;
      int localX = cellX % 16;
      int row = cellY;
      int blockY = cellY / 16;
      int localY = cellY % 16;

      while(row <= lastRow) {
         int cell;
         if ((cell = this.cellAt(blockX, blockY, localX, localY)) == 13) {
            int rowY = row << 8;
            return this.scanUp(x, rowY) + this.scanDown(x, rowY);
         }

         if (cell == 14) {
            return -1;
         }

         ++row;
         ++localY;
         if (localY >= 16) {
            localY = 0;
            ++blockY;
         }
      }

      return -1;
   }

   private final void setPosition(int x, int y, boolean updateAngle) {
      if (updateAngle) {
         this.cellTypes[this.current + 11] = atan2Approx(x - this.cellTypes[this.current + 3], y - this.cellTypes[this.current + 4]);
      }

      this.cellTypes[this.current + 8] = x;
      this.cellTypes[this.current + 9] = y;
   }

   private final void setPositionAt(int base, int x, int y, boolean updateAngle) {
      this.cellTypes[base + 11] = atan2Approx(x - this.cellTypes[base + 3], y - this.cellTypes[base + 4]);
      this.cellTypes[base + 8] = x;
      this.cellTypes[base + 9] = y;
   }

   /**
    * Angles run from 0 to 255 around a full turn. For example, a difference of 250 with limit 10
    * counts as within, since 256-250 = 6.
    */
   private static boolean withinArc(int difference, int limit) {
      boolean within = true;
      if (difference > limit && 256 - difference > limit) {
         within = false;
      }

      return within;
   }

   private final void stepTowardTarget(boolean chooseDirection) {
      int angle = this.cellTypes[this.current + 10];
      int target = this.cellTypes[this.current + 11];
      if (angle != target) {
         int turnRate = 0;
         switch(this.cellTypes[this.current]) {
         case 1:
            turnRate = 32;
            break;
         case 3:
            turnRate = 16;
            break;
         case 21:
            turnRate = 6;
            break;
         case 25:
            turnRate = 16;
            break;
         case 27:
            turnRate = 10;
            break;
         case 30:
         case 45:
         case 46:
            turnRate = 10;
            break;
         case 40:
            turnRate = 8;
         }

         int rate = turnRate;
         int direction = this.cellTypes[this.current + 12];
         int difference;
         // Snaps to the target once it is within one turn step, so the angle cannot overshoot and
         // oscillate.
         if (withinArc(difference = angle - target & 255, rate)) {
            this.cellTypes[this.current + 10] = target;
         } else {
            if (chooseDirection) {
               // Below 128 the angle is ahead of the target, so it turns down. At exactly 128 the
               // previous direction is kept.
               if (difference < 128) {
                  direction = 0;
               } else if (128 < difference) {
                  direction = 1;
               }
            }

            if (direction == 1) {
               this.cellTypes[this.current + 10] = angle + rate & 255;
            } else {
               this.cellTypes[this.current + 10] = angle - rate & 255;
            }
         }

         // The direction is stored so that calls with chooseDirection false keep turning the same
         // way.
         this.cellTypes[this.current + 12] = direction;
      }
   }
}
