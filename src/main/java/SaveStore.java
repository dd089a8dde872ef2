import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * This class provides methods for saving data to persistent device memory
 */
final class SaveStore implements Constants {

    /* settings flags: 0 music, 1 vibration */
    boolean flags[] = new boolean[2];

    /** name of the record store */
    private String storeName = "prefs";

    private int bestScore;

    int progress;

    boolean[] cleared = new boolean[5];

    boolean[] hintUsed = new boolean[5];

    int[] times = new int[5];

    boolean[] starred = new boolean[5];

    /**
     * Constructor, associate with the main game instance.
     */
    SaveStore(GameScreen2 mainGame) {
        // The fields hold defaults before load(), and load() returns false and leaves them as they
        // are when no store exists.
        reset();
    }

    /**
     * Initializes the progress fields to their default values.
     */
    final void reset() {
        bestScore = 0;
        progress = 0;
        for (int i = 0; i < 5; i++) {
            cleared[i] = false;
            hintUsed[i] = false;
            times[i] = 0;
            starred[i] = false;
        }
    }

    /**
     * Write the settings and progress to the record store.
     * @return true if write was successful, and otherwise false
     */
    final boolean save() {
        RecordStore recordstore = null;
        try {
            /*
             * We write to a ByteArrayOutputStream using the
             * DataOutputStream, then transfer the ByteArrayOutputStream
             * to a byte array and save it as a record
             */
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // Record layout: 2 flag booleans, then bestScore and progress, then 5 entries of
            // (boolean, boolean, int, boolean). That is 2 + 8 + 5×7 = 45 bytes.
            final int myFlagcount = 2;
            for (int i = 0; i < myFlagcount; i++) {
                dos.writeBoolean(flags[i]);
            }

            dos.writeInt(bestScore);
            dos.writeInt(progress);
            for (int i = 0; i < 5; i++) {
                dos.writeBoolean(cleared[i]);
                dos.writeBoolean(this.hintUsed[i]);
                dos.writeInt(times[i]);
                dos.writeBoolean(starred[i]);
            }

            byte[] abyte = baos.toByteArray();
            recordstore = RecordStore.openRecordStore(storeName,
                    true);
            // The first save adds the only record, and later saves overwrite record 1 in place.
            if (recordstore.getNumRecords() == 0) {
                recordstore.addRecord(abyte, 0, abyte.length);
            } else {
                recordstore.setRecord(1, abyte, 0, abyte.length);
            }
            recordstore.closeRecordStore();
        } catch (Exception e) {
            // Any failure, whether opening, writing or storing, is reported only as false. A store
            // opened before the failure is closed.
            if (recordstore != null) {
                try {
                    recordstore.closeRecordStore();
                } catch (Exception closed) {
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Read the settings and progress from the record store.
     * @return true if read was successful, and otherwise false
     */
    final boolean load() {
        try {
            // false means a missing store is not created; the exception is caught and load()
            // returns false.
            RecordStore recordstore = RecordStore.openRecordStore(storeName,
                    false);
            if (recordstore.getNumRecords() == 0) {
                recordstore.closeRecordStore();
                return false;
            }
            byte[] abyte = recordstore.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(abyte);
            DataInputStream dis = new DataInputStream(bais);
            // Fields are read in exactly the order save() writes them, so any layout change must
            // be made in both methods.
            final int myFlagcount = 2;
            for (int i = 0; i < myFlagcount; i++) {
                flags[i] = dis.readBoolean();
            }

            bestScore = dis.readInt();
            progress = dis.readInt();
            for (int i = 0; i < 5; i++) {
                cleared[i] = dis.readBoolean();
                this.hintUsed[i] = dis.readBoolean();
                times[i] = dis.readInt();
                starred[i] = dis.readBoolean();
            }

            recordstore.closeRecordStore();
        } catch (Exception e) {
            // A failure partway through leaves the fields read so far overwritten and the rest
            // unchanged.
            return false;
        }
        return true;
    }
}
