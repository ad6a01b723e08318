import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The library scan, the song/ringtone rule, kugou.db and the m3u playlists, written and read back. */
public class LibraryTest {
    static File card;

    @BeforeClass
    public static void phone() throws Exception {
        card = Phone.device();
        // the scan counts the whole card: start it empty of what other tests left
        wipe(new File(card, "c"));
        wipe(new File(card, "e"));
        AppState.defaultRoot = "e/";
        AppState.basePath = "e/";
        AppState.hasFileApi = true;
        AppState.showHelp = false;
        // addSong repaints the main canvas; an unconstructed one will do for that
        Class uc = Class.forName("sun.misc.Unsafe");
        Field f = uc.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Method alloc = uc.getMethod("allocateInstance", Class.class);
        KuGouPlayer.screen = (MainCanvas) alloc.invoke(f.get(null), MainCanvas.class);
        AppState.lyricEngine = new LyricEngine();
        AppState.playerCanvas = new PlayerCanvas();
    }

    private static void wipe(File dir) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            wipe(files[i]);
            files[i].delete();
        }
    }

    private static byte[] frame(String id, String text) throws Exception {
        byte[] body = text.getBytes("UTF-16");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(id.getBytes("ISO-8859-1"));
        int n = body.length + 1;
        out.write(new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n, 0, 0, 1});
        out.write(body);
        return out.toByteArray();
    }

    /** An mp3 of secs seconds (MPEG-1 layer III, 128 kbps, 44.1 kHz) with an ID3v2.3 title and singer. */
    static void mp3(String path, String title, String singer, int secs) throws Exception {
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        tag.write(frame("TIT2", title));
        tag.write(frame("TPE1", singer));
        int n = tag.size();
        File file = new File(card, path);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[]{'I', 'D', '3', 3, 0, 0, (byte) (n >> 21 & 0x7f), (byte) (n >> 14 & 0x7f), (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f)});
        tag.writeTo(out);
        byte[] fr = new byte[417];
        fr[0] = (byte) 0xFF; fr[1] = (byte) 0xFB; fr[2] = (byte) 0x90; fr[3] = (byte) 0x64;
        for (int i = 0; i < secs * 44100 / 1152; i++) out.write(fr);
        out.close();
    }

    static void write(String path, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(card, path));
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    static void set(Class c, String name, Object target, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    static FileEntry song(PlaylistManager pm, String name) {
        Vector v = pm.getSongs();
        for (int i = 0; i < v.size(); i++) if (((FileEntry) v.elementAt(i)).getName().equals(name)) return (FileEntry) v.elementAt(i);
        return null;
    }

    static String names(Vector v) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; v != null && i < v.size(); i++) b.append(((FileEntry) v.elementAt(i)).getName()).append(';');
        return b.toString();
    }

    @Test
    public void scanKeepsSongsRingtonesAndPlaylistsAcrossARestart() throws Exception {
        mp3("e/Music/Артист - Песня.mp3", "Песня", "Артист", 70);
        mp3("e/Music/b.mp3", "Song B", "Band", 70);
        mp3("e/Other/c.mp3", "Song C", "Band", 80);
        mp3("e/Other/ring.mp3", "Ring", "X", 10);
        // CRLF, a comment line and no final line feed
        write("e/Music/list.m3u", "#EXTM3U\r\n#EXTINF:70,b\r\ne/Music/b.mp3\r\ne/Other/c.mp3");

        PlaylistManager pm = new PlaylistManager();
        assertFalse(pm.loadDatabase());
        pm.reloadLibrary();
        assertEquals(3, AppState.songCount);
        assertEquals(1, AppState.ringtoneCount);
        assertEquals(4, AppState.snapOffset);  // c/, e/, e/Music/, e/Other/
        FileEntry s = song(pm, "Артист - Песня");
        assertNotNull(s);
        assertEquals("mp3", s.getExtension());
        assertEquals("Песня", s.getTitle());
        assertEquals("Артист", s.getSinger());
        assertEquals(69, ByteUtil.toSeconds(s.getDuration()));
        assertEquals(128, s.getBitrate());
        assertEquals("ring;", names(pm.getRingtones()));
        assertEquals("b;c;", names(pm.getPlaylistSongs("list")));
        assertTrue(new File(card, "e/KuGou/data/kugou.db").exists());
        assertTrue(new File(card, "e/KuGou/kugouplaylist/list.m3u").exists());

        // new playlist with a song, renamed playlist keeps its songs, a song removed from the library
        assertTrue(pm.createPlaylist("Мой"));
        assertTrue(pm.addToPlaylist(s, "Мой"));
        pm.savePlaylist(null);
        pm.renamePlaylist("list", "list2");
        pm.savePlaylist(null);
        pm.removeSong(song(pm, "c"));
        assertTrue(new File(card, "e/Other/c.mp3").exists());

        PlaylistManager again = new PlaylistManager();
        assertTrue(again.loadDatabase());
        assertEquals("Артист - Песня;b;", names(again.getSongs()));
        assertEquals("ring;", names(again.getRingtones()));
        assertEquals("Артист - Песня;", names(again.getPlaylistSongs("Мой")));
        assertEquals("b;", names(again.getPlaylistSongs("list2")));
        assertEquals(null, again.getPlaylistSongs("list"));
        assertEquals("Артист", song(again, "Артист - Песня").getSinger());
        assertEquals(69, ByteUtil.toSeconds(song(again, "b").getDuration()));

        // a deleted playlist is gone, a rescan finds a file added since
        again.deletePlaylist("Мой");
        again.savePlaylist(null);
        assertFalse(new File(card, "e/KuGou/kugouplaylist/Мой.m3u").exists());
        mp3("e/Other/d.mp3", "Song D", "Band", 90);
        again.reloadLibrary();
        assertNotNull(song(again, "d"));
        PlaylistManager third = new PlaylistManager();
        assertTrue(third.loadDatabase());
        assertNotNull(song(third, "d"));
        assertEquals(null, third.getPlaylistSongs("Мой"));

        // a song's file renamed, its playlist names the new file after a restart
        PlaylistController shown = new PlaylistController(third);
        set(PlaylistController.class, "list", shown, new ListModel(0, 0, 0));
        set(MainCanvas.class, "searchScreen", KuGouPlayer.screen, shown);
        set(MainCanvas.class, "musicPlayer", KuGouPlayer.screen, third);
        EditFormListener.rename(KuGouPlayer.screen, song(third, "b"), "b2");
        PlaylistManager fourth = new PlaylistManager();
        assertTrue(fourth.loadDatabase());
        assertEquals("b2;", names(fourth.getPlaylistSongs("list2")));
        assertEquals("e/Music/b2.mp3", song(fourth, "b2").getPath());
    }

    // the library's keys as MainCanvas hands them on: pressed, a frame, released
    static void keys(PlaylistController c, int[] keys) {
        for (int i = 0; i < keys.length; i++) {
            c.handleKey(keys[i]);
            c.tick();
            c.handleKeyRelease();
        }
    }

    // the delete key on a row of "listened online" removes that audition
    @Test
    public void deleteKeyRemovesAnAudition() throws Exception {
        Resources.setLanguage("ru");
        Resources.loadLanguage("ru");
        Resources.listArea = new Background(null);   // the list's width, which its slide between lists uses
        Resources.listArea.setImage(null, 240, 200);
        AppState.popupMenu = new PopupMenu("");
        AppState.dialogManager = new DialogManager(null);
        PlaylistManager pm = new PlaylistManager();
        pm.addAudition(new FileEntry("http://music.example/1.mp3"));
        pm.addAudition(new FileEntry("http://music.example/2.mp3"));
        PlaylistController c = new PlaylistController(pm);
        c.enter();
        try {
            keys(c, new int[] {-1, -5, -8});   // the last root row, open, delete its first song
            assertEquals("1;", names(pm.getAuditions()));
            assertEquals(2, c.getList().size());   // the back row and the one left
        } finally {
            wipe(new File(card, "e"));   // the audition file
        }
    }

    // a singer's and a folder's songs are found again after a folder scan emptied the groups
    @Test
    public void singerAndFolderGroupsAreRebuiltAfterAScan() throws Exception {
        mp3("e/G/a.mp3", "A", "Band", 70);
        try {
            PlaylistManager pm = new PlaylistManager();
            pm.scanFolder("e/G/", 0);
            pm.rebuildSingerMap();
            pm.rebuildFolderMap();
            pm.scanFolder("e/G/", 0);   // scanned anew: the library and its groups are emptied first
            assertTrue(pm.selectList("Band", 1));
            assertEquals("a;", names(pm.getCurrentList()));
            assertTrue(pm.selectList("e/G/", 3));
            assertEquals("a;", names(pm.getCurrentList()));
        } finally {
            wipe(new File(card, "e"));   // the scan test counts the whole card
        }
    }
}
