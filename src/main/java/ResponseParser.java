import java.io.InputStream;
import java.util.Hashtable;

/** Reads an order reply: name = result code ("000000" ok), localPath = file to download, url = confirm address. */
public final class ResponseParser {

    public final FileEntry2 parse(InputStream in) {
        Hashtable t = MenuController.readTags(in);
        if (t == null || t.get("returncode") == null) return null;
        FileEntry2 e = new FileEntry2();
        e.name = (String) t.get("returncode");
        e.localPath = (String) t.get("downloadaddress");
        e.url = (String) t.get("orderaddress");
        return e;
    }
}
