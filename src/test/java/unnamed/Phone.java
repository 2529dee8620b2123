package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

import ru.zennovia.r.GameMidlet;

/**
 * Test helper: runs the real MIDlet in MicroEmulator's headless host, one per JVM, and presses
 * keys on its canvas with the default device's codes.
 */
final class Phone {
	/** The default device's arrows and fire; UP and RIGHT are the codes the game takes as soft keys. */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	/** Digit keys: keypad 2, 4, 6 and 8 move, 5 selects. */
	static final int K0 = '0', K1 = '1', K2 = '2', K4 = '4', K5 = '5', K6 = '6', K8 = '8';

	static PuzzleGameCanvas screen;

	/** Starts the MIDlet and returns once the splash is painted. */
	static PuzzleGameCanvas start() throws Exception {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "ru.zennovia.r.GameMidlet" });
		long end = System.currentTimeMillis() + 10000;
		while (GameMidlet.instance == null || GameMidlet.instance.gameScreen == null) {
			if (System.currentTimeMillis() > end) fail("the MIDlet did not start");
			Thread.sleep(10);
		}
		screen = GameMidlet.instance.gameScreen;
		waitState(1, 5000);
		return screen;
	}

	/** Starts the MIDlet and skips the splash with a key, which opens the menu at once. */
	static PuzzleGameCanvas menu() throws Exception {
		start();
		press(FIRE);
		assertEquals(10, screen.state);
		return screen;
	}

	/** Presses and releases a key once the screen takes keys again. */
	static void press(int... keys) throws Exception {
		for (int key : keys) {
			hold(key);
			screen.keyReleased(key);
		}
	}

	static void hold(int key) throws Exception {
		long end = System.currentTimeMillis() + 2000;
		while ((Boolean) get("busy") && System.currentTimeMillis() < end) Thread.sleep(10);
		screen.keyPressed(key);
	}

	interface Check {
		boolean ok() throws Exception;
	}

	static void waitFor(Check check, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) fail("timed out in state " + screen.state);
			Thread.sleep(10);
		}
	}

	static void waitState(int state, long millis) throws Exception {
		waitFor(() -> screen.state == state, millis);
	}

	/** The board: per cell its type, highlight, age, cleared flag, hits left, link and bonus flag. */
	static short[][] cells() throws Exception {
		return (short[][]) get("cellState");
	}

	/** Keypad key of a cell: 1 for the top left one, 9 for the bottom right one. */
	static int cellKey(int cell) {
		return '1' + cell;
	}

	/** Plays as a person would, hitting every uncleared target, until done holds. */
	static void hitTargetsUntil(Check done, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!done.ok()) {
			if (System.currentTimeMillis() > end) fail("timed out in state " + screen.state);
			short[][] cells = cells();
			for (int i = 0; i < 9; i++) {
				if (cells[i][0] > 0 && cells[i][3] == 0 && cells[i][6] == 0) {
					screen.keyPressed(cellKey(i));
					break;
				}
			}
			Thread.sleep(60);
		}
	}

	/** A hall-of-fame slot's score, stored high byte first. */
	static int slotScore(byte[][] slot) {
		return (slot[2][0] & 255) * 256 + (slot[2][1] & 255);
	}

	/** Reads a field of the canvas, private ones included. */
	static Object get(String name) throws Exception {
		return get(screen, name);
	}

	static int num(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	static Object get(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
