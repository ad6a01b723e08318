/*
 * Stores single ints, longs, booleans and strings in numbered records of one RMS record store.
 * open must be called first. Each typed writer encodes its value with DataOutputStream into its
 * own record, and each reader decodes it back. A missing, empty or unreadable record reads as 0,
 * false or null.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A record store that keeps one value per record. A fresh store holds one empty record;
 * the first write grows it to the record count given to open, so getNumRecords() tells
 * a written store from a fresh one.
 */
public final class RecordStorage {

    private final String name;
    /**
     * Record count that writeRecord grows the store to; set by each call to open.
     */
    private int size;
    RecordStore recordStore;

    public RecordStorage(String name) {
        this.name = name;
    }

    public final boolean open(int count) {
        size = count;
        // A second open leaves an already open store as it is and only updates size.
        if (recordStore == null) {
            try {
                recordStore = RecordStore.openRecordStore(name, true);
                // RMS record ids start at 1, so this makes record 1 exist in a fresh store.
                if (recordStore.getNumRecords() == 0) recordStore.addRecord(new byte[0], 0, 0);
            } catch (RecordStoreException e) {
                recordStore = null;
                return false;
            }
        }
        return true;
    }

    public final byte[] readRecord(int index) {
        try {
            // An index of 0 or below makes getRecord throw a RecordStoreException, which also ends
            // in null.
            if (recordStore == null || index > recordStore.getNumRecords()) return null;
            byte[] data = recordStore.getRecord(index);
            // An empty record reads as null, which the typed readers turn into their defaults.
            return data == null || data.length == 0 ? null : data;
        } catch (RecordStoreException e) {
            return null;
        }
    }

    public final boolean writeRecord(int index, byte[] data) {
        if (recordStore == null) return false;
        try {
            // Example: after open(5) on a fresh store with one record, writing record 3 first adds
            // four empty records, so ids 1 to 5 exist.
            while (recordStore.getNumRecords() < Math.max(size, index))
                recordStore.addRecord(new byte[0], 0, 0);
            recordStore.setRecord(index, data, 0, data.length);
            return true;
        } catch (RecordStoreException e) {
            return false;
        }
    }

    private DataInputStream reader(int index) {
        byte[] data = readRecord(index);
        return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
    }

    public final int readInt(int index) {
        DataInputStream in = reader(index);
        try {
            return in == null ? 0 : in.readInt();
        } catch (IOException e) {
            return 0;
        }
    }

    public final long readLong(int index) {
        DataInputStream in = reader(index);
        try {
            return in == null ? 0L : in.readLong();
        } catch (IOException e) {
            return 0L;
        }
    }

    public final boolean readBoolean(int index) {
        DataInputStream in = reader(index);
        try {
            return in != null && in.readBoolean();
        } catch (IOException e) {
            return false;
        }
    }

    public final char[] readChars(int index) {
        DataInputStream in = reader(index);
        if (in == null) return null;
        try {
            return in.readUTF().toCharArray();
        } catch (IOException e) {
            return null;
        }
    }

    public final void writeInt(int index, int value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            new DataOutputStream(out).writeInt(value);
        } catch (IOException e) {
        }
        writeRecord(index, out.toByteArray());
    }

    public final void writeLong(int index, long value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            new DataOutputStream(out).writeLong(value);
        } catch (IOException e) {
        }
        writeRecord(index, out.toByteArray());
    }

    public final void writeBoolean(int index, boolean value) {
        // Writes one byte, 1 or 0; readBoolean treats any nonzero byte as true.
        writeRecord(index, new byte[]{(byte) (value ? 1 : 0)});
    }

    public final void writeChars(int index, char[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // writeUTF adds a two-byte length prefix. A string over 65535 encoded bytes fails,
            // which leaves out empty, so an empty record is written and later reads back as null.
            new DataOutputStream(out).writeUTF(new String(value));
        } catch (IOException e) {
        }
        writeRecord(index, out.toByteArray());
    }
}
