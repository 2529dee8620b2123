/*
 * Drives the real MIDlet with Phone's key presses, in a fixed order where each test starts on the
 * screen and menu row the one before it left. It covers the main menu, the options rows for sound,
 * difficulty and name, the hall of fame, help and exit, then a restart that must read the saves
 * back. Screen state and indices come from the canvas by reflection, and settings and saves come
 * from GameMidlet's static fields and its store. The MIDlet is started once for the whole class,
 * so running a test alone or in another order breaks the state it expects.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.K1;
import static unnamed.Phone.K2;
import static unnamed.Phone.K4;
import static unnamed.Phone.K6;
import static unnamed.Phone.K8;
import static unnamed.Phone.num;
import static unnamed.Phone.press;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;

import ru.zennovia.r.GameMidlet;

/** The menus, options, name, hall of fame and help, then exit and the saves read back on a new start. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MenuTest {
	/**
	 * Shared by every test, because the same MIDlet instance runs through all of them.
	 */
	static PuzzleGameCanvas screen;

	@BeforeAll
	static void start() throws Exception {
		screen = Phone.menu();
	}

	static int state() {
		return screen.state;
	}

	@Test
	@Order(1)
	void mainMenuWrapsAndOpensItsItems() throws Exception {
		// Five DOWN presses from index 0 give 1, 2, 3, 4 and then wrap to 0, which shows the menu
		// has five items.
		for (int i = 1; i <= 5; i++) {
			press(DOWN);
			assertEquals(i % 5, num("menuIndex"));
		}
		// Up from the first item wraps round to the last one, 4.
		press(K2);
		assertEquals(4, num("menuIndex"));
		// From 4, the first K8 wraps to 0 and the second moves to 1, whose FIRE opens the options,
		// state 100.
		press(K8, K8, FIRE);
		assertEquals(100, state());
		// In the options, K2 wraps from row 0 to row 3, and FIRE there returns to the menu, which
		// still stands on item 1.
		press(K2, FIRE);
		assertEquals(10, state());
		// Item 2 opens the hall of fame, state 70.
		press(K8, FIRE);
		assertEquals(70, state());
		// Any key leaves the hall of fame, then item 3 opens help, state 90.
		press(FIRE, K8, FIRE);
		assertEquals(90, state());
		// FIRE leaves help, and two up moves go from 3 back to 1, the row the next test expects.
		press(FIRE, K2, K2);
		assertEquals(10, state());
		assertEquals(1, num("menuIndex"));
	}

	@Test
	@Order(2)
	void optionsWrapOverFourRowsAndBackReturns() throws Exception {
		// The menu is still on item 1, so FIRE opens the options.
		press(FIRE);
		assertEquals(100, state());
		// Four down moves from row 0 come back to 0, which shows there are four option rows.
		for (int i = 1; i <= 4; i++) {
			press(K8);
			assertEquals(i % 4, num("optionIndex"));
		}
		// Row 3 is reached by wrapping upward, and FIRE there is the back action.
		press(K2);
		assertEquals(3, num("optionIndex"));
		press(FIRE);
		assertEquals(10, state());
	}

	@Test
	@Order(3)
	void soundTogglesAndIsSaved() throws Exception {
		// The options open on row 0, and a second FIRE edits the sound setting, state 101, which
		// starts at its default of 1.
		press(FIRE, FIRE);
		assertEquals(101, state());
		assertEquals(1, GameMidlet.soundSetting);
		press(K8);
		assertEquals(0, GameMidlet.soundSetting);
		// Both K8 and K2 flip the value between 0 and 1, so the sequence is 1, 0, 1, then K2 makes
		// it 0.
		press(K8);
		assertEquals(1, GameMidlet.soundSetting);
		press(K2, FIRE);
		assertEquals(100, state());
		// The argument 9 is what the store returns when no record exists, so reading 0 proves FIRE
		// wrote the value. The final test relies on this saved 0.
		assertEquals(0, GameMidlet.store.readSound((byte) 9));
	}

	@Test
	@Order(4)
	void difficultyCyclesAndIsSaved() throws Exception {
		// The options come back on row 0, so K8 selects row 1, difficulty, state 104. The value
		// starts at its default of 1.
		press(K8, FIRE);
		assertEquals(104, state());
		assertEquals(1, GameMidlet.difficulty);
		press(K8);
		assertEquals(2, GameMidlet.difficulty);
		// Down cycles 1, 2, 0, and up steps back to 2, the value saved and later read back on
		// restart.
		press(K8);
		assertEquals(0, GameMidlet.difficulty);
		press(K2, FIRE);
		assertEquals(100, state());
		assertEquals(2, GameMidlet.store.readDifficulty((byte) 9));
	}

	@Test
	@Order(5)
	void nameTakesGlyphsUpToTenDeletesAndIsSaved() throws Exception {
		// Row 2 is the name editor, state 107, and the default name has two glyphs.
		press(K8, FIRE);
		assertEquals(107, state());
		assertEquals(2, GameMidlet.nameLength);
		// Each FIRE appends the glyph under the cursor, so the name grows from two to four glyphs.
		press(FIRE, K8, K6, FIRE);
		assertArrayEquals(new byte[] { 45, 38, 15, 33 }, GameMidlet.playerName);
		// Row 3 has seven cells: moves clamp or wrap into them, and its last one deletes.
		press(K8, K8, K6, K6, K6, K6, K6, K6);
		// Six right moves run past the seventh cell and wrap to column 0, and left from there
		// wraps to column 6, the delete cell.
		assertEquals(0, num("selectedCol"));
		press(K4);
		assertEquals(6, num("selectedCol"));
		// Delete drops the last glyph, so four glyphs become three.
		press(FIRE);
		assertArrayEquals(new byte[] { 45, 38, 15 }, GameMidlet.playerName);
		press(K4);
		// Three glyphs plus eight more would make 11, but the length stops at 10, so the last FIRE
		// adds nothing.
		for (int i = 0; i < 8; i++) press(FIRE);
		assertEquals(10, GameMidlet.nameLength);
		assertArrayEquals(new byte[] { 45, 38, 15, 57, 57, 57, 57, 57, 57, 57 }, GameMidlet.playerName);
		// K1 leaves the editor and saves the name. The defaults passed to the reads cannot hide a
		// missing save, since a length of 10 must come from the record.
		press(K1);
		assertEquals(100, state());
		assertEquals(10, GameMidlet.store.readNameLength((byte) 0));
		assertArrayEquals(GameMidlet.playerName, GameMidlet.store.readName(null));
		// The options are still on row 2, so K8 reaches row 3, back.
		press(K8, FIRE);
		assertEquals(10, state());
	}

	@Test
	@Order(6)
	void hallOfFameShowsFromTheMenuAndAnyKeyReturns() throws Exception {
		// The menu is still on item 1, so K8 reaches item 2, the hall of fame, and K1 shows that a
		// key other than FIRE also returns.
		press(K8, FIRE);
		assertEquals(70, state());
		press(K1);
		assertEquals(10, state());
	}

	@Test
	@Order(7)
	void newScoresGoAboveTheFirstLowerOneAndTheTableIsSaved() throws Exception {
		// insertHighScore is private and static, so it is reached by reflection and invoked with a
		// null receiver.
		Method insert = PuzzleGameCanvas.class.getDeclaredMethod("insertHighScore", int.class);
		insert.setAccessible(true);
		byte[] name = GameMidlet.playerName;
		insert.invoke(null, 300);
		insert.invoke(null, 100);
		GameMidlet.nameLength = 0;
		// With nameLength 0, the entry is stored without a name. That is why slot 3 ends up with a
		// null name while slot 2 keeps the earlier named 100.
		insert.invoke(null, 100);
		insert.invoke(null, 200);
		GameMidlet.nameLength = 10;
		byte[][][] slots = GameMidlet.slotData;
		// 200 goes above the first lower score, 100, and the second 100 goes below the equal one
		// already there. The fifth slot still holds the empty score 0.
		assertEquals(Arrays.asList(300, 200, 100, 100, 0), Arrays.asList(Phone.slotScore(slots[0]), Phone.slotScore(slots[1]),
				Phone.slotScore(slots[2]), Phone.slotScore(slots[3]), Phone.slotScore(slots[4])));
		assertArrayEquals(name, slots[2][1]);
		assertNull(slots[3][1]);
		// A score of 0 beats no slot, so it is refused.
		assertFalse((Boolean) insert.invoke(null, 0));
		for (int i = 0; i < 6; i++) insert.invoke(null, 50);
		// Six 50s fill slots 4 to 9. Then 60 goes above the first 50 at slot 4 and pushes the last
		// 50 off, leaving slot 9 with 50 and its first field set to 10, its position plus one.
		assertTrue((Boolean) insert.invoke(null, 60));
		assertEquals(60, Phone.slotScore(slots[4]));
		assertEquals(50, Phone.slotScore(slots[9]));
		assertEquals(10, slots[9][0][1]);
		// The store's copy equals the table in memory, which shows each insert saves the table.
		assertTrue(Arrays.deepEquals(slots, GameMidlet.store.readSlots(slots)));
	}

	@Test
	@Order(8)
	void helpScrollsWhileHeldAndSelectReturns() throws Exception {
		// The menu is still on item 2, so K8 reaches help.
		press(K8, FIRE);
		assertEquals(90, state());
		// Holding K8 without releasing it keeps the text scrolling until scrollEnabled goes false
		// at the end, and after that the offset stays put.
		Phone.hold(K8);
		Phone.waitFor(() -> !(Boolean) Phone.get("scrollEnabled"), 5000);
		int end = num("scrollOffset");
		Thread.sleep(200);
		assertEquals(end, num("scrollOffset"));
		screen.keyReleased(K8);
		// A short hold of K2 scrolls partway back, and releasing it stops the scroll, so the
		// offset lies between 0 and the end and then stays there.
		Phone.hold(K2);
		Thread.sleep(100);
		screen.keyReleased(K2);
		int back = num("scrollOffset");
		assertTrue(back > 0 && back < end);
		Thread.sleep(200);
		assertEquals(back, num("scrollOffset"));
		press(FIRE);
		assertEquals(10, state());
	}

	@Test
	@Order(9)
	void exitDestroysTheMidlet() throws Exception {
		// Item 4 exits: the MIDlet clears its instance and the emulator returns to its launcher.
		press(K8, FIRE);
		assertNull(GameMidlet.instance);
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}

	@Test
	@Order(10)
	void savesAreReadBackOnTheNextStart() throws Exception {
		// Keeps what the earlier tests saved (sound 0, difficulty 2, a ten-glyph name and the
		// score table) to compare against after the restart.
		byte[] name = GameMidlet.playerName;
		byte[][][] slots = GameMidlet.slotData;
		// As on a fresh JVM: the built-in defaults, then the host starts the game again.
		GameMidlet.soundSetting = 1;
		GameMidlet.difficulty = 1;
		GameMidlet.nameLength = 2;
		GameMidlet.playerName = new byte[] { 45, 38 };
		GameMidlet.slotData = null;
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		Phone.waitFor(() -> GameMidlet.instance != null && GameMidlet.instance.gameScreen != null, 5000);
		// Every value differs from the default set just above, so a match can only come from the
		// record store.
		assertEquals(0, GameMidlet.soundSetting);
		assertEquals(2, GameMidlet.difficulty);
		assertEquals(10, GameMidlet.nameLength);
		assertArrayEquals(name, GameMidlet.playerName);
		assertTrue(Arrays.deepEquals(slots, GameMidlet.slotData));
	}
}
