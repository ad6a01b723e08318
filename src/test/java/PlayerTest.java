import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The song-file readers of LyricsScreen and the lyric search reply. */
public class PlayerTest {

    @BeforeClass
    public static void phone() throws Exception {
        Phone.device();   // the lyric view lays out rows with the lyrics font
    }

    // n MPEG-1 layer III frames, 128 kbps, 44.1 kHz, joint stereo; the first one carries a Xing header when xingFrames > 0
    private static byte[] frames(int n, int xingFrames) {
        byte[] b = new byte[n * 417];
        for (int i = 0; i < n; i++) {
            b[i * 417] = (byte) 0xFF; b[i * 417 + 1] = (byte) 0xFB; b[i * 417 + 2] = (byte) 0x90; b[i * 417 + 3] = (byte) 0x44;
        }
        if (xingFrames > 0) {
            System.arraycopy("Xing".getBytes(), 0, b, 36, 4);
            b[43] = 1;
            b[44] = (byte) (xingFrames >> 24); b[45] = (byte) (xingFrames >> 16); b[46] = (byte) (xingFrames >> 8); b[47] = (byte) xingFrames;
        }
        return b;
    }

    private static byte[] id3v2(String[] ids, String[] values) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < ids.length; i++) {
            byte[] text = values[i].getBytes("UTF-16");
            int size = text.length + 1;
            body.write(ids[i].getBytes());
            body.write(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 1});
            body.write(text);
        }
        int len = body.size();
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        tag.write(new byte[] {'I', 'D', '3', 3, 0, 0, (byte) (len >> 21 & 0x7F), (byte) (len >> 14 & 0x7F), (byte) (len >> 7 & 0x7F), (byte) (len & 0x7F)});
        tag.write(body.toByteArray());
        return tag.toByteArray();
    }

    private static byte[] id3v1(String title, String singer, String year, int genre) throws Exception {
        byte[] t = new byte[128];
        System.arraycopy("TAG".getBytes(), 0, t, 0, 3);
        byte[] s = title.getBytes("GB2312");
        System.arraycopy(s, 0, t, 3, s.length);
        s = singer.getBytes("GB2312");
        System.arraycopy(s, 0, t, 33, s.length);
        System.arraycopy(year.getBytes(), 0, t, 93, 4);
        t[126] = 3;
        t[127] = (byte) genre;
        return t;
    }

    private static String card(String name, byte[][] parts) throws Exception {
        File f = new File(Phone.card, "e/" + name);
        FileOutputStream out = new FileOutputStream(f);
        for (int i = 0; i < parts.length; i++) out.write(parts[i]);
        out.close();
        return "e/" + name;
    }

    @Test
    public void constantBitrateHeaderGivesQualityAndDuration() throws Exception {
        FileEntry e = new FileEntry(card("cbr.mp3", new byte[][] {frames(100, 0)}));
        LyricsScreen.readHeader(e, 1, true);
        assertEquals(128, e.getBitrate());
        assertEquals(44100, e.getSampleRate());
        assertEquals(41700L, e.getFileSize());
        assertFalse(e.isVbr());
        assertEquals(2606L, e.getDuration() / 1000);   // 41700 bytes at 128 kbps
    }

    @Test
    public void xingHeaderMarksVbrAndCountsFrames() throws Exception {
        FileEntry e = new FileEntry(card("vbr.mp3", new byte[][] {id3v2(new String[] {"TIT2"}, new String[] {"x"}), frames(10, 200)}));
        LyricsScreen.readHeader(e, 1, true);
        assertTrue(e.isVbr());
        assertEquals(5224L, e.getDuration() / 1000);   // 200 frames of 1152 samples at 44.1 kHz
        assertTrue(e.getId3v2Size() > 10);
    }

    @Test
    public void id3v2IsReadAndId3v1FillsTheRest() throws Exception {
        FileEntry e = new FileEntry(card("tags.mp3", new byte[][] {
            id3v2(new String[] {"TIT2", "TPE1", "TALB"}, new String[] {"Песня", "Исполнитель", "Альбом"}),
            frames(20, 0), id3v1("Other", "Другой", "2009", 13)}));
        LyricsScreen.readTags(e, true, false, true, false);
        assertEquals("Песня", e.getTitle());
        assertEquals("Исполнитель", e.getSinger());
        assertEquals("Альбом", e.getAlbum());
        assertEquals("2009", e.getYear());
        assertEquals("Pop", e.getGenre());
        assertEquals("3", e.getTrack());
        assertTrue(e.hasId3v1());
        assertEquals(128, e.getBitrate());
    }

    @Test
    public void cyrillicId3v1InGb2312IsReadBack() throws Exception {
        FileEntry e = new FileEntry(card("v1.mp3", new byte[][] {frames(5, 0), id3v1("Ёлка", "Группа", "1999", 17)}));
        LyricsScreen.readTags(e, false, false, true, false);
        assertEquals("Ёлка", e.getTitle());
        assertEquals("Группа", e.getSinger());
        assertEquals("Rock", e.getGenre());
    }

    @Test
    public void titleAndSingerComeFromTheFileNameWhenTagsAreMissing() {
        FileEntry e = new FileEntry("e/Music/Кино - Группа крови.mp3");
        String[] t = LyricsScreen.splitTitle(e, true);
        assertEquals("Группа крови", t[0]);
        assertEquals("Кино", t[1]);
        String[] d = LyricsScreen.buildDetail(e, true);
        assertEquals("e/Music/", d[0]);
        assertEquals("Кино - Группа крови.mp3", d[1]);
    }

    @Test
    public void lyricSearchReplyIsRead() throws Exception {
        LyricReply r = LyricReply.read(new ByteArrayInputStream(("<lyric><errcode val=\"0\" desc=\"ok\"/><page url=\"http://p.example/\"/>"
                + "<file url=\"http://krc.example/krc/down.aspx?f=Кино - Группа крови.krc\"/></lyric>").getBytes("UTF-8")));
        assertEquals(0, r.getCode());
        assertEquals("http://krc.example/krc/down.aspx?f=Кино - Группа крови.krc", r.getFileUrl());
        assertEquals("http://p.example/", r.getPageUrl());
        assertNull(r.getThumbnailUrl());
        r = LyricReply.read(new ByteArrayInputStream("<lyric><errcode val=\"1\" desc=\"нет\"/><update url=\"http://u/k.jad\" type=\"2\"/></lyric>".getBytes("UTF-8")));
        assertEquals(1, r.getCode());
        assertEquals("http://u/k.jad", r.getThumbnailUrl());
        assertEquals(2, r.getSize());
        assertNull(LyricReply.read(new ByteArrayInputStream("not xml".getBytes())));
    }

    // SongInfoForm's "save" (command 22 -> SaveResultListener) on a catalogue song, read back by the program and by bytes
    @Test
    public void editedTagsAreWrittenAsId3v1AndId3v2AndReadBack() throws Exception {
        File f = new File(Phone.card, "e/edit.mp3");
        byte[] before = Files.readAllBytes(new File("stubs/catalogue/songs/103.mp3").toPath());
        Files.write(f.toPath(), before);
        AppState.hasNetwork = false;
        FileEntry song = new FileEntry("e/edit.mp3"), copy = new FileEntry(song.getPath());
        LyricsScreen.readTags(copy, true, false, true, false);
        long audio = copy.getFileSize() - copy.getId3v2Size() - (copy.hasId3v1() ? 128 : 0);
        song.tagsEdited = true;
        copy.setTitle("Ёлка");
        copy.setSinger("Мария Ива");
        copy.setAlbum("Album");
        copy.setYear("2009");
        copy.setGenre("Rock");
        assertTrue(LyricsScreen.saveEntry(copy, false, true));
        song.editedTitle = copy.getTitle();
        LyricsScreen.readInfo(song);
        assertEquals("Ёлка", song.getTitle());
        assertEquals("Мария Ива", song.getSinger());
        assertEquals("Album", song.getAlbum());
        assertEquals("2009", song.getYear());
        assertEquals("Rock", song.getGenre());

        byte[] b = Files.readAllBytes(f.toPath());
        int v2 = 10 + ((b[6] & 0x7F) << 21 | (b[7] & 0x7F) << 14 | (b[8] & 0x7F) << 7 | b[9] & 0x7F);
        assertEquals("ID3" + (char) 3, new String(b, 0, 4, "ISO-8859-1"));
        assertEquals(audio, b.length - v2 - 128);   // the audio is kept whole between the tags
        int at = new String(b, 0, v2, "ISO-8859-1").indexOf("TIT2");
        int size = (b[at + 4] & 0xFF) << 24 | (b[at + 5] & 0xFF) << 16 | (b[at + 6] & 0xFF) << 8 | b[at + 7] & 0xFF;
        assertEquals(1, b[at + 10]);
        assertEquals("Ёлка", new String(b, at + 11, size - 1, "UTF-16").replace("\0", ""));
        int t = b.length - 128;
        assertEquals("TAG", new String(b, t, 3, "ISO-8859-1"));
        assertEquals("Ёлка", new String(b, t + 3, 8, "GB2312"));
        assertEquals(0, b[t + 11]);
        assertEquals("2009", new String(b, t + 93, 4, "ISO-8859-1"));
        assertEquals(17, b[t + 127]);
    }


    // Mp3TagWriter's ID3v1 keeps each field of the entry in its place and length and takes the number
    // of a "3/12" track; its ID3v2.3 asked for UTF-8 writes UTF-16, the Unicode that 2.3 has
    @Test
    public void mp3TagWriterWritesEachFieldInItsPlace() throws Exception {
        File f = new File(Phone.card, "e/mp3tag.mp3");
        Files.write(f.toPath(), frames(20, 0));
        AppState.hasNetwork = false;
        FileEntry e = new FileEntry("e/mp3tag.mp3");
        e.setTitle("Песня");
        e.setSinger("Группа с длинным названием");   // 49 bytes in GB2312, the field has 30
        e.setYear("2009");
        e.setTrack("3/12");
        assertTrue(Mp3TagWriter.writeId3v1Tag(e, "gb2312"));
        FileEntry v1 = new FileEntry(e.getPath());
        LyricsScreen.readTags(v1, false, false, true, false);
        assertEquals("Песня", v1.getTitle());
        assertEquals("Группа с длинным", v1.getSinger());
        assertNull(v1.getAlbum());
        assertEquals("2009", v1.getYear());
        assertEquals("3", v1.getTrack());

        assertTrue(new Mp3TagWriter().writeId3v2Tag(e, "UTF-8"));
        byte[] b = Files.readAllBytes(f.toPath());
        assertEquals("ID3" + (char) 3 + "\0", new String(b, 0, 5, "ISO-8859-1"));
        assertEquals("TIT2", new String(b, 10, 4, "ISO-8859-1"));
        assertEquals(1, b[20]);   // UTF-16 with a byte order mark
        FileEntry v2 = new FileEntry(e.getPath());
        LyricsScreen.readTags(v2, false, false, true, false);
        assertEquals("Группа с длинным названием", v2.getSinger());
    }

    private static LyricEngine lyricsOf(String song, String lyricName, String text, int type) throws Exception {
        new File(Phone.card, "e/Lyr").mkdirs();
        Files.write(new File(Phone.card, "e/Lyr/" + lyricName).toPath(), text.getBytes("UTF-8"));
        AppState.basePath = "e/";
        AppState.screenWidth = 240;
        LyricEngine.setProgress(0);
        LyricEngine lyrics = new LyricEngine();
        lyrics.show(new FileEntry("e/Lyr/" + song), 60000000L, type, 1);   // command 7: the lyrics of the song on the card
        assertTrue(lyrics.hasLyrics());
        return lyrics;
    }

    // the lyric line at the play position (microseconds), as screen 2 highlights it
    private static String lineAt(LyricEngine lyrics, long ms) {
        lyrics.updatePosition(ms * 1000);
        for (int i = 0; i < lyrics.rows.length; i++) if (lyrics.rowLine[i] == lyrics.current) return lyrics.rows[i];
        return null;
    }

    // LRC with several stamps on a line, [mm:ss] and an offset; seeks back and forth
    @Test
    public void lrcLinesFollowThePlayPosition() throws Exception {
        LyricEngine lyrics = lyricsOf("Кино - Звезда.mp3", "Кино - Звезда.lrc", "\uFEFF[ti:Звезда]\r\n[offset:500]\r\n"
                + "[00:01.00]Первая\r\n[00:05.50][00:20.00]Припев\r\n[00:10]Вторая\r\n", 2);
        assertNull(lineAt(lyrics, 200));
        assertEquals("Первая", lineAt(lyrics, 600));
        assertEquals("Припев", lineAt(lyrics, 5200));
        assertEquals("Вторая", lineAt(lyrics, 12000));
        assertEquals("Припев", lineAt(lyrics, 25000));
        assertEquals("Первая", lineAt(lyrics, 3000));   // seek backwards
        assertEquals("Вторая", lineAt(lyrics, 9600));
    }

    // the catalogue's KRC (what the stand-in serves), line and sung words by position
    @Test
    public void krcLinesAndWordsFollowThePlayPosition() throws Exception {
        String krc = new String(Files.readAllBytes(new File("stubs/catalogue/lyrics/103.krc").toPath()), "UTF-8");
        LyricEngine lyrics = lyricsOf("Мария Светлова - Ночной город.mp3", "Мария Светлова - Ночной город.krc", krc, 0);
        assertEquals("Огни горят до утра", lineAt(lyrics, 1600));
        assertEquals(5, lyrics.sungChars());            // "Огни " sung, "горят" not begun
        assertEquals("И поёт душа", lineAt(lyrics, 4000));
        assertEquals("Ночной город не спит", lineAt(lyrics, 100));   // seek backwards
        assertEquals("Я иду по мостовой", lineAt(lyrics, 2500));
    }

    // the lyric service names a lyric address without a file name; the failed fetch ends the busy icon
    @Test
    public void failedLyricFetchEndsTheBusyIcon() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] b = "<lyric><errcode val=\"0\" desc=\"ok\"/><file url=\"http://krc.example/krc/down.aspx?id=103\"/></lyric>".getBytes("UTF-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        String gateway = AppState.gateway;
        try {
            AppState.gateway = "127.0.0.1:" + server.getAddress().getPort();
            AppState.accessPoint = 0;
            AppState.basePath = "e/";
            LyricEngine lyrics = new LyricEngine();
            lyrics.show(new FileEntry("e/Кино - Кукушка.mp3"), 60000000L, 0, 1);
            for (int i = 0; i < 50 && !lyrics.isLoaded(); i++) Thread.sleep(100);
            assertTrue(lyrics.isLoaded());
            assertFalse(AppState.seeking);
        } finally {
            AppState.gateway = gateway;
            server.stop(0);
        }
    }
}
