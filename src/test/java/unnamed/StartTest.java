/*
 * Starts the MIDlet and checks that the splash, state 1, turns into the menu, state 10, on its
 * first item after more than 2.5 s with no key pressed.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartTest {
	@Test
	void splashThenMenuOnItsOwn() throws Exception {
		PuzzleGameCanvas screen = Phone.start();
		long shown = System.currentTimeMillis();
		assertEquals(1, (int) screen.state);
		Phone.waitState(10, 5000);
		assertTrue(System.currentTimeMillis() - shown > 2500, "the splash stays about 3 s");
		assertEquals(0, Phone.num("menuIndex"));
	}
}
