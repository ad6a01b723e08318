/*
 * Reads an XML order reply into one reused OrderResponse with a kXML pull parser. parseResponse
 * clears the response and then walks the events. A start tag sets currentTag from its lower-cased
 * name, a text event stores into the field currentTag selects, and an end tag sets currentTag to
 * -1 so text between elements is ignored. Numeric elements go through number, which turns blank or
 * bad text into 0. The stream is closed when parsing ends, and getSongInfo returns the same object
 * every time, so the next parse replaces its values.
 */
import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 收费歌曲请求获取详细指令响应信息解析
 */
public final class SongInfoParser {

    /**
     * Only checked for null in parseResponse; each parse reads through a fresh KXmlParser created
     * there.
     */
    private KXmlParser xmlReader;
    /**
     * One instance serves the parser's whole life: each parse resets and refills it, and holders
     * of getSongInfo's result see the new values.
     */
    private OrderResponse songInfo;

    // 内部辅助变量：当前标签编号
    private int currentTag;

    public SongInfoParser() {

        xmlReader = new KXmlParser();
        songInfo = new OrderResponse();

    }

    /**
     * 具体解析方法。
     *
     * @param inputstream 响应数据流，解析后关闭
     */
    public final void parseResponse(InputStream inputstream) {

        // Any null returns at once, leaving the previous result in place and the stream unclosed.
        if ((xmlReader == null) || (songInfo == null) || (inputstream == null)) {
            return;
        }

        // Resetting first means an element missing from this reply keeps its reset value rather
        // than the previous reply's.
        songInfo.reset();

        KXmlParser xmlreader = new KXmlParser();
        try {
            // Errors here are only printed. The loop then starts from event 0 and stops at the
            // first next call that fails.
            xmlreader.setInput(inputstream, null);
        } catch (XmlPullParserException parseexception) {
            parseexception.printStackTrace();
        }

        int i = 0;
        try {
            i = xmlreader.getEventType();
        } catch (XmlPullParserException parseexception1) {
            parseexception1.printStackTrace();
        }

        // Event codes are XmlPullParser constants: 1 END_DOCUMENT, 2 START_TAG, 3 END_TAG, 4 TEXT.
        while (i != 1) {
            switch (i) {
                case 3:
                    // Clearing on every end tag keeps whitespace between elements from overwriting
                    // the value just read.
                    currentTag = -1;
                    break;
                case 2:
                    String tagName;
                    // Names are lower-cased, so ReturnCode and returncode both match; an unknown
                    // name leaves currentTag unchanged.
                    if ((tagName = xmlreader.getName().toLowerCase()) != null) {

                        if (tagName.equals("returncode")) {
                            currentTag = 0;
                            break;
                        }
                        if (tagName.equals("returndesc")) {
                            currentTag = 1;
                            break;
                        }
                        if (tagName.equals("songname")) {
                            currentTag = 2;
                            break;
                        }
                        if (tagName.equals("singername")) {
                            currentTag = 3;
                            break;
                        }
                        if (tagName.equals("songsize")) {
                            currentTag = 4;
                            break;
                        }
                        if (tagName.equals("songformat")) {
                            currentTag = 5;
                            break;
                        }
                        if (tagName.equals("songlength")) {
                            currentTag = 6;
                            break;
                        }
                        if (tagName.equals("hash")) {
                            currentTag = 7;
                            break;
                        }
                        if (tagName.equals("explain")) {
                            currentTag = 8;
                            break;
                        }
                        if (tagName.equals("remark")) {
                            currentTag = 9;
                            break;
                        }
                        if (tagName.equals("stat")) {
                            currentTag = 10;
                            break;
                        }
                        if (tagName.equals("price")) {
                            currentTag = 11;
                            break;
                        }
                        if (tagName.equals("serviceid")) {
                            currentTag = 12;
                            break;
                        }
                        if (tagName.equals("validdata")) {
                            currentTag = 13;
                            break;
                        }
                        if (tagName.equals("orderaddress")) {
                            currentTag = 14;
                            break;
                        }
                        if (tagName.equals("returnaddress")) {
                            currentTag = 15;
                            break;
                        }
                        if (tagName.equals("downloadaddress")) {
                            currentTag = 16;
                            break;
                        }
                        if (tagName.equals("fullscreen")) {
                            currentTag = 17;
                            break;
                        }
                        if (tagName.equals("wappath")) {
                            currentTag = 18;
                        }
                    }
                    break;
                case 4:
                    // Each text event for an element replaces its field instead of adding to it.
                    switch (currentTag) {
                        default:
                            break;
                        case 0:
                            songInfo.resultCode = xmlreader.getText().trim();
                            break;
                        case 1:
                            songInfo.resultMessage = xmlreader.getText().trim();
                            break;
                        case 2:
                            songInfo.title = xmlreader.getText().trim();
                            break;
                        case 3:
                            songInfo.artist = xmlreader.getText().trim();
                            break;
                        case 4:
                            // For example, " 2048 " is trimmed by number and stored as 2048, while
                            // "2k" becomes 0.
                            songInfo.size = number(xmlreader.getText());
                            break;
                        case 5:
                            songInfo.format = xmlreader.getText().trim();
                            break;
                        case 6:
                            songInfo.duration = number(xmlreader.getText());
                            break;
                        case 7:
                            String hashStr = xmlreader.getText();
                            hashStr = hashStr.trim();

                            break;
                        case 8:
                            songInfo.explain = xmlreader.getText().trim();
                            break;
                        case 9:
                            String riskStr = xmlreader.getText();
                            riskStr = riskStr.trim();


                            break;
                        case 10:
                            songInfo.status = xmlreader.getText().trim();
                            break;
                        case 11:
                            songInfo.price = xmlreader.getText().trim();
                            System.out.println("price2=" + songInfo.price);
                            break;
                        case 12:
                            songInfo.serviceId = xmlreader.getText().trim();
                            break;
                        case 13:
                            xmlreader.getText().trim();
                            break;

                        case 14:
                            xmlreader.getText().trim();
                            break;

                        case 15:
                            songInfo.redirectUrl = xmlreader.getText().trim();
                            break;

                        case 16:
                            songInfo.downloadUrl = xmlreader.getText().trim();
                            break;

                        case 17:
                            // The parsed long is narrowed to int; for example, "1" gives 1 and
                            // empty text gives 0.
                            songInfo.fullscreen = (int) number(xmlreader.getText());
                            break;

                        case 18:
                            songInfo.wapPath = xmlreader.getText().trim();
                            break;
                    }
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                default:
                    break;
            }

            try {
                // On a parse or IO error the loop breaks, and the fields filled so far stay in
                // songInfo.
                i = xmlreader.next();
            } catch (XmlPullParserException parseexception2) {
                parseexception2.printStackTrace();
                break; // the reply can be read no further: asking again fails again
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
                break;
            }
        }

        try {
            xmlreader.next();
        } catch (XmlPullParserException parseexception3) {
            parseexception3.printStackTrace();
        } catch (IOException ioexception1) {
            ioexception1.printStackTrace();
        }

        // Reached on every path past the null check, so the stream is closed even after parse
        // errors.
        try {
            inputstream.close();
        } catch (IOException ioexception2) {
            ioexception2.printStackTrace();
        }

    }

    // a number element's text; empty or not a number reads as 0, as in a reply without it
    private static long number(String text) {
        // Trimming lets padded numbers parse; for example, "-5" gives -5 and "" gives 0.
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * 获取解析后的 OrderResponse 对象
     *
     * @return 解析结果
     */
    public final OrderResponse getSongInfo() {
        // Returns the shared instance that the next parse will reset.
        return songInfo;
    }

}
