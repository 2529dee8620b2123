/*
 * Tests the lower layers directly on a MIDlet started once for the class: SaveStore's score table
 * and per-setting records, and how mapKeyCode folds key codes into numbers that keyMatches
 * compares. It also tests the size-prefixed text resources behind GameMidlet.readResource,
 * BitmapTextPainter's wrapping and scrolling figures, and that loading a missing font does not
 * throw.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.zennovia.r.GameMidlet;

/** The rules under the jobs: the record store layout, the key codes and the text resources. */
class StoreTest {
	@BeforeAll
	static void start() throws Exception {
		Phone.start();
	}

	@Test
	void tenEntriesWithTenLetterNamesAreSavedAndReadBack() {
		byte[][][] slots = new byte[10][][];
		for (int i = 0; i < 10; i++) {
			byte[] name = new byte[10];
			Arrays.fill(name, (byte) (32 + i));
			// Each slot holds its position plus one, a ten-glyph name, a score with the high byte
			// first (slot 0 holds 9 * 256 + 200 = 2504) and a one-byte field. Reading must return
			// exactly what was written.
			slots[i] = new byte[][] { { 0, (byte) (i + 1) }, name, { (byte) (9 - i), (byte) 200 }, { 1 } };
		}
		SaveStore store = new SaveStore();
		store.writeSlots(slots);
		assertTrue(Arrays.deepEquals(slots, store.readSlots(GameMidlet.slotData)));
	}

	@Test
	void eachRecordTypeKeepsOneRecordAndMissingOnesGiveTheDefault() throws Exception {
		SaveStore store = new SaveStore();
		// Counts the records first, because earlier tests in this JVM may have written some.
		int records = store.recordStore.getNumRecords();
		// No sound record exists yet, so the read returns the given default, 7.
		assertEquals(7, store.readSound((byte) 7));
		store.writeSound((byte) 0);
		store.writeSound((byte) 1);
		store.writeDifficulty((byte) 2);
		// Two sound writes and one difficulty write add only two records, so the second sound
		// write replaces the first.
		assertEquals(records + 2, store.recordStore.getNumRecords());
		assertEquals(1, store.readSound((byte) 7));
		assertEquals(2, store.readDifficulty((byte) 7));
		assertEquals(7, store.readNameLength((byte) 7));
	}

	@Test
	void keyCodesCarryTheirSoftKeyDirectionAndDigitParts() {
		PuzzleGameCanvas screen = Phone.screen;
		// Key code 1 maps like -1. FIRE and the digit '5' both carry the 10000 part, which
		// keyMatches finds in 10015 and in RIGHT's 12000.
		assertEquals(11000, screen.mapKeyCode(-1));
		assertEquals(11000, screen.mapKeyCode(1));
		assertEquals(12000, screen.mapKeyCode(-4));
		assertEquals(10000, screen.mapKeyCode(-5));
		assertEquals(200, screen.mapKeyCode(-2));
		assertEquals(300, screen.mapKeyCode(-3));
		assertEquals(10015, screen.mapKeyCode('5'));
		assertEquals(1011, screen.mapKeyCode('1'));
		assertEquals(218, screen.mapKeyCode('8'));
		assertTrue(GameCanvas.keyMatches(10015, 10000));
		assertTrue(GameCanvas.keyMatches(12000, 10000));
		assertTrue(GameCanvas.keyMatches(1011, 1000));
		assertFalse(GameCanvas.keyMatches(2013, 1000));
		assertTrue(GameCanvas.keyMatches(112, 100));
		assertFalse(GameCanvas.keyMatches(218, 100));
		assertTrue(GameCanvas.keyMatches(1019, 19));
		assertFalse(GameCanvas.keyMatches(5, 5));
	}

	@Test
	void textEntriesFollowTheirSizesAndEveryPageTheLevelsNameIsThere() throws Exception {
		// Each resource begins with an entry count, then a two-byte, high-first size for each
		// entry, then the entries back to back. Each entry must match readResource, the sizes must
		// add up to the file's length, and index count reads as null.
		for (String name : new String[] { "d", "s", "h" }) {
			byte[] raw = read(name);
			int count = raw[0];
			int at = 1 + 2 * count;
			for (int i = 0; i < count; i++) {
				int size = (raw[1 + 2 * i] & 255) << 8 | raw[2 + 2 * i] & 255;
				assertArrayEquals(Arrays.copyOfRange(raw, at, at + size), GameMidlet.readResource((byte) i, name));
				at += size;
			}
			assertEquals(raw.length, at);
			assertNull(GameMidlet.readResource((byte) count, name));
		}
		// "d" holds 85 entries and "s" holds 20.
		assertEquals(85, read("d")[0]);
		assertEquals(20, read("s")[0]);
	}

	@Test
	void textLinesKeepToTheirWidthAndAScrolledPageEndsAtItsLastCharacter() {
		BitmapTextPainter textPainter = GameMidlet.instance.textPainter;
		Image target = Image.createImage(100, 60);
		// "AB " takes 16 of 20 px, so the last "AB" goes to a second line.
		textPainter.drawTextWrapped("AB AB", target, 0, 0, (byte) 0, 0, 20);
		// lineCount and lastLineWidth are static and hold the figures from the last drawing call.
		assertEquals(2, BitmapTextPainter.lineCount);
		assertEquals(12, BitmapTextPainter.lastLineWidth);
		// "A", a line break, "A", scrolled one line: the last line is the end of the text.
		textPainter.drawBytesScrolled(new byte[] { 32, (byte) 210, 32 }, target, 0, 0, (byte) 1, 0, 0, 0);
		assertEquals(100, BitmapTextPainter.progressPercent);
		assertEquals(1, BitmapTextPainter.remainingChars);
	}

	@Test
	void aMissingFontIsReportedNotThrown() {
		// Font 1 has no resource here, and the loader must handle the failure itself instead of
		// throwing.
		assertDoesNotThrow(() -> new FontLoader().load(1));
	}

	/**
	 * Reads the raw bytes through GameMidlet's class, the same classpath that readResource is
	 * compared against.
	 */
	static byte[] read(String name) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = GameMidlet.class.getResourceAsStream("/" + name)) {
			for (int b; (b = in.read()) >= 0;) out.write(b);
		}
		return out.toByteArray();
	}
}
