import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import org.kxml2.io.KXmlParser;

/** Reads a ring portal detail/price reply (flat XML, tags as SongInfoParser's plus the order ones) into an OrderResponse. */
public final class OrderResponseParser {
    private OrderResponse response;

    public final void parse(ByteArrayInputStream in) {
        // The last result always replaces the previous one. It is null when the reply is not XML
        // or has no return code.
        response = read(in);
    }

    public final OrderResponse getResponse() {
        return response;
    }

    static OrderResponse read(InputStream in) {
        Hashtable t = readTags(in);
        // A reply counts only with a returncode element. Any other missing tag becomes a null
        // field, and a missing number becomes 0.
        if (t == null || t.get("returncode") == null) return null;
        OrderResponse r = new OrderResponse();
        r.resultCode = (String) t.get("returncode");
        r.resultMessage = (String) t.get("returndesc");
        r.title = (String) t.get("songname");
        r.trackName = (String) t.get("trackname");
        r.artist = (String) t.get("singername");
        r.format = (String) t.get("songformat");
        r.size = number(t, "songsize");
        r.duration = number(t, "songlength");
        r.price = (String) t.get("price");
        r.downloadUrl = (String) t.get("downloadaddress");
        r.encryptedUrl = (String) t.get("encryptaddress");
        r.redirectUrl = (String) t.get("returnaddress");
        r.status = (String) t.get("stat");
        // Narrowed to int, so a value beyond the int range wraps.
        r.fullscreen = (int) number(t, "fullscreen");
        r.orderType = (int) number(t, "ordertype");
        r.url = (String) t.get("url");
        r.packId = (String) t.get("packid");
        r.header = (String) t.get("header");
        r.note = (String) t.get("remark");
        r.explain = (String) t.get("explain");
        r.content = (String) t.get("content");
        r.width = (String) t.get("smsnumber");
        r.height = (String) t.get("smstext");
        r.serviceId = (String) t.get("serviceid");
        r.wapPath = (String) t.get("wappath");
        return r;
    }

    static long number(Hashtable t, String tag) {
        try {
            // A missing tag (null) and non-numeric text both throw NumberFormatException here, and
            // both give 0.
            return Long.parseLong((String) t.get(tag));
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    /** Element name (lower case) -> its trimmed text, for a flat reply; null if it is not XML. */
    static Hashtable readTags(InputStream in) {
        Hashtable t = new Hashtable();
        try {
            KXmlParser x = new KXmlParser();
            x.setInput(in, null);
            String tag = null;
            // Event numbers are the XmlPull constants: 1 END_DOCUMENT, 2 START_TAG, 3 END_TAG, 4
            // TEXT.
            for (int e = x.getEventType(); e != 1; e = x.next()) {
                if (e == 2) {
                    tag = x.getName().toLowerCase();
                } else if (e == 3) {
                    // Clearing the tag at every end tag keeps the whitespace between elements from
                    // being stored under the closed element's name.
                    tag = null;
                } else if (e == 4 && tag != null) {
                    // Nesting is ignored: a repeated tag name keeps its last text, whatever its
                    // parent.
                    t.put(tag, x.getText().trim());
                }
            }
        } catch (Exception e) {
            // Any parse error throws away the tags read so far.
            return null;
        }
        return t;
    }
}
