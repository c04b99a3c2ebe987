import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
{
	private static int[] frameCodes = {42994, 68150, 31922, 31084, 30716, 8897, 22170, 48826, 50190, 9425, 71647, 39492, 45767,
			9424, 57609, 66116, 50448, 31592};
	private static int[] altTable = {5918, 6851, 6803, 6833, 6493, 6261};
	private int cursorIndex;
	private int clockTick;
	private int screenWidth;
	private int screenHeight;
	private int mapWidth;
	private int mapHeight;
	private int tileCols;
	private int tileRows;
	private int scrollX;
	private int scrollY;
	private int targetScrollX;
	private int targetScrollY;
	private int level;
	private int score;
	private int lives;
	// visible area: minX, lapTime (max x), bestTime (min y), dirty2 (max y)
	private int minX;
	private int lapTime;
	private int bestTime;
	private int dirty2;
	private int gameState;
	private int menuIndex;
	private int menuCount;
	private int frameCount;
	private int keyState;
	private int keyPressed;
	private int enemyCount;
	private boolean paused;
	private boolean soundOn;
	private boolean cutsceneActive;
	private boolean falling;
	// sprite records, 33 ints each
	private int[] cellTypes;
	// offset of the sprite record being worked on
	private int current;
	private int animFrame2;
	private int cursorRow;
	private int heading;
	private final int[] animFrames2 = new int[3];
	private int facingStep;
	private int idleTicks;
	private int comboTimer;
	private int animTick;
	private boolean changed;
	private boolean dirty;
	private int selectedIndex;
	private int skidStartX;
	private int questStep;
	// first sprite in draw order
	private int currentEntity;
	// draw order links: previous and next sprite for each sprite
	private int[] enemyTypes;
	private byte[] frameData;
	private byte[][] levelData;
	private byte[] mapData;
	private Graphics bufferGraphics;
	private byte[] counters;
	private long startTime = System.currentTimeMillis();
	private InputStream resourceStream;
	private final byte[][] resources = new byte[19][];
	private byte[] tileData;
	private Image bufferImage;
	private Image tileImage;

	private final void  linkSprite(int sprite)
	{
		boolean visible;
		{
			// check if sprite in the play field or not
			int sx = cellTypes[current + 3];
			int sy = cellTypes[current + 4];
			int sh = cellTypes[current + 5];
			// below the bottom edge but raised: use the raised position
			if (sy > dirty2 && sh > 0)
			{
				sy -= sh;
			}
			visible = hasFlag(current, 16640) &&
									sx >= minX && sx <= lapTime && sy >= bestTime && sy <= dirty2;
		}

		// if sprite off-screen then unlink it
		if (!visible)
		{
			// get neighbours
			int prev = enemyTypes[sprite * 2];
			int next = enemyTypes[sprite * 2 + 1];
			// if linked then unlink
			if (prev != -1 || next != -1)
			{
				// previous sprite
				if (prev != -1)
				{
					enemyTypes[prev * 2 + 1] = next;
				}
				else if (next != -1)
				{
					currentEntity = next;
				}
				// next sprite
				if (next != -1)
				{
					enemyTypes[next * 2] = prev;
				}
				// no links
				enemyTypes[sprite * 2] = -1;
				enemyTypes[sprite * 2 + 1] = -1;
			}
			return;
		}

		// special case for statics
		if (isStaticType(sprite))
		{
			// if not already first and not linked then insert at front
			if (!isStaticType(currentEntity) || currentEntity != sprite)
			{
				if (enemyTypes[sprite * 2] == -1 && enemyTypes[sprite * 2 + 1] == -1)
				{
					enemyTypes[currentEntity * 2] = sprite;
					enemyTypes[sprite * 2 + 1] = currentEntity;
					enemyTypes[sprite * 2] = -1;
					currentEntity = sprite;
				}
			}
			return;
		}
		// scan vertically for place to insert
		// sprite into linked list
		{
			int sy = cellTypes[current + 4];
			int link = currentEntity;
			int i, next, p;
			for (p = -1, i = 0; i < enemyCount; i++)
			{
				if (link == sprite)
				{
					break;
				}
				// is the linked sprite further down screen?
				// if so then we've found the right place to insert
				// our sprite
				if (sy < cellTypes[link * 33 + 4])
				{
					// statics are skipped
					if (!isStaticType(link))
					{
						// unlink sprite from current position
						// get neighbours
						int ou = enemyTypes[sprite * 2];
						int ov = enemyTypes[sprite * 2 + 1];
						// previous sprite
						if (p != -1)
						{
							enemyTypes[p * 2 + 1] = sprite;
						}
						else
						{
							currentEntity = sprite;
						}
						// insert sprite
						enemyTypes[link * 2] = sprite;
						enemyTypes[sprite * 2] = p;
						enemyTypes[sprite * 2 + 1] = link;
						// join old neighbours
						if (ou != -1)
						{
							enemyTypes[ou * 2 + 1] = ov;
						}
						if (ov != -1)
						{
							enemyTypes[ov * 2] = ou;
						}
						return;
					}
				}
				// get next sprite in list
				if ((next = enemyTypes[link * 2 + 1]) == -1)
				{
					// reached the end of the list, insert sprite here
					enemyTypes[link * 2 + 1] = sprite;
					enemyTypes[sprite * 2] = link;
					enemyTypes[sprite * 2 + 1] = -1;
					return;
				}
				p = link;
				link = next;
			}
		}
	}

	// pick the direction entry of the current animation that covers the facing angle
	private final void  pickDirectionFrame()
	{
		int facing = cellTypes[current + 10];
		int anim = cellTypes[current + 25];
		byte directions = frameData[anim + 1];
		int stride = frameData[anim] + 1;
		int entry = anim + frameData[anim + 2];
		// flip the facing when it lies outside the covered range
		if (facing < 16 * (frameData[entry] & 0xf) && facing >= 16 * (frameData[entry + stride * (directions - 1)] >> 4 & 0xf))
		{
			cellTypes[current + 30] = 1;
			facing = 128 - facing & 0xff;
		}
		else
		{
			cellTypes[current + 30] = 0;
		}
		for (int d = 0; d < directions; d++)
		{
			byte range = frameData[entry];
			int start = 16 * (range & 0xf);
			int end = 16 * (range >> 4 & 0xf);
			if (!(start != end && (facing < start || facing >= end) && (start <= end || facing >= end && facing < start)))
			{
				cellTypes[current + 26] = entry;
				return;
			}
			entry += stride;
		}
	}

	// switch animation mode (always restarts in state 9)
	private final void  setAnim(int mode, int frameSkip)
	{
		if (mode != cellTypes[current + 24] || cellTypes[current + 1] == 9)
		{
			int animFrame = cellTypes[current + 23] + 5 + mode * 3;
			// set parameters
			cellTypes[current + 24] = mode;
			cellTypes[current + 25] = animFrame;
			cellTypes[current + 26] = animFrame + frameData[animFrame + 2];
			cellTypes[current + 27] = 0;
			resetFrame(frameSkip);
		}
	}

	// playfield type static / dynamic
	private final boolean  isStaticType(int sprite2)
	{
		int type = cellTypes[sprite2 * 33];

		return type == 33 || type == 37
				|| type == 4 || type == 39 || type == 31 || type == 32
				|| type == 11 || type == 38
				|| type == 44 || type == 36;
	}

	// playfield moving sprite type
	private static boolean isMovingType1(int type1)
	{
		return 1 == type1
				|| 21 == type1 || 27 == type1
				|| 3 == type1 || 40 == type1
				|| 30 == type1 || 45 == type1 || 46 == type1;
	}

	// playfield moving sprite type
	private static boolean isMovingType2(int type1)
	{
		return 30 == type1 || 45 == type1 || 46 == type1;
	}

	// set speed (facing angle must be set first)
	private final void  setSpeed(int speed)
	{
		if (speed == 0)
		{
			// stop
			cellTypes[current + 13] = 0;
			cellTypes[current + 14] = 0;
			cellTypes[current + 15] = 0;
		}
		else
		{
			int cos = cosine(cellTypes[current + 11]);
			int sin = sine(cellTypes[current + 11]);
			int vx = speed * cos >> 8;
			int vy = -speed * sin >> 8;
			int vel = approxHypot(vx, vy);
			cellTypes[current + 13] = vx;
			cellTypes[current + 14] = vy;
			cellTypes[current + 15] = vel;
		}
	}

	// set turn rate
	private final void  setTurn(int turn)
	{
		cellTypes[current + 16] = turn;
	}

	// turn rate: fixed values for mode 1, else the stored turn rate
	private int  pickFrameRate(int rising)
	{
		if (rising == 1)
		{
			if (heading < 21845)
			{
				return 2453;
			}
			else if (43690 < heading)
			{
				return 2346;
			}
			else
			{
				return 2346;
			}
		}
		else
		{
			return cellTypes[current + 16];
		}
	}

	private final void  setTimer(int ticks)
	{
		cellTypes[current + 18] = ticks;
	}

	private final void  addOffset(int x, int y)
	{
		cellTypes[current + 19] += x;
		cellTypes[current + 20] += y;
	}

	private final void  setFlags(int f)
	{
		int p = current + 21;
		cellTypes[p] = f;
	}

	private final void  addFlags(int f)
	{
		int p = current + 21;
		cellTypes[p] |= f;
	}

	private final void  clearFlags(int f)
	{
		int p = current + 21;
		cellTypes[p] &= ~f;
	}

	private final boolean  hasFlag(int sprite, int f)
	{
		int p = sprite + 21;
		if ((cellTypes[p] & f) != 0)
		{
			return true;
		}
		return false;
	}

	private final boolean  collides(int sprite1, int sprite2)
	{
		boolean collision;
		{
			// get block frames
			int blockFrame1 = cellTypes[sprite1 + 23];
			int blockFrame2 = cellTypes[sprite2 + 23];

			int x1 = (cellTypes[sprite1 + 3] >> 8) - frameData[blockFrame1];
			int x2 = (cellTypes[sprite2 + 3] >> 8) - frameData[blockFrame2];
			// check x
			collision = x1 < x2 + frameData[blockFrame2 + 2] && x2 < x1 + frameData[blockFrame1 + 2];
			if (collision)
			{
				int y1 = (cellTypes[sprite1 + 4] >> 8) - frameData[blockFrame1 + 1];
				int y2 = (cellTypes[sprite2 + 4] >> 8) - frameData[blockFrame2 + 1];
				// check y
				collision = y1 < y2 + frameData[blockFrame2 + 3] && y2 < y1 + frameData[blockFrame1 + 3];
				if (collision)
				{
					// check height
					collision = (cellTypes[sprite1 + 5] >> 8) < radiusOf(sprite2) && (cellTypes[sprite2 + 5] >> 8) < radiusOf(sprite1);
					if (collision)
					{
						// state 15 always collides, else both must be on the same side of sector 17
						collision = 15 == cellTypes[sprite1 + 1]
								|| (17 == sectorOf(cellTypes[sprite1 + 3], cellTypes[sprite1 + 4])) == (
										17 == sectorOf(cellTypes[sprite2 + 3], cellTypes[sprite2 + 4]));
					}
				}
			}
		}
		return collision;
	}

	private final void moveSprite(int s, int enemy)
	{
		{
			int vx = cellTypes[s + 13];
			int vy = cellTypes[s + 14];
			int sx = cellTypes[s + 6];
			int sy = cellTypes[s + 7];
			// try moving in x axis
			// if clear then we are done else try in y axis
			if (0 != vx)
			{
				cellTypes[s + 3] = sx + vx;
				cellTypes[s + 4] = sy;
				if (!collides(s, enemy))
				{
					cellTypes[s + 3] = sx;
					cellTypes[s + 4] = sy;
					cellTypes[s + 13] = vx;
					cellTypes[s + 14] = 0;
					cellTypes[s + 15] = vx;
					return;
				}
			}
			if (0 != vy)
			{
				cellTypes[s + 3] = sx;
				cellTypes[s + 4] = sy + vy;
				if (!collides(s, enemy))
				{
					cellTypes[s + 3] = sx;
					cellTypes[s + 4] = sy;
					cellTypes[s + 13] = 0;
					cellTypes[s + 14] = vy;
					cellTypes[s + 15] = vy;
					return;
				}
			}
			// can't move, stop moving
			cellTypes[s + 3] = sx;
			cellTypes[s + 4] = sy;
			cellTypes[s + 13] = 0;
			cellTypes[s + 14] = 0;
			cellTypes[s + 15] = 0;
			// still overlapping at the old position
			if (collides(s, enemy))
			{
				setState(11);
			}
		}
	}

	private final void  resetFrame(int skipRate)
	{
		cellTypes[current + 28] = skipRate;
		cellTypes[current + 29] = 0;
	}

	private final boolean  isAtFrame(int frameRate)
	{
		boolean atFrameRate = cellTypes[current + 27] == frameRate && cellTypes[current + 28] >= 0 && cellTypes[current + 29] == 0;

		return atFrameRate;
	}

	private final boolean  isLastFrame()
	{
		int nf = frameData[cellTypes[current + 25]];
		return (cellTypes[current + 27] == nf - 1 && cellTypes[current + 29] == cellTypes[current + 28]);
	}

	private final void  initCounters()
	{
		counters = new byte[7];
		for (int i = 0; i < facingStep; i++)
		{
			counters[i] = 2;
		}
	}

	private final void  releaseSelection()
	{
		if (selectedIndex * 33 == current)
		{
			dirty = false;
			selectedIndex = -1;
		}
	}

	// true unless the cursor sprite has flags 192 and no cutscene runs
	private final boolean  canAct()
	{
		if (hasFlag(cursorRow, 192) && !cutsceneActive)
		{
			return false;
		}
		return true;
	}

	private final void  enterState(int state)
	{
		comboTimer = 0;
		cellTypes[current + 23] = animFrames2[state];
		cellTypes[current + 31] = state;
		cellTypes[current + 32] = state;
		setState(0);
	}

	private final void  setState(int state)
	{
		// unchanged?
		if (state == cellTypes[current + 1])
		{
			return;
		}
		// initialise
		cellTypes[current + 22] = 0;
		changed = falling;
		int flags = cellTypes[current + 21] & 0x2000;
		setFlags(0x87ff | flags);

		switch (state)
		{
			case 0:
			{
				// deselect
				dirty = false;
				selectedIndex = -1;
				setAnim(0, -1);
				break;
			}

			case 2:
			{
				setAnim(1, -1);
				cellTypes[current + 17] = 43690 < heading ? 2730 : 5376;
				break;
			}

			case 4:
			{
				if (cellTypes[current + 31] == 1)
				{
					int ax = selectedIndex * 33;
					int npc_sx = cellTypes[ax + 3];
					int npc_sy = cellTypes[ax + 4];
					int dist = approxHypot(cellTypes[current + 3] - npc_sx, cellTypes[current + 4] - npc_sy);
					int jump = cellTypes[current + 5] - (radiusOf(ax) << 7);
					// turn to face the selected sprite and head for it
					cellTypes[current + 11] = atan2Approx(npc_sx - cellTypes[current + 3], npc_sy - cellTypes[current + 4]);
					cellTypes[current + 10] = cellTypes[current + 11];
					if (dist < 6144)
					{
						setSpeed(dist);
						cellTypes[current + 17] = -jump;
					}
					else
					{
						setSpeed(6144);
						cellTypes[current + 17] = -jump / (dist / 6144);
					}
					dirty = false;
					changed = true;
					setAnim(2, -1);
					break;
				}
				idleTicks = 0;
				setAnim(2, 0);
				if (2 == cellTypes[current + 31])
				{
					vibrate(2, false);
					setSpeed(0);
					changed = true;
					break;
				}
				vibrate(0, false);
				break;
			}

			case 9:
			{
				int health = --cellTypes[current + 2];
				counters[health >> 1]--;
				if (health == 0)
				{
					setState(14);
					vibrate(6, false);
					return;
				}
				vibrate(6, false);
				setSpeed(-3072);
				changed = true;
				cellTypes[current + 22] = 3;
				setAnim(4, -1);
				break;
			}

			case 11:
			{
				changed = true;
				setSpeed(0);
				clearFlags(0x4e0 | flags);
				addFlags(2048);
				setAnim(5, 2);
				break;
			}

			case 13:
			{
				changed = true;
				cellTypes[current + 22] = 18;
				setAnim(0, -1);
				break;
			}

			case 14:
			{
				vibrate(4, false);
				setSpeed(0);
				// falls through
			}
			case 17:
			{
				changed = true;
				clearFlags(0x4e0 | flags);
				setAnim(6, 1);
				break;
			}

			case 15:
			{
				vibrate(7, false);
				setFlags(0x180 | flags);
				// start in front of the launching sprite
				cellTypes[current + 3] = cellTypes[animFrame2 + 3] + (cosine(cellTypes[animFrame2 + 10]) * 3072 >> 8);
				cellTypes[current + 4] = cellTypes[animFrame2 + 4] + (-sine(cellTypes[animFrame2 + 10]) * 3072 >> 8);
				aimAt(cellTypes[animFrame2 + 8], cellTypes[animFrame2 + 9], true);
				cellTypes[current + 10] = cellTypes[current + 11];
				setSpeed(9216);
				setAnim(2, -1);
				changed = true;
				pickDirectionFrame();
				break;
			}

			default:
			{
				break;
			}
		}
		cellTypes[current + 1] = state;
		// flag 0x2000 was set and has been cleared
		if (0 != (flags & 0x2000) && 0 == (cellTypes[current + 21] & 0x2000))
		{
			limitEnded();
		}
	}

	// put the current sprite back at its start position
	private final void  reset()
	{
		cellTypes[current + 3] = skidStartX;
		cellTypes[current + 4] = questStep;
		cellTypes[current + 5] = 0;
		cellTypes[current + 17] = 0;
		setSpeed(0);

		cursorIndex = -12;
		clockTick = -14;

		animTick = 12;
		setState(0);
	}

	// switch to state 2 when the timer runs, the sprite is on the ground,
	// it moves fast enough (or vulnerable is set) and dist is at most 8192
	private final boolean  tryEscape(boolean vulnerable, int dist)
	{
		if (cellTypes[current + 18] != 0 && cellTypes[current + 5] == 0 && (vulnerable || cellTypes[current + 15] > 1280) && dist <= 8192)
		{
			vibrate(7, false);
			setState(2);
			return true;
		}
		return false;
	}

	// per-type state changes
	private final void  dispatch(int sprite, int sprite2)
	{
		current = sprite;
		switch (cellTypes[current])
		{
			case 3:
			{
				applyStateD(sprite2);
				return;
			}
			case 21:
			{
				applyStateB(sprite2);
				return;
			}
			case 27:
			{
				applyStateC(sprite2);
				return;
			}
			case 30:
			case 45:
			case 46:
			{
				updateTarget(sprite2);
				break;
			}
			case 40:
			{
				applyStateE(sprite2);
				return;
			}
			default:
			{
				break;
			}
		}
	}

	// shift the sprite's counter down; when it runs out clear flags 192
	private final void  consume(int ticksLeft)
	{
		cellTypes[current + 2] >>>= ticksLeft;
		if (cellTypes[current + 2] == 0)
		{
			clearFlags(192);
		}
		addFlags(4096);
	}

	// look for the cursor sprite
	// return -1 if unable to act, 3 if close, 1 if in range and in sight, else 0
	private final int  findTarget(int arrowRange, int skidRange, int runRange)
	{
		if (canAct())
		{
			return -1;
		}
		int sx;
		int sy;
		int tx;
		int ty;
		tx = cellTypes[cursorRow + 3];
		ty = cellTypes[cursorRow + 4];
		// aim at target
		aimAt(tx, ty, true);
		sx = cellTypes[current + 3];
		sy = cellTypes[current + 4];
		int	dist = approxHypot(tx - sx, ty - sy);
		// in range, facing target and clear line?
		if (dist < arrowRange && inArc(cellTypes[current + 11] - cellTypes[current + 10] & 255, 32) && hasClearLine(sx, sy, tx, ty))
		{
			if (dist < 12288)
			{
				return 3;
			}
			return 1;
		}
		return 0;
	}

	// distance to the cursor sprite
	private final int  distanceToTarget()
	{
		int tx = cellTypes[cursorRow + 3];
		int ty = cellTypes[cursorRow + 4];
		return approxHypot(tx - cellTypes[current + 3], ty - cellTypes[current + 4]);
	}

	// sway sideways to the facing until the given frame is reached
	// return true if arrived at target frame
	private final boolean  steerToward(int targetFrame, int correctionPower)
	{
		int turnFrame;
		int frameStep;
		if (isAtFrame(targetFrame))
		{
			return true;
		}
		else
		{
			turnFrame = cellTypes[current + 29];
			if ((turnFrame & 1) != 0)
			{
				frameStep = 1536;
			}
			else
			{
				frameStep = -1536;
			}
			if (turnFrame == 0 || turnFrame == cellTypes[current + 28])
			{
				frameStep >>= 1;
			}
			int cos = cosine(cellTypes[current + 10]);
			int sin = sine(cellTypes[current + 10]);
			int	vx = -sin * frameStep >> 8;
			int		vy = cos * frameStep >> 8;
			int		vel = approxHypot(vx, vy);
			cellTypes[current + 13] = vx;
			cellTypes[current + 14] = vy;
			cellTypes[current + 15] = vel;
			// not there yet
			return false;
		}
	}

	private final void  applyStateB(int machineType)
	{
		// states 9 and 13 may be entered again
		if (machineType == cellTypes[current + 1] && cellTypes[current + 1] != 9 && cellTypes[current + 1] != 13)
		{
			return;
		}
		cellTypes[current + 22] = 0;
		setFlags(34815);
		clearFlags(4096);
		switch (machineType)
		{
			case 0:
			{
				setAnim(0, -1);
				setSpeed(0);
				break;
			}
			case 1:
			{
				setAnim(1, 2);
				setSpeed(0);
				break;
			}
			case 3:
			{
				setAnim(2, 8);
				int angle = cellTypes[current + 11];
				cellTypes[current + 10] = angle;
				setSpeed(0);
				int targetX = cellTypes[current + 3] + (cosine(angle) * 28672 >> 8);
				int targetY = cellTypes[current + 4] - (sine(angle) * 28672 >> 8);
				aimAt(targetX, targetY, false);
				clearFlags(8);
				break;
			}

			case 4:
			{
				vibrate(9, false);
				resetFrame(-1);
				setSpeed(6144);
				clearFlags(32776);
				break;
			}

			case 5:
			{
				resetFrame(4);
				cellTypes[current + 27]++;
				cellTypes[current + 17] = 2304;
				setSpeed(-1536);
				break;
			}

			case 9:
			{
				if (hasFlag(cursorRow, 8192))
				{
					consume(8);
				}
				else
				{
					consume(2);
				}
				setSpeed(-3840);
				setAnim(3, 1);
				break;
			}

			case 12:
			{
				consume(2);
				setSpeed(0);
				addFlags(4096);
				setAnim(4, 1);
				break;
			}

			case 13:
			{
				setSpeed(0);
				cellTypes[current + 22] = 18;
				setAnim(0, -1);
				break;
			}

			case 14:
			{
				vibrate(12, false);
				releaseSelection();
				clearFlags(192);
				setSpeed(0);
				setAnim(5, 2);
				break;
			}

			default:
			{
				break;
			}
		}
		cellTypes[current + 1] = machineType;
	}

	private final void  applyStateC(int machineType)
	{
		// states 9 and 13 may be entered again
		if (machineType == cellTypes[current + 1] && cellTypes[current + 1] != 9 && cellTypes[current + 1] != 13)
		{
			return;
		}
		cellTypes[current + 22] = 0;
		setFlags(34815);
		clearFlags(4096);
		switch (machineType)
		{
			case 0:
			{
				setAnim(0, -1);
				setSpeed(0);
				break;
			}
			case 1:
			{
				setAnim(1, 2);
				setTurn(1536);
				break;
			}
			case 3:
			{
				setSpeed(0);
				// force the animation to restart
				cellTypes[current + 24] = -1;
				setAnim(0, 5);
				clearFlags(31);
				break;
			}

			case 4:
			{
				vibrate(10, false);
				clearFlags(32768);
				cellTypes[current + 22] = 12;
				setTurn(768);
				setAnim(2, 0);
				break;
			}

			case 9:
			{
				if (cellTypes[current] == 27)
				{
					if (hasFlag(cursorRow, 8192))
					{
						consume(8);
					}
					else
					{
						consume(2);
					}
				}
				else
				{
					respawnSprite();
				}
				setSpeed(-3840);
				cellTypes[current + 22] = 6;
				setAnim(3, -1);
				break;
			}

			case 12:
			{
				setSpeed(0);
				setAnim(4, 1);
				break;
			}

			case 13:
			{
				setSpeed(0);
				cellTypes[current + 22] = 18;
				setAnim(0, -1);
				break;
			}

			case 14:
			{
				vibrate(12, false);
				releaseSelection();
				setSpeed(0);
				clearFlags(704);
				setAnim(5, 1);
				break;
			}

			default:
			{
				break;
			}
		}
		cellTypes[current + 1] = machineType;
	}

	private final void  applyStateD(int machineType)
	{
		// check and update state
		if (machineType == cellTypes[current + 1])
		{
			return;
		}
		cellTypes[current + 22] = 0;
		setFlags(34815);
		clearFlags(4096);
		switch (machineType)
		{
			case 0:
			{
				setFlags(1);
				setAnim(1, -1);
				break;
			}

			case 1:
			{
				aimAt(cellTypes[cursorRow + 3], cellTypes[cursorRow + 4], true);
				setSpeed(1536);
				setAnim(0, 0);
				break;
			}

			case 3:
			{
				setFlags(257);
				resetFrame(1);
				break;
			}

			case 5:
			{
				setSpeed(0);
				setFlags(257);
				setAnim(2, 1);
				break;
			}

			case 9:
			{
				applyStateD(14);
				return;
			}

			case 12:
			{
				setSpeed(0);
				clearFlags(704);
				setAnim(3, 1);
				break;
			}

			case 14:
			{
				setSpeed(0);
				clearFlags(704);
				setAnim(4, 1);
				break;
			}

			default:
			{
				break;
			}
		}
		cellTypes[current + 1] = machineType;
	}

	private final void  applyStateE(int machineType)
	{
		// states 9 and 13 may be entered again
		if (machineType == cellTypes[current + 1] && cellTypes[current + 1] != 9 && cellTypes[current + 1] != 13)
		{
			return;
		}
		cellTypes[current + 22] = 0;
		setFlags(34815);
		clearFlags(4096);
		switch (machineType)
		{
			case 0:
			{
				setAnim(0, -1);
				break;
			}
			case 1:
			{
				vibrate(8, false);
				// aim at the cursor sprite
				aimAt(cellTypes[cursorRow + 3], cellTypes[cursorRow + 4], true);
				setSpeed(3840);
				setAnim(1, 1);
				break;
			}

			case 9:
			{
				if (hasFlag(cursorRow, 8192))
				{
					consume(8);
				}
				else
				{
					consume(1);
				}
				setSpeed(-3840);
				cellTypes[current + 22] = 6;
				setAnim(2, -1);
				break;
			}

			case 12:
			{
				setSpeed(0);
				setAnim(3, 1);
				break;
			}

			case 13:
			{
				setSpeed(0);
				cellTypes[current + 22] = 18;
				setAnim(0, -1);
				break;
			}

			case 14:
			{
				vibrate(12, false);
				releaseSelection();
				setSpeed(0);
				clearFlags(704);
				setAnim(4, 2);
				break;
			}

			default:
			{
				break;
			}
		}
		cellTypes[current + 1] = machineType;
	}
}
