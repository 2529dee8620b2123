/*
 * Follows the MIDI player's state through one game after changing the sound setting. It is not
 * started in the menu, is started during play, falls back to prefetched on the pause panel and at
 * the level's end, and starts again in level 2. At game over it is closed and its field cleared.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.K0;
import static unnamed.Phone.K2;
import static unnamed.Phone.K8;
import static unnamed.Phone.press;

import javax.microedition.media.Player;

import org.junit.jupiter.api.Test;

/** With sound on, the music follows play. The emulator here has no sound device, so it is silent. */
class MusicTest {
	@Test
	void musicLoopsInPlayStopsOnPauseAndLevelEndAndIsReleasedAtGameOver() throws Exception {
		PuzzleGameCanvas screen = Phone.menu();
		// Opens the options, flips sound from 1 to 0 and confirms, leaves through the back row,
		// then moves the menu to item 0, which FIRE starts.
		press(K8, FIRE, FIRE, K8, FIRE, K2, FIRE, K2);
		assertEquals(0, ru.zennovia.r.GameMidlet.soundSetting);
		press(FIRE);
		MidiPlayer music = (MidiPlayer) Phone.get("soundPlayer");
		Player player = (Player) Phone.get(music, "player");
		assertNotEquals(Player.STARTED, player.getState());

		// Five FIREs page through the intro to play, state 25.
		press(FIRE, FIRE, FIRE, FIRE, FIRE);
		Phone.waitState(25, 2000);
		assertEquals(Player.STARTED, player.getState());
		press(K0);
		assertEquals(Player.PREFETCHED, player.getState());
		press(FIRE);
		assertEquals(Player.STARTED, player.getState());

		Phone.hitTargetsUntil(() -> screen.state == 31, 90000);
		assertEquals(Player.PREFETCHED, player.getState());
		// Eight FIREs lead from the level-end screen through level 2's pages back into play.
		press(FIRE, FIRE, FIRE, FIRE, FIRE, FIRE, FIRE, FIRE);
		Phone.waitState(25, 2000);
		assertEquals(Player.STARTED, player.getState());

		// K0 opens the pause panel, K8 moves to give up, and FIRE confirms, which leads to state
		// 36.
		press(K0, K8, FIRE);
		Phone.waitState(36, 2000);
		assertNull(Phone.get(music, "player"));
		assertEquals(Player.CLOSED, player.getState());
	}
}
