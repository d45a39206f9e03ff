import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

// Game canvas: sound player management, screen and key state handling, the run loop,
// and PNG image building.
// Members used here but declared in other parts of this class:
//   public static final byte[] pngData
//   public GameCanvas(DataLoader resources) throws IOException
//   private int handleKeyPress(int value)
//   private void handleCommand(int command)
//   private boolean findOption(int option)
//   private void loadStage(int sceneTicks) throws IOException
//   private boolean startLoading()
//   private void advanceTimer(long delta, int lastResult, long downNow, long pressedNow)
//   private void handleEvent(int previousScreen, int lastResult)
//   private void paintScreen(Graphics g, int lastResult)
public final class GameCanvas extends FullCanvas implements PlayerListener, Runnable, CommandListener {

	public Image[][][] imageBanks;

	public Image[][] images;

	public int gameMode;

	public boolean initialized;

	public boolean paused;

	public boolean loaded;

	public boolean redraw;

	public int viewX;

	public int viewY;

	public int viewWidth;

	public int viewHeight;

	public int selection;

	public short[] mapData;

	public String[] texts;

	public final int[] settings;

	public final String[] labels;

	public byte language;

	public int cursor;

	public int scrollOffset;

	public int lineCount;

	public byte[] dataBuffer;

	public String[][] textPages;

	public int menuIndex;

	public int menuX;

	public int menuY;

	public int menuWidth;

	public int menuHeight;

	public int itemHeight;

	public int itemCount;

	public int firstItem;

	public int lastItem;

	public static int[] angleTable;

	public int[] currentEntry;

	public int currentFlags;

	public int[] keyHistory;

	public int[] keyTimes;

	public int historyCount;

	public int[] layoutData;

	public int[] counters;

	public static final String[] fileExtensions;

	public static final String[] mimeTypes;

	private Player[] players;

	private InputStream[] playerStreams;

	private int[] playerLoops;

	private short[] playerIds;

	private short[] playerPitches;

	private boolean[] playerActive;

	private int prefetchedCount;

	private int bufferedBytes;

	private int frameDelay;

	private int idleCount;

	public int previousScreen;

	private Thread gameThread;

	private long lastTickTime;

	public long elapsedMillis;

	public boolean exitRequested2;

	public boolean pendingPause;

	public boolean hidden;

	private int sceneTicks;

	private static final int[] keyCodeBits = {
		0x0001, 0x0002, 0x0004, 0x0008, 0x0010, 0x0020, 0x0040, 0x0080, 0x0100, 0x0200,
		0x0400, 0x0800, 0x1000, 0x2000, 0x4000, 0x8000, 0x00010000, 0x00020000, 0x00040000, 0x00080000,
		0x00100000, 0x00200000, 0x00400000, 0x00800000, 0x01000000, 0x02000000
	};

	private int[] keyCodes;

	public long keysDown;

	public long keysUp;

	public long keysPressed;

	private int frameCounter;

	private int[] audioMap;

	private int cheatCount;

	public int cheatsFound;

	public int loadProgress;

	public boolean active2;

	public int lastResult;

	public DataLoader resources;

	private static int putInt(byte[] bytes, int offset, int value) {
		bytes[offset++] = (byte)(value >> 24);
		bytes[offset++] = (byte)(value >> 16);
		bytes[offset++] = (byte)(value >> 8);
		bytes[offset++] = (byte) value;
		return offset;
	}

	/**
	 * Table-driven CRC-32 over the length bytes ending before end. The 256-entry table is built on
	 * the first call and kept in angleTable.
	 */
	private static int crc32(byte[] data, int end, int length) {
		int crc = -1;
		if (angleTable == null) {
			angleTable = new int[256];
			for (int n = 0; n < 256; n++) {
				int c = n;
				for (int k = 0; k < 8; k++) {
					if ((c & 1) == 1) {
						c = 0xEDB88320 ^ (c >>> 1);
					} else {
						c >>>= 1;
					}
				}
				angleTable[n] = c;
			}
		}
		for (int i = end - length; i < end; i++) {
			crc = angleTable[(crc ^ data[i]) & 255] ^ (crc >>> 8);
		}
		return ~crc;
	}

	/**
	 * Takes degrees and returns 1.0 as 1024. The angle is folded into -45..45, then a Taylor
	 * series runs on x, the angle in radians times 1024 (143/8 ≈ 1024·π/180). Example: angle 30
	 * gives x 536, cube term 24, fifth term 0, result 512.
	 */
	private static int fixedSin(int angle) {
		while (angle > 180) {
			angle -= 360;
		}
		while (angle < -180) {
			angle += 360;
		}
		if (angle > 135) {
			return fixedSin(180 - angle);
		}
		if (angle > 45) {
			return fixedCos(angle - 90);
		}
		if (angle < -135) {
			return -fixedSin(angle + 180);
		}
		if (angle < -45) {
			return -fixedCos(angle + 90);
		}

		int x = angle * 143 >> 3;
		int result = x;
		int term = (x * x >> 11) * x / 3 >> 10;
		result -= term;
		term = (term * x >> 12) * x / 5 >> 10;
		return result + term;
	}

	/**
	 * Uses the same scale: fixedCos(0) is 1024 and fixedCos(60) folds to fixedSin(30) = 512. Only
	 * up to 45° reaches the series, so x ≤ 804 and the products fit in an int.
	 */
	private static int fixedCos(int angle) {
		while (angle > 180) {
			angle -= 360;
		}
		while (angle < -180) {
			angle += 360;
		}
		if (angle > 135) {
			return -fixedCos(180 - angle);
		}
		if (angle > 45) {
			return fixedSin(90 - angle);
		}
		if (angle < -135) {
			return -fixedCos(angle + 180);
		}
		if (angle < -45) {
			return fixedSin(90 + angle);
		}

		int x = angle * 143 >> 3;
		int square = x * x >> 11;
		return 1024 - square + ((square * x / 3 >> 10) * x >> 12);
	}

	private void setActive(boolean value) {
		if (active2 == value) {
			return;
		}
		active2 = value;
	}

	private void initGame2() {
		DataLoader.selectBank(1);
		cheatCount = 0;
		audioMap = new int[10];
		// Key sequences, one hex digit per keypad key
		audioMap[cheatCount++] = 226097;
		audioMap[cheatCount++] = 226099;
		audioMap[cheatCount++] = 226103;
		audioMap[cheatCount++] = 226105;

		audioMap[cheatCount++] = 550545;
		audioMap[cheatCount++] = 550546;
		audioMap[cheatCount++] = 550547;
		audioMap[cheatCount++] = 41370216;

		layoutData = DataLoader.readLayout(181);
		resetState2();
		setActive(true);
	}

	private void resetState2() {
		setActive(false);
		if (counters == null) {
			counters = new int[12];
		} else {
			for (int i = 0; i < counters.length; i++) {
				counters[i] = 0;
			}
		}
	}

	@Override
	public final void commandAction(Command cmd, Displayable d) {}

	private int setPosition(int position, int value) {
		handleKeyPress(position);
		currentFlags = value;
		return position;
	}

	private void popFrame() {
		// Needs two entries: the top one is dropped and the one beneath is re-entered with its
		// saved value.
		if (historyCount > 1) {
			historyCount--;
			historyCount--;
			setPosition(keyHistory[historyCount], keyTimes[historyCount]);
		}
	}

	private void executeAt(int index) {
		if ((currentEntry[1] & 0x1000) == 0) {
			keyTimes[historyCount - 1] = index;
		}
		// Entries are 4 ints each from index 4, with the command fourth. Unless bit 0x1000 is set,
		// the choice is saved for popFrame to restore.
		handleCommand(currentEntry[4 + index * 4 + 3]);
	}

	private void startWalk(int kind, int res, int loops, boolean flag) {
		startPlayer(kind, res, loops, frameDelay);
	}

	private void startPlayer(int kind, int resId, int loops, int volume) {
		// Nothing plays while hidden or at volume 0 or below. Volumes of 100 and above leave the
		// device level unchanged.
		if (kind == 0 && !resources.ready ||
			kind >= 1 && !resources.hasMusic ||
			!resources.ready && !resources.hasMusic ||
			hidden ||
			volume <= 0) {
			return;
		}

		try {
			stopPlayback();
			int index = preparePlayer(resId);
			playerActive[index] = true;
			this.idleCount = loops;
			players[index].setLoopCount(loops);
			if (volume < 100) {
				try {
					((VolumeControl)((Controllable)players[index]).getControl("VolumeControl"))
						.setLevel(volume);
				} catch (Exception e) {}
			}
			try {
				players[index].setMediaTime(0L);
			} catch (Exception e) {}
			players[index].start();
			// Start count, used by preparePlayer to pick which player to close first.
			playerPitches[index]++;
		} catch (Exception e) {}
	}

	public final void stopAllPlayers() {
		idleCount = 0;
		for (int i = 0; i < 6; i++) {
			if (players[i] == null) {
				continue;
			}
			try {
				players[i].stop();
			} catch (Exception e) {}
		}
	}

	public final void stopPlayback() {
		stopAllPlayers();
	}

	public final void setSoundVolume(int v) {
		frameDelay = v;
	}

	@Override
	public final void playerUpdate(Player player, String event, Object eventData) {
		int index = -1;
		for (int i = 0; i < 6; i++) {
			if (players[i] == player) {
				index = i;
				break;
			}
		}

		if (index != -1) {
			event.equals("started");
		}

		if (!event.equals("endOfMedia") &&
			!event.equals("stopped") &&
			!event.equals("deviceUnavailable") &&
			!event.equals("closed")) {
			return;
		}

		if (index != -1 && playerActive[index]) {
			if (event.equals("endOfMedia") && idleCount == -1) {
				return;
			}
			// Each end or stop event uses one loop; the slot is released at zero. With idleCount
			// -1 (endless), endOfMedia is ignored. stopAllPlayers zeroes the count first, so the
			// following "stopped" event releases at once.
			if (--idleCount > 0) {
				return;
			}
			playerActive[index] = false;
			releasePlayer(playerIds[index]);
		}
	}

	/**
	 * Returns the slot already holding resId, else the first slot with id 0, which marks a free
	 * slot. If six other ids hold every slot, i stays -1 and the access below throws.
	 */
	private int preparePlayer(int resId) throws IOException {
		int i;
		for (i = 0; i < 6; i++) {
			if (playerIds[i] == resId) {
				break;
			}
		}
		if (i == 6) {
			int j;
			for (j = 0; j < 6; ) {
				if (playerIds[j] == 0) {
					break;
				}
				j++;
			}
			if (j != 6) {
				i = j;
			} else {
				i = -1;
			}
		}

		if (players[i] == null) {
			InputStream stream = playerStreams[i];
			if (stream == null) {
				byte[] data = DataLoader.cachedBytes(resId);
				int type;
				if (data != null) {
					type = DataLoader.lastLength() - 3;
				} else {
					// The index of the first extension that loads also selects the mimeTypes
					// entry, and it is kept in playerLoops[i].
					for (type = 0; type < fileExtensions.length; type++) {
						data = DataLoader.readBytes(
							DataLoader.resourceName(resId,
								fileExtensions[type]));
						if (data != null) {
							break;
						}
					}
					if (data == null) {
						throw new IOException();
					}
				}

				int length = data.length;
				stream = new ByteArrayInputStream(data);
				playerLoops[i] = type;
				bufferedBytes += length;
			}

			// A ByteArrayInputStream resets to its mark, position 0 unless marked, so a reused
			// stream plays from the start.
			stream.reset();
			try {
				// Type 6 bytes are copied out and set as a ToneControl sequence instead of being
				// streamed.
				if (playerLoops[i] == 6) {
					ByteArrayOutputStream out =
						new ByteArrayOutputStream();
					int c;
					while ((c = stream.read()) != -1) {
						out.write(c);
					}
					players[i] = Manager.createPlayer("device://tone");
					players[i].realize();
					ToneControl tc =
						(ToneControl)((Controllable)
							players[i]).getControl("ToneControl");
					tc.setSequence(out.toByteArray());
				} else {
					players[i] = Manager.createPlayer(stream,
						mimeTypes[playerLoops[i]]);
				}
			} catch (MediaException e) {
				throw new IOException(((Throwable)e).toString());
			}

			playerStreams[i] = stream;
			players[i].addPlayerListener(this);
		}

		playerIds[i] = (short)resId;
		playerPitches[i] = 0;

		boolean prefetching = false;
		int ps = players[i].getState();
		// 300 and 400 are Player.PREFETCHED and Player.STARTED.
		if (ps == 300 || ps == 400) {
			prefetching = true;
		}

		if (!prefetching) {
			// Closes other players, fewest starts first, while one is still prefetched or more
			// than 32768 bytes are buffered. Under the byte limit only prefetched or started
			// players qualify. The loop stops when none is left.
			while (prefetchedCount >= 1 || bufferedBytes > 32768) {
				int victim = -1;
				int minPitch = Integer.MAX_VALUE;
				for (int j = 0; j < 6; j++) {
					if (i == j || players[j] == null) {
						continue;
					}
					int js = players[j].getState();
					if (js != 300 && js != 400 &&
						bufferedBytes <= 32768) {
						continue;
					}
					if (playerPitches[j] < minPitch) {
						victim = j;
						minPitch = playerPitches[j];
					}
				}

				if (victim == -1) {
					break;
				}

				Player player = players[victim];
				if (player != null) {
					boolean vp = false;
					ps = player.getState();
					if (ps == 300 || ps == 400) {
						vp = true;
					}
					player.close();
					// State 0 is Player.CLOSED; counts change only if the close took effect.
					if (player.getState() == 0) {
						if (vp) {
							ps = player.getState();
							if (ps != 300 && ps != 400) {
								prefetchedCount--;
							}
						}
						players[victim] = null;
						playerPitches[victim] = 0;
					}
				}
			}

			try {
				players[i].prefetch();
				prefetchedCount++;
			} catch (Exception e) {}
		}

		// Keeps the time spent loading out of the next tick's elapsed.
		resetTimer();
		return i;
	}

	private void releasePlayer(int resId) {
		int i;
		for (i = 0; i < 6; i++) {
			if (playerIds[i] == resId) {
				break;
			}
		}
		if (i == 6) {
			return;
		}

		try {
			Player player = players[i];
			if (player == null) {
				return;
			}
			boolean vp = false;
			int ps = player.getState();
			if (ps == 300 || ps == 400) {
				vp = true;
			}
			player.close();
			if (player.getState() != 0) {
				return;
			}
			if (vp) {
				ps = player.getState();
				if (ps != 300 && ps != 400) {
					prefetchedCount--;
				}
			}
			players[i] = null;
			playerPitches[i] = 0;
		} catch (Exception e) {}
	}

	public final void releaseAllPlayers() {
		for (int i = 0; i < playerIds.length; i++) {
			if (playerIds[i] != 0) {
				releasePlayer(playerIds[i]);
			}
		}
	}

	public final void startLoop() {
		if (gameThread != null) {
			return;
		}
		gameThread = new Thread(this);
		gameThread.setPriority(1);
		gameThread.start();
	}

	public final void stopLoop() {
		gameThread = null;
	}

	/**
	 * Runs both as the loop thread from startLoop and as a one-shot loader from startGame.
	 */
	public final void run() {
		if (Thread.currentThread() == gameThread) {
			lastTickTime = System.currentTimeMillis();
			while (gameThread != null) {
				long now = System.currentTimeMillis();
				long elapsed = (int)(now - lastTickTime);
				lastTickTime = now;
				elapsedMillis += elapsed;

				// Released keys are dropped only here, so a key pressed and released within one
				// tick still counts as down for that tick.
				keysDown &= keysUp ^ -1L;
				keysUp = 0L;

				if (pendingPause && startLoading()) {
					pendingPause = false;
					continue;
				}

				// A negative gap, or one of 500 ms or more, skips logic for that tick; the screen
				// still refreshes.
				if (elapsed >= 0L && elapsed < 500) {
					try {
						long down2 = keysDown;
						long pressed2 = keysPressed;
						// Taken and cleared so each press is seen by one tick only.
						keysPressed = 0L;

						if (handlePauseKeys(pressed2)) {
							continue;
						}

						if (!hidden) {
							advanceTimer(elapsed, lastResult,
								down2, pressed2);
						}
					} catch (Exception e) {
						continue;
					}
				}

				if (!hidden) {
					refresh();
				}
				sleepMillis(30);
			}
			return;
		}

		pendingPause = false;
		try {
			loadStage(sceneTicks);
		} catch (IOException e) {}
		// 101 marks loading done, beyond the 0..100 range started at 0 in startGame.
		loadProgress = 101;
		sceneTicks = 0;
		resetScreen();
	}

	private boolean handlePauseKeys(long pressed) {
		// These are the bits of keyCodes[14] and [15], and they act only while active2 is set.
		if ((pressed & 0x4000L) != 0L && active2) {
			return findOption(0);
		}
		if ((pressed & 0x8000L) != 0L && active2) {
			return findOption(1);
		}
		return false;
	}

	private static void sleepMillis(long ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {}
	}

	private void resetTimer() {
		lastTickTime = System.currentTimeMillis();
	}

	/**
	 * The top four bits of lastResult are flags. setScreen drops them; setScreenFlag keeps the low
	 * 28 bits and ORs one in.
	 */
	public final void setScreen(int result) {
		resetState2();
		previousScreen = lastResult;
		lastResult = result & 0x0fffffff;
		handleEvent(previousScreen, lastResult);
	}

	private void setScreenPart(int part) {
		// Replaces the low 12 bits only: 0x00123456 with part 0x7 gives 0x00123007.
		setScreen(lastResult & ~0xfff | part);
	}

	private final void setScreenFlag(int flag) {
		previousScreen = lastResult;
		lastResult = lastResult & 0x0fffffff | flag;
		handleEvent(previousScreen, lastResult);
	}

	private void resetScreen() {
		clearKeyState();
		setScreenFlag(0x20000000);
	}

	/**
	 * One key code may set several bits; bit i belongs to keyCodes[i].
	 */
	private int keyMask(int keyCode) {
		int[] codes = keyCodes;
		int[] masks = keyCodeBits;
		int m = 0;
		for (int i = codes.length - 1; i >= 0; i--) {
			if (keyCode == codes[i]) {
				m |= masks[i];
			}
		}
		return m;
	}

	@Override
	public final void keyPressed(int keyCode) {
		int v = 0;
		switch (keyCode) {
			case '#': v = 11; break;
			case '*': v = 10; break;
			case '0': v = 0; break;
			case '1': v = 1; break;
			case '2': v = 2; break;
			case '3': v = 3; break;
			case '4': v = 4; break;
			case '5': v = 5; break;
			case '6': v = 6; break;
			case '7': v = 7; break;
			case '8': v = 8; break;
			case '9': v = 9; break;
			default:
				frameCounter = 0;
				break;
		}
		// Each key adds a hex digit ('*' 10, '#' 11). Any other key clears the sequence. Only the
		// last 8 keys fit; keys 1 then 2 give 0x12.
		frameCounter = frameCounter << 4 | v;

		int m = frameCounter & ~0;
		for (int i = 0; i < cheatCount; i++) {
			if (audioMap[i] == m) {
				cheatsFound |= 1 << i;
				frameCounter = 0;
				break;
			}
		}

		v = keyMask(keyCode);
		keysDown |= v;
		keysPressed |= v;
		keysUp &= ~v;
	}

	@Override
	public final void keyRepeated(int keyCode) {
		super.keyRepeated(keyCode);
	}

	@Override
	public final void keyReleased(int keyCode) {
		keysUp |= keyMask(keyCode);
	}

	private void clearKeyState() {
		keysUp = 0L;
		keysPressed = 0L;
		keysDown = 0L;
	}

	@Override
	public final void pointerPressed(int x, int y) {}

	@Override
	public final void pointerReleased(int x, int y) {}

	@Override
	public final void pointerDragged(int x, int y) {}

	private void destroy() {
		exitRequested2 = false;
		setActive(false);
		resources.destroyApp(true);
	}

	@Override
	public final void showNotify() {
		hidden = false;
	}

	@Override
	public final void hideNotify() {
		if (hidden) {
			return;
		}
		// The run loop later clears pendingPause once startLoading returns true.
		hidden = true;
		stopPlayback();
		pendingPause = true;
	}

	private void startGame(int ticks) {
		sceneTicks = ticks;
		loadProgress = 0;
		setScreenFlag(0x10000000);
		Thread t = new Thread(this);
		t.setPriority(5);
		t.start();
	}

	private String getLocalizedText(int idx) {
		return resources.getText(idx);
	}

	/**
	 * Same CRC-32 as crc32, computed bit by bit, so it never touches angleTable.
	 */
	private static int computeCrc(byte[] data, int end, int length) {
		int crc = -1;
		for (int i = end - length; i < end; i++) {
			int c = (crc ^ data[i]) & 0xFF;
			for (int k = 0; k < 8; k++) {
				if ((c & 1) == 1) {
					c = 0xEDB88320 ^ (c >>> 1);
				} else {
					c >>>= 1;
				}
			}
			crc = c ^ (crc >>> 8);
		}
		return ~crc;
	}

	private static int putIntAt(byte[] bytes, int offset, int value) {
		bytes[offset++] = (byte)(value >> 24);
		bytes[offset++] = (byte)(value >> 16);
		bytes[offset++] = (byte)(value >> 8);
		bytes[offset++] = (byte) value;
		return offset;
	}

	@Override
	public final int getHeight() {
		return 208;
	}

	private void refresh() {
		repaint();
		serviceRepaints();
	}

	@Override
	public final void paint(Graphics g) {
		try {
			paintScreen(g, lastResult);
		} catch (Exception e) {}
	}

	// Builds a palette PNG from pixel rows. With flag 1 the pixel data is already a zlib
	// stream; otherwise the rows are wrapped in stored deflate blocks. Flag 4 makes
	// palette entry 0 transparent.
	public static Image buildPngImage(int w, int h,
		int bytesPerPixel, byte[] pixelData, int dataLen,
		byte[] palette, int bgColor, int flags) {
		// Packed row size, rounded up: w 10 with bytesPerPixel 4 gives (40+7)>>3 = 5. Each row
		// later gets a leading filter byte, hence rowBytes + 1 in rawLen.
		int rowBytes = (w * bytesPerPixel + 7) >> 3;
		int rawLen = (flags & 1) != 0 ? dataLen : (rowBytes + 1) * h;
		// This is the largest multiple of the row size (filter byte plus rowBytes) not above
		// 64000. Every stored block then ends on a row boundary, and its length fits the 16-bit
		// field. Example: rows of 101 bytes give 63933.
		int chunkMax = 64000 / (rowBytes + 1) * (rowBytes + 1);
		int maxChunks = palette.length / 3;
		// Reserves 33 bytes for the head, the palette chunk, and a one-byte-per-entry chunk. The
		// data chunk takes 12 chunk bytes, 2 stream header bytes, 4 Adler-32 bytes and 5 bytes per
		// stored block. The 12 trailing bytes come last.
		int pngSize = 33 + (12 + palette.length) + (12 + maxChunks) +
			(18 + 5 * ((rawLen + chunkMax - 1) / chunkMax) + rawLen) + 12;
		byte[] png = new byte[pngSize];
		System.arraycopy(pngData, 0, png, 0, 29);
		png[18] = (byte)(w >> 8);
		png[19] = (byte) w;
		png[22] = (byte)(h >> 8);
		png[23] = (byte) h;
		png[24] = (byte) bytesPerPixel;
		// CRC over bytes 12..28 (17 bytes), stored at 29..32. It must come after the width, height
		// and depth writes.
		int pos2 = putIntAt(png, 29, computeCrc(png, 29, 17));
		pos2 = putIntAt(png, pos2, palette.length);
		pos2 = putIntAt(png, pos2, 1347179589);
		System.arraycopy(palette, 0, png, pos2, palette.length);
		pos2 += palette.length;
		pos2 = putIntAt(png, pos2, computeCrc(png, pos2, palette.length + 4));
		pos2 = putIntAt(png, pos2, maxChunks);
		pos2 = putIntAt(png, pos2, 1951551059);
		if ((flags & 4) != 0) {
			png[pos2++] = 0;
		} else {
			png[pos2++] = (byte) bgColor;
		}
		for (int i = 1; i < maxChunks; i++) {
			png[pos2++] = (byte) bgColor;
		}
		pos2 = putIntAt(png, pos2, computeCrc(png, pos2, maxChunks + 4));
		if ((flags & 1) != 0) {
			pos2 = putIntAt(png, pos2, dataLen);
			pos2 = putIntAt(png, pos2, 1229209940);
			System.arraycopy(pixelData, 0, png, pos2, dataLen);
			pos2 += dataLen;
			pos2 = putIntAt(png, pos2, computeCrc(png, pos2, rawLen + 8));
		} else {
			// Data length is the raw rows plus 2 header bytes, 4 Adler-32 bytes and 5 per block.
			// One block of 600 bytes gives 611.
			pos2 = putIntAt(png, pos2,
				rawLen + 6 + 5 * ((rawLen + chunkMax - 1) / chunkMax));
			pos2 = putIntAt(png, pos2, 1229209940);
			png[pos2++] = 120;
			png[pos2++] = -38;
			for (int i = 0; i < rawLen; i += chunkMax) {
				int chunkLen = rawLen - i;
				if (chunkLen > chunkMax) {
					chunkLen = chunkMax;
				}
				int endFlag = chunkLen + i == rawLen ? 1 : 0;
				// Stored block header: final flag (set on the last block only), then LEN and its
				// ones' complement, both little-endian.
				png[pos2++] = (byte) endFlag;
				png[pos2++] = (byte) chunkLen;
				png[pos2++] = (byte)(chunkLen >> 8);
				png[pos2++] = (byte)~chunkLen;
				png[pos2++] = (byte)(~chunkLen >> 8);
				int s = i / (rowBytes + 1);
				int e = (i + chunkLen) / (rowBytes + 1);
				// Row bounds are exact because chunkMax is a whole number of rows. Each row gets
				// filter byte 0 before its pixels.
				for (int i2 = s; i2 < e; i2++) {
					png[pos2++] = 0;
					System.arraycopy(pixelData, i2 * rowBytes, png, pos2, rowBytes);
					pos2 += rowBytes;
				}
			}
			// Adler-32 over the stored data, skipping the block headers
			int total = rawLen + 5 * ((rawLen - 1) / chunkMax);
			int a1 = 1;
			int a2 = 0;
			int n = chunkMax;
			// The sum starts at the first block's data and covers total bytes. After every
			// chunkMax data bytes it jumps over the next 5-byte block header. Example: rows of 100
			// bytes give chunkMax 64000, so rawLen 130000 makes 3 blocks and total 130010.
			for (int i = pos2 - total; i < pos2; i++) {
				a1 = (a1 + (png[i] & 255)) % 65521;
				a2 = (a2 + a1) % 65521;
				if (--n == 0) {
					i += 5;
					n = chunkMax;
				}
			}
			pos2 = putIntAt(png, pos2, (a2 << 16) + a1);
			// 4 type bytes + 2 stream header + 5 first-block header + 4 Adler-32 = 15, plus the
			// data and the remaining block headers.
			pos2 = putIntAt(png, pos2, computeCrc(png, pos2,
				15 + rawLen + 5 * ((rawLen - 1) / chunkMax)));
		}
		System.arraycopy(pngData, 29, png, pos2, 12);
		Image image = Image.createImage(png, 0, png.length);
		return image;
	}
}
