import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Settings, last position and download history written on the phone and read back. */
public class StoreTest {

    @BeforeClass
    public static void phone() throws Exception {
        Phone.device();   // dialogs need fonts
        // Set before any store is read: the fresh settings expect basePath e/.
        AppState.defaultRoot = "e/";
    }

    // every record of kugou_player (1-16): the defaults of a fresh store, then each one written and read back
    @Test
    public void settingsStartWithDefaultsAndComeBackAsSaved() {
        // Defaults appear only while kugou_player has no records, so this needs an untouched
        // store.
        SettingsStore.loadSettings();
        assertEquals("50 1 0 0 true 2 false 0 0 e/ 0 true 7 0 true false", settings());
        // The selection flags follow the loaded settings: 0, 4 and 11 on and 3 off for the
        // defaults.
        assertTrue(AppState.selectionFlags[0] && AppState.selectionFlags[4] && AppState.selectionFlags[11] && !AppState.selectionFlags[3]);

        AppState.volume = 30;
        AppState.frameCounter = 3;
        AppState.progressValue = 4;
        AppState.pageNumber = 2;
        AppState.wantsUpdate = false;
        AppState.maxItems = 1;
        AppState.needsSave = true;
        AppState.cursorX = 2;
        AppState.accessPoint = 1;
        AppState.basePath = "c/";
        AppState.cursorY = 20000;
        AppState.online = false;
        AppState.colorTheme = 2;   // the theme chosen (SettingsScreen) is kept as record 13
        AppState.lyricOffset = 5;
        AppState.dirty = false;
        AppState.showTitles = true;
        SettingsStore.saveSettings();
        // Cleared before the load, so the values checked next can only come from the store.
        AppState.volume = 0;
        AppState.basePath = null;
        AppState.colorTheme = 0;
        SettingsStore.loadSettings();
        assertEquals("30 3 4 2 false 1 true 2 1 c/ 20000 false 2 5 false true", settings());
        assertTrue(AppState.selectionFlags[3] && AppState.selectionFlags[7] && AppState.selectionFlags[9] && AppState.selectionFlags[12]);
    }

    private static String settings() {
        return AppState.volume + " " + AppState.frameCounter + " " + AppState.progressValue + " " + AppState.pageNumber + " "
                + AppState.wantsUpdate + " " + AppState.maxItems + " " + AppState.needsSave + " " + AppState.cursorX + " "
                + AppState.accessPoint + " " + AppState.basePath + " " + AppState.cursorY + " " + AppState.online + " "
                + AppState.colorTheme + " " + AppState.lyricOffset + " " + AppState.dirty + " " + AppState.showTitles;
    }

    @Test
    public void lastPositionIsReadOnceThenCleared() {
        // A store with nothing saved yet gives retryCount -1.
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
        // A second load finds the record cleared: bufferPercent 3, lastUrl "" and retryCount -1.
        SettingsStore.loadLastPosition();
        assertEquals(3, AppState.bufferPercent);
        assertEquals("", AppState.lastUrl);
        assertEquals(-1, AppState.retryCount);
    }

    @Test
    public void oneValueStoresTellWrittenFromFresh() {
        // A store never written reads as "0".
        assertEquals("0", SettingsStore.getAnnounce());
        SettingsStore.setAnnounce("Акция");
        assertEquals("Акция", SettingsStore.getAnnounce());
        // With no saved value, the check loads as true.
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
        // A match is left in db.next, which the asserts after it read.
        assertTrue(db.matchesRecord("1001", "2"));
        assertEquals("e/KuGou/rings/a.mp3", db.next.fifthValue);
        assertTrue(db.matchesRecord("1002", "1"));
        assertEquals("Song", db.next.fourthValue);
        // The id alone is not enough: the second value has to match too.
        assertFalse(db.matchesRecord("1001", "1"));
    }

    // settings page 7 as SettingsScreen.pressKey opens it (private: reached as the program reaches it), then keys typed on it
    private static void keys(SettingsScreen s, String open, int[] keys) throws Exception {
        // The open methods are private, so they are reached through reflection.
        Method m = SettingsScreen.class.getDeclaredMethod(open);
        m.setAccessible(true);
        m.invoke(s);
        for (int i = 0; i < keys.length; i++) {
            // Each key is a press, an update and a release, one cycle per key.
            s.handleKey(keys[i]);
            s.update();
            s.handleKeyRelease();
        }
    }

    // sleep timer (row 0) and alarm clock (row 1) typed as HH:MM; OK is -5, right -4, left -3, digits '0'..'9'
    @Test
    public void sleepTimePastMidnightWaitsForTheNextDayAndAlarmOnlyTakesALaterTime() throws Exception {
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY), minute = now.get(Calendar.MINUTE);
        // The alarm is typed as now plus two minutes, which must stay on today: at 23:56 it is
        // 23:58, at 23:57 the hour would be 24.
        assumeTrue(hour * 60 + minute < 23 * 60 + 57);
        AppState.dialogManager = new DialogManager(null);
        KuGouPlayer.instance = new KuGouPlayer();
        SettingsScreen s = new SettingsScreen(null);
        Vector rows = new Vector();   // the page's row under the cursor, whose check mark the keys set
        rows.addElement(SettingsItem.createDefault());
        java.lang.reflect.Field f = SettingsScreen.class.getDeclaredField("items");
        f.setAccessible(true);
        f.set(s, rows);
        // 17 entries, so index 16, the sleep timer's flag, exists.
        AppState.selectionFlags = new boolean[17];
        keys(s, "openAlarmTime", new int[] {'0', -4, '0', -4, '0', -4, '0', -5});   // 00:00, earlier than now: tomorrow
        // 00:00 gives 0 seconds.
        assertEquals(0, AppState.sleepTime);
        assertTrue(AppState.sleepTimerSet && AppState.sleepTomorrow && AppState.selectionFlags[16]);
        // Three lefts take the cursor from the last digit back to the first.
        keys(s, "openAlarmTime", new int[] {-3, -3, -3, '2', -4, '3', -4, '5', -4, '9', -5});   // 23:59, later today
        // 23:59 gives 23 * 3600 + 59 * 60 = 86340 seconds.
        assertEquals(23 * 3600 + 59 * 60, AppState.sleepTime);
        assertTrue(AppState.sleepTimerSet && !AppState.sleepTomorrow);
        // Key -7 turns the sleep timer off and clears flag 16.
        keys(s, "openAlarmTime", new int[] {-7});
        assertFalse(AppState.sleepTimerSet || AppState.selectionFlags[16]);

        RecordStore store = RecordStore.openRecordStore("alarmClock", true);   // made by SplashScreen at the first start
        // 17 bytes hold what is read back below: boolean 1 + long 8 + int 4 + int 4.
        if (store.getNumRecords() == 0) store.addRecord(new byte[17], 0, 17);
        AppState.alarmSet = false;
        AppState.alarmHour = 0;
        AppState.alarmMinute = 0;
        keys(s, "openAlarmEdit", new int[] {-5});   // 00:00 is past: refused with a notice
        assertFalse(AppState.alarmSet);
        assertTrue(s.alarmEditing);
        // At 10:58, at = 60, so the alarm is typed as 11:00.
        int at = minute + 2, h = hour + at / 60, m = at % 60;
        keys(s, "openAlarmEdit", new int[] {-3, -3, -3, '0' + h / 10, -4, '0' + h % 10, -4, '0' + m / 10, -4, '0' + m % 10, -5});
        assertTrue(AppState.alarmSet && !s.alarmEditing);
        long ahead = AppState.alarmTime - System.currentTimeMillis();
        // Whole minutes are typed, so at second s of this minute the alarm lies 120 - s seconds
        // ahead: over 60 and at most 120.
        assertTrue(ahead > 60000 && ahead <= 120000);
        // Opened without create, so a store the alarm did not write throws instead of reading back
        // empty.
        store = RecordStore.openRecordStore("alarmClock", false);   // as SplashScreen reads it at the next start
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        assertTrue(in.readBoolean());
        assertEquals(AppState.alarmTime, in.readLong());
        assertEquals(h, in.readInt());
        assertEquals(m, in.readInt());
        store.closeRecordStore();
    }
}
