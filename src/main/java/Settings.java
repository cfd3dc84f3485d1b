import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Named whole-number settings kept across runs in a record store of their own, one record per name:
 * the name as UTF, then the value. A name never set reads 0.
 */
public final class Settings {
    private static final String STORE = "-DM-Settings-";

    public static int getInt(String name) {
        int value = 0;
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            int id = find(store, name);
            if (id != -1) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
                in.readUTF();
                value = in.readInt();
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
        return value;
    }

    public static void setValue(String name, int value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(name);
            out.writeInt(value);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            int id = find(store, name);
            if (id == -1) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(id, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    // Returns the id of the record holding name, or -1.
    private static int find(RecordStore store, String name) throws Exception {
        // Records are never deleted, so their ids run from 1 to the record count.
        for (int id = 1; id <= store.getNumRecords(); id++) {
            if (new DataInputStream(new ByteArrayInputStream(store.getRecord(id))).readUTF().equals(name)) {
                return id;
            }
        }
        return -1;
    }
}
