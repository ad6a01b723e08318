import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** What the program keeps on the phone, written and read back. */
public class StoreTest {

    @BeforeClass
    public static void phone() throws Exception {
        Phone.start();
        AppState.defaultRoot = "e/";
    }

    @Test
    public void downloadHistoryFindsEveryRecordItSaved() {
        MusicRecord db = new MusicRecord();
        assertTrue(db.saveRecord(new MusicRecord("1001", "2", "http://m.ringportal.example/a.mp3", "Песня", "e/KuGou/rings/a.mp3")));
        assertTrue(db.saveRecord(new MusicRecord("1002", "1", "http://m.ringportal.example/b.mp3", "Song", "e/KuGou/songs/b.mp3")));
        assertTrue(db.matchesRecord("1001", "2"));
        assertEquals("e/KuGou/rings/a.mp3", db.next.fifthValue);
        assertTrue(db.matchesRecord("1002", "1"));
        assertEquals("Song", db.next.fourthValue);
        assertFalse(db.matchesRecord("1001", "1"));
    }
}
