import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

// this describes the main canvas.
public final class MainCanvas extends GameCanvas {
	// variables for being able to access instance
	public static MainCanvas instance;
	/**
	 * Set once in the constructor. Most static helpers use instance or graphics, so a MainCanvas
	 * must exist before they are called.
	 */
	public static Graphics graphics;
	public static int screenWidth;
	public static int screenHeight;

	// variables used for sound
	private static boolean soundEnabled = true;
	private static Player[] musicPlayers = new Player[8];
	private static String[] musicNames = new String[8];
	private static Player currentMusic;

	// being able to control vibration as well
	private static boolean vibrationEnabled = true;

	// variables for resource archive
	private static String[] resourceNames;
	/**
	 * Two ints per archive entry: the even index is the offset, the odd index is the size.
	 */
	private static int[] resourceOffsets;
	private static byte[] resourceData;

	// key codes of the left and right soft keys
	public static int softKeyLeftCode;
	public static int softKeyRightCode;

	// key bits pressed, released and held since the last latch
	private static int pressedKeys;
	private static int releasedKeys;
	private static int heldKeys;

	// these are set on each frame.
	public static int frameKeysPressed;
	public static int frameKeysReleased;
	public static int frameKeysHeld;

	// whether a key has been pressed since the last latch
	public static boolean anyKeyPressed;
	private static boolean keyPressedPending;

	// bit masks and values assigned to the soft keys
	public static int softKeyLeftMask;
	public static int softKeyLeftValue;
	public static int softKeyRightMask;
	public static int softKeyRightValue;

	// Viewport block.
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int viewHeight;
	public static int halfViewWidth;
	public static int halfViewHeight;

	// create the canvas and initialize everything
	public MainCanvas() {
		// initialize
		super(false);
		setFullScreenMode(true);
		instance = this;
		resetSoftKeys();
		graphics = getGraphics();
		screenWidth = getWidth();
		screenHeight = getHeight();
	}

	// handle resize of the screen
	public final /*override*/ void sizeChanged(final int w, final int h) {
		// update information about the size.
		screenWidth = w;
		screenHeight = h;
		GameMidlet.instance.onResize(w, h);
	}

	// handle show notify
	public final /*override*/ void showNotify() {
		GameMidlet.instance.onShow();
	}

	// handle hide notify
	public final /*override*/ void hideNotify() {
		GameMidlet.instance.onHide();
	}

	//-----------------------------------------------------------------------------
	//  SOUND MANAGEMENT
	//-----------------------------------------------------------------------------

	// stops the music currently playing
	private static void stopMusic() {
		if (currentMusic != null) {
			try {
				currentMusic.stop();
				// Cleared only when stop succeeds.
				currentMusic = null;
			} catch (Exception e) {
			}
		}
	}

	// checks if the phone supports playing MIDI audio
	public static boolean isMidiSupported() {
		try {
			// A null protocol asks for the content types of all protocols.
			final String[] types = Manager.getSupportedContentTypes(null);
			for (int i = types.length; --i >= 0; ) if (types[i].equals("audio/midi")) return true;
		} catch (Exception e) {
		}
		return false;
	}

	// returns whether the sound is enabled.
	public static boolean isSoundEnabled() { return soundEnabled; }

	// turns sound on or off, stopping any music that may be currently playing
	public static void setSoundEnabled(final boolean enabled) {
		soundEnabled = enabled;
		if (!enabled) stopMusic();
	}

	// loads music and returns an identifier for it
	public static int loadMusic(final String musicName) {
		// look for a free slot and check if a song with the same name is already loaded
		int result = -1;
		int freeSlot = -1;
		// Scanning downward leaves freeSlot at the lowest free index. A name match wins over any
		// free slot.
		for (int i = musicNames.length; --i >= 0; ) {
			if (musicNames[i] == null) freeSlot = i;
			else if (musicNames[i].equals(musicName)) { result = i; break; }
		}

		// if the song is already loaded, return its ref
		if (result >= 0) return result;

		// no more free slot
		if (freeSlot < 0) return -1;

		try {
			// load the data
			final StringBuffer sb = new StringBuffer();
			sb.append('/').append(musicName);
			sb.append(".mid");
			final String path = sb.toString();
			// Music is always read from the plain jar resource "/<name>.mid" and never from the
			// archive.
			final InputStream in = instance.getClass().getResourceAsStream(path);
			final Player player = Manager.createPlayer(in, "audio/midi");
			player.prefetch();

			// the song was loaded successfully
			result = freeSlot;
			musicPlayers[result] = player;
			musicNames[result] = musicName;

		} catch (Exception e) {
			result = -1;
		}

		return result;
	}

	// plays a music identified by its ref with the given loop count
	public static void playMusic(final int musicRef, final int loopCount) {
		if (musicRef < 0 || !soundEnabled || musicPlayers[musicRef] == null) return;

		// stop any music that may be playing and play the requested one
		stopMusic();
		final Player player = musicPlayers[musicRef];
		// Each call is guarded on its own, so start is still attempted if setting the loop count
		// fails.
		try { player.setLoopCount(loopCount); } catch (Exception e) { }
		try { player.start(); } catch (Exception e) { }
		currentMusic = player;
	}

	// stop the music if the identified one is currently being played
	public static void stopMusicIfPlaying(final int musicRef) {
		if (musicRef >= 0 && musicPlayers[musicRef] == currentMusic) stopMusic();
	}

	// calls the display's vibrate with zero duration, returning whether vibration is supported
	public static boolean isVibrationSupported() {
		boolean result = false;
		try {
			// A zero duration also stops any vibration in progress. The call returns false on
			// devices without vibration.
			result = GameMidlet.display.vibrate(0);
		} catch (Exception e) {
		}
		return result;
	}

	// returns whether vibration is enabled
	public static boolean isVibrationEnabled() { return vibrationEnabled; }

	// sets whether vibration is enabled, cancelling it immediately in the latter case
	public static void setVibrationEnabled(final boolean enabled) {
		try {
			vibrationEnabled = enabled;
			if (!enabled) GameMidlet.display.vibrate(0);
		} catch (Exception e) {
		}
	}

	// emits a vibration for the specified time with default intensity, having no effect on phones that don't support it
	public static void vibrateFor(final int duration) {
		try {
			if (vibrationEnabled) GameMidlet.display.vibrate(duration);
		} catch (Exception e) {
		}
	}

	//-----------------------------------------------------------------------------
	//  FILE OPERATIONS
	//-----------------------------------------------------------------------------

	// reads from the stream until the array is full
	public static final void readFully(final InputStream in, final byte[] data) throws IOException {
		int bytesRead = 0;
		while (bytesRead < data.length) {
			// read may return fewer bytes than asked for, so this loops until the array is full.
			// End of stream gives -1 and throws.
			final int read = in.read(data, bytesRead, data.length - bytesRead);
			bytesRead += read;
			if (read < 0 || bytesRead > data.length) throw new IOException();
		}
	}

	// returns the size of a resource, from the archive or by counting its bytes
	public static final int getResourceSize(String name) throws IOException {
		// make sure there's a leading slash
		if (name.indexOf('/') != 0) name = "/".concat(name);

		// check if the resource is in the archive
		if (resourceData != null) {
			for (int i = 0; i < resourceNames.length; ++i) if (resourceNames[i].equals(name)) return resourceOffsets[(i << 1) + 1];
		}

		// nope, wasn't inside the archive
		int result = 0;
		final InputStream in = instance.getClass().getResourceAsStream(name);
		if (in != null) {
			// Outside the archive, the size is found by reading the whole stream. A missing
			// resource gives 0.
			for (; in.read() >= 0; ++result) { }
			in.close();
		}

		return result;
	}

	// loads (type 0) or unloads (any other type) the resource archive
	public static void manageResourceArchive(final int type) throws IOException {
		if (type == 0) {
			// make sure not loaded already...
			if (resourceData != null) return;
			GameMidlet.collectGarbage();
			final DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream("/BF.mbf"));
			// Entry layout: UTF name, then size, then offset. This is the reverse of the order
			// they are stored in resourceOffsets.
			in.readInt();

			// read HEADER and prepare for iterating
			int i;
			resourceNames = new String[i = in.readInt()];
			// Makes room for two ints per entry. Example: 3 entries need 6 ints.
			resourceOffsets = new int[i <<= 1];

			// iterate through all files
			for (i = 0; i < resourceNames.length; ++i) {
				resourceNames[i] = "/".concat(in.readUTF());
				resourceOffsets[(i << 1) + 1] = in.readInt();
				resourceOffsets[i << 1] = in.readInt();
			}

			// read all file data
			resourceData = new byte[in.readInt() - 8];
			readFully(in, resourceData);
			in.close();
			GameMidlet.collectGarbage();

		} else {
			resourceData = null;
			resourceOffsets = null;
			resourceNames = null;
			GameMidlet.collectGarbage();
		}
	}

	// creates an input stream on the specified resource
	public static DataInputStream openResourceStream(String name) throws IOException {
		// make sure there's a leading slash
		if (name.indexOf('/') != 0) name = "/".concat(name);

		// check if the resource is in the archive
		if (resourceData != null) {
			for (int i = 0; i < resourceNames.length; ++i) {
				if (resourceNames[i].equals(name)) {
					// Stored offsets are 4 greater than the index into resourceData. Example:
					// stored 4 is index 0.
					final int offset = resourceOffsets[i << 1] - 4;
					final int size = resourceOffsets[(i << 1) + 1];
					return new DataInputStream(new ByteArrayInputStream(resourceData, offset, size));
				}
			}
		}

		// nope, wasn't inside the archive
		final InputStream in;
		if ((in = instance.getClass().getResourceAsStream(name)) != null) return new DataInputStream(in);
		throw new IOException();
	}

	// load the image it throws exception on error
	public static Image loadImage(String name) throws IOException {
		// make sure there's a leading slash
		if (name.indexOf('/') != 0) name = "/".concat(name);
		return Image.createImage(name);
	}

	//-----------------------------------------------------------------------------
	//  KEY MANAGEMENT
	//-----------------------------------------------------------------------------

	// this function is called explicitly to reset the soft key codes
	public static final void resetSoftKeys() { softKeyLeftCode = -6; softKeyRightCode = -7; }

	// sets the association between a soft key's bit mask and its value; the label is not used
	public static void setSoftKey(final int pressMask, final String label, final int value) {
		switch (pressMask) {
			// The soft-key masks are bits 22 and 24 for the left key and bit 23 for the right key.
			// Any other mask is ignored.
			case 4194304:
			case 16777216: {
				// left soft key
				softKeyLeftMask = pressMask;
				softKeyLeftValue = value;
				break;
			}
			case 8388608: {
				// right soft key
				softKeyRightMask = pressMask;
				softKeyRightValue = value;
				break;
			}
		}
	}

	// completely removes soft keys from the menu system
	public static void clearSoftKeyMasks() { softKeyLeftMask = softKeyRightMask = 0; }

	// clear the current key state
	public static void clearKeyState() { pressedKeys = releasedKeys = heldKeys = 0; keyPressedPending = false; }

	// methods for handling key state
	public final /*override*/ void keyPressed(final int code) {

		// any key pressed is set
		keyPressedPending = true;

		// record the press and toggle the held state
		final int bit = keyCodeToMask(code);
		// The held bit flips on each press and is always cleared on release, so two presses
		// without a release leave it clear.
		if (bit != 0) { pressedKeys |= bit; heldKeys ^= bit; }
	}

	// handles key release
	public final /*override*/ void keyReleased(final int code) {

		final int bit = keyCodeToMask(code);
		if (bit != 0) { releasedKeys |= bit; heldKeys &= ~bit; }
	}

	// latches the key state so that keysPressed, keysReleased and keysHeld remain valid until the next latch
	public static void latchKeys() {
		// Pressed and released bits collect only until the next latch. Held bits persist across
		// latches.
		frameKeysPressed = pressedKeys; pressedKeys = 0;
		frameKeysReleased = releasedKeys; releasedKeys = 0;
		frameKeysHeld = heldKeys;
		anyKeyPressed = keyPressedPending;
		keyPressedPending = false;
	}

	// converts a key code into its corresponding bitmask, returning 0 if none
	private static int keyCodeToMask(final int code) {
		// invalid key
		if (code == 0) return 0;

		// soft keys
		if (code == softKeyLeftCode || code == -softKeyLeftCode) return softKeyLeftMask;
		// Both signs of the stored code match. After clearSoftKeyMasks these checks return 0, so
		// soft keys are ignored.
		if (code == softKeyRightCode || code == -softKeyRightCode) return softKeyRightMask;

		// keypad keys
		switch (code) {
			case Canvas.KEY_NUM0: return 2;
			case Canvas.KEY_NUM1: return 4;
			case Canvas.KEY_NUM2: return 8;
			case Canvas.KEY_NUM3: return 16;
			case Canvas.KEY_NUM4: return 32;
			case Canvas.KEY_NUM5: return 64;
			case Canvas.KEY_NUM6: return 128;
			case Canvas.KEY_NUM7: return 256;
			case Canvas.KEY_NUM8: return 512;
			case Canvas.KEY_NUM9: return 1024;
			case Canvas.KEY_STAR: return 4096;
			case Canvas.KEY_POUND: return 2048;
			default: break;
		}
		try {
			// ok, try game action
			switch (instance.getGameAction(code)) {
				case Canvas.UP: return 32768;
				case Canvas.LEFT: return 8192;
				case Canvas.RIGHT: return 16384;
				case Canvas.DOWN: return 65536;
				case Canvas.FIRE: return 131072;
				case Canvas.GAME_A: return 262144;
				case Canvas.GAME_B: return 524288;
				case Canvas.GAME_C: return 1048576;
				case Canvas.GAME_D: return 2097152;
			}
		} catch (IllegalArgumentException e) {
			// key code not valid for a game action
			return 0;
		}

		// invalid key received
		return 0;
	}

	// sets the viewport for the canvas
	public static void setViewport(final int x, final int y, final int w, final int h) {
		viewX = x;
		viewY = y;
		viewWidth = w;
		viewHeight = h;
		halfViewWidth = w >>> 1;
		halfViewHeight = h >>> 1;
		if (graphics != null) {
			// Graphics.translate is relative, so the current translation is undone first to leave
			// the origin at exactly (x, y).
			graphics.translate(-graphics.getTranslateX() + x, -graphics.getTranslateY() + y);
			// The clip is in translated coordinates, so it covers exactly the viewport.
			graphics.setClip(0, 0, viewWidth, viewHeight);
		}
	}

	// store the specified data permanently, erasing any previous data
	public static void saveData(final byte[] data) {
		// Recreating the store makes the data its first record, id 1, which loadData reads. A
		// missing store is fine. Any other delete failure aborts without writing, and null data
		// only erases.
		try { RecordStore.deleteRecordStore("c"); }
		catch (RecordStoreNotFoundException e) { }
		catch (Exception e) { return; }
		if (data != null) {
			try {
				final RecordStore rs = RecordStore.openRecordStore("c", true);
				try { rs.addRecord(data, 0, data.length); }
				finally { rs.closeRecordStore(); }
			} catch (Exception e) { }
		}
	}

	// recover permanently stored data, or <code>null</code> if none
	public static byte[] loadData() {
		try {
			// Passing false makes a missing store throw, which returns null.
			final RecordStore rs = RecordStore.openRecordStore("c", false);
			try { return rs.getRecord(1); }
			finally { rs.closeRecordStore(); }
		} catch (Exception e) { }
		return null;
	}
}
