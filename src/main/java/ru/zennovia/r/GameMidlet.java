package ru.zennovia.r;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.BitmapTextPainter;
import unnamed.FontLoader;
import unnamed.PuzzleGameCanvas;
import unnamed.SaveStore;

public class GameMidlet extends MIDlet {
	public Display display;
	public BitmapTextPainter textPainter;
	public PuzzleGameCanvas gameScreen;
	public FontLoader fontLoader;

	public static GameMidlet instance = null;
	public static byte[] playerName = { 45, 38 };
	public static byte soundSetting = (byte) 1;
	public static byte difficulty = (byte) 1;
	public static byte nameLength = (byte) 2;
	public static byte[][][] slotData;
	public static SaveStore store;

	public GameMidlet() {
		instance = null;
	}

	public void pauseApp() {
		if (gameScreen != null) {
			switch (gameScreen.state) {
			case 25:
				gameScreen.setPadActive(true);
				return;
			default:
				return;
			}
		}
	}

	public void startApp() throws MIDletStateChangeException {
		// startApp runs again after every pause; this guard limits loading and screen creation to
		// the first call.
		if (instance == null) {
			instance = this;
			parseUid(instance.getAppProperty("UID"));
			display = Display.getDisplay(this);
			store = new SaveStore();
			difficulty = store.readDifficulty(difficulty);
			soundSetting = store.readSound(soundSetting);
			nameLength = store.readNameLength(nameLength);
			// The name record is read only when the stored name length is positive; otherwise
			// the built-in two bytes stay.
			if (nameLength > (byte) 0) {
				playerName = store.readName(playerName);
			}
			// Slots must hold defaults first: readSlots sizes and serializes the current slotData
			// and returns those defaults when no slot record exists.
			initSlots();
			slotData = store.readSlots(slotData);
			fontLoader = new FontLoader();
			fontLoader.load(0);
			textPainter = new BitmapTextPainter();
			gameScreen = new PuzzleGameCanvas();
			display.setCurrent(gameScreen);
		}
	}

	public void destroyApp(boolean arg0) {
	}

	public static void shutdown() {
		// Clearing instance lets the startApp guard pass again.
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	public static Image loadImage(String name) {
		Image instance = null;
		try {
			return Image.createImage("/" + name + ".png");
		} catch (IOException ioe) {
			return instance;
		}
	}

	public static byte[] loadResourceEntry(int index, String name) {
		return readResource((byte) index, name);
	}

	// The resource starts with an entry count byte and one unsigned short size
	// per entry, followed by the entries' data.
	public static byte[] readResource(byte index, String name) {
		byte[] tmp = null;
		int tmpOffset = 0;

		InputStream stream = instance.getClass().getResourceAsStream("/" + name);
		DataInputStream ds = new DataInputStream(stream);

		// Offsets become the running end of each entry, counted from the end of the header. Sizes
		// 5, 3, 7 give 5, 8, 15, so entry 1 starts at 5 and is 3 bytes long.
		int[] offsets = null;
		try {
			int count = (int) ds.readByte();
			offsets = new int[count];

			for (int i1 = 0; i1 < count; i1++) {
				offsets[i1] = ds.readUnsignedShort();
				int[] tmpOffsets = offsets;
				tmpOffsets[i1] = tmpOffsets[i1] + tmpOffset;
				tmpOffset = offsets[i1];
			}

			// An index at or past the count leaves tmp null, so the caller gets null.
			if (index < count) {
				int offset;
				int length;

				if (index == 0) {
					offset = (int) 0;
					length = (int) offsets[(int) 0];
				} else {
					offset = (int) offsets[index - 1];
					length = (int) (offsets[index] - offsets[index - 1]);
				}

				tmp = new byte[length];
				skipBytes(ds, offset);
				ds.readFully(tmp);
			}
		} catch (IOException er) {
			er.printStackTrace();
		} finally {
			try {
				ds.close();
			} catch (IOException er) {
				er.printStackTrace();
			}
		}

		return tmp;
	}

	private static void skipBytes(DataInputStream s1, int s2) {
		while (s2 > 0) {
			byte[] tmp = null;
			try {
				// Skips in chunks of at most 1024 bytes so no buffer grows beyond that.
				if (s2 > 1024) {
					tmp = new byte[1024];
					s1.readFully(tmp);
					s2 -= 1024;
				} else {
					tmp = new byte[s2];
					s1.readFully(tmp);
					s2 = 0;
				}
			} catch (IOException er) {
				s2 = 0;
			}
		}
	}

	/**
	 * Equals value & 0xFF, the byte read as unsigned: -1 gives 255.
	 */
	public static int normalizeByte(byte value) {
		return (value & 0xF0 | value & 0xF);
	}

	/**
	 * Ten slots. Slot i gets entry 0 = {0, i + 1}, entry 1 null, entry 2 = {0, 0} and entry 3 =
	 * {0}. This is the layout SaveStore reads and writes.
	 */
	private static void initSlots() {
		slotData = new byte[10][][];

		for (int i1 = 0; i1 < 10; i1++) {
			slotData[i1] = new byte[4][];
			slotData[i1][(byte) 0] = new byte[2];
			slotData[i1][(byte) 1] = null;
			slotData[i1][(byte) 2] = new byte[2];
			slotData[i1][(byte) 3] = new byte[1];

			slotData[i1][(byte) 0][(byte) 0] = (byte) 0;
			slotData[i1][(byte) 0][(byte) 1] = (byte) (i1 + 1);
			slotData[i1][(byte) 2][(byte) 0] = (byte) 0;
			slotData[i1][(byte) 2][(byte) 1] = (byte) 0;
			slotData[i1][(byte) 3][(byte) 0] = (byte) 0;
		}
	}

	/**
	 * Returns 0 for null or for any non-digit character; an empty string also gives 0.
	 */
	private static int parseUid(String uidStr) {
		if (uidStr != null) {
			int result = 0;
			boolean parsed = true;

			for (int i = 0; parsed && i < uidStr.length(); i++) {
				if (uidStr.charAt(i) >= '0' && uidStr.charAt(i) <= '9')
					result = result * 10 + (uidStr.charAt(i) - '0');
				else
					parsed = false;
			}

			if (parsed)
				return result;
			else
				return 0;
		}

		return 0;
	}
}
