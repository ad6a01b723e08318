import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Settings, last position and download history written on the phone and read back. */
public class StoreTest {

    @BeforeClass
    public static void phone() throws Exception {
        Phone.start();
        AppState.defaultRoot = "e/";
    }

    @Test
    public void settingsStartWithDefaultsAndComeBackAsSaved() {
        SettingsStore.loadSettings();
        assertEquals(50, AppState.itemHeight);
        assertEquals(1, AppState.frameCounter);
        assertEquals(2, AppState.maxItems);
        assertEquals(7, AppState.retryDelay);
        assertEquals("e/", AppState.basePath);
        assertTrue(AppState.online && AppState.dirty && AppState.wantsUpdate);

        AppState.itemHeight = 30;
        AppState.frameCounter = 3;
        AppState.timeoutMs = 1;
        AppState.basePath = "c/";
        AppState.selectedIndex = 2;
        AppState.online = false;
        AppState.showTitles = true;
        SettingsStore.saveSettings();
        AppState.itemHeight = 0;
        AppState.basePath = null;
        SettingsStore.loadSettings();
        assertEquals(30, AppState.itemHeight);
        assertEquals(3, AppState.frameCounter);
        assertEquals("c/", AppState.basePath);
        assertEquals(2, AppState.retryDelay);
        assertFalse(AppState.online);
        assertTrue(AppState.showTitles);
        assertTrue(AppState.selectionFlags[3] && AppState.selectionFlags[12]);
    }

    @Test
    public void lastPositionIsReadOnceThenCleared() {
        SettingsStore.loadLastPosition();
        assertEquals(-1, AppState.retryCount);
        AppState.bufferPercent = 4;
        AppState.sampleRate = 2;
        AppState.lastUrl = "e/Музыка/list.m3u";
        AppState.retryCount = 5;
        SettingsStore.saveLastPosition(61000000L);
        AppState.lastUrl = null;
        SettingsStore.loadLastPosition();
        assertEquals(4, AppState.bufferPercent);
        assertEquals("e/Музыка/list.m3u", AppState.lastUrl);
        assertEquals(5, AppState.retryCount);
        assertEquals(61000000L, AppState.startTime);
        SettingsStore.loadLastPosition();
        assertEquals(3, AppState.bufferPercent);
        assertEquals("", AppState.lastUrl);
        assertEquals(-1, AppState.retryCount);
    }

    @Test
    public void oneValueStoresTellWrittenFromFresh() {
        assertEquals("0", SettingsStore.getAnnounce());
        SettingsStore.setAnnounce("Акция");
        assertEquals("Акция", SettingsStore.getAnnounce());
        SettingsStore.loadSignCheck();
        assertTrue(AppState.ringing);
        SettingsStore.setSignCheck(false);
        SettingsStore.loadSignCheck();
        assertFalse(AppState.ringing);
        SettingsStore.checkVersion();
        assertTrue(AppState.hasPreview);
        SettingsStore.clearVersionFlag();
        SettingsStore.checkVersion();
        assertFalse(AppState.hasPreview);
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
