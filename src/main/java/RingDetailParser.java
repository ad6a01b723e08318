import java.io.InputStream;
import java.util.Hashtable;

/** Reads a ringback tone (RBT) detail reply into a ResponseDetail (same tags as SongInfoParser). */
public final class RingDetailParser {

    public final ResponseDetail parse(InputStream in) {
        Hashtable t = OrderResponseParser.readTags(in);
        // As in ResponseParser, the result is null without returncode, and each absent tag leaves
        // its field null.
        if (t == null || t.get("returncode") == null) return null;
        ResponseDetail d = new ResponseDetail();
        d.resultCode = (String) t.get("returncode");
        d.resultMessage = (String) t.get("returndesc");
        d.redirectUrl = (String) t.get("returnaddress");
        d.title = (String) t.get("songname");
        d.artist = (String) t.get("singername");
        d.price = (String) t.get("price");
        d.expiry = (String) t.get("validdata");
        d.orderUrl = (String) t.get("orderaddress");
        d.downloadUrl = (String) t.get("downloadaddress");
        return d;
    }
}
