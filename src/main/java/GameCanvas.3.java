import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
        extends Canvas {
    private static int[] frameCodes =
            {42994, 68150, 31922, 31084, 30716, 8897, 22170,
                    48826, 50190, 9425, 71647, 39492, 45767,
                    9424, 57609, 66116, 50448, 31592};
    private static int[] altTable = {5918, 6851, 6803, 6833, 6493, 6261};
    private final Graphics bufferGraphics = backBuffer.getGraphics();
    private int fadeLevel;
    private int screenState;
    private int cameraX2;
    private int cameraY2;
    private boolean paused;
    private boolean collided;
    private int energy;
    private int ammo;
    private boolean toggleState;
    private int mapBaseOffset;
    private boolean bossActive;
    private int[] entityTypes;
    private int flipFlag;
    private byte[] animFrames;
    private int[] cellTypes;
    private int animFrame2;
    private int playerEntity;
    private boolean changed;
    private boolean dirty;
    private int selectedIndex;
    private int bannerX;
    private int bannerY;
    private int bannerOffsetX;
    private int bannerOffsetY;
    private int lastTile;
    private byte[] frameData;
    private byte[][] frameOffsets;
    private Graphics screenGraphics;
    private int animFrame;
    private Image backImage;
    private Image digitImage;
    private Image bulletImage;
    private Image enemyImage;
    private Image coinImage;
    private Image[] tileImages;
    private Image[][] spriteFrames;
    private int lineHeight;
    private int charSpacing;
    private boolean steadyPrompt;
    private Image arrowIcon;
    private int fadeX;
    private boolean demoMode;
    private String labelText;

    private final void drawAimDots(int targetX, int targetY, int mode, int count, int stepIncrement) {
        int startX = this.cellTypes[(this.animFrame2 + 3)];
        int startY = this.cellTypes[(this.animFrame2 + 4)];

        int dx = targetX - startX;
        int dy = targetY - startY;

        int dist = approxHypot(dx, dy);

        int step = 6144;
        int offsetX = 0;
        int offsetY = 0;

        for (int index = 0; index < count; index++) {
            // Each dot lies step/256 pixels further along the line, so stepIncrement sets the
            // spacing between consecutive dots.
            int scale = step << 8;

            // step is fixed point with 8 fractional bits, so 6144 means 24 pixels; scale is the
            // fraction of the full distance, also times 256. A dist of zero would throw here, so
            // callers must keep the target away from the start.
            scale /= dist;
            int px = startX + (dx * scale >> 8);
            int py = startY + (dy * scale >> 8);

            // The 2-pixel shift centres the 5x5 dot on the computed point.
            int sx = (px >> 8) - this.cameraX2 - 2;
            int sy = (py >> 8) - this.cameraY2 - 2;

            int offset = mode;
            // In mode 1 only the dot whose index matches field 22 uses the second 5-pixel row of
            // coinImage; the others use row 0.
            if ((mode == 1) && (this.cellTypes[(this.animFrame2 + 22)] != index)) {
                offset = 0;
            }

            this.screenGraphics.setClip(sx, sy, 5, 5);
            this.screenGraphics.drawImage(this.coinImage,
                    sx,
                    sy - offset * 5,
                    20);

            step += stepIncrement;
        }
    }

    /**
     * Bit 0 chooses a straight run of four 16-pixel pieces or a diagonal run of three 14-pixel
     * pieces. Bit 2 chooses the end from which the run starts.
     */
    private final void drawSpriteGroup(int flags, int x, int y, int row) {
        int count;
        int anchor;
        int stepX;
        int stepY;

        if ((flags & 0x1) == 0) {
            count = 4;
            anchor = 20;

            if ((flags & 0x2) != 0) {
                x -= 8;

                stepX = 0;
                stepY = 16;

                if ((flags & 0x4) == 0) {
                    y -= 64;
                }
            } else {
                y -= 8;

                stepX = 16;
                stepY = 0;

                if ((flags & 0x4) != 0) {
                    x -= 64;
                }
            }
        } else {
            count = 3;

            if ((flags & 0x2) != 0) {
                anchor = 20;

                stepX = 14;
                stepY = 14;

                if ((flags & 0x4) == 0) {
                    x -= 42;
                    y -= 42;
                }
            } else if ((flags & 0x4) != 0) {
                anchor = 24;

                stepX = -14;
                stepY = 14;
            } else {
                anchor = 36;

                stepX = 14;
                stepY = -14;
            }
        }

        int curX = x;
        int curY = y;

        for (int item = 0; item < count; item++) {
            // With flag bit 0 set, the random value 0..3 is mapped to transforms 0, 3, 4 or 7,
            // keeping each piece along the diagonal.
            int transform = nextRandom(4);

            if ((flags & 0x1) != 0) {
                switch (transform) {
                    case 1:
                        transform = 3;
                        break;
                    case 2:
                        transform = 4;
                        break;
                    case 3:
                        transform = 7;
                        break;
                }
            }

            if ((flags & 0x2) != 0) {
                if ((flags & 0x1) == 0) {
                    transform += 4;
                } else {
                    // The masking keeps the rotated transform within the eight valid sprite
                    // transforms.
                    transform = transform + 2 & 0x7;
                }
            }
            this.screenGraphics.drawRegion(this.enemyImage,
                    (flags & 0x1) << 4, row << 4,
                    16, 16,
                    transform, curX, curY, anchor);

            curX += stepX;
            curY += stepY;
        }

        // Restore the map tiles over the area covered by the group
        if ((flags & 0x1) == 0) {
            if ((flags & 0x2) != 0) {
                drawTiles(x, y, x + 16, curY - y);
            } else {
                drawTiles(x, y, curX - x, y + 16);
            }
        } else {
            drawTiles(min(curX, x), min(curY, y),
                    abs(curX - x),
                    abs(curY - y));
        }
    }

    private final void drawItemRow(int x, int count) {
        for (int index = 0; count != index; index++) {
            drawBackdrop(x, 20, index == this.fadeX);

            x += 22;
        }
    }

    private final void drawPrompt(int x, int y) {
        if (this.demoMode) {
            // Unless steadyPrompt is set, the prompt is hidden for 2 of every 16 frames, which
            // makes it blink.
            if ((this.steadyPrompt) || (0 != (this.animFrame >> 1 & 0x7))) {
                useFont(true);
                drawText(25,
                        x,
                        2,
                        y);
            }
        }
    }

    private final void drawCounterIcon(int value, int x) {
        this.screenGraphics.setClip(x, 186, 7, 11);
        this.screenGraphics.drawImage(this.digitImage, x - 70, 186, 20);
        drawNumber(value, x + 7 + 2, 186);
    }

    private final void drawScorePair(int first, int second, int x, int y) {
        drawNumber(first, x, y);
        x += 7;

        // The separator position assumes first has one to three digits; only exactly 100 gets the
        // third-digit width, so values over 100 overlap it.
        if (first >= 10) {
            x += 7;
            if (first == 100) {
                x += 7;
            }
        }
        this.screenGraphics.setClip(x, y, 7, 11);
        this.screenGraphics.drawImage(this.digitImage, x - 77, y, 20);
        x += 7;

        drawNumber(second, x, y);
    }

    private final void drawObject(int index) {
        int base = index * 33;

        if (!hasFlag(base, 256)) {
            return;
        }
        // Type 22 in frame-set state 535 is never drawn.
        if ((this.cellTypes[base] == 22) && (this.cellTypes[(base + 26)] == 535)) {
            return;
        }
        // frameData is indexed at the sequence start in field 26, plus the step in field 27, plus
        // one.
        byte frame = this.frameData[(this.cellTypes[(base + 26)] + this.cellTypes[(base + 27)] + 1)];

        int offsetIndex = this.cellTypes[(base + 32)];
        int shift = this.cellTypes[(base + 5)] >> 8;

        int screenY = (this.cellTypes[(base + 4)] >> 8) - this.cameraY2 - this.frameOffsets[offsetIndex][((frame << 1) + 1)] - shift;
        int screenX = (this.cellTypes[(base + 3)] >> 8) - this.cameraX2;
        int drawX;
        int width;
        int height;
        Image image;

        // Mode 1 mirrors the sprite with transform 2, so the anchor offset is measured from the
        // right edge.
        if (this.cellTypes[(base + 30)] == 1) {
            width = (image = this.spriteFrames[this.cellTypes[(base + 31)]][frame]).getWidth();
            height = image.getHeight();

            drawX = screenX - (width - this.frameOffsets[offsetIndex][(frame << 1)]);

            this.screenGraphics.drawRegion(image, 0, 0, width, height, 2, drawX, screenY, 20);
        } else {
            width = (image = this.spriteFrames[this.cellTypes[(base + 31)]][frame]).getWidth();
            height = image.getHeight();

            drawX = screenX - this.frameOffsets[offsetIndex][(frame << 1)];

            this.screenGraphics.drawImage(image, drawX, screenY, 20);
        }

        // The bounds of the selected object are recorded while it is drawn, for later use by the
        // banner.
        if ((this.dirty)
                && (this.selectedIndex == index)) {
            this.bannerX = drawX;
            this.bannerY = screenY;
            this.bannerOffsetX = width;
            this.bannerOffsetY = height;
        }

        if ((index == this.playerEntity)
                && (this.cellTypes[(base + 5)] == 0)
                && (this.lastTile == 16)) {
            if (this.cellTypes[(base + 31)] == 0) {
                int markX = screenX - 19;
                int markY = (this.cellTypes[(base + 4)] >> 8) - this.cameraY2 - 7;

                this.screenGraphics.setClip(markX, markY, 38, 17);
                // The marker alternates between two 17-pixel rows every four frames.
                this.screenGraphics.drawImage(this.bulletImage, markX, markY - ((this.animFrame & 0x4) >> 2) * 17, 20);
                // The full-screen clip of 176 by 204 is restored so that later draws are not cut
                // to the marker.
                this.screenGraphics.setClip(0, 0, 176, 204);
            }
        }
        // Objects without flag 2048 are drawn behind the map, and the tiles are painted back over
        // them.
        if (!(hasFlag(base, 2048))) {
            drawTiles(drawX, screenY, width, height);
        }
    }

    private final void drawLabel(int index, int x, int y, boolean showExtra) {
        int relX = x - this.cameraX2;
        int relY = y - 7 - this.cameraY2;

        if (0 < relY + 7) {
            int arrowX = relX - 5;
            int textY;
            // The label is drawn only when some part of the arrow and text can be on the screen.
            if ((0 < arrowX + 88) && (arrowX < 264)
                    && (relY - (this.lineHeight << 1) < 204)
                    && ((textY = relY - textHeightOf(index)) < 204)) {
                this.screenGraphics.setClip(arrowX, relY, 10, 7);
                this.screenGraphics.drawImage(this.arrowIcon, arrowX, relY, 20);
                if (showExtra) {
                    // relX is moved left here, so the drawText below also uses the shifted
                    // position.
                    int markX = (relX -= this.charSpacing + 11 >> 1) + (textWidthOf(index) >> 1) + this.charSpacing;
                    this.screenGraphics.setClip(markX, textY + 2, 11, 12);
                    this.screenGraphics.drawImage(this.arrowIcon, markX - 23, textY + 2, 20);
                }
                drawText(index,
                        relX,
                        textY,
                        17);
                this.screenGraphics.setClip(0, 0, 176, 204);
            }
        }
    }

    // Redraws the map tiles lying under the given screen rectangle
    private final void drawTiles(int x, int y, int w, int h) {
        // Columns are clamped to 0..flipFlag and rows to 0..ammo, so a rectangle partly off the
        // map only redraws existing cells; an empty clamp range draws nothing.
        int firstCol = median(0, (x + this.cameraX2) / 16, this.flipFlag);
        // The +1 makes lastCol exclusive: for x+cameraX2 = 20 and w = 16, columns 1 and 2 are
        // redrawn because the rectangle ends at pixel 35.
        int lastCol = median(0, (x + this.cameraX2 + w - 1) / 16 + 1, this.flipFlag);
        int lastRow = median(0, (y + this.cameraY2 + h - 1) / 16 + 1, this.ammo);

        for (int row = median(0, (y + this.cameraY2) / 16, this.ammo); row != lastRow; row++) {
            for (int col = firstCol; col != lastCol; col++) {
                // The cell index is doubled because each tile id is two big-endian bytes; energy
                // shifts the read to a different layer of the same cell.
                int idx = this.mapBaseOffset + (row * this.flipFlag + col + this.energy << 1);

                int tile = (this.animFrames[idx] & 0xFF) << 8 | this.animFrames[(idx + 1)] & 0xFF;

                // A tile id of 65535 (both bytes 0xFF) marks an empty cell and is skipped; any
                // other value must be a valid index into tileImages.
                if (65535 != tile) {
                    this.screenGraphics.drawImage(
                            this.tileImages[tile],
                            (col << 4) - this.cameraX2, (row << 4) - this.cameraY2,
                            20);
                }
            }
        }
    }

    // Draws the three tile layers of one map cell into the back buffer
    private final void drawTileColumn(int col, int row) {
        // The back buffer wraps every 12 columns and 14 rows of 16-pixel cells, so a cell lands at
        // (col mod 12, row mod 14) times 16.
        int px = col % 12 << 4;
        int py = row % 14 << 4;
        int idx;
        // energy is the byte stride between tile layers, so the loop reads three layers of
        // two-byte tile ids; the column offset here has no energy added, unlike drawTiles.
        int end = (idx = this.mapBaseOffset + (row * this.flipFlag + col << 1)) + this.energy * 3;
        for (; end != idx; idx += this.energy) {
            int tile = (this.animFrames[idx] & 0xFF) << 8 | this.animFrames[(idx + 1)] & 0xFF;

            if (65535 != tile) {
                this.bufferGraphics.drawImage(this.tileImages[tile], px, py, 20);
            }
        }
    }
}
