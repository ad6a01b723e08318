import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/** The "automatic" record store: record 1 = auto-connect flag. */
public final class AutoLoader extends RmsStore {

    public AutoLoader(String name) {
        super(name);
    }

    public final void setEnabled(boolean enabled) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(enabled);
            byte[] data = baos.toByteArray();
            dos.close();
            // A new store gets the record as id 1. After that, record 1 is overwritten, so the
            // flag keeps a single slot.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Closed on every path, failures included. An error on close is ignored.
                if (rs != null) rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
