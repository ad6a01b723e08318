import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** The service replies read by the first commit's parsers. */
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
}
