/*
 * Reads bitmap fonts stored as resource pairs fontinN.prop and fontinN.png. The constructor probes
 * N = 0, 1, 2 and so on until a .prop is missing or fails to read, collecting each header's third
 * byte into sizeList. load(N) then reads one font fully: the header gives line height and table
 * dimensions, the remaining bytes fill glyphTable, and the PNG becomes glyphImage.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class FontLoader {

	public InputStream resourceStream;
	public int cols;
	public int rows;
	public Image glyphImage;
	public int lineHeight;
	public int[][] glyphTable;
	/**
	 * One entry per font the constructor found, in index order; null if fontin0.prop is missing.
	 */
	public int[] sizeList;
	private byte[] buffer;
	private int streamSize;

	public FontLoader() {
		boolean keepLoading = true;
		int fontIndex = 0;

		while (keepLoading) {
			resourceStream = getClass().getResourceAsStream("/fontin" + fontIndex + ".prop");
			buffer = new byte[3];

			if (resourceStream == null) {
				keepLoading = false;
			} else {
				try {
					streamSize = resourceStream.available();
					new DataInputStream(resourceStream).readFully(buffer);
					resourceStream.close();
				} catch (IOException e) {
					resourceStream = null;
					keepLoading = false;
				}
			}

			if (resourceStream != null) {
				sizeList = appendInt(normalizeByte(buffer[2]), sizeList);
			}

			if (keepLoading) fontIndex = fontIndex + 1;
		}
	}

	public final void load(int index) {
		resourceStream = getClass().getResourceAsStream("/fontin" + index + ".prop");
		streamSize = -1;

		// Count the bytes of the resource by reading it to the end.
		int current = 0;
		// streamSize starts at -1 and rises once per read, including the final -1, so it ends at
		// the byte count: a 2-byte resource gives 2. It stays -1 when the resource is missing.
		while (resourceStream != null && current >= 0) {
			try {
				current = resourceStream.read();
				streamSize = streamSize + 1;
				if (current < 0) resourceStream.close();
			} catch (IOException e) {

			}
		}

		// Opened again because the counting pass consumed and closed the first stream.
		resourceStream = getClass().getResourceAsStream("/fontin" + index + ".prop");
		buffer = new byte[5];
		if (resourceStream == null) {
			System.out.println("Resource not found");
		} else {
			try {
				new DataInputStream(resourceStream).readFully(buffer);
			} catch (IOException e) {
				resourceStream = null;
			}
		}

		if (resourceStream != null) {
			// The header is 5 bytes: byte 2 is the line height, byte 3 the rows and byte 4 the
			// cols.
			lineHeight = normalizeByte(buffer[2]);
			rows = normalizeByte(buffer[3]);
			cols = normalizeByte(buffer[4]);

			buffer = new byte[streamSize - 5];
			glyphTable = new int[rows][cols];

			try {
				new DataInputStream(resourceStream).readFully(buffer);
				resourceStream.close();
			} catch (IOException e) {
				resourceStream = null;
			}
		}

		if (resourceStream != null) {
			// Each 3-byte record fills columns 0 to 2 of row i, so the record count must not
			// exceed rows and cols must be at least 3.
			for (int i = 0; i < buffer.length / 3; i++) {
				glyphTable[i][0] = normalizeByte(buffer[i * 3]);
				glyphTable[i][1] = normalizeByte(buffer[i * 3 + 1]);
				glyphTable[i][2] = normalizeByte(buffer[i * 3 + 2]);
			}
		}

		// glyphImage keeps its previous value if the PNG cannot be read.
		try {
			glyphImage = Image.createImage("/fontin" + index + ".png");
		} catch (IOException e) {
		}

		buffer = null;
	}

	private static int normalizeByte(byte value) {
		return value & 0xFF;
	}

	/**
	 * Returns a new array one longer with value at the end; a null array gives a one-element
	 * array.
	 */
	private static int[] appendInt(int value, int[] values) {
		int[] array = null;
		int index = 0;

		if (values == null) {
			array = new int[1];
		} else {
			array = new int[values.length + 1];

			for (int i = 0; i < values.length; i++) {
				array[i] = values[i];
			}

			index = values.length;
		}

		array[index] = value;

		return array;
	}
}
