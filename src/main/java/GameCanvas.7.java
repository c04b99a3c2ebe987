import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {
    /* class-level state */
    private static int[] levelTable = {42994, 68150, 31922, 31084, 30716, 8897, 22170, 48826, 50190, 9425, 71647,
            39492, 45767, 9424, 57609, 66116, 50448, 31592};
    private static int[] bonusTable = {5918, 6851, 6803, 6833, 6493, 6261};
    private int fadeLevel;
    private int currentCount;
    private int activeIndex;
    private int elapsedTicks;
    private int cameraX;
    private int cameraY;
    private int cameraZoom;
    private int cameraX3;
    private int cameraY3;
    private int cameraZoom2;
    private int hitCount;
    private int energy;
    private int bombCount;
    private int lapTime;
    private int bestTime;
    private int cursorX;
    private int cursorY;
    private int cursorY2;
    private int targetY;
    private int selectedIndex;
    private int distanceSeen;
    private int scrollX;
    private int scrollY;
    private byte[] animFrames;
    private int currentStage;
    private int mapWidth;
    private int countA;
    private int countB;
    private boolean gameOver;
    private boolean fadeFinished;
    private boolean cutsceneActive;
    private boolean falling;
    private int[] boardCells;
    private int[] cellTypes;
    private int current;
    private int attemptCount;
    private int menuX;
    private int inputMask;
    private int distanceNear;
    private int distanceMid;
    private int animFrame2;
    private int animSpeed;
    private int attackerSlot;
    private int attackRadius;
    private int playerEntity;
    private int cursorRow;
    private int heading;
    private boolean hasLeftArrow;
    private boolean hasRightArrow;
    private int lastSector;
    private int healthUnits;
    private int fireCooldown;
    private int idleTicks;
    private int comboTimer;
    private int animTick;
    private int blinkFrame;
    private boolean changed;
    private boolean dirty;
    private int lockedTarget;
    private int lastTile;
    private int currentEntity;
    private int[] enemyTypes;
    private byte[] frameData;
    private byte[][] frameOffsets;
    private Graphics bufferGraphics;
    private int nextState;
    private int keysDown;
    private int keysPressed;
    private InputStream resourceStream;
    private final byte[][] frameData2 = new byte[19][];
    private byte[] levelData;
    private Image backImage;
    private Image backgroundImage;
    private Graphics bufferGraphics2;
    private Image backgroundImage2;
    private Image[][] spriteFrames;
    private final byte[] saveData = new byte[40];

    /**
     * Runs one tick for the entity whose record starts at index entity in cellTypes, then applies
     * physics for moving types and advances its frame; records are 33 ints wide, so entity must be
     * a record offset, not an index.
     */
    private final void updateEntity(int entity) {
        // Helpers such as setState, setAnim and clearFlags act on this.current, so it must be set
        // before any of them run; branches that switch it to another record switch it back to
        // cursorRow afterwards.
        this.current = entity;
        int entityType = this.cellTypes[this.current];
        int frameDelay;
        // advance the animation frame once the delay has elapsed
        if ((frameDelay = this.cellTypes[this.current + 28]) >= 0) {
            int frameTick;
            if ((frameTick = this.cellTypes[this.current + 29]) == frameDelay) {
                // The frame count is the first byte of the animation block whose start is stored
                // at +25, so +27 wraps to 0 after reaching count minus 1.
                byte frameCount = this.frameData[this.cellTypes[this.current + 25]];
                if (this.cellTypes[this.current + 27] == frameCount - 1) {
                    this.cellTypes[this.current + 27] = 0;
                } else {
                    ++this.cellTypes[this.current + 27];
                }
                frameTick = 0;
            } else {
                ++frameTick;
            }

            this.cellTypes[this.current + 29] = frameTick;
        }

        update:
        switch (entityType) {
            case 1: {
                if (0 != this.cellTypes[this.current + 22]) {
                    --this.cellTypes[this.current + 22];
                }

                if (0 <= this.fireCooldown) {
                    --this.fireCooldown;
                }

                if (0 == this.animTick) {
                    if (this.hasFlag(this.cursorRow, 8192)) {
                        this.clearFlags(8192);
                        this.resumeMusic();
                    }
                } else {
                    --this.animTick;
                }

                if (0 != this.comboTimer) {
                    --this.comboTimer;
                }

                if (0 <= this.blinkFrame) {
                    // The blink runs frames 0 to 5 and then parks at -1, which means off; setting
                    // it to 0 restarts it.
                    if (6 == this.blinkFrame + 1) {
                        this.blinkFrame = -1;
                    } else {
                        ++this.blinkFrame;
                    }
                }

                if (!this.cutsceneActive && !this.changed) {
                    int targetHeading;
                    // The heading spans 0 to 65535 in three equal bands split at 21845 and 43690;
                    // the sector at lastSector picks which arrows are shown and the resting
                    // heading that the camera drifts back to.
                    switch (this.lastSector) {
                        case 0:
                            this.hasLeftArrow = true;
                            this.hasRightArrow = this.heading < 21845;
                            targetHeading = 0;
                            break;
                        case 1:
                            this.hasLeftArrow = true;
                            this.hasRightArrow = this.heading < 43690;
                            if (this.heading < 21845) {
                                targetHeading = 0;
                                break;
                            }
                            targetHeading = 32767;
                            break;
                        case 2:
                            this.hasLeftArrow = 21845 < this.heading;
                            this.hasRightArrow = this.heading < 43690;
                            targetHeading = 32767;
                            break;
                        case 3:
                            this.hasLeftArrow = 21845 < this.heading;
                            this.hasRightArrow = true;
                            if (43690 < this.heading) {
                                targetHeading = 65535;
                                break;
                            }
                            targetHeading = 32767;
                            break;
                        default:
                            this.hasLeftArrow = 43690 < this.heading;
                            this.hasRightArrow = true;
                            targetHeading = 65535;
                            break;
                    }

                    // A left or right press jumps the heading a whole band at once; stage 1 locks
                    // the heading, and a missing arrow blocks the jump.
                    if (0 != (this.keysPressed & 1024)) {
                        if (this.currentStage != 1 && this.hasLeftArrow) {
                            if (this.heading < 43690) {
                                this.heading = 0;
                            } else {
                                this.heading = 32767;
                            }
                        }
                    } else if (0 != (this.keysPressed & 2048)) {
                        if (this.currentStage != 1 && this.hasRightArrow) {
                            if (this.heading < 21845) {
                                this.heading = 32767;
                            } else {
                                this.heading = 65535;
                            }
                        }
                    } else if (targetHeading < this.heading) {
                        // With no press the heading eases toward the target by 125 per tick, so
                        // crossing a full band of 21845 takes about 175 ticks.
                        this.heading = max(targetHeading, this.heading - 125);
                    } else {
                        this.heading = min(targetHeading, this.heading + 125);
                    }

                    int sector;
                    if (this.heading < 21845) {
                        sector = 0;
                    } else if (43690 < this.heading) {
                        sector = 2;
                    } else {
                        sector = 1;
                    }

                    // The band index is compared with +31, and enterState runs only when the band
                    // changes, which also restarts the blink.
                    if (sector != this.cellTypes[this.current + 31]) {
                        this.enterState(sector);
                        byte frame = this.frameData[this.cellTypes[this.cursorRow + 26] + this.cellTypes[this.cursorRow + 27] + 1];
                        Image image = this.spriteFrames[this.cellTypes[this.cursorRow + 31]][frame];
                        // These size queries leave their results unused; removing them changes
                        // nothing in the state kept here.
                        image.getWidth();
                        image.getHeight();
                        this.blinkFrame = 0;
                    }

                    this.setTimer(3015);
                    // Each mask gathers several key codes for one direction; the facing at +11 is
                    // a 0-255 angle in steps of 32, so up with right gives 32 and down with left
                    // gives 160.
                    if (0 != (this.keysDown & 4110)) {
                        if (0 != (this.keysDown & 8338)) {
                            this.cellTypes[this.current + 11] = 96;
                        } else if (0 != (this.keysDown & 16968)) {
                            this.cellTypes[this.current + 11] = 32;
                        } else {
                            this.cellTypes[this.current + 11] = 64;
                        }
                    } else if (0 != (this.keysDown & 33664)) {
                        if (0 != (this.keysDown & 8338)) {
                            this.cellTypes[this.current + 11] = 160;
                        } else if (0 != (this.keysDown & 16968)) {
                            this.cellTypes[this.current + 11] = 224;
                        } else {
                            this.cellTypes[this.current + 11] = 192;
                        }
                    } else if (0 != (this.keysDown & 8338)) {
                        this.cellTypes[this.current + 11] = 128;
                    } else if (0 != (this.keysDown & 16968)) {
                        this.cellTypes[this.current + 11] = 0;
                    } else {
                        // With no direction held the timer drops back to 0, which stops the walk
                        // that setTimer(3015) began just above.
                        this.setTimer(0);
                    }
                }

                if (this.hasFlag(this.current, 512)) {
                    // Flag 1024 is cleared while the player stands on tile 15, or on tile 16 at
                    // height +5 equal to 0; on any other tile it is set.
                    if (this.lastTile == 15 || this.lastTile == 16 && this.cellTypes[this.current + 5] == 0) {
                        this.clearFlags(1024);
                    } else {
                        this.addFlags(1024);
                    }
                }

                switch (this.cellTypes[this.current + 1]) {
                    case 0:
                        // Fire acts only on the ground, where height +5 is 0; the comboTimer check
                        // on the state 4 branch blocks a new swing until the previous combo has
                        // ended.
                        if (!this.changed && 0 != (this.keysPressed & 65568) && this.cellTypes[this.current + 5] == 0) {
                            if (this.cellTypes[this.current + 31] == 1) {
                                this.setState(2);
                            } else if (this.comboTimer == 0) {
                                this.setState(4);
                            }
                        }
                        break update;
                    case 2:
                        if (this.cellTypes[this.current + 31] == 1) {
                            // The scan walks the linked entity list: the slot at enemyTypes[2*i+1]
                            // holds the next index, and -1 ends the list.
                            int other = this.currentEntity;
                            // Only targets closer than 16384 count, and each hit narrows the
                            // limit, so the nearest valid one ends up locked.
                            int nearest = 16384;
                            // lock onto the nearest visible target below the player
                            do {
                                int offset = other * 33;
                                int distance;
                                // A candidate must be a different moving entity with flag 192,
                                // lower than the player, and reachable in a clear straight line.
                                if (other != this.playerEntity && isMovingType1(this.cellTypes[offset]) && this.hasFlag(offset, 192)
                                        && this.cellTypes[this.current + 5] > this.cellTypes[offset + 5]
                                        && (distance = approxHypot(this.cellTypes[this.cursorRow + 3] - this.cellTypes[offset + 3],
                                        this.cellTypes[this.cursorRow + 4] - this.cellTypes[offset + 4])) < nearest
                                        && this.hasClearPath(this.cellTypes[this.current + 3], this.cellTypes[this.current + 4],
                                        this.cellTypes[offset + 3], this.cellTypes[offset + 4])) {
                                    nearest = distance;
                                    this.dirty = true;
                                    this.lockedTarget = other;
                                }
                            } while ((other = this.enemyTypes[(other << 1) + 1]) != -1);
                            // dirty is set here but never cleared in this method, so a lock from
                            // an earlier tick still lets fire begin an attack.
                            if (this.dirty && 0 != (this.keysPressed & 65568)) {
                                this.setState(4);
                                break update;
                            }
                        } else if (this.cellTypes[this.cursorRow + 31] == 2 && (this.keysPressed & 65568) != 0
                                && this.cellTypes[this.current + 17] < -1365) {
                            this.setAnim(1, -1);
                            this.cellTypes[this.current + 17] = 1024;
                            break update;
                        }

                        if (this.cellTypes[this.current + 17] <= 0) {
                            this.setAnim(0, -1);
                        }

                        // The entity drops back to idle at the end only after it has landed and is
                        // no longer rising; otherwise it stays in this state.
                        if (this.cellTypes[this.current + 5] == 0 && this.cellTypes[this.current + 17] <= 0) {
                            break;
                        }
                        break update;
                    case 4:
                        switch (this.cellTypes[this.current + 31]) {
                            case 0:
                                if (0 != (this.keysPressed & 65568)) {
                                    this.comboTimer = 1;
                                    this.setState(0);
                                    break;
                                }
                                ++this.idleTicks;
                                // If no fire press arrives within 24 ticks of state 4 in band 0,
                                // the entity moves to state 13.
                                if (this.idleTicks == 24) {
                                    this.setState(13);
                                }
                                break;
                            case 1:
                                if (this.cellTypes[this.current + 5] == 0) {
                                    int speed = this.cellTypes[this.current + 15];
                                    // On landing the speed is capped at the frame rate for the
                                    // entity's type, so landing never keeps extra speed.
                                    int maxSpeed = this.pickFrameRate(this.cellTypes[this.current]);
                                    if (speed > maxSpeed) {
                                        this.setSpeed(maxSpeed);
                                    }
                                    this.setState(0);
                                }
                                break;
                            case 2: {
                                ++this.idleTicks;
                                if (this.idleTicks == 10) {
                                    this.comboTimer = 1;
                                    this.setState(0);
                                    break;
                                }
                                int dirX = this.cosine(this.cellTypes[this.current + 10]);
                                int dirY = -this.sine(this.cellTypes[this.current + 10]);
                                // The threshold is the direction's length times cos(32), shifted
                                // right 8; dot(d, dir) >= |d| * threshold admits targets within
                                // about 32 angle units of the facing.
                                int threshold = approxHypot(dirX, dirY) * this.cosine(32) >> 8;
                                int other = this.currentEntity;
                                // hit everything within range inside the swing cone
                                do {
                                    int offset = other * 33;
                                    // Only entities with flag 192 and height under 4096 can be
                                    // hit: moving ones take event 12, and type 29 is switched to
                                    // frame 1.
                                    if (other != this.playerEntity && this.hasFlag(offset, 192) && this.cellTypes[offset + 5] < 4096
                                            && (isMovingType1(this.cellTypes[offset]) || this.cellTypes[offset] == 29)) {
                                        int dx = this.cellTypes[offset + 3] - this.cellTypes[this.cursorRow + 3];
                                        int dy = this.cellTypes[offset + 4] - this.cellTypes[this.cursorRow + 4];
                                        int distance;
                                        if ((distance = approxHypot(dx, dy)) < 16384 && dx * dirX + dy * dirY >= distance * threshold) {
                                            if (isMovingType1(this.cellTypes[offset])) {
                                                this.dispatch(offset, 12);
                                            } else {
                                                // setAnim acts on this.current, so the target record
                                                // is selected for the call and cursorRow is restored
                                                // right after.
                                                this.current = offset;
                                                if (this.cellTypes[this.current + 24] != 1) {
                                                    this.setAnim(1, 1);
                                                }
                                                this.current = this.cursorRow;
                                            }
                                        }
                                    }
                                } while ((other = this.enemyTypes[(other << 1) + 1]) != -1);
                                this.current = this.cursorRow;
                                break;
                            }
                            default:
                                break;
                        }
                        break update;
                    case 9:
                        if (this.cellTypes[this.current + 22] == 0) {
                            // When the counter at +22 runs out, animTick is loaded with 12; that
                            // later lets flag 8192 clear and the music resume.
                            this.animTick = 12;
                            break;
                        }
                        break update;
                    case 11:
                        if (this.isLastFrame()) {
                            if (this.cutsceneActive) {
                                if (!this.falling) {
                                    this.clearFlags(1792);
                                    // On stage 0, mapWidth wraps to (stage+1) mod 18; since the
                                    // stage is 0 here, this always gives 1.
                                    if (this.currentStage == 0) {
                                        this.mapWidth = (this.currentStage + 1) % 18;
                                        this.nextState = 5;
                                    } else {
                                        this.falling = true;
                                        this.playMidi(3, false);
                                        if (17 != this.currentStage) {
                                            // Per-stage best counts are kept as the maximum in
                                            // their save slot; stage 17 never writes them.
                                            int slot = slotOffset(this.currentStage);
                                            this.saveData[slot + 1] = (byte) max(this.saveData[slot + 1], this.countA);
                                            this.saveData[slot + 2] = (byte) max(this.saveData[slot + 2], this.countB);
                                        }
                                    }

                                    if (17 != this.currentStage) {
                                        // saveData[2] keeps the highest stage reached plus one and
                                        // never goes down.
                                        this.saveData[2] = (byte) max(this.saveData[2], this.currentStage + 1);
                                        this.saveGame();
                                    }
                                }
                                break update;
                            }
                            this.finishLevel();
                            break update;
                        }
                        if (!this.cutsceneActive && 1 == this.cellTypes[this.current + 27]) {
                            int effect = 5;
                            this.vibrate(effect, false);
                        }
                        break update;
                    case 13:
                        if (this.cellTypes[this.current + 22] != 0) {
                            if ((this.cellTypes[this.current + 22] & 1) != 0) {
                                // While the counter at +22 runs, odd ticks turn the facing 32
                                // units past +10, mod 256, and this makes the hit flicker.
                                this.cellTypes[this.current + 11] = this.cellTypes[this.current + 10] + 32 & 255;
                            }
                            break update;
                        }
                        break;
                    case 14:
                        if (this.isLastFrame()) {
                            // Clearing all flags with 65535 removes the entity, and setting
                            // gameOver ends play.
                            this.clearFlags(65535);
                            this.gameOver = true;
                            this.fadeFinished = true;
                        }
                        break update;
                    case 15: {
                        this.drawBackdrop(this.cellTypes[this.current + 8], this.cellTypes[this.current + 9], true);
                        this.setSpeed(9216);
                        int distance;
                        // The entity moves toward (+8, +9) at speed 9216; once within one step it
                        // snaps onto the point and stops, so it never overshoots.
                        if ((distance = approxHypot(this.cellTypes[this.current + 8] - this.cellTypes[this.current + 3],
                                this.cellTypes[this.current + 9] - this.cellTypes[this.current + 4])) <= 9216) {
                            this.completeStep();
                            this.setSpeed(0);
                            this.cellTypes[this.current + 3] = this.cellTypes[this.current + 8];
                            this.cellTypes[this.current + 4] = this.cellTypes[this.current + 9];
                            this.cellTypes[this.current + 5] = 0;
                            this.cellTypes[this.current + 17] = 0;
                            break;
                        }
                        break update;
                    }
                    case 17:
                        if (this.isLastFrame()) {
                            this.finishLevel();
                        }
                        break update;
                    default:
                        break;
                }

                this.setState(0);
                break;
            }
            case 3: {
                switch (this.cellTypes[this.current + 1]) {
                    case 0:
                        // The enemy reacts only when the player is within 24576 and in clear line
                        // of sight; canAct must be false.
                        if (!this.canAct() && approxHypot(this.cellTypes[this.cursorRow + 3] - this.cellTypes[this.current + 3],
                                this.cellTypes[this.cursorRow + 4] - this.cellTypes[this.current + 4]) < 24576
                                && this.hasClearPath(this.cellTypes[this.current + 3], this.cellTypes[this.current + 4],
                                this.cellTypes[this.cursorRow + 3], this.cellTypes[this.cursorRow + 4])) {
                            this.applyStateD(3);
                        }
                        break update;
                    case 1:
                        if (!this.canAct() && approxHypot(this.cellTypes[this.cursorRow + 3] - this.cellTypes[this.current + 3],
                                this.cellTypes[this.cursorRow + 4] - this.cellTypes[this.current + 4]) < 24576
                                && this.hasClearPath(this.cellTypes[this.current + 3], this.cellTypes[this.current + 4],
                                this.cellTypes[this.cursorRow + 3], this.cellTypes[this.cursorRow + 4])) {
                            this.drawBackdrop(this.cellTypes[this.cursorRow + 3], this.cellTypes[this.cursorRow + 4], true);
                            this.setTimer(2133);
                            break update;
                        }
                        this.applyStateD(5);
                        break update;
                    case 3:
                        if (this.isLastFrame()) {
                            this.applyStateD(1);
                        }
                        break update;
                    case 5:
                        if (this.isLastFrame()) {
                            break;
                        }
                        break update;
                    case 12:
                    case 14:
                        if (this.isLastFrame()) {
                            this.clearFlags(65535);
                        }
                        break update;
                    default:
                        break;
                }

                this.applyStateD(0);
                break;
            }
            case 9: {
                if (this.isAtFrame(0)) {
                    this.resetFrame(-1);
                }
                break;
            }
            case 10:
            case 35: {
                switch (this.cellTypes[this.current + 1]) {
                    case 0:
                        if (approxHypot(this.cellTypes[this.cursorRow + 3] - this.cellTypes[this.current + 3],
                                this.cellTypes[this.cursorRow + 4] - this.cellTypes[this.current + 4]) <= 28672) {
                            // A player within 28672 sets the mode to 16 and restarts the frame;
                            // the mode goes back to 0 after the last frame.
                            this.cellTypes[this.current + 1] = 16;
                            this.resetFrame(1);
                        }
                        break;
                    case 16:
                        if (this.isLastFrame()) {
                            this.resetFrame(-1);
                        }
                        break;
                    default:
                        this.cellTypes[this.current + 1] = 0;
                        break;
                }
                break;
            }
            case 21: {
                if (this.cellTypes[this.current + 22] > 0) {
                    --this.cellTypes[this.current + 22];
                }

                switch (this.cellTypes[this.current + 1]) {
                    case 0:
                    case 1: {
                        int target;
                        // findTarget gives a negative value for no target, and in that case the
                        // state stays as it is.
                        if ((target = this.findTarget(20480, 12288, 32)) >= 0) {
                            this.applyStateB(target);
                            if (target == 1) {
                                if (this.isAtFrame(0)) {
                                    this.resetFrame(2);
                                    this.setSpeed(0);
                                } else if (this.isAtFrame(1)) {
                                    this.resetFrame(4);
                                    this.setSpeed(1152);
                                    this.cellTypes[this.current + 17] = 2304;
                                }
                            }
                        }
                        break update;
                    }
                    case 3:
                        if (this.steerToward(1, 1536)) {
                            this.applyStateB(4);
                        }
                        break update;
                    case 4: {
                        int posX = this.cellTypes[this.current + 3];
                        int posY = this.cellTypes[this.current + 4];
                        int prevX = this.cellTypes[this.current + 6];
                        int prevY = this.cellTypes[this.current + 7];
                        int velX = this.cellTypes[this.current + 13];
                        int velY = this.cellTypes[this.current + 14];
                        int speed = this.cellTypes[this.current + 15];
                        int toTargetX = this.cellTypes[this.current + 8] - this.cellTypes[this.current + 3];
                        int toTargetY = this.cellTypes[this.current + 9] - this.cellTypes[this.current + 4];
                        // Movement continues while the entity has speed, has moved since the last
                        // tick, and still heads toward its target, which shows as a positive dot
                        // product; otherwise it enters state 5.
                        if (speed != 0 && (posX != prevX || posY != prevY) && velX * toTargetX + velY * toTargetY > 0) {
                            break update;
                        }
                        this.applyStateB(5);
                        break update;
                    }
                    case 5:
                        if (this.isAtFrame(0)) {
                            break;
                        }
                        break update;
                    case 9:
                        if (this.isAtFrame(0)) {
                            if (this.cellTypes[this.current + 2] == 0) {
                                this.applyStateB(14);
                            } else {
                                this.applyStateB(0);
                            }
                        }
                        break update;
                    case 12:
                        // The hit state ends on its last frame unless the player is in band 2 at
                        // state 4 or 7; health +2 at 0 means death (14), otherwise recovery (13).
                        if (this.isLastFrame() && (this.cellTypes[this.cursorRow + 31] != 2
                                || this.cellTypes[this.cursorRow + 1] != 4 && this.cellTypes[this.cursorRow + 1] != 7)) {
                            if (this.cellTypes[this.current + 2] == 0) {
                                this.applyStateB(14);
                            } else {
                                this.applyStateB(13);
                            }
                        }
                        break update;
                    case 13:
                        if (this.cellTypes[this.current + 22] != 0) {
                            if ((this.cellTypes[this.current + 22] & 1) != 0) {
                                this.cellTypes[this.current + 11] = this.cellTypes[this.current + 10] + 32 & 255;
                            }
                            break update;
                        }
                        break;
                    case 14:
                        if (this.isLastFrame()) {
                            this.clearFlags(65535);
                        }
                        break update;
                    default:
                        break;
                }

                this.applyStateB(0);
                break;
            }
            case 22: {
                switch (this.cellTypes[this.current + 24]) {
                    case 0:
                        if (this.cellTypes[this.current + 28] == -1) {
                            if (this.terrainAt(this.cellTypes[this.current + 3], this.cellTypes[this.current + 4]) == 15) {
                                this.clearFlags(1024);
                            }
                            this.resetFrame(1);
                        }
                        break;
                    case 1:
                        if (this.isAtFrame(0)) {
                            this.clearFlags(65535);
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 23:
            case 24:
            case 26:
            case 28: {
                if (this.cellTypes[this.current + 22] > 0) {
                    --this.cellTypes[this.current + 22];
                    // As the counter at +22 falls from 10 to 0, the frame becomes (10-n)/2 mod 10:
                    // with n=4 that is 3, and with n=0 it is 5.
                    this.cellTypes[this.current + 27] = (10 - this.cellTypes[this.current + 22] >> 1) % 10;
                    break;
                }
                // Once the counter is spent, an entity with flag 16384 removes itself.
                if (this.hasFlag(this.current, 16384)) {
                    this.clearFlags(65535);
                }
                break;
            }
            case 25: {
                if (this.animFrame2 == this.current) {
                    if (this.cellTypes[this.current + 10] == this.cellTypes[this.current + 11]) {
                        byte choices;
                        // In the menu, a list of one choice or a fire press confirms; otherwise
                        // left and right wrap attackerSlot through 0 to choices-1.
                        if ((choices = this.animFrames[this.selectedIndex]) != 1 && (this.keysPressed & 65568) == 0) {
                            // attackRadius is used as the modulus here, so it must not be 0.
                            this.cellTypes[this.current + 22] = (this.cellTypes[this.current + 22] + 1) % this.attackRadius;
                            if ((this.keysPressed & 25306) != 0) {
                                if ((this.keysPressed & 16968) != 0) {
                                    --this.attackerSlot;
                                    if (this.attackerSlot < 0) {
                                        this.attackerSlot = choices - 1;
                                    }
                                    this.cellTypes[this.current + 12] = 0;
                                } else if ((this.keysPressed & 8338) != 0) {
                                    this.attackerSlot = (this.attackerSlot + 1) % choices;
                                    this.cellTypes[this.current + 12] = 1;
                                }
                                this.advanceSelection();
                            }
                            break;
                        }
                        // setState must act on the player record, so this.current is switched to
                        // it and then to the menu entity before animFrame2 is reset to -1.
                        this.current = this.cursorRow;
                        this.setState(15);
                        this.current = this.animFrame2;
                        this.animSpeed = this.animFrame2;
                        this.animFrame2 = -1;
                        break;
                    }
                    this.refreshMenu(false);
                }
                break;
            }
            case 27: {
                if (this.cellTypes[this.current + 22] > 0) {
                    --this.cellTypes[this.current + 22];
                }

                switch (this.cellTypes[this.current + 1]) {
                    case 0:
                    case 1: {
                        int target;
                        if ((target = this.findTarget(28672, 12288, 32)) >= 0) {
                            this.applyStateC(target);
                            if (target == 1) {
                                this.setTimer(3015);
                            }
                        }
                        break update;
                    }
                    case 3:
                        this.drawBackdrop(this.cellTypes[this.cursorRow + 3], this.cellTypes[this.cursorRow + 4], true);
                        if (this.steerToward(0, 1536)) {
                            this.applyStateC(4);
                        }
                        break update;
                    case 4:
                        if (!this.canAct() && this.cellTypes[this.current + 22] != 0) {
                            this.drawBackdrop(this.cellTypes[this.cursorRow + 3], this.cellTypes[this.cursorRow + 4], true);
                            int distance;
                            // The chase gives up only on the last frame with the target more than
                            // 28672 away.
                            if (this.isLastFrame() && (distance = approxHypot(this.cellTypes[this.current + 8] - this.cellTypes[this.current + 3],
                                    this.cellTypes[this.current + 9] - this.cellTypes[this.current + 4])) > 28672) {
                                break;
                            }
                            this.setTimer(3015);
                            break update;
                        }
                        this.applyStateC(0);
                        break update;
                    case 9:
                        if (this.cellTypes[this.current + 22] == 0) {
                            if (this.cellTypes[this.current + 2] == 0) {
                                this.applyStateC(14);
                            } else {
                                this.applyStateC(0);
                            }
                        }
                        break update;
                    case 12:
                        if (this.isLastFrame() && (this.cellTypes[this.cursorRow + 31] != 2
                                || this.cellTypes[this.cursorRow + 1] != 4 && this.cellTypes[this.cursorRow + 1] != 7)) {
                            if (this.cellTypes[this.current + 2] == 0) {
                                this.applyStateC(14);
                            } else {
                                this.applyStateC(13);
                            }
                        }
                        break update;
                    case 13:
                        if (this.cellTypes[this.current + 22] != 0) {
                            if ((this.cellTypes[this.current + 22] & 1) != 0) {
                                this.cellTypes[this.current + 11] = this.cellTypes[this.current + 10] + 32 & 255;
                            }
                            break update;
                        }
                        break;
                    case 14:
                        if (this.isLastFrame()) {
                            this.clearFlags(65535);
                        }
                        break update;
                    default:
                        break;
                }

                this.applyStateC(0);
                break;
            }
            case 29: {
                switch (this.cellTypes[this.current + 24]) {
                    case 1:
                        if (this.isAtFrame(0)) {
                            this.clearFlags(34815);
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 30:
            case 45:
            case 46: {
                if (this.cellTypes[this.current + 22] > 0) {
                    --this.cellTypes[this.current + 22];
                }

                switch (this.cellTypes[this.current + 1]) {
                    case 0:
                        if (this.hasInput(32) && this.cellTypes[this.current + 22] == 0) {
                            if ((this.inputMask & 2) != 0) {
                                int distance;
                                if ((distance = this.distanceToTarget()) <= this.distanceNear) {
                                    this.applyStateA(1);
                                }
                            } else if ((this.inputMask & 4) != 0) {
                                this.applyStateA(1);
                            }
                        }
                        break update;
                    case 1: {
                        int posX = this.cellTypes[this.current + 3];
                        int posY = this.cellTypes[this.current + 4];
                        int prevX = this.cellTypes[this.current + 6];
                        int prevY = this.cellTypes[this.current + 7];
                        int speed = this.cellTypes[this.current + 15];
                        if (!this.canAct() && (!this.isLastFrame() || speed != 0 && (posX != prevX || posY != prevY))) {
                            if ((this.inputMask & 2) != 0) {
                                this.hasInput(32);
                                if (this.cellTypes[this.current + 22] == 0 && this.isLastFrame()) {
                                    int distance;
                                    if ((distance = this.distanceToTarget()) <= this.distanceMid) {
                                        this.applyStateA(3);
                                    } else if (distance > this.distanceNear) {
                                        this.applyStateA(0);
                                    }
                                }
                            } else if ((this.inputMask & 4) != 0 && this.canAttack()) {
                                // Each attack tick fires one shot while menuX is at most 4; the
                                // fifth ends the volley and moves to state 3.
                                ++this.menuX;
                                if (this.menuX <= 4) {
                                    this.setSpeed(0);
                                    this.spawnShot();
                                } else {
                                    this.menuX = 0;
                                    this.applyStateA(3);
                                }
                            }

                            this.setTimer(3015);
                            if ((this.inputMask & 8) != 0) {
                                // Odd and even volley counts set the vertical speed to +682 or
                                // -682 in turn.
                                if ((this.menuX & 1) != 0) {
                                    this.cellTypes[this.current + 17] = 682;
                                } else {
                                    this.cellTypes[this.current + 17] = -682;
                                }
                            }
                            break update;
                        }
                        this.applyStateA(0);
                        break update;
                    }
                    case 3:
                        if ((this.inputMask & 64) != 0) {
                            this.applyStateA(4);
                            break update;
                        }
                        if ((this.inputMask & 16) != 0) {
                            this.drawBackdrop(this.cellTypes[this.cursorRow + 3], this.cellTypes[this.cursorRow + 4], true);
                        } else if ((this.inputMask & 32) != 0) {
                            this.spawnShot();
                        }
                        if (this.steerToward(0, 1536)) {
                            this.applyStateA(4);
                        }
                        break update;
                    case 4:
                        if (!this.canAct()) {
                            int posX = this.cellTypes[this.current + 3];
                            int posY = this.cellTypes[this.current + 4];
                            int prevX = this.cellTypes[this.current + 6];
                            int prevY = this.cellTypes[this.current + 7];
                            int speed = this.cellTypes[this.current + 15];
                            if ((this.inputMask & 16) != 0) {
                                if (this.isLastFrame() && (speed == 0 || posX == prevX && posY == prevY)) {
                                    this.applyStateA(0);
                                    break update;
                                }
                                this.hasInput(32);
                                int distance;
                                if (this.cellTypes[this.current + 22] == 0 && this.isLastFrame()
                                        && (distance = this.distanceToTarget()) > this.distanceMid) {
                                    this.applyStateA(0);
                                }
                                this.setTimer(3015);
                                break update;
                            }
                            if ((this.inputMask & 32) != 0) {
                                if (this.isLastFrame() && (speed == 0 || posX == prevX && posY == prevY)) {
                                    this.applyStateA(0);
                                    break update;
                                }
                                if (this.canAttack()) {
                                    if (this.menuX < 4) {
                                        this.applyStateA(3);
                                    } else {
                                        this.applyStateA(0);
                                    }
                                }
                                this.setTimer(3015);
                                break update;
                            }
                            if ((this.inputMask & 64) != 0) {
                                if (this.cellTypes[this.current + 22] == 0 && this.isLastFrame()) {
                                    break;
                                }
                                int distance;
                                // Within 14336 on the ground, the player is grabbed and put into
                                // state 9.
                                if (this.cellTypes[this.current + 5] == 0 && (distance = this.distanceToTarget()) < 14336) {
                                    this.drawSpriteGroup(this.cursorRow, posX, posY, true);
                                    this.current = this.cursorRow;
                                    this.setState(9);
                                }
                            }
                            break update;
                        }
                        break;
                    case 9:
                        if (this.cellTypes[this.current + 22] == 0) {
                            if (this.cellTypes[this.current + 2] == 0) {
                                this.applyStateA(14);
                            } else if (this.attemptCount >= 3) {
                                this.retreat();
                            } else {
                                this.applyStateA(0);
                            }
                        }
                        break update;
                    case 12:
                        if (this.isLastFrame() && (this.cellTypes[this.cursorRow + 31] != 2
                                || this.cellTypes[this.cursorRow + 1] != 4 && this.cellTypes[this.cursorRow + 1] != 7)) {
                            if (this.cellTypes[this.current + 2] == 0) {
                                this.applyStateA(14);
                            } else if (this.attemptCount >= 3) {
                                this.retreat();
                            } else {
                                this.applyStateA(0);
                            }
                        }
                        break update;
                    case 13:
                        if (this.cellTypes[this.current + 22] == 0) {
                            if (this.attemptCount >= 3) {
                                this.retreat();
                                break update;
                            }
                            this.applyStateA(0);
                            break update;
                        }
                        if ((this.cellTypes[this.current + 22] & 1) != 0) {
                            this.cellTypes[this.current + 11] = this.cellTypes[this.current + 10] + 32 & 255;
                        }
                        break update;
                    case 14:
                        if (this.isLastFrame()) {
                            // A kill taken at full health (+2 equal to twice healthUnits) sets bit
                            // (stage-5)/4 in saveData[3]; for stage 9 that is bit 1.
                            if (this.cellTypes[this.cursorRow + 2] == this.healthUnits << 1) {
                                this.saveData[3] |= 1 << (this.currentStage - 5) / 4;
                            }
                            this.saveData[2] = (byte) max(this.saveData[2], this.currentStage + 1);
                            this.saveGame();
                            // On stage 17 the first pass sets changed and plays music; a later
                            // pass waits for animTick 0 and an idle player, then loads the next
                            // level.
                            if (17 == this.currentStage) {
                                this.clearFlags(1792);
                                if (this.changed) {
                                    if (0 == this.animTick && 0 == this.cellTypes[this.cursorRow + 1]) {
                                        this.changed = false;
                                        this.cameraX3 = 15;
                                        this.cameraY3 = 46;
                                        this.cameraZoom2 = 64;
                                        this.changeLevel(1);
                                    }
                                } else {
                                    this.changed = true;
                                    this.playMidi(2, true);
                                }
                            } else {
                                this.clearFlags(65535);
                                this.cutsceneActive = true;
                                this.falling = true;
                                this.changed = true;
                                this.playMidi(3, false);
                            }
                        }
                        break update;
                    default:
                        break;
                }

                this.applyStateA(0);
                break;
            }
            case 40: {
                if (this.cellTypes[this.current + 22] > 0) {
                    --this.cellTypes[this.current + 22];
                }

                switch (this.cellTypes[this.current + 1]) {
                    case 0:
                        this.drawBackdrop(this.cellTypes[this.cursorRow + 3], this.cellTypes[this.cursorRow + 4], true);
                        if (!this.canAct() && approxHypot(this.cellTypes[this.cursorRow + 3] - this.cellTypes[this.current + 3],
                                this.cellTypes[this.cursorRow + 4] - this.cellTypes[this.current + 4]) < 24576
                                && withinAngle(this.cellTypes[this.current + 11] - this.cellTypes[this.current + 10] & 255, 32)
                                && this.hasClearPath(this.cellTypes[this.current + 3], this.cellTypes[this.current + 4],
                                this.cellTypes[this.cursorRow + 3], this.cellTypes[this.cursorRow + 4])) {
                            this.applyStateE(1);
                        }
                        break update;
                    case 1: {
                        int posX = this.cellTypes[this.current + 3];
                        int posY = this.cellTypes[this.current + 4];
                        int prevX = this.cellTypes[this.current + 6];
                        int prevY = this.cellTypes[this.current + 7];
                        int velX = this.cellTypes[this.current + 13];
                        int velY = this.cellTypes[this.current + 14];
                        int speed = this.cellTypes[this.current + 15];
                        int toPlayerX = this.cellTypes[this.cursorRow + 3] - this.cellTypes[this.current + 3];
                        int toPlayerY = this.cellTypes[this.cursorRow + 4] - this.cellTypes[this.current + 4];
                        // A charge ends when the entity stops, does not move, or is no longer
                        // heading toward the player.
                        if (speed == 0 || posX == prevX && posY == prevY || velX * toPlayerX + velY * toPlayerY <= 0) {
                            this.applyStateE(0);
                        }
                        this.setTimer(2133);
                        break update;
                    }
                    case 9:
                        if (this.cellTypes[this.current + 22] == 0) {
                            if (this.cellTypes[this.current + 2] == 0) {
                                this.applyStateE(14);
                            } else {
                                this.applyStateE(0);
                            }
                        }
                        break update;
                    case 12:
                        if (this.isLastFrame() && (this.cellTypes[this.cursorRow + 31] != 2
                                || this.cellTypes[this.cursorRow + 1] != 4 && this.cellTypes[this.cursorRow + 1] != 7)) {
                            if (this.cellTypes[this.current + 2] == 0) {
                                this.applyStateE(14);
                            } else {
                                this.applyStateE(13);
                            }
                        }
                        break update;
                    case 13:
                        if (this.cellTypes[this.current + 22] != 0) {
                            if ((this.cellTypes[this.current + 22] & 1) != 0) {
                                this.cellTypes[this.current + 11] = this.cellTypes[this.current + 10] + 32 & 255;
                            }
                            break update;
                        }
                        break;
                    case 14:
                        if (this.isLastFrame()) {
                            this.clearFlags(65535);
                        }
                        break update;
                    default:
                        break;
                }

                this.applyStateE(0);
                break;
            }
            case 42: {
                switch (this.cellTypes[this.current + 24]) {
                    case 1:
                        if (this.isAtFrame(0)) {
                            this.clearFlags(34815);
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }

        // Physics runs only for moving types with any low flag set, after the state logic has set
        // speed and facing.
        if (isMovingType1(entityType) && this.hasFlag(this.current, 255)) {
            this.updatePhysics();
        }

        this.updateFrame();
    }

}
