import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {

    private static int[] frameCodes = {
        42994, 68150, 31922, 31084, 30716, 8897, 22170, 48826, 50190,
        9425, 71647, 39492, 45767, 9424, 57609, 66116, 50448, 31592
    };

    private static int[] altTable = {
        5918, 6851, 6803, 6833, 6493, 6261
    };

    private int current;
    private int[] cellTypes;
    private int frameState;
    private int hitX;
    private int edgeY;

    private int bonusTimer;
    private int bombCount;
    private boolean bossActive;
    private boolean collided;
    private int screenState;
    private int dirty2;
    private int heading;
    private int cursorX;
    
    private int elapsedTicks;
    private int minX;

    private int lapCount;
    private int lapTime;
    private int bestTime;
    private int fadeLevel;
    
    private int skidStartX;
    private int questStep;

    private int auxCounter;
    private int auxValue;
    private int cameraScaleY;
    private int cameraScaleZ;
    private int cameraZoom;
    private int lastSector;
    private int lastTile;
    private byte[] frameData;
    private byte[] auxData;
    private Image auxImage;

    // Advances the current entity by one frame: slopes, tile collisions, gravity and acceleration.
    private final void updatePhysics() {
        snapToGrid(true);
        int sl_heading = cellTypes[current + 11];
        int sl_type = cellTypes[current + 23];
        int sl_bx = frameData[sl_type] << 8;
        int sl_by = frameData[sl_type + 1] << 8;
        // Upper clamp bounds: elapsedTicks and bonusTimer minus the frame's far offsets, shifted
        // into the same 8-bit fixed-point units as positions, plus the near offsets. Shift binds
        // looser than minus, so the subtraction happens before the shift.
        int sl_tx = (elapsedTicks - frameData[sl_type + 2] << 8) + sl_bx;
        int sl_ty = (bonusTimer - frameData[sl_type + 3] << 8) + sl_by;
        // Box offsets around the position: ox/oy reach back by the near offsets, px/ph reach
        // forward by the far offsets minus the near ones.
        int sl_ox = -(frameData[sl_type] << 8);
        int sl_oy = -(frameData[sl_type + 1] << 8);
        int sl_px = sl_ox + (frameData[sl_type + 2] << 8);
        int sl_ph = sl_oy + (frameData[sl_type + 3] << 8);
        int sl_state = cellTypes[current];
        int sl_x = cellTypes[current + 3];
        int sl_y = cellTypes[current + 4];
        int sl_air = cellTypes[current + 5];
        int sl_vx = cellTypes[current + 13];
        int sl_vy = cellTypes[current + 14];
        int sl_spd = cellTypes[current + 15];
        int sl_state4 = cellTypes[current + 17];
        int sl_extra = cellTypes[current + 18];
        int sl_extx = cellTypes[current + 19];
        int sl_exty = cellTypes[current + 20];
        int sl_sy = 0;
        int sl_sx = 0;
        // Keeps the position from before this frame in slots 6 and 7 before anything moves it.
        cellTypes[current + 6] = sl_x;
        cellTypes[current + 7] = sl_y;
        int sl_cont = cellAt(sl_x, sl_y);
        // The starting cell is kept so the slope-transition check after the loop can compare where
        // the entity began with where it ended.
        int sl_startCont = sl_cont;
        int sl_steps = sl_spd;

        // Moves the entity in sub-steps: sl_steps starts at the speed and drops by 256 each pass,
        // so a speed of 600 gives passes of 256, 256 and 88, and the loop ends only when it
        // reaches zero.
        do {
            int sl_ssx = sl_x;
            int sl_ssy = sl_y;
            int sl_sscont = sl_cont;
            int sl_dx = 0;
            int sl_dy = 0;
            // With zero speed the direction stays (0,0); guarding here keeps the division from
            // throwing.
            if (sl_spd != 0) {
                sl_dx = (sl_vx << 8) / sl_spd;
                sl_dy = (sl_vy << 8) / sl_spd;
            }

            int sl_temp = 0;
            int sl_aux = 0;
            // Cell types 5 to 12 reshape the step direction with fixed-point trig and vertical
            // scale factors. 181 and 362 over 256 are about 0.707 and 1.414, and 120 and 90 shrink
            // the vertical part. When the entity is on the ground (sl_air == 0) a constant push
            // from cameraScaleZ is stored for later; when airborne and flag 4 is set, the height
            // changes instead.
            switch (cellAt(sl_x, sl_y)) {
                case 5:
                    if (sl_air == 0) {
                        sl_sy = cameraScaleZ;
                    } else if (hasFlag(current, 4)) {
                        sl_air += sl_dy * 181 >> 8;
                    }
                    sl_dy = sl_dy * 362 >> 8;
                    break;
                case 6:
                    sl_temp = cosine(-8);
                    sl_aux = sine(-8);
                    sl_dx = sl_dx * sl_temp - sl_dy * sl_aux >> 8;
                    // This uses sl_dx as already rotated on the line above, not the original
                    // value, so the result is not a pure rotation; keep that order if the motion
                    // is to stay the same.
                    sl_dy = sl_dx * sl_aux + sl_dy * sl_temp >> 8;
                    if (sl_air == 0) {
                        sl_sx = -(cameraScaleZ * cosine(32) >> 8);
                        sl_sy = cameraScaleZ * sine(32) >> 8;
                    } else if (hasFlag(current, 4)) {
                        sl_temp = sl_dx * cosine(32) - sl_dy * sine(32) >> 8;
                        sl_air -= 181 * sl_temp >> 8;
                    }
                    sl_dy = sl_dy * 362 >> 8;
                    break;
                case 7:
                    sl_dx += -sl_dy * 181 >> 8;
                    sl_dy = sl_dy * 181 >> 8;
                    sl_temp = cosine(-32);
                    sl_aux = sine(-32);
                    sl_dx = sl_dx * sl_temp - sl_dy * sl_aux >> 8;
                    sl_dy = sl_dx * sl_aux + sl_dy * sl_temp >> 8;
                    if (sl_air == 0) {
                        sl_sx = -cameraScaleZ;
                    } else if (hasFlag(current, 4)) {
                        sl_air -= 181 * sl_dx >> 8;
                    }
                    sl_dy = sl_dy * 362 >> 8;
                    break;
                case 8:
                    sl_temp = cosine(8);
                    sl_aux = sine(8);
                    sl_dx = sl_dx * sl_temp - sl_dy * sl_aux >> 8;
                    sl_dy = sl_dx * sl_aux + sl_dy * sl_temp >> 8;
                    if (sl_air == 0) {
                        sl_sx = -(cameraScaleZ * cosine(32) >> 8);
                        sl_sy = -(cameraScaleZ * sine(32) >> 8);
                    } else if (hasFlag(current, 4)) {
                        sl_temp = sl_dx * cosine(-32) - sl_dy * sine(-32) >> 8;
                        sl_air -= 181 * sl_temp >> 8;
                    }
                    sl_dy = sl_dy * 120 >> 8;
                    break;
                case 9:
                    if (sl_air == 0) {
                        sl_sy = -cameraScaleZ;
                    } else if (hasFlag(current, 4)) {
                        sl_air -= sl_dy * 181 >> 8;
                    }
                    sl_dy = sl_dy * 90 >> 8;
                    break;
                case 10:
                    sl_temp = cosine(-8);
                    sl_aux = sine(-8);
                    sl_dx = sl_dx * sl_temp - sl_dy * sl_aux >> 8;
                    sl_dy = sl_dx * sl_aux + sl_dy * sl_temp >> 8;
                    if (sl_air == 0) {
                        sl_sx = cameraScaleZ * cosine(32) >> 8;
                        sl_sy = -(cameraScaleZ * sine(32) >> 8);
                    } else if (hasFlag(current, 4)) {
                        sl_temp = sl_dx * cosine(32) - sl_dy * sine(32) >> 8;
                        sl_air += 181 * sl_temp >> 8;
                    }
                    sl_dy = sl_dy * 120 >> 8;
                    break;
                case 11:
                    sl_dx += 181 * sl_dy >> 8;
                    sl_dy = 181 * sl_dy >> 8;
                    sl_temp = cosine(32);
                    sl_aux = sine(32);
                    sl_dx = sl_dx * sl_temp - sl_dy * sl_aux >> 8;
                    sl_dy = sl_dx * sl_aux + sl_dy * sl_temp >> 8;
                    if (sl_air == 0) {
                        sl_sx = cameraScaleZ;
                    } else if (hasFlag(current, 4)) {
                        sl_air += 181 * sl_dx >> 8;
                    }
                    sl_dy = sl_dy * 362 >> 8;
                    break;
                case 12:
                    sl_temp = cosine(8);
                    sl_aux = sine(8);
                    sl_dx = sl_dx * sl_temp - sl_dy * sl_aux >> 8;
                    sl_dy = sl_dx * sl_aux + sl_dy * sl_temp >> 8;
                    if (sl_air == 0) {
                        sl_sx = cameraScaleZ * cosine(32) >> 8;
                        sl_sy = cameraScaleZ * sine(32) >> 8;
                    } else if (hasFlag(current, 4)) {
                        sl_temp = sl_dx * cosine(-32) - sl_dy * sine(-32) >> 8;
                        sl_air += 181 * sl_temp >> 8;
                    }
                    sl_dy = sl_dy * 362 >> 8;
            }

            int sl_nextX;
            int sl_nextY;
            // A remaining step under 8 is scaled by sl_steps/256. Larger remainders move the full
            // per-pass delta, including the final partial pass of 8 to 255.
            if (sl_steps < 8) {
                sl_nextX = sl_x + (sl_dx * sl_steps >> 8);
                sl_nextY = sl_y + (sl_dy * sl_steps >> 8);
            } else {
                sl_nextX = sl_x + sl_dx;
                sl_nextY = sl_y + sl_dy;
            }

            int sl_nx = sl_nextX;
            int sl_ny = sl_nextY;
            // Clamps the new position into the bounds box from the frame data; the unclamped point
            // is kept in sl_nx/sl_ny so a clamp can be detected below.
            sl_x = median(sl_bx, sl_nextX, sl_tx);
            sl_y = median(sl_by, sl_nextY, sl_ty);

            // Clamps at zero so the last partial pass ends the loop instead of going negative.
            if (sl_steps - 256 < 0) {
                sl_steps = 0;
            } else {
                sl_steps -= 256;
            }

            // Collision only runs when flag 32 is set; without it the entity moves through every
            // cell type.
            if (hasFlag(current, 32)) {
                // A hit is a clamped position or a trace that returns 14. Sliding tries the X part
                // alone, then the Y part alone; whichever axis is still free is kept as the new
                // velocity, and the entity goes back to the start of this step.
                if (sl_nx != sl_x || sl_ny != sl_y
                        || 14 == traceSegment(sl_x - sl_ssx, sl_y - sl_ssy,
                                median(sl_bx, sl_x + sl_ox, sl_tx), median(sl_bx, sl_x + sl_px, sl_tx),
                                median(sl_by, sl_y + sl_oy, sl_ty), median(sl_by, sl_y + sl_ph, sl_ty))) {
                    int sl_boxLeft = median(sl_bx, sl_ssx + sl_ox, sl_tx);
                    int sl_boxRight = median(sl_bx, sl_ssx + sl_px, sl_tx);
                    int sl_boxTop = median(sl_by, sl_ssy + sl_oy, sl_ty);
                    int sl_boxBottom = median(sl_by, sl_ssy + sl_ph, sl_ty);
                    if (sl_vx != 0 && sl_vy != 0) {
                        if (14 == traceSegment(sl_vx, 0, sl_boxLeft + sl_vx, sl_boxRight + sl_vx, sl_boxTop, sl_boxBottom)) {
                            if (14 == traceSegment(0, sl_vy, sl_boxLeft, sl_boxRight, sl_boxTop + sl_vy, sl_boxBottom + sl_vy)) {
                                approxHypot(sl_vx, sl_vy);
                                hitX = 0;
                                edgeY = 0;
                            } else {
                                hitX = 0;
                                edgeY = sl_vy;
                            }
                        } else {
                            hitX = sl_vx;
                            edgeY = 0;
                        }
                    } else {
                        approxHypot(sl_vx, sl_vy);
                        hitX = 0;
                        edgeY = 0;
                    }
                    sl_x = sl_ssx;
                    sl_y = sl_ssy;
                    sl_vx = hitX;
                    sl_vy = edgeY;
                    sl_spd = approxHypot(sl_vx, sl_vy);
                }

                switch (sl_cont = cellAt(sl_x, sl_y)) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        // Leaving a type-17 cell for a flat cell: if the probe finds depth below
                        // the old point, drop by that amount; otherwise push back to the start of
                        // the step.
                        if (17 == sl_sscont) {
                            if ((sl_temp = probeDepth(sl_ssx, sl_ssy, 40960)) > 0) {
                                sl_y += sl_temp;
                                sl_air += sl_temp;
                                // Type-1 entities also raise collided and may take a new vertical
                                // value from tryEscape via slot 17.
                                if (sl_state == 1) {
                                    collided = true;
                                    if (tryEscape(false, 0)) {
                                        sl_state4 = cellTypes[current + 17];
                                    }
                                }
                            } else {
                                snapBack(sl_ssx, sl_ssy, sl_vx, sl_vy);
                                sl_x = sl_ssx;
                                sl_y = sl_ssy;
                                sl_vx = hitX;
                                sl_vy = edgeY;
                                sl_spd = approxHypot(sl_vx, sl_vy);
                                break;
                            }
                        }

                        // Only type-1 entities record ground position and a sector index. Cell
                        // values 4..0 map to lastSector 0..4, in reverse order.
                        if (sl_state == 1) {
                            if (sl_air == 0) {
                                skidStartX = sl_x;
                                questStep = sl_y;
                            }
                            if (sl_cont == 4) {
                                lastSector = 0;
                            } else if (sl_cont == 3) {
                                lastSector = 1;
                            } else if (sl_cont == 2) {
                                lastSector = 2;
                            } else if (sl_cont == 1) {
                                lastSector = 3;
                            } else if (sl_cont == 0) {
                                lastSector = 4;
                            }
                        }
                        break;
                    // Type-13 cells set a surface offset from slope plus grade. A probe result
                    // that is positive replaces it with a negative lift capped at the grade.
                    case 13: {
                        sl_aux = slopeAt(sl_x, sl_y);
                        int sl_grade = gradeAt(sl_x, sl_y);
                        sl_temp = sl_grade + sl_aux;
                        if (17 == cellAt(sl_ssx, sl_ssy)) {
                            if ((sl_aux = probeDepth(sl_ssx, sl_ssy, sl_grade)) > 0) {
                                sl_temp = -minOf(sl_aux, sl_grade);
                            } else if (17 != cellAt(sl_x, sl_y + sl_grade)
                                    && (sl_aux = probeDepth(sl_ssx, sl_ssy, 40960)) > 0) {
                                sl_temp = -minOf(sl_aux, sl_grade);
                            }
                        } else if ((sl_aux = probeDepth(sl_ssx, sl_ssy, sl_grade)) > 0) {
                            sl_temp = -minOf(sl_aux, sl_grade);
                        }

                        // A negative offset pushes type-2 movers back. Others are lifted, then
                        // stepped down 8 units at a time until they leave 13/14 cells.
                        if (sl_temp < 0) {
                            if (isMovingType2(sl_state)) {
                                snapBack(sl_ssx, sl_ssy, sl_vx, sl_vy);
                                sl_x = sl_ssx;
                                sl_y = sl_ssy;
                                sl_vx = hitX;
                                sl_vy = edgeY;
                                sl_spd = approxHypot(sl_vx, sl_vy);
                                break;
                            } else {
                                sl_y -= sl_temp;
                                sl_air -= sl_temp;

                                int sl_onCont = cellAt(sl_x, sl_y);
                                while (13 == sl_onCont || 14 == sl_onCont) {
                                    sl_y += 8;
                                    sl_air += 8;
                                    sl_onCont = cellAt(sl_x, sl_y);
                                }

                                if (sl_state == 1) {
                                    collided = true;
                                    if (tryEscape(false, 0)) {
                                        sl_state4 = cellTypes[current + 17];
                                    }
                                }
                                break;
                            }
                        } else if (sl_air > sl_temp) {
                            sl_y -= sl_temp;
                            sl_air -= sl_temp;
                        } else {
                            snapBack(sl_ssx, sl_ssy, sl_vx, sl_vy);
                            sl_x = sl_ssx;
                            sl_y = sl_ssy;
                            sl_vx = hitX;
                            sl_vy = edgeY;
                            sl_spd = approxHypot(sl_vx, sl_vy);
                            if (sl_state == 1 && tryEscape(false, sl_temp)) {
                                sl_state4 = cellTypes[current + 17];
                            }
                            break;
                        }
                        break;
                    }
                    case 14: {
                        // Type-14 cells are passed through downward 256 units at a time. Reaching
                        // cell -1 calls onFallOut.
                        do {
                            sl_y += 256;
                            sl_cont = cellAt(sl_x, sl_y);
                        } while (14 == sl_cont);

                        if (-1 == sl_cont) {
                            onFallOut();
                        }
                        break;
                    }
                    case 15:
                        if (isMovingType2(sl_state)) {
                            snapBack(sl_ssx, sl_ssy, sl_vx, sl_vy);
                            sl_x = sl_ssx;
                            sl_y = sl_ssy;
                            sl_vx = hitX;
                            sl_vy = edgeY;
                            sl_spd = approxHypot(sl_vx, sl_vy);
                        }
                        break;
                    case 17:
                        if (sl_sscont <= 4) {
                            if ((sl_temp = probeDepth(sl_x, sl_y, 40960)) > 0 && sl_air > sl_temp) {
                                sl_y -= sl_temp;
                                sl_air -= sl_temp;
                            } else {
                                snapBack(sl_ssx, sl_ssy, sl_vx, sl_vy);
                                sl_x = sl_ssx;
                                sl_y = sl_ssy;
                                sl_vx = hitX;
                                sl_vy = edgeY;
                                // Being blocked while entering type 17 from a flat cell also caps
                                // the speed at 256.
                                sl_spd = minOf(256, approxHypot(sl_vx, sl_vy));
                                break;
                            }
                        }

                        if (sl_state == 1 && sl_air == 0) {
                            skidStartX = sl_x;
                            questStep = sl_y;
                        }
                        break;
                    case 18:
                        // Type-18 cells call onSectorEnter once for a grounded type-1 entity. The
                        // cell position is the fixed-point position divided by 4096. bossActive
                        // blocks repeats until the entity leaves type 18, where the line after the
                        // loop clears it.
                        if (1 == sl_state && sl_air == 0 && !bossActive) {
                            onSectorEnter(sl_x / 4096, sl_y / 4096);
                            bossActive = true;
                        }
                }
            }
        } while (0 != sl_steps);

        if (1 == sl_state && sl_cont != 18) {
            bossActive = false;
        }

        int sl_temp;
        int sl_aux;

        if (hasFlag(current, 32)) {
            int sl_tail = cellAt(sl_x, sl_y);
            if (sl_state == 1 && sl_air == 0 && sl_tail != sl_startCont) {
                // The diagonal test needs a summed component above about 0.52 of the speed, which
                // is 132/256. For example, a speed of 512 gives a limit of 264.
                int sl_limit = sl_spd * 132 >> 8;
                boolean sl_down = sl_vy > 0;
                boolean sl_up = sl_vy < 0;
                boolean sl_right = sl_vx > 0;
                boolean sl_left = sl_vx < 0;
                boolean sl_dr = sl_vx + sl_vy > sl_limit;
                boolean sl_dl = -sl_vx + sl_vy > sl_limit;
                boolean sl_ul = -sl_vx - sl_vy > sl_limit;
                boolean sl_ur = sl_vx - sl_vy > sl_limit;
                boolean sl_flat = sl_tail < 5 || sl_tail == 15 || sl_tail == 16 || sl_tail == 17;
                boolean sl_hit = false;
                if (sl_startCont < 5) {
                    if (sl_tail == 5 && sl_down || sl_tail == 9 && sl_up
                            || sl_tail == 7 && sl_left || sl_tail == 11 && sl_right
                            || sl_tail == 6 && sl_dl || sl_tail == 12 && sl_dr
                            || sl_tail == 8 && sl_ul || sl_tail == 10 && sl_ur) {
                        sl_hit = true;
                    }
                } else if (sl_startCont == 5) {
                    if (sl_flat && sl_up || sl_tail == 9 && sl_up
                            || sl_tail == 6 && sl_left || sl_tail == 12 && sl_right) {
                        sl_hit = true;
                    }
                } else if (sl_startCont == 6) {
                    if (sl_flat && sl_ur || sl_tail == 5 && sl_dr
                            || sl_tail == 10 && sl_ur || sl_tail == 7 && sl_ul) {
                        sl_hit = true;
                    }
                } else if (sl_startCont == 7) {
                    if (sl_flat && sl_right || sl_tail == 6 && sl_down
                            || sl_tail == 8 && sl_up || sl_tail == 11 && sl_right) {
                        sl_hit = true;
                    }
                } else if (sl_startCont == 8) {
                    if (sl_flat && sl_dr || sl_tail == 9 && sl_ur
                            || sl_tail == 12 && sl_dr || sl_tail == 7 && sl_dl) {
                        sl_hit = true;
                    }
                } else if (sl_startCont == 9) {
                    if (sl_flat && sl_down || sl_tail == 5 && sl_down
                            || sl_tail == 8 && sl_left || sl_tail == 10 && sl_right) {
                        sl_hit = true;
                    }
                } else if (sl_startCont == 10) {
                    if (sl_flat && sl_dl || sl_tail == 9 && sl_ul
                            || sl_tail == 6 && sl_dl || sl_tail == 7 && sl_dl) {
                        sl_hit = true;
                    }
                } else if (sl_startCont == 11) {
                    if (sl_flat && sl_left || sl_tail == 12 && sl_down
                            || sl_tail == 10 && sl_up || sl_tail == 7 && sl_left) {
                        sl_hit = true;
                    }
                } else if (sl_startCont == 12) {
                    if (sl_flat && sl_ul || sl_tail == 5 && sl_dl
                            || sl_tail == 8 && sl_ul || sl_tail == 11 && sl_ur) {
                        sl_hit = true;
                    }
                }

                // Moving onto a slope against its direction, depending on the start and end cell,
                // adds upward vertical speed scaled by cameraZoom.
                if (sl_hit) {
                    sl_state4 += sl_spd * cameraZoom >> 8;
                }
            }

            if (sl_tail == 15 || sl_tail == 16) {
                if (sl_state == 1) {
                    if (sl_air == 0 && sl_state4 == 0) {
                        if (sl_startCont != sl_tail && tryEscape(true, 0)) {
                            sl_state4 = cellTypes[current + 17];
                        } else if (sl_tail == 15) {
                            // On type-15 cells, a speed above 2346 is scaled back to about 2346
                            // (600576/256) before the state changes to 11.
                            if (sl_spd > 2346) {
                                sl_temp = 600576 / sl_spd;
                                sl_vx = sl_vx * sl_temp >> 8;
                                sl_vy = sl_vy * sl_temp >> 8;
                                sl_spd = approxHypot(sl_vx, sl_vy);
                            }
                            setState(11);
                        } else if (heading >= 21845) {
                            setState(17);
                        }
                    }
                } else if (sl_state == 40) {
                    applyStateE(14);
                } else if (sl_state == 3) {
                    applyStateD(14);
                } else if (sl_state == 21) {
                    applyStateB(14);
                } else if (sl_state == 27) {
                    applyStateC(14);
                }
            }

            if (sl_state == 1) {
                lastTile = sl_tail;
            }
        }

        // Adds vertical speed to height. Reaching the ground clears both. With flag 1 set, a
        // gravity step is taken, smaller for type 1 when heading is above 43690.
        if (sl_air != 0 || sl_state4 != 0) {
            sl_air += sl_state4;
            if (sl_air < 0) {
                sl_state4 = 0;
                sl_air = 0;
            } else if (hasFlag(current, 1)) {
                sl_state4 -= sl_state == 1 && 43690 < heading ? 433 : 1735;
            }
        }

        switch (sl_state) {
            case 3:
                sl_temp = 256;
                break;
            case 21:
                sl_temp = 256;
                break;
            case 27:
                sl_temp = 256;
                break;
            case 30:
            case 45:
            case 46:
                sl_temp = 256;
                break;
            case 1:
                if (heading < 21845) {
                    sl_temp = 1024;
                } else {
                    sl_temp = 43690 < heading ? 768 : 768;
                }
                break;
            case 40:
                sl_temp = 256;
                break;
            default:
                sl_temp = 256;
        }

        // sl_smax divides the acceleration, so a larger value gives a slower response. Every
        // branch gives at least 256, so the division cannot be by zero.
        int sl_smax = sl_temp;
        int sl_smin = pickFrameRate(sl_state);
        int sl_mult = sl_extra * cosine(sl_heading) >> 8;
        sl_temp = -sl_extra * sine(sl_heading) >> 8;

        int sl_ax;
        int sl_ay;
        if (!hasFlag(current, 16)) {
            sl_ax = sl_mult;
            sl_ay = sl_temp;
        } else if (sl_mult * sl_vx + sl_temp * sl_vy > 0) {
            if (sl_spd + ((sl_extra << 8) / sl_smax) > sl_smin) {
                if (sl_spd >= sl_smin) {
                    sl_ax = 0;
                    sl_ay = 0;
                } else {
                    sl_aux = (sl_smin - sl_spd) * sl_smax >> 8;
                    // This divides by sl_extra. This branch is reached only when sl_mult or
                    // sl_temp is non-zero, so sl_extra is non-zero here.
                    sl_aux = (sl_aux << 8) / sl_extra;
                    sl_ax = sl_mult * sl_aux >> 8;
                    sl_ay = sl_temp * sl_aux >> 8;
                }
            } else {
                sl_ax = sl_mult;
                sl_ay = sl_temp;
            }
        } else {
            sl_ax = sl_mult;
            sl_ay = sl_temp;
        }
        sl_vx += (sl_ax + sl_extx << 8) / sl_smax;
        sl_vy += (sl_ay + sl_exty << 8) / sl_smax;
        if (hasFlag(current, 2)) {
            sl_vx += sl_sx;
            sl_vy += sl_sy;
        }
        sl_spd = approxHypot(sl_vx, sl_vy);
        // Grounded entities with flag 8 lose cameraScaleY/sl_smax of speed as friction. When the
        // speed is at or below that, they stop dead.
        if (sl_air == 0 && hasFlag(current, 8)) {
            int sl_maxV = (cameraScaleY << 8) / sl_smax;
            if (sl_spd > sl_maxV) {
                sl_aux = (sl_spd - sl_maxV << 8) / sl_spd;
                sl_vx = sl_vx * sl_aux >> 8;
                sl_vy = sl_vy * sl_aux >> 8;
                sl_spd = approxHypot(sl_vx, sl_vy);
            } else {
                sl_vx = 0;
                sl_vy = 0;
                sl_spd = 0;
            }
        }
        // Hard cap: a speed above 19114 is scaled to about 19114 (4893184/256).
        if (sl_spd > 19114) {
            sl_temp = 4893184 / sl_spd;
            sl_vx = sl_vx * sl_temp >> 8;
            sl_vy = sl_vy * sl_temp >> 8;
            sl_spd = approxHypot(sl_vx, sl_vy);
        }

        cellTypes[current + 3] = sl_x;
        cellTypes[current + 4] = sl_y;
        cellTypes[current + 5] = sl_air;
        cellTypes[current + 13] = sl_vx;
        cellTypes[current + 14] = sl_vy;
        cellTypes[current + 15] = sl_spd;
        cellTypes[current + 17] = sl_state4;
        // The per-frame input slots 18 to 20 are cleared, so the thrust and extra force must be
        // set again each frame.
        cellTypes[current + 18] = 0;
        cellTypes[current + 19] = 0;
        cellTypes[current + 20] = 0;
    }
}
