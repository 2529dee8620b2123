package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.K0;
import static unnamed.Phone.K2;
import static unnamed.Phone.K8;
import static unnamed.Phone.cellKey;
import static unnamed.Phone.cells;
import static unnamed.Phone.num;
import static unnamed.Phone.press;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;

import ru.zennovia.r.GameMidlet;

/** One game from the menu: level 1, level 2 with the pause panel, then game over. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GameTest {
	static PuzzleGameCanvas screen;

	@BeforeAll
	static void start() throws Exception {
		screen = Phone.menu();
	}

	static int health() throws Exception {
		return num("health");
	}

	/** Waits for a target to show on an empty board and returns its cell. */
	static int waitForTarget() throws Exception {
		int[] found = { -1 };
		Phone.waitFor(() -> {
			short[][] cells = cells();
			for (int i = 0; i < 9; i++) {
				if (cells[i][0] > 0 && cells[i][2] >= 3) found[0] = i;
			}
			return found[0] >= 0;
		}, 10000);
		return found[0];
	}

	@Test
	@Order(1)
	void newGameLeadsThroughTheIntroPagesToPlay() throws Exception {
		press(FIRE);
		assertEquals(14, (int) screen.state);
		assertEquals(0, num("level"));
		press(FIRE);
		assertEquals(16, (int) screen.state);
		// The first page is longer than its panel: down and up scroll it.
		press(K8);
		assertEquals(1, num("sliderValue"));
		press(K2);
		assertEquals(0, num("sliderValue"));
		assertEquals(0, num("storyPage"));
		press(FIRE);
		assertEquals(1, num("storyPage"));
		press(FIRE, FIRE);
		assertEquals(22, (int) screen.state);
		press(FIRE);
		Phone.waitState(25, 2000);
	}

	@Test
	@Order(2)
	void playScoresHitsChargesMissesAndEndsTheLevel() throws Exception {
		int miss = new int[] { 5, 7, 10 }[GameMidlet.difficulty];
		int cell = waitForTarget();
		press(cellKey(cell));
		Phone.waitFor(() -> cells()[cell][3] == 1, 1000);
		assertEquals(5, num("score"));
		assertEquals(200, health());
		// Level 1 holds one target at first, so every other cell is empty.
		press(cellKey((cell + 1) % 9));
		Phone.waitFor(() -> health() == 200 - miss, 1000);
		// A cleared target leaves for free; one left alone costs its health when it expires.
		Phone.waitFor(() -> cells()[cell][0] == 0, 5000);
		int missed = waitForTarget();
		Phone.waitFor(() -> cells()[missed][0] == 0, 9000);
		assertEquals(200 - miss - 10, health());

		Phone.hitTargetsUntil(() -> screen.state == 31, 90000);
		press(FIRE, FIRE, FIRE);
		assertEquals(14, (int) screen.state);
		assertEquals(1, num("level"));
	}

	@Test
	@Order(3)
	void pauseHoldsTheTimeAndOffersResumeOrGiveUp() throws Exception {
		press(FIRE, FIRE, FIRE, FIRE, FIRE);
		Phone.waitState(25, 2000);
		Phone.hitTargetsUntil(() -> num("progress") >= 2, 5000);
		press(K0);
		assertTrue(screen.padActive);
		assertEquals(1, num("panelPage"));
		int progress = num("progress");
		Thread.sleep(1500);
		assertEquals(progress, num("progress"));
		press(K8);
		assertEquals(0, num("panelPage"));
		press(K2, FIRE);
		assertFalse(screen.padActive);

		// The host pausing the MIDlet opens the panel too.
		MIDletBridge.getMIDletAccess(GameMidlet.instance).pauseApp();
		assertTrue(screen.padActive);
		press(FIRE);
		// Give up once the time is out, while targets are still on the board.
		Phone.hitTargetsUntil(() -> num("progress") >= 90, 80000);
		Phone.waitFor(() -> !(Boolean) Phone.get("timerRunning"), 10000);
		assertEquals(25, (int) screen.state);
		press(K0, K8, FIRE);
		Phone.waitState(36, 2000);
	}

	@Test
	@Order(4)
	void gameOverShowsTheClosingPagesThenTheHallOfFameOrTheMenu() throws Exception {
		press(FIRE, FIRE, FIRE);
		assertEquals(70, (int) screen.state);
		assertEquals(num("score"), Phone.slotScore(GameMidlet.slotData[0]));
		screen.keyPressed(FIRE);
		assertEquals(70, (int) screen.state);
		press(FIRE);
		assertEquals(10, (int) screen.state);

		// A new game starts at level 1 even after the last one was given up past its time.
		press(FIRE, FIRE, FIRE, FIRE, FIRE, FIRE);
		Phone.waitState(25, 2000);
		Thread.sleep(500);
		assertEquals(25, (int) screen.state);
		assertEquals(0, num("level"));
		// Misses alone take health below 0; a score of 0 does not place.
		while (screen.state == 25) {
			short[][] cells = cells();
			for (int i = 0; i < 9; i++) {
				if (cells[i][0] == 0) {
					screen.keyPressed(cellKey(i));
					break;
				}
			}
			Thread.sleep(50);
		}
		assertTrue(health() < 0);
		Phone.waitState(36, 2000);
		press(FIRE, FIRE, FIRE);
		assertEquals(10, (int) screen.state);
		assertEquals(0, GameMidlet.slotData[1][2][1]);
	}
}
