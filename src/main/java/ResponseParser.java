import java.io.InputStream;
import java.util.Hashtable;

/** Reads an order reply: name = result code ("000000" ok), downloadUrl = file to download, url = confirm address. */
public final class ResponseParser {

    public final OrderReply parse(InputStream in) {
        Hashtable t = OrderResponseParser.readTags(in);
        // No tags or no returncode gives null. Other fields are null when their tag is missing.
        if (t == null || t.get("returncode") == null) return null;
        OrderReply e = new OrderReply();
        e.name = (String) t.get("returncode");
        e.downloadUrl = (String) t.get("downloadaddress");
        e.url = (String) t.get("orderaddress");
        return e;
    }
}
