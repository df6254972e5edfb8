import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;


/**
 * The ten-entry rank list and item counts that DizhuCanvas reads from and writes to the record
 * store "dizhu3".
 */
public final class RankStore {

    RecordStore store;
    int[] scores = new int[10];
    // empty names until a name is loaded, since each record is written with one
    String[] names = {"", "", "", "", "", "", "", "", "", ""};
    int[] items = new int[10];

    /**
     * A store that is not there is ignored.
     */
    static void deleteStore() throws RecordStoreException {
        try {
            RecordStore.deleteRecordStore("dizhu3");
        } catch (RecordStoreNotFoundException e) {
        }
    }
}
