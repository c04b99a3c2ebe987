import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {
    private static int[] frameCodes = {42994, 68150, 31922, 31084, 30716, 8897, 22170, 48826, 50190, 9425, 71647, 39492, 45767, 9424, 57609, 66116, 50448, 31592};
    private static int[] altTable = {5918, 6851, 6803, 6833, 6493, 6261};
    private int cursorIndex;           // first visible tile column
    private int clockTick;             // first visible tile row
    private int cameraOffsetX;
    private int cameraOffsetY;
    private int cameraX;               // camera x in pixels
    private int cameraY;               // camera y in pixels
    private int scrollX;
    private int scrollStepX;
    private int scrollTargetX;
    private int scrollY;
    private int scrollStepY;
    private int scrollTargetY;
    private boolean paused;            // camera follows the player when set
    private boolean collided;
    private int ch;
    private int cameraY3;
    private int minX;
    private int lapTime;
    private int bestTime;
    private int dirty2;
    private int bonusTimer;
    private int ammo;
    private int cursorX;
    private int mapBaseOffset;
    private int enemyCount;
    private boolean bossActive;
    private int effectTimer;
    private int activeIndex;
    private int elapsedTicks;
    private int flipFlag;
    private int groupCount;
    private int stageValue;
    private byte[] animFrames;
    private int currentStage;
    private int countA;
    private int countB;
    private boolean fadeFinished;
    private boolean cutsceneActive;
    private int bossPhase;
    private int[] cellTypes;
    private int current;
    private int animFrame2;
    private int animSpeed;
    private int attackerSlot;
    private int cursorRow;
    private int heading;
    private boolean hasLeftArrow;
    private boolean hasRightArrow;
    private final int[] animFrames2 = new int[3];
    private int facingStep;
    private int fireCooldown;
    private int animTick;
    private boolean changed;
    private int currentEntity;
    private int[] enemyTypes;
    private int[] animData;
    private Graphics screenGraphics;
    private int animFrame;
    private byte[] counters;
    private Image backImage;
    private boolean hasPendingInput;
    private int loadedCount;
    private int loadStep;
    private int delayUntil;
    private int introStep;
    private int languageIndex;
    private final byte[] saveData = new byte[40];


    private final void updateCamera() {
        if (paused) {
            // When paused is set, the camera leads the player toward its facing angle, 32 px wide
            // and 37 px tall. The target is scaled by a trig table, presumably 256 = 1.0, which is
            // why the result is shifted right by 8. The offset moves toward the target by at most
            // 3 px per tick so the view slides instead of jumping.
            int tx = 32 * cosine(cellTypes[cursorRow + 11]) >> 8;
            int ty = -37 * sine(cellTypes[cursorRow + 11]) >> 8;
            if (tx < cameraOffsetX) {
                cameraOffsetX -= min(cameraOffsetX - tx, 3);
            } else {
                cameraOffsetX += min(tx - cameraOffsetX, 3);
            }
            if (ty < cameraOffsetY) {
                cameraOffsetY -= min(cameraOffsetY - ty, 3);
            } else {
                cameraOffsetY += min(ty - cameraOffsetY, 3);
            }
            // 88 and 102 centre the player in a 176x204 view. The median of 0, the centred value
            // and elapsedTicks - 176 clamps the camera so it never shows outside a map
            // elapsedTicks px wide and bonusTimer px tall. This assumes the map is at least as
            // large as the view.
            cameraX = median(0, (cellTypes[cursorRow + 3] >> 8) - 88 + cameraOffsetX, elapsedTicks - 176);
            int clampedY = median(0, (cellTypes[cursorRow + 4] >> 8) - 102 + cameraOffsetY, bonusTimer - 204);
            // While collided is set, the player was shifted by a slope, and the push in
            // cellTypes[+5] lifts the camera. The camera is then not allowed to drop below its
            // previous y. Once the push reaches 0, the flag clears.
            if (collided) {
                int push = cellTypes[cursorRow + 5] >> 8;
                if (0 == push) {
                    collided = false;
                } else if ((clampedY -= push) < cameraY) {
                    clampedY = cameraY;
                }
            }
            cameraY = clampedY;
        } else {
            // Free scroll moves by fixed steps toward a target and snaps to it once the next y
            // step would reach or pass it. Only y is tested, so scrollStepY must be positive and
            // must reach the target on the same tick that x does.
            if (scrollY + scrollStepY >= scrollTargetY) {
                scrollX = scrollTargetX;
                scrollY = scrollTargetY;
            } else {
                scrollX += scrollStepX;
                scrollY += scrollStepY;
            }
            cameraX = median(0, (scrollX >> 8) - 88, elapsedTicks - 176);
            cameraY = median(0, (scrollY >> 8) - 102 + cameraOffsetY, bonusTimer - 204);
        }
        // The tile origin is clamped 16 px earlier than the camera, to width - 192, because the
        // tile window is 12x14 tiles (192x224 px). That window is one tile larger than the 176x204
        // view, so partial tiles at the edges are covered.
        int cellX = min(cameraX, elapsedTicks - 192) / 16;
        int cellY = min(cameraY, bonusTimer - 224) / 16;
        // refresh the tiles that scrolled into view
        if (cellX != cursorIndex) {
            int from;
            int to;
            // Only the columns that entered the 12-wide window are redrawn, each across its 14
            // rows: the new left columns when scrolling left, or the columns past the old right
            // edge when scrolling right. A jump larger than the window redraws more columns than
            // are visible, but the result is still correct.
            if (cellX < cursorIndex) {
                from = cellX;
                to = cursorIndex;
            } else {
                from = cursorIndex + 12;
                to = cellX + 12;
            }
            for (; to != from; from++) {
                int yEnd = cellY + 14;
                for (int yy = cellY; yEnd != yy; yy++) {
                    drawTileColumn(from, yy);
                }
            }
            cursorIndex = cellX;
        }
        // Rows are handled after columns and use the updated cellX range, so the corner block is
        // redrawn when both axes move in one tick.
        if (cellY != clockTick) {
            int from;
            int to;
            if (cellY < clockTick) {
                from = cellY;
                to = clockTick;
            } else {
                from = clockTick + 14;
                to = cellY + 14;
            }
            for (; to != from; from++) {
                int xEnd = cellX + 12;
                for (int xx = cellX; xEnd != xx; xx++) {
                    drawTileColumn(xx, from);
                }
            }
            clockTick = cellY;
        }
        // active area around the view, in fixed point
        GameCanvas game = this;
        // The active area is the view plus a 32 px margin on the left and 16 px above, clamped at
        // 0, then extended to 416 px wide (106496 >> 8) and 300 px tall (76800 >> 8). All values
        // are 8-bit fixed point.
        if (cameraX < 16) {
            game.minX = 0;
        }
        else {
            game.minX = (game.cameraX << 8) - 8192;
        }
        if (game.cameraY < 16) {
            game.bestTime = 0;
        }
        else {
            game.bestTime = game.cameraY - 16 << 8;
        }
        game.lapTime = game.minX + 106496;
        game.dirty2 = game.bestTime + 76800;
        // loadedCount is reset every tick, and a trigger touched during the pair scan below sets
        // it. The value is consumed after the scan.
        loadedCount = 0;
        // Entities form a singly linked list through enemyTypes[2*i + 1], ending at -1. Each
        // entity's record is 33 ints long in cellTypes, starting with its type. Every unordered
        // pair is visited once.
        for (int ent = currentEntity; -1 != ent; ent = enemyTypes[(ent << 1) + 1]) {
            int baseA = ent * 33;
            int typeA = cellTypes[baseA];
            for (int next = enemyTypes[(ent << 1) + 1]; -1 != next; next = enemyTypes[(next << 1) + 1]) {
                int baseB = next * 33;
                int typeB = cellTypes[baseB];
                int side;
                // The pair is ordered so that P is the player (type 1) when present, or else a
                // moving entity. Pairs in which neither is type 1 nor moving are skipped.
                if (typeA == 1) {
                    side = 0;
                }
                else if (typeB == 1) {
                    side = 1;
                }
                else if (isMovingType1(typeA)) {
                    side = 0;
                }
                else {
                    if (!isMovingType1(typeB)) {
                        continue;
                    }
                    side = 1;
                }
                int typeP;
                int typeQ;
                int baseP;
                int baseQ;
                if (side == 0) {
                    typeP = typeA;
                    typeQ = typeB;
                    baseP = baseA;
                    baseQ = baseB;
                }
                else {
                    typeP = typeB;
                    typeQ = typeA;
                    baseP = baseB;
                    baseQ = baseA;
                }
                boolean movingP = isMovingType1(typeP);
                boolean movingQ = isMovingType1(typeQ);
                // Flag 64 allows contact with static entities and flag 128 allows contact with
                // moving ones. Both sides must allow the other's kind before any collision test is
                // made.
                if ((hasFlag(baseP, 64) || !movingQ) && (hasFlag(baseP, 128) || movingQ) && (hasFlag(baseQ, 64) || !movingP) && (hasFlag(baseQ, 128) || movingP)) {
                    if (typeP == 1) {
                        if (collides(baseP, baseQ)) {
                            int code = typeQ;
                            int cell = baseQ;
                            GameCanvas game1 = this;
                            current = game1.cursorRow;
                            switch (code) {
                                case 4:
                                case 11:
                                case 31:
                                case 32:
                                case 33:
                                case 37:
                                case 38:
                                case 39:
                                    // Pushers act only when heading is at or below 43690, about
                                    // two thirds of 65535. 19 is the diagonal angle index used for
                                    // the four corner directions, and the push strength is
                                    // bossPhase.
                                    if (game1.heading <= 43690) {
                                        int dx;
                                        int dy;
                                        if (code == 31) {
                                            dx = 0;
                                            dy = -game1.bossPhase;
                                        }
                                        else if (code == 32) {
                                            dx = game1.bossPhase * game1.cosine(19) >> 8;
                                            dy = -game1.bossPhase * game1.sine(19) >> 8;
                                        }
                                        else if (code == 11) {
                                            dx = game1.bossPhase;
                                            dy = 0;
                                        }
                                        else if (code == 38) {
                                            dx = game1.bossPhase * game1.cosine(19) >> 8;
                                            dy = game1.bossPhase * game1.sine(19) >> 8;
                                        }
                                        else if (code == 33) {
                                            dx = 0;
                                            dy = game1.bossPhase;
                                        }
                                        else if (code == 37) {
                                            dx = -game1.bossPhase * game1.cosine(19) >> 8;
                                            dy = game1.bossPhase * game1.sine(19) >> 8;
                                        }
                                        else if (code == 4) {
                                            dx = -game1.bossPhase;
                                            dy = 0;
                                        }
                                        else {
                                            dx = -game1.bossPhase * game1.cosine(19) >> 8;
                                            dy = -game1.bossPhase * game1.sine(19) >> 8;
                                        }
                                        int nx = game1.cellTypes[game1.current + 13];
                                        int ny = game1.cellTypes[game1.current + 14];
                                        int nz = game1.cellTypes[game1.current + 15];
                                        // A push is skipped while cooldown is running if the
                                        // player is already moving with it, meaning speed is
                                        // non-zero and the dot product is not negative. This keeps
                                        // the same pusher from stacking every tick.
                                        if (game1.fireCooldown >= 0 && nz != 0 && nx * dx + ny * dy >= 0) {
                                            continue;
                                        }
                                        game1.addOffset(dx, dy);
                                        game1.fireCooldown = 5;
                                        int vibeSlot = 0;
                                        GameCanvas other = game1;
                                        game1.vibrate(vibeSlot, false);
                                    }
                                    continue;
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 15:
                                case 16:
                                case 34:
                                case 43:
                                    game1.startMove(game1.cursorRow, game1.cellTypes[cell + 6], game1.cellTypes[cell + 7], true);
                                    game1.setSpeed(-max(1173, game1.cellTypes[game1.cursorRow + 15]));
                                    break;
                                case 9:
                                    {
                                        int ax = game1.cellTypes[cell + 3];
                                        int ay = game1.cellTypes[cell + 4];
                                        int bx = game1.cellTypes[game1.cursorRow + 3];
                                        int by = game1.cellTypes[game1.cursorRow + 4];
                                        int nx = game1.cellTypes[game1.cursorRow + 13];
                                        int ny = game1.cellTypes[game1.cursorRow + 14];
                                        int unused = 0;
                                        int vx = bx - ax;
                                        int vy = by - ay;
                                        int dist;
                                        // A zero distance is excluded so the divide below cannot
                                        // fail. The bounce happens only when the player is moving
                                        // toward the bumper.
                                        if ((dist = approxHypot(vx, vy)) != 0 && nx * vx + ny * vy <= 0) {
                                            // reflect the velocity about the contact direction
                                            int vx2 = vx * vx >> 8;
                                            int vy2 = vy * vy >> 8;
                                            int d1 = vx2 - vy2;
                                            int d2;
                                            int d3 = d2 = vx * vy >> 7;
                                            int d4 = vy2 - vx2;
                                            // This reflects the velocity (nx, ny) across the
                                            // contact vector, using the cos 2θ and sin 2θ terms
                                            // built from vx and vy. 1820416 / dist pushes the
                                            // player out by 7111 fixed-point units along the
                                            // contact line. For example, dist 256 gives a scale of
                                            // 7111.
                                            int rx = -(nx * d1 + ny * d2) / (vx2 + vy2);
                                            int ry = -(nx * d3 + ny * d4) / (vx2 + vy2);
                                            int rx2 = rx;
                                            int ry2 = ry;
                                            int rz = approxHypot(rx2, ry2);
                                            int scale = 1820416 / dist;
                                            // addOffset runs before the new velocity is stored, so
                                            // the separation uses the pre-bounce position.
                                            game1.addOffset(vx * scale >> 8, vy * scale >> 8);
                                            game1.cellTypes[game1.cursorRow + 13] = rx2;
                                            game1.cellTypes[game1.cursorRow + 14] = ry2;
                                            game1.cellTypes[game1.cursorRow + 15] = rz;
                                            int animCode = 17;
                                            GameCanvas other = game1;
                                            game1.vibrate(animCode, false);
                                            game1.current = cell;
                                            game1.resetFrame(1);
                                        }
                                        continue;
                                    }
                                case 10:
                                case 35:
                                    game1.cutsceneActive = true;
                                    game1.current = game1.cursorRow;
                                    game1.setState(11);
                                    break;
                                case 12:
                                    if (0 == game1.introStep) {
                                        game1.loadedCount = 87 + facingAngle(game1.cellTypes[cell + 3], game1.cellTypes[cell + 4]);
                                    }
                                    break;
                                case 13:
                                    if (0 == game1.introStep) {
                                        game1.loadedCount = 14;
                                    }
                                    break;
                                case 14:
                                case 47:
                                    if (1 == game1.currentStage && 0 == game1.introStep) {
                                        game1.loadedCount = 46;
                                        break;
                                    }
                                    // Integer.MAX_VALUE marks a trigger that sets the
                                    // pending-input latch below without calling setPhase.
                                    game1.loadedCount = Integer.MAX_VALUE;
                                    break;
                                case 17:
                                    game1.openUpSellUrl();
                                    game1.loadedCount = Integer.MAX_VALUE;
                                    break;
                                case 18:
                                    if (0 == game1.introStep) {
                                        game1.loadedCount = 125;
                                        game1.loadStep = 0;
                                    }
                                    break;
                                case 19:
                                    game1.openDemoUrl();
                                    game1.loadedCount = Integer.MAX_VALUE;
                                    break;
                                case 20:
                                    if (0 == game1.introStep) {
                                        game1.loadedCount = 6 + game1.languageIndex;
                                    }
                                    break;
                                case 22:
                                    game1.countA++;
                                    game1.current = cell;
                                    game1.setAnim(1, 1);
                                    game1.clearFlags(1248);
                                    game1.addFlags(2048);
                                    continue;
                                case 23:
                                    {
                                        int animCode = 16;
                                        GameCanvas other = game1;
                                        game1.vibrate(animCode, false);
                                        game1.countB++;
                                        game1.cellTypes[cell + 27] = 0;
                                        game1.cellTypes[cell + 22] = 10;
                                        game1.cellTypes[cell + 21] = 16384;
                                        continue;
                                    }
                                case 24:
                                    {
                                        int animCode = 15;
                                        GameCanvas other = game1;
                                        game1.vibrate(animCode, false);
                                        int wantA = game1.facingStep << 1;
                                        int haveA = game1.cellTypes[game1.cursorRow + 2];
                                        if (wantA != haveA) {
                                            int k = 0;
                                            // At most 2 units are refilled per pickup, and never
                                            // past facingStep * 2. Each unit also bumps
                                            // counters[haveA >> 1].
                                            while (k < 2) {
                                                if (haveA < wantA) {
                                                    game1.counters[haveA >> 1]++;
                                                    haveA++;
                                                    k++;
                                                }
                                                else {
                                                    break;
                                                }
                                            }
                                            game1.cellTypes[game1.cursorRow + 2] = haveA;
                                        }
                                        // Offsets 27, 22 and 21 are written identically for each
                                        // consumed pickup.
                                        game1.cellTypes[cell + 27] = 0;
                                        game1.cellTypes[cell + 22] = 10;
                                        game1.cellTypes[cell + 21] = 16384;
                                        continue;
                                    }
                                case 25:
                                    if (game1.animSpeed != cell) {
                                        game1.heading = 32767;
                                        game1.setControlMode(1);
                                        game1.clearFlags(34815);
                                        game1.changed = true;
                                        game1.hasLeftArrow = false;
                                        game1.hasRightArrow = false;
                                        game1.current = cell;
                                        game1.animFrame2 = cell;
                                        game1.animSpeed = -1;
                                        game1.attackerSlot = 0;
                                        int pathX = game1.cellTypes[game1.cursorRow + 3] / 4096;
                                        int pathY = game1.cellTypes[game1.cursorRow + 4] / 4096;
                                        int pathXc = pathX;
                                        GameCanvas other = game1;
                                        // find the nearest node of the current group
                                        int bestDist = Integer.MAX_VALUE;
                                        int pos = other.effectTimer;
                                        for (int ii = 0; ii != other.groupCount; ii++) {
                                            for (int jj = other.animFrames[pos++]; 0 != jj; jj--) {
                                                int px = other.animFrames[pos++] & 0xff;
                                                int py = other.animFrames[pos++] & 0xff;
                                                int dd;
                                                if (other.cursorX == ii && (dd = approxHypot(px - pathXc, py - pathY)) < bestDist) {
                                                    other.activeIndex = pos;
                                                    bestDist = dd;
                                                }
                                                pos = (other.animFrames[pos++] << 1) + pos;
                                            }
                                        }
                                        game1.resolveTarget();
                                        game1.resolveFacing();
                                        int turn;
                                        // The angle difference is taken mod 256 to choose the turn
                                        // direction. An exactly opposite difference of 128 leaves
                                        // the previous direction in place.
                                        if ((turn = game1.cellTypes[game1.current + 10] - game1.cellTypes[game1.current + 11] & 0xff) < 128) {
                                            game1.cellTypes[game1.current + 12] = 0;
                                        }
                                        else if (128 < turn) {
                                            game1.cellTypes[game1.current + 12] = 1;
                                        }
                                    }
                                    continue;
                                case 26:
                                    game1.animTick = 90;
                                    game1.addFlags(8192);
                                    game1.cellTypes[cell + 27] = 0;
                                    game1.cellTypes[cell + 22] = 10;
                                    game1.cellTypes[cell + 21] = 16384;
                                    break;
                                case 28:
                                    {
                                        int animCode = 15;
                                        GameCanvas other = game1;
                                        game1.vibrate(animCode, false);
                                        if (game1.facingStep + 1 <= 7) {
                                            game1.facingStep++;
                                            game1.cellTypes[game1.current + 2] = game1.facingStep << 1;
                                        }
                                        game1.saveData[slotOffset(game1.currentStage)] |= 1;
                                        game1.initCounters();
                                        game1.cellTypes[cell + 27] = 0;
                                        game1.cellTypes[cell + 22] = 10;
                                        game1.cellTypes[cell + 21] = 16384;
                                        break;
                                    }
                                case 29:
                                case 41:
                                case 42:
                                    if (game1.heading > 43690) {
                                        if (code == 41) {
                                            continue;
                                        }
                                        if (code == 29) {
                                            game1.current = cell;
                                            game1.setAnim(1, 1);
                                        }
                                    }
                                    // heading below 21845 and above 43690 split its 0 to 65535
                                    // range into thirds, which gate which platforms react.
                                    if (game1.heading < 21845 && code == 42 && game1.cellTypes[game1.cursorRow + 1] == 4) {
                                        game1.current = cell;
                                        game1.setAnim(1, 1);
                                    }
                                    if (code == 41) {
                                        game1.cellTypes[game1.cursorRow + 3] = game1.cellTypes[game1.cursorRow + 6];
                                        game1.cellTypes[game1.cursorRow + 4] = game1.cellTypes[game1.cursorRow + 7];
                                        int targetY = game1.cellTypes[cell + 4];
                                        int curY = game1.cellTypes[game1.cursorRow + 4];
                                        game1.cellTypes[game1.cursorRow + 13] = 0;
                                        int step;
                                        if (curY < targetY) {
                                            step = -256;
                                        }
                                        else {
                                            step = 256;
                                        }
                                        // For code 41, the player is restored to its previous
                                        // position and then stepped 1 px at a time away from the
                                        // platform's y until it no longer overlaps. This assumes
                                        // the overlap clears.
                                        while (game1.collides(game1.cursorRow, cell)) {
                                            game1.cellTypes[game1.cursorRow + 4] += step;
                                        }
                                    }
                                    else {
                                        game1.moveSprite(game1.cursorRow, cell);
                                    }
                                    game1.current = game1.cursorRow;
                                    if (game1.cellTypes[game1.current + 1] == 15) {
                                        game1.stopMotion();
                                        game1.setState(0);
                                        int sx = game1.cellTypes[game1.current + 3];
                                        int sy = game1.cellTypes[game1.current + 4];
                                        int kind;
                                        // When landing on a type-13 slope tile, y and the camera
                                        // push value are both shifted by the slope, and collided
                                        // makes the camera follow that push.
                                        if ((kind = game1.cellTypeAt(sx, sy)) == 13) {
                                            int slope = game1.slopeAt(sx, sy);
                                            game1.cellTypes[game1.current + 4] += slope;
                                            game1.cellTypes[game1.current + 5] += slope;
                                            game1.collided = true;
                                        }
                                    }
                                    continue;
                                case 36:
                                    game1.heading = 65535;
                                    break;
                                case 44:
                                    game1.heading = 0;
                                    break;
                                default:
                                    break;
                            }
                            if (isMovingType1(code)) {
                                // Contact with a moving hazard starts a knockback on the player
                                // unless flag 8192 is set or certain state-4 conditions hold.
                                // Otherwise the other entity is knocked back.
                                if (!game1.hasFlag(game1.cursorRow, 8192) && (game1.cellTypes[game1.cursorRow + 1] != 4 || !game1.hasFlag(cell, 32768))) {
                                    if (game1.cellTypes[cell + 1] != 9) {
                                        if (game1.cellTypes[game1.cursorRow + 1] != 9 && game1.animTick == 0) {
                                            game1.startMove(game1.cursorRow, game1.cellTypes[cell + 6], game1.cellTypes[cell + 7], true);
                                            game1.setState(9);
                                        }
                                        if (game1.cellTypes[cell + 1] == 4) {
                                            game1.current = cell;
                                            switch (code) {
                                                case 21:
                                                    game1.applyStateB(5);
                                                    break;
                                                case 27:
                                                    game1.applyStateC(0);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                }
                                else {
                                    if (game1.cellTypes[game1.cursorRow + 31] == 1 && game1.cellTypes[game1.cursorRow + 1] == 4) {
                                        game1.setSpeed(0);
                                        game1.setState(2);
                                    }
                                    game1.startMove(cell, game1.cellTypes[game1.cursorRow + 6], game1.cellTypes[game1.cursorRow + 7], true);
                                    game1.dispatch(cell, 9);
                                    if (game1.cellTypes[cell + 2] > 0) {
                                        int animCode = 3;
                                        GameCanvas other = game1;
                                        game1.vibrate(animCode, false);
                                    }
                                }
                            }
                        }
                    }
                    else if (!movingQ && collides(baseP, baseQ)) {
                        int code = typeQ;
                        int cell = baseQ;
                        int pos = baseP;
                        GameCanvas game1 = this;
                        switch (code) {
                            case 29:
                            case 41:
                            case 42:
                                game1.moveSprite(pos, cell);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            // After the scan, a trigger fires once. It waits until animFrame passes delayUntil,
            // and hasPendingInput blocks repeats until a tick with no trigger clears it.
            if (0 == introStep) {
                if (0 == loadedCount) {
                    hasPendingInput = false;
                }
                else if (!hasPendingInput && delayUntil < animFrame) {
                    setSpeed(-max(1173, cellTypes[cursorRow + 15]));
                    if (Integer.MAX_VALUE != loadedCount) {
                        setPhase(loadedCount);
                    }
                    hasPendingInput = true;
                }
            }
        }
    }

    private final int cellTypeAt(int px, int py) {
        // fixed point to pixels, then to tile indices and offsets inside the tile
        int tx = px >> 8;
        int ty = py >> 8;

        int lx = tx % 16;
        int ly = ty % 16;
        int cx = tx / 16;
        int cy = ty / 16;

        // Negatives are tested on the fixed-point inputs before use, because % and / on a negative
        // value round toward zero and would map it into tile 0. flipFlag is the map width and ammo
        // the map height in tiles.
        if (px < 0 || py < 0 || cx >= flipFlag || cy >= ammo) {
            return -1; // out of bounds
        }

        // each tile holds two types split along its diagonal
        int off = enemyCount + ((cx + cy * flipFlag) << 1);
        // Each tile is a big-endian 16-bit code read from animFrames starting at enemyCount, two
        // bytes per tile in row-major order with flipFlag tiles per row. Bit 0 picks which
        // diagonal splits the tile. (code >> 1) % 19 gives one half's type and code / 38 gives the
        // other's. For example, code 1000 is even, so one half is 500 % 19 = 6 and the other is
        // 1000 / 38 = 26.
        int code = (((animFrames[off] & 0xFF) << 8) | (animFrames[off + 1] & 0xFF));
        if (0 == (code & 1)) {
            // (lx << 4) / 16 is just lx, so for an even code the split is the anti-diagonal ly +
            // lx > 16 and for an odd code it is the main diagonal ly < lx. A point on the line
            // itself falls to the second type.
            if (16 - ly < (lx << 4) / 16) {
                return (code >> 1) % 19;
            }

            return code / 38;
        }

        if (ly < (lx << 4) / 16) {
            return code / 38;
        }

        return (code >> 1) % 19;
    }

    private final int tileType(int cx, int cy, int lx, int ly) {
        // This does the same lookup as cellTypeAt but takes the tile and in-tile offsets already
        // split, so the scan loops avoid a divide per pixel. It must stay in step with
        // cellTypeAt's decoding.
        if (cx < 0 ||  cx >= flipFlag || cy < 0 || cy >= ammo) {
            return -1; // out of bounds
        }

        int off = enemyCount + ((cx + cy * flipFlag) << 1);
        int code = (((animFrames[off] & 0xFF) << 8) | (animFrames[off + 1] & 0xFF));
        if (0 == (code & 1)) {
            if (16 - ly < (lx << 4) / 16) {
                return (code >> 1) % 19;
            }

            return code / 38;
        }

        if (ly < (lx << 4) / 16) {
            return code / 38;
        }

        return (code >> 1) % 19;
    }

    /**
     * Only type 14 is reported, and -1 means no hit. The leading edge is chosen by the sign of
     * each velocity component, x1/y1 when moving positive and x0/y0 when moving negative. A zero
     * component skips that axis.
     */
    private final int probeSpan(int dx, int dy, int x0, int x1, int y0, int y1) {
        int hitX = -1;
        int hitY = -1;
        if (dx > 0) {
            hitX = scanHorizontal(x1, y0, y1);
        } else if (dx < 0) {
            hitX = scanHorizontal(x0, y0, y1);
        }

        if (hitX == 14) {
            return 14;
        }

        if (dy > 0) {
            hitY = scanVertical(y1, x0, x1);
        } else if (dy < 0) {
            hitY = scanVertical(y0, x0, x1);
        }

        if (hitY == 14) {
            return 14;
        }

        return -1;
    }

    /**
     * This walks one pixel at a time down a vertical edge at x = fixed, from row from to row to
     * inclusive, carrying the tile and in-tile row forward instead of dividing each step. All
     * three inputs are 8-bit fixed point.
     */
    private final int scanHorizontal(int fixed, int from, int to) {
        int fx = fixed >> 8;
        int fy = from >> 8;
        int ty = to >> 8;
        int cellX = fx / 16;
        int lx = fx % 16;
        int row = fy;
        int cellY = fy / 16;
        int ly = fy % 16;
        // If from is below to, the loop does nothing and returns -1. A negative fixed x still
        // reaches tileType as the split cellX/lx, where cellX < 0 is only caught when fx < -15.
        while (row <= ty) {
            if (14 == tileType(cellX, cellY, lx, ly)) {
                return 14;
            }

            row++;
            if (++ly >= 16) {
                ly = 0;
                cellY++;
            }
        }

        return -1;
    }

    /**
     * This is the horizontal-edge version of scanHorizontal, walking x from from to to inclusive
     * along row y = fixed.
     */
    private final int scanVertical(int fixed, int from, int to) {
        int fy = fixed >> 8;
        int fx = from >> 8;
        int tx = to >> 8;
        int cellY = fy / 16;
        int ly = fy % 16;
        int col = fx;
        int cellX = fx / 16;
        int lx = fx % 16;
        while (col <= tx) {
            if (14 == tileType(cellX, cellY, lx, ly)) {
                return 14;
            }

            col++;
            if (++lx >= 16) {
                lx = 0;
                cellX++;
            }
        }

        return -1;
    }

}
