import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas {

    private static int[] stageLengths = {42994, 68150, 31922, 31084, 30716, 8897, 22170, 48826, 50190, 9425, 71647,
            39492, 45767, 9424, 57609, 66116, 50448, 31592};
    private static int[] maxLevel = {5918, 6851, 6803, 6833, 6493, 6261};

    private final Image backBuffer = Image.createImage(192, 224);
    private final Graphics bufferGraphics = backBuffer.getGraphics();
    private String messageText;
    private int cameraX;
    private int cameraY;
    private int targetCameraX;
    private int targetCameraY;
    private int mapWidth;
    private int mapHeight;
    private int frameCount;
    private int lastFrameTime;
    private boolean soundEnabled;
    private int menuSelection;
    private int tileDataPosition;
    private int layerDataSize;
    private int drawLayerCount;
    private int scrollOffset;
    private int objectDataStart;
    private int[] layerOffsets;
    private int layerCount;
    private byte[] stageData;
    private int currentStage;
    private int selectedStage;
    private int playerX;
    private int playerY;
    private boolean gameEnded;
    private boolean stageCleared;
    private int playerDirection;
    private int gravity;
    private int runSpeed;
    private int jumpSpeed;
    private int bounce;
    private int playerState;
    private int layerCountsPosition;
    private int[] spriteSetInfo;
    private int[] entities;
    private int entityDataLength;
    private int playerIndex;
    private int playerOffset;
    private boolean bossActive;
    private boolean bossDefeated;
    private final int[] defaultAnimations = new int[3];
    private boolean vibrationEnabled;
    private boolean musicPlaying;
    private int[] entityStates;
    private int[] animationTable;
    private byte[] frameData;
    private byte[][] frameOffsets;
    private MIDlet midlet;
    private Graphics drawGraphics;
    private int currentScreen;
    private int gameMode;
    private int nextState;
    private byte[] loadSlots;
    private int loadSlot;
    private int loadSlotsDone;
    private int loadPhase;
    private int tilesLoaded;
    private int lastTileIndex;
    private int dataPosition;
    private int[] highScores;
    private Player musicPlayer;
    private byte[] chunkData;
    private byte[] palettes;
    private Image backgroundImage;
    private Image waterCounterImage;
    private Image gemCounterImage;
    private Image digitImage;
    private Image lockImage;
    private Image enemyLifebarImage;
    private Image floatImage;
    private Image thunderImage;
    private Image starlightImage;
    private Image spittingIndicatorImage;
    private Image thermometerImage;
    private Image stateIconImage;
    private Image starButtonImage;
    private Image hashButtonImage;
    private byte[] pngTemplate;
    private Image[] tileImages;
    private Image[][] spriteFrames;
    private final byte[] textData = new byte[7414];
    private Image largeFontImage;
    private Image fontDark;
    private final byte[] fontData = new byte[665];
    private final byte[] fontDataAlias = fontData;
    private Image currentFontImage;
    private byte[] currentFontData;
    private int lineHeight;
    private int charSpacing;
    private int textX;
    private int textY;
    private int currentGlyph;
    private boolean resumePending;
    private int resumeScreen;
    private int stageTimer;
    private int stageScore;
    private Image pauseImage;
    private Image leftSoftkeyImage;
    private Image arrowImage;
    private Image boxTextImage;
    private Image bossBoxImage;
    private Image rightSoftkeyImage;
    private int fadeX;
    private int fadeY;
    private int dialogTimer;
    private final byte[] saveData = new byte[40];
    private String labelText;

    private final void loadSprites() {
        int paletteBase = dataPosition + 1;
        int position = paletteBase + (stageData[dataPosition] & 0xFF);
        // At most 25 distinct sprite sets can be stored; lastPosIn beyond 24 would overflow this
        // array.
        byte[][] aniList = new byte[24 + 1][];
        int count0 = 0xFF & stageData[position++];
        spriteSetInfo = new int[count0 * 2];
        spriteFrames = new Image[count0][];
        if (count0 != 0) {
            int lastPos = -1;
            int lastPosIn = -1;

            openResource("/spritef.dat");
            int posCount = readByte();
            int[] posAll = new int[posCount];
            for (int i = 0; i < posCount; i++) {
                posAll[i] = readByte();
            }
            closeResource();

            openResource("/spriteo.dat");
            int posInAni1 = readByte();
            byte[] pos2a = new byte[posInAni1 << 2];
            readInto(pos2a, 0, dataPosition, pos2a.length);
            closeResource();

            int aniIdx = -1;
            byte[][] posInAni = null;
            int pos;
            for (int i = 0; i < count0; i++) {
                int j = i * 2;
                // The high nibble of the sprite-set byte indexes the palette table that starts
                // right after the length byte at dataPosition.
                int palette = stageData[paletteBase + ((stageData[position++] >> 4) & 15)] & 0xff;
                pos = stageData[position++] & 0xff;
                spriteSetInfo[j] = pos;
                // Picks the first sprite file whose upper bound exceeds pos; if none does, fIdx
                // equals posCount and that file number is opened.
                int fIdx = posCount;
                for (int k = 0; k < posCount; k++) {
                    if (pos < posAll[k]) {
                        fIdx = k;
                        break;
                    }
                }
                // Consecutive sets that share a file keep the stream open and continue reading
                // forward, so sprite sets must be stored in ascending file order.
                if (fIdx != aniIdx) {
                    if (aniIdx >= 0) {
                        closeResource();
                    }
                    openResource("/sprite" + fIdx + ".dat");
                }
                int cnt;
                // A repeated pos reuses the decoded pixel arrays and frame offsets of the previous
                // set, so identical sets must be adjacent to share data.
                if (lastPos != pos) {
                    lastPosIn++;
                    // The 32-bit offset is read big-endian from four bytes per sprite set; the
                    // first byte is shifted by 32, which Java reduces to a shift of 0 for int, so
                    // it is ORed into the low bits.
                    skipBytes(
                            ((pos2a[pos << 2] & 0xff) << 32)
                            | ((pos2a[(pos << 2) + 1] & 0xff) << 16)
                            | ((pos2a[(pos << 2) + 2] & 0xff) << 8)
                            | (pos2a[(pos << 2) + 3] & 0xff));
                    posInAni = new byte[cnt = (readByte() & 0xff)][];
                    aniList[lastPosIn] = new byte[cnt << 1];
                } else {
                    cnt = posInAni.length;
                }
                spriteSetInfo[j + 1] = lastPosIn;
                spriteFrames[i] = new Image[cnt];
                Image[] imgs = spriteFrames[i];
                byte[] aps = aniList[lastPosIn];
                for (j = 0; j < cnt; j++) {
                    if (lastPos != pos) {
                        aps[j << 1] = readByte();
                        aps[(j << 1) + 1] = readByte();
                        // For sets 10 and 35 frame 0 takes the offsets of frame 1.
                        if ((pos == 10 || pos == 35) && j == 1) {
                            aps[(j - 1) << 1] = aps[j << 1];
                            aps[((j - 1) << 1) + 1] = aps[(j << 1) + 1];
                        }
                        int w = readByte() & 0xff;
                        int h = readByte() & 0xff;
                        posInAni[j] = readPixels(w, h, h * ((w + 3) >> 1));
                    }
                    // Stage 1 skips building images for sets 0 and 2, leaving their frames null.
                    if (currentStage == 1 && (pos == 0 || pos == 2)) {
                        continue;
                    }
                    // These frame ranges reuse earlier frames of the same set, e.g. set 0 frame 14
                    // reuses frame 2.
                    if (i == 0 && j >= 12 && j <= 16) {
                        imgs[j] = imgs[j - 12];
                    } else if (i == 1 && j >= 15 && j <= 19) {
                        imgs[j] = imgs[j - 15];
                    } else if (i == 2 && j >= 10 && j <= 14) {
                        imgs[j] = imgs[j - 10];
                    } else if (pos == 40 && j == 10) {
                        imgs[j] = imgs[1];
                    } else if (pos == 40 && j == 11) {
                        imgs[j] = imgs[3];
                    } else {
                        imgs[j] = makeImage(palettes, palette, posInAni[j]);
                        if ((pos == 10 || pos == 35) && j == 1) {
                            imgs[j - 1] = imgs[j];
                        }
                        // A failed image build aborts the load instead of leaving a null frame to
                        // fail later at draw time.
                        if (imgs[j] == null) {
                            throw new NullPointerException();
                        }
                    }
                }
                aniIdx = fIdx;
                lastPos = pos;
            }
            closeResource();
            // Trims the offset list to the number of distinct sets actually read; aniList has room
            // for at most 25.
            frameOffsets = new byte[lastPosIn + 1][];
            for (int i = 0; i <= lastPosIn; i++) {
                frameOffsets[i] = aniList[i];
            }
        }
        dataPosition = position;
    }

    private final void loadEntities() {
        layerCount = stageData[dataPosition++];
        layerCountsPosition = dataPosition;
        int total = 0;
        for (int i = 0; i < layerCount; i++) {
            total += stageData[dataPosition++] & 0xff;
        }
        // Two state ints per entity.
        entityStates = new int[total << 1];
        // each entity record takes 33 ints
        entities = new int[total * 33];
        entityDataLength = 0;
        for (int i = 0; i < total; i++) {
            int spriteSet = stageData[dataPosition++] & 0xff;
            int type = spriteSetInfo[spriteSet << 1];
            // Coordinates are 16-bit big-endian values scaled by 16 into fixed point, e.g. 0x0102
            // becomes 4128.
            int x = ((stageData[dataPosition++] & 0xff) << 8 | stageData[dataPosition++] & 0xff) << 4;
            int y = ((stageData[dataPosition++] & 0xff) << 8 | stageData[dataPosition++] & 0xff) << 4;
            // The last type-1 entity read becomes the player.
            if (type == 1) {
                playerIndex = i;
                playerOffset = entityDataLength;
            }
            entities[entityDataLength] = type;
            // Must run before animationTable is released below; loadAnimations has to precede this
            // step.
            entities[entityDataLength + 23] = animationTable[type];
            entities[entityDataLength + 31] = spriteSet;
            entities[entityDataLength + 32] = spriteSetInfo[(spriteSet << 1) + 1];
            spawnEntity(type, x, y);
            entityDataLength += 33;
        }
        // Both tables are only needed while spawning, so they are dropped to free memory.
        animationTable = null;
        spriteSetInfo = null;
    }

    private final void loadLayers() {
        layerOffsets = new int[layerCount];
        // Each layer header is three bytes (width, height, one skipped byte), so layer data begins
        // after all headers.
        int base = dataPosition + layerCount * 3;
        for (int i = 0; i < layerCount; i++) {
            layerOffsets[i] = base + layerDataSize;
            // Each cell takes two bytes, e.g. a 10x8 layer adds 160 bytes.
            layerDataSize += (stageData[dataPosition++] & 0xff) * (stageData[dataPosition++] & 0xff) << 1;
            dataPosition++;
        }
        // layerDataSize is multiplied by 4 here although offsets above advance by it once; object
        // data start depends on that.
        objectDataStart = base + (layerDataSize << 2);
        drawLayerCount = layerCount;
        resetCursor(-1, -1);
    }

    private final void loadAnimations() {
        openResource("/anim.dat");
        byte temp = readByte();
        animationTable = new int[temp];
        for (int i = 0; i < temp; i++) {
            animationTable[i] = ((readByte() & 0xff) << 8)
                    | (readByte() & 0xff);
        }

        if (frameData == null) {
            for (int j = 0; j < 3; j++) {
                defaultAnimations[j] = animationTable[j];
            }
            // The frame data and first three animation entries are loaded once and kept across
            // stages.
            frameData = readBytes(dataPosition, 1171 - dataPosition);
        }

        closeResource();
    }

    private void runLoadStep() {
        // Loading pauses while the canvas is hidden and resumes on the next call.
        if (!isShown()) {
            return;
        }
        boolean incPhase = true;
        // Once all ten load slots are filled the loader hands over to state 6.
        if (loadSlotsDone == 10) {
            nextState = 6;
            return;
        }
        switch (loadPhase) {
            case 0: {
                stageScore = 0;
                currentStage = selectedStage;
                loadSave();
                // Records the highest stage reached before the stage loads, so it is saved even if
                // loading stops.
                saveData[2] = (byte) max(saveData[2], currentStage);
                saveGame();
                openResource("/stage-" + currentStage + ".dat");
                int size = stageLengths[currentStage];
                stageData = readBytes(0, size);
                closeResource();
                // the last bytes of the stage hold scaled tuning values and the music track
                int gravityValue = 216 + (stageData[size - 5] & 0xff) * 658 / 255;
                int runValue = 8800 + (stageData[size - 4] & 0xff) * 5600 / 255;
                int jumpValue = 4480 + (stageData[size - 3] & 0xff) * 1344 / 255;
                int bounceValue = 128 + (stageData[size - 2] & 0xff) * 92 / 255;
                // Gravity keeps 8 extra fraction bits; all speeds are scaled by 16/144.
                gravity = (gravityValue << 4 << 8) / 144;
                runSpeed = (runValue << 4) / 144;
                jumpSpeed = (jumpValue << 4) / 144;
                bounce = bounceValue;
                if (soundEnabled) {
                    playMidi(stageData[size - 1], true);
                }
                break;
            }
            case 1:
                try {
                    if (pauseImage == null) {
                        pauseImage = Image.createImage("/pause.png");
                        boxTextImage = Image.createImage("/box-text.png");
                        lockImage = Image.createImage("/lock.png");
                        spittingIndicatorImage = Image.createImage("/spitting-indicator.png");
                        enemyLifebarImage = Image.createImage("/enemy-lifebar.png");
                        waterCounterImage = Image.createImage("/counter-eau.png");
                        gemCounterImage = Image.createImage("/counter-gem.png");
                        digitImage = Image.createImage("/numbers.png");
                    }

                    // Stage 1 does not use these HUD images, so they are released to save memory.
                    if (currentStage != 1) {
                        if (thermometerImage == null) {
                            thermometerImage = Image.createImage("/thermometer.png");
                            stateIconImage = Image.createImage("/icon-state.png");
                            starButtonImage = Image.createImage("/button-star.png");
                            hashButtonImage = Image.createImage("/button-hash.png");
                        }
                    } else {
                        thermometerImage = (stateIconImage = (starButtonImage = hashButtonImage = null));
                    }
                    if (currentStage != 1) {
                        if (floatImage == null) {
                            floatImage = Image.createImage("/float.png");
                        }
                        if (thunderImage == null) {
                            thunderImage = Image.createImage("/thunder.png");
                        }
                        if (starlightImage == null) {
                            starlightImage = Image.createImage("/starlight.png");
                        }
                    } else {
                        floatImage = (thunderImage = (starlightImage = null));
                    }
                    // The boss box is loaded on stages 1, 5, 9, 13 and 17.
                    if ((currentStage & 0x3) == 1) {
                        bossBoxImage = Image.createImage("/box-boss.png");
                    }
                } catch (Throwable e) {
                }
                break;
            case 2:
                openResource("/chunk.dat");
                chunkData = readBytes(0, 84);
                closeResource();
                break;
            case 3:
                loadPhase3();
                break;
            case 4:
                loadAnimations();
                break;
            case 5:
                loadPhase5();
                break;
            case 6: {
                tileDataPosition = (stageData[0] & 0xFF) + 1;

                tilesLoaded = 0;
                lastTileIndex = -1;

                // The tile count is a 16-bit big-endian value after the header whose length is in
                // stageData[0].
                int k = (stageData[tileDataPosition++] & 0xFF) << 8 | (stageData[tileDataPosition++] & 0xFF);
                pngTemplate = new byte[285];
                tileImages = new Image[k];
                // Builds a 285-byte PNG skeleton from the chunk data; tile pixels are filled into
                // the gaps between these copies.
                System.arraycopy(chunkData, 0, pngTemplate, 0, 44);
                System.arraycopy(chunkData, 44, pngTemplate, 93, 28);
                System.arraycopy(chunkData, 72, pngTemplate, 273, 12);
                openResource("/tile.dat");
                break;
            }
            case 7:
                // Phase 7 repeats until all tiles are decoded, holding loadPhase in place.
                incPhase = isLoadDone();
                break;
            case 8:
                loadSprites();
                break;
            case 9:
                loadEntities();
                break;
            case 10:
                loadLayers();
                break;
            case 11:
                stageTimer = 0;
                scrollOffset = 0;
                resetLevel();
                // Decoding buffers are no longer needed once the level is built.
                pngTemplate = null;
                chunkData = null;
                palettes = null;
                System.gc();
                clearKeys();
                break;
            default:
                break;
        }
        if (incPhase) {
            loadPhase++;
        }
        // A slot marked 1 advances to 2 and counts as done; then a fresh empty slot is chosen at
        // random for the next step.
        if (loadSlots[loadSlot] == 1) {
            loadSlots[loadSlot]++;
            loadSlotsDone++;
        } else if ((loadSlots[loadSlot] & 1) == 0) {
            do {
                loadSlot = nextRandom(10);
            } while (loadSlots[loadSlot] != 0);
            loadSlots[loadSlot] = 1;
        }
    }

    private final void drawTextBox(int y, int size) {
        drawGraphics.setColor(16777215);
        // Three nested outlines and four corner pieces frame the box; the fill spans size plus 4
        // pixels of padding.
        drawGraphics.drawRect(9, y - 2 - 4, 157, size + 2 + 2 + 7);

        drawGraphics.drawRect(12, y - 2 - 1, 151, size + 2 + 2 + 1);
        drawGraphics.setColor(2068437);
        drawGraphics.drawRect(10, y - 2 - 3, 155, size + 2 + 2 + 5);
        drawGraphics.drawRect(11, y - 2 - 2, 153, size + 2 + 2 + 3);
        // main bg
        drawGraphics.setColor(13822451);
        drawGraphics.fillRect(13, y - 2, 150, size + 2 + 2);
        drawGraphics.drawImage(boxTextImage, 2, y - 2 - 4 - 3, 20);
        // The same corner image is drawn with transforms 2, 1 and 3 to mirror it into the other
        // corners.
        drawGraphics.drawRegion(boxTextImage, 0, 0, 11, 9, 2, 163, y - 2 - 4 - 3, 20);
        drawGraphics.drawRegion(boxTextImage, 0, 0, 11, 9, 1, 2, ((y + size + 2 + 4) + 3) - 9, 20);
        drawGraphics.drawRegion(boxTextImage, 0, 0, 11, 9, 3, 163, ((y + size + 2 + 4) + 3) - 9, 20);
    }

    private final void drawMessage(int id, int frame, boolean flag) {
        int h = textHeightOf(id);
        drawTextBox(50, h);
        drawText(id, 15, 50, 20);
        if (flag) {
            // The tabs span the text height plus 8 pixels of box padding.
            drawSideTabs(46, h + 2 + 2 + 2 + 2);
        }
    }

    private final void drawTitledBox(int id, int y) {
        drawTextBox(y, textHeightOf(id));
        drawText(id, 88, y, 17);
    }

    private final void useFont(boolean flag) {
        if (flag) {
            currentFontImage = largeFontImage;
            // Both fonts share one metrics table, since the alias points at the same array.
            currentFontData = fontDataAlias;
            lineHeight = 18;
            charSpacing = 3;
        } else {
            currentFontImage = fontDark;
            currentFontData = fontData;
            lineHeight = 15;
            charSpacing = 2;
        }
    }

    private final void drawSideTabs(int y, int h) {
        drawGraphics.setClip(83, y - 7, 10, h + 7 + 7);
        drawGraphics.drawImage(arrowImage, 83, y - 7 - 6, 20);
        drawGraphics.drawImage(arrowImage, 83, y + h, 20);
        drawGraphics.setClip(0, 0, 176, 204);
    }

    private final void drawBackdrop(int y, int height, boolean important) {
        drawGraphics.setClip(0, 0, 176, 204);
        drawGraphics.setColor(5920589);
        drawGraphics.fillRect(0, y + 1 + height - 1, 176, 1);

        // The important flag switches to a blue palette; otherwise a grey palette.
        drawGraphics.setColor(important ? 220575 : 10063983);
        drawGraphics.fillRect(0, y + 1, 176, 1);
        drawGraphics.fillRect(0, y + 1 + height - 2, 176, 1);

        drawGraphics.setColor(important ? 5552383 : 12760983);
        drawGraphics.fillRect(0, y + 1 + 1, 176, 2);
        drawGraphics.fillRect(0, y + 1 + height - 4, 176, 2);

        drawGraphics.setColor(important ? 13564927 : 14535875);
        // The inner area below the 3-pixel top border is split into two bands of roughly equal
        // height.
        int h = (height - 7 >> 1);
        drawGraphics.fillRect(0, y + 1 + 3, 176, h);

        drawGraphics.setColor(important ? 9631743 : 14535875);
        drawGraphics.fillRect(0, y + 1 + h + 3, 176, height - 7 - h);
    }

    private final void drawSideButtons(boolean rightButton, boolean leftButton) {
        if (rightButton) {
            drawGraphics.drawImage(rightSoftkeyImage, 152, 180, 20);
        }
        if (leftButton) {
            drawGraphics.drawImage(leftSoftkeyImage, 3, 180, 20);
        }
    }

    private final void drawText(int id, int startX, int startY, int flags) {
        int offset = textOffset(id);
        textX = startX;
        textY = startY;
        int end = (textData[offset] & 0xff) + offset + 1;

        // Flag 8 right-aligns and 1 centres each line; 32 bottom-aligns and 2 centres vertically.
        if ((flags & 0x8) != 0) {
            textX -= textWidth(offset);
        } else if ((flags & 0x1) != 0) {
            textX -= measureLine(offset + 1, end) >> 1;
        }
        if ((flags & 0x20) != 0) {
            textY -= textHeight(offset);
        } else if ((flags & 0x2) != 0) {
            textY -= textHeight(offset) >> 1;
        }
        offset++;

        while (offset != end) {
            currentGlyph = textData[offset++] & 0xff;

            // 255 is a space, 254 a line break
            if (255 == currentGlyph) {
                textX += charSpacing;
                continue;
            }

            if (254 == currentGlyph) {
                if ((flags & 0x8) != 0) {
                    textX = startX - textWidth(offset);
                } else if ((flags & 0x1) != 0) {
                    textX = startX - (measureLine(offset, end) >> 1);
                } else {
                    textX = startX;
                }
                textY += lineHeight;
                continue;
            }

            drawGlyph();
        }

        // Glyph drawing narrows the clip, so the full screen clip is restored afterwards.
        drawGraphics.setClip(0, 0, 176, 204);
    }

    private final int textOffset(int id) {
        int index = id << 1;
        // Texts from id 18 on use a second index table 527 bytes further into the text data.
        if (18 <= id) {
            index += 527;
        }
        // The high byte keeps its sign, so offsets are limited to 32767.
        return textData[index] << 8 | textData[index + 1] & 0xff;
    }

    private final int textHeight(int offset) {
        int height = this.lineHeight;
        int end = (textData[offset++] & 0xff) + offset;
        while (offset != end) {
            if (254 == (textData[offset++] & 0xff)) {
                height += this.lineHeight;
            }
        }
        return height;
    }

    private final int textWidth(int offset) {
        int maxWidth = 0;
        int width = 1;
        int end = (textData[offset++] & 0xff) + offset;
        while (offset != end) {
            int glyph = textData[offset++] & 0xff;
            if (255 == glyph) {
                width += charSpacing;
                continue;
            }
            if (254 == glyph) {
                if (maxWidth < width) {
                    maxWidth = width;
                }
                width = 1;
                continue;
            }
            // Glyphs overlap by one pixel, so each adds its width minus one.
            width += currentFontData[glyph * 5 + 1] - 1;
        }
        if (maxWidth < width) {
            maxWidth = width;
        }
        return maxWidth;
    }

    private final int measureLine(int offset, int end) {
        int width = 1;
        while (offset != end) {
            int glyph = textData[offset++] & 0xff;
            if (255 == glyph) {
                width += charSpacing;
                continue;
            }
            if (254 == glyph) {
                return width;
            }
            width += currentFontData[glyph * 5 + 1] - 1;
        }
        return width;
    }

    private final int textHeightOf(int id) {
        return textHeight(textOffset(id));
    }

    private final int textWidthOf(int id) {
        return textWidth(textOffset(id));
    }

    private final void drawGlyph() {
        // Each glyph has five metric bytes: y offset, width, height and the x and y position in
        // the font image.
        int glyph = currentGlyph * 5;
        int y = textY + currentFontData[glyph];
        byte width = currentFontData[glyph + 1];
        byte height = currentFontData[glyph + 2];
        drawGraphics.setClip(textX, y, width, height);
        drawGraphics.drawImage(currentFontImage, textX - (currentFontData[glyph + 3] & 0xff), y - (currentFontData[glyph + 4] & 0xff), 20);
        textX += width - 1;
    }

    private final void drawNumber(int number, int x, int y) {
        if (number >= 0xa) {
            int factor;
            // 100 is drawn as a 1 followed by two zeros; values above 100 are not otherwise
            // handled here.
            if (number == 100) {
                drawGraphics.setClip(x, y, 7, 11);
                drawGraphics.drawImage(digitImage, x - 7, y, 20);
                x += 7;
                factor = 0;
            } else {
                factor = (number / 0xa);
            }
            drawGraphics.setClip(x, y, 7, 11);
            drawGraphics.drawImage(digitImage, x - (factor * 7), y, 20);
            x += 7;
        }
        int factor = (number % 0xa);
        drawGraphics.setClip(x, y, 7, 11);
        drawGraphics.drawImage(digitImage, x - (factor * 7), y, 20);
        drawGraphics.setClip(0, 0, 176, 204);
    }

    protected final void hideNotify() {
        if (soundEnabled) {
            // A pause is only queued when sound is on, during play in mode 6 and before the game
            // has ended.
            if (!(gameEnded || 6 != gameMode)) {
                resumePending = true;
                resumeScreen = currentScreen;
                fadeX = 0;
                fadeY = 0;
                dialogTimer = 4;
            }
        }
        clearKeys();
        stopAudio();
    }

    private final void quitGame() {
        // Save data is reloaded before the MIDlet is destroyed.
        reloadSave();
        midlet.notifyDestroyed();
    }

}
