package rms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The two save slots, one RecordStore each ("save0", "save1"), each holding one record: the
 * stage header, the inventory slots, the stats block and the mission table, in that order.
 * The reads work on the slot named by slotIndex at the time of the call.
 */
public final class SaveSlot {
	/**
	 * Names the store "save" + slotIndex, so only 0 and 1 are used.
	 */
	public int slotIndex = 0;

	public void open(int slot) {
		slotIndex = slot;
	}

	/**
	 * Nothing to do: every read and save opens and closes the store itself.
	 */
	public void close() {
	}

	/** The stage header: stageId, then the seven saved stage values. Null when the slot is empty. */
	public int[] readHeader() {
		int[][] header = readSection(0);
		return header == null ? null : header[0];
	}

	/** The inventory slots (item id, count), as InventoryPanel.slots holds them. */
	public int[][] readItems() {
		return readSection(1);
	}

	/** The stats block, row 2 holding the time and date of the save. Null when the slot is empty. */
	public int[][] readData() {
		return readSection(2);
	}

	/** Row 0: the mission kinds of records "1".."n"; row 1: the quest states. */
	public int[][] readTable() {
		return readSection(3);
	}

	/** Section n of the record (0 header, 1 items, 2 stats, 3 missions); null when the slot is empty. */
	private int[][] readSection(int n) {
		// Each section read reopens the record and skips the sections before it. A null stream
		// from an empty slot fails below and gives null.
		DataInputStream in = read();
		try {
			// The header is a single row, wrapped so every section has the same type.
			if (n == 0) {
				return new int[][] { readRow(in) };
			}
			// Skips the header, then sections 1 to n-1.
			readRow(in);
			for (int i = 1; i < n; i++) {
				readTable(in);
			}
			return readTable(in);
		} catch (Exception e) {
			return null;
		}
	}

	/** Writes the slot named by slotIndex so that the reads give these values back. */
	public void save(int[] header, int[][] items, int[][] data, int[][] table) {
		RecordStore store = null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			writeRow(out, header);
			writeTable(out, items);
			writeTable(out, data);
			writeTable(out, table);
			byte[] record = bytes.toByteArray();
			store = RecordStore.openRecordStore("save" + slotIndex, true);
			// The first record added to a store gets id 1, so later saves overwrite that same
			// record.
			if (store.getNumRecords() == 0) {
				store.addRecord(record, 0, record.length);
			} else {
				store.setRecord(1, record, 0, record.length);
			}
		} catch (Exception e) {
			// A failed save is only printed; the slot keeps its previous record.
			e.printStackTrace();
		} finally {
			closeStore(store);
		}
	}

	private DataInputStream read() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("save" + slotIndex, false);
			// getRecord returns its own byte array, so the stream still works after the store is
			// closed.
			return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		} catch (Exception e) {
			return null;
		} finally {
			closeStore(store);
		}
	}

	private static void closeStore(RecordStore store) {
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	private static int[] readRow(DataInputStream in) throws java.io.IOException {
		// Every row carries its length first.
		int[] row = new int[in.readInt()];
		for (int i = 0; i < row.length; i++) {
			row[i] = in.readInt();
		}
		return row;
	}

	private static int[][] readTable(DataInputStream in) throws java.io.IOException {
		int[][] table = new int[in.readInt()][];
		for (int i = 0; i < table.length; i++) {
			table[i] = readRow(in);
		}
		return table;
	}

	private static void writeRow(DataOutputStream out, int[] row) throws java.io.IOException {
		// A row {5, 7} is written as the ints 2, 5, 7.
		out.writeInt(row.length);
		for (int i = 0; i < row.length; i++) {
			out.writeInt(row[i]);
		}
	}

	private static void writeTable(DataOutputStream out, int[][] table) throws java.io.IOException {
		out.writeInt(table.length);
		for (int i = 0; i < table.length; i++) {
			writeRow(out, table[i]);
		}
	}
}
