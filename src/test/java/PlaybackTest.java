import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

/** The play modes' next and previous song (keys 6 and 4 as MainCanvas drives them), and the end of a song. */
public class PlaybackTest {
    static PlaylistManager pm;

    @BeforeClass
    public static void phone() throws Exception {
        LibraryTest.phone();   // a card, an unconstructed main canvas, the lyric and photo owners
        AppState.pageNumber = 1;
        AppState.canSeek = true;
        pm = new PlaylistManager();
        for (int i = 0; i < 4; i++) {
            File f = new File(LibraryTest.card, "e/pb/" + i + ".mp3");
            f.getParentFile().mkdirs();
            Files.copy(new File("stubs/catalogue/songs/10" + (i + 1) + ".mp3").toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            FileEntry e = new FileEntry("e/pb/" + i + ".mp3");
            e.setDuration(3000000L);
            pm.getSongs().addElement(e);
        }
        pm.selectList("allmusic*", 0);
    }

    // a short press of 6 (next) or 4 (previous): queued, then started a few frames later (MainCanvas:222-243,335-351)
    static int press(char key) {
        pm.resetQueued();
        if (key == '6') pm.advanceNext(); else pm.playPrevious();
        pm.playQueued();
        return pm.getCurrentIndex();
    }

    static String keys(int mode, int start, String keys) {
        AppState.frameCounter = mode;
        pm.playIndex(start);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < keys.length(); i++) b.append(press(keys.charAt(i)));
        return b.toString();
    }

    @Test
    public void nextAndPreviousFollowThePlayMode() {
        assertEquals("1233210", keys(1, 0, "6666444"));   // in order and stop: no wrap
        assertEquals("3032", keys(2, 2, "6644"));         // repeat all: wraps both ways
        assertEquals("3000", keys(0, 2, "6644"));         // repeat one: keys still move, previous stops at the first
        // shuffle and repeat all: four nexts visit every song once and come back; previous goes back one
        String s = keys(3, 0, "6666");
        assertEquals("0", s.substring(3));
        assertEquals(4, new java.util.HashSet(java.util.Arrays.asList(s.split(""))).size());
        assertEquals(s.charAt(2) - '0', press('4'));
        // shuffle once: the "next" label is drawn every frame and must not use up the order; previous goes back one
        AppState.frameCounter = 4;
        pm.selectList("rings*", 4);
        pm.selectList("allmusic*", 0);   // a new shuffle order
        pm.playIndex(0);
        int a = press('6');
        for (int i = 0; i < 50; i++) pm.getNextSong();
        FileEntry label = pm.getNextSong();
        int b = press('6');
        assertEquals(label, pm.getCurrentSong());
        assertTrue(a != b);
        assertEquals(a, press('4'));
    }

    // the phone's player closes itself when it stops, on the sound system's thread: a song change must not close it once
    // more from the MIDlet's thread, or the phone's list of players (not safe from two threads) breaks
    @Test
    public void aSongChangeClosesThePhonesPlayerOnce() throws Exception {
        final boolean[] twice = {false};
        java.lang.reflect.Field list = org.microemu.MIDletBridge.class.getDeclaredField("players");
        list.setAccessible(true);
        list.set(null, new ArrayList((ArrayList) list.get(null)) {
            public synchronized boolean remove(Object o) {
                if (!super.remove(o)) twice[0] = true;
                return true;
            }
        });
        AppState.frameCounter = 2;
        pm.playAt(0);
        Thread.sleep(500);
        pm.playAt(1);   // releases the playing song's player
        Thread.sleep(500);
        assertFalse(twice[0]);
        assertTrue(pm.isStarted());
    }

    static void wipe(File dir) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            wipe(files[i]);
            files[i].delete();
        }
    }

    // a 3 s catalogue song on the card of the headless MIDlet ends and the next starts (in order), or the same again (repeat one)
    @Test
    public void aSongThatEndsIsFollowedAsThePlayModeSays() throws Exception {
        File home = new File("target/home-pb").getAbsoluteFile();
        wipe(home);
        File rings = new File(home, ".microemulator/filesystem/e/Rings");
        rings.mkdirs();
        new File(home, ".microemulator/filesystem/c").mkdirs();
        Files.copy(new File("stubs/catalogue/songs/101.mp3").toPath(), new File(rings, "a.mp3").toPath());
        Files.copy(new File("stubs/catalogue/songs/105.mp3").toPath(), new File(rings, "b.mp3").toPath());
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
                "-Dsun.reflect.inflationThreshold=2147483647",   // reflective calls into the MIDlet's loader stay native
                "-cp", System.getProperty("java.class.path"), "PlaybackProbe").redirectErrorStream(true);
        pb.environment().put("PULSE_SERVER", "unix:/tmp/pa.sock");   // HOST.md's null sink: the song plays in real time
        StringBuffer out = new StringBuffer();
        String last = "";
        for (int attempt = 0; attempt < 2 && out.length() == 0; attempt++) {   // the emulator itself seldom fails to start: once more
            Process p = pb.start();
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
            for (String line; (line = in.readLine()) != null; last = line) if (line.matches("(ORDER|STOP|REPEAT) .*")) out.append(line).append(' ');
            p.destroy();
        }
        assertEquals("last line: " + last, "ORDER 0 1 STOP 1 false REPEAT 0 true ", out.toString());
    }

    // choosing a shuffle mode makes a new order in which, as in any fair shuffle, about one song
    // in ten keeps its place
    @Test
    public void aShuffleOrderMovesMostSongs() {
        PlaylistManager ten = new PlaylistManager();
        for (int i = 0; i < 10; i++) ten.getSongs().addElement(new FileEntry("e/ten/" + i + ".mp3"));
        ten.selectList("allmusic*", 0);
        int kept = 0;
        for (int n = 0; n < 100; n++) {
            ten.setPlayMode(4);   // shuffle once: a new order, whose songs "next" takes one by one
            for (int i = 0; i < 10; i++) {
                if (ten.getNextSong() == ten.getSongs().elementAt(i)) kept++;
                ten.advanceNext();
            }
        }
        assertTrue("kept " + kept, kept < 200);
    }

    // repeat all and shuffle repeat-all on a list of which no song plays: each is tried once, then it
    // stops
    @Test
    public void wrapAroundStopsWhenNoSongPlays() {
        PlaylistManager none = new PlaylistManager();
        for (int i = 0; i < 3; i++) none.getSongs().addElement(new FileEntry("e/none/" + i + ".mp3"));
        none.selectList("allmusic*", 0);
        for (int mode = 2; mode <= 3; mode++) {
            none.setPlayMode(mode);
            none.playIndex(0);
            none.skipToNext();   // as at the end of a song
            assertFalse(none.isStarted());
        }
    }
}
