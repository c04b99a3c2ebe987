import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas
	{
	private static final int STATE_ID_KONAMI = 1;
	private static final int STATE_ID_LANGUAGE = 2;
	private static final int STATE_ID_AUDIO = 3;
	private static final int STATE_ID_TITLE = 4;
	private static final int STATE_ID_LOADING = 5;
	private static final int STATE_ID_GAME = 6;
	private static final int STATE_ID_ENDING = 7;

	private static final int UPGRADE_OK = 1;
	private static final int UPGRADE_CANCEL = 2;

	private static final int SAVE_DATA_LENGTH = 40;  // 4 header bytes and 12 slots of 3 bytes.

	private static int[] stageLengths = new int[]{42994, 68150, 31922, 31084, 30716, 8897, 22170, 48826, 50190, 9425, 71647, 39492, 45767, 9424, 57609, 66116, 50448, 31592};
	private static int[] textLengths = new int[]{5918, 6851, 6803, 6833, 6493, 6261};

	private final short[] sine;

	private final Image backBuffer;
	private final Graphics bufferGraphics;

	private String versionText;

	private int tileWindowCol;           // first visible tile column
	private int tileWindowRow;             // first visible tile row
	private int cameraOffsetX;
	private int cameraOffsetY;
	private int cameraX;
	private int cameraY;
	private int scrollX;
	private int scrollStepX;
	private int scrollTargetX;
	private int scrollY;
	private int scrollStepY;
	private int scrollTargetY;
	private boolean playStarted;            // camera follows the player when set
	private boolean heightShifted;
	private int entryTileX;
	private int entryTileY;
	private int entryHeading;
	// active area around the view, in fixed point
	private int activeMinX;
	private int activeMaxX;
	private int activeMinY;
	private int activeMaxY;
	private int tileBase;
	private int layerStride;
	private int mapPixelHeight;
	private int mapRows;
	private int currentSector;
	private int targetSector;
	private boolean sectorSelected;
	private int mapBaseOffset;
	private int collisionPlaneOffset;
	private int scanStart;
	private boolean onTriggerCell;
	private int nodeGraphStart;
	private int nodeTargetsOffset;
	private int[] sectorOffsets;
	private int mapPixelWidth;
	private int mapColumns;
	private int sectorCount;
	private int activeSpriteCount;
	private byte[] stageData;
	private int currentStage;
	private int nextStage;
	private int gemCount;
	private boolean restartPending;
	private boolean restartAfterDeath;
	private boolean cutsceneActive;
	private boolean stageCleared;
	private boolean endingUnlocked;
	private int slideX;
	private int pushStrength;
	private int groundFriction;
	private int slopePush;
	private int slopeKick;
	private int bossHealth;
	private int sectorCountsOffset;
	private int slideY;
	private int[] spriteSetInfo;
	// sprite records, 33 ints each
	private int[] spriteRecords;
	private int sectorSpriteStart;
	private int sectorSpriteEnd;
	// offset of the sprite record being worked on
	private int current;
	private int bossOffset;
	private int bossMaxHealth;
	private int bossHitCount;
	private int bossShotCount;
	private int bossFlags;
	private int bossIdleDelay;
	private int bossAimDelay;
	private int bossChaseSpeed;
	private int bossChaseRange;
	private int bossChargeSpeed;
	private int bossChargeRange;
	private int activeCannon;
	private int lastCannon;
	private int cannonChoice;
	private int aimDotCount;
	private int playerEntity;
	private int playerOffset;
	private int temperature;
	private boolean hasLeftArrow;
	private boolean hasRightArrow;
	private int temperatureZone;
	private final int[] formAnimations = new int[3];
	private int lifeSlots;
	private int pushCooldown;
	private int idleTicks;
	private int comboTimer;
	private int invulnerableTimer;
	private int blinkFrame;
	private boolean controlLocked;
	private boolean targetLocked;
	private int selectedIndex;
	private int targetBoxX;
	private int targetBoxY;
	private int targetBoxWidth;
	private int targetBoxHeight;
	private int respawnX;
	private int respawnY;
	private int lastTile;
	// first sprite in draw order
	private int drawListHead;
	// draw order links: previous and next sprite for each sprite
	private int[] drawLinks;
	private int[] animationTable;
	private byte[] frameData;
	private byte[][] frameOffsets;
	private byte[] shadowOffsets;

	private MIDlet midlet;
	private Graphics screenGraphics;

	private int animFrame;
	private int currentMode;
	private int nextState;
	private byte[] lifeBarFill;
	private int loadSlot;
	private int loadSlotsDone;
	private int loadPhase;
	private int tilesBuilt;
	private int lastTileBlock;

	/* Keys and handler state */
	private int keysDown;
	private int invertedKeys;
	private int keysPressed;
	private int keysReleased;

	private long randomSeed;

	/* Music blocks loaded from /sound.dat */
	private Player midiPlayer;
	private final byte[][] soundBlocks = new byte[19][];
	private int midiState = -1;
	/* Sound options */
	private boolean sfxEnabled;
	private boolean musicEnabled;
	/* Deferred music start */
	private boolean pendingMusic;
	private int pendingTrack;
	private boolean pendingLoop;
	private boolean resumeDone;
	private boolean notifyFlag;
	private byte[] pngChunks;
	private byte[] paletteChunks;
	private Image logoImage;
	private Image backImage;
	private byte[] borderData;
	private Image borderImage;
	private Graphics borderGraphics;
	private int borderX;
	private int borderY;
	private int revealX;
	private int revealY;
	private Image rainbowImage;
	private Image lifeBarImage;
	private Image dropImage;
	private Image waterCounterImage;
	private Image gemCounterImage;
	private Image digitImage;
	private Image lockCornerImage;
	private Image enemyLifebarImage;
	private Image floatImage;
	private Image thunderImage;
	private Image starlightImage;
	private Image spitIndicatorImage;
	private Image thermometerImage;
	private Image stateIconImage;
	private Image starButtonImage;
	private Image hashButtonImage;
	private byte[] pngTemplate;
	private Image[] tileImages;
	private Image[] shadowImages;
	private Image[][] spriteFrames;
	private Display display;
	private final byte[] textData = new byte[7414];
	private Image activeFont;
	private Image fontDark;
	private final byte[] fontData = new byte[665];
	private final byte[] fontDataAlias = fontData;
	private Image currentFontImage;
	private byte[] currentFontData;
	private int lineHeight;
	private int spaceWidth;
	private int textX;
	private int textY;
	private int currentGlyph;
	private boolean menuOpen;
	private int savedAnimFrame;
	private boolean triggerLatched;
	private int triggerMessageId;
	private int soundOptionRow;
	private int delayUntil;
	private int messageId;
	private Image pauseImage;
	private Image okImage;
	private Image arrowIcon;
	private Image boxTextImage;
	private Image bossBoxImage;
	private Image cancelImage;
	private Image optionIconImage;
	/* Language handling */
	private int languageIndex;
	private int langSetting;
	/* Menu / dialog state: menuPage selects the page, menuSelection the highlighted row */
	private int menuSelection;
	private int menuPage;
	private int transitionTimer;

	private RecordStore saveStore;
	/* Save data bytes */
	private final byte[] saveData = new byte[SAVE_DATA_LENGTH];

	private int battleAction;
	private boolean demoMode;
	private String demoUrl;
	private boolean hasExtraSlot;
	private String labelText;

	protected GameCanvas()
		{
		// All drawing goes to this fixed 192x224 off-screen image, so the layout code works in
		// pixels independent of the device screen.
		backBuffer = Image.createImage(192, 224);
		bufferGraphics = backBuffer.getGraphics();
		randomSeed = System.currentTimeMillis();
		// Quarter-wave table of 65 entries for angles 0 to 64 of a 256-step circle, scaled so 64
		// maps to 256; sine() and cosine() mirror it into the other three quarters.
		sine = new short[] { 0, 6, 13, 19, 25, 31, 38, 44, 50, 56, 62, 68, 74, 80, 86, 92, 98, 104, 109, 115, 121, 126, 132, 137, 142, 147, 152, 157, 162, 167, 172, 177, 181, 185, 190, 194, 198, 202, 206, 209, 213, 216, 220, 223, 226, 229, 231, 234, 237, 239, 241, 243, 245, 247, 248, 250, 251, 252, 253, 254, 255, 255, 256, 256, 256 };
		nextState = STATE_ID_KONAMI;
		loadScreenAssets();
		setFullScreenMode(true);
		loadSave();
		}

	private final void drawDialog(final int body, final int title, final int right, final int left)
		{
		final int yTitle;

		screenGraphics.setColor(0x000055FF);
		screenGraphics.fillRect(0, 0, 176, 204);
		useFont(false);

		yTitle = 204 - textHeightOf(title) >> 1;

		drawTitledBox(title, yTitle);

		useFont(true);
		drawText(body, 88, max(0, yTitle - 18 >> 1), 1 | 16);

		if (left >= 0)
			drawText(left, 4, 204, 4 | 32);
		if (right >= 0)
			drawText(right, 172, 204, 8 | 32);
		}

	private final void openDemoUrl()
		{
		vibrate(13, false);

		if (null == demoUrl)
			{
			battleAction = UPGRADE_CANCEL;
			return;
			}
		
		try
			{
			midlet.platformRequest(demoUrl);
			}
		catch (final Throwable e1)
			{
			// Ignored.
			}
		closeDialog();
		}

	private final void openUpSellUrl()
		{
		vibrate(13, false);
		
		if (null == labelText)
			{
			battleAction = UPGRADE_OK;
			return;
			}
		
		try
			{
			midlet.platformRequest(labelText);
			}
		catch (final Throwable e1)
			{
			// Ignored.
			}
		closeDialog();
		}

	private final void closeMenu()
		{
		menuOpen = false;
		animFrame = savedAnimFrame;
		resumeMusic();
		saveSettings();
		vibrate(13, false);
		}

	/**
	 * Only slots 1 and up are valid. The integer division packs four slot numbers into three
	 * record entries, e.g. slot 5 gives 4 + (12 >> 2) * 3 = 13 and slot 6 gives 4 + (15 >> 2) * 3
	 * = 13 as well.
	 */
	private static final int slotOffset(final int slot)
		{
		return 4 + ((slot - 1) * 3 >> 2) * 3;
		}

	private final void loadSave()
		{
		int index;
		
		try
			{
			saveStore = RecordStore.openRecordStore(" ", true);
			// A record of the wrong length, or whose first byte is not the format marker 3, is
			// treated the same as a missing store and is wiped.
			if (SAVE_DATA_LENGTH != saveStore.getRecord(1, saveData, 0) || 3 != saveData[0])
				resetSave();
			}
		catch (final Throwable e)
			{
			resetSave();
			}
		// The count starts at 2 and rises by one for each 3-byte entry whose low bit is set.
		lifeSlots = 2;
		// Entries start after the 4 header bytes, so the loop visits offsets 4, 7, ... 37 and ends
		// exactly at SAVE_DATA_LENGTH; the length must stay 4 plus a multiple of 3 or the loop
		// never stops.
		for(index = 4; SAVE_DATA_LENGTH != index; index += 3)
			{
			if (0 != (1 & saveData[index]))
				++lifeSlots;
			}
		}

	private final void resetSave()
		{
		int index;
		
		for(index = 0; SAVE_DATA_LENGTH != index; ++index)
			saveData[index] = 0;
		// Setting the marker here lets the next loadSave accept the freshly written record.
		saveData[0] = 3;
		writeSave();
		}

	private final void packSaveFlags()
		{
		// The low bits hold the language plus one, so a zero byte reads as no language chosen;
		// bits 8 and 16 are ORed on top and must not overlap the language range.
		saveData[1] = (byte) (1 + languageIndex);
		if (notifyFlag)
			saveData[1] |= 8;
		if (sfxEnabled)
			saveData[1] |= 16;
		}

	private final void writeSave()
		{
		try
			{
			// The record store numbers records from 1, so the first write must add record 1 before
			// later writes can replace it.
			if (0 == saveStore.getNumRecords())
				saveStore.addRecord(saveData, 0, SAVE_DATA_LENGTH);
			else
				saveStore.setRecord(1, saveData, 0, SAVE_DATA_LENGTH);
			}
		catch (final Throwable t)
			{
			// Ignore.
			}
		}

	private final void saveGame()
		{
		packSaveFlags();
		writeSave();
		}

	/**
	 * Write the current flags into the stored record while keeping the in-memory save data.
	 */
	private final void saveSettings()
		{
		final byte[] toBeRestored;

		// loadSave overwrites saveData with the stored record, so the in-memory copy is kept aside
		// and restored after the flags are written.
		toBeRestored = new byte[SAVE_DATA_LENGTH];
		System.arraycopy(saveData, 0, toBeRestored, 0, SAVE_DATA_LENGTH);
		loadSave();
		packSaveFlags();
		writeSave();
		System.arraycopy(toBeRestored, 0, saveData, 0, SAVE_DATA_LENGTH);
		}

	public final void attachMidlet(final MIDlet midlet)
		{
		// Only the first call reads the application properties; later calls just put the canvas
		// back on screen.
		if (null == this.midlet)
			{
			this.midlet = midlet;

			versionText = "Version " + midlet.getAppProperty("MIDlet-Version");

			final String revision = midlet.getAppProperty("MIDlet-Revision");

			if (null != revision)
				{
				versionText += " build ";
				versionText += revision;
				}

			demoMode = false;
			demoUrl = null;

			final String demoModeValue = midlet.getAppProperty("ms-demoMode");

			if (null != demoModeValue)
				{
				final String demoUrlValue = midlet.getAppProperty("ms-demoUrl");
	
				if (null != demoUrlValue)
					{
					// Mode "1" enables the mode without a link, and mode "2" also keeps the link;
					// any other value leaves both off, even when a link is given.
					if ("1".equals(demoModeValue))
						demoMode = true;
					else if ("2".equals(demoModeValue))
						{
						demoMode = true;
						demoUrl = demoUrlValue;
						}
					}
				}

			hasExtraSlot = false;
			labelText = null;

			final String upSellValue = midlet.getAppProperty("ms-upSell");

			if (null != upSellValue)
				{
				final String upSellUrlValue = midlet.getAppProperty("ms-upSellUrl");
	
				if (null != upSellUrlValue)
					{
					if ("1".equals(upSellValue))
						hasExtraSlot = true;
					else if ("2".equals(upSellValue))
						{
						hasExtraSlot = true;
						labelText = upSellUrlValue;
						}
					}
				}
			}

		display = Display.getDisplay(midlet);
		display.setCurrent(this);
		repaint();
		}

	protected final void keyPressed(final int keyCode)
		{
		keysDown |= keyToBit(keyCode);
		}

	protected final void keyReleased(final int keyCode)
		{
		keysDown &= ~keyToBit(keyCode);
		}

	protected final void keyRepeated(final int keyCode)
		{
		}

	/**
	 * Clear the key buffers.
	 */
	private final void clearKeys()
		{
		keysDown = 0;

		invertedKeys = 0;
		keysPressed = 0;
		keysReleased = 0;
		}

	private static final int keyToBit(final int keyCode)
		{
		// Digit keys map to bits 0 to 9; the named keys below use bits 10 and up, so the two
		// ranges never collide.
		if ('0' <= keyCode && keyCode <= '9')
			return 1 << keyCode - '0';

		switch (keyCode)
			{
		case -22:
			return 0x00080000;
		case -21:
			return 0x00100000;
		case -20:
			return 0x00010000;
		case -11:
			return 0x00040000;
		case -8:
			return 0x00020000;
		case -6:
			return 0x00008000;
		case -5:
			return 0x00004000;
		case -2:
			return 0x00002000;
		case -1:
			return 0x00001000;
		case Canvas.KEY_POUND:
			return 0x00000800;
		case Canvas.KEY_STAR:
			return 0x00000400;
		default:
			return 0;
			}
		}

	private final int nextRandom(final int limit)
		{
		// 48-bit linear congruential step with the same constants as java.util.Random. The result
		// is shifted right to drop the weak low bits, and limit must be positive or the modulo
		// throws.
		randomSeed = randomSeed * 25214903917L + 11 & 0xFFFFFFFFFFFFL;
		return (int) (randomSeed >>> 17) % limit;
		}

	private static int abs(final int a)
		{
		return a >= 0 ? a : -a;
		}

	private static int median(final int min, final int value, final int max)
		{
		if (value < min)
			return min;
		return max < value ? max : value;
		}

	private static int max(final int a, final int b)
		{
		return a >= b ? a : b;
		}

	private static int min(final int a, final int b)
		{
		return a < b ? a : b;
		}

	/**
	 * Approximate length of the vector (dx, dy).
	 */
	private static final int approxHypot(int dx, int dy)
		{
		if (dx < 0)
			dx = -dx;
		if (dy < 0)
			dy = -dy;
		// Octagonal estimate using 123/128 of the larger side plus 51/128 of the smaller, e.g. (3,
		// 4) gives (492 + 153) >> 7 = 5.
		if (dx > dy)
			return (123 * dx + 51 * dy) >> 7;
		return (123 * dy + 51 * dx) >> 7;
		}

	/**
	 * Sine of a 256-step angle, scaled to 256, from the quarter-wave table.
	 */
	private final int sine(final int angle)
		{
		final int index;

		// Indices 0 to 64 read the table directly, 65 to 128 mirror it, and 129 to 255 repeat that
		// with a minus sign.
		if ((index = angle & 255) <= 128)
			{
			if (index <= 64)
				return sine[index];
			return sine[128 - index];
			}
		if (index <= 192)
			return -sine[index - 128];
		return -sine[256 - index];
		}

	private int cosine(final int angle)
		{
		final int index;

		// Adding a quarter turn of 64 steps turns the sine lookup into a cosine.
		if ((index = 255 & (angle + 64)) <= 128)
			{
			if (index <= 64)
				return sine[index];
			return sine[128 - index];
			}
		if (index <= 192)
			return -sine[index - 128];
		return -sine[256 - index];
		}

	/**
	 * Approximate the angle of the point (dx, dy) on a circle of 256 steps.
	 */
	private static final int atan2Approx(int dx, int dy)
		{
		if (dy < 0)
			{
			if (dx < 0)
				{
				// Exact diagonals are returned early because the general formula would divide by
				// zero there.
				if (dx == -dy)
					return 1 * 64 + 32;
				return 255 & (3 * 32 + 32 * (dx - dy) / (dx + dy));
				}
			if (dx == dy)
				return 1 * 32;
			return 255 & (1 * 32 - 32 * (dx + dy) / (dx - dy));
			}
		if (dx < 0)
			{
			if (dx == dy)
				return 2 * 64 + 32;
			return 255 & (2 * 64 + 32 - 32 * (dx + dy) / (dx - dy));
			}
		if (dx == -dy)
			return 255 & (3 * 64 + 32);
		return 255 & (3 * 64 + 32 + 32 * (dx - dy) / (dx + dy));
		}

	private InputStream resourceStream;
	private int dataPosition;

	private final void openResource(final String path)
		{
		resourceStream = getClass().getResourceAsStream(path);
		dataPosition = 0;
		}

	private final void skipTo(final int offset)
		{
		try
			{
			// skip() may move less than asked, so the position advances only by what was really
			// skipped, and a backward offset is ignored.
			if (offset > dataPosition)
				dataPosition = (int) (dataPosition + resourceStream.skip(offset - dataPosition));
			}
		catch (final Throwable t)
			{
			// Ignore.
			}
		}

	private final byte readByte()
		{
		byte value = 0;

		try
			{
			// At end of stream read() returns -1, which is stored as byte 0xFF rather than being
			// caught.
			value = (byte) resourceStream.read();
			++dataPosition;
			}
		catch (final Throwable t)
			{
			// Ignore. The byte reads as 0.
			}
		return value;
		}

	private final byte[] readBytes(final int offset, final int byteCount)
		{
		skipTo(offset);

		final byte[] bytes;
		int done;

		bytes = new byte[byteCount];
		for (done = 0; done != byteCount;)
			try
				{
				// A read that returns -1 at end of stream would lower the count, so this loop can
				// only end once the stream yields all byteCount bytes.
				done += resourceStream.read(bytes, done, byteCount - done);
				}
			catch (final Throwable t)
				{
				// Ignore. Data just won't have expected values.
				}
		dataPosition += byteCount;
		return bytes;
		}

	private final void readInto(final byte[] out, final int offset, final int position, final int byteCount)
		{
		skipTo(position);
		try
			{
			// readFully keeps reading until all byteCount bytes are in.
			new DataInputStream(resourceStream).readFully(out, offset, byteCount);
			}
		catch (final Throwable ignore)
			{
			// Ignore, as in readByte.
			}
		dataPosition += byteCount;
		}

	private int[] crcTable;

	/**
	 * CRC-32 over a range of pngChunks followed by a range of out, stored big-endian right after the
	 * range of out.
	 */
	private final void writeCrc(final byte[] out, final int prefixOffset, final int prefixLength, final int dataOffset, final int dataLength)
		{
		// The table is built on first use with the reflected polynomial 0xEDB88320 and dropped
		// again in closeResource.
		if (null == crcTable)
			{
			int n;

			crcTable = new int[256];
			for (n = 0; 256 != n; ++n)
				{
				int c = n;

				for (int k = 8; 0 != k; --k)
					if (0 == (c & 1))
						c >>>= 1;
					else
						c = 0xEDB88320 ^ (c >>> 1);
				crcTable[n] = c;
				}
			}

		int crc;
		int end;
		int j;

		end = prefixOffset + prefixLength;
		// The prefix is read from the pngChunks field, not from out.
		for (crc = 0xFFFFFFFF, j = prefixOffset; j < end; ++j)
			crc = crcTable[(crc ^ pngChunks[j]) & 0xFF] ^ (crc >>> 8);

		final int dataEnd = dataOffset + dataLength;

		for (j = dataOffset; j != dataEnd; ++j)
			crc = crcTable[(crc ^ out[j]) & 0xFF] ^ (crc >>> 8);
		crc = ~crc;
		// Four bytes are written after the data range, so out needs room for dataEnd + 4.
		out[dataEnd] = (byte) (crc >> 24);
		out[1 + dataEnd] = (byte) (crc >> 16);
		out[2 + dataEnd] = (byte) (crc >> 8);
		out[3 + dataEnd] = (byte) (crc);
		}

	/**
	 * Copy image rows from the open resource into data as stored zlib blocks, each row led by a
	 * zero filter byte, then append the Adler-32 sum and the chunk CRC.
	 */
	private final void writeZlibStream(final byte[] data, int dataOffset, final int crcLength, final int scaledWidth, final int scaledHeight)
		{
		int row;
		int s1;
		int s2;

		// s1 and s2 are the two Adler-32 sums, both kept modulo 65521 and starting at 1 and 0. The
		// zero filter byte of each row still goes into s2 through s1.
		for (s1 = 1, s2 = 0, row = 0; row < scaledHeight; ++row)
			{
			data[dataOffset] = 0x00;
			s2 = (s1 + s2) % 65521;
			++dataOffset;

			// Each row holds two pixels per byte, rounded up, e.g. width 7 gives 4 bytes.
			int n = dataOffset + (1 + scaledWidth >> 1);

			while (dataOffset < n)
				{
				final byte value = readByte();

				s1 = (s1 + (0xFF & value)) % 65521;
				s2 = (s1 + s2) % 65521;
				data[dataOffset++] = value;
				}
			}

		// Adler-32 is stored big-endian, s2 first.
		data[dataOffset++] = (byte) (s2 >> 8);
		data[dataOffset++] = (byte) (s2);
		data[dataOffset++] = (byte) (s1 >> 8);
		data[dataOffset++] = (byte) (s1);

		// The CRC covers the 4 bytes at pngChunks offset 61 followed by the crcLength bytes that end
		// at the current position.
		writeCrc(data, 61, 4, dataOffset - crcLength, crcLength);
		}

	private final void closeResource()
		{
		if (null != resourceStream)
			{
			try
				{
				resourceStream.close();
				}
			catch (final Throwable dependingOnTheDevice)
				{
				// Ignore.
				}
			}
		resourceStream = null;
		// The stream and the CRC table are released one after the other, each followed by a
		// collection, to free heap on small devices.
		System.gc();
		crcTable = null;
		System.gc();
		}

	private final void loadResource(final String path, final byte[] data, int offset, final int length)
		{
		int read;
		
		openResource(path);

		// A failed read counts as zero bytes and the loop tries again, and a -1 at end of stream
		// would step offset backwards; the resource must hold at least length bytes.
		for (int n = offset + length; offset != n; offset += read)
			{
			try
				{
				read = resourceStream.read(data, offset, n - offset);
				}
			catch (final Throwable t)
				{
				read = 0;
				}
			}
		closeResource();
		}

	private int dropCount;
	private Image endingImage;

	private final void disableSfx()
		{
		stopSfx();
		sfxEnabled = false;
		}

	private final void enableSfx()
		{
		sfxEnabled = true;
		// Enabling this option turns the other one off, so at most one of sfxEnabled and
		// musicEnabled is ever set by these methods.
		disableMusic();
		}

	private final void vibrate(final int event, final boolean forceVibration)
		{
		// Vibration needs sfxEnabled. Event 6 always vibrates, and event 14 vibrates when menuPage is
		// 2 or when forced.
		if (((2 == menuPage || forceVibration) && 14 == event || 6 == event) && sfxEnabled)
			display.vibrate(400);
		}

	private final void stopSfx()
		{
		if (sfxEnabled)
			{
			try
				{
				midiPlayer.stop();
				}
			catch (final Throwable t)
				{
				}
			}
		}

	private final void disableMusic()
		{
		stopMusic();
		musicEnabled = false;
		}

	private final void enableMusic()
		{
		musicEnabled = true;
		disableSfx();
		}

	private int lastTrack;

	private final void playMidi(final int midi, final boolean loop)
		{
		try
			{
			if (musicEnabled)
				{
				if (null != midiPlayer)
					midiPlayer.close();
				// Any previous player is closed before a new one is created, so only one MIDI
				// player is held at a time.
				midiPlayer = Manager.createPlayer(getClass().getResourceAsStream("/m" + midi + ".mid"), "audio/midi");
				midiPlayer.prefetch();
				midiState = 18;
				this.lastTrack = midi;
				// A looping track is given 255 plays and any other track plays once.
				midiPlayer.setLoopCount(loop ? 255 : 1);
				// start() is skipped only when the player is already playing.
				if (Player.STARTED != midiPlayer.getState())
					midiPlayer.start();
				}
			}
		catch (final Throwable t)
			{
			if (null == midiPlayer || Player.STARTED != midiPlayer.getState())
				{
				pendingMusic = true;
				pendingTrack = midi;
				pendingLoop = loop;
				}
			}
		}

	private final void resumeMusic()
		{
		if (musicEnabled)
			{
			final byte midi;

			if (null == stageData)
				midi = 10;
			else if (17 == currentStage && 1 == currentSector)
				midi = 2;
			else
				midi = stageData[stageData.length - 1];
			playMidi(midi, 5 != midi);
			}
		}

	private final void stopMusic()
		{
		if (null != midiPlayer && 18 == midiState)
			{
			try
				{
				midiPlayer.stop();
				}
			catch (final Throwable ex)
				{
				}
			}
		}

	private final void stopAudio()
		{
		stopMusic();
		stopSfx();
		}

	private final void drawTitleIcons()
		{
		screenGraphics.drawImage(rainbowImage, 85, 20, 0x4 | 0x10);
		screenGraphics.drawImage(backImage, 13, 34, 0x4 | 0x10);
		screenGraphics.drawImage(logoImage, 22, 42, 0x4 | 0x10);
		}

	private final void drawLifeBar(int x, final int yTop, final int slots)
		{
		int xLeft;
		int slot;
		int fill;
		int ofs;

		// Slots are drawn right to left in the source strip; the first and later slots, odd and
		// even, each take a different 12-pixel frame, and a final cap frame at offset 48 closes
		// the bar.
		for (slot = slots - 1; 0 <= slot; --slot)
			{
			screenGraphics.setClip(x, yTop, 12, 17);
			if (0 != (slot & 1))
				{
				if (slot == slots - 1)
					ofs = 0;
				else
					ofs = 12 * 2;
				}
			else
				{
				if (slot == slots - 1)
					ofs = 12;
				else
					ofs = 12 * 3;
				}
			screenGraphics.drawImage(lifeBarImage, x - ofs, yTop, 0x4 | 0x10);
			if (0 != (fill = lifeBarFill[slot]))
				{
				xLeft = x - 1;
				screenGraphics.setClip(xLeft, yTop + 14, 12, 13);
				// A counter value of n selects frame n - 1 of the drop strip, and zero draws
				// nothing.
				screenGraphics.drawImage(dropImage, xLeft - 12 * (-1 + fill), yTop + 14, 0x4 | 0x10);
				}
			x += 12;
			}
		screenGraphics.setClip(x, yTop, 12, 17);
		screenGraphics.drawImage(lifeBarImage, x - 12 * 4, yTop, 0x4 | 0x10);
		screenGraphics.setClip(0, 0, 176, 204);
		}

	private final void showMessage(final int textId)
		{
		vibrate(15, false);
		messageId = textId;
		}

	private final void loadScreenAssets()
		{
		int index;
		
		// The first switch frees the assets of the mode being left, and the second loads those of
		// nextState, so a state must be set in nextState before this call.
		if (nextState != currentMode)
			{
			try
				{
				switch (currentMode)
					{
					case STATE_ID_KONAMI:
						loadResource("/text.dat", textData, 0, 563);
						fontDark = Image.createImage("/font-1.png");
						loadResource("/font-1.dat", fontData, 0, 665);
						activeFont = fontDark;
						arrowIcon = Image.createImage("/arrow.png");
						cancelImage = Image.createImage("/cancel.png");
						okImage = Image.createImage("/ok.png");
						break;

					case STATE_ID_TITLE:
						optionIconImage = null;
						animFrame = 0;
						break;

					case STATE_ID_GAME:
						battleAction = 0;
						sectorOffsets = null;
						stageData = null;
						spriteRecords = null;
						frameOffsets = null;
						spriteFrames = null;
						tileImages = null;
						drawLinks = null;
						currentSector = -1;
						layerStride = 0;
						gemCount = 0;
						dropCount = 0;
						cutsceneActive = false;
						stageCleared = false;
						if (1 == (3 & currentStage))
							bossBoxImage = null;
						break;

					case STATE_ID_ENDING:
						endingImage = null;
						break;

					default:
						break;
					}
				currentMode = nextState;
				switch (currentMode)
					{
					case STATE_ID_KONAMI:
						logoImage = Image.createImage("/konami-mask.png");
						backImage = Image.createImage("/konami.png");
						animFrame = 0;
						break;

					case STATE_ID_LANGUAGE:
						menuSelection = languageIndex;
						optionIconImage = Image.createImage("/flag.png");
						break;

					case STATE_ID_AUDIO:
						menuSelection = 0;
						optionIconImage = Image.createImage("/sound.png");
						break;

					case STATE_ID_TITLE:
						logoImage = Image.createImage("/title-text.png");
						backImage = Image.createImage("/title-back.png");
						rainbowImage = Image.createImage("/title-rainbow.png");
						lifeBarImage = Image.createImage("/lifebar.png");
						dropImage = Image.createImage("/waterdrop.png");
						openResource("/title-text-border.dat");
						borderData = readBytes(0, 1602);
						closeResource();
						borderImage = Image.createImage(126, 41);
						borderGraphics = borderImage.getGraphics();
						animFrame = 0;
						borderX = borderData[0];
						revealX = borderX;
						borderY = borderData[1];
						revealY = borderY;
						playMidi(10, true);
						break;

					case STATE_ID_LOADING:
						menuOpen = false;
						transitionTimer = 0;
						lifeBarFill = new byte[10];
						loadPhase = 0;
						loadSlotsDone = 0;
						break;

					case STATE_ID_GAME:
						this.cameraX = 0;
						cameraY = 0;
						refillLifeBar();
						break;

					case STATE_ID_ENDING:
						endingImage = Image.createImage("/ending.png");
						// The ending is unlocked only when header byte 3 is 15 and every 3-byte
						// entry holds the values 100 and 8.
						if (15 == saveData[3])
							endingUnlocked = true;
						else
							endingUnlocked = false;
						for (index = 4; SAVE_DATA_LENGTH != index; index += 3)
							if (100 != saveData[1 + index] || 8 != saveData[2 + index])
								endingUnlocked = false;
						if (endingUnlocked)
							animFrame = 0;
						break;

					default:
						break;
					}
				}
			catch (final Throwable t)
				{
				}
			System.gc();
			}
		}

    /**
     * Draws one frame for the current mode onto screenGraphics at 176x204. Modes 2 and 7 fall
     * through to drawSideButtons(false, true) at the end; the other modes return early.
     */
    private final void paintScreen() {
        switch(this.currentMode) {
            case STATE_ID_KONAMI: {
                this.screenGraphics.setColor(16777215);
                this.screenGraphics.fillRect(0, 0, 176, 204);
                if(this.animFrame < 8) {
                    this.screenGraphics.setColor(255 - (102 * this.animFrame >> 3), 255 - (255 * this.animFrame >> 3), 255 - (235 * this.animFrame >> 3));
                    this.screenGraphics.fillRect(44, 91, 100, 21);
                    this.screenGraphics.drawImage(this.logoImage, 44, 91, 20);
                    return;
                }

                this.screenGraphics.drawImage(this.backImage, 44, 91, 20);
                return;
            }
            case STATE_ID_LANGUAGE: {
                this.screenGraphics.setColor(16777215);
                this.screenGraphics.fillRect(0, 0, 176, 204);
                this.useFont(true);
                int i = 36;

                for(int row = 0; row != 6; ++row) {
                    this.drawBackdrop(i, 20, row == this.menuSelection);
                    this.screenGraphics.setClip(41, i + 2, 25, 17);
                    this.screenGraphics.drawImage(this.optionIconImage, 41, i + 2 - row * 17, 20);
                    this.drawText(row + 0, 74, i + 11, 6);
                    i += 22;
                }

                this.drawSideTabs(36, 132);
                break;
            }
            case STATE_ID_AUDIO: {
                this.screenGraphics.setColor(16777215);
                this.screenGraphics.fillRect(0, 0, 176, 204);
                this.useFont(true);
                this.drawBackdrop(60, 40, 0 == this.menuSelection);
                this.screenGraphics.setClip(37, 62, 40, 37);
                this.screenGraphics.drawImage(this.optionIconImage, 37, 62, 20);
                this.drawText(122, 82, 81, 6);
                this.drawBackdrop(102, 40, 1 == this.menuSelection);
                this.screenGraphics.setClip(37, 109, 40, 28);
                this.screenGraphics.drawImage(this.optionIconImage, 37, 72, 20);
                this.drawText(121, 82, 123, 6);
                this.drawSideTabs(60, 84);
                this.drawSideButtons(0 == this.langSetting, true);
                return;
            }
            case STATE_ID_TITLE: {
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
                        this.borderGraphics.setColor(48127);
                        end = this.animFrame + 1 << 6;

                        for(step = this.animFrame << 6; step != end; ) {
                            this.borderGraphics.fillRect(this.borderX, this.borderY, 1, 1);
                            step += 2;
                            this.borderX += this.borderData[step];
                            this.borderY += this.borderData[step + 1];
                        }
                    }

                    if(this.animFrame >= 15) {
                        end = this.animFrame - 14 << 6;

                        for(step = this.animFrame - 15 << 6; step != end; ) {
                            this.borderGraphics.setClip(this.revealX - 3, this.revealY - 3, 7, 7);
                            this.borderGraphics.drawImage(this.logoImage, 0, 0, 20);
                            step += 2;
                            this.revealX += this.borderData[step];
                            this.revealY += this.borderData[step + 1];
                        }

                        this.borderGraphics.setClip(0, 0, 126, 41);
                    }

                    this.screenGraphics.drawImage(this.borderImage, 22, 42, 20);
                } else {
                    if(this.animFrame < 48) {
                        int height = (this.animFrame - 40) * 52 >> 3;
                        this.screenGraphics.setClip(0, 60 - (height >> 1), 176, height);
                    } else {
                        this.screenGraphics.drawImage(this.rainbowImage, 85, 20, 20);
                        if(this.animFrame < 56) {
                            this.screenGraphics.fillArc(77, 20, 77, 77, 350 - (180 * (this.animFrame - 48) >> 3), 170);
                        }
                    }

                    this.screenGraphics.drawImage(this.backImage, 13, 34, 20);
                    this.screenGraphics.setClip(0, 0, 176, 204);
                    this.screenGraphics.drawImage(this.logoImage, 22, 42, 20);
                }

                this.drawPrompt(172, 24);
                return;
            }
            case STATE_ID_LOADING: {
                this.screenGraphics.setColor(22015);
                this.screenGraphics.fillRect(0, 0, 176, 204);
                int y;
                if(this.playStarted) {
                    y = 93;
                    this.useFont(true);
                    this.drawText(87 + this.nextStage, 88, 51, 3);
                } else {
                    y = 153;
                    this.drawTitleIcons();
                }

                this.drawLifeBar(22, y, 10);
                this.drawPrompt(172, 24);
                return;
            }
            case STATE_ID_GAME: {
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
                        int splitX = this.cameraX % 192;
                        int restX = 192 - splitX;
                        int splitY = this.cameraY % 224;
                        int restY = 224 - splitY;
                        this.screenGraphics.drawRegion(this.backBuffer, splitX, splitY, restX, restY, 0, 0, 0, 20);
                        this.screenGraphics.drawRegion(this.backBuffer, 0, splitY, splitX, restY, 0, restX, 0, 20);
                        this.screenGraphics.drawRegion(this.backBuffer, 0, 0, splitX, splitY, 0, restX, restY, 20);
                        this.screenGraphics.drawRegion(this.backBuffer, splitX, 0, restX, splitY, 0, 0, restY, 20);

                        int entity = this.drawListHead;
                        do {
                            // On odd invulnerableTimer values the player entity is skipped, which makes it
                            // blink, unless bit 8192 is set in its record at playerOffset + 21.
                            if(entity != this.playerEntity || (this.invulnerableTimer & 1) == 0 || (this.spriteRecords[this.playerOffset + 21] & 8192) != 0) {
                                // Entity records take 33 ints each in spriteRecords, so entity n
                                // starts at n * 33. The list is walked through drawLinks[n * 2 +
                                // 1] until it reaches -1.
                                int base = entity * 33;
                                byte frame;
                                // Only entities with both flag 512 and flag 1024 get this first
                                // sprite layer. A frame value of -1 in frameData means there is
                                // nothing to draw.
                                if(this.hasFlag(base, 512) && this.hasFlag(base, 1024) && (frame = this.frameData[this.spriteRecords[base + 23] + 4]) != -1) {
                                    int screenX = (this.spriteRecords[base + 3] >> 8) - this.cameraX;
                                    int screenY = (this.spriteRecords[base + 4] >> 8) - this.cameraY;
                                    int index;
                                    // Field 5 lowers the frame index by one for every 3584 units,
                                    // and the index is clamped at 0. Example: field 5 = 7168 with
                                    // frame 3 gives index 1.
                                    if((index = frame - this.spriteRecords[base + 5] / 3584) < 0) {
                                        index = 0;
                                    }

                                    Image image = this.shadowImages[index];
                                    // shadowOffsets holds an (x, y) anchor pair for each sprite
                                    // index, at 2 * index and 2 * index + 1.
                                    int drawX = screenX - this.shadowOffsets[index << 1];
                                    int drawY = screenY - this.shadowOffsets[(index << 1) + 1];
                                    this.screenGraphics.drawImage(image, drawX, drawY, 20);
                                    this.drawTiles(drawX, drawY, image.getWidth(), image.getHeight());
                                }
                            }
                        } while((entity = this.drawLinks[(entity << 1) + 1]) != -1);

                        // The inner test for 4 is always true when this block runs, so only the
                        // first branch is ever taken.
                        if(this.spriteRecords[this.playerOffset + 31] == 2 && this.spriteRecords[this.playerOffset + 1] == 4) {
                            int px = (this.spriteRecords[this.playerOffset + 3] >> 8) - this.cameraX;
                            int py = (this.spriteRecords[this.playerOffset + 4] >> 8) - this.cameraY;
                            int direction;
                            int mode;
                            if(this.spriteRecords[this.playerOffset + 1] == 4) {
                                direction = this.spriteRecords[this.playerOffset + 10] >> 5;
                                mode = 0;
                            } else {
                                py -= this.spriteRecords[this.playerOffset + 5] >> 8;
                                direction = 6;
                                mode = 1;
                            }

                            this.drawSpriteGroup(direction, px, py, mode);
                            // Neighbouring directions wrap within 0..7 through & 7. Example:
                            // direction 0 gives 1 and 7.
                            this.drawSpriteGroup(direction + 1 & 7, px, py, mode);
                            this.drawSpriteGroup(direction - 1 & 7, px, py, mode);
                        }

                        entity = this.drawListHead;
                        do {
                            // Entities with flag 2048 are skipped here and drawn in the last pass,
                            // which puts them above the banner.
                            if(!this.hasFlag(entity * 33, 2048) && (entity != this.playerEntity || (this.invulnerableTimer & 1) == 0 || this.hasFlag(this.playerOffset, 8192))) {
                                this.drawObject(entity);
                            }
                        } while((entity = this.drawLinks[(entity << 1) + 1]) != -1);

                        if(this.targetLocked) {
                            // The corner image is drawn four times with transforms 0 to 3. Each
                            // copy is anchored to a different corner of the banner rectangle, so
                            // the rectangle is framed without a separate image per corner.
                            this.screenGraphics.drawImage(this.lockCornerImage, this.targetBoxX, this.targetBoxY, 40);
                            this.screenGraphics.drawRegion(this.lockCornerImage, 0, 0, 7, 7, 1, this.targetBoxX, this.targetBoxY + this.targetBoxHeight, 24);
                            this.screenGraphics.drawRegion(this.lockCornerImage, 0, 0, 7, 7, 2, this.targetBoxX + this.targetBoxWidth, this.targetBoxY, 36);
                            this.screenGraphics.drawRegion(this.lockCornerImage, 0, 0, 7, 7, 3, this.targetBoxX + this.targetBoxWidth, this.targetBoxY + this.targetBoxHeight, 20);
                        }

                        entity = this.drawListHead;
                        do {
                            int base = entity * 33;
                            if(this.hasFlag(base, 2048)) {
                                this.drawObject(entity);
                            }

                            if(this.hasFlag(base, 8192)) {
                                int screenX = (this.spriteRecords[base + 3] >> 8) - this.cameraX;
                                // Field 5 is subtracted before the shift, so the effect rises with
                                // the entity's height in the same fixed-point units.
                                int screenY = (this.spriteRecords[base + 4] - this.spriteRecords[base + 5] >> 8) - this.cameraY;
                                int left = screenX - 21;
                                int top = screenY - 24;
                                this.screenGraphics.setClip(left, top, 19, 34);
                                // The hit sprite is a strip of 19-pixel frames. The clip shows one
                                // frame, which advances every 2 ticks and cycles through 4 frames.
                                this.screenGraphics.drawImage(this.spitIndicatorImage, left - (this.invulnerableTimer >> 1) % 4 * 19, top, 20);
                                this.screenGraphics.setClip(0, 0, 176, 204);
                            }

                            if(entity != this.playerEntity && this.hasFlag(base, 4096)) {
                                byte frame = this.frameData[this.spriteRecords[base + 26] + this.spriteRecords[base + 27] + 1];
                                int offsetSet = this.spriteRecords[base + 32];
                                int centerX = (this.spriteRecords[base + 3] >> 8) - this.cameraX - this.frameOffsets[offsetSet][frame << 1];
                                int centerY = (this.spriteRecords[base + 4] - this.spriteRecords[base + 5] >> 8) - this.cameraY - this.frameOffsets[offsetSet][(frame << 1) + 1];
                                int left = centerX - 6;
                                int top = centerY - 6;
                                int bits = this.spriteRecords[base + 2];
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
                        } while((entity = this.drawLinks[(entity << 1) + 1]) != -1);

                        if(this.activeCannon != -1 && this.stageData[this.nodeTargetsOffset] != 1) {
                            byte count = this.stageData[this.nodeTargetsOffset];
                            int angle = this.spriteRecords[this.activeCannon + 10];
                            int targetAngle = this.spriteRecords[this.activeCannon + 11];

                            for(int n = 0; n < count; ++n) {
                                if(this.cannonChoice != n || angle != targetAngle) {
                                    // Point coordinates are bytes in tile units. They are scaled
                                    // by 4096 and offset by 2048 to the tile centre, in the same
                                    // fixed-point units as entity positions. The & 255 keeps
                                    // values above 127 from turning negative.
                                    this.drawAimDots(((this.stageData[this.nodeTargetsOffset + (n << 1) + 1] & 255) << 12) + 2048, ((this.stageData[this.nodeTargetsOffset + (n << 1) + 2] & 255) << 12) + 2048, 2, 3, 6144);
                                }
                            }

                            if(angle == targetAngle) {
                                this.drawAimDots(this.spriteRecords[this.activeCannon + 8], this.spriteRecords[this.activeCannon + 9], 1, this.aimDotCount, 3072);
                            }

                            this.screenGraphics.setClip(0, 0, 176, 204);
                        }

                        if(this.stageCleared) {
                            this.useFont(true);
                            // Stages where (currentStage & 3) == 1 show only the message. Other
                            // stages also show the two counters.
                            if(1 == (this.currentStage & 3)) {
                                this.drawTextBox(149, 18);
                                this.drawText(77, 88, 149, 17);
                            } else {
                                this.drawTextBox(127, 40);
                                this.drawText(77, 88, 127, 17);
                                this.screenGraphics.drawImage(this.waterCounterImage, 28, 147, 20);
                                this.drawScorePair(this.dropCount, 8, 48, 151);
                                int gemX = 92;
                                // The gem icon moves 3 pixels left for each extra digit, so
                                // three-digit counts (exactly 100) still fit.
                                if(this.gemCount >= 10) {
                                    gemX -= 3;
                                    if(this.gemCount == 100) {
                                        gemX -= 3;
                                    }
                                }

                                this.screenGraphics.drawImage(this.gemCounterImage, gemX, 147, 20);
                                this.drawScorePair(this.gemCount, 100, gemX + 11 + 2, 151);
                            }

                            this.drawSideButtons(false, true);
                            return;
                        } else {
                            if(this.playStarted) {
                                if(1 == this.currentStage) {
                                    this.useFont(true);
                                    if(0 == this.currentSector) {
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
                                        // This scans entity records sectorSpriteStart up to sectorSpriteEnd.
                                        // Records of type 12 with a nonzero field 21 are labelled
                                        // with their completion state.
                                        int end = this.sectorSpriteEnd * 33;

                                        for(int base = this.sectorSpriteStart * 33; end != base; base += 33) {
                                            if(12 == this.spriteRecords[base] && 0 != this.spriteRecords[base + 21]) {
                                                int posX = this.spriteRecords[base + 3];
                                                int posY = this.spriteRecords[base + 4];
                                                int stage = entranceStageAt(posX, posY);
                                                boolean done;
                                                if(1 == (stage & 3)) {
                                                    // Stages with (stage & 3) == 1 are tracked as bits of
                                                    // saveData[3], with one bit per group of 4 stages
                                                    // starting at stage 5. Other stages count as done only
                                                    // when their save slot holds the values 100 and 8.
                                                    done = 0 != (this.saveData[3] & 1 << (stage - 5) / 4);
                                                } else {
                                                    int saveOffset = slotOffset(stage);
                                                    done = 100 == this.saveData[saveOffset + 1] && 8 == this.saveData[saveOffset + 2];
                                                }

                                                int number = stage - 2;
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
                                    this.screenGraphics.drawImage(this.thermometerImage, 4, 10, 20);
                                }

                                if(21845 < this.temperature && this.hasLeftArrow && this.currentStage != 1) {
                                    this.screenGraphics.drawImage(this.starButtonImage, 2, 1, 20);
                                }

                                if(this.temperature < 43690 && this.hasRightArrow && this.currentStage != 1) {
                                    this.screenGraphics.drawImage(this.hashButtonImage, 62, 1, 20);
                                }

                                // Maps a temperature of 0..65535 onto a marker x of 4..61 across the
                                // 57-pixel track. The arrow tests above use 21845 and 43690, one
                                // third and two thirds of that range.
                                int markerX = 4 + this.temperature * 57 / '\uffff';
                                this.screenGraphics.setClip(markerX, 0, 14, 14);
                                if(this.currentStage != 1) {
                                    this.screenGraphics.drawImage(this.stateIconImage, markerX - 14 * this.spriteRecords[this.playerOffset + 31], 0, 20);
                                }

                                // Example: temperatureZone 4 gives 4 + 59 = 63, so sectors 0..4 span x
                                // 4..63.
                                int sectorX = 4 + this.temperatureZone * 59 / 4;
                                this.screenGraphics.setClip(sectorX, 15, 12, 13);
                                if(this.currentStage != 1) {
                                    this.screenGraphics.drawImage(this.dropImage, sectorX, 15, 20);
                                }

                                this.screenGraphics.setClip(0, 0, 176, 204);
                                if(1 < this.currentStage) {
                                    this.drawPrompt(91, 20);
                                    this.drawLifeBar(178 - (this.lifeSlots + 1) * 12, 0, this.lifeSlots);
                                    if(1 == (this.currentStage & 3)) {
                                        if(0 == this.currentSector) {
                                            this.screenGraphics.setColor(14596830);
                                            this.screenGraphics.drawRect(28, 184, 119, 9);
                                            this.screenGraphics.drawRect(30, 186, 115, 5);
                                            this.screenGraphics.setColor(3215409);
                                            this.screenGraphics.drawRect(29, 185, 117, 7);
                                            // Boss health bar, 114 pixels wide, scaled by field 2
                                            // against bossMaxHealth. A bossMaxHealth of 0 would throw here.
                                            int barWidth = 114 * this.spriteRecords[this.bossOffset + 2] / this.bossMaxHealth;
                                            this.screenGraphics.setColor(16724787);
                                            this.screenGraphics.fillRect(31, 187, barWidth, 4);
                                            // barWidth cannot be more than 114 while health stays
                                            // at or below bossMaxHealth, so this test passes and the rest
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
                                        this.screenGraphics.drawImage(this.waterCounterImage, 137, 180, 20);
                                        this.drawCounterIcon(this.dropCount, 157);
                                        this.screenGraphics.drawImage(this.gemCounterImage, 72, 180, 20);
                                        this.drawCounterIcon(this.gemCount, 85);
                                    }
                                } else {
                                    this.drawPrompt(172, 24);
                                }

                                if(0 != this.messageId) {
                                    this.useFont(false);
                                    int boxHeight = this.textHeightOf(this.messageId);
                                    if(125 == this.messageId) {
                                        // Texts 87..104 are save-slot entries. Every fourth entry,
                                        // and entry 87, is a header that gets 30 extra pixels; the
                                        // others get 41 for the counter row.
                                        boxHeight += 15;
                                    } else if(87 <= this.messageId && this.messageId < 105) {
                                        boxHeight += 15;
                                        if(87 != this.messageId && 1 != (this.messageId - 87 & 3)) {
                                            boxHeight += 26;
                                        } else {
                                            boxHeight += 15;
                                        }
                                    }

                                    int boxTop = 169 - boxHeight;
                                    this.drawTextBox(boxTop, boxHeight);
                                    int textX;
                                    int textStyle;
                                    if(87 <= this.messageId && this.messageId < 105) {
                                        textX = 88;
                                        textStyle = 17;
                                    } else {
                                        textX = 15;
                                        textStyle = 20;
                                    }

                                    this.drawText(this.messageId, textX, boxTop, textStyle);
                                    if(!this.menuOpen || 4 != this.transitionTimer) {
                                        this.drawSideButtons(30 == this.messageId || 32 == this.messageId || 82 == this.messageId || 87 <= this.messageId && this.messageId < 105, true);
                                    }

                                    // These messageId ranges, and 125, use the framed tab layout.
                                    // All other steps use the plain box with the optional slot
                                    // summary.
                                    if(125 != this.messageId && (14 > this.messageId || this.messageId >= 18) && (20 > this.messageId || this.messageId >= 25) && (46 > this.messageId || this.messageId >= 75) && (6 > this.messageId || this.messageId >= 12)) {
                                        if(87 <= this.messageId && this.messageId < 105) {
                                            if(87 != this.messageId && 1 != (this.messageId - 87 & 3)) {
                                                int saveOffset = slotOffset(this.messageId - 87);
                                                // Loading a slot summary overwrites gemCount and
                                                // dropCount, which the in-game counters also display.
                                                this.gemCount = this.saveData[saveOffset + 1];
                                                this.dropCount = this.saveData[saveOffset + 2];
                                                int rowY = boxTop + boxHeight - 15 - 2 - 20;
                                                this.screenGraphics.drawImage(this.waterCounterImage, 28, rowY, 20);
                                                this.drawScorePair(this.dropCount, 8, 48, rowY + 4);
                                                int gemX = 92;
                                                if(this.gemCount >= 10) {
                                                    gemX -= 3;
                                                    if(this.gemCount == 100) {
                                                        gemX -= 3;
                                                    }
                                                }

                                                this.screenGraphics.drawImage(this.gemCounterImage, gemX, rowY, 20);
                                                this.drawScorePair(this.gemCount, 100, gemX + 11 + 2, rowY + 4);
                                            }

                                            this.drawText(106, 88, boxTop + boxHeight - 15, 17);
                                        }
                                    } else {
                                        this.drawSideTabs(boxTop - 2 - 2, boxHeight + 2 + 2 + 2 + 2);
                                        if(14 == this.messageId) {
                                            String text = this.versionText;
                                            this.textX = 15;
                                            this.textY = boxTop + 15;
                                            int length = text.length();

                                            // This hand-lays out versionText glyph by glyph. A
                                            // space advances x by spaceWidth, and '\n' resets x
                                            // to 15 and moves down one line.
                                            for(int pos = 0; pos != length; ++pos) {
                                                this.currentGlyph = text.charAt(pos);
                                                if(32 == this.currentGlyph) {
                                                    this.textX += this.spaceWidth;
                                                } else if(10 == this.currentGlyph) {
                                                    this.textX = 15;
                                                    this.textY += this.lineHeight;
                                                } else {
                                                    this.drawGlyph();
                                                }
                                            }

                                            this.screenGraphics.setClip(0, 0, 176, 204);
                                        } else if(125 == this.messageId) {
                                            // soundOptionRow picks the row for the selector arrows,
                                            // which are 15 pixels apart.
                                            int arrowY = this.soundOptionRow * 15 + boxTop + 15 + 2 + 2;
                                            this.screenGraphics.setClip(textX + 8, arrowY, 7, 10);
                                            this.screenGraphics.drawImage(this.arrowIcon, textX + 8 - 16, arrowY, 20);
                                            this.screenGraphics.setClip(176 - textX - 8 - 7, arrowY, 7, 10);
                                            this.screenGraphics.drawImage(this.arrowIcon, 176 - textX - 8 - 7 - 10, arrowY, 20);
                                            this.drawText(this.sfxEnabled?119:(this.musicEnabled?120:121), textX + 19, boxTop + 15 + 1, 20);
                                        }
                                    }

                                    this.screenGraphics.setClip(0, 0, 176, 204);
                                } else if(!this.menuOpen || 4 != this.transitionTimer) {
                                    this.screenGraphics.drawImage(this.pauseImage, 3, 188, 20);
                                }

                                // transitionTimer climbs to 4 while menuOpen is set and falls back to 0
                                // afterwards. Steps 7 and 8 ((t - 1) >> 1 == 3) never occur in
                                // that range, so the fill below needs transitionTimer to be set above
                                // 4 elsewhere.
                                if(0 != this.transitionTimer || this.menuOpen) {
                                    if(this.menuOpen && this.transitionTimer < 4) {
                                        ++this.transitionTimer;
                                    }

                                    if(3 == this.transitionTimer - 1 >> 1) {
                                        this.screenGraphics.setColor(2232576);
                                        this.screenGraphics.fillRect(0, 0, 176, 204);
                                    }

                                    if(!this.menuOpen || 4 < this.transitionTimer) {
                                        --this.transitionTimer;
                                    }
                                }

                                // The menu page is drawn only once the timer has reached 4. menuPage
                                // selects the page, and unlisted pages draw nothing.
                                if(this.menuOpen && 4 == this.transitionTimer) {
                                    this.useFont(false);
                                    switch(this.menuPage) {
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
                                            this.drawMessage(46 + this.menuSelection, 50, true);
                                            this.drawSideButtons(true, false);
                                            return;
                                        }
                                        case 2: {
                                            this.drawTitledBox(86, 13);
                                            this.drawItemRow(51, 2);
                                            this.useFont(true);
                                            this.drawText(this.sfxEnabled?119:(this.musicEnabled?120:121), 88, 62, 3);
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
                                // Once scrollY reaches scrollTargetY, text 75 blinks: it is hidden
                                // on 2 of every 16 frames.
                                if(this.scrollY == this.scrollTargetY && 0 != (this.animFrame >> 1 & 7)) {
                                    this.drawText(75, 88, 204 - this.lineHeight * 6, 3);
                                }

                                return;
                            }
                        }
                    }
                }
            }
            case STATE_ID_ENDING: {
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
                if(0 == this.messageId) {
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
                this.drawText(this.messageId, 88, 102, 3);
                break;
            }
            default: {
                return;
            }
        }

        this.drawSideButtons(false, true);
    }

    private final void drawAimDots(int targetX, int targetY, int mode, int count, int stepIncrement) {
        int startX = this.spriteRecords[(this.activeCannon + 3)];
        int startY = this.spriteRecords[(this.activeCannon + 4)];

        int dx = targetX - startX;
        int dy = targetY - startY;

        int dist = approxHypot(dx, dy);

        int step = 6144;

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
            int sx = (px >> 8) - this.cameraX - 2;
            int sy = (py >> 8) - this.cameraY - 2;

            int offset = mode;
            // In mode 1 only the dot whose index matches field 22 uses the second 5-pixel row of
            // starlightImage; the others use row 0.
            if ((mode == 1) && (this.spriteRecords[(this.activeCannon + 22)] != index)) {
                offset = 0;
            }

            this.screenGraphics.setClip(sx, sy, 5, 5);
            this.screenGraphics.drawImage(this.starlightImage,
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
    private final void drawSpriteGroup(int direction, int x, int y, int row) {
        int count;
        int anchor;
        int stepX;
        int stepY;

        if ((direction & 0x1) == 0) {
            count = 4;
            anchor = 20;

            if ((direction & 0x2) != 0) {
                x -= 8;

                stepX = 0;
                stepY = 16;

                if ((direction & 0x4) == 0) {
                    y -= 64;
                }
            } else {
                y -= 8;

                stepX = 16;
                stepY = 0;

                if ((direction & 0x4) != 0) {
                    x -= 64;
                }
            }
        } else {
            count = 3;

            if ((direction & 0x2) != 0) {
                anchor = 20;

                stepX = 14;
                stepY = 14;

                if ((direction & 0x4) == 0) {
                    x -= 42;
                    y -= 42;
                }
            } else if ((direction & 0x4) != 0) {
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

            if ((direction & 0x1) != 0) {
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

            if ((direction & 0x2) != 0) {
                if ((direction & 0x1) == 0) {
                    transform += 4;
                } else {
                    // The masking keeps the rotated transform within the eight valid sprite
                    // transforms.
                    transform = transform + 2 & 0x7;
                }
            }
            this.screenGraphics.drawRegion(this.thunderImage,
                    (direction & 0x1) << 4, row << 4,
                    16, 16,
                    transform, curX, curY, anchor);

            curX += stepX;
            curY += stepY;
        }

        // Restore the map tiles over the area covered by the group
        if ((direction & 0x1) == 0) {
            if ((direction & 0x2) != 0) {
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
            drawBackdrop(x, 20, index == this.menuSelection);

            x += 22;
        }
    }

    private final void drawPrompt(int x, int y) {
        if (this.demoMode) {
            // Unless menuOpen is set, the prompt is hidden for 2 of every 16 frames, which
            // makes it blink.
            if ((this.menuOpen) || (0 != (this.animFrame >> 1 & 0x7))) {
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
        if ((this.spriteRecords[base] == 22) && (this.spriteRecords[(base + 26)] == 535)) {
            return;
        }
        // frameData is indexed at the sequence start in field 26, plus the step in field 27, plus
        // one.
        byte frame = this.frameData[(this.spriteRecords[(base + 26)] + this.spriteRecords[(base + 27)] + 1)];

        int offsetIndex = this.spriteRecords[(base + 32)];
        int altitude = this.spriteRecords[(base + 5)] >> 8;

        int screenY = (this.spriteRecords[(base + 4)] >> 8) - this.cameraY - this.frameOffsets[offsetIndex][((frame << 1) + 1)] - altitude;
        int screenX = (this.spriteRecords[(base + 3)] >> 8) - this.cameraX;
        int drawX;
        int width;
        int height;
        Image image;

        // Mode 1 mirrors the sprite with transform 2, so the anchor offset is measured from the
        // right edge.
        if (this.spriteRecords[(base + 30)] == 1) {
            width = (image = this.spriteFrames[this.spriteRecords[(base + 31)]][frame]).getWidth();
            height = image.getHeight();

            drawX = screenX - (width - this.frameOffsets[offsetIndex][(frame << 1)]);

            this.screenGraphics.drawRegion(image, 0, 0, width, height, 2, drawX, screenY, 20);
        } else {
            width = (image = this.spriteFrames[this.spriteRecords[(base + 31)]][frame]).getWidth();
            height = image.getHeight();

            drawX = screenX - this.frameOffsets[offsetIndex][(frame << 1)];

            this.screenGraphics.drawImage(image, drawX, screenY, 20);
        }

        // The bounds of the selected object are recorded while it is drawn, for later use by the
        // banner.
        if ((this.targetLocked)
                && (this.selectedIndex == index)) {
            this.targetBoxX = drawX;
            this.targetBoxY = screenY;
            this.targetBoxWidth = width;
            this.targetBoxHeight = height;
        }

        if ((index == this.playerEntity)
                && (this.spriteRecords[(base + 5)] == 0)
                && (this.lastTile == 16)) {
            if (this.spriteRecords[(base + 31)] == 0) {
                int markX = screenX - 19;
                int markY = (this.spriteRecords[(base + 4)] >> 8) - this.cameraY - 7;

                this.screenGraphics.setClip(markX, markY, 38, 17);
                // The marker alternates between two 17-pixel rows every four frames.
                this.screenGraphics.drawImage(this.floatImage, markX, markY - ((this.animFrame & 0x4) >> 2) * 17, 20);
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

    private final void drawLabel(int textId, int x, int y, boolean showExtra) {
        int relX = x - this.cameraX;
        int relY = y - 7 - this.cameraY;

        if (0 < relY + 7) {
            int arrowX = relX - 5;
            int textY;
            // The label is drawn only when some part of the arrow and text can be on the screen.
            if ((0 < arrowX + 88) && (arrowX < 264)
                    && (relY - (this.lineHeight << 1) < 204)
                    && ((textY = relY - textHeightOf(textId)) < 204)) {
                this.screenGraphics.setClip(arrowX, relY, 10, 7);
                this.screenGraphics.drawImage(this.arrowIcon, arrowX, relY, 20);
                if (showExtra) {
                    // relX is moved left here, so the drawText below also uses the shifted
                    // position.
                    int markX = (relX -= this.spaceWidth + 11 >> 1) + (textWidthOf(textId) >> 1) + this.spaceWidth;
                    this.screenGraphics.setClip(markX, textY + 2, 11, 12);
                    this.screenGraphics.drawImage(this.arrowIcon, markX - 23, textY + 2, 20);
                }
                drawText(textId,
                        relX,
                        textY,
                        17);
                this.screenGraphics.setClip(0, 0, 176, 204);
            }
        }
    }

    // Redraws the map tiles lying under the given screen rectangle
    private final void drawTiles(int x, int y, int w, int h) {
        // Columns are clamped to 0..mapColumns and rows to 0..mapRows, so a rectangle partly off the
        // map only redraws existing cells; an empty clamp range draws nothing.
        int firstCol = median(0, (x + this.cameraX) / 16, this.mapColumns);
        // The +1 makes lastCol exclusive: for x+cameraX = 20 and w = 16, columns 1 and 2 are
        // redrawn because the rectangle ends at pixel 35.
        int lastCol = median(0, (x + this.cameraX + w - 1) / 16 + 1, this.mapColumns);
        int lastRow = median(0, (y + this.cameraY + h - 1) / 16 + 1, this.mapRows);

        for (int row = median(0, (y + this.cameraY) / 16, this.mapRows); row != lastRow; row++) {
            for (int col = firstCol; col != lastCol; col++) {
                // The cell index is doubled because each tile id is two big-endian bytes; layerStride
                // shifts the read to a different layer of the same cell.
                int idx = this.mapBaseOffset + (row * this.mapColumns + col + this.layerStride << 1);

                int tile = (this.stageData[idx] & 0xFF) << 8 | this.stageData[(idx + 1)] & 0xFF;

                // A tile id of 65535 (both bytes 0xFF) marks an empty cell and is skipped; any
                // other value must be a valid index into tileImages.
                if (65535 != tile) {
                    this.screenGraphics.drawImage(
                            this.tileImages[tile],
                            (col << 4) - this.cameraX, (row << 4) - this.cameraY,
                            20);
                }
            }
        }
    }

    // Draws the three tile layers of one map cell into the back buffer
    private final void drawTileCell(int col, int row) {
        // The back buffer wraps every 12 columns and 14 rows of 16-pixel cells, so a cell lands at
        // (col mod 12, row mod 14) times 16.
        int px = col % 12 << 4;
        int py = row % 14 << 4;
        int idx;
        // layerStride is the byte stride between tile layers, so the loop reads three layers of
        // two-byte tile ids; the column offset here has no layerStride added, unlike drawTiles.
        int end = (idx = this.mapBaseOffset + (row * this.mapColumns + col << 1)) + this.layerStride * 3;
        for (; end != idx; idx += this.layerStride) {
            int tile = (this.stageData[idx] & 0xFF) << 8 | this.stageData[(idx + 1)] & 0xFF;

            if (65535 != tile) {
                this.bufferGraphics.drawImage(this.tileImages[tile], px, py, 20);
            }
        }
    }

    private final void updateCamera() {
        if (playStarted) {
            // When playStarted is set, the camera leads the player toward its facing angle, 32 px wide
            // and 37 px tall. The target is scaled by a trig table, presumably 256 = 1.0, which is
            // why the result is shifted right by 8. The offset moves toward the target by at most
            // 3 px per tick so the view slides instead of jumping.
            int tx = 32 * cosine(spriteRecords[playerOffset + 11]) >> 8;
            int ty = -37 * sine(spriteRecords[playerOffset + 11]) >> 8;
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
            // and mapPixelWidth - 176 clamps the camera so it never shows outside a map
            // mapPixelWidth px wide and mapPixelHeight px tall. This assumes the map is at least as
            // large as the view.
            cameraX = median(0, (spriteRecords[playerOffset + 3] >> 8) - 88 + cameraOffsetX, mapPixelWidth - 176);
            int clampedY = median(0, (spriteRecords[playerOffset + 4] >> 8) - 102 + cameraOffsetY, mapPixelHeight - 204);
            // While heightShifted is set, the player was shifted by a slope, and the push in
            // spriteRecords[+5] lifts the camera. The camera is then not allowed to drop below its
            // previous y. Once the push reaches 0, the flag clears.
            if (heightShifted) {
                int push = spriteRecords[playerOffset + 5] >> 8;
                if (0 == push) {
                    heightShifted = false;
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
            cameraX = median(0, (scrollX >> 8) - 88, mapPixelWidth - 176);
            cameraY = median(0, (scrollY >> 8) - 102 + cameraOffsetY, mapPixelHeight - 204);
        }
        // The tile origin is clamped 16 px earlier than the camera, to width - 192, because the
        // tile window is 12x14 tiles (192x224 px). That window is one tile larger than the 176x204
        // view, so partial tiles at the edges are covered.
        int cellX = min(cameraX, mapPixelWidth - 192) / 16;
        int cellY = min(cameraY, mapPixelHeight - 224) / 16;
        // refresh the tiles that scrolled into view
        if (cellX != tileWindowCol) {
            int from;
            int to;
            // Only the columns that entered the 12-wide window are redrawn, each across its 14
            // rows: the new left columns when scrolling left, or the columns past the old right
            // edge when scrolling right. A jump larger than the window redraws more columns than
            // are visible, but the result is still correct.
            if (cellX < tileWindowCol) {
                from = cellX;
                to = tileWindowCol;
            } else {
                from = tileWindowCol + 12;
                to = cellX + 12;
            }
            for (; to != from; from++) {
                int yEnd = cellY + 14;
                for (int yy = cellY; yEnd != yy; yy++) {
                    drawTileCell(from, yy);
                }
            }
            tileWindowCol = cellX;
        }
        // Rows are handled after columns and use the updated cellX range, so the corner block is
        // redrawn when both axes move in one tick.
        if (cellY != tileWindowRow) {
            int from;
            int to;
            if (cellY < tileWindowRow) {
                from = cellY;
                to = tileWindowRow;
            } else {
                from = tileWindowRow + 14;
                to = cellY + 14;
            }
            for (; to != from; from++) {
                int xEnd = cellX + 12;
                for (int xx = cellX; xEnd != xx; xx++) {
                    drawTileCell(xx, from);
                }
            }
            tileWindowRow = cellY;
        }
        // active area around the view, in fixed point
        // The active area is the view plus a 32 px margin on the left and 16 px above, clamped at
        // 0, then extended to 416 px wide (106496 >> 8) and 300 px tall (76800 >> 8). All values
        // are 8-bit fixed point.
        if (cameraX < 32) {
            activeMinX = 0;
        }
        else {
            activeMinX = (cameraX << 8) - 8192;
        }
        if (cameraY < 16) {
            activeMinY = 0;
        }
        else {
            activeMinY = cameraY - 16 << 8;
        }
        activeMaxX = activeMinX + 106496;
        activeMaxY = activeMinY + 76800;
        // triggerMessageId is reset every tick, and a trigger touched during the pair scan below sets
        // it. The value is consumed after the scan.
        triggerMessageId = 0;
        // Entities form a singly linked list through drawLinks[2*i + 1], ending at -1. Each
        // entity's record is 33 ints long in spriteRecords, starting with its type. Every unordered
        // pair is visited once.
        for (int ent = drawListHead; -1 != ent; ent = drawLinks[(ent << 1) + 1]) {
            int baseA = ent * 33;
            int typeA = spriteRecords[baseA];
            for (int next = drawLinks[(ent << 1) + 1]; -1 != next; next = drawLinks[(next << 1) + 1]) {
                int baseB = next * 33;
                int typeB = spriteRecords[baseB];
                int side;
                // The pair is ordered so that P is the player (type 1) when present, or else a
                // moving entity. Pairs in which neither is type 1 nor moving are skipped.
                if (typeA == 1) {
                    side = 0;
                }
                else if (typeB == 1) {
                    side = 1;
                }
                else if (isMovingType(typeA)) {
                    side = 0;
                }
                else {
                    if (!isMovingType(typeB)) {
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
                boolean movingP = isMovingType(typeP);
                boolean movingQ = isMovingType(typeQ);
                // Flag 64 allows contact with static entities and flag 128 allows contact with
                // moving ones. Both sides must allow the other's kind before any collision test is
                // made.
                if ((hasFlag(baseP, 64) || !movingQ) && (hasFlag(baseP, 128) || movingQ) && (hasFlag(baseQ, 64) || !movingP) && (hasFlag(baseQ, 128) || movingP)) {
                    if (typeP == 1) {
                        if (collides(baseP, baseQ)) {
                            int code = typeQ;
                            int cell = baseQ;
                            current = playerOffset;
                            switch (code) {
                                case 4:
                                case 11:
                                case 31:
                                case 32:
                                case 33:
                                case 37:
                                case 38:
                                case 39:
                                    // Pushers act only when temperature is at or below 43690, about
                                    // two thirds of 65535. 19 is the diagonal angle index used for
                                    // the four corner directions, and the push strength is
                                    // pushStrength.
                                    if (temperature <= 43690) {
                                        int dx;
                                        int dy;
                                        if (code == 31) {
                                            dx = 0;
                                            dy = -pushStrength;
                                        }
                                        else if (code == 32) {
                                            dx = pushStrength * cosine(19) >> 8;
                                            dy = -pushStrength * sine(19) >> 8;
                                        }
                                        else if (code == 11) {
                                            dx = pushStrength;
                                            dy = 0;
                                        }
                                        else if (code == 38) {
                                            dx = pushStrength * cosine(19) >> 8;
                                            dy = pushStrength * sine(19) >> 8;
                                        }
                                        else if (code == 33) {
                                            dx = 0;
                                            dy = pushStrength;
                                        }
                                        else if (code == 37) {
                                            dx = -pushStrength * cosine(19) >> 8;
                                            dy = pushStrength * sine(19) >> 8;
                                        }
                                        else if (code == 4) {
                                            dx = -pushStrength;
                                            dy = 0;
                                        }
                                        else {
                                            dx = -pushStrength * cosine(19) >> 8;
                                            dy = -pushStrength * sine(19) >> 8;
                                        }
                                        int nx = spriteRecords[current + 13];
                                        int ny = spriteRecords[current + 14];
                                        int speed = spriteRecords[current + 15];
                                        // A push is skipped while cooldown is running if the
                                        // player is already moving with it, meaning speed is
                                        // non-zero and the dot product is not negative. This keeps
                                        // the same pusher from stacking every tick.
                                        if (pushCooldown >= 0 && speed != 0 && nx * dx + ny * dy >= 0) {
                                            continue;
                                        }
                                        addOffset(dx, dy);
                                        pushCooldown = 5;
                                        vibrate(0, false);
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
                                    startMove(playerOffset, spriteRecords[cell + 6], spriteRecords[cell + 7], true);
                                    setSpeed(-max(1173, spriteRecords[playerOffset + 15]));
                                    break;
                                case 9:
                                    {
                                        int ax = spriteRecords[cell + 3];
                                        int ay = spriteRecords[cell + 4];
                                        int bx = spriteRecords[playerOffset + 3];
                                        int by = spriteRecords[playerOffset + 4];
                                        int nx = spriteRecords[playerOffset + 13];
                                        int ny = spriteRecords[playerOffset + 14];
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
                                            int rz = approxHypot(rx, ry);
                                            int scale = 1820416 / dist;
                                            // addOffset runs before the new velocity is stored, so
                                            // the separation uses the pre-bounce position.
                                            addOffset(vx * scale >> 8, vy * scale >> 8);
                                            spriteRecords[playerOffset + 13] = rx;
                                            spriteRecords[playerOffset + 14] = ry;
                                            spriteRecords[playerOffset + 15] = rz;
                                            vibrate(17, false);
                                            current = cell;
                                            resetFrame(1);
                                        }
                                        continue;
                                    }
                                case 10:
                                case 35:
                                    cutsceneActive = true;
                                    current = playerOffset;
                                    setState(11);
                                    break;
                                case 12:
                                    if (0 == messageId) {
                                        triggerMessageId = 87 + entranceStageAt(spriteRecords[cell + 3], spriteRecords[cell + 4]);
                                    }
                                    break;
                                case 13:
                                    if (0 == messageId) {
                                        triggerMessageId = 14;
                                    }
                                    break;
                                case 14:
                                case 47:
                                    if (1 == currentStage && 0 == messageId) {
                                        triggerMessageId = 46;
                                        break;
                                    }
                                    // Integer.MAX_VALUE marks a trigger that sets the
                                    // pending-input latch below without calling showMessage.
                                    triggerMessageId = Integer.MAX_VALUE;
                                    break;
                                case 17:
                                    openUpSellUrl();
                                    triggerMessageId = Integer.MAX_VALUE;
                                    break;
                                case 18:
                                    if (0 == messageId) {
                                        triggerMessageId = 125;
                                        soundOptionRow = 0;
                                    }
                                    break;
                                case 19:
                                    openDemoUrl();
                                    triggerMessageId = Integer.MAX_VALUE;
                                    break;
                                case 20:
                                    if (0 == messageId) {
                                        triggerMessageId = 6 + languageIndex;
                                    }
                                    break;
                                case 22:
                                    gemCount++;
                                    current = cell;
                                    setAnim(1, 1);
                                    clearFlags(1248);
                                    addFlags(2048);
                                    continue;
                                case 23:
                                    {
                                        vibrate(16, false);
                                        dropCount++;
                                        spriteRecords[cell + 27] = 0;
                                        spriteRecords[cell + 22] = 10;
                                        spriteRecords[cell + 21] = 16384;
                                        continue;
                                    }
                                case 24:
                                    {
                                        vibrate(15, false);
                                        int fullHealth = lifeSlots << 1;
                                        int health = spriteRecords[playerOffset + 2];
                                        if (fullHealth != health) {
                                            int k = 0;
                                            // At most 2 units are refilled per pickup, and never
                                            // past lifeSlots * 2. Each unit also bumps
                                            // lifeBarFill[health >> 1].
                                            while (k < 2) {
                                                if (health < fullHealth) {
                                                    lifeBarFill[health >> 1]++;
                                                    health++;
                                                    k++;
                                                }
                                                else {
                                                    break;
                                                }
                                            }
                                            spriteRecords[playerOffset + 2] = health;
                                        }
                                        // Offsets 27, 22 and 21 are written identically for each
                                        // consumed pickup.
                                        spriteRecords[cell + 27] = 0;
                                        spriteRecords[cell + 22] = 10;
                                        spriteRecords[cell + 21] = 16384;
                                        continue;
                                    }
                                case 25:
                                    if (lastCannon != cell) {
                                        temperature = 32767;
                                        changeForm(1);
                                        clearFlags(34815);
                                        controlLocked = true;
                                        hasLeftArrow = false;
                                        hasRightArrow = false;
                                        current = cell;
                                        activeCannon = cell;
                                        lastCannon = -1;
                                        cannonChoice = 0;
                                        int playerTileX = spriteRecords[playerOffset + 3] / 4096;
                                        int playerTileY = spriteRecords[playerOffset + 4] / 4096;
                                        int pathXc = playerTileX;
                                        // find the nearest node of the current group
                                        int bestDist = Integer.MAX_VALUE;
                                        int pos = nodeGraphStart;
                                        for (int sector = 0; sector != sectorCount; sector++) {
                                            for (int nodesLeft = stageData[pos++]; 0 != nodesLeft; nodesLeft--) {
                                                int px = stageData[pos++] & 0xff;
                                                int py = stageData[pos++] & 0xff;
                                                int dd;
                                                if (currentSector == sector && (dd = approxHypot(px - pathXc, py - playerTileY)) < bestDist) {
                                                    nodeTargetsOffset = pos;
                                                    bestDist = dd;
                                                }
                                                pos = (stageData[pos++] << 1) + pos;
                                            }
                                        }
                                        aimCannonAtChoice();
                                        pickDirectionFrame();
                                        int turn;
                                        // The angle difference is taken mod 256 to choose the turn
                                        // direction. An exactly opposite difference of 128 leaves
                                        // the previous direction in place.
                                        if ((turn = spriteRecords[current + 10] - spriteRecords[current + 11] & 0xff) < 128) {
                                            spriteRecords[current + 12] = 0;
                                        }
                                        else if (128 < turn) {
                                            spriteRecords[current + 12] = 1;
                                        }
                                    }
                                    continue;
                                case 26:
                                    invulnerableTimer = 90;
                                    addFlags(8192);
                                    spriteRecords[cell + 27] = 0;
                                    spriteRecords[cell + 22] = 10;
                                    spriteRecords[cell + 21] = 16384;
                                    break;
                                case 28:
                                    {
                                        vibrate(15, false);
                                        if (lifeSlots + 1 <= 7) {
                                            lifeSlots++;
                                            spriteRecords[current + 2] = lifeSlots << 1;
                                        }
                                        saveData[slotOffset(currentStage)] |= 1;
                                        refillLifeBar();
                                        spriteRecords[cell + 27] = 0;
                                        spriteRecords[cell + 22] = 10;
                                        spriteRecords[cell + 21] = 16384;
                                        break;
                                    }
                                case 29:
                                case 41:
                                case 42:
                                    if (temperature > 43690) {
                                        if (code == 41) {
                                            continue;
                                        }
                                        if (code == 29) {
                                            current = cell;
                                            setAnim(1, 1);
                                        }
                                    }
                                    // temperature below 21845 and above 43690 split its 0 to 65535
                                    // range into thirds, which gate which platforms react.
                                    if (temperature < 21845 && code == 42 && spriteRecords[playerOffset + 1] == 4) {
                                        current = cell;
                                        setAnim(1, 1);
                                    }
                                    if (code == 41) {
                                        spriteRecords[playerOffset + 3] = spriteRecords[playerOffset + 6];
                                        spriteRecords[playerOffset + 4] = spriteRecords[playerOffset + 7];
                                        int targetY = spriteRecords[cell + 4];
                                        int curY = spriteRecords[playerOffset + 4];
                                        spriteRecords[playerOffset + 13] = 0;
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
                                        while (collides(playerOffset, cell)) {
                                            spriteRecords[playerOffset + 4] += step;
                                        }
                                    }
                                    else {
                                        moveSprite(playerOffset, cell);
                                    }
                                    current = playerOffset;
                                    if (spriteRecords[current + 1] == 15) {
                                        stopMotion();
                                        setState(0);
                                        int sx = spriteRecords[current + 3];
                                        int sy = spriteRecords[current + 4];
                                        // When landing on a type-13 slope tile, y and the camera
                                        // push value are both shifted by the slope, and heightShifted
                                        // makes the camera follow that push.
                                        if (cellAt(sx, sy) == 13) {
                                            int slope = scanDown(sx, sy);
                                            spriteRecords[current + 4] += slope;
                                            spriteRecords[current + 5] += slope;
                                            heightShifted = true;
                                        }
                                    }
                                    continue;
                                case 36:
                                    temperature = 65535;
                                    break;
                                case 44:
                                    temperature = 0;
                                    break;
                                default:
                                    break;
                            }
                            if (isMovingType(code)) {
                                // Contact with a moving hazard starts a knockback on the player
                                // unless flag 8192 is set or certain state-4 conditions hold.
                                // Otherwise the other entity is knocked back.
                                if (!hasFlag(playerOffset, 8192) && (spriteRecords[playerOffset + 1] != 4 || !hasFlag(cell, 32768))) {
                                    if (spriteRecords[cell + 1] != 9) {
                                        if (spriteRecords[playerOffset + 1] != 9 && invulnerableTimer == 0) {
                                            startMove(playerOffset, spriteRecords[cell + 6], spriteRecords[cell + 7], true);
                                            setState(9);
                                        }
                                        if (spriteRecords[cell + 1] == 4) {
                                            current = cell;
                                            switch (code) {
                                                case 21:
                                                    setState21(5);
                                                    break;
                                                case 27:
                                                    setState27(0);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                }
                                else {
                                    if (spriteRecords[playerOffset + 31] == 1 && spriteRecords[playerOffset + 1] == 4) {
                                        setSpeed(0);
                                        setState(2);
                                    }
                                    startMove(cell, spriteRecords[playerOffset + 6], spriteRecords[playerOffset + 7], true);
                                    dispatch(cell, 9);
                                    if (spriteRecords[cell + 2] > 0) {
                                        vibrate(3, false);
                                    }
                                }
                            }
                        }
                    }
                    else if (!movingQ && collides(baseP, baseQ)) {
                        switch (typeQ) {
                            case 29:
                            case 41:
                            case 42:
                                moveSprite(baseP, baseQ);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
        // After the scan, a trigger fires once. It waits until animFrame passes delayUntil,
        // and triggerLatched blocks repeats until a tick with no trigger clears it.
        if (0 == messageId) {
            if (0 == triggerMessageId) {
                triggerLatched = false;
            }
            else if (!triggerLatched && delayUntil < animFrame) {
                setSpeed(-max(1173, spriteRecords[playerOffset + 15]));
                if (Integer.MAX_VALUE != triggerMessageId) {
                    showMessage(triggerMessageId);
                }
                triggerLatched = true;
            }
        }
    }

    // Ends a cannon flight early, as reaching its target does: the flight stops and the cannon
    // bookkeeping is cleared.
    private final void stopMotion() {
        setSpeed(0);
        clearCannons();
    }

    private final int cellAt(int px, int py) {
        // fixed point to pixels, then to tile indices and offsets inside the tile
        int tx = px >> 8;
        int ty = py >> 8;

        int lx = tx % 16;
        int ly = ty % 16;
        int cx = tx / 16;
        int cy = ty / 16;

        // Negatives are tested on the fixed-point inputs before use, because % and / on a negative
        // value round toward zero and would map it into tile 0. mapColumns is the map width and mapRows
        // the map height in tiles.
        if (px < 0 || py < 0 || cx >= mapColumns || cy >= mapRows) {
            return -1; // out of bounds
        }

        // each tile holds two types split along its diagonal
        int off = collisionPlaneOffset + ((cx + cy * mapColumns) << 1);
        // Each tile is a big-endian 16-bit code read from stageData starting at collisionPlaneOffset, two
        // bytes per tile in row-major order with mapColumns tiles per row. Bit 0 picks which
        // diagonal splits the tile. (code >> 1) % 19 gives one half's type and code / 38 gives the
        // other's. For example, code 1000 is even, so one half is 500 % 19 = 6 and the other is
        // 1000 / 38 = 26.
        int code = (((stageData[off] & 0xFF) << 8) | (stageData[off + 1] & 0xFF));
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
        // This does the same lookup as cellAt but takes the tile and in-tile offsets already
        // split, so the scan loops avoid a divide per pixel. It must stay in step with
        // cellAt's decoding.
        if (cx < 0 ||  cx >= mapColumns || cy < 0 || cy >= mapRows) {
            return -1; // out of bounds
        }

        int off = collisionPlaneOffset + ((cx + cy * mapColumns) << 1);
        int code = (((stageData[off] & 0xFF) << 8) | (stageData[off + 1] & 0xFF));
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
    private final int traceSegment(int dx, int dy, int x0, int x1, int y0, int y1) {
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

   private final boolean hasClearPath(int fromX, int fromY, int toX, int toY) {
      int dx = toX - fromX;
      int dy = toY - fromY;
      int distance = approxHypot(dx, dy);
      boolean startInZone = 17 == this.cellAt(fromX, fromY);

      // Samples every 1024 units (four cells at 256 units per cell) and stops before the endpoint,
      // which is tested separately below. A thin wall lying between two samples can be missed.
      for(int travelled = 1024; travelled < distance; travelled += 1024) {
         // The position along the line as a fraction out of 256. For example, travelled 1024 over
         // a distance of 4096 gives 64, a quarter of the way.
         int fraction = (travelled << 8) / distance;
         int tile;
         // Tiles 13 and 14 block the line, and so does crossing into or out of a tile-17 zone in
         // either direction.
         if ((tile = this.cellAt(fromX + (dx * fraction >> 8), fromY + (dy * fraction >> 8))) == 14 || tile == 13 || startInZone != (17 == tile)) {
            return false;
         }
      }

      // Both ends must be on the same side of the tile-17 zone boundary.
      if (startInZone == (17 == this.cellAt(toX, toY))) {
         return true;
      } else {
         return false;
      }
   }

   // Tries the axis-aligned parts of the step first, then the step turned 45 degrees either way.
   private final void chooseSlideStep(int x, int y, int dx, int dy) {
      int fromTile = this.cellAt(x, y);
      if (dx != 0 && dy != 0) {
         if (isPassable(fromTile, this.cellAt(x + dx, y))) {
            this.slideX = dx;
            this.slideY = 0;
            return;
         }

         if (isPassable(fromTile, this.cellAt(x, y + dy))) {
            this.slideX = 0;
            this.slideY = dy;
            return;
         }
      }

      int length = approxHypot(dx, dy);
      if (length == 0) {
         this.slideX = 0;
         this.slideY = 0;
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
         if (isPassable(fromTile, this.cellAt(x + candidateX, y + candidateY))) {
            this.slideX = candidateX;
            this.slideY = candidateY;
         } else {
            // Same rotation in the other direction.
            turnedX = dy + dx;
            turnedY = -dx + dy;
            scale = (length << 8) / approxHypot(turnedX, turnedY);
            candidateX = turnedX * scale >> 8;
            candidateY = turnedY * scale >> 8;
            if (isPassable(fromTile, this.cellAt(x + candidateX, y + candidateY))) {
               this.slideX = candidateX;
               this.slideY = candidateY;
            } else {
               // If every option is blocked, the step is zero and the mover stays put.
               this.slideX = 0;
               this.slideY = 0;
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

   private int radiusOf(int base) {
      byte frameIndex = this.frameData[this.spriteRecords[base + 26] + this.spriteRecords[base + 27] + 1];
      int set = this.spriteRecords[base + 32];
      // Each set stores pairs indexed by frame, and this reads the second value of the pair.
      return this.frameOffsets[set][(frameIndex << 1) + 1];
   }

   private final int scanUp(int x, int y) {
      int pixelX = x >> 8;
      int pixelY = y >> 8;
      int blockX = pixelX / 16;
      int localX = pixelX % 16;
      int row = pixelY;
      int blockY = pixelY / 16;
      int localY = pixelY % 16;

      while(13 == this.tileType(blockX, blockY, localX, localY)) {
         --row;
         --localY;
         if (localY < 0) {
            localY = 15;
            --blockY;
         }
      }

      int top = row + 1;
      // The offset from y up to the top edge of the run of tile-13 cells, in fixed-point units of
      // 256 per cell.
      return y - (top << 8);
   }

   private final int scanDown(int x, int y) {
      int pixelX = x >> 8;
      int pixelY = y >> 8;
      int blockX = pixelX / 16;
      int localX = pixelX % 16;
      int row = pixelY;
      int blockY = pixelY / 16;
      int localY = pixelY % 16;

      while(13 == this.tileType(blockX, blockY, localX, localY)) {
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
   private int probeDepth(int x, int y, int height) {
      int pixelX = x >> 8;
      int pixelY = y >> 8;
      int lastRow = pixelY + (height >> 8);
      int blockX = pixelX / 16;
      int localX = pixelX % 16;
      int row = pixelY;
      int blockY = pixelY / 16;
      int localY = pixelY % 16;

      while(row <= lastRow) {
         int tile;
         if ((tile = this.tileType(blockX, blockY, localX, localY)) == 13) {
            int rowY = row << 8;
            return this.scanUp(x, rowY) + this.scanDown(x, rowY);
         }

         if (tile == 14) {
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

   private final void aimAt(int x, int y, boolean updateAngle) {
      if (updateAngle) {
         this.spriteRecords[this.current + 11] = atan2Approx(x - this.spriteRecords[this.current + 3], y - this.spriteRecords[this.current + 4]);
      }

      this.spriteRecords[this.current + 8] = x;
      this.spriteRecords[this.current + 9] = y;
   }

   private final void startMove(int base, int x, int y, boolean updateAngle) {
      this.spriteRecords[base + 11] = atan2Approx(x - this.spriteRecords[base + 3], y - this.spriteRecords[base + 4]);
      this.spriteRecords[base + 8] = x;
      this.spriteRecords[base + 9] = y;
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

   private final void turnTowardTarget(boolean chooseDirection) {
      int angle = this.spriteRecords[this.current + 10];
      int target = this.spriteRecords[this.current + 11];
      if (angle != target) {
         int turnRate = 0;
         switch(this.spriteRecords[this.current]) {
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
         int direction = this.spriteRecords[this.current + 12];
         int difference;
         // Snaps to the target once it is within one turn step, so the angle cannot overshoot and
         // oscillate.
         if (withinArc(difference = angle - target & 255, rate)) {
            this.spriteRecords[this.current + 10] = target;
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
               this.spriteRecords[this.current + 10] = angle + rate & 255;
            } else {
               this.spriteRecords[this.current + 10] = angle - rate & 255;
            }
         }

         // The direction is stored so that calls with chooseDirection false keep turning the same
         // way.
         this.spriteRecords[this.current + 12] = direction;
      }
   }

    // Advances the current entity by one frame: slopes, tile collisions, gravity and acceleration.
    private final void updatePhysics() {
        turnTowardTarget(true);
        int sl_heading = spriteRecords[current + 11];
        int sl_frame = spriteRecords[current + 23];
        int sl_minX = frameData[sl_frame] << 8;
        int sl_minY = frameData[sl_frame + 1] << 8;
        // Upper clamp bounds: mapPixelWidth and mapPixelHeight minus the frame's far offsets, shifted
        // into the same 8-bit fixed-point units as positions, plus the near offsets. Shift binds
        // looser than minus, so the subtraction happens before the shift.
        int sl_maxX = (mapPixelWidth - frameData[sl_frame + 2] << 8) + sl_minX;
        int sl_maxY = (mapPixelHeight - frameData[sl_frame + 3] << 8) + sl_minY;
        // Box offsets around the position: sl_offLeft/sl_offTop reach back by the near offsets,
        // sl_offRight/sl_offBottom reach forward by the far offsets minus the near ones.
        int sl_offLeft = -(frameData[sl_frame] << 8);
        int sl_offTop = -(frameData[sl_frame + 1] << 8);
        int sl_offRight = sl_offLeft + (frameData[sl_frame + 2] << 8);
        int sl_offBottom = sl_offTop + (frameData[sl_frame + 3] << 8);
        int sl_type = spriteRecords[current];
        int sl_x = spriteRecords[current + 3];
        int sl_y = spriteRecords[current + 4];
        int sl_air = spriteRecords[current + 5];
        int sl_vx = spriteRecords[current + 13];
        int sl_vy = spriteRecords[current + 14];
        int sl_spd = spriteRecords[current + 15];
        int sl_vz = spriteRecords[current + 17];
        int sl_thrust = spriteRecords[current + 18];
        int sl_extx = spriteRecords[current + 19];
        int sl_exty = spriteRecords[current + 20];
        int sl_slopeY = 0;
        int sl_slopeX = 0;
        // Keeps the position from before this frame in slots 6 and 7 before anything moves it.
        spriteRecords[current + 6] = sl_x;
        spriteRecords[current + 7] = sl_y;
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
            // from slopePush is stored for later; when airborne and flag 4 is set, the height
            // changes instead.
            switch (cellAt(sl_x, sl_y)) {
                case 5:
                    if (sl_air == 0) {
                        sl_slopeY = slopePush;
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
                        sl_slopeX = -(slopePush * cosine(32) >> 8);
                        sl_slopeY = slopePush * sine(32) >> 8;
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
                        sl_slopeX = -slopePush;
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
                        sl_slopeX = -(slopePush * cosine(32) >> 8);
                        sl_slopeY = -(slopePush * sine(32) >> 8);
                    } else if (hasFlag(current, 4)) {
                        sl_temp = sl_dx * cosine(-32) - sl_dy * sine(-32) >> 8;
                        sl_air -= 181 * sl_temp >> 8;
                    }
                    sl_dy = sl_dy * 120 >> 8;
                    break;
                case 9:
                    if (sl_air == 0) {
                        sl_slopeY = -slopePush;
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
                        sl_slopeX = slopePush * cosine(32) >> 8;
                        sl_slopeY = -(slopePush * sine(32) >> 8);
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
                        sl_slopeX = slopePush;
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
                        sl_slopeX = slopePush * cosine(32) >> 8;
                        sl_slopeY = slopePush * sine(32) >> 8;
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

            // Clamps the new position into the bounds box from the frame data; the unclamped point
            // is kept in sl_nextX/sl_nextY so a clamp can be detected below.
            sl_x = median(sl_minX, sl_nextX, sl_maxX);
            sl_y = median(sl_minY, sl_nextY, sl_maxY);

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
                if (sl_nextX != sl_x || sl_nextY != sl_y
                        || 14 == traceSegment(sl_x - sl_ssx, sl_y - sl_ssy,
                                median(sl_minX, sl_x + sl_offLeft, sl_maxX), median(sl_minX, sl_x + sl_offRight, sl_maxX),
                                median(sl_minY, sl_y + sl_offTop, sl_maxY), median(sl_minY, sl_y + sl_offBottom, sl_maxY))) {
                    int sl_boxLeft = median(sl_minX, sl_ssx + sl_offLeft, sl_maxX);
                    int sl_boxRight = median(sl_minX, sl_ssx + sl_offRight, sl_maxX);
                    int sl_boxTop = median(sl_minY, sl_ssy + sl_offTop, sl_maxY);
                    int sl_boxBottom = median(sl_minY, sl_ssy + sl_offBottom, sl_maxY);
                    if (sl_vx != 0 && sl_vy != 0) {
                        if (14 == traceSegment(sl_vx, 0, sl_boxLeft + sl_vx, sl_boxRight + sl_vx, sl_boxTop, sl_boxBottom)) {
                            if (14 == traceSegment(0, sl_vy, sl_boxLeft, sl_boxRight, sl_boxTop + sl_vy, sl_boxBottom + sl_vy)) {
                                approxHypot(sl_vx, sl_vy);
                                slideX = 0;
                                slideY = 0;
                            } else {
                                slideX = 0;
                                slideY = sl_vy;
                            }
                        } else {
                            slideX = sl_vx;
                            slideY = 0;
                        }
                    } else {
                        approxHypot(sl_vx, sl_vy);
                        slideX = 0;
                        slideY = 0;
                    }
                    sl_x = sl_ssx;
                    sl_y = sl_ssy;
                    sl_vx = slideX;
                    sl_vy = slideY;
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
                                // Type-1 entities also raise heightShifted and may take a new vertical
                                // value from tryAutoJump via slot 17.
                                if (sl_type == 1) {
                                    heightShifted = true;
                                    if (tryAutoJump(false, 0)) {
                                        sl_vz = spriteRecords[current + 17];
                                    }
                                }
                            } else {
                                chooseSlideStep(sl_ssx, sl_ssy, sl_vx, sl_vy);
                                sl_x = sl_ssx;
                                sl_y = sl_ssy;
                                sl_vx = slideX;
                                sl_vy = slideY;
                                sl_spd = approxHypot(sl_vx, sl_vy);
                                break;
                            }
                        }

                        // Only type-1 entities record ground position and a sector index. Cell
                        // values 4..0 map to temperatureZone 0..4, in reverse order.
                        if (sl_type == 1) {
                            if (sl_air == 0) {
                                respawnX = sl_x;
                                respawnY = sl_y;
                            }
                            if (sl_cont == 4) {
                                temperatureZone = 0;
                            } else if (sl_cont == 3) {
                                temperatureZone = 1;
                            } else if (sl_cont == 2) {
                                temperatureZone = 2;
                            } else if (sl_cont == 1) {
                                temperatureZone = 3;
                            } else if (sl_cont == 0) {
                                temperatureZone = 4;
                            }
                        }
                        break;
                    // Type-13 cells set a surface offset from slope plus grade. A probe result
                    // that is positive replaces it with a negative lift capped at the grade.
                    case 13: {
                        sl_aux = scanDown(sl_x, sl_y);
                        int sl_toTop = scanUp(sl_x, sl_y);
                        sl_temp = sl_toTop + sl_aux;
                        if (17 == cellAt(sl_ssx, sl_ssy)) {
                            if ((sl_aux = probeDepth(sl_ssx, sl_ssy, sl_toTop)) > 0) {
                                sl_temp = -min(sl_aux, sl_toTop);
                            } else if (17 != cellAt(sl_x, sl_y + sl_toTop)
                                    && (sl_aux = probeDepth(sl_ssx, sl_ssy, 40960)) > 0) {
                                sl_temp = -min(sl_aux, sl_toTop);
                            }
                        } else if ((sl_aux = probeDepth(sl_ssx, sl_ssy, sl_toTop)) > 0) {
                            sl_temp = -min(sl_aux, sl_toTop);
                        }

                        // A negative offset pushes type-2 movers back. Others are lifted, then
                        // stepped down 8 units at a time until they leave 13/14 cells.
                        if (sl_temp < 0) {
                            if (isBossType(sl_type)) {
                                chooseSlideStep(sl_ssx, sl_ssy, sl_vx, sl_vy);
                                sl_x = sl_ssx;
                                sl_y = sl_ssy;
                                sl_vx = slideX;
                                sl_vy = slideY;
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

                                if (sl_type == 1) {
                                    heightShifted = true;
                                    if (tryAutoJump(false, 0)) {
                                        sl_vz = spriteRecords[current + 17];
                                    }
                                }
                                break;
                            }
                        } else if (sl_air > sl_temp) {
                            sl_y -= sl_temp;
                            sl_air -= sl_temp;
                        } else {
                            chooseSlideStep(sl_ssx, sl_ssy, sl_vx, sl_vy);
                            sl_x = sl_ssx;
                            sl_y = sl_ssy;
                            sl_vx = slideX;
                            sl_vy = slideY;
                            sl_spd = approxHypot(sl_vx, sl_vy);
                            if (sl_type == 1 && tryAutoJump(false, sl_temp)) {
                                sl_vz = spriteRecords[current + 17];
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
                        if (isBossType(sl_type)) {
                            chooseSlideStep(sl_ssx, sl_ssy, sl_vx, sl_vy);
                            sl_x = sl_ssx;
                            sl_y = sl_ssy;
                            sl_vx = slideX;
                            sl_vy = slideY;
                            sl_spd = approxHypot(sl_vx, sl_vy);
                        }
                        break;
                    case 17:
                        if (sl_sscont <= 4) {
                            if ((sl_temp = probeDepth(sl_x, sl_y, 40960)) > 0 && sl_air > sl_temp) {
                                sl_y -= sl_temp;
                                sl_air -= sl_temp;
                            } else {
                                chooseSlideStep(sl_ssx, sl_ssy, sl_vx, sl_vy);
                                sl_x = sl_ssx;
                                sl_y = sl_ssy;
                                sl_vx = slideX;
                                sl_vy = slideY;
                                // Being blocked while entering type 17 from a flat cell also caps
                                // the speed at 256.
                                sl_spd = min(256, approxHypot(sl_vx, sl_vy));
                                break;
                            }
                        }

                        if (sl_type == 1 && sl_air == 0) {
                            respawnX = sl_x;
                            respawnY = sl_y;
                        }
                        break;
                    case 18:
                        // Type-18 cells call checkTriggers once for a grounded type-1 entity. The
                        // cell position is the fixed-point position divided by 4096. onTriggerCell
                        // blocks repeats until the entity leaves type 18, where the line after the
                        // loop clears it.
                        if (1 == sl_type && sl_air == 0 && !onTriggerCell) {
                            checkTriggers(sl_x / 4096, sl_y / 4096);
                            onTriggerCell = true;
                        }
                }
            }
        } while (0 != sl_steps);

        if (1 == sl_type && sl_cont != 18) {
            onTriggerCell = false;
        }

        int sl_temp;
        int sl_aux;

        if (hasFlag(current, 32)) {
            int sl_endCont = cellAt(sl_x, sl_y);
            if (sl_type == 1 && sl_air == 0 && sl_endCont != sl_startCont) {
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
                boolean sl_flat = sl_endCont < 5 || sl_endCont == 15 || sl_endCont == 16 || sl_endCont == 17;
                boolean sl_hit = false;
                if (sl_startCont < 5) {
                    if (sl_endCont == 5 && sl_down || sl_endCont == 9 && sl_up
                            || sl_endCont == 7 && sl_left || sl_endCont == 11 && sl_right
                            || sl_endCont == 6 && sl_dl || sl_endCont == 12 && sl_dr
                            || sl_endCont == 8 && sl_ul || sl_endCont == 10 && sl_ur) {
                        sl_hit = true;
                    }
                } else if (sl_startCont == 5) {
                    if (sl_flat && sl_up || sl_endCont == 9 && sl_up
                            || sl_endCont == 6 && sl_left || sl_endCont == 12 && sl_right) {
                        sl_hit = true;
                    }
                } else if (sl_startCont == 6) {
                    if (sl_flat && sl_ur || sl_endCont == 5 && sl_dr
                            || sl_endCont == 10 && sl_ur || sl_endCont == 7 && sl_ul) {
                        sl_hit = true;
                    }
                } else if (sl_startCont == 7) {
                    if (sl_flat && sl_right || sl_endCont == 6 && sl_down
                            || sl_endCont == 8 && sl_up || sl_endCont == 11 && sl_right) {
                        sl_hit = true;
                    }
                } else if (sl_startCont == 8) {
                    if (sl_flat && sl_dr || sl_endCont == 9 && sl_ur
                            || sl_endCont == 12 && sl_dr || sl_endCont == 7 && sl_dl) {
                        sl_hit = true;
                    }
                } else if (sl_startCont == 9) {
                    if (sl_flat && sl_down || sl_endCont == 5 && sl_down
                            || sl_endCont == 8 && sl_left || sl_endCont == 10 && sl_right) {
                        sl_hit = true;
                    }
                } else if (sl_startCont == 10) {
                    if (sl_flat && sl_dl || sl_endCont == 9 && sl_ul
                            || sl_endCont == 6 && sl_dl || sl_endCont == 11 && sl_dr) {
                        sl_hit = true;
                    }
                } else if (sl_startCont == 11) {
                    if (sl_flat && sl_left || sl_endCont == 12 && sl_down
                            || sl_endCont == 10 && sl_up || sl_endCont == 7 && sl_left) {
                        sl_hit = true;
                    }
                } else if (sl_startCont == 12) {
                    if (sl_flat && sl_ul || sl_endCont == 5 && sl_dl
                            || sl_endCont == 8 && sl_ul || sl_endCont == 11 && sl_ur) {
                        sl_hit = true;
                    }
                }

                // Moving onto a slope against its direction, depending on the start and end cell,
                // adds upward vertical speed scaled by slopeKick.
                if (sl_hit) {
                    sl_vz += sl_spd * slopeKick >> 8;
                }
            }

            if (sl_endCont == 15 || sl_endCont == 16) {
                if (sl_type == 1) {
                    if (sl_air == 0 && sl_vz == 0) {
                        if (sl_startCont != sl_endCont && tryAutoJump(true, 0)) {
                            sl_vz = spriteRecords[current + 17];
                        } else if (sl_endCont == 15) {
                            // On type-15 cells, a speed above 2346 is scaled back to about 2346
                            // (600576/256) before the state changes to 11.
                            if (sl_spd > 2346) {
                                sl_temp = 600576 / sl_spd;
                                sl_vx = sl_vx * sl_temp >> 8;
                                sl_vy = sl_vy * sl_temp >> 8;
                                sl_spd = approxHypot(sl_vx, sl_vy);
                            }
                            setState(11);
                        } else if (temperature >= 21845) {
                            setState(17);
                        }
                    }
                } else if (sl_type == 40) {
                    setState40(14);
                } else if (sl_type == 3) {
                    setState3(14);
                } else if (sl_type == 21) {
                    setState21(14);
                } else if (sl_type == 27) {
                    setState27(14);
                }
            }

            if (sl_type == 1) {
                lastTile = sl_endCont;
            }
        }

        // Adds vertical speed to height. Reaching the ground clears both. With flag 1 set, a
        // gravity step is taken, smaller for type 1 when temperature is above 43690.
        if (sl_air != 0 || sl_vz != 0) {
            sl_air += sl_vz;
            if (sl_air < 0) {
                sl_vz = 0;
                sl_air = 0;
            } else if (hasFlag(current, 1)) {
                sl_vz -= sl_type == 1 && 43690 < temperature ? 433 : 1735;
            }
        }

        switch (sl_type) {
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
                if (temperature < 21845) {
                    sl_temp = 1024;
                } else {
                    sl_temp = 43690 < temperature ? 768 : 768;
                }
                break;
            case 40:
                sl_temp = 256;
                break;
            default:
                sl_temp = 256;
        }

        // sl_inertia divides the acceleration, so a larger value gives a slower response. Every
        // branch gives at least 256, so the division cannot be by zero.
        int sl_inertia = sl_temp;
        int sl_maxSpeed = maxSpeedOf(sl_type);
        int sl_thrustX = sl_thrust * cosine(sl_heading) >> 8;
        sl_temp = -sl_thrust * sine(sl_heading) >> 8;

        int sl_ax;
        int sl_ay;
        if (!hasFlag(current, 16)) {
            sl_ax = sl_thrustX;
            sl_ay = sl_temp;
        } else if (sl_thrustX * sl_vx + sl_temp * sl_vy > 0) {
            if (sl_spd + ((sl_thrust << 8) / sl_inertia) > sl_maxSpeed) {
                if (sl_spd >= sl_maxSpeed) {
                    sl_ax = 0;
                    sl_ay = 0;
                } else {
                    sl_aux = (sl_maxSpeed - sl_spd) * sl_inertia >> 8;
                    // This divides by sl_thrust. This branch is reached only when sl_thrustX or
                    // sl_temp is non-zero, so sl_thrust is non-zero here.
                    sl_aux = (sl_aux << 8) / sl_thrust;
                    sl_ax = sl_thrustX * sl_aux >> 8;
                    sl_ay = sl_temp * sl_aux >> 8;
                }
            } else {
                sl_ax = sl_thrustX;
                sl_ay = sl_temp;
            }
        } else {
            sl_ax = sl_thrustX;
            sl_ay = sl_temp;
        }
        sl_vx += (sl_ax + sl_extx << 8) / sl_inertia;
        sl_vy += (sl_ay + sl_exty << 8) / sl_inertia;
        if (hasFlag(current, 2)) {
            sl_vx += sl_slopeX;
            sl_vy += sl_slopeY;
        }
        sl_spd = approxHypot(sl_vx, sl_vy);
        // Grounded entities with flag 8 lose groundFriction/sl_inertia of speed as friction. When the
        // speed is at or below that, they stop dead.
        if (sl_air == 0 && hasFlag(current, 8)) {
            int sl_friction = (groundFriction << 8) / sl_inertia;
            if (sl_spd > sl_friction) {
                sl_aux = (sl_spd - sl_friction << 8) / sl_spd;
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

        spriteRecords[current + 3] = sl_x;
        spriteRecords[current + 4] = sl_y;
        spriteRecords[current + 5] = sl_air;
        spriteRecords[current + 13] = sl_vx;
        spriteRecords[current + 14] = sl_vy;
        spriteRecords[current + 15] = sl_spd;
        spriteRecords[current + 17] = sl_vz;
        // The per-frame input slots 18 to 20 are cleared, so the thrust and extra force must be
        // set again each frame.
        spriteRecords[current + 18] = 0;
        spriteRecords[current + 19] = 0;
        spriteRecords[current + 20] = 0;
    }

    // The current entity dropped out of the bottom of the map: the player falls as into a hole and
    // comes back at its last ground position, any other mover goes to its own state 14.
    private final void onFallOut() {
        if (spriteRecords[current] == 1) {
            setState(11);
        } else {
            dispatch(current, 14);
        }
    }

    /**
     * Runs one tick for the entity whose record starts at index base in spriteRecords, then applies
     * physics for moving types and advances its frame; records are 33 ints wide, so base must be
     * a record offset, not an index.
     */
    private final void updateEntity(int base) {
        // Helpers such as setState, setAnim and clearFlags act on this.current, so it must be set
        // before any of them run; branches that switch it to another record switch it back
        // afterwards.
        this.current = base;
        int entityType = this.spriteRecords[this.current];
        int frameDelay;
        // advance the animation frame once the delay has elapsed
        if ((frameDelay = this.spriteRecords[this.current + 28]) >= 0) {
            int frameTick;
            if ((frameTick = this.spriteRecords[this.current + 29]) == frameDelay) {
                // The frame count is the first byte of the animation block whose start is stored
                // at +25, so +27 wraps to 0 after reaching count minus 1.
                byte frameCount = this.frameData[this.spriteRecords[this.current + 25]];
                if (this.spriteRecords[this.current + 27] == frameCount - 1) {
                    this.spriteRecords[this.current + 27] = 0;
                } else {
                    ++this.spriteRecords[this.current + 27];
                }
                frameTick = 0;
            } else {
                ++frameTick;
            }

            this.spriteRecords[this.current + 29] = frameTick;
        }

        update:
        switch (entityType) {
            case 1: {
                if (0 != this.spriteRecords[this.current + 22]) {
                    --this.spriteRecords[this.current + 22];
                }

                if (0 <= this.pushCooldown) {
                    --this.pushCooldown;
                }

                if (0 == this.invulnerableTimer) {
                    if (this.hasFlag(this.playerOffset, 8192)) {
                        this.clearFlags(8192);
                        this.resumeMusic();
                    }
                } else {
                    --this.invulnerableTimer;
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

                if (!this.cutsceneActive && !this.controlLocked) {
                    int targetTemperature;
                    // The temperature spans 0 to 65535 in three equal bands split at 21845 and 43690;
                    // the sector at temperatureZone picks which arrows are shown and the resting
                    // temperature that the gauge drifts back to.
                    switch (this.temperatureZone) {
                        case 0:
                            this.hasLeftArrow = true;
                            this.hasRightArrow = this.temperature < 21845;
                            targetTemperature = 0;
                            break;
                        case 1:
                            this.hasLeftArrow = true;
                            this.hasRightArrow = this.temperature < 43690;
                            if (this.temperature < 21845) {
                                targetTemperature = 0;
                                break;
                            }
                            targetTemperature = 32767;
                            break;
                        case 2:
                            this.hasLeftArrow = 21845 < this.temperature;
                            this.hasRightArrow = this.temperature < 43690;
                            targetTemperature = 32767;
                            break;
                        case 3:
                            this.hasLeftArrow = 21845 < this.temperature;
                            this.hasRightArrow = true;
                            if (43690 < this.temperature) {
                                targetTemperature = 65535;
                                break;
                            }
                            targetTemperature = 32767;
                            break;
                        default:
                            this.hasLeftArrow = 43690 < this.temperature;
                            this.hasRightArrow = true;
                            targetTemperature = 65535;
                            break;
                    }

                    // A left or right press jumps the temperature a whole band at once; stage 1 locks
                    // the temperature, and a missing arrow blocks the jump.
                    if (0 != (this.keysPressed & 1024)) {
                        if (this.currentStage != 1 && this.hasLeftArrow) {
                            if (this.temperature < 43690) {
                                this.temperature = 0;
                            } else {
                                this.temperature = 32767;
                            }
                        }
                    } else if (0 != (this.keysPressed & 2048)) {
                        if (this.currentStage != 1 && this.hasRightArrow) {
                            if (this.temperature < 21845) {
                                this.temperature = 32767;
                            } else {
                                this.temperature = 65535;
                            }
                        }
                    } else if (targetTemperature < this.temperature) {
                        // With no press the temperature eases toward the target by 125 per tick, so
                        // crossing a full band of 21845 takes about 175 ticks.
                        this.temperature = max(targetTemperature, this.temperature - 125);
                    } else {
                        this.temperature = min(targetTemperature, this.temperature + 125);
                    }

                    int form;
                    if (this.temperature < 21845) {
                        form = 0;
                    } else if (43690 < this.temperature) {
                        form = 2;
                    } else {
                        form = 1;
                    }

                    // The band index is compared with +31, and changeForm runs only when the band
                    // changes, which also restarts the blink.
                    if (form != this.spriteRecords[this.current + 31]) {
                        this.changeForm(form);
                        byte frame = this.frameData[this.spriteRecords[this.playerOffset + 26] + this.spriteRecords[this.playerOffset + 27] + 1];
                        Image image = this.spriteFrames[this.spriteRecords[this.playerOffset + 31]][frame];
                        // These size queries leave their results unused; removing them changes
                        // nothing in the state kept here.
                        image.getWidth();
                        image.getHeight();
                        this.blinkFrame = 0;
                    }

                    this.setThrust(3015);
                    // Each mask gathers several key codes for one direction; the facing at +11 is
                    // a 0-255 angle in steps of 32, so up with right gives 32 and down with left
                    // gives 160.
                    if (0 != (this.keysDown & 4110)) {
                        if (0 != (this.keysDown & 8338)) {
                            this.spriteRecords[this.current + 11] = 96;
                        } else if (0 != (this.keysDown & 16968)) {
                            this.spriteRecords[this.current + 11] = 32;
                        } else {
                            this.spriteRecords[this.current + 11] = 64;
                        }
                    } else if (0 != (this.keysDown & 33664)) {
                        if (0 != (this.keysDown & 8338)) {
                            this.spriteRecords[this.current + 11] = 160;
                        } else if (0 != (this.keysDown & 16968)) {
                            this.spriteRecords[this.current + 11] = 224;
                        } else {
                            this.spriteRecords[this.current + 11] = 192;
                        }
                    } else if (0 != (this.keysDown & 8338)) {
                        this.spriteRecords[this.current + 11] = 128;
                    } else if (0 != (this.keysDown & 16968)) {
                        this.spriteRecords[this.current + 11] = 0;
                    } else {
                        // With no direction held the timer drops back to 0, which stops the walk
                        // that setThrust(3015) began just above.
                        this.setThrust(0);
                    }
                }

                if (this.hasFlag(this.current, 512)) {
                    // Flag 1024 is cleared while the player stands on tile 15, or on tile 16 at
                    // height +5 equal to 0; on any other tile it is set.
                    if (this.lastTile == 15 || this.lastTile == 16 && this.spriteRecords[this.current + 5] == 0) {
                        this.clearFlags(1024);
                    } else {
                        this.addFlags(1024);
                    }
                }

                switch (this.spriteRecords[this.current + 1]) {
                    case 0:
                        // Fire acts only on the ground, where height +5 is 0; the comboTimer check
                        // on the state 4 branch blocks a new swing until the previous combo has
                        // ended.
                        if (!this.controlLocked && 0 != (this.keysPressed & 65568) && this.spriteRecords[this.current + 5] == 0) {
                            if (this.spriteRecords[this.current + 31] == 1) {
                                this.setState(2);
                            } else if (this.comboTimer == 0) {
                                this.setState(4);
                            }
                        }
                        break update;
                    case 2:
                        if (this.spriteRecords[this.current + 31] == 1) {
                            // The scan walks the linked entity list: the slot at drawLinks[2*i+1]
                            // holds the next index, and -1 ends the list.
                            int other = this.drawListHead;
                            // Only targets closer than 16384 count, and each hit narrows the
                            // limit, so the nearest valid one ends up locked.
                            int nearest = 16384;
                            this.targetLocked = false;
                            // lock onto the nearest visible target below the player
                            do {
                                int offset = other * 33;
                                int distance;
                                // A candidate must be a different moving entity with flag 192,
                                // lower than the player, and reachable in a clear straight line.
                                if (other != this.playerEntity && isMovingType(this.spriteRecords[offset]) && this.hasFlag(offset, 192)
                                        && this.spriteRecords[this.current + 5] > this.spriteRecords[offset + 5]
                                        && (distance = approxHypot(this.spriteRecords[this.playerOffset + 3] - this.spriteRecords[offset + 3],
                                        this.spriteRecords[this.playerOffset + 4] - this.spriteRecords[offset + 4])) < nearest
                                        && this.hasClearPath(this.spriteRecords[this.current + 3], this.spriteRecords[this.current + 4],
                                        this.spriteRecords[offset + 3], this.spriteRecords[offset + 4])) {
                                    nearest = distance;
                                    this.targetLocked = true;
                                    this.selectedIndex = other;
                                }
                            } while ((other = this.drawLinks[(other << 1) + 1]) != -1);
                            if (this.targetLocked && 0 != (this.keysPressed & 65568)) {
                                this.setState(4);
                                break update;
                            }
                        } else if (this.spriteRecords[this.playerOffset + 31] == 2 && (this.keysPressed & 65568) != 0
                                && this.spriteRecords[this.current + 17] < -1365) {
                            this.setAnim(1, -1);
                            this.spriteRecords[this.current + 17] = 1024;
                            break update;
                        }

                        if (this.spriteRecords[this.current + 17] <= 0) {
                            this.setAnim(0, -1);
                        }

                        // The entity drops back to idle at the end only after it has landed and is
                        // no longer rising; otherwise it stays in this state.
                        if (this.spriteRecords[this.current + 5] == 0 && this.spriteRecords[this.current + 17] <= 0) {
                            break;
                        }
                        break update;
                    case 4:
                        switch (this.spriteRecords[this.current + 31]) {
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
                                if (this.spriteRecords[this.current + 5] == 0) {
                                    int speed = this.spriteRecords[this.current + 15];
                                    // On landing the speed is capped at the frame rate for the
                                    // entity's type, so landing never keeps extra speed.
                                    int maxSpeed = this.maxSpeedOf(this.spriteRecords[this.current]);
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
                                int dirX = this.cosine(this.spriteRecords[this.current + 10]);
                                int dirY = -this.sine(this.spriteRecords[this.current + 10]);
                                // The threshold is the direction's length times cos(32), shifted
                                // right 8; dot(d, dir) >= |d| * threshold admits targets within
                                // about 32 angle units of the facing.
                                int threshold = approxHypot(dirX, dirY) * this.cosine(32) >> 8;
                                int other = this.drawListHead;
                                // hit everything within range inside the swing cone
                                do {
                                    int offset = other * 33;
                                    // Only entities with flag 192 and height under 4096 can be
                                    // hit: moving ones take event 12, and type 29 is switched to
                                    // frame 1.
                                    if (other != this.playerEntity && this.hasFlag(offset, 192) && this.spriteRecords[offset + 5] < 4096
                                            && (isMovingType(this.spriteRecords[offset]) || this.spriteRecords[offset] == 29)) {
                                        int dx = this.spriteRecords[offset + 3] - this.spriteRecords[this.playerOffset + 3];
                                        int dy = this.spriteRecords[offset + 4] - this.spriteRecords[this.playerOffset + 4];
                                        int distance;
                                        if ((distance = approxHypot(dx, dy)) < 16384 && dx * dirX + dy * dirY >= distance * threshold) {
                                            if (isMovingType(this.spriteRecords[offset])) {
                                                this.dispatch(offset, 12);
                                            } else {
                                                // setAnim acts on this.current, so the target record
                                                // is selected for the call and playerOffset is restored
                                                // right after.
                                                this.current = offset;
                                                if (this.spriteRecords[this.current + 24] != 1) {
                                                    this.setAnim(1, 1);
                                                }
                                                this.current = this.playerOffset;
                                            }
                                        }
                                    }
                                } while ((other = this.drawLinks[(other << 1) + 1]) != -1);
                                this.current = this.playerOffset;
                                break;
                            }
                            default:
                                break;
                        }
                        break update;
                    case 9:
                        if (this.spriteRecords[this.current + 22] == 0) {
                            // When the counter at +22 runs out, invulnerableTimer is loaded with 12; that
                            // later lets flag 8192 clear and the music resume.
                            this.invulnerableTimer = 12;
                            break;
                        }
                        break update;
                    case 11:
                        if (this.isLastFrame()) {
                            if (this.cutsceneActive) {
                                if (!this.stageCleared) {
                                    this.clearFlags(1792);
                                    // On stage 0, nextStage wraps to (stage+1) mod 18; since the
                                    // stage is 0 here, this always gives 1.
                                    if (this.currentStage == 0) {
                                        this.nextStage = (this.currentStage + 1) % 18;
                                        this.nextState = STATE_ID_LOADING;
                                    } else {
                                        this.stageCleared = true;
                                        this.playMidi(3, false);
                                        if (17 != this.currentStage) {
                                            // Per-stage best counts are kept as the maximum in
                                            // their save slot; stage 17 never writes them.
                                            int slot = slotOffset(this.currentStage);
                                            this.saveData[slot + 1] = (byte) max(this.saveData[slot + 1], this.gemCount);
                                            this.saveData[slot + 2] = (byte) max(this.saveData[slot + 2], this.dropCount);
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
                            this.respawnPlayer();
                            break update;
                        }
                        if (!this.cutsceneActive && 1 == this.spriteRecords[this.current + 27]) {
                            this.vibrate(5, false);
                        }
                        break update;
                    case 13:
                        if (this.spriteRecords[this.current + 22] != 0) {
                            if ((this.spriteRecords[this.current + 22] & 1) != 0) {
                                // While the counter at +22 runs, odd ticks turn the facing 32
                                // units past +10, mod 256, and this makes the hit flicker.
                                this.spriteRecords[this.current + 11] = this.spriteRecords[this.current + 10] + 32 & 255;
                            }
                            break update;
                        }
                        break;
                    case 14:
                        if (this.isLastFrame()) {
                            // Clearing all flags with 65535 removes the entity, and setting
                            // restartPending ends play.
                            this.clearFlags(65535);
                            this.restartPending = true;
                            this.restartAfterDeath = true;
                        }
                        break update;
                    case 15: {
                        this.aimAt(this.spriteRecords[this.current + 8], this.spriteRecords[this.current + 9], true);
                        this.setSpeed(9216);
                        // The entity moves toward (+8, +9) at speed 9216; once within one step it
                        // snaps onto the point and stops, so it never overshoots.
                        if (approxHypot(this.spriteRecords[this.current + 8] - this.spriteRecords[this.current + 3],
                                this.spriteRecords[this.current + 9] - this.spriteRecords[this.current + 4]) <= 9216) {
                            this.clearCannons();
                            this.setSpeed(0);
                            this.spriteRecords[this.current + 3] = this.spriteRecords[this.current + 8];
                            this.spriteRecords[this.current + 4] = this.spriteRecords[this.current + 9];
                            this.spriteRecords[this.current + 5] = 0;
                            this.spriteRecords[this.current + 17] = 0;
                            break;
                        }
                        break update;
                    }
                    case 17:
                        if (this.isLastFrame()) {
                            this.respawnPlayer();
                        }
                        break update;
                    default:
                        break;
                }

                this.setState(0);
                break;
            }
            case 3: {
                switch (this.spriteRecords[this.current + 1]) {
                    case 0:
                        // The enemy reacts only when the player is within 24576 and in clear line
                        // of sight; isPlayerUntargetable must be false.
                        if (!this.isPlayerUntargetable() && approxHypot(this.spriteRecords[this.playerOffset + 3] - this.spriteRecords[this.current + 3],
                                this.spriteRecords[this.playerOffset + 4] - this.spriteRecords[this.current + 4]) < 24576
                                && this.hasClearPath(this.spriteRecords[this.current + 3], this.spriteRecords[this.current + 4],
                                this.spriteRecords[this.playerOffset + 3], this.spriteRecords[this.playerOffset + 4])) {
                            this.setState3(3);
                        }
                        break update;
                    case 1:
                        if (!this.isPlayerUntargetable() && approxHypot(this.spriteRecords[this.playerOffset + 3] - this.spriteRecords[this.current + 3],
                                this.spriteRecords[this.playerOffset + 4] - this.spriteRecords[this.current + 4]) < 24576
                                && this.hasClearPath(this.spriteRecords[this.current + 3], this.spriteRecords[this.current + 4],
                                this.spriteRecords[this.playerOffset + 3], this.spriteRecords[this.playerOffset + 4])) {
                            this.aimAt(this.spriteRecords[this.playerOffset + 3], this.spriteRecords[this.playerOffset + 4], true);
                            this.setThrust(2133);
                            break update;
                        }
                        this.setState3(5);
                        break update;
                    case 3:
                        if (this.isLastFrame()) {
                            this.setState3(1);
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

                this.setState3(0);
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
                switch (this.spriteRecords[this.current + 1]) {
                    case 0:
                        if (approxHypot(this.spriteRecords[this.playerOffset + 3] - this.spriteRecords[this.current + 3],
                                this.spriteRecords[this.playerOffset + 4] - this.spriteRecords[this.current + 4]) <= 28672) {
                            // A player within 28672 sets the mode to 16 and restarts the frame;
                            // the mode goes back to 0 after the last frame.
                            this.spriteRecords[this.current + 1] = 16;
                            this.resetFrame(1);
                        }
                        break;
                    case 16:
                        if (this.isLastFrame()) {
                            this.resetFrame(-1);
                        }
                        break;
                    default:
                        this.spriteRecords[this.current + 1] = 0;
                        break;
                }
                break;
            }
            case 21: {
                if (this.spriteRecords[this.current + 22] > 0) {
                    --this.spriteRecords[this.current + 22];
                }

                switch (this.spriteRecords[this.current + 1]) {
                    case 0:
                    case 1: {
                        int newState;
                        // findTarget gives a negative value for no target, and in that case the
                        // state stays as it is.
                        if ((newState = this.findTarget(20480, 12288, 32)) >= 0) {
                            this.setState21(newState);
                            if (newState == 1) {
                                if (this.isAtFrame(0)) {
                                    this.resetFrame(2);
                                    this.setSpeed(0);
                                } else if (this.isAtFrame(1)) {
                                    this.resetFrame(4);
                                    this.setSpeed(1152);
                                    this.spriteRecords[this.current + 17] = 2304;
                                }
                            }
                        }
                        break update;
                    }
                    case 3:
                        if (this.steerToward(1, 1536)) {
                            this.setState21(4);
                        }
                        break update;
                    case 4: {
                        int posX = this.spriteRecords[this.current + 3];
                        int posY = this.spriteRecords[this.current + 4];
                        int prevX = this.spriteRecords[this.current + 6];
                        int prevY = this.spriteRecords[this.current + 7];
                        int velX = this.spriteRecords[this.current + 13];
                        int velY = this.spriteRecords[this.current + 14];
                        int speed = this.spriteRecords[this.current + 15];
                        int toTargetX = this.spriteRecords[this.current + 8] - this.spriteRecords[this.current + 3];
                        int toTargetY = this.spriteRecords[this.current + 9] - this.spriteRecords[this.current + 4];
                        // Movement continues while the entity has speed, has moved since the last
                        // tick, and still heads toward its target, which shows as a positive dot
                        // product; otherwise it enters state 5.
                        if (speed != 0 && (posX != prevX || posY != prevY) && velX * toTargetX + velY * toTargetY > 0) {
                            break update;
                        }
                        this.setState21(5);
                        break update;
                    }
                    case 5:
                        if (this.isAtFrame(0)) {
                            break;
                        }
                        break update;
                    case 9:
                        if (this.isAtFrame(0)) {
                            if (this.spriteRecords[this.current + 2] == 0) {
                                this.setState21(14);
                            } else {
                                this.setState21(0);
                            }
                        }
                        break update;
                    case 12:
                        // The hit state ends on its last frame unless the player is in band 2 at
                        // state 4 or 7; health +2 at 0 means death (14), otherwise recovery (13).
                        if (this.isLastFrame() && (this.spriteRecords[this.playerOffset + 31] != 2
                                || this.spriteRecords[this.playerOffset + 1] != 4 && this.spriteRecords[this.playerOffset + 1] != 7)) {
                            if (this.spriteRecords[this.current + 2] == 0) {
                                this.setState21(14);
                            } else {
                                this.setState21(13);
                            }
                        }
                        break update;
                    case 13:
                        if (this.spriteRecords[this.current + 22] != 0) {
                            if ((this.spriteRecords[this.current + 22] & 1) != 0) {
                                this.spriteRecords[this.current + 11] = this.spriteRecords[this.current + 10] + 32 & 255;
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

                this.setState21(0);
                break;
            }
            case 22: {
                switch (this.spriteRecords[this.current + 24]) {
                    case 0:
                        if (this.spriteRecords[this.current + 28] == -1) {
                            if (this.cellAt(this.spriteRecords[this.current + 3], this.spriteRecords[this.current + 4]) == 15) {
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
                if (this.spriteRecords[this.current + 22] > 0) {
                    --this.spriteRecords[this.current + 22];
                    // As the counter at +22 falls from 10 to 0, the frame becomes (10-n)/2 mod 10:
                    // with n=4 that is 3, and with n=0 it is 5.
                    this.spriteRecords[this.current + 27] = (10 - this.spriteRecords[this.current + 22] >> 1) % 10;
                    break;
                }
                // Once the counter is spent, an entity with flag 16384 removes itself.
                if (this.hasFlag(this.current, 16384)) {
                    this.clearFlags(65535);
                }
                break;
            }
            case 25: {
                if (this.activeCannon == this.current) {
                    if (this.spriteRecords[this.current + 10] == this.spriteRecords[this.current + 11]) {
                        byte choices;
                        // In the menu, a list of one choice or a fire press confirms; otherwise
                        // left and right wrap cannonChoice through 0 to choices-1.
                        if ((choices = this.stageData[this.nodeTargetsOffset]) != 1 && (this.keysPressed & 65568) == 0) {
                            // aimDotCount is used as the modulus here, so it must not be 0.
                            this.spriteRecords[this.current + 22] = (this.spriteRecords[this.current + 22] + 1) % this.aimDotCount;
                            if ((this.keysPressed & 25306) != 0) {
                                if ((this.keysPressed & 16968) != 0) {
                                    --this.cannonChoice;
                                    if (this.cannonChoice < 0) {
                                        this.cannonChoice = choices - 1;
                                    }
                                    this.spriteRecords[this.current + 12] = 0;
                                } else if ((this.keysPressed & 8338) != 0) {
                                    this.cannonChoice = (this.cannonChoice + 1) % choices;
                                    this.spriteRecords[this.current + 12] = 1;
                                }
                                this.aimCannonAtChoice();
                            }
                            break;
                        }
                        // setState must act on the player record, so this.current is switched to
                        // it and then to the menu entity before activeCannon is reset to -1.
                        this.current = this.playerOffset;
                        this.setState(15);
                        this.current = this.activeCannon;
                        this.lastCannon = this.activeCannon;
                        this.activeCannon = -1;
                        break;
                    }
                    this.turnTowardTarget(false);
                }
                break;
            }
            case 27: {
                if (this.spriteRecords[this.current + 22] > 0) {
                    --this.spriteRecords[this.current + 22];
                }

                switch (this.spriteRecords[this.current + 1]) {
                    case 0:
                    case 1: {
                        int newState;
                        if ((newState = this.findTarget(28672, 12288, 32)) >= 0) {
                            this.setState27(newState);
                            if (newState == 1) {
                                this.setThrust(3015);
                            }
                        }
                        break update;
                    }
                    case 3:
                        this.aimAt(this.spriteRecords[this.playerOffset + 3], this.spriteRecords[this.playerOffset + 4], true);
                        if (this.steerToward(0, 1536)) {
                            this.setState27(4);
                        }
                        break update;
                    case 4:
                        if (!this.isPlayerUntargetable() && this.spriteRecords[this.current + 22] != 0) {
                            this.aimAt(this.spriteRecords[this.playerOffset + 3], this.spriteRecords[this.playerOffset + 4], true);
                            // The chase gives up only on the last frame with the target more than
                            // 28672 away.
                            if (this.isLastFrame() && approxHypot(this.spriteRecords[this.current + 8] - this.spriteRecords[this.current + 3],
                                    this.spriteRecords[this.current + 9] - this.spriteRecords[this.current + 4]) > 28672) {
                                break;
                            }
                            this.setThrust(3015);
                            break update;
                        }
                        this.setState27(0);
                        break update;
                    case 9:
                        if (this.spriteRecords[this.current + 22] == 0) {
                            if (this.spriteRecords[this.current + 2] == 0) {
                                this.setState27(14);
                            } else {
                                this.setState27(0);
                            }
                        }
                        break update;
                    case 12:
                        if (this.isLastFrame() && (this.spriteRecords[this.playerOffset + 31] != 2
                                || this.spriteRecords[this.playerOffset + 1] != 4 && this.spriteRecords[this.playerOffset + 1] != 7)) {
                            if (this.spriteRecords[this.current + 2] == 0) {
                                this.setState27(14);
                            } else {
                                this.setState27(13);
                            }
                        }
                        break update;
                    case 13:
                        if (this.spriteRecords[this.current + 22] != 0) {
                            if ((this.spriteRecords[this.current + 22] & 1) != 0) {
                                this.spriteRecords[this.current + 11] = this.spriteRecords[this.current + 10] + 32 & 255;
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

                this.setState27(0);
                break;
            }
            case 29: {
                switch (this.spriteRecords[this.current + 24]) {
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
                if (this.spriteRecords[this.current + 22] > 0) {
                    --this.spriteRecords[this.current + 22];
                }

                switch (this.spriteRecords[this.current + 1]) {
                    case 0:
                        if (this.canSeePlayer(32) && this.spriteRecords[this.current + 22] == 0) {
                            if ((this.bossFlags & 2) != 0) {
                                if (this.distanceToPlayer() <= this.bossChaseRange) {
                                    this.setBossState(1);
                                }
                            } else if ((this.bossFlags & 4) != 0) {
                                this.setBossState(1);
                            }
                        }
                        break update;
                    case 1: {
                        int posX = this.spriteRecords[this.current + 3];
                        int posY = this.spriteRecords[this.current + 4];
                        int prevX = this.spriteRecords[this.current + 6];
                        int prevY = this.spriteRecords[this.current + 7];
                        int speed = this.spriteRecords[this.current + 15];
                        if (!this.isPlayerUntargetable() && (!this.isLastFrame() || speed != 0 && (posX != prevX || posY != prevY))) {
                            if ((this.bossFlags & 2) != 0) {
                                this.canSeePlayer(32);
                                if (this.spriteRecords[this.current + 22] == 0 && this.isLastFrame()) {
                                    int distance;
                                    if ((distance = this.distanceToPlayer()) <= this.bossChargeRange) {
                                        this.setBossState(3);
                                    } else if (distance > this.bossChaseRange) {
                                        this.setBossState(0);
                                    }
                                }
                            } else if ((this.bossFlags & 4) != 0 && this.hasPassedWaypoint()) {
                                // Each attack tick fires one shot while bossShotCount is at most 4; the
                                // fifth ends the volley and moves to state 3.
                                ++this.bossShotCount;
                                if (this.bossShotCount <= 4) {
                                    this.setSpeed(0);
                                    this.aimAtTarget();
                                } else {
                                    this.bossShotCount = 0;
                                    this.setBossState(3);
                                }
                            }

                            this.setThrust(3015);
                            if ((this.bossFlags & 8) != 0) {
                                // Odd and even volley counts set the vertical speed to +682 or
                                // -682 in turn.
                                if ((this.bossShotCount & 1) != 0) {
                                    this.spriteRecords[this.current + 17] = 682;
                                } else {
                                    this.spriteRecords[this.current + 17] = -682;
                                }
                            }
                            break update;
                        }
                        this.setBossState(0);
                        break update;
                    }
                    case 3:
                        if ((this.bossFlags & 64) != 0) {
                            this.setBossState(4);
                            break update;
                        }
                        if ((this.bossFlags & 16) != 0) {
                            this.aimAt(this.spriteRecords[this.playerOffset + 3], this.spriteRecords[this.playerOffset + 4], true);
                        } else if ((this.bossFlags & 32) != 0) {
                            this.aimAtTarget();
                        }
                        if (this.steerToward(0, 1536)) {
                            this.setBossState(4);
                        }
                        break update;
                    case 4:
                        if (!this.isPlayerUntargetable()) {
                            int posX = this.spriteRecords[this.current + 3];
                            int posY = this.spriteRecords[this.current + 4];
                            int prevX = this.spriteRecords[this.current + 6];
                            int prevY = this.spriteRecords[this.current + 7];
                            int speed = this.spriteRecords[this.current + 15];
                            if ((this.bossFlags & 16) != 0) {
                                if (this.isLastFrame() && (speed == 0 || posX == prevX && posY == prevY)) {
                                    this.setBossState(0);
                                    break update;
                                }
                                this.canSeePlayer(32);
                                if (this.spriteRecords[this.current + 22] == 0 && this.isLastFrame()
                                        && this.distanceToPlayer() > this.bossChargeRange) {
                                    this.setBossState(0);
                                }
                                this.setThrust(3015);
                                break update;
                            }
                            if ((this.bossFlags & 32) != 0) {
                                if (this.isLastFrame() && (speed == 0 || posX == prevX && posY == prevY)) {
                                    this.setBossState(0);
                                    break update;
                                }
                                if (this.hasPassedWaypoint()) {
                                    if (this.bossShotCount < 4) {
                                        this.setBossState(3);
                                    } else {
                                        this.setBossState(0);
                                    }
                                }
                                this.setThrust(3015);
                                break update;
                            }
                            if ((this.bossFlags & 64) != 0) {
                                if (this.spriteRecords[this.current + 22] == 0 && this.isLastFrame()) {
                                    break;
                                }
                                // Within 14336 on the ground, the player is grabbed and put into
                                // state 9.
                                if (this.spriteRecords[this.current + 5] == 0 && this.distanceToPlayer() < 14336) {
                                    this.startMove(this.playerOffset, posX, posY, true);
                                    this.current = this.playerOffset;
                                    this.setState(9);
                                    this.current = base;
                                }
                            }
                            break update;
                        }
                        break;
                    case 9:
                        if (this.spriteRecords[this.current + 22] == 0) {
                            if (this.spriteRecords[this.current + 2] == 0) {
                                this.setBossState(14);
                            } else if (this.bossHitCount >= 3) {
                                this.bossCounterAttack();
                            } else {
                                this.setBossState(0);
                            }
                        }
                        break update;
                    case 12:
                        if (this.isLastFrame() && (this.spriteRecords[this.playerOffset + 31] != 2
                                || this.spriteRecords[this.playerOffset + 1] != 4 && this.spriteRecords[this.playerOffset + 1] != 7)) {
                            if (this.spriteRecords[this.current + 2] == 0) {
                                this.setBossState(14);
                            } else if (this.bossHitCount >= 3) {
                                this.bossCounterAttack();
                            } else {
                                this.setBossState(0);
                            }
                        }
                        break update;
                    case 13:
                        if (this.spriteRecords[this.current + 22] == 0) {
                            if (this.bossHitCount >= 3) {
                                this.bossCounterAttack();
                                break update;
                            }
                            this.setBossState(0);
                            break update;
                        }
                        if ((this.spriteRecords[this.current + 22] & 1) != 0) {
                            this.spriteRecords[this.current + 11] = this.spriteRecords[this.current + 10] + 32 & 255;
                        }
                        break update;
                    case 14:
                        if (this.isLastFrame()) {
                            // A kill taken at full health (+2 equal to twice lifeSlots) sets bit
                            // (stage-5)/4 in saveData[3]; for stage 9 that is bit 1.
                            if (this.spriteRecords[this.playerOffset + 2] == this.lifeSlots << 1) {
                                this.saveData[3] |= 1 << (this.currentStage - 5) / 4;
                            }
                            this.saveData[2] = (byte) max(this.saveData[2], this.currentStage + 1);
                            this.saveGame();
                            // On stage 17 the first pass sets controlLocked and plays music; a later
                            // pass waits for invulnerableTimer 0 and an idle player, then loads the next
                            // level.
                            if (17 == this.currentStage) {
                                this.clearFlags(1792);
                                if (this.controlLocked) {
                                    if (0 == this.invulnerableTimer && 0 == this.spriteRecords[this.playerOffset + 1]) {
                                        this.controlLocked = false;
                                        this.entryTileX = 15;
                                        this.entryTileY = 46;
                                        this.entryHeading = 64;
                                        this.selectSector(1);
                                    }
                                } else {
                                    this.controlLocked = true;
                                    this.playMidi(2, true);
                                }
                            } else {
                                this.clearFlags(65535);
                                this.cutsceneActive = true;
                                this.stageCleared = true;
                                this.controlLocked = true;
                                this.playMidi(3, false);
                            }
                        }
                        break update;
                    default:
                        break;
                }

                this.setBossState(0);
                break;
            }
            case 40: {
                if (this.spriteRecords[this.current + 22] > 0) {
                    --this.spriteRecords[this.current + 22];
                }

                switch (this.spriteRecords[this.current + 1]) {
                    case 0:
                        this.aimAt(this.spriteRecords[this.playerOffset + 3], this.spriteRecords[this.playerOffset + 4], true);
                        if (!this.isPlayerUntargetable() && approxHypot(this.spriteRecords[this.playerOffset + 3] - this.spriteRecords[this.current + 3],
                                this.spriteRecords[this.playerOffset + 4] - this.spriteRecords[this.current + 4]) < 24576
                                && withinArc(this.spriteRecords[this.current + 11] - this.spriteRecords[this.current + 10] & 255, 32)
                                && this.hasClearPath(this.spriteRecords[this.current + 3], this.spriteRecords[this.current + 4],
                                this.spriteRecords[this.playerOffset + 3], this.spriteRecords[this.playerOffset + 4])) {
                            this.setState40(1);
                        }
                        break update;
                    case 1: {
                        int posX = this.spriteRecords[this.current + 3];
                        int posY = this.spriteRecords[this.current + 4];
                        int prevX = this.spriteRecords[this.current + 6];
                        int prevY = this.spriteRecords[this.current + 7];
                        int velX = this.spriteRecords[this.current + 13];
                        int velY = this.spriteRecords[this.current + 14];
                        int speed = this.spriteRecords[this.current + 15];
                        int toPlayerX = this.spriteRecords[this.playerOffset + 3] - this.spriteRecords[this.current + 3];
                        int toPlayerY = this.spriteRecords[this.playerOffset + 4] - this.spriteRecords[this.current + 4];
                        // A charge ends when the entity stops, does not move, or is no longer
                        // heading toward the player.
                        if (speed == 0 || posX == prevX && posY == prevY || velX * toPlayerX + velY * toPlayerY <= 0) {
                            this.setState40(0);
                        }
                        this.setThrust(2133);
                        break update;
                    }
                    case 9:
                        if (this.spriteRecords[this.current + 22] == 0) {
                            if (this.spriteRecords[this.current + 2] == 0) {
                                this.setState40(14);
                            } else {
                                this.setState40(0);
                            }
                        }
                        break update;
                    case 12:
                        if (this.isLastFrame() && (this.spriteRecords[this.playerOffset + 31] != 2
                                || this.spriteRecords[this.playerOffset + 1] != 4 && this.spriteRecords[this.playerOffset + 1] != 7)) {
                            if (this.spriteRecords[this.current + 2] == 0) {
                                this.setState40(14);
                            } else {
                                this.setState40(13);
                            }
                        }
                        break update;
                    case 13:
                        if (this.spriteRecords[this.current + 22] != 0) {
                            if ((this.spriteRecords[this.current + 22] & 1) != 0) {
                                this.spriteRecords[this.current + 11] = this.spriteRecords[this.current + 10] + 32 & 255;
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

                this.setState40(0);
                break;
            }
            case 42: {
                switch (this.spriteRecords[this.current + 24]) {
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
        if (isMovingType(entityType) && this.hasFlag(this.current, 255)) {
            this.updatePhysics();
        }

        this.pickDirectionFrame();
    }

	private final void  linkSprite(int sprite)
	{
		boolean visible;
		{
			// check if sprite in the play field or not
			int sx = spriteRecords[current + 3];
			int sy = spriteRecords[current + 4];
			int sh = spriteRecords[current + 5];
			// below the bottom edge but raised: use the raised position
			if (sy > activeMaxY && sh > 0)
			{
				sy -= sh;
			}
			visible = hasFlag(current, 16640) &&
									sx >= activeMinX && sx <= activeMaxX && sy >= activeMinY && sy <= activeMaxY;
		}

		// if sprite off-screen then unlink it
		if (!visible)
		{
			// get neighbours
			int prev = drawLinks[sprite * 2];
			int next = drawLinks[sprite * 2 + 1];
			// if linked then unlink
			if (prev != -1 || next != -1)
			{
				// previous sprite
				if (prev != -1)
				{
					drawLinks[prev * 2 + 1] = next;
				}
				else if (next != -1)
				{
					drawListHead = next;
				}
				// next sprite
				if (next != -1)
				{
					drawLinks[next * 2] = prev;
				}
				// no links
				drawLinks[sprite * 2] = -1;
				drawLinks[sprite * 2 + 1] = -1;
			}
			return;
		}

		// special case for statics
		if (isStaticType(sprite))
		{
			// if not already first and not linked then insert at front
			if (!isStaticType(drawListHead) || drawListHead != sprite)
			{
				if (drawLinks[sprite * 2] == -1 && drawLinks[sprite * 2 + 1] == -1)
				{
					drawLinks[drawListHead * 2] = sprite;
					drawLinks[sprite * 2 + 1] = drawListHead;
					drawLinks[sprite * 2] = -1;
					drawListHead = sprite;
				}
			}
			return;
		}
		// scan vertically for place to insert
		// sprite into linked list
		{
			int sy = spriteRecords[current + 4];
			int link = drawListHead;
			int i, next, prevLink;
			for (prevLink = -1, i = 0; i < activeSpriteCount; i++)
			{
				if (link == sprite)
				{
					break;
				}
				// is the linked sprite further down screen?
				// if so then we've found the right place to insert
				// our sprite
				if (sy < spriteRecords[link * 33 + 4])
				{
					// statics are skipped
					if (!isStaticType(link))
					{
						// unlink sprite from current position
						// get neighbours
						int oldPrev = drawLinks[sprite * 2];
						int oldNext = drawLinks[sprite * 2 + 1];
						// previous sprite
						if (prevLink != -1)
						{
							drawLinks[prevLink * 2 + 1] = sprite;
						}
						else
						{
							drawListHead = sprite;
						}
						// insert sprite
						drawLinks[link * 2] = sprite;
						drawLinks[sprite * 2] = prevLink;
						drawLinks[sprite * 2 + 1] = link;
						// join old neighbours
						if (oldPrev != -1)
						{
							drawLinks[oldPrev * 2 + 1] = oldNext;
						}
						if (oldNext != -1)
						{
							drawLinks[oldNext * 2] = oldPrev;
						}
						return;
					}
				}
				// get next sprite in list
				if ((next = drawLinks[link * 2 + 1]) == -1)
				{
					// reached the end of the list, insert sprite here
					drawLinks[link * 2 + 1] = sprite;
					drawLinks[sprite * 2] = link;
					drawLinks[sprite * 2 + 1] = -1;
					return;
				}
				prevLink = link;
				link = next;
			}
		}
	}

	// pick the direction entry of the current animation that covers the facing angle
	private final void  pickDirectionFrame()
	{
		int facing = spriteRecords[current + 10];
		int anim = spriteRecords[current + 25];
		byte directions = frameData[anim + 1];
		int stride = frameData[anim] + 1;
		int entry = anim + frameData[anim + 2];
		// flip the facing when it lies outside the covered range
		if (facing < 16 * (frameData[entry] & 0xf) && facing >= 16 * (frameData[entry + stride * (directions - 1)] >> 4 & 0xf))
		{
			spriteRecords[current + 30] = 1;
			facing = 128 - facing & 0xff;
		}
		else
		{
			spriteRecords[current + 30] = 0;
		}
		for (int d = 0; d < directions; d++)
		{
			byte range = frameData[entry];
			int start = 16 * (range & 0xf);
			int end = 16 * (range >> 4 & 0xf);
			if (!(start != end && (facing < start || facing >= end) && (start <= end || facing >= end && facing < start)))
			{
				spriteRecords[current + 26] = entry;
				return;
			}
			entry += stride;
		}
	}

	// switch animation mode (always restarts in state 9)
	private final void  setAnim(int mode, int frameSkip)
	{
		if (mode != spriteRecords[current + 24] || spriteRecords[current + 1] == 9)
		{
			int animFrame = spriteRecords[current + 23] + 5 + mode * 3;
			// set parameters
			spriteRecords[current + 24] = mode;
			spriteRecords[current + 25] = animFrame;
			spriteRecords[current + 26] = animFrame + frameData[animFrame + 2];
			spriteRecords[current + 27] = 0;
			resetFrame(frameSkip);
		}
	}

	// playfield type static / dynamic
	private final boolean  isStaticType(int sprite)
	{
		int type = spriteRecords[sprite * 33];

		return type == 33 || type == 37
				|| type == 4 || type == 39 || type == 31 || type == 32
				|| type == 11 || type == 38
				|| type == 44 || type == 36;
	}

	// playfield moving sprite type
	private static boolean isMovingType(int type)
	{
		return 1 == type
				|| 21 == type || 27 == type
				|| 3 == type || 40 == type
				|| 30 == type || 45 == type || 46 == type;
	}

	// boss types
	private static boolean isBossType(int type)
	{
		return 30 == type || 45 == type || 46 == type;
	}

	// set speed (facing angle must be set first)
	private final void  setSpeed(int speed)
	{
		if (speed == 0)
		{
			// stop
			spriteRecords[current + 13] = 0;
			spriteRecords[current + 14] = 0;
			spriteRecords[current + 15] = 0;
		}
		else
		{
			int cos = cosine(spriteRecords[current + 11]);
			int sin = sine(spriteRecords[current + 11]);
			int vx = speed * cos >> 8;
			int vy = -speed * sin >> 8;
			int vel = approxHypot(vx, vy);
			spriteRecords[current + 13] = vx;
			spriteRecords[current + 14] = vy;
			spriteRecords[current + 15] = vel;
		}
	}

	// set the speed cap
	private final void  setMaxSpeed(int maxSpeed)
	{
		spriteRecords[current + 16] = maxSpeed;
	}

	// speed cap: fixed values for type 1, else the stored cap
	private int  maxSpeedOf(int type)
	{
		if (type == 1)
		{
			if (temperature < 21845)
			{
				return 2453;
			}
			else if (43690 < temperature)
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
			return spriteRecords[current + 16];
		}
	}

	private final void  setThrust(int thrust)
	{
		spriteRecords[current + 18] = thrust;
	}

	private final void  addOffset(int x, int y)
	{
		spriteRecords[current + 19] += x;
		spriteRecords[current + 20] += y;
	}

	private final void  setFlags(int f)
	{
		int p = current + 21;
		spriteRecords[p] = f;
	}

	private final void  addFlags(int f)
	{
		int p = current + 21;
		spriteRecords[p] |= f;
	}

	private final void  clearFlags(int f)
	{
		int p = current + 21;
		spriteRecords[p] &= ~f;
	}

	private final boolean  hasFlag(int sprite, int f)
	{
		int p = sprite + 21;
		if ((spriteRecords[p] & f) != 0)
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
			int blockFrame1 = spriteRecords[sprite1 + 23];
			int blockFrame2 = spriteRecords[sprite2 + 23];

			int x1 = (spriteRecords[sprite1 + 3] >> 8) - frameData[blockFrame1];
			int x2 = (spriteRecords[sprite2 + 3] >> 8) - frameData[blockFrame2];
			// check x
			collision = x1 < x2 + frameData[blockFrame2 + 2] && x2 < x1 + frameData[blockFrame1 + 2];
			if (collision)
			{
				int y1 = (spriteRecords[sprite1 + 4] >> 8) - frameData[blockFrame1 + 1];
				int y2 = (spriteRecords[sprite2 + 4] >> 8) - frameData[blockFrame2 + 1];
				// check y
				collision = y1 < y2 + frameData[blockFrame2 + 3] && y2 < y1 + frameData[blockFrame1 + 3];
				if (collision)
				{
					// check height
					collision = (spriteRecords[sprite1 + 5] >> 8) < radiusOf(sprite2) && (spriteRecords[sprite2 + 5] >> 8) < radiusOf(sprite1);
					if (collision)
					{
						// state 15 always collides, else both must be on the same side of sector 17
						collision = 15 == spriteRecords[sprite1 + 1]
								|| (17 == cellAt(spriteRecords[sprite1 + 3], spriteRecords[sprite1 + 4])) == (
										17 == cellAt(spriteRecords[sprite2 + 3], spriteRecords[sprite2 + 4]));
					}
				}
			}
		}
		return collision;
	}

	private final void moveSprite(int s, int obstacle)
	{
		{
			int vx = spriteRecords[s + 13];
			int vy = spriteRecords[s + 14];
			int prevX = spriteRecords[s + 6];
			int prevY = spriteRecords[s + 7];
			// try moving in x axis
			// if clear then we are done else try in y axis
			if (0 != vx)
			{
				spriteRecords[s + 3] = prevX + vx;
				spriteRecords[s + 4] = prevY;
				if (!collides(s, obstacle))
				{
					spriteRecords[s + 3] = prevX;
					spriteRecords[s + 4] = prevY;
					spriteRecords[s + 13] = vx;
					spriteRecords[s + 14] = 0;
					spriteRecords[s + 15] = abs(vx);
					return;
				}
			}
			if (0 != vy)
			{
				spriteRecords[s + 3] = prevX;
				spriteRecords[s + 4] = prevY + vy;
				if (!collides(s, obstacle))
				{
					spriteRecords[s + 3] = prevX;
					spriteRecords[s + 4] = prevY;
					spriteRecords[s + 13] = 0;
					spriteRecords[s + 14] = vy;
					spriteRecords[s + 15] = abs(vy);
					return;
				}
			}
			// can't move, stop moving
			spriteRecords[s + 3] = prevX;
			spriteRecords[s + 4] = prevY;
			spriteRecords[s + 13] = 0;
			spriteRecords[s + 14] = 0;
			spriteRecords[s + 15] = 0;
			// still overlapping at the old position
			if (collides(s, obstacle))
			{
				setState(11);
			}
		}
	}

	private final void  resetFrame(int skipRate)
	{
		spriteRecords[current + 28] = skipRate;
		spriteRecords[current + 29] = 0;
	}

	private final boolean  isAtFrame(int frame)
	{
		boolean atFrame = spriteRecords[current + 27] == frame && spriteRecords[current + 28] >= 0 && spriteRecords[current + 29] == 0;

		return atFrame;
	}

	private final boolean  isLastFrame()
	{
		int frameCount = frameData[spriteRecords[current + 25]];
		return (spriteRecords[current + 27] == frameCount - 1 && spriteRecords[current + 29] == spriteRecords[current + 28]);
	}

	private final void  refillLifeBar()
	{
		lifeBarFill = new byte[7];
		for (int i = 0; i < lifeSlots; i++)
		{
			lifeBarFill[i] = 2;
		}
	}

	private final void  releaseSelection()
	{
		if (selectedIndex * 33 == current)
		{
			targetLocked = false;
			selectedIndex = -1;
		}
	}

	// true unless the cursor sprite has flags 192 and no cutscene runs
	private final boolean  isPlayerUntargetable()
	{
		if (hasFlag(playerOffset, 192) && !cutsceneActive)
		{
			return false;
		}
		return true;
	}

	private final void  changeForm(int form)
	{
		comboTimer = 0;
		spriteRecords[current + 23] = formAnimations[form];
		spriteRecords[current + 31] = form;
		spriteRecords[current + 32] = form;
		setState(0);
	}

	private final void  setState(int state)
	{
		// unchanged?
		if (state == spriteRecords[current + 1])
		{
			return;
		}
		// initialise
		spriteRecords[current + 22] = 0;
		controlLocked = stageCleared;
		int flags = spriteRecords[current + 21] & 0x2000;
		setFlags(0x87ff | flags);

		switch (state)
		{
			case 0:
			{
				// deselect
				targetLocked = false;
				selectedIndex = -1;
				setAnim(0, -1);
				break;
			}

			case 2:
			{
				setAnim(1, -1);
				spriteRecords[current + 17] = 43690 < temperature ? 2730 : 5376;
				break;
			}

			case 4:
			{
				if (spriteRecords[current + 31] == 1)
				{
					int target = selectedIndex * 33;
					int targetX = spriteRecords[target + 3];
					int targetY = spriteRecords[target + 4];
					int dist = approxHypot(spriteRecords[current + 3] - targetX, spriteRecords[current + 4] - targetY);
					int jump = spriteRecords[current + 5] - (radiusOf(target) << 7);
					// turn to face the selected sprite and head for it
					spriteRecords[current + 11] = atan2Approx(targetX - spriteRecords[current + 3], targetY - spriteRecords[current + 4]);
					spriteRecords[current + 10] = spriteRecords[current + 11];
					if (dist < 6144)
					{
						setSpeed(dist);
						spriteRecords[current + 17] = -jump;
					}
					else
					{
						setSpeed(6144);
						spriteRecords[current + 17] = -jump / (dist / 6144);
					}
					targetLocked = false;
					controlLocked = true;
					setAnim(2, -1);
					break;
				}
				idleTicks = 0;
				setAnim(2, 0);
				if (2 == spriteRecords[current + 31])
				{
					vibrate(2, false);
					setSpeed(0);
					controlLocked = true;
					break;
				}
				vibrate(0, false);
				break;
			}

			case 9:
			{
				int health = --spriteRecords[current + 2];
				lifeBarFill[health >> 1]--;
				if (health == 0)
				{
					setState(14);
					vibrate(6, false);
					return;
				}
				vibrate(6, false);
				setSpeed(-3072);
				controlLocked = true;
				spriteRecords[current + 22] = 3;
				setAnim(4, -1);
				break;
			}

			case 11:
			{
				controlLocked = true;
				setSpeed(0);
				clearFlags(0x4e0 | flags);
				addFlags(2048);
				setAnim(5, 2);
				break;
			}

			case 13:
			{
				controlLocked = true;
				spriteRecords[current + 22] = 18;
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
				controlLocked = true;
				clearFlags(0x4e0 | flags);
				setAnim(6, 1);
				break;
			}

			case 15:
			{
				vibrate(7, false);
				setFlags(0x180 | flags);
				// start in front of the launching sprite
				spriteRecords[current + 3] = spriteRecords[activeCannon + 3] + (cosine(spriteRecords[activeCannon + 10]) * 3072 >> 8);
				spriteRecords[current + 4] = spriteRecords[activeCannon + 4] + (-sine(spriteRecords[activeCannon + 10]) * 3072 >> 8);
				aimAt(spriteRecords[activeCannon + 8], spriteRecords[activeCannon + 9], true);
				spriteRecords[current + 10] = spriteRecords[current + 11];
				setSpeed(9216);
				setAnim(2, -1);
				controlLocked = true;
				pickDirectionFrame();
				break;
			}

			default:
			{
				break;
			}
		}
		spriteRecords[current + 1] = state;
		// flag 0x2000 was set and has been cleared
		if (0 != (flags & 0x2000) && 0 == (spriteRecords[current + 21] & 0x2000))
		{
			resumeMusic();
		}
	}

	// put the current sprite back at its start position
	private final void  respawnPlayer()
	{
		spriteRecords[current + 3] = respawnX;
		spriteRecords[current + 4] = respawnY;
		spriteRecords[current + 5] = 0;
		spriteRecords[current + 17] = 0;
		setSpeed(0);

		tileWindowCol = -12;
		tileWindowRow = -14;

		invulnerableTimer = 12;
		setState(0);
	}

	// switch to state 2 when the timer runs, the sprite is on the ground,
	// it moves fast enough (or vulnerable is set) and dist is at most 8192
	private final boolean  tryAutoJump(boolean vulnerable, int dist)
	{
		if (spriteRecords[current + 18] != 0 && spriteRecords[current + 5] == 0 && (vulnerable || spriteRecords[current + 15] > 1280) && dist <= 8192)
		{
			vibrate(7, false);
			setState(2);
			return true;
		}
		return false;
	}

	// per-type state changes
	private final void  dispatch(int sprite, int state)
	{
		current = sprite;
		switch (spriteRecords[current])
		{
			case 3:
			{
				setState3(state);
				return;
			}
			case 21:
			{
				setState21(state);
				return;
			}
			case 27:
			{
				setState27(state);
				return;
			}
			case 30:
			case 45:
			case 46:
			{
				setBossState(state);
				break;
			}
			case 40:
			{
				setState40(state);
				return;
			}
			default:
			{
				break;
			}
		}
	}

	// shift the sprite's counter down; when it runs out clear flags 192
	private final void  consume(int shift)
	{
		spriteRecords[current + 2] >>>= shift;
		if (spriteRecords[current + 2] == 0)
		{
			clearFlags(192);
		}
		addFlags(4096);
	}

	// look for the cursor sprite
	// return -1 if unable to act, 3 if close, 1 if in range and in sight, else 0
	private final int  findTarget(int arrowRange, int skidRange, int runRange)
	{
		if (isPlayerUntargetable())
		{
			return -1;
		}
		int sx;
		int sy;
		int tx;
		int ty;
		tx = spriteRecords[playerOffset + 3];
		ty = spriteRecords[playerOffset + 4];
		// aim at target
		aimAt(tx, ty, true);
		sx = spriteRecords[current + 3];
		sy = spriteRecords[current + 4];
		int	dist = approxHypot(tx - sx, ty - sy);
		// in range, facing target and clear line?
		if (dist < arrowRange && withinArc(spriteRecords[current + 11] - spriteRecords[current + 10] & 255, 32) && hasClearPath(sx, sy, tx, ty))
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
	private final int  distanceToPlayer()
	{
		int tx = spriteRecords[playerOffset + 3];
		int ty = spriteRecords[playerOffset + 4];
		return approxHypot(tx - spriteRecords[current + 3], ty - spriteRecords[current + 4]);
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
			turnFrame = spriteRecords[current + 29];
			if ((turnFrame & 1) != 0)
			{
				frameStep = 1536;
			}
			else
			{
				frameStep = -1536;
			}
			if (turnFrame == 0 || turnFrame == spriteRecords[current + 28])
			{
				frameStep >>= 1;
			}
			int cos = cosine(spriteRecords[current + 10]);
			int sin = sine(spriteRecords[current + 10]);
			int	vx = -sin * frameStep >> 8;
			int		vy = cos * frameStep >> 8;
			int		vel = approxHypot(vx, vy);
			spriteRecords[current + 13] = vx;
			spriteRecords[current + 14] = vy;
			spriteRecords[current + 15] = vel;
			// not there yet
			return false;
		}
	}

	private final void  setState21(int state)
	{
		// states 9 and 13 may be entered again
		if (state == spriteRecords[current + 1] && spriteRecords[current + 1] != 9 && spriteRecords[current + 1] != 13)
		{
			return;
		}
		spriteRecords[current + 22] = 0;
		setFlags(34815);
		clearFlags(4096);
		switch (state)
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
				int angle = spriteRecords[current + 11];
				spriteRecords[current + 10] = angle;
				setSpeed(0);
				int targetX = spriteRecords[current + 3] + (cosine(angle) * 28672 >> 8);
				int targetY = spriteRecords[current + 4] - (sine(angle) * 28672 >> 8);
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
				spriteRecords[current + 27]++;
				spriteRecords[current + 17] = 2304;
				setSpeed(-1536);
				break;
			}

			case 9:
			{
				if (hasFlag(playerOffset, 8192))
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
				spriteRecords[current + 22] = 18;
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
		spriteRecords[current + 1] = state;
	}

	private final void  setState27(int state)
	{
		// states 9 and 13 may be entered again
		if (state == spriteRecords[current + 1] && spriteRecords[current + 1] != 9 && spriteRecords[current + 1] != 13)
		{
			return;
		}
		spriteRecords[current + 22] = 0;
		setFlags(34815);
		clearFlags(4096);
		switch (state)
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
				setMaxSpeed(1536);
				break;
			}
			case 3:
			{
				setSpeed(0);
				// force the animation to restart
				spriteRecords[current + 24] = -1;
				setAnim(0, 5);
				clearFlags(31);
				break;
			}

			case 4:
			{
				vibrate(10, false);
				clearFlags(32768);
				spriteRecords[current + 22] = 12;
				setMaxSpeed(768);
				setAnim(2, 0);
				break;
			}

			case 9:
			{
				if (spriteRecords[current] == 27)
				{
					if (hasFlag(playerOffset, 8192))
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
					loseHealthPoint();
				}
				setSpeed(-3840);
				spriteRecords[current + 22] = 6;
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
				spriteRecords[current + 22] = 18;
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
		spriteRecords[current + 1] = state;
	}

	private final void  setState3(int state)
	{
		// check and update state
		if (state == spriteRecords[current + 1])
		{
			return;
		}
		spriteRecords[current + 22] = 0;
		setFlags(34815);
		clearFlags(4096);
		switch (state)
		{
			case 0:
			{
				setFlags(1);
				setAnim(1, -1);
				break;
			}

			case 1:
			{
				aimAt(spriteRecords[playerOffset + 3], spriteRecords[playerOffset + 4], true);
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
				setState3(14);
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
		spriteRecords[current + 1] = state;
	}

	private final void  setState40(int state)
	{
		// states 9 and 13 may be entered again
		if (state == spriteRecords[current + 1] && spriteRecords[current + 1] != 9 && spriteRecords[current + 1] != 13)
		{
			return;
		}
		spriteRecords[current + 22] = 0;
		setFlags(34815);
		clearFlags(4096);
		switch (state)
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
				aimAt(spriteRecords[playerOffset + 3], spriteRecords[playerOffset + 4], true);
				setSpeed(3840);
				setAnim(1, 1);
				break;
			}

			case 9:
			{
				if (hasFlag(playerOffset, 8192))
				{
					consume(8);
				}
				else
				{
					consume(1);
				}
				setSpeed(-3840);
				spriteRecords[current + 22] = 6;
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
				spriteRecords[current + 22] = 18;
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
		spriteRecords[current + 1] = state;
	}

  private final void setBossState( int state ) {

    // States 9 and 13 may be re-entered while already active, so their attempt counters advance on
    // every call; any other state is applied only on a change.
    if ( state != spriteRecords[ current + 1 ]

       || state == 9 || state == 13 ) {

      // Entering a state (or re-entering 9 or 13) resets slot 22 to 0 first, so each case below
      // only sets it when it needs a nonzero value.
      spriteRecords[ current + 22 ] = 0;

      setFlags( 34815 );

      clearFlags( 4096 );

      switch ( state ) { 
        case 0:
          setAnim( 0, -1 );
          setSpeed( 0 );
          spriteRecords[ current + 22 ] = bossIdleDelay;
					bossShotCount = 0;
          break;
        case 1:
          setAnim( 1, 2 );
          setSpeed( 3015 );
          setMaxSpeed( bossChaseSpeed );
					bossHitCount = 0;
          if ( ( bossFlags & 1 << 9 ) == 0 ) {
						clearFlags( 32768 );
          }
          if ( ( bossFlags & 1 << 1 ) != 0 ) {
            spriteRecords[ current + 22 ] = 6;
          } else
          if ( ( bossFlags & 1 << 2 ) != 0 ) {
						bossShotCount++;
            aimAtTarget( );
          }
          break;
        case 3:
          setSpeed( 0 );
          spriteRecords[ current + 24 ] = -1;
          setAnim( 0, bossAimDelay );
          clearFlags( ( 1 << 5 ) - 1 );
          spriteRecords[ current + 22 ] = bossAimDelay;
          break;
        case 4:
          vibrate( 10, false );
          clearFlags( 32768 );
					bossHitCount = 0;
          if ( ( bossFlags & 1 << 4 ) != 0 ) {
            spriteRecords[ current + 22 ] = 6;
            setSpeed( 3015 );
            setMaxSpeed( bossChargeSpeed );
          } else
          if ( ( bossFlags & 1 << 5 ) != 0 ) {
            bossShotCount++;
            setSpeed( 3015 );
            setMaxSpeed( bossChargeSpeed );
          } else
          if ( ( bossFlags & 1 << 6 ) != 0 ) {
            spriteRecords[ current + 22 ] = 6;
            setSpeed( 0 );
            setMaxSpeed( 0 );
          }
          setAnim( 2, 0 );
          break;
        case 9:
          bossHitCount++;
          if ( bossHitCount <= 3 ) {
            loseHealthPoint( );
            setSpeed( -3840 );
            spriteRecords[ current + 22 ] = 6;
            setAnim( 3, -1 );
          }
          else { bossCounterAttack();
                 return;
          }
          break;
        case 12:
          setSpeed( 0 );
          setAnim( 4, 1 );
					bossHitCount++;
					// Same limit as state 9: a fourth entry leaves this state through bossCounterAttack
					// instead of recording it.
					if ( bossHitCount > 3 ) {
						bossCounterAttack();
						return;
					}
          break;
        case 13:
          spriteRecords[ current + 22 ] = 18;
          setSpeed( 0 );
          setAnim( 0, -1 );
					bossHitCount++;
					if ( bossHitCount > 3 ) {
						bossCounterAttack();
						return;
					}
          break;
        case 14:
          vibrate( 12, false );
          releaseSelection( );
          setSpeed( 0 );
          clearFlags( 1 << 9 | 1 << 6 | 1 << 7 );
          setAnim( 5, 1 );
          break;
      } // switch

      // The new state is stored only after the switch, so code inside the cases still sees the
      // previous state in slot 1.
      spriteRecords[ current + 1 ] = state;

    }
  }
  private final void loseHealthPoint( ) {

    // Slot 2 counts down but never goes below zero, so the flag clear below repeats on every tick
    // once it reaches zero.
    if ( spriteRecords[ current + 2 ] > 0 )
      spriteRecords[ current + 2 ]--;

    if ( spriteRecords[ current + 2 ] == 0 ) {

      clearFlags( 1 <<  6 | 1 <<  7 );
    }
  }
  private final boolean canSeePlayer( int target ) {

    // While isPlayerUntargetable returns true, no entity sees the player, and the line-of-sight test
    // is skipped.
    if ( isPlayerUntargetable( ) ) {
      return false;
    }

    int targetX = spriteRecords[ playerOffset + 3 ];
    int targetY = spriteRecords[ playerOffset + 4 ];

    // aimAt is called before the angle test, so slot 11 already holds the heading toward the
    // player when it is read.
    aimAt( targetX, targetY, true );

    int selfX = spriteRecords[ current + 3 ];
    int selfY = spriteRecords[ current + 4 ];

    // The difference between slot 11 and slot 10 is masked to 0..255, so angles wrap on a 256-step
    // circle, for example 250 - 10 gives 240.
    int relAngle = ( spriteRecords[ current + 11 ] - spriteRecords[ current + 10 ] )
                      & 0xFF;

    if ( withinArc( relAngle, 32 )

         && hasClearPath( selfX, selfY, targetX, targetY ) ) {

      return true;
    }

    return false;
  }
  private final void aimAtTarget( ) {

    int dx = spriteRecords[ playerOffset + 3 ] - spriteRecords[ current + 3 ];
    int dy = spriteRecords[ playerOffset + 4 ] - spriteRecords[ current + 4 ];

    int dist = approxHypot( dx, dy );

    // A zero distance would divide by zero, so the entity then aims straight at the player's
    // position.
    if ( dist != 0 ) {

      // The scale is 1536 << 12 divided by the distance, so moving dx * scale >> 8 units yields a
      // point about 1536 << 4 units away along the direction to the player; for example, a
      // distance of 1536 gives scale 4096, and dx * 4096 >> 8 is 16 * dx.
      int scale = (1536 << 12) / dist;

      aimAt( spriteRecords[ current + 3 ] + ( dx * scale >> 8 ),
              spriteRecords[ current + 4 ] + ( dy * scale >> 8 ), true );
    }
    else {
      aimAt( spriteRecords[ playerOffset + 3 ], spriteRecords[ playerOffset + 4 ], true );
    }
  }
  private final boolean hasPassedWaypoint( ) {

    int px = spriteRecords[ current + 3 ];
    int py = spriteRecords[ current + 4 ];

    int vx = spriteRecords[ current + 13 ];
    int vy = spriteRecords[ current + 14 ];

    // Dot product: positive = in front, negative = behind

    if ( vx * ( spriteRecords[ current + 8 ] - px )
       + vy * ( spriteRecords[ current + 9 ] - py ) < 0 ) {

      return true;
    }
    return false;
  }
  private final void bossCounterAttack( ) {

    bossHitCount = 0;

    // Mask bit 7 takes priority over bit 8; with neither set, the state is left unchanged and only
    // the counter is reset.
    if ( ( bossFlags & 1 << 7 ) != 0 ) {
      setBossState( 4 );
    } else
    if ( ( bossFlags & 1 << 8 ) != 0 ) {
      setBossState( 1 );
    }
  }
  private final void aimCannonAtChoice( ) {

    int pos = nodeTargetsOffset
              + ( cannonChoice << 1 ) + 1;
    byte[] data = stageData;
    
    // Byte coordinates are shifted by 12 and offset by 2048, so each target lands at the centre of
    // a 4096-unit cell; byte 3 gives 14336.
    int targetX = ( ( data[ pos ++ ] & 255 ) << 12 ) + 2048;
    int targetY = ( ( data[ pos ++ ] & 255 ) << 12 ) + 2048;

    aimAt( targetX, targetY, true );

    spriteRecords[ current + 22 ] = 0;

    computeRaySteps( );  
  }
  private final void computeRaySteps( ) {

    int targetX = spriteRecords[ current + 8 ];
    int targetY = spriteRecords[ current + 9 ];

    int dirX = cosine( ( spriteRecords[ ( current ) + 11 ] ) );
    int dirY = -sine( ( spriteRecords[ ( current ) + 11 ] ) );

    int px = spriteRecords[ current + 3 ] + ( dirX * 6144 >> 8 );
    int py = spriteRecords[ current + 4 ] + ( dirY * 6144 >> 8 );

    int stepX = dirX * 3072 >> 8;
    int stepY = dirY * 3072 >> 8;

    int steps = 0;

    // Marching stops once the sample point passes the target in slots 8/9, measured along the
    // heading through the dot product.
    while ( ( px - targetX ) * dirX
          + ( py - targetY ) * dirY <= 0 ) {

      int sx = ( px >> 8 ) - cameraX - 2;
      int sy = ( py >> 8 ) - cameraY - 2;

      px += stepX;
      py += stepY;

      steps ++;

      // At most 13 steps are taken, and the march also ends once the point leaves a visible window
      // around the camera; aimDotCount receives the count reached.
      if ( steps < 14

         && sx > -5 && sx <= 176

         && sy > -5 && sy <= 204 ) ;
      else {
        break;
      }
    }
    aimDotCount = steps;
  }
  private final void clearCannons( ) {

    lastCannon = ( activeCannon = -1 );
  }
  private final void checkTriggers( int tileX, int tileY ) {

    int index = scanStart;

    for ( int sector = 0; sector != sectorCount; sector ++ ) {

      // Each sector holds a count followed by records of four bounds and a type; the type decides
      // how many extra bytes follow, so skipped records must advance index by exactly that many.
      for ( int count = stageData[ index++ ]; 0 != count; count-- ) {

        int minX = stageData[ index++ ];
        int maxX = stageData[ index++ ];
    
        int minY = stageData[ index++ ];
        int maxY = stageData[ index++ ];
    
        // Only records in the cursor's current sector can register a hit, but every sector is
        // still walked to keep index aligned.
        boolean hit = ( sector == currentSector && ( ( minX
                      <= tileX && tileX <= maxX )

                      && ( minY <= tileY && tileY <= maxY ) ) );
        int type = stageData[ index++ ];
    
        switch ( type ) {
    
          case 0:
    
            if ( hit ) {

              if ( demoMode ) {
                showMessage( 30 );
              }
              else {
                showMessage( 32 );
              }
              return;
            }
            break;
    
          case 1:
    
            if ( hit ) {
              vibrate( 13, false );
              entryTileX = stageData[ index++ ];
              entryTileY = stageData[ index++ ];
              entryHeading = spriteRecords[ playerOffset + 10 ];
    
              selectSector( stageData[ index ] );
              return;
            } else
              index += 3;
            break;
    
          case 2:
    
            if ( hit ) {

              boolean stageOneStart = 1 == currentStage && 0 == currentSector;

              if ( stageOneStart && demoMode ) {
                battleAction = 3;
                return;
              } else
              if ( stageOneStart && saveData[ 2 ] <= 2 ) {
                nextStage = 2;
                nextState = STATE_ID_LOADING;
                return;
              }
              vibrate( 13, false );
              entryTileX = stageData[ index ++ ];
              entryTileY = stageData[ index ++ ];
              entryHeading = stageData[ index ++ ] & 255;
    
              selectSector( stageData[ index ] );
              return;
            } else
              index += 4;
            break;
    
          case 3:
    
            if ( hit ) {
              vibrate( 13, false );
              entryTileX = stageData[ index ++ ];
              entryTileY = stageData[ index ];
              entryHeading = spriteRecords[ playerOffset + 10 ];
    
              selectSector( currentSector );
              return;
            } else
              index += 2;
            break;
    
          case 4:
    
            if ( hit ) {
              vibrate( 13, false );
              entryTileX = stageData[index++];
              entryTileY = stageData[index++];
              entryHeading = ( stageData[index] & 255 );
              selectSector( currentSector );
              return;
            } else
              index += 3;
            break;
    
          case 5:
    
            if ( hit ) {
            
              showMessage( 82 );
              return;
            }
            break;
    
          case 6:

            if ( hit ) {
              showMessage( stageData[ index ] );
              return;
            } else
              index ++;
            break;
        } // switch
      }
    }
    // nodeGraphStart is written only when no record hits; every hit returns early and leaves it
    // unchanged.
    nodeGraphStart = index;
  }
  private final void selectSector( int sector ) {

    targetSector = sector;

    sectorSelected = true;
    onTriggerCell = false;

    // A zero timer restarts at 14; a timer below 8 is mirrored to 15 - value (3 becomes 12), and
    // values 8 and above are left alone.
    if ( 0 == transitionTimer ) {
      transitionTimer = 14;
    }
    else if ( transitionTimer < 8 ) {
      transitionTimer = 15 - transitionTimer;
    }
  }
  private final void reloadLevel( ) {
  
    if ( restartPending ) {
  
      // On a fresh load every entity respawns; otherwise only types that move, plus the listed
      // fixed types, are respawned.
      if ( !restartAfterDeath ) {
        loadSave();
        gemCount
      = dropCount
      = 0;
      }

      int index = sectorCountsOffset
                + sectorCount;
      int count = spriteRecords.length / 33;
      int type;
      int x, y;
    
      current = 0;
      for ( int n = 0; n < count; n ++ ) {

        // Each entity record in the level data has one skipped byte, then big-endian 16-bit x and
        // y, each shifted left by 4.
        index ++;
        
        x = ( stageData[ index ++ ] & 255 ) << 8 | stageData[ index ++ ] & 255;
        x <<= 4;
        y = ( stageData[ index ++ ] & 255 ) << 8 | stageData[ index ++ ] & 255;
        y <<= 4;

        type = spriteRecords[ current ];
    
        if ( !restartAfterDeath || isMovingType( type )
           || type == 10 || type == 35 || type == 29 || type == 42

             || type == 26 ) {

          spawnEntity( type, x, y );
        }
        current += 33;
      }
      refillLifeBar( );
      restartPending = false;
      restartAfterDeath = false;
    }
  
    activeCannon = -1;
    lastCannon = -1;
    messageId = 0;
    tileWindowCol = -12;
    tileWindowRow = -14;
    currentSector = targetSector;
    mapBaseOffset = sectorOffsets[ targetSector ];
  
    // Per-sector settings are three bytes stored backwards from sectorOffsets[0], with the last
    // sector nearest to it; for example, sector 0 with 4 sectors starts 12 bytes before it.
    int sectorInfo = sectorOffsets[ 0 ]
                            - ( sectorCount
                                  - currentSector )
                            * 3;
    mapColumns = stageData[ sectorInfo ] & 255;
    mapPixelWidth = mapColumns << 4;
  
    mapRows = stageData[ sectorInfo + 1 ] & 255;
    mapPixelHeight = mapRows << 4;

    bossHealth = stageData[ sectorInfo + 2 ];

    collisionPlaneOffset = mapBaseOffset
                          + ( layerStride * 3 );
    cameraOffsetX = 0;
  
    if ( playStarted ) {
      cameraOffsetY = 0;
    }
    else {
      scrollX = 0;
      scrollY = 78848;
    
      scrollTargetX = ( spriteRecords[ playerOffset + 3 ] );
      scrollTargetY = ( spriteRecords[ playerOffset + 4 ] );
    
      scrollStepX = ( scrollTargetX
                         - scrollX ) / 48;
      scrollStepY = ( scrollTargetY - scrollY ) / 48;
    
      cameraOffsetY = -32;
    }
    int index = sectorCountsOffset;
    sectorSpriteStart =
    sectorSpriteEnd = 0;
  
    // This walks the frame counts up to and including the target sector, so sectorSpriteStart ends as the
    // sum of the counts before that sector.
    for ( int sector = 0; sector < targetSector + 1; sector ++ ) {
  
      sectorSpriteStart = sectorSpriteEnd;
      activeSpriteCount = stageData[ index ++ ] & 255;
      sectorSpriteEnd += activeSpriteCount;
    } // for sector
  
    if ( 0 != entryTileX ) {
  
      // Tile coordinates are shifted by 4 and then by 8 to convert to fixed-point world units.
      spriteRecords[ playerOffset + 3 ] = ( entryTileX << 4 ) << 8;
      spriteRecords[ playerOffset + 4 ] = ( entryTileY << 4 ) << 8;
      spriteRecords[ playerOffset + 10 ] = entryHeading;
      spriteRecords[ playerOffset + 11 ] = entryHeading;
      current = playerOffset;
  
      updatePhysics( );
      entryTileX = 0;
    }
    spriteRecords[ playerOffset + 13 ] = 0;
    spriteRecords[ playerOffset + 14 ] = 0;
    spriteRecords[ playerOffset + 15 ] = 0;
    spriteRecords[ playerOffset + 17 ] = 0;
    spriteRecords[ playerOffset + 18 ] = 0;
    spriteRecords[ playerOffset + 19 ] = 0;
    spriteRecords[ playerOffset + 20 ] = 0;
  
    current = playerOffset;

    addFlags( 1 << 0 | 1 << 1 | 1 << 2 | 1 << 3 | 1 << 4 );

    if ( 0 != currentSector )
      activeSpriteCount ++;
  
    drawListHead = playerEntity;
    // drawLinks needs two slots per 33-int entity record.
    int count = ( spriteRecords.length / 33 ) << 1;
  
    for ( int i = 0; i < count; i ++ )
      drawLinks[ i ] = -1;
  }
private static int entranceStageAt( int x, int y ) {

    // Any y above 163840 maps to bucket 0; otherwise x is rounded into 22528-wide
    // buckets offset by 19456.
    if ( 163840 < y ) {
      return 0;
    } else {
      return ( x + 19456 ) / 22528;
    }
  }
  private final void spawnEntity( int type, int spawnX, int spawnY ) {

    int entranceStage;
  
    // Every spawn starts with the full flag set in slot 21; the cases below clear it to 0 when the
    // entity should not be present.
    spriteRecords[ current + 21 ] = 34815;
    spriteRecords[ current + 24 ] = -1;
  
    switch ( type ) {
      case 1:

        temperature = 32767;
        temperatureZone = 2;
        
        blinkFrame = -1;
        comboTimer = 0;
        invulnerableTimer = 0;
        targetLocked = false;
        
        this.respawnX = spawnX;
        this.respawnY = spawnY;
        spriteRecords[ current + 23 ] = formAnimations[ 1 ];
        
        spriteRecords[ current + 31 ] = 1;
        spriteRecords[ current + 32 ] = 1;
        spriteRecords[ current + 2 ] = ( lifeSlots << 1 );
        spriteRecords[ current + 16 ] = 0;
        
        setAnim( 0, -1 );
        break;
      case 3:
        spriteRecords[current + 2] = 255;
        spriteRecords[current + 16] = 1536;
        setAnim(0, -1);
        break;
      case 12:
        entranceStage = entranceStageAt(spawnX, spawnY);
        if (saveData[2] < entranceStage) {
          spriteRecords[current + 21] = 0;
        } 
        setAnim(0, 1);
        break;
      case 17:
          if ( !hasExtraSlot ) {
            spriteRecords[ current + 21 ] = 0;
          }
          setAnim(0, 1);
        break;
      case 18:
        setAnim(0, 1);
        break;
      case 19:
          if ( !demoMode ) {
            spriteRecords[ current + 21 ] = 0;
          }
          setAnim(0, -1);
        break;
      case 20:
        setAnim(0, -1);
        spriteRecords[current + 27] = languageIndex;
        break;
      case 21:
        spriteRecords[current + 2] = 255;
        spriteRecords[current + 16] = 1152;
        setAnim(0, -1);
        break;
      case 27:
        spriteRecords[current + 2] = 255;
        spriteRecords[current + 16] = 1536;
        setAnim(0, -1);
        break;
      case 28:
        if (0 != (1 & saveData[slotOffset(currentStage)])) {
          spriteRecords[current + 21] = 0;
        }
        setAnim(0, -1);
        break;
      case 29:
        setAnim(0, 1);
        addFlags( 34815 );
        break;
      case 30:
      case 45:
      case 46:
		  	// Stage groups of four select the tuning for this entity; group 0 and groups above 3
		  	// fall to the default.
		  	switch (currentStage >> 2) {
					case 1:
						bossMaxHealth = 10;
						bossFlags = 1682;
						bossIdleDelay = 6;
						bossAimDelay = 0;
						bossChaseSpeed = 2133;
						bossChaseRange = 28672;
						bossChargeSpeed = 1066;
						bossChargeRange = 12288;
						break;
					case 2:
						bossMaxHealth = 10;
						bossFlags = 1682;
						bossIdleDelay = 6;
						bossAimDelay = 3;
						bossChaseSpeed = 2133;
						bossChaseRange = 28672;
						bossChargeSpeed = 1706;
						bossChargeRange = 16384;
						break;
					case 3:
						bossMaxHealth = 15;
						bossFlags = 1698;
						bossIdleDelay = 12;
						bossAimDelay = 3;
						bossChaseSpeed = 2560;
						bossChaseRange = 40960;
						bossChargeSpeed = 2560;
						bossChargeRange = 16384;
						break;
          default:
        	bossMaxHealth = 20;
        	bossFlags = 332;
        	bossIdleDelay = 12;
        	bossAimDelay = 0;
        	bossChaseSpeed = 2133;
        	bossChaseRange = 0;
        	bossChargeSpeed = 1280;
        	bossChargeRange = 40960;
        	break;
		  	}
				bossHitCount = 0;
        bossShotCount = 0;
        bossOffset = current;
				spriteRecords[current + 2] = bossMaxHealth;
        spriteRecords[current + 16] = 0;
        setAnim( 0, -1 );
				break;
			case 36:
			case 44:
        setAnim( 0, 2 );
				break;
      case 40:
        spriteRecords[current + 2] = 255;
        spriteRecords[current + 16] = 3840;
        setAnim(0, -1);
        break;
      case 42:
        setAnim(0, -1);
        addFlags( 34815 );
        break;
      default:
        setAnim( 0, -1 );
        break;
      } // switch(type)
    // Slot 1 is set to -1 so that the first setBossState call always counts as a change.
    spriteRecords[ current + 1 ] = -1;
    spriteRecords[ current + 3 ] = spawnX;
    spriteRecords[ current + 4 ] = spawnY;
    spriteRecords[ current + 5 ] = 0;
    spriteRecords[ current + 6 ] = spawnX;
    spriteRecords[ current + 7 ] = spawnY;
    spriteRecords[ current + 8 ] = spawnX;
    spriteRecords[ current + 9 ] = spawnY;
    spriteRecords[ current + 10 ] = 192;
    spriteRecords[ current + 11 ] = 192;
    spriteRecords[ current + 12 ] = 0;
    spriteRecords[ current + 13 ] = 0;
    spriteRecords[ current + 14 ] = 0;
    spriteRecords[ current + 15 ] = 0;
    spriteRecords[ current + 17 ] = 0;
    spriteRecords[ current + 18 ] = 0;
    spriteRecords[ current + 19 ] = 0;
    spriteRecords[ current + 20 ] = 0;
    spriteRecords[ current + 22 ] = 0;
  }
  private final byte[] buildHeader( int width, int height, int length ) {

    // The output holds 40 bytes of framing around the payload; the length field stores 11 more
    // than the payload.
    byte[] data = new byte[ length + 40 ];

    System.arraycopy( pngChunks, 16, data, 0, 13 );

    data[ 0 ] = ( byte ) ( width >>> 24 );
    data[ 1 ] = ( byte ) ( width >> 16 );
    data[ 2 ] = ( byte ) ( width >> 8 );
    data[ 3 ] = ( byte ) width;
    data[ 4 ] = ( byte ) ( height >>> 24 );
    data[ 5 ] = ( byte ) ( height >> 16 );
    data[ 6 ] = ( byte ) ( height >> 8 );
    data[ 7 ] = ( byte ) height;

    writeCrc( data, 12, 4, 0, 13 );

    System.arraycopy( pngChunks, 57, data, 17, 15 );

    data[ 28 ] = ( byte ) length;
    data[ 29 ] = ( byte ) ( length >> 8 );
    data[ 30 ] = ( byte ) ~ data[ 28 ];
    data[ 31 ] = ( byte ) ~ data[ 29 ];

    length += 11;

    writeZlibStream( data, 32, length, width, height );

    data[ 17 ] = ( byte ) ( length >>> 24 );
    data[ 18 ] = ( byte ) ( length >> 16 );
    data[ 19 ] = ( byte ) ( length >> 8 );
    data[ 20 ] = ( byte ) length;

    return data;
  }
  private final Image buildImage( byte[] palettes, int palette, byte[] body ) {

    int tailLength = body.length
                                - 17;

    // The image bytes are assembled from fixed pieces of pngChunks around the palette slice and the
    // body.
    byte[] data = new byte[ 101 + body.length ];

    System.arraycopy( pngChunks, 0, data, 0, 44 );

    System.arraycopy( body, 0, data, 16, 17 );


    System.arraycopy( palettes, palette * 49, data, 44, 49 );

    System.arraycopy( pngChunks, 44, data, 93, 13 );

    System.arraycopy( body, 17, data, 106, tailLength );

    System.arraycopy( pngChunks, 72, data, tailLength + 106, 12 );

    Image image = null;

    try {
      image = Image.createImage( data, 0, data.length );
    } catch ( Throwable e ) {
      // Silently ignore
    } return image;
  }
  private void loadShadows( ) {

    if ( shadowOffsets == null ) {
      
      byte[] buffer = new byte[ 49 ];

      openResource( "/shadow.dat" );

      readInto( buffer, 0, 0, 45 );
      writeCrc( buffer, 37, 7, 0, 45 );

      int count = readByte( ) & 255;
      
      shadowOffsets = new byte[ count << 1 ];
      shadowImages = new Image[ count ];

      for ( int i = 0; i < count; i ++ ) {

        shadowOffsets[ i << 1 ] = readByte( );
        shadowOffsets[ ( i << 1 ) + 1 ] = readByte( );

        int width = readByte( ) & 255;
        int height = readByte( ) & 255;

        shadowImages[ i ] = buildImage( buffer, 0, buildHeader( width, height,
                                     ( width + 1 >> 1 ) * height + height ) );
      } // for i
    }
  }
  private void loadPalettes( ) {

    int destOffset = 0;
    int filePosition = 0;
    
    paletteChunks = new byte[ 6664 ];
    
    openResource( "/palette.dat" );

    // 136 records of 45 bytes are read into 49-byte slots, leaving room for the 4 bytes written by
    // writeCrc.
    for ( int i = 0; i < 136; i++ ) {

      readInto( paletteChunks, destOffset, filePosition, 45 );
      writeCrc( paletteChunks, 37, 7, destOffset, 45 );

      filePosition += 45;
      destOffset += 45 + 4;
    } // for i

    closeResource( );
  }
  private void setLanguage(int lang) {
	languageIndex = lang;
    loadResource("/text-" + lang + ".dat", textData, 563, textLengths[lang]);
    if (1 == currentStage) {
      // This loop leaves current at the end of spriteRecords, so a later caller must reset it before
      // using it.
      for (current = 0; spriteRecords.length != current; current += 33) {
        if (20 == spriteRecords[current]) {
          spriteRecords[ current + 27 ] = languageIndex;
        }
      }
      if (6 <= messageId && messageId < 12) {
        messageId = 6 + lang;
      }
    }
  }
  private boolean loadTiles() {
	int index = this.tileBase + (this.tilesBuilt << 1);
	
	int length;
	// About one eighth of the tiles are built per call, so loading spreads across frames; the
	// method returns true once every tile is built.
	int perPass = ( ( ( length = this.tileImages.length ) ) / 8 ) + 1;
	int pass = 0;

    while ( pass < perPass && this.tilesBuilt < length ) {
      int palette = this.stageData[ ( ( this.stageData[ index ] & 0xf0 ) >> 4 ) + 1 ] & 255;
      System.arraycopy( this.paletteChunks, palette * 49, this.pngTemplate, 44, 49 );

      int tileBlock;
      // The stream is skipped and re-decoded only when the 12-bit block changes, so consecutive
      // tiles with the same block reuse pngTemplate.
      if ( ( tileBlock = ( ( this.stageData[ index++ ] & 15 ) << 8 ) | ( this.stageData[ index++ ] & 255 ) ) != this.lastTileBlock ) {
        this.lastTileBlock = tileBlock;
        this.skipTo( 128 * this.lastTileBlock );
        this.writeZlibStream( this.pngTemplate, 121, 155, 16, 16 );
      }
      
      try {
        this.tileImages[this.tilesBuilt] = Image.createImage( this.pngTemplate, 0, 285 );
      } catch ( Throwable e ) {
      }
      pass ++; this.tilesBuilt ++;
    }

    if ( this.tilesBuilt == length ) {
      this.closeResource();
      this.dataPosition = index;
      return true;
    }
    return false;
  }

    private final void loadSprites() {
        int paletteBase = dataPosition + 1;
        int position = paletteBase + (stageData[dataPosition] & 0xFF);
        // At most 25 distinct sprite sets can be stored; tableIndex beyond 24 would overflow this
        // array.
        byte[][] offsetTables = new byte[24 + 1][];
        int spriteSetCount = 0xFF & stageData[position++];
        spriteSetInfo = new int[spriteSetCount * 2];
        spriteFrames = new Image[spriteSetCount][];
        if (spriteSetCount != 0) {
            int lastType = -1;
            int tableIndex = -1;

            openResource("/spritef.dat");
            int fileCount = readByte();
            int[] fileLimits = new int[fileCount];
            for (int i = 0; i < fileCount; i++) {
                fileLimits[i] = readByte();
            }
            closeResource();

            openResource("/spriteo.dat");
            int typeCount = readByte();
            byte[] typeOffsets = new byte[typeCount << 2];
            readInto(typeOffsets, 0, dataPosition, typeOffsets.length);
            closeResource();

            int openFile = -1;
            byte[][] frameBodies = null;
            int type;
            for (int i = 0; i < spriteSetCount; i++) {
                int j = i * 2;
                // The high nibble of the sprite-set byte indexes the palette table that starts
                // right after the length byte at dataPosition.
                int palette = stageData[paletteBase + ((stageData[position++] >> 4) & 15)] & 0xff;
                type = stageData[position++] & 0xff;
                spriteSetInfo[j] = type;
                // Picks the first sprite file whose upper bound exceeds type; if none does, fIdx
                // equals fileCount and that file number is opened.
                int fIdx = fileCount;
                for (int k = 0; k < fileCount; k++) {
                    if (type < fileLimits[k]) {
                        fIdx = k;
                        break;
                    }
                }
                // Consecutive sets that share a file keep the stream open and continue reading
                // forward, so sprite sets must be stored in ascending file order.
                if (fIdx != openFile) {
                    if (openFile >= 0) {
                        closeResource();
                    }
                    openResource("/sprite" + fIdx + ".dat");
                }
                int frameCount;
                // A repeated type reuses the decoded pixel arrays and frame offsets of the previous
                // set, so identical sets must be adjacent to share data.
                if (lastType != type) {
                    tableIndex++;
                    // The 32-bit offset is read big-endian from four bytes per sprite set; the
                    // first byte is shifted by 32, which Java reduces to a shift of 0 for int, so
                    // it is ORed into the low bits.
                    skipTo(
                            ((typeOffsets[type << 2] & 0xff) << 32)
                            | ((typeOffsets[(type << 2) + 1] & 0xff) << 16)
                            | ((typeOffsets[(type << 2) + 2] & 0xff) << 8)
                            | (typeOffsets[(type << 2) + 3] & 0xff));
                    frameBodies = new byte[frameCount = (readByte() & 0xff)][];
                    offsetTables[tableIndex] = new byte[frameCount << 1];
                } else {
                    frameCount = frameBodies.length;
                }
                spriteSetInfo[j + 1] = tableIndex;
                spriteFrames[i] = new Image[frameCount];
                Image[] setFrames = spriteFrames[i];
                byte[] frameOffs = offsetTables[tableIndex];
                for (j = 0; j < frameCount; j++) {
                    if (lastType != type) {
                        frameOffs[j << 1] = readByte();
                        frameOffs[(j << 1) + 1] = readByte();
                        // For sets 10 and 35 frame 0 takes the offsets of frame 1.
                        if ((type == 10 || type == 35) && j == 1) {
                            frameOffs[(j - 1) << 1] = frameOffs[j << 1];
                            frameOffs[((j - 1) << 1) + 1] = frameOffs[(j << 1) + 1];
                        }
                        int w = readByte() & 0xff;
                        int h = readByte() & 0xff;
                        frameBodies[j] = buildHeader(w, h, h * ((w + 3) >> 1));
                    }
                    // Stage 1 skips building images for sets 0 and 2, leaving their frames null.
                    if (currentStage == 1 && (type == 0 || type == 2)) {
                        continue;
                    }
                    // These frame ranges reuse earlier frames of the same set, e.g. set 0 frame 14
                    // reuses frame 2.
                    if (i == 0 && j >= 12 && j <= 16) {
                        setFrames[j] = setFrames[j - 12];
                    } else if (i == 1 && j >= 15 && j <= 19) {
                        setFrames[j] = setFrames[j - 15];
                    } else if (i == 2 && j >= 10 && j <= 14) {
                        setFrames[j] = setFrames[j - 10];
                    } else if (type == 40 && j == 10) {
                        setFrames[j] = setFrames[1];
                    } else if (type == 40 && j == 11) {
                        setFrames[j] = setFrames[3];
                    } else {
                        setFrames[j] = buildImage(paletteChunks, palette, frameBodies[j]);
                        if ((type == 10 || type == 35) && j == 1) {
                            setFrames[j - 1] = setFrames[j];
                        }
                        // A failed image build aborts the load instead of leaving a null frame to
                        // fail later at draw time.
                        if (setFrames[j] == null) {
                            throw new NullPointerException();
                        }
                    }
                }
                openFile = fIdx;
                lastType = type;
            }
            closeResource();
            // Trims the offset list to the number of distinct sets actually read; offsetTables has
            // room for at most 25.
            frameOffsets = new byte[tableIndex + 1][];
            for (int i = 0; i <= tableIndex; i++) {
                frameOffsets[i] = offsetTables[i];
            }
        }
        dataPosition = position;
    }

    private final void loadEntities() {
        sectorCount = stageData[dataPosition++];
        sectorCountsOffset = dataPosition;
        int total = 0;
        for (int i = 0; i < sectorCount; i++) {
            total += stageData[dataPosition++] & 0xff;
        }
        // Two state ints per entity.
        drawLinks = new int[total << 1];
        // each entity record takes 33 ints
        spriteRecords = new int[total * 33];
        current = 0;
        for (int i = 0; i < total; i++) {
            int spriteSet = stageData[dataPosition++] & 0xff;
            int type = spriteSetInfo[spriteSet << 1];
            // Coordinates are 16-bit big-endian values scaled by 16 into fixed point, e.g. 0x0102
            // becomes 4128.
            int x = ((stageData[dataPosition++] & 0xff) << 8 | stageData[dataPosition++] & 0xff) << 4;
            int y = ((stageData[dataPosition++] & 0xff) << 8 | stageData[dataPosition++] & 0xff) << 4;
            // The last type-1 entity read becomes the player.
            if (type == 1) {
                playerEntity = i;
                playerOffset = current;
            }
            spriteRecords[current] = type;
            // Must run before animationTable is released below; loadAnimations has to precede this
            // step.
            spriteRecords[current + 23] = animationTable[type];
            spriteRecords[current + 31] = spriteSet;
            spriteRecords[current + 32] = spriteSetInfo[(spriteSet << 1) + 1];
            spawnEntity(type, x, y);
            current += 33;
        }
        // Both tables are only needed while spawning, so they are dropped to free memory.
        animationTable = null;
        spriteSetInfo = null;
    }

    private final void loadLayers() {
        sectorOffsets = new int[sectorCount];
        // Each layer header is three bytes (width, height, one skipped byte), so layer data begins
        // after all headers.
        int base = dataPosition + sectorCount * 3;
        for (int i = 0; i < sectorCount; i++) {
            sectorOffsets[i] = base + layerStride;
            // Each cell takes two bytes, e.g. a 10x8 layer adds 160 bytes.
            layerStride += (stageData[dataPosition++] & 0xff) * (stageData[dataPosition++] & 0xff) << 1;
            dataPosition++;
        }
        // layerStride is multiplied by 4 here although offsets above advance by it once; object
        // data start depends on that.
        scanStart = base + (layerStride << 2);
        mapPixelHeight = sectorCount;
        checkTriggers(-1, -1);
    }

    private final void loadAnimations() {
        openResource("/anim.dat");
        byte count = readByte();
        animationTable = new int[count];
        for (int i = 0; i < count; i++) {
            animationTable[i] = ((readByte() & 0xff) << 8)
                    | (readByte() & 0xff);
        }

        if (frameData == null) {
            for (int j = 0; j < 3; j++) {
                formAnimations[j] = animationTable[j];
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
            nextState = STATE_ID_GAME;
            return;
        }
        switch (loadPhase) {
            case 0: {
                messageId = 0;
                currentStage = nextStage;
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
                int pushValue = 216 + (stageData[size - 5] & 0xff) * 658 / 255;
                int frictionValue = 8800 + (stageData[size - 4] & 0xff) * 5600 / 255;
                int slopePushValue = 4480 + (stageData[size - 3] & 0xff) * 1344 / 255;
                int slopeKickValue = 128 + (stageData[size - 2] & 0xff) * 92 / 255;
                // Gravity keeps 8 extra fraction bits; all speeds are scaled by 16/144.
                pushStrength = (pushValue << 4 << 8) / 144;
                groundFriction = (frictionValue << 4) / 144;
                slopePush = (slopePushValue << 4) / 144;
                slopeKick = slopeKickValue;
                if (playStarted) {
                    playMidi(stageData[size - 1], true);
                }
                break;
            }
            case 1:
                try {
                    if (pauseImage == null) {
                        pauseImage = Image.createImage("/pause.png");
                        boxTextImage = Image.createImage("/box-text.png");
                        lockCornerImage = Image.createImage("/lock.png");
                        spitIndicatorImage = Image.createImage("/spitting-indicator.png");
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
                pngChunks = readBytes(0, 84);
                closeResource();
                break;
            case 3:
                loadShadows();
                break;
            case 4:
                loadAnimations();
                break;
            case 5:
                loadPalettes();
                break;
            case 6: {
                tileBase = (stageData[0] & 0xFF) + 1;

                tilesBuilt = 0;
                lastTileBlock = -1;

                // The tile count is a 16-bit big-endian value after the header whose length is in
                // stageData[0].
                int tileCount = (stageData[tileBase++] & 0xFF) << 8 | (stageData[tileBase++] & 0xFF);
                pngTemplate = new byte[285];
                tileImages = new Image[tileCount];
                // Builds a 285-byte PNG skeleton from the chunk data; tile pixels are filled into
                // the gaps between these copies.
                System.arraycopy(pngChunks, 0, pngTemplate, 0, 44);
                System.arraycopy(pngChunks, 44, pngTemplate, 93, 28);
                System.arraycopy(pngChunks, 72, pngTemplate, 273, 12);
                openResource("/tile.dat");
                break;
            }
            case 7:
                // Phase 7 repeats until all tiles are decoded, holding loadPhase in place.
                incPhase = loadTiles();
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
                triggerMessageId = 0;
                targetSector = 0;
                reloadLevel();
                // Decoding buffers are no longer needed once the level is built.
                pngTemplate = null;
                pngChunks = null;
                paletteChunks = null;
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
        if (lifeBarFill[loadSlot] == 1) {
            lifeBarFill[loadSlot]++;
            loadSlotsDone++;
        } else if ((lifeBarFill[loadSlot] & 1) == 0) {
            do {
                loadSlot = nextRandom(10);
            } while (lifeBarFill[loadSlot] != 0);
            lifeBarFill[loadSlot] = 1;
        }
    }

    private final void drawTextBox(int y, int size) {
        screenGraphics.setColor(16777215);
        // Three nested outlines and four corner pieces frame the box; the fill spans size plus 4
        // pixels of padding.
        screenGraphics.drawRect(9, y - 2 - 4, 157, size + 2 + 2 + 7);

        screenGraphics.drawRect(12, y - 2 - 1, 151, size + 2 + 2 + 1);
        screenGraphics.setColor(2068437);
        screenGraphics.drawRect(10, y - 2 - 3, 155, size + 2 + 2 + 5);
        screenGraphics.drawRect(11, y - 2 - 2, 153, size + 2 + 2 + 3);
        // main bg
        screenGraphics.setColor(13822451);
        screenGraphics.fillRect(13, y - 2, 150, size + 2 + 2);
        screenGraphics.drawImage(boxTextImage, 2, y - 2 - 4 - 3, 20);
        // The same corner image is drawn with transforms 2, 1 and 3 to mirror it into the other
        // corners.
        screenGraphics.drawRegion(boxTextImage, 0, 0, 11, 9, 2, 163, y - 2 - 4 - 3, 20);
        screenGraphics.drawRegion(boxTextImage, 0, 0, 11, 9, 1, 2, ((y + size + 2 + 4) + 3) - 9, 20);
        screenGraphics.drawRegion(boxTextImage, 0, 0, 11, 9, 3, 163, ((y + size + 2 + 4) + 3) - 9, 20);
    }

    private final void drawMessage(int id, int frame, boolean withArrows) {
        int h = textHeightOf(id);
        drawTextBox(50, h);
        drawText(id, 15, 50, 20);
        if (withArrows) {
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
            currentFontImage = activeFont;
            // Both fonts share one metrics table, since the alias points at the same array.
            currentFontData = fontDataAlias;
            lineHeight = 18;
            spaceWidth = 3;
        } else {
            currentFontImage = fontDark;
            currentFontData = fontData;
            lineHeight = 15;
            spaceWidth = 2;
        }
    }

    private final void drawSideTabs(int y, int h) {
        screenGraphics.setClip(83, y - 7, 10, h + 7 + 7);
        screenGraphics.drawImage(arrowIcon, 83, y - 7 - 6, 20);
        screenGraphics.drawImage(arrowIcon, 83, y + h, 20);
        screenGraphics.setClip(0, 0, 176, 204);
    }

    private final void drawBackdrop(int y, int height, boolean selected) {
        screenGraphics.setClip(0, 0, 176, 204);
        screenGraphics.setColor(5920589);
        screenGraphics.fillRect(0, y + 1 + height - 1, 176, 1);

        // The selected flag switches to a blue palette; otherwise a grey palette.
        screenGraphics.setColor(selected ? 220575 : 10063983);
        screenGraphics.fillRect(0, y + 1, 176, 1);
        screenGraphics.fillRect(0, y + 1 + height - 2, 176, 1);

        screenGraphics.setColor(selected ? 5552383 : 12760983);
        screenGraphics.fillRect(0, y + 1 + 1, 176, 2);
        screenGraphics.fillRect(0, y + 1 + height - 4, 176, 2);

        screenGraphics.setColor(selected ? 13564927 : 14535875);
        // The inner area below the 3-pixel top border is split into two bands of roughly equal
        // height.
        int h = (height - 7 >> 1);
        screenGraphics.fillRect(0, y + 1 + 3, 176, h);

        screenGraphics.setColor(selected ? 9631743 : 14535875);
        screenGraphics.fillRect(0, y + 1 + h + 3, 176, height - 7 - h);
    }

    private final void drawSideButtons(boolean rightButton, boolean leftButton) {
        if (rightButton) {
            screenGraphics.drawImage(cancelImage, 152, 180, 20);
        }
        if (leftButton) {
            screenGraphics.drawImage(okImage, 3, 180, 20);
        }
    }

    private final void drawText(int id, int startX, int startY, int anchor) {
        int offset = textOffset(id);
        textX = startX;
        textY = startY;
        int end = (textData[offset] & 0xff) + offset + 1;

        // Flag 8 right-aligns and 1 centres each line; 32 bottom-aligns and 2 centres vertically.
        if ((anchor & 0x8) != 0) {
            textX -= textWidth(offset);
        } else if ((anchor & 0x1) != 0) {
            textX -= measureLine(offset + 1, end) >> 1;
        }
        if ((anchor & 0x20) != 0) {
            textY -= textHeight(offset);
        } else if ((anchor & 0x2) != 0) {
            textY -= textHeight(offset) >> 1;
        }
        // Every line of a right-aligned text starts where its first line starts.
        int rightAlignedX = textX;
        offset++;

        while (offset != end) {
            currentGlyph = textData[offset++] & 0xff;

            // 255 is a space, 254 a line break
            if (255 == currentGlyph) {
                textX += spaceWidth;
                continue;
            }

            if (254 == currentGlyph) {
                if ((anchor & 0x8) != 0) {
                    textX = rightAlignedX;
                } else if ((anchor & 0x1) != 0) {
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
        screenGraphics.setClip(0, 0, 176, 204);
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
                width += spaceWidth;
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
                width += spaceWidth;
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
        int metrics = currentGlyph * 5;
        int y = textY + currentFontData[metrics];
        byte width = currentFontData[metrics + 1];
        byte height = currentFontData[metrics + 2];
        screenGraphics.setClip(textX, y, width, height);
        screenGraphics.drawImage(currentFontImage, textX - (currentFontData[metrics + 3] & 0xff), y - (currentFontData[metrics + 4] & 0xff), 20);
        textX += width - 1;
    }

    private final void drawNumber(int number, int x, int y) {
        if (number >= 0xa) {
            int factor;
            // 100 is drawn as a 1 followed by two zeros; values above 100 are not otherwise
            // handled here.
            if (number == 100) {
                screenGraphics.setClip(x, y, 7, 11);
                screenGraphics.drawImage(digitImage, x - 7, y, 20);
                x += 7;
                factor = 0;
            } else {
                factor = (number / 0xa);
            }
            screenGraphics.setClip(x, y, 7, 11);
            screenGraphics.drawImage(digitImage, x - (factor * 7), y, 20);
            x += 7;
        }
        int factor = (number % 0xa);
        screenGraphics.setClip(x, y, 7, 11);
        screenGraphics.drawImage(digitImage, x - (factor * 7), y, 20);
        screenGraphics.setClip(0, 0, 176, 204);
    }

    protected final void hideNotify() {
        if (playStarted) {
            // A pause is only queued when sound is on, during play in mode 6 and before the game
            // has ended.
            if (!(stageCleared || STATE_ID_GAME != currentMode)) {
                menuOpen = true;
                savedAnimFrame = animFrame;
                menuSelection = 0;
                menuPage = 0;
                transitionTimer = 4;
            }
        }
        clearKeys();
        stopAudio();
    }

    private final void closeDialog() {
        // Save data is reloaded before the MIDlet is destroyed.
        saveSettings();
        midlet.notifyDestroyed();
    }

    protected final void paint(Graphics graphics)
    {
        this.screenGraphics = graphics;
        this.animFrame++;

        this.invertedKeys = ~this.keysDown;
        // On entry, keysPressed holds the keys that were up at the end of the last frame (it is
        // set at the bottom of this method). ANDing it with the keys down now leaves only the keys
        // newly pressed since that frame. keysReleased works the same way with the inverted mask.
        this.keysPressed &= this.keysDown;
        this.keysReleased &= this.invertedKeys;

        // This runs before the mode switch, so every mode sees its assets already prepared for
        // this frame.
        this.loadScreenAssets();

        // Mode handlers only set nextState; the actual switch of modes is expected to happen
        // outside this switch, so currentMode stays fixed for the rest of this frame.
        switch ( this.currentMode )
        {
            case STATE_ID_KONAMI:
              // The music load and the save-byte decode run once, on the 24th frame of mode 1,
              // with animFrame counting the frames painted so far.
              if ( 24 == this.animFrame )
              {
                try
                {
                  DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/sound.dat"));
                  // Reads 18 length-prefixed blocks in order, each a big-endian 16-bit length then
                  // that many bytes; for example the bytes 0x01 0x2C give a block of 300 bytes.
                  // The loop stops at 18, so the last of the 19 slots in soundBlocks is never
                  // filled here.
                  for ( int track = 0; track != 18; track++ )
                  {
                    // read an unsigned 16-bit length, then that many bytes
                    int length = in.read() << 8 | in.read();
                    this.soundBlocks[track] = new byte[length];
                    in.readFully(this.soundBlocks[track]);
                  }
                  in.close();
                  // Only the first block is turned into a player at load time; the other blocks
                  // stay as raw bytes in soundBlocks.
                  this.midiPlayer = Manager.createPlayer(new ByteArrayInputStream(this.soundBlocks[0]), "audio/midi");
                }
                catch ( Throwable e )
                {
                  // ignore missing/corrupt music data
                }

                // Bit 3 of the second save byte holds notifyFlag, and its low three bits hold the
                // language setting, where 0 means none has been chosen yet.
                this.notifyFlag = 0 != (8 & this.saveData[1]);
                this.langSetting = 7 & this.saveData[1];

                if ( 0 == this.langSetting )
                {
                    // No language saved yet: preselect one from the platform's locale.
                    this.nextState = STATE_ID_LANGUAGE;
                    String locale = System.getProperty("microedition.locale");
                    String language;
                    if ( null != locale )
                    {
                      // Only the first two characters of the locale are compared. A locale string
                      // shorter than two characters would make substring throw here.
                      language = locale.substring(0, 2);
                      // Languages that do not match keep the current languageIndex, which is the
                      // preselected row on the language screen.
                      if ( "fr".equals(language) )
                        this.languageIndex = 1;
                      else if ( "it".equals(language) )
                        this.languageIndex = 2;
                      else if ( "de".equals(language) || "ge".equals(language) )
                        this.languageIndex = 3;
                      else if ( "es".equals(language) || "sp".equals(language) )
                        this.languageIndex = 4;
                      else if ( "pt".equals(language) )
                        this.languageIndex = 5;
                    }
                }
                else
                {
                    // The stored setting is one-based because 0 means unset, so a stored 3 selects
                    // language index 2.
                    this.setLanguage(this.langSetting - 1);
                    this.nextState = STATE_ID_AUDIO;
                }
              }
              break;
            case STATE_ID_LANGUAGE:
              // The masks group key codes by role: 0x110020 confirms, 0x100e moves up or left,
              // 0x8380 moves down or right, and 0xe0000 goes back.
              if ( 0 != (this.keysPressed & 0x110020) )
              {
                // Confirm the highlighted language row
                this.setLanguage(this.menuSelection);
                this.saveSettings();
                this.nextState = STATE_ID_AUDIO;
              }
              else if ( 0 != (this.keysPressed & 0x100e) )
              {
                // Adding 6 before subtracting 1 keeps the value non-negative, so moving up from
                // row 0 wraps to row 5.
                this.menuSelection = (this.menuSelection + 6 - 1) % 6; // 6 languages to choose from
              }
              else if ( 0 != (this.keysPressed & 0x8380) )
              {
                this.menuSelection = (this.menuSelection + 1) % 6;
              }
              break;
            case STATE_ID_AUDIO:
              if ( 0 != (this.keysPressed & 0x110020) )
              {
                if ( 0 == this.menuSelection )
                {
                  // When bit 4 of the second save byte is clear, the first row turns music on;
                  // when it is set, the first row turns on sound effects and plays a test sound.
                  if ( 0 == (this.saveData[1] & 16) )
                  {
                    this.enableMusic();
                  }
                  else
                  {
                    this.enableSfx();
                    this.vibrate(14, false);
                  }
                }
                this.saveSettings();
                this.nextState = STATE_ID_TITLE;
              }
              else if ( 0 != (this.keysPressed & 0x938e) )
              {
                this.menuSelection = 1 - this.menuSelection; // toggle between the two rows
              }
              else if ( 0 == this.langSetting && 0 != (this.keysPressed & 0xe0000) )
              {
                this.nextState = STATE_ID_LANGUAGE;
              }
              break;
            case STATE_ID_TITLE:
              // The splash screen ends on frame 72 or on any newly pressed key.
              if ( 72 == this.animFrame || 0 != this.keysPressed )
              {
                // A nonzero third save byte makes loading start from map 1 instead of the default.
                if ( 0 != this.saveData[2] )
                  this.nextStage = 1;
                this.nextState = STATE_ID_LOADING;
              }
              break;
            case STATE_ID_LOADING:
              this.runLoadStep();
              break;
            case STATE_ID_GAME:
              switch ( this.battleAction )
              {
                case 7:
                  if ( 0 != (this.keysPressed & 0xe0000) )
                    this.closeDialog();
                  break;
                case 6:
                  // Mask 0x150020 covers the confirm keys plus 0x40000; only a press that includes
                  // 0x40000 takes the leave path, and the others call openDemoUrl.
                  if ( 0 != (this.keysPressed & 0x150020) )
                  {
                    if ( 0 == (this.keysPressed & 0x40000) )
                    {
                      this.openDemoUrl();
                    }
                    else
                    {
                      this.vibrate(13, false);
                      this.battleAction = 0;
                      this.menuOpen = false;
                      // Stage 1 re-runs the pending action in place, while the other stages reload
                      // at map 1 through state 5.
                      if ( 1 == this.currentStage )
                      {
                        this.messageId = 0;
                        this.restartPending = true;
                      }
                      else
                      {
                        this.nextStage = 1;
                        this.nextState = 5;
                      }
                    }
                  }
                  else if ( 0 != (this.keysPressed & 0xa0000) )
                  {
                    this.closeDialog();
                  }
                  break;
                case 5:
                case 2:
                case 1:
                  if ( 0 != (this.keysPressed & 0xe0000) )
                  {
                    this.vibrate(13, false);
                    this.battleAction = 0;
                    this.menuOpen = false;
                    if ( 1 == this.currentStage )
                    {
                      this.messageId = 0;
                      this.restartPending = true;
                    }
                    else
                    {
                      this.nextStage = 1;
                      this.nextState = 5;
                    }
                  }
                  break;
                case 4:
                  if ( 0 != (this.keysPressed & 0x110020) )
                  {
                    this.openDemoUrl();
                  }
                  else if ( 0 != (this.keysPressed & 0xe0000) )
                  {
                    this.vibrate(13, false);
                    this.nextStage = 1;
                    this.nextState = 5;
                  }
                  break;
                case 3:
                  if ( 0 != (this.keysPressed & 0x110020) )
                  {
                    this.vibrate(13, false);
                    this.nextStage = 2;
                    this.nextState = 5;
                  }
                  else if ( 0 != (this.keysPressed & 0xa0000) )
                  {
                    this.closeDialog();
                  }
                  else if ( 0 != (this.keysPressed & 0x40000) )
                  {
                    this.vibrate(13, false);
                    this.battleAction = 0;
                  }
                  break;
                default:
                  // The board logic runs unless the in-game menu is open and transitionTimer equals 4;
                  // in that case the menu handling below runs instead.
                  if ( !this.menuOpen || 4 != this.transitionTimer )
                  {

                    // Each row of the cell arrays takes 33 entries, so row sectorSpriteStart starts at
                    // index sectorSpriteStart * 33; for example row 3 starts at index 99.
                    int firstRecord = this.sectorSpriteStart * 33;
                    if (this.playStarted == true) {
                        if (0 == this.messageId && 0 == this.transitionTimer) {
                            if (0 == this.messageId) {
                                if (this.stageCleared && 0 != (this.keysPressed & 0x150020)) {

                                    this.vibrate(13, false);
                                    // In demo mode, finishing a stage opens a dialog, whose kind
                                    // depends on whether demoUrl is set, rather than advancing.
                                    if (this.demoMode) {
                                        if (null == this.demoUrl) {
                                            this.battleAction = 5;
                                        } else {
                                            this.battleAction = 4;
                                        }
                                        break;
                                    }
                                    // Stage 17 is the last one: finishing it moves to the ending
                                    // state, starting at step 27.
                                    if (17 == this.currentStage) {
                                        this.nextState = STATE_ID_ENDING;
                                        this.messageId = 27;
                                        break;
                                    }
                                    // The next map is currentStage + 1 taken modulo 18, so it
                                    // stays within 0 to 17.
                                    this.nextStage = (this.currentStage + 1) % 18;
                                    this.nextState = STATE_ID_LOADING;
                                    break;
                                }

                                // Mask 0x140000 opens the in-game menu. savedAnimFrame records the
                                // frame it opened on, and the audio stops while the menu is shown.
                                if (0 != (this.keysPressed & 0x140000)) {
                                    this.menuOpen = true;
                                    this.savedAnimFrame = this.animFrame;
                                    this.menuSelection = 0;
                                    this.menuPage = 0;
                                    this.stopAudio();
                                }

                                this.updateEntity(this.playerOffset);
                                int record = firstRecord;
                                // The player's row is updated first, on its own line above, and
                                // then skipped in this loop so it is not updated twice in one
                                // frame.
                                for (int entity = this.sectorSpriteStart; entity != this.sectorSpriteEnd; entity++) {
                                    if (
                                        (entity != this.playerEntity) &&
                                        this.hasFlag(record, 0xFFFF)
                                    ) {
                                        this.updateEntity(record);
                                    }
                                    // record moves one row stride forward each time, keeping it
                                    // equal to entity * 33.
                                    record += 33;
                                }
                            }
                        } else {
                            if (0 != (this.keysPressed & 0x110020)) {
                                if (82 == this.messageId) {
                                    this.messageId = 83;
                                    this.resetSave();
                                    this.vibrate(4, false);
                                } else if ((32 == this.messageId) || (30 == this.messageId)) {
                                    this.closeDialog();
                                } else if (87 == this.messageId) {
                                    this.entryTileX = 0x39;
                                    this.entryTileY = 0x39;
                                    this.entryHeading = 0x80;
                                    this.nextStage = 0;
                                    this.nextState = STATE_ID_LOADING;
                                } else if ((89 <= this.messageId) && (this.messageId < 105)) {
                                    // Steps 89 to 104 choose maps 2 to 17 directly; for example
                                    // step 92 loads map 5.
                                    this.nextStage = (this.messageId - 87);
                                    this.nextState = STATE_ID_LOADING;
                                } else if (0 != this.messageId) {
                                    // Only step 83, which is reached right after a save reset,
                                    // sets restartPending when its dialog is dismissed.
                                    this.restartPending = (83 == this.messageId);
                                    if ((125 == this.messageId) || ((6 <= this.messageId) && (this.messageId < 12))) {
                                        this.saveSettings();
                                    }
                                    this.messageId = 0;
                                    // delayUntil holds off further handling for 6 frames after a
                                    // dialog closes.
                                    this.delayUntil = this.animFrame + 6;
                                    this.vibrate(13, false);
                                }
                            } else if (0 != (this.keysPressed & 0xe0000)) {
                                if (82 == this.messageId) {
                                    this.messageId = 0;
                                    this.restartPending = true;
                                    this.vibrate(13, false);
                                } else if ((30 == this.messageId) || (32 == this.messageId)) {
                                    this.messageId = 0;
                                    this.restartPending = true;
                                    this.vibrate(13, false);
                                } else if ((87 <= this.messageId) && (this.messageId < 105)) {
                                    this.messageId = 0;
                                    this.delayUntil = (this.animFrame + 6);
                                    this.vibrate(13, false);
                                }
                            } else if (125 == this.messageId) {
                                if (0 != (this.keysPressed & 0x938e)) {
                                    this.soundOptionRow = 0;
                                    this.vibrate(14, false);
                                } else if (1 != this.soundOptionRow) {
                                    if (this.sfxEnabled) {
                                        if (0 != (this.keysPressed & 0x2092)) {
                                            this.disableSfx();
                                        } else if (0 != (this.keysPressed & 0x4248)) {
                                            this.enableMusic();
                                            this.resumeMusic();
                                        }
                                    } else if (this.musicEnabled) {
                                        if (0 != (this.keysPressed & 0x2092)) {
                                            this.enableSfx();
                                            this.vibrate(14, true);
                                        } else if (0 != (this.keysPressed & 0x4248)) {
                                            this.disableMusic();
                                        }
                                    } else {
                                        if (0 != (this.keysPressed & 0x2092)) {
                                            this.enableMusic();
                                            this.resumeMusic();
                                        } else if (0 != (this.keysPressed & 0x4248)) {
                                            this.enableSfx();
                                            this.vibrate(14, true);
                                        }
                                    }
                                }
                            } else if ((46 <= this.messageId) && (this.messageId < 75)) {
                                // 29 entries cycled, entry 23 is skipped
                                if (0 != (this.keysPressed & 0x100e)) {
                                    // With 29 entries starting at 46 and entry 23 skipped, step 69
                                    // is never shown. Moving up from 70 goes to 68, and moving
                                    // down from 68 goes to 70.
                                    this.messageId = 46 + (this.messageId - 46 + 29 - 1) % 29;
                                    if (this.messageId == 69) {
                                        this.messageId -= 1;
                                    }
                                    this.vibrate(14, false);
                                } else if (0 != (this.keysPressed & 0x8380)) {
                                    this.messageId = 46 + (this.messageId - 46 + 1) % 29;
                                    if (this.messageId == 69) {
                                        this.messageId += 1;
                                    }
                                    this.vibrate(14, false);
                                }
                            } else if (
                                (
                                    (0x0E <= this.messageId) &&
                                    (this.messageId < 0x12)
                                ) ||
                                (
                                    (0x14 <= this.messageId) &&
                                    (this.messageId < 0x19)
                                )
                            ) {
                                if (0 != (this.keysPressed & 0x100e)) {
                                    // These steps form one ring of nine entries, 14 to 17 followed
                                    // by 20 to 24. Steps 18 and 19 are stepped over, and the ends
                                    // wrap between 14 and 24.
                                    if (0x0E == this.messageId) {
                                        this.messageId = 0x18;
                                    } else if (0x14 == this.messageId) {
                                        this.messageId = 0x11;
                                    } else {
                                        this.messageId -= 1;
                                    }
                                    this.vibrate(14, false);
                                } else if (0 != (this.keysPressed & 0x8380)) {
                                    if (0x11 == this.messageId) {
                                        this.messageId = 0x14;
                                    } else if (0x18 == this.messageId) {
                                        this.messageId = 0x0E;
                                    } else {
                                        this.messageId = (this.messageId + 1);
                                    }
                                    this.vibrate(14, false);
                                }
                            } else if (
                                (0x06 <= this.messageId) &&
                                (this.messageId < 0x0C)
                            ) {
                                if (0 != (this.keysPressed & 0x100e)) {
                                    // Steps 6 to 11 map onto the six languages, and each change is
                                    // applied at once so it can be previewed.
                                    this.messageId = 6 + (this.messageId - 6 + 6 - 1) % 6;
                                    this.setLanguage(this.messageId - 0x06);
                                    this.vibrate(14, false);
                                } else if (0 != (this.keysPressed & 0x8380)) {
                                    this.messageId = 6 + (this.messageId - 6 + 1) % 6;
                                    this.setLanguage(this.messageId - 0x06);
                                    this.vibrate(14, false);
                                }
                            }

                            // end is the start index of row sectorSpriteEnd, so this loop covers the same
                            // rows as the index loop above.
                            int end = firstRecord + ((this.sectorSpriteEnd - this.sectorSpriteStart) * 33);
                            for (int record = firstRecord; end != record; record += 33) {
                                if (
                                    !isMovingType(this.spriteRecords[record]) &&
                                    this.hasFlag(record, 0xFFFF)
                                ) {
                                    this.updateEntity(record);
                                }
                            }

                            if (
                                this.triggerLatched &&
                                (
                                    (this.messageId < 87) ||
                                    (104 < this.messageId)
                                )
                            ) {
                                this.current = this.playerOffset;
                                this.updatePhysics();
                            }
                        }
                    } else {
                        if (0x0 != this.keysPressed) {
                            // When scrollY has caught up with scrollTargetY, the intro images are
                            // released and play begins. Setting those fields to null lets the
                            // images be garbage collected before the board is used.
                            if (this.scrollY == this.scrollTargetY) {
                                this.rainbowImage = null;
                                this.backImage = null;
                                this.logoImage = null;
                                this.borderData = null;
                                this.borderImage = null;
                                this.borderGraphics = null;
                                this.playStarted = true;

                                if (0x0 == this.currentStage) {
                                    // Stage 0 starts in phase 0x6D when the intro ends.
                                    this.showMessage(0x6D);
                                }
                            } else {
                                this.scrollX = this.scrollTargetX;
                                this.scrollY = this.scrollTargetY;
                            }
                        }
                    }

                    this.updateCamera();

                    // linkSprite reads current, so it has to point at the player's row before that
                    // call and then step through each row in turn.
                    this.current = (this.playerOffset);
                    this.linkSprite(this.playerEntity);
                    this.current = firstRecord;

                    int sprite = this.sectorSpriteStart;
                    while (sprite != (this.sectorSpriteEnd)) {
                        if (sprite != (this.playerEntity)) {
                            this.linkSprite(sprite);
                        }
                        // current advances 33 per row even when the player's row is skipped, so it
                        // stays in step with the row index.
                        this.current += 33;
                        sprite += 1;
                    }
                  }
                  else
                  {
                    // In-game menu
                    switch ( this.menuPage )
                    {
                      case 0:
                        if ( 0 != (this.keysPressed & 0xe0000) )
                        {
                          this.closeMenu();
                        }
                        else if ( 0 != (this.keysPressed & 0x110020) )
                        {
                          switch ( this.menuSelection )
                          {
                            case 0:
                              this.closeMenu();
                              break;
                            case 1:
                              // Restarting on stage 0 or 1 re-runs the action directly; later
                              // stages ask for confirmation on page 3 first.
                              if ( this.currentStage < 2 )
                              {
                                this.closeMenu();
                                this.restartPending = true;
                              }
                              else
                              {
                                this.menuPage = 3;
                              }
                              break;
                            case 2:
                              this.menuPage = 1;
                              this.menuSelection = 0;
                              break;
                            case 3:
                              this.menuPage = 2;
                              this.menuSelection = 0;
                              break;
                            case 4:
                              if ( 0 == this.currentStage )
                              {
                                this.vibrate(13, false);
                                this.nextStage = 1;
                                this.nextState = STATE_ID_LOADING;
                              }
                              else if ( 1 == this.currentStage )
                              {
                                this.closeMenu();
                                this.restartPending = true;
                              }
                              else
                              {
                                this.menuPage = 4;
                              }
                              break;
                            default:
                              this.menuPage = 7;
                              break;
                          }
                        }
                        else if ( 0 != (this.keysPressed & 0x100e) )
                        {
                          this.menuSelection = (this.menuSelection + 6 - 1) % 6;
                        }
                        else if ( 0 != (this.keysPressed & 0x8380) )
                        {
                          this.menuSelection = (this.menuSelection + 1) % 6;
                        }
                        break;
                      case 1:
                        if ( 0 != (this.keysPressed & 0xe0000) )
                        {
                          this.menuPage = 0;
                          this.menuSelection = 2;
                        }
                        else if ( 0 != (this.keysPressed & 0x100e) )
                        {
                          // 29 entries cycled, entry 23 is skipped
                          this.menuSelection = (this.menuSelection + 29 - 1) % 29;
                          // This is the same 29-entry list as the help steps, with entry 23
                          // stepped over in both directions.
                          if ( this.menuSelection == 23 )
                            this.menuSelection--;
                        }
                        else if ( 0 != (this.keysPressed & 0x8380) )
                        {
                          this.menuSelection = (this.menuSelection + 1) % 29;
                          if ( this.menuSelection == 23 )
                            this.menuSelection++;
                        }
                        break;
                      case 2:
                        if ( 0 != (this.keysPressed & 0xe0000) )
                        {
                          this.menuPage = 0;
                          this.menuSelection = 3;
                        }
                        else if ( 0 != (this.keysPressed & 0x110020) )
                        {
                          if ( 0 == this.menuSelection )
                          {
                            if ( this.sfxEnabled )
                            {
                              this.enableMusic();
                              this.playMidi(0, false);
                            }
                            else if ( this.musicEnabled )
                            {
                              this.disableMusic();
                            }
                            else
                            {
                              this.enableSfx();
                              this.vibrate(14, false);
                            }
                          }
                          else
                          {
                            // Each confirm on the language row moves to the next of the six
                            // languages, wrapping from 5 back to 0.
                            this.setLanguage((this.languageIndex + 1) % 6);
                          }
                        }
                        else if ( 0 != (this.keysPressed & 0x100e) )
                        {
                          this.menuSelection = (this.menuSelection + 2 - 1) % 2;
                        }
                        else if ( 0 != (this.keysPressed & 0x8380) )
                        {
                          this.menuSelection = (this.menuSelection + 1) % 2;
                        }
                        break;
                      case 3:
                        if ( 0 != (this.keysPressed & 0xe0000) )
                        {
                          this.menuPage = 0;
                        }
                        else if ( 0 != (this.keysPressed & 0x110020) )
                        {
                          this.closeMenu();
                          this.restartPending = true;
                        }
                        break;
                      case 4:
                        if ( 0 != (this.keysPressed & 0xe0000) )
                        {
                          this.menuPage = 0;
                        }
                        else if ( 0 != (this.keysPressed & 0x110020) )
                        {
                          this.vibrate(13, false);
                          // Past stage 1 in demo mode, quitting shows a dialog instead of
                          // reloading map 1.
                          if ( this.demoMode && 1 < this.currentStage )
                          {
                            if ( null == this.demoUrl )
                              this.battleAction = 5;
                            else
                              this.battleAction = 4;
                          }
                          else
                          {
                            this.nextStage = 1;
                            this.nextState = STATE_ID_LOADING;
                          }
                        }
                        break;
                      case 7:
                        if ( 0 != (this.keysPressed & 0xe0000) )
                        {
                          this.menuPage = 0;
                        }
                        else if ( 0 != (this.keysPressed & 0x110020) )
                        {
                          if ( this.demoMode && 1 < this.currentStage )
                          {
                            if ( null == this.demoUrl )
                              this.battleAction = 7;
                            else
                              this.battleAction = 6;
                          }
                          else
                          {
                            this.closeDialog();
                          }
                        }
                        break;
                      default:
                        break;
                    }
                  }

                  // When sectorSelected is set and transitionTimer equals 8, the options screen opens and the
                  // pending action waits for a later frame.
                  if (this.sectorSelected && (8 == this.transitionTimer)) {
                      this.reloadLevel();
                  } else {
                      if (this.restartPending && (
                          (0 == this.transitionTimer) || (4 == this.transitionTimer)
                      )) {
                          this.selectSector(0);
                          // The last byte of stageData gives the music track for the stage.
                          this.playMidi(this.stageData[this.stageData.length - 1], true);
                      }
                  }
                  break;
              }
              break;
            case STATE_ID_ENDING:
                if (0 != (this.keysPressed & 0x150020)) {
                    if (0 == this.messageId) {
                        this.nextStage = 1;
                        this.nextState = STATE_ID_LOADING;
                    } else if (27 == this.messageId) {
                        this.messageId = 28;
                    } else {
                        if (!this.endingUnlocked) {
                            this.playMidi(2, true);
                        }
                        this.messageId = 0;
                        // replay from start
                        this.animFrame = 0;
                    }
                } else if (this.endingUnlocked && (0 == this.messageId)) {
                    if (12 == this.animFrame) {
                        this.playMidi(1, false);
                    } else if (36 == this.animFrame) {
                        this.playMidi(2, true);
                    }
                }
                break;
            default:
              break;
        }

        this.paintScreen();
        // What is stored here is the inverted key state, which the top of the next frame turns
        // into a mask of new presses.
        this.keysPressed = this.invertedKeys;
        this.keysReleased = this.keysDown;
        // Music that was requested during this frame starts only after the screen has been drawn.
        if ( this.pendingMusic )
        {
          this.pendingMusic = false;
          this.resumeDone = false;
          this.playMidi(this.pendingTrack, this.pendingLoop);
        }
        try
        {
          // The 20 ms sleep followed by repaint() drives the game loop, so each paint call is one
          // frame of the game.
          Thread.sleep(20L);
        }
        catch ( Throwable e )
        {
        }

        this.repaint();
    }

    protected final void showNotify()
    {
        // Resume the music when coming back to a screen that plays it.
        if ( STATE_ID_LOADING == this.currentMode || STATE_ID_TITLE == this.currentMode || (!this.playStarted && STATE_ID_GAME == this.currentMode) )
        {
          this.resumeMusic();
        }
        // Clearing the keys stops a key that was held while the screen was hidden from counting as
        // a fresh press.
        this.clearKeys();
        this.repaint();
    }
	}
