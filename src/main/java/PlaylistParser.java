import java.io.ByteArrayInputStream;

import org.kxml2.io.KXmlParser;

/** Reads a ring portal list reply (list, page or search result) into a QueryResult of PortalItem rows. */
public final class PlaylistParser {

    public static QueryResult parse(ByteArrayInputStream in) {
        QueryResult r = new QueryResult();
        PortalItem item = null;
        // Becomes true at the first returncode. Without one the reply gives null, even if it had
        // items.
        boolean coded = false;
        try {
            KXmlParser x = new KXmlParser();
            x.setInput(in, null);
            String tag = null;
            for (int e = x.getEventType(); e != 1; e = x.next()) {
                if (e == 2) {
                    tag = x.getName().toLowerCase();
                    if (tag.equals("item")) {
                        // Each item is added at its start tag, so items keep document order even
                        // when fields are missing.
                        item = new PortalItem("");
                        r.items.addElement(item);
                    }
                } else if (e == 3) {
                    // Tags after the item's end tag go to the result, not to the item.
                    if (x.getName().equalsIgnoreCase("item")) item = null;
                    tag = null;
                } else if (e == 4 && tag != null) {
                    String v = x.getText().trim();
                    if (item != null) {
                        if (tag.equals("name")) item.text = v;
                        else if (tag.equals("url")) item.url = v;
                        else if (tag.equals("id")) item.id = v;
                        else if (tag.equals("ordertype")) item.orderType = Integer.parseInt(v);
                    } else if (tag.equals("returncode")) {
                        // A non-numeric code, version or ordertype throws here, and any exception
                        // makes the whole reply null.
                        r.code = Short.parseShort(v);
                        coded = true;
                    } else if (tag.equals("returndesc")) {
                        r.message = v;
                    } else if (tag.equals("listid")) {
                        r.listId = v;
                    } else if (tag.equals("version")) {
                        r.version = Integer.parseInt(v);
                    } else if (tag.equals("extra")) {
                        // extra may repeat; each value is kept, in order.
                        r.extras.addElement(v);
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }
        return coded ? r : null;
    }
}
