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
	private static final int STATE_ID_MENU = 5;
	private static final int STATE_ID_GAME = 6;
	private static final int STATE_ID_ENDING = 7;

	private static final int UPGRADE_OK = 1;
	private static final int UPGRADE_CANCEL = 2;

	private static final int SAVE_DATA_LENGTH = 40;  // 4 header bytes and 12 slots of 3 bytes.

	private static int[] levelCodes = { 42994, 68150, 31922, 31084, 30716, 8897, 22170, 48826, 50190, 9425, 71647, 39492, 45767, 9424, 57609, 66116, 50448, 31592 };
	private static int[] sectionOffsets = { 5918, 6851, 6803, 6833, 6493, 6261 };

	private final short[] sine;

	private final Image backBuffer;
	private final Graphics bufferGraphics;

	private String currentPath;

	private int frameCount;
	private int tickCount;
	private int playerX;
	private int playerY;
	private int cameraY;
	private int cameraX;
	private int playerSpeedX;
	private int playerSpeedY;
	private int playerState;
	private int playerFrame;
	private int playerDirection;
	private int playerTimer;
	private boolean playerOnGround;
	private boolean playerOnWall;
	private int jumpTimer;
	private int jumpPower;
	private int hurtTimer;
	private int invincibleTimer;
	private int attackTimer;
	private int attackFrame;
	private int weaponType;
	private int weaponPower;
	private int energy;
	private int maxEnergy;
	private int coinCount;
	private int cursorX;
	private int cursorY;
	private boolean cursorVisible;
	private int mapWidth;
	private int mapHeight;
	private int tileCount;
	private boolean mapScrolling;
	private int scrollX;
	private int scrollY;
	private int[] boxTextData;
	private int entityCount;
	private int enemyCount;
	private int itemCount;
	private int doorCount;
	private byte[] animFrames;
	private int currentStage;
	private int stageCount;
	private int collectedCount;
	private boolean bossActive;
	private boolean bossDefeated;
	private boolean levelFinished;
	private boolean questDone;
	private boolean endingUnlocked;
	private int bossX;
	private int bossY;
	private int bossEnergy;
	private int bossState;
	private int bossTimer;
	private int bossFrame;
	private int shakeTimer;
	private int shakeOffset;
	private int[] entityTypes;
	private int[] crcData;
	private int spawnX;
	private int spawnY;
	private int exitX;
	private int exitY;
	private int keyCount;
	private int bombCount;
	private int heartCount;
	private int dropCount;
	private int waterLevel;
	private int waterTimer;
	private int platformX;
	private int platformY;
	private int platformSpeed;
	private int liftX;
	private int liftY;
	private int liftSpeed;
	private int bulletX;
	private int bulletY;
	private int bulletSpeedX;
	private int bulletSpeedY;
	private int bulletTimer;
	private boolean bulletActive;
	private boolean bulletHit;
	private int effectTimer;
	private final int[] effectValues = new int[3];
	private int facingStep;
	private int effectX;
	private int effectY;
	private int effectFrame;
	private int fadeStep;
	private int fadeColor;
	private boolean fadeActive;
	private boolean fadeIn;
	private int textIndex;
	private int textLine;
	private int textLineCount;
	private int textScroll;
	private int textTimer;
	private int menuIndex;
	private int menuCount;
	private int menuScroll;
	private int menuTimer;
	private int[] enemyTypes;
	private int[] enemyStates;
	private byte[] levelData;
	private byte[][] compressedLevel;
	private byte[] tileMap;

	private MIDlet midlet;
	private Graphics screenGraphics;

	private int animFrame;
	private int currentMode;
	private int nextState;
	private byte[] counters;
	private int dropTimer;
	private int dropIndex;
	private int dropCountdown;
	private int windX;
	private int windTimer;

	private int keysDown;
	private int invertedKeys;
	private int keysPressed;
	private int keysReleased;

	private long randomSeed;

	private Player midiPlayer;
	private final byte[][] trackData = new byte[19][];
	private int midiState = -1;
	private boolean hasOptionA;
	private boolean hasOptionB;
	private boolean trackPending;
	private int pendingTrack;
	private boolean pendingLoop;
	private boolean paused;
	private boolean notifyFlag;
	private byte[] buffer;
	private byte[] paletteData;
	private Image bgImage;
	private Image backImage;
	private byte[] titleBorderData;
	private Image borderImage;
	private Graphics borderGraphics;
	private int borderX;
	private int borderY;
	private int borderLastX;
	private int borderLastY;
	private Image backgroundImage2;
	private Image lifeBarImage;
	private Image dropImage;
	private Image itemImage;
	private Image numbersImage;
	private Image lettersImage;
	private Image tilesImage;
	private Image compassImage;
	private Image levelImage;
	private Image troopImage;
	private Image cutsceneImage;
	private Image keyImage;
	private Image coinImage;
	private Image bombsImage;
	private Image heartImage;
	private Image chestImage;
	private byte[] spriteData;
	private Image[] palettes;
	private Image[] spriteImages;
	private Image[][] tileData;
	private Display display;
	private final byte[] font = new byte[7414];
	private Image activeFont;
	private Image fontDark;
	private final byte[] fontData = new byte[665];
	private final byte[] glyphData = fontData;
	private Image systemImage;
	private byte[] iconData;
	private int iconX;
	private int iconY;
	private int iconFrame;
	private int iconTimer;
	private int iconCount;
	private boolean overlayOpen;
	private int returnTarget;
	private boolean returnPending;
	private int introTimer;
	private int introX;
	private int introY;
	private int introStep;
	private Image headerImage;
	private Image leftTabImage;
	private Image arrowIcon;
	private Image upArrowImage;
	private Image bossBoxImage;
	private Image cancelImage;
	private Image flagImage;
	private int appLanguage;
	private int languageCount;
	private int fadeX;
	private int fadeY;
	private int stageTimer;

	private RecordStore saveStore;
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
		((Canvas) this).setFullScreenMode(true);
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
		resumeAfterRequest();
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
		resumeAfterRequest();
		}

	private final void restoreState()
		{
		overlayOpen = false;
		animFrame = returnTarget;
		resumeMusic();
		reloadSave();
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
		facingStep = 2;
		// Entries start after the 4 header bytes, so the loop visits offsets 4, 7, ... 37 and ends
		// exactly at SAVE_DATA_LENGTH; the length must stay 4 plus a multiple of 3 or the loop
		// never stops.
		for(index = 4; SAVE_DATA_LENGTH != index; index += 3)
			{
			if (0 != (1 & saveData[index]))
				++facingStep;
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
		saveData[1] = (byte) (1 + appLanguage);
		if (notifyFlag)
			saveData[1] |= 8;
		if (hasOptionA)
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
	private final void reloadSave()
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

			currentPath = "Version " + midlet.getAppProperty("MIDlet-Version");

			final String revision = midlet.getAppProperty("MIDlet-Revision");

			if (null != revision)
				{
				currentPath += " build ";
				currentPath += revision;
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
		((Canvas) this).repaint();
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
	 * Approximate the angle of the point (y, x) on a circle of 256 steps.
	 */
	private static final int atan2Approx(int y, int x)
		{
		if (x < 0)
			{
			if (y < 0)
				{
				// Exact diagonals are returned early because the general formula would divide by
				// zero there.
				if (y == -x)
					return 1 * 64 + 32;
				return 255 & (3 * 32 + 32 * (y - x) / (y + x));
				}
			if (y == x)
				return 1 * 32;
			return 255 & (1 * 32 - 32 * (y + x) / (y - x));
			}
		if (y < 0)
			{
			if (y == x)
				return 2 * 64 + 32;
			return 255 & (2 * 64 + 32 - 32 * (y + x) / (y - x));
			}
		if (y == -x)
			return 255 & (3 * 64 + 32);
		return 255 & (3 * 64 + 32 + 32 * (y - x) / (y + x));
		}

	private InputStream resourceStream;
	private int dataPosition;

	private final void openResource(final String path)
		{
		resourceStream = getClass().getResourceAsStream(path);
		dataPosition = 0;
		}

	private final void skipBytes(final int offset)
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
		skipBytes(offset);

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

	private final void readInto(final byte[] out, final int offset, final int skip, final int byteCount)
		{
		skipBytes(skip);
		try
			{
			// A single read may fill fewer than byteCount bytes, but the position still advances
			// by the full count.
			resourceStream.read(out, offset, byteCount);
			}
		catch (final Throwable ignore)
			{
			// Ignore, as in readByte.
			}
		dataPosition += byteCount;
		}

	private int[] crcTable;

	/**
	 * CRC-32 over a range of buffer followed by a range of out, stored big-endian right after the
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
		// The prefix is read from the buffer field, not from out.
		for (crc = 0xFFFFFFFF, j = prefixOffset; j < end; ++j)
			crc = crcTable[(crc ^ buffer[j]) & 0xFF] ^ (crc >>> 8);

		final int end2 = dataOffset + dataLength;

		for (j = dataOffset; j != end2; ++j)
			crc = crcTable[(crc ^ out[j]) & 0xFF] ^ (crc >>> 8);
		crc = ~crc;
		// Four bytes are written after the data range, so out needs room for end2 + 4.
		out[end2] = (byte) (crc >> 24);
		out[1 + end2] = (byte) (crc >> 16);
		out[2 + end2] = (byte) (crc >> 8);
		out[3 + end2] = (byte) (crc);
		}

	/**
	 * Copy image rows from the open resource into data as stored zlib blocks, each row led by a
	 * zero filter byte, then append the Adler-32 sum and the chunk CRC.
	 */
	private final void writeZlibStream(final byte[] data, int dataOffset, final int crcOffset, final int scaledWidth, final int scaledHeight)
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

		// The CRC covers the 4 bytes at buffer offset 61 followed by the crcOffset bytes that end
		// at the current position.
		writeCrc(data, 61, 4, dataOffset - crcOffset, crcOffset);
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

	private int downCount;
	private Image endingImage;

	private final void disableSfx()
		{
		stopSfx();
		hasOptionA = false;
		}

	private final void enableSfx()
		{
		hasOptionA = true;
		// Enabling this option turns the other one off, so at most one of hasOptionA and
		// hasOptionB is ever set by these methods.
		disableMusic();
		}

	private final void vibrate(final int event, final boolean forceVibration)
		{
		// Vibration needs hasOptionA. Event 6 always vibrates, and event 14 vibrates when fadeY is
		// 2 or when forced.
		if (((2 == fadeY || forceVibration) && 14 == event || 6 == event) && hasOptionA)
			display.vibrate(400);
		}

	private final void stopSfx()
		{
		if (hasOptionA)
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
		hasOptionB = false;
		}

	private final void enableMusic()
		{
		hasOptionB = true;
		disableSfx();
		}

	private int lastTrack;

	private final void playMidi(final int midi, final boolean forceRestart)
		{
		try
			{
			if (hasOptionB)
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
				midiPlayer.setLoopCount(forceRestart ? 255 : 1);
				// Player state 400 is STARTED, so start() is skipped only when the player is
				// already playing.
				if (400 != midiPlayer.getState())
					midiPlayer.start();
				}
			}
		catch (final Throwable t)
			{
			// If creation failed before any player existed, midiPlayer is null here and this line
			// throws.
			if (400 != midiPlayer.getState())
				{
				trackPending = true;
				pendingTrack = midi;
				pendingLoop = forceRestart;
				}
			}
		}

	private final void resumeMusic()
		{
		if (hasOptionB)
			{
			final byte midi;

			if (null == animFrames)
				midi = 10;
			else if (17 == currentStage && 1 == cursorX)
				midi = 2;
			else
				midi = animFrames[animFrames.length - 1];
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
		screenGraphics.drawImage(backgroundImage2, 85, 20, 0x4 | 0x10);
		screenGraphics.drawImage(backImage, 13, 34, 0x4 | 0x10);
		screenGraphics.drawImage(bgImage, 22, 42, 0x4 | 0x10);
		}

	private final void drawLifeBar(int xRight, final int yTop, final int slots)
		{
		int xLeft;
		int slot;
		int wick;
		int ofs;

		// Slots are drawn right to left in the source strip; the first and later slots, odd and
		// even, each take a different 12-pixel frame, and a final cap frame at offset 48 closes
		// the bar.
		for (slot = slots - 1; 0 <= slot; --slot)
			{
			screenGraphics.setClip(xRight, yTop, 12, 17);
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
			screenGraphics.drawImage(lifeBarImage, xRight - ofs, yTop, 0x4 | 0x10);
			if (0 != (wick = counters[slot]))
				{
				xLeft = xRight - 1;
				screenGraphics.setClip(xLeft, yTop + 14, 12, 13);
				// A counter value of n selects frame n - 1 of the drop strip, and zero draws
				// nothing.
				screenGraphics.drawImage(dropImage, xLeft - 12 * (-1 + wick), yTop + 14, 0x4 | 0x10);
				}
			xRight += 12;
			}
		screenGraphics.setClip(xRight, yTop, 12, 17);
		screenGraphics.drawImage(lifeBarImage, xRight - 12 * 4, yTop, 0x4 | 0x10);
		screenGraphics.setClip(0, 0, 176, 204);
		}

	private final void setPhase(final int state)
		{
		vibrate(15, false);
		introStep = state;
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
						loadResource("/text.dat", font, 0, 563);
						fontDark = Image.createImage("/font-1.png");
						loadResource("/font-1.dat", fontData, 0, 665);
						activeFont = fontDark;
						arrowIcon = Image.createImage("/arrow.png");
						cancelImage = Image.createImage("/cancel.png");
						leftTabImage = Image.createImage("/ok.png");
						break;

					case STATE_ID_TITLE:
						flagImage = null;
						animFrame = 0;
						break;

					case STATE_ID_GAME:
						battleAction = 0;
						boxTextData = null;
						animFrames = null;
						crcData = null;
						compressedLevel = null;
						tileData = null;
						palettes = null;
						enemyTypes = null;
						cursorX = -1;
						energy = 0;
						collectedCount = 0;
						downCount = 0;
						levelFinished = false;
						questDone = false;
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
						bgImage = Image.createImage("/konami-mask.png");
						backImage = Image.createImage("/konami.png");
						animFrame = 0;
						break;

					case STATE_ID_LANGUAGE:
						fadeX = appLanguage;
						flagImage = Image.createImage("/flag.png");
						break;

					case STATE_ID_AUDIO:
						fadeX = 0;
						flagImage = Image.createImage("/sound.png");
						break;

					case STATE_ID_TITLE:
						bgImage = Image.createImage("/title-text.png");
						backImage = Image.createImage("/title-back.png");
						backgroundImage2 = Image.createImage("/title-rainbow.png");
						lifeBarImage = Image.createImage("/lifebar.png");
						dropImage = Image.createImage("/waterdrop.png");
						openResource("/title-text-border.dat");
						titleBorderData = readBytes(0, 1602);
						closeResource();
						borderImage = Image.createImage(126, 41);
						borderGraphics = borderImage.getGraphics();
						animFrame = 0;
						borderX = titleBorderData[0];
						borderLastX = borderX;
						borderY = titleBorderData[1];
						borderLastY = borderY;
						playMidi(10, true);
						break;

					case STATE_ID_MENU:
						overlayOpen = false;
						stageTimer = 0;
						counters = new byte[10];
						dropCountdown = 0;
						dropIndex = 0;
						break;

					case STATE_ID_GAME:
						this.cameraY = 0;
						cameraX = 0;
						initCounters();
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
	}
