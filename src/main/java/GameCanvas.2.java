import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {
    private static int[] frameCodes = new int[]{42994, 68150, 31922, 31084, 30716, 8897, 22170, 48826, 50190, 9425, 71647, 39492, 45767, 9424, 57609, 66116, 50448, 31592};
    private static int[] altTable = new int[]{5918, 6851, 6803, 6833, 6493, 6261};
    private final Image backBuffer = Image.createImage(192, 224);
    private String currentPath;
    private int cursorIndex;
    private int fadeLevel;
    private int screenState;
    private int cameraX2;
    private int cameraY2;
    private int currentPos;
    private int hitCount;
    private int keyState;
    private int currentCount;
    private boolean paused;
    private boolean collided;
    private int dirty2;
    private int targetY;
    private int bonusTimer;
    private int cursorX;
    private boolean flagC2;
    private int mapBaseOffset;
    private int activeIndex;
    private int[] entityTypes;
    private byte[] animFrames;
    private int currentStage;
    private int mapWidth;
    private int countA;
    private int countB;
    private boolean falling;
    private boolean endingUnlocked;
    private int cameraZoom;
    private int[] cellTypes;
    private int bgOffset;
    private int bgSpeed;
    private int barIndex;
    private int barMax;
    private int animFrame2;
    private int attackerSlot;
    private int attackRadius;
    private int playerEntity;
    private int cursorRow;
    private int heading;
    private boolean hasLeftArrow;
    private boolean hasRightArrow;
    private int lastSector;
    private int facingStep;
    private int animTick;
    private boolean changed;
    private boolean dirty;
    private int bannerX;
    private int bannerY;
    private int bannerOffsetX;
    private int bannerOffsetY;
    private int currentEntity;
    private int[] enemyTypes;
    private int[] animData;
    private byte[] frameData;
    private byte[][] frameOffsets;
    private byte[] compressedLevel;
    private Graphics screenGraphics;
    private int animFrame;
    private int currentMode;
    private boolean hasOptionA;
    private boolean hasOptionB;
    private Image bgImage;
    private Image backImage;
    private byte[] borderData;
    private Image backgroundImage;
    private Graphics bufferGraphics2;
    private int particleX;
    private int particleY;
    private int effectX;
    private int effectY;
    private Image backgroundImage2;
    private Image dropImage;
    private Image cursorImage;
    private Image gemCounterImage;
    private Image letterImage;
    private Image enemyLifebarImage;
    private Image hitSprite;
    private Image keyImage;
    private Image doorImage;
    private Image leftArrow;
    private Image hashButtonImage;
    private Image endingImage;
    private Image[] spriteImages;
    private final byte[] textData = new byte[7414];
    private int lineHeight;
    private int charSpacing;
    private int frameHeight;
    private int spriteX;
    private int currentChar;
    private boolean flagT3;
    private int loadStep;
    private int introStep;
    private Image menuBgImage;
    private Image arrowIcon;
    private Image bossBoxImage;
    private Image flagImage;
    private int languageIndex;
    private int langSetting;
    private int fadeX;
    private int fadeY;
    private int dialogTimer;
    private final byte[] saveData = new byte[40];
    private int battleAction;
    private boolean demoMode;
    private boolean hasExtraSlot;

    /**
     * Draws one frame for the current mode onto screenGraphics at 176x204. Modes 2, 5 and 7 fall
     * through to drawSideButtons(false, true) at the end; the other modes return early.
     */
    private final void paintScreen() {
        switch(this.currentMode) {
            case 1: {
                this.screenGraphics.setColor(16777215);
                this.screenGraphics.fillRect(0, 0, 176, 204);
                if(this.animFrame < 8) {
                    this.screenGraphics.setColor(255 - (102 * this.animFrame >> 3), 255 - (255 * this.animFrame >> 3), 255 - (235 * this.animFrame >> 3));
                    this.screenGraphics.fillRect(44, 91, 100, 21);
                    this.screenGraphics.drawImage(this.bgImage, 44, 91, 20);
                    return;
                }

                this.screenGraphics.drawImage(this.backImage, 44, 91, 20);
                return;
            }
            case 2: {
                this.screenGraphics.setColor(16777215);
                this.screenGraphics.fillRect(0, 0, 176, 204);
                this.useFont(true);
                int i = 36;

                for(int row = 0; row != 6; ++row) {
                    this.drawBackdrop(i, 20, row == this.fadeX);
                    this.screenGraphics.setClip(41, i + 2, 25, 17);
                    this.screenGraphics.drawImage(this.flagImage, 41, i + 2 - row * 17, 20);
                    this.drawText(row + 0, 74, i + 11, 6);
                    i += 22;
                }

                this.drawSideTabs(36, 132);
                break;
            }
            case 3: {
                this.screenGraphics.setColor(16777215);
                this.screenGraphics.fillRect(0, 0, 176, 204);
                this.useFont(true);
                this.drawBackdrop(60, 40, 0 == this.fadeX);
                this.screenGraphics.setClip(37, 62, 40, 37);
                this.screenGraphics.drawImage(this.flagImage, 37, 62, 20);
                this.drawText(122, 82, 81, 6);
                this.drawBackdrop(102, 40, 1 == this.fadeX);
                this.screenGraphics.setClip(37, 109, 40, 28);
                this.screenGraphics.drawImage(this.flagImage, 37, 72, 20);
                this.drawText(121, 82, 123, 6);
                this.drawSideTabs(60, 84);
                this.drawSideButtons(0 == this.langSetting, true);
                return;
            }
            case 4: {
                if(this.animFrame < 56) {
                    this.screenGraphics.setColor(16777215);
                } else if(this.animFrame < 72) {
                    this.screenGraphics.setColor(255 - (this.animFrame - 56 << 4), 255 - (170 * (this.animFrame - 56) >> 4), 255);
                } else {
                    this.screenGraphics.setColor(22015);
                }

                this.screenGraphics.fillRect(0, 0, 176, 204);
                if(this.animFrame < 40) {
                    int end;
                    int step;
                    if(this.animFrame < 25) {
                        this.bufferGraphics2.setColor(48127);
                        end = this.animFrame + 1 << 6;

                        for(step = this.animFrame << 6; step != end; ) {
                            this.bufferGraphics2.fillRect(this.particleX, this.particleY, 1, 1);
                            step += 2;
                            this.particleX += this.borderData[step];
                            this.particleY += this.borderData[step + 1];
                        }
                    }

                    if(this.animFrame >= 15) {
                        end = this.animFrame - 14 << 6;

                        for(step = this.animFrame - 15 << 6; step != end; ) {
                            this.bufferGraphics2.setClip(this.effectX - 3, this.effectY - 3, 7, 7);
                            this.bufferGraphics2.drawImage(this.bgImage, 0, 0, 20);
                            step += 2;
                            this.effectX += this.borderData[step];
                            this.effectY += this.borderData[step + 1];
                        }

                        this.bufferGraphics2.setClip(0, 0, 126, 41);
                    }

                    this.screenGraphics.drawImage(this.backgroundImage, 22, 42, 20);
                } else {
                    if(this.animFrame < 48) {
                        int height = (this.animFrame - 40) * 52 >> 3;
                        this.screenGraphics.setClip(0, 60 - (height >> 1), 176, height);
                    } else {
                        this.screenGraphics.drawImage(this.backgroundImage2, 85, 20, 20);
                        if(this.animFrame < 56) {
                            this.screenGraphics.fillArc(77, 20, 77, 77, 350 - (180 * (this.animFrame - 48) >> 3), 170);
                        }
                    }

                    this.screenGraphics.drawImage(this.backImage, 13, 34, 20);
                    this.screenGraphics.setClip(0, 0, 176, 204);
                    this.screenGraphics.drawImage(this.bgImage, 22, 42, 20);
                }

                this.drawPrompt(172, 24);
                return;
            }
            case 5: {
                this.screenGraphics.setColor(22015);
                this.screenGraphics.fillRect(0, 0, 176, 204);
                int y;
                if(this.paused) {
                    y = 93;
                    this.useFont(true);
                    this.drawText(87 + this.mapWidth, 88, 51, 3);
                } else {
                    y = 153;
                    this.drawTitleIcons();
                }

                this.drawLifeBar(22, y, 10);
                this.drawPrompt(172, 24);
                return;
            }
            case 6: {
                switch(this.battleAction) {
                    case 1: {
                        this.drawDialog(35, 33, 38, -1);
                        return;
                    }
                    case 2: {
                        this.drawDialog(34, 42, 38, -1);
                        return;
                    }
                    case 3: {
                        this.drawDialog(40, 41, 36, 39);
                        return;
                    }
                    case 4: {
                        this.drawDialog(43, 44, 38, 37);
                        return;
                    }
                    case 5: {
                        this.drawDialog(43, 42, 38, -1);
                        return;
                    }
                    case 6: {
                        this.drawDialog(43, 44, 36, 37);
                        return;
                    }
                    case 7: {
                        this.drawDialog(43, 42, 36, -1);
                        return;
                    }
                    default: {
                        // The back buffer wraps around, so it is drawn in four pieces
                        int splitX = this.cameraX2 % 192;
                        int restX = 192 - splitX;
                        int splitY = this.cameraY2 % 224;
                        int restY = 224 - splitY;
                        this.screenGraphics.drawRegion(this.backBuffer, splitX, splitY, restX, restY, 0, 0, 0, 20);
                        this.screenGraphics.drawRegion(this.backBuffer, 0, splitY, splitX, restY, 0, restX, 0, 20);
                        this.screenGraphics.drawRegion(this.backBuffer, 0, 0, splitX, splitY, 0, restX, restY, 20);
                        this.screenGraphics.drawRegion(this.backBuffer, splitX, 0, restX, splitY, 0, 0, restY, 20);

                        int entity = this.currentEntity;
                        do {
                            // On odd animTick values the player entity is skipped, which makes it
                            // blink, unless bit 8192 is set in its record at cursorRow + 21.
                            if(entity != this.playerEntity || (this.animTick & 1) == 0 || (this.cellTypes[this.cursorRow + 21] & 8192) != 0) {
                                // Entity records take 33 ints each in cellTypes, so entity n
                                // starts at n * 33. The list is walked through enemyTypes[n * 2 +
                                // 1] until it reaches -1.
                                int base = entity * 33;
                                byte frame;
                                // Only entities with both flag 512 and flag 1024 get this first
                                // sprite layer. A frame value of -1 in frameData means there is
                                // nothing to draw.
                                if(this.hasFlag(base, 512) && this.hasFlag(base, 1024) && (frame = this.frameData[this.cellTypes[base + 23] + 4]) != -1) {
                                    int screenX = (this.cellTypes[base + 3] >> 8) - this.cameraX2;
                                    int screenY = (this.cellTypes[base + 4] >> 8) - this.cameraY2;
                                    int index;
                                    // Field 5 lowers the frame index by one for every 3584 units,
                                    // and the index is clamped at 0. Example: field 5 = 7168 with
                                    // frame 3 gives index 1.
                                    if((index = frame - this.cellTypes[base + 5] / 3584) < 0) {
                                        index = 0;
                                    }

                                    Image image = this.spriteImages[index];
                                    // compressedLevel holds an (x, y) anchor pair for each sprite
                                    // index, at 2 * index and 2 * index + 1.
                                    int drawX = screenX - this.compressedLevel[index << 1];
                                    int drawY = screenY - this.compressedLevel[(index << 1) + 1];
                                    this.screenGraphics.drawImage(image, drawX, drawY, 20);
                                    this.drawTiles(drawX, drawY, image.getWidth(), image.getHeight());
                                }
                            }
                        } while((entity = this.enemyTypes[(entity << 1) + 1]) != -1);

                        // The inner test for 4 is always true when this block runs, so only the
                        // first branch is ever taken.
                        if(this.cellTypes[this.cursorRow + 31] == 2 && this.cellTypes[this.cursorRow + 1] == 4) {
                            int px = (this.cellTypes[this.cursorRow + 3] >> 8) - this.cameraX2;
                            int py = (this.cellTypes[this.cursorRow + 4] >> 8) - this.cameraY2;
                            int direction;
                            int mode;
                            if(this.cellTypes[this.cursorRow + 1] == 4) {
                                direction = this.cellTypes[this.cursorRow + 10] >> 5;
                                mode = 0;
                            } else {
                                py -= this.cellTypes[this.cursorRow + 5] >> 8;
                                direction = 6;
                                mode = 1;
                            }

                            this.drawSpriteGroup(direction, px, py, mode);
                            // Neighbouring directions wrap within 0..7 through & 7. Example:
                            // direction 0 gives 1 and 7.
                            this.drawSpriteGroup(direction + 1 & 7, px, py, mode);
                            this.drawSpriteGroup(direction - 1 & 7, px, py, mode);
                        }

                        entity = this.currentEntity;
                        do {
                            // Entities with flag 2048 are skipped here and drawn in the last pass,
                            // which puts them above the banner.
                            if(!this.hasFlag(entity * 33, 2048) && (entity != this.playerEntity || (this.animTick & 1) == 0 || this.hasFlag(this.cursorRow, 8192))) {
                                this.drawObject(entity);
                            }
                        } while((entity = this.enemyTypes[(entity << 1) + 1]) != -1);

                        if(this.dirty) {
                            // The corner image is drawn four times with transforms 0 to 3. Each
                            // copy is anchored to a different corner of the banner rectangle, so
                            // the rectangle is framed without a separate image per corner.
                            this.screenGraphics.drawImage(this.letterImage, this.bannerX, this.bannerY, 40);
                            this.screenGraphics.drawRegion(this.letterImage, 0, 0, 7, 7, 1, this.bannerX, this.bannerY + this.bannerOffsetY, 24);
                            this.screenGraphics.drawRegion(this.letterImage, 0, 0, 7, 7, 2, this.bannerX + this.bannerOffsetX, this.bannerY, 36);
                            this.screenGraphics.drawRegion(this.letterImage, 0, 0, 7, 7, 3, this.bannerX + this.bannerOffsetX, this.bannerY + this.bannerOffsetY, 20);
                        }

                        entity = this.currentEntity;
                        do {
                            int base = entity * 33;
                            if(this.hasFlag(base, 2048)) {
                                this.drawObject(entity);
                            }

                            if(this.hasFlag(base, 8192)) {
                                int screenX = (this.cellTypes[base + 3] >> 8) - this.cameraX2;
                                // Field 5 is subtracted before the shift, so the effect rises with
                                // the entity's height in the same fixed-point units.
                                int screenY = (this.cellTypes[base + 4] - this.cellTypes[base + 5] >> 8) - this.cameraY2;
                                int left = screenX - 21;
                                int top = screenY - 24;
                                this.screenGraphics.setClip(left, top, 19, 34);
                                // The hit sprite is a strip of 19-pixel frames. The clip shows one
                                // frame, which advances every 2 ticks and cycles through 4 frames.
                                this.screenGraphics.drawImage(this.hitSprite, left - (this.animTick >> 1) % 4 * 19, top, 20);
                                this.screenGraphics.setClip(0, 0, 176, 204);
                            }

                            if(entity != this.playerEntity && this.hasFlag(base, 4096)) {
                                byte frame = this.frameData[this.cellTypes[base + 26] + this.cellTypes[base + 27] + 1];
                                int offsetSet = this.cellTypes[base + 32];
                                int centerX = (this.cellTypes[base + 3] >> 8) - this.cameraX2 - this.frameOffsets[offsetSet][frame << 1];
                                int centerY = (this.cellTypes[base + 4] - this.cellTypes[base + 5] >> 8) - this.cameraY2 - this.frameOffsets[offsetSet][(frame << 1) + 1];
                                int left = centerX - 6;
                                int top = centerY - 6;
                                int bits = this.cellTypes[base + 2];
                                // Each quadrant of the life ring shows 0, 1 or 2 filled segments,
                                // taken from two bits of field 2. Example: bits 7 and 6 both set
                                // select row 12 of the image.
                                this.screenGraphics.drawRegion(this.enemyLifebarImage, 0, ((bits >>> 7 & 1) + (bits >>> 6 & 1)) * 6, 6, 6, 0, left, top, 36);
                                this.screenGraphics.drawRegion(this.enemyLifebarImage, 0, ((bits >>> 5 & 1) + (bits >>> 4 & 1)) * 6, 6, 6, 5, left, top, 20);
                                this.screenGraphics.drawRegion(this.enemyLifebarImage, 0, ((bits >>> 3 & 1) + (bits >>> 2 & 1)) * 6, 6, 6, 3, left, top, 24);
                                this.screenGraphics.drawRegion(this.enemyLifebarImage, 0, ((bits >>> 1 & 1) + (bits & 1)) * 6, 6, 6, 6, left, top, 40);
                                this.screenGraphics.setColor(16777215);
                                this.screenGraphics.fillRect(centerX - 1, centerY - 1, 2, 2);
                            }
                        } while((entity = this.enemyTypes[(entity << 1) + 1]) != -1);

                        if(this.animFrame2 != -1 && this.animFrames[this.activeIndex] != 1) {
                            byte count = this.animFrames[this.activeIndex];
                            int current = this.cellTypes[this.animFrame2 + 10];
                            int target = this.cellTypes[this.animFrame2 + 11];

                            for(int n = 0; n < count; ++n) {
                                if(this.attackerSlot != n || current != target) {
                                    // Point coordinates are bytes in tile units. They are scaled
                                    // by 4096 and offset by 2048 to the tile centre, in the same
                                    // fixed-point units as entity positions. The & 255 keeps
                                    // values above 127 from turning negative.
                                    this.drawAimDots(((this.animFrames[this.activeIndex + (n << 1) + 1] & 255) << 12) + 2048, ((this.animFrames[this.activeIndex + (n << 1) + 2] & 255) << 12) + 2048, 2, 3, 6144);
                                }
                            }

                            if(current == target) {
                                this.drawAimDots(this.cellTypes[this.animFrame2 + 8], this.cellTypes[this.animFrame2 + 9], 1, this.attackRadius, 3072);
                            }

                            this.screenGraphics.setClip(0, 0, 176, 204);
                        }

                        if(this.falling) {
                            this.useFont(true);
                            // Stages where (currentStage & 3) == 1 show only the message. Other
                            // stages also show the two counters.
                            if(1 == (this.currentStage & 3)) {
                                this.drawTextBox(149, 18);
                                this.drawText(77, 88, 149, 17);
                            } else {
                                this.drawTextBox(127, 40);
                                this.drawText(77, 88, 127, 17);
                                this.screenGraphics.drawImage(this.cursorImage, 28, 147, 20);
                                this.drawScorePair(this.countB, 8, 48, 151);
                                int gemX = 92;
                                // The gem icon moves 3 pixels left for each extra digit, so
                                // three-digit counts (exactly 100) still fit.
                                if(this.countA >= 10) {
                                    gemX -= 3;
                                    if(this.countA == 100) {
                                        gemX -= 3;
                                    }
                                }

                                this.screenGraphics.drawImage(this.gemCounterImage, gemX, 147, 20);
                                this.drawScorePair(this.countA, 100, gemX + 11 + 2, 151);
                            }

                            this.drawSideButtons(false, true);
                            return;
                        } else {
                            if(this.paused) {
                                if(1 == this.currentStage) {
                                    this.useFont(true);
                                    if(0 == this.cursorX) {
                                        this.drawLabel(76, 247, 932, false);
                                        this.drawLabel(45, 414, 985, false);
                                        this.drawLabel(126, 546, 985, false);
                                        this.drawLabel(18, 664, 992, false);
                                        this.drawLabel(87, 79, 1000, false);
                                        if(this.hasExtraSlot) {
                                            this.drawLabel(35, 318, 1045, false);
                                        }

                                        if(this.demoMode) {
                                            this.drawLabel(107, 480, 940, false);
                                            this.drawLabel(34, 432, 1122, false);
                                            this.drawLabel(29, 480, 1324, false);
                                        } else {
                                            this.drawLabel(108, 480, 940, false);
                                            this.drawLabel(31, 480, 1324, false);
                                        }

                                        this.drawLabel(81, 667, 1286, false);
                                    } else {
                                        // This scans entity records bgOffset up to bgSpeed.
                                        // Records of type 12 with a nonzero field 21 are labelled
                                        // with their completion state.
                                        int end = this.bgSpeed * 33;

                                        for(int base = this.bgOffset * 33; end != base; base += 33) {
                                            if(12 == this.cellTypes[base] && 0 != this.cellTypes[base + 21]) {
                                                int posX = this.cellTypes[base + 3];
                                                int posY = this.cellTypes[base + 4];
                                                int code = tileCode(posX, posY);
                                                boolean done;
                                                if(1 == (code & 3)) {
                                                    // Codes with (code & 3) == 1 are tracked as bits of
                                                    // saveData[3], with one bit per group of 4 codes
                                                    // starting at code 5. Other codes count as done only
                                                    // when their save slot holds the values 100 and 8.
                                                    done = 0 != (this.saveData[3] & 1 << (code - 5) / 4);
                                                } else {
                                                    int slot = slotOffset(code);
                                                    done = 100 == this.saveData[slot + 1] && 8 == this.saveData[slot + 2];
                                                }

                                                int number = code - 2;
                                                // Patch the two digit characters at the end of text 105
                                                int start;
                                                // The first byte of each text entry is its length,
                                                // so the last byte is at start + length. The two
                                                // characters are written into textData itself, so
                                                // every later use of text 105 shows the last written
                                                // values.
                                                int last = (start = this.textOffset(105)) + (this.textData[start] & 255);
                                                // 49 is '1', which gives two 1-based digits.
                                                // Example: number 6 gives "2" and "3".
                                                this.textData[last - 2] = (byte)(49 + number / 4);
                                                this.textData[last] = (byte)(49 + number % 4);
                                                this.drawLabel(105, posX >> 8, (posY >> 8) - 32, done);
                                            }
                                        }
                                    }
                                }

                                if(this.currentStage != 1) {
                                    this.screenGraphics.drawImage(this.keyImage, 4, 10, 20);
                                }

                                if(21845 < this.heading && this.hasLeftArrow && this.currentStage != 1) {
                                    this.screenGraphics.drawImage(this.leftArrow, 2, 1, 20);
                                }

                                if(this.heading < 43690 && this.hasRightArrow && this.currentStage != 1) {
                                    this.screenGraphics.drawImage(this.hashButtonImage, 62, 1, 20);
                                }

                                // Maps a heading of 0..65535 onto a marker x of 4..61 across the
                                // 57-pixel track. The arrow tests above use 21845 and 43690, one
                                // third and two thirds of that range.
                                int markerX = 4 + this.heading * 57 / '\uffff';
                                this.screenGraphics.setClip(markerX, 0, 14, 14);
                                if(this.currentStage != 1) {
                                    this.screenGraphics.drawImage(this.doorImage, markerX - 14 * this.cellTypes[this.cursorRow + 31], 0, 20);
                                }

                                // Example: lastSector 4 gives 4 + 59 = 63, so sectors 0..4 span x
                                // 4..63.
                                int sectorX = 4 + this.lastSector * 59 / 4;
                                this.screenGraphics.setClip(sectorX, 15, 12, 13);
                                if(this.currentStage != 1) {
                                    this.screenGraphics.drawImage(this.dropImage, sectorX, 15, 20);
                                }

                                this.screenGraphics.setClip(0, 0, 176, 204);
                                if(1 < this.currentStage) {
                                    this.drawPrompt(91, 20);
                                    this.drawLifeBar(178 - (this.facingStep + 1) * 12, 0, this.facingStep);
                                    if(1 == (this.currentStage & 3)) {
                                        if(0 == this.cursorX) {
                                            this.screenGraphics.setColor(14596830);
                                            this.screenGraphics.drawRect(28, 184, 119, 9);
                                            this.screenGraphics.drawRect(30, 186, 115, 5);
                                            this.screenGraphics.setColor(3215409);
                                            this.screenGraphics.drawRect(29, 185, 117, 7);
                                            // Boss health bar, 114 pixels wide, scaled by field 2
                                            // against barMax. A barMax of 0 would throw here.
                                            int barWidth = 114 * this.cellTypes[this.barIndex + 2] / this.barMax;
                                            this.screenGraphics.setColor(16724787);
                                            this.screenGraphics.fillRect(31, 187, barWidth, 4);
                                            // barWidth cannot be more than 114 while health stays
                                            // at or below barMax, so this test passes and the rest
                                            // of the bar is filled in the dark colour.
                                            if(barWidth < 144) {
                                                this.screenGraphics.setColor(5583701);
                                                this.screenGraphics.fillRect(barWidth + 31, 187, 114 - barWidth, 4);
                                            }

                                            this.screenGraphics.drawImage(this.bossBoxImage, 24, 176, 20);
                                            this.screenGraphics.drawRegion(this.bossBoxImage, 0, 0, 9, 11, 2, 143, 176, 20);
                                            this.screenGraphics.drawRegion(this.bossBoxImage, 0, 0, 9, 11, 1, 24, 191, 20);
                                            this.screenGraphics.drawRegion(this.bossBoxImage, 0, 0, 9, 11, 3, 143, 191, 20);
                                        }
                                    } else {
                                        this.screenGraphics.drawImage(this.cursorImage, 137, 180, 20);
                                        this.drawCounterIcon(this.countB, 157);
                                        this.screenGraphics.drawImage(this.gemCounterImage, 72, 180, 20);
                                        this.drawCounterIcon(this.countA, 85);
                                    }
                                } else {
                                    this.drawPrompt(172, 24);
                                }

                                if(0 != this.introStep) {
                                    this.useFont(false);
                                    int boxHeight = this.textHeightOf(this.introStep);
                                    if(125 == this.introStep) {
                                        // Texts 87..104 are save-slot entries. Every fourth entry,
                                        // and entry 87, is a header that gets 30 extra pixels; the
                                        // others get 41 for the counter row.
                                        boxHeight += 15;
                                    } else if(87 <= this.introStep && this.introStep < 105) {
                                        boxHeight += 15;
                                        if(87 != this.introStep && 1 != (this.introStep - 87 & 3)) {
                                            boxHeight += 26;
                                        } else {
                                            boxHeight += 15;
                                        }
                                    }

                                    int boxTop = 169 - boxHeight;
                                    this.drawTextBox(boxTop, boxHeight);
                                    int textX;
                                    int textStyle;
                                    if(87 <= this.introStep && this.introStep < 105) {
                                        textX = 88;
                                        textStyle = 17;
                                    } else {
                                        textX = 15;
                                        textStyle = 20;
                                    }

                                    this.drawText(this.introStep, textX, boxTop, textStyle);
                                    if(!this.flagT3 || 4 != this.dialogTimer) {
                                        this.drawSideButtons(30 == this.introStep || 32 == this.introStep || 82 == this.introStep || 87 <= this.introStep && this.introStep < 105, true);
                                    }

                                    // These introStep ranges, and 125, use the framed tab layout.
                                    // All other steps use the plain box with the optional slot
                                    // summary.
                                    if(125 != this.introStep && (14 > this.introStep || this.introStep >= 18) && (20 > this.introStep || this.introStep >= 25) && (46 > this.introStep || this.introStep >= 75) && (6 > this.introStep || this.introStep >= 12)) {
                                        if(87 <= this.introStep && this.introStep < 105) {
                                            if(87 != this.introStep && 1 != (this.introStep - 87 & 3)) {
                                                int slot = slotOffset(this.introStep - 87);
                                                // Loading a slot summary overwrites countA and
                                                // countB, which the in-game counters also display.
                                                this.countA = this.saveData[slot + 1];
                                                this.countB = this.saveData[slot + 2];
                                                int rowY = boxTop + boxHeight - 15 - 2 - 20;
                                                this.screenGraphics.drawImage(this.cursorImage, 28, rowY, 20);
                                                this.drawScorePair(this.countB, 8, 48, rowY + 4);
                                                int gemX = 92;
                                                if(this.countA >= 10) {
                                                    gemX -= 3;
                                                    if(this.countA == 100) {
                                                        gemX -= 3;
                                                    }
                                                }

                                                this.screenGraphics.drawImage(this.gemCounterImage, gemX, rowY, 20);
                                                this.drawScorePair(this.countA, 100, gemX + 11 + 2, rowY + 4);
                                            }

                                            this.drawText(106, 88, boxTop + boxHeight - 15, 17);
                                        }
                                    } else {
                                        this.drawSideTabs(boxTop - 2 - 2, boxHeight + 2 + 2 + 2 + 2);
                                        if(14 == this.introStep) {
                                            String text = this.currentPath;
                                            this.frameHeight = 15;
                                            this.spriteX = boxTop + 15;
                                            int length = text.length();

                                            // This hand-lays out currentPath glyph by glyph. A
                                            // space advances x by charSpacing, and '\n' resets x
                                            // to 15 and moves down one line.
                                            for(int pos = 0; pos != length; ++pos) {
                                                this.currentChar = text.charAt(pos);
                                                if(32 == this.currentChar) {
                                                    this.frameHeight += this.charSpacing;
                                                } else if(10 == this.currentChar) {
                                                    this.frameHeight = 15;
                                                    this.spriteX += this.lineHeight;
                                                } else {
                                                    this.drawGlyph();
                                                }
                                            }

                                            this.screenGraphics.setClip(0, 0, 176, 204);
                                        } else if(125 == this.introStep) {
                                            // loadStep picks the row for the selector arrows,
                                            // which are 15 pixels apart.
                                            int arrowY = this.loadStep * 15 + boxTop + 15 + 2 + 2;
                                            this.screenGraphics.setClip(textX + 8, arrowY, 7, 10);
                                            this.screenGraphics.drawImage(this.arrowIcon, textX + 8 - 16, arrowY, 20);
                                            this.screenGraphics.setClip(176 - textX - 8 - 7, arrowY, 7, 10);
                                            this.screenGraphics.drawImage(this.arrowIcon, 176 - textX - 8 - 7 - 10, arrowY, 20);
                                            this.drawText(this.hasOptionA?119:(this.hasOptionB?120:121), textX + 19, boxTop + 15 + 1, 20);
                                        }
                                    }

                                    this.screenGraphics.setClip(0, 0, 176, 204);
                                } else if(!this.flagT3 || 4 != this.dialogTimer) {
                                    this.screenGraphics.drawImage(this.menuBgImage, 3, 188, 20);
                                }

                                // dialogTimer climbs to 4 while flagT3 is set and falls back to 0
                                // afterwards. Steps 7 and 8 ((t - 1) >> 1 == 3) never occur in
                                // that range, so the fill below needs dialogTimer to be set above
                                // 4 elsewhere.
                                if(0 != this.dialogTimer || this.flagT3) {
                                    if(this.flagT3 && this.dialogTimer < 4) {
                                        ++this.dialogTimer;
                                    }

                                    if(3 == this.dialogTimer - 1 >> 1) {
                                        this.screenGraphics.setColor(2232576);
                                        this.screenGraphics.fillRect(0, 0, 176, 204);
                                    }

                                    if(!this.flagT3 || 4 < this.dialogTimer) {
                                        --this.dialogTimer;
                                    }
                                }

                                // The menu page is drawn only once the timer has reached 4. fadeY
                                // selects the page, and unlisted pages draw nothing.
                                if(this.flagT3 && 4 == this.dialogTimer) {
                                    this.useFont(false);
                                    switch(this.fadeY) {
                                        case 0: {
                                            this.drawTitledBox(80, 13);
                                            this.drawItemRow(51, 6);
                                            this.useFont(true);
                                            this.drawText(19, 88, 62, 3);
                                            this.drawText(84, 88, 84, 3);
                                            this.drawText(45, 88, 106, 3);
                                            this.drawText(86, 88, 128, 3);
                                            this.drawText(78, 88, 150, 3);
                                            if(this.demoMode) {
                                                this.drawText(29, 88, 172, 3);
                                            } else {
                                                this.drawText(31, 88, 172, 3);
                                            }

                                            this.drawSideTabs(51, 132);
                                            break;
                                        }
                                        case 1: {
                                            this.drawTitledBox(45, 13);
                                            this.drawMessage(46 + this.fadeX, 50, true);
                                            this.drawSideButtons(true, false);
                                            return;
                                        }
                                        case 2: {
                                            this.drawTitledBox(86, 13);
                                            this.drawItemRow(51, 2);
                                            this.useFont(true);
                                            this.drawText(this.hasOptionA?119:(this.hasOptionB?120:121), 88, 62, 3);
                                            this.drawText(6 + this.languageIndex, 88, 84, 3);
                                            this.drawSideTabs(51, 44);
                                            break;
                                        }
                                        case 3: {
                                            this.drawTitledBox(84, 13);
                                            this.drawMessage(85, 50, false);
                                            break;
                                        }
                                        case 4: {
                                            this.drawTitledBox(78, 13);
                                            this.drawMessage(79, 50, false);
                                            break;
                                        }
                                        case 7: {
                                            if(this.demoMode) {
                                                this.drawTitledBox(29, 13);
                                                this.drawMessage(30, 50, false);
                                            } else {
                                                this.drawTitledBox(31, 13);
                                                this.drawMessage(32, 50, false);
                                            }
                                            break;
                                        }
                                        default:
                                            return;
                                    }

                                    this.drawSideButtons(true, true);
                                }

                                return;
                            } else {
                                this.drawTitleIcons();
                                this.drawPrompt(172, 24);
                                this.useFont(false);
                                this.drawText(13, 88, 204 - (this.lineHeight << 1), 3);
                                // Once hitCount reaches currentCount, text 75 blinks: it is hidden
                                // on 2 of every 16 frames.
                                if(this.hitCount == this.currentCount && 0 != (this.animFrame >> 1 & 7)) {
                                    this.drawText(75, 88, 204 - this.lineHeight * 6, 3);
                                }

                                return;
                            }
                        }
                    }
                }
            }
            case 7: {
                this.screenGraphics.setColor(15649928);
                this.screenGraphics.fillRect(0, 0, 176, 20);
                this.screenGraphics.fillRect(0, 184, 176, 20);
                this.screenGraphics.setColor(15654314);
                this.screenGraphics.fillRect(0, 20, 176, 7);
                this.screenGraphics.fillRect(0, 177, 176, 7);
                this.screenGraphics.setColor(16772812);
                this.screenGraphics.fillRect(0, 27, 176, 6);
                this.screenGraphics.fillRect(0, 171, 176, 6);
                this.screenGraphics.setColor(16777181);
                this.screenGraphics.fillRect(0, 33, 176, 5);
                this.screenGraphics.fillRect(0, 166, 176, 5);
                this.screenGraphics.setColor(16777198);
                this.screenGraphics.fillRect(0, 38, 176, 128);
                if(0 == this.introStep) {
                    this.screenGraphics.drawImage(this.endingImage, 9, 102, 6);
                    this.useFont(true);
                    int textWidth = this.textWidthOf(26);
                    int textX = 176 - textWidth >> 1;
                    this.drawText(26, textX, 193, 6);
                    // After frame 12 the arrows blink, and after frame 36 they stay on.
                    if(this.endingUnlocked && (36 < this.animFrame || 12 < this.animFrame && 0 != (this.animFrame >> 1 & 7))) {
                        int leftX = textX - 2 - 11;
                        int rightX = textX + textWidth + 2;
                        this.screenGraphics.setClip(leftX, 187, 11, 12);
                        // arrowIcon holds several icons side by side, and the clip shows only the
                        // 11-pixel icon at offset 23.
                        this.screenGraphics.drawImage(this.arrowIcon, leftX - 23, 187, 20);
                        this.screenGraphics.setClip(rightX, 187, 11, 12);
                        this.screenGraphics.drawImage(this.arrowIcon, rightX - 23, 187, 20);
                        this.screenGraphics.setClip(0, 0, 176, 204);
                    }
                    break;
                }

                this.useFont(false);
                this.drawText(this.introStep, 88, 102, 3);
                break;
            }
            default: {
                return;
            }
        }

        this.drawSideButtons(false, true);
    }
}
