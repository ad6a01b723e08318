import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

/** The service replies read by the program's parsers. */
public class ParserTest {

    private static ByteArrayInputStream xml(String text) throws Exception {
        return new ByteArrayInputStream(text.getBytes("UTF-8"));
    }

    @Test
    public void updateReplyIsReadIntoTagInfo() throws Exception {
        UpdateXmlParser parser = new UpdateXmlParser();
        parser.parse(xml("<?xml version=\"1.0\" encoding=\"utf-8\"?><root><ErrCode val=\"0\" desc=\"Новая версия\"/>"
                + "<update URL=\"http://update.example/kugou.jad\"/><iduser val=\"77\"/><notify/>"
                + "<kgp ipaddr=\"1.2.3.4\"/><krc ipaddr=\"5.6.7.8\"/></root>"));
        TagInfo info = parser.getUpdateInfo();
        assertEquals(0, info.getTrack());
        assertEquals("Новая версия", info.getTitle());
        assertEquals("http://update.example/kugou.jad", info.getArtist());
        assertEquals("77", info.getAlbum());
        assertEquals("1.2.3.4", info.getYear());
        assertEquals("5.6.7.8", info.getComment());
    }

    @Test
    public void brokenUpdateReplyKeepsWhatWasRead() throws Exception {
        UpdateXmlParser parser = new UpdateXmlParser();
        parser.parse(xml("<root><errcode val=\"1\"/><update url=\"http://x\""));
        assertEquals(1, parser.getUpdateInfo().getTrack());
        assertNull(parser.getUpdateInfo().getArtist());
    }

    // a detail reply that breaks off (the connection fails, or a tag is left open) ends the parse
    // with what was read; a size, length or fullscreen element that is empty or not a number reads as 0; the stream is closed
    @Test(timeout = 10000)
    public void songInfoReplyThatBreaksOffOrHasBadNumbersIsReadAndClosed() throws Exception {
        final int[] closed = new int[1];
        SongInfoParser parser = new SongInfoParser();
        parser.parseResponse(new InputStream() {
            public int read() throws IOException {
                throw new IOException("connection lost");
            }
            public void close() {
                closed[0]++;
            }
        });
        assertNull(parser.getSongInfo().resultCode);
        parser.parseResponse(new ByteArrayInputStream("<root><returncode>0</returncode><songname>Звёзды</songname><a></b></root>"
                .getBytes("UTF-8")) {
            public void close() {
                closed[0]++;
            }
        });
        assertEquals("Звёзды", parser.getSongInfo().title);
        assertEquals(2, closed[0]);
        parser.parseResponse(xml("<root><returncode>0</returncode><songsize> </songsize><songlength>3 c</songlength>"
                + "<fullscreen>да</fullscreen><songname>Звёзды</songname><price>0.99</price></root>"));
        OrderResponse r = parser.getSongInfo();
        assertEquals(0L, r.size);
        assertEquals(0L, r.duration);
        assertEquals(0, r.fullscreen);
        assertEquals("Звёзды", r.title);
        assertEquals("0.99", r.price);
    }
}
