/*
 * Persists settings and save slots as typed records. Each read looks up the first record with a
 * matching type byte and returns its payload, or hands back the caller's default when none exists
 * or any exception occurs. Each write replaces that first record or adds one. The slots are
 * flattened into one record of ten variable-length entries, and readSlots builds fresh arrays from
 * it.
 */
package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Wraps one RecordStore named "rifleman". Every record begins with a type byte: 1 sound, 2
 * difficulty, 3 name length, 4 name, 5 slots.
 */
public final class SaveStore {
	/**
	 * Stays null if opening fails; every read then returns its default and every write does
	 * nothing, since the resulting exception is caught.
	 */
	public RecordStore recordStore;

	public SaveStore() {
		try {
			recordStore = RecordStore.openRecordStore("rifleman", true);
		} catch (RecordStoreException e) {
		}
	}

	// Each record holds a type byte followed by the stored data.
	private byte[] readRecord(final byte type, byte[] d) {
		// If several records share a type, only the first one enumerated is used; the caller gets
		// the bytes after position 0.
		byte[] result = d;
		try {
			RecordEnumeration records = recordStore.enumerateRecords(new RecordFilter() {
				public final boolean matches(byte[] record) {
					return record[0] == type;
				}

			}, null, false);

			if (records.numRecords() > 0) {
				byte[] data = records.nextRecord();
				result = new byte[data.length - 1];
				System.arraycopy(data, 1, result, 0, result.length);
			}
			records.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private byte readRecordByte(byte type, byte data) {
		byte[] bytes = new byte[1];
		bytes[0] = data;
		return readRecord(type, bytes)[0];
	}

	private void writeRecord(final byte type, byte[] data) {
		try {
			RecordEnumeration records = recordStore.enumerateRecords(new RecordFilter() {
				public final boolean matches(byte[] record) {
					return record[0] == type;
				}

			}, null, false);

			byte[] newData = new byte[data.length + 1];

			newData[0] = type;
			System.arraycopy(data, 0, newData, 1, data.length);

			if (records.numRecords() > 0) {
				// setRecord keeps the record id, so later reads find the same record.
				recordStore.setRecord(records.nextRecordId(), newData, 0, newData.length);
			} else {
				recordStore.addRecord(newData, 0, newData.length);
			}
			records.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void writeRecordByte(byte type, byte data) {
		byte[] bytes = new byte[1];
		bytes[0] = data;
		writeRecord(type, bytes);
	}

	public final byte readSound(byte data) {
		return readRecordByte((byte) 1, data);
	}

	public final byte readNameLength(byte data) {
		return readRecordByte((byte) 3, data);
	}

	public final byte[] readName(byte[] data) {
		return readRecord((byte) 4, data);
	}

	public final byte readDifficulty(byte data) {
		return readRecordByte((byte) 2, data);
	}

	public final byte[][][] readSlots(byte[][][] slots) {

		byte[] input;
		byte[] output;
		// Each slot takes 6 fixed bytes plus its data, so 60 covers ten slots without data; a slot
		// with 3 data bytes adds 3.
		int totalSize = 60;

		for (int i = 0; i < 10; i++) {
			totalSize += slots[i][1] != null ? slots[i][1].length : 0;
		}

		input = new byte[totalSize];


		int counter1 = 0;

		// The current slots are serialized first so it becomes the default readRecord returns when
		// no slot record exists.
		for (int j = 0; j < 10; j++) {
			input[counter1] = slots[j][0][0];
			input[counter1 + 1] = slots[j][0][1];
			// The length sits in one signed byte, and readSlots only reads data when that byte is
			// above 0, so data lengths must stay within 1 to 127 to round-trip.
			input[counter1 + 2] = (byte) (slots[j][1] != null ? slots[j][1].length : 0);
			counter1 = counter1 + 3;

			if (slots[j][1] != null) {
				for (int k = 0; k < slots[j][1].length; k++) {
					input[counter1 + k] = slots[j][1][k];
				}
				counter1 = counter1 + slots[j][1].length;
			}

			input[counter1] = slots[j][2][0];
			input[counter1 + 1] = slots[j][2][1];
			input[counter1 + 2] = slots[j][3][0];
			counter1 = counter1 + 3;
		}

		// Parsing walks the returned record by its own length bytes, not by the sizes in slots.
		output = readRecord((byte) 5, input);

		// Every returned slot gets new arrays; data stored with length 0 comes back as null.
		byte[][][] result = new byte[10][4][];
		int counter2 = 0;

		for (int l = 0; l < 10; l++) {
			result[l][0] = new byte[2];
			result[l][0][0] = output[counter2];
			result[l][0][1] = output[counter2 + 1];
			// The step of 3 also passes the length byte, so output[counter2 - 1] is that byte.
			counter2 = counter2 + 3;

			if (output[counter2 - 1] > 0) {
				result[l][1] = new byte[output[counter2 - 1]];
				for (int k = 0; k < output[counter2 - 1]; k++) {
					result[l][1][k] = output[counter2 + k];
				}
				counter2 = counter2 + result[l][1].length;
			} else {
				result[l][1] = null;
			}

			result[l][2] = new byte[2];
			result[l][2][0] = output[counter2];
			result[l][2][1] = output[counter2 + 1];
			result[l][3] = new byte[]{output[counter2 + 2]};
			counter2 = counter2 + 3;
		}
		return result;

	}

	public final void writeSound(byte data) {
		writeRecordByte((byte) 1, data);
	}

	public final void writeNameLength(byte data) {
		writeRecordByte((byte) 3, data);
	}

	public final void writeName(byte[] data) {
		writeRecord((byte) 4, data);
	}

	public final void writeDifficulty(byte data) {
		writeRecordByte((byte) 2, data);
	}

	/**
	 * Writes the layout readSlots parses: for each slot in order a pair, a length byte, the data,
	 * a pair and one byte.
	 */
	public final void writeSlots(byte[][][] slots) {

		byte[] input;
		int totalSize = 60;

		for (int i = 0; i < 10; i++) {
			totalSize += slots[i][1] != null ? slots[i][1].length : 0;
		}

		input = new byte[totalSize];

		int counter = 0;

		for (int j = 0; j < 10; j++) {
			input[counter] = slots[j][0][0];
			input[counter + 1] = slots[j][0][1];
			input[counter + 2] = (byte) (slots[j][1] != null ? slots[j][1].length : 0);
			counter = counter + 3;

			if (slots[j][1] != null) {
				for (int k = 0; k < slots[j][1].length; k++) {
					input[counter + k] = slots[j][1][k];
				}
				counter = counter + slots[j][1].length;
			}

			input[counter] = slots[j][2][0];
			input[counter + 1] = slots[j][2][1];
			input[counter + 2] = slots[j][3][0];
			counter = counter + 3;
		}

		writeRecord((byte) 5, input);
	}
}
