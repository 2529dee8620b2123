/*
 * Starts the application once: it loads settings, the player name and ten save slots from
 * SaveStore into static fields, loads font 0 and shows the puzzle canvas. Other code reaches the
 * running instance and these settings through the statics. readResource serves packed resource
 * files by turning their size table into running end offsets, skipping to the requested entry and
 * reading it whole. It loads through instance, so startApp must have run first.
 */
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

	/**
	 * Set by startApp and cleared by the constructor and shutdown; a non-null value marks the
	 * setup as done, so a later startApp after a pause does nothing.
	 */
	public static GameMidlet instance = null;
	public static byte[] playerName = { 45, 38 };
	public static byte soundSetting = 1;
	public static byte difficulty = 1;
	public static byte nameLength = 2;
	public static byte[][][] slotData;
	public static SaveStore store;

	public GameMidlet() {
		instance = null;
	}

	/**
	 * Only state 25 of the canvas reacts to a pause, by calling setPadActive(true); any other
	 * state, or no canvas yet, leaves everything as is.
	 */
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
			if (nameLength > 0) {
				playerName = store.readName(playerName);
			}
			// The slots must hold their defaults before readSlots, which serializes them as the
			// value to keep when no slot record is stored.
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
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	public static Image loadImage(String name) {
		try {
			return Image.createImage("/" + name + ".png");
		} catch (IOException ioe) {
			return null;
		}
	}

	public static byte[] loadResourceEntry(int index, String name) {
		return readResource((byte) index, name);
	}

	// The resource starts with an entry count byte and one unsigned short size
	// per entry, followed by the entries' data.
	public static byte[] readResource(byte index, String name) {
		byte[] entry = null;
		int end = 0;

		InputStream stream = instance.getClass().getResourceAsStream("/" + name);
		DataInputStream ds = new DataInputStream(stream);

		int[] offsets = null;
		try {
			int count = ds.readByte();
			offsets = new int[count];

			for (int i = 0; i < count; i++) {
				// Sizes become running end offsets: sizes 10, 20 and 5 give 10, 30 and 35, so
				// index 1 starts at 10 and is 20 bytes long.
				offsets[i] = ds.readUnsignedShort() + end;
				end = offsets[i];
			}

			// An index at or past the count leaves entry null, so the caller gets null.
			if (index < count) {
				int offset;
				int length;

				if (index == 0) {
					offset = 0;
					length = offsets[0];
				} else {
					offset = offsets[index - 1];
					length = offsets[index] - offsets[index - 1];
				}

				entry = new byte[length];
				// The stream is already past the size table, so skipping offset bytes lands on the
				// entry.
				skipBytes(ds, offset);
				ds.readFully(entry);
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

		return entry;
	}

	/**
	 * Reads at most 1024 bytes at a time with readFully; any IOException ends the skip early,
	 * leaving the stream where it stopped.
	 */
	private static void skipBytes(DataInputStream stream, int count) {
		while (count > 0) {
			byte[] chunk = null;
			try {
				if (count > 1024) {
					chunk = new byte[1024];
					stream.readFully(chunk);
					count -= 1024;
				} else {
					chunk = new byte[count];
					stream.readFully(chunk);
					count = 0;
				}
			} catch (IOException er) {
				count = 0;
			}
		}
	}

	/**
	 * The byte read as unsigned: -1 gives 255.
	 */
	public static int normalizeByte(byte value) {
		return value & 0xFF;
	}

	private static void initSlots() {
		slotData = new byte[10][][];

		for (int i = 0; i < 10; i++) {
			slotData[i] = new byte[4][];
			slotData[i][0] = new byte[2];
			slotData[i][1] = null;
			slotData[i][2] = new byte[2];
			slotData[i][3] = new byte[1];

			slotData[i][0][0] = 0;
			slotData[i][0][1] = (byte) (i + 1);
			slotData[i][2][0] = 0;
			slotData[i][2][1] = 0;
			slotData[i][3][0] = 0;
		}
	}

	/**
	 * Returns the decimal value of an all-digit string, or 0 for null, an empty string or any
	 * non-digit character such as a sign; long values wrap past int range.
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
