/*
 * Full-screen canvas base that tracks the screen size and turns device key codes into composite
 * decimal codes. mapKeyCode packs up to three facts into one int, and keyMatches tests one of
 * them, chosen by the magnitude of the pattern.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas {
	public int screenWidth;
	public int screenHeight;
	/**
	 * Soft keys are compared by absolute value, so -1 and 1 both map to the left soft key.
	 */
	public static int leftSoftKey = -1;
	public static int rightSoftKey = -4;

	public boolean sizeAware = false;

	public GameCanvas() {
		setFullScreenMode(true);
		screenHeight = getHeight();
		screenWidth = getWidth();
	}

	public void paint(Graphics g) {
	}

	public void onReady() {
	}

	public void sizeChanged(int w, int h) {
		screenWidth = w;
		screenHeight = h;
		// Subclasses get onReady on a resize only after setting sizeAware.
		if (sizeAware) onReady();
	}

	// Mapped codes are built from decimal parts (soft key/fire, direction,
	// digit key) so that keyMatches can test each part separately.
	public final int mapKeyCode(int keyCode) {
		int result = 0;

		if (Math.abs(keyCode) == Math.abs(leftSoftKey)) {
			result = 11000;
		} else if (Math.abs(keyCode) == Math.abs(rightSoftKey)) {
			result = 12000;
		} else {
			// Example: KEY_NUM2 gives 112, which keyMatches reads as UP with pattern 100 and as
			// digit 2 with pattern 12; KEY_NUM5 gives 10015, matching FIRE and pattern 15.
			if (keyCode == KEY_NUM0) {
				result = 10;
			} else if (keyCode == KEY_NUM1) {
				result = 1011;
			} else if (keyCode == KEY_NUM2) {
				result = 112;
			} else if (keyCode == KEY_NUM3) {
				result = 2013;
			} else if (keyCode == KEY_NUM4) {
				result = 314;
			} else if (keyCode == KEY_NUM5) {
				result = 10015;
			} else if (keyCode == KEY_NUM6) {
				result = 416;
			} else if (keyCode == KEY_NUM7) {
				result = 17;
			} else if (keyCode == KEY_NUM8) {
				result = 218;
			} else if (keyCode == KEY_NUM9) {
				result = 19;
			} else {

				int mapResult = getGameAction(keyCode);

				if (mapResult == UP) {
					result = 100;
				} else if (mapResult == FIRE) {
					result = 10000;
				} else if (mapResult == RIGHT) {
					result = 400;
				} else if (mapResult == LEFT) {
					result = 300;
				} else if (mapResult == DOWN) {
					result = 200;
				} else {
					// Other game actions pass through unchanged.
					result = mapResult;
				}
			}
		}
		return result;
	}

	// Compares the part of key selected by the magnitude of pattern.
	public static boolean keyMatches(int key, int pattern) {
		boolean result = false;

		// The top part compares only key / 10000, so 10000, 11000 and 12000 all match one another;
		// patterns below 10 never match.
		if (pattern >= 10000) {
			result = key / 10000 == pattern / 10000;
		} else if (pattern >= 1000) {
			result = key / 1000 % 10 == pattern / 1000;
		} else if (pattern >= 100) {
			result = key / 100 % 10 == pattern / 100;
		} else if (pattern >= 10) {
			result = key % 100 == pattern;
		}

		return result;
	}
}
