/*
 * Checks for a named record store and overwrites its first record with a fixed state layout.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class RmsStore {
	public String name;

	public RmsStore(String name) {
		this.name = name;
	}

	public final boolean exists() {
		boolean result = false;
		try {
			// Passing false means a missing store throws instead of being created, so any
			// exception reads as not existing.
			RecordStore rs = RecordStore.openRecordStore(name, false);
			result = true;
			rs.closeRecordStore();
		} catch (Exception e) {
		}
		return result;
	}

	public final void saveState(boolean savePolicy, long boxUserIndex, int savedLevel, int savedRoom) {
		RecordStore writedata = null;
		try {
			// The store and record 1 must already exist; otherwise the open or setRecord fails and
			// the error is only printed. The record is 17 bytes: a boolean, a long and two ints.
			writedata = RecordStore.openRecordStore(name, false);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeBoolean(savePolicy);
			dos.writeLong(boxUserIndex);
			dos.writeInt(savedLevel);
			dos.writeInt(savedRoom);
			byte[] data = baos.toByteArray();
			dos.close();
			writedata.setRecord(1, data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (writedata != null) writedata.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}
}
