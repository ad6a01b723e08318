import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The song-file readers of MainMenuScreen and the lyric search reply (PLAYER helper, issues 5-8). */
public class PlayerTest {

    @BeforeClass
    public static void phone() throws Exception {
        Phone.start();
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
        MainMenuScreen.readTags(e, 1, true);
        assertEquals(128, e.getIndex());
        assertEquals(44100, e.getCount());
        assertEquals(41700L, e.getOffset());
        assertFalse(e.isValid());
        assertEquals(2606L, e.getSize() / 1000);   // 41700 bytes at 128 kbps
    }

    @Test
    public void xingHeaderMarksVbrAndCountsFrames() throws Exception {
        FileEntry e = new FileEntry(card("vbr.mp3", new byte[][] {id3v2(new String[] {"TIT2"}, new String[] {"x"}), frames(10, 200)}));
        MainMenuScreen.readTags(e, 1, true);
        assertTrue(e.isValid());
        assertEquals(5224L, e.getSize() / 1000);   // 200 frames of 1152 samples at 44.1 kHz
        assertTrue(e.getLength() > 10);
    }

    @Test
    public void id3v2IsReadAndId3v1FillsTheRest() throws Exception {
        FileEntry e = new FileEntry(card("tags.mp3", new byte[][] {
            id3v2(new String[] {"TIT2", "TPE1", "TALB"}, new String[] {"Песня", "Исполнитель", "Альбом"}),
            frames(20, 0), id3v1("Other", "Другой", "2009", 13)}));
        MainMenuScreen.loadExtras(e, true, false, true, false);
        assertEquals("Песня", e.getTitle());
        assertEquals("Исполнитель", e.getAlbum());
        assertEquals("Альбом", e.getComment());
        assertEquals("2009", e.getGenre());
        assertEquals("Pop", e.getNote());
        assertEquals("3", e.getUrl());
        assertTrue(e.isDirectory());
        assertEquals(128, e.getIndex());
    }

    @Test
    public void cyrillicId3v1InGb2312IsReadBack() throws Exception {
        FileEntry e = new FileEntry(card("v1.mp3", new byte[][] {frames(5, 0), id3v1("Ёлка", "Группа", "1999", 17)}));
        MainMenuScreen.loadExtras(e, false, false, true, false);
        assertEquals("Ёлка", e.getTitle());
        assertEquals("Группа", e.getAlbum());
        assertEquals("Rock", e.getNote());
    }

    @Test
    public void titleAndSingerComeFromTheFileNameWhenTagsAreMissing() {
        FileEntry e = new FileEntry("e/Music/Кино - Группа крови.mp3");
        String[] t = MainMenuScreen.splitTitle(e, true);
        assertEquals("Группа крови", t[0]);
        assertEquals("Кино", t[1]);
        String[] d = MainMenuScreen.buildDetail(e, true);
        assertEquals("e/Music/", d[0]);
        assertEquals("Кино - Группа крови.mp3", d[1]);
    }

    @Test
    public void lyricSearchReplyIsRead() throws Exception {
        ListResponse r = ListResponse.read(new ByteArrayInputStream(("<lyric><errcode val=\"0\" desc=\"ok\"/><page url=\"http://p.example/\"/>"
                + "<file url=\"http://krc.example/krc/down.aspx?f=Кино - Группа крови.krc\"/></lyric>").getBytes("UTF-8")));
        assertEquals(0, r.getId());
        assertEquals("http://krc.example/krc/down.aspx?f=Кино - Группа крови.krc", r.getDescription());
        assertEquals("http://p.example/", r.getLink());
        assertNull(r.getThumbnailUrl());
        r = ListResponse.read(new ByteArrayInputStream("<lyric><errcode val=\"1\" desc=\"нет\"/><update url=\"http://u/k.jad\" type=\"2\"/></lyric>".getBytes("UTF-8")));
        assertEquals(1, r.getId());
        assertEquals("http://u/k.jad", r.getThumbnailUrl());
        assertEquals(2, r.getSize());
        assertNull(ListResponse.read(new ByteArrayInputStream("not xml".getBytes())));
    }
}
