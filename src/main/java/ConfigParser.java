import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the background config:
 * <errcode val="0"/> <update url=".." type="1|2"/> <page url=".."/> <image url=".."/>...
 */
final class ConfigParser {

    private final KXmlParser parser = new KXmlParser();
    private SearchResult result;

    public final void parse(InputStream in) {
        // Cleared first, so a null stream or a failed parse leaves getUpdateInfo() returning null
        // rather than an earlier result.
        result = null;
        if (in == null) return;
        SearchResult r = new SearchResult();
        try {
            parser.setInput(in, null);
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                // Only start tags are read and unknown tags are skipped. A repeated tag overwrites
                // the value set before it.
                if (parser.next() != XmlPullParser.START_TAG) continue;
                String name = parser.getName().toLowerCase();
                String val = attribute("val"), url = attribute("url");
                if (name.equals("errcode")) {
                    // A missing or non-numeric val gives -1.
                    r.status = toInt(val, -1);
                } else if (name.equals("update")) {
                    r.message = url;
                    r.total = toInt(attribute("type"), 0);
                } else if (name.equals("page")) {
                    r.pageUrl = url;
                } else if (name.equals("image") && url != null) {
                    r.items.addElement(new NameValuePair(url, null));
                }
            }
            // Published only after the whole document has been read.
            result = r;
        } catch (XmlPullParserException e) {
            System.out.println("ConfigParser@" + e.getMessage());
        } catch (IOException e) {
            System.out.println("ConfigParser@" + e.getMessage());
        }
    }

    public final SearchResult getUpdateInfo() {
        return result;
    }

    private String attribute(String name) {
        // Names are compared in lower case, so the name passed in must be lower case.
        for (int i = parser.getAttributeCount() - 1; i >= 0; i--) {
            if (parser.getAttributeName(i).toLowerCase().equals(name)) return parser.getAttributeValue(i);
        }
        return null;
    }

    static int toInt(String s, int def) {
        try {
            // Surrounding spaces are allowed (" 2 " gives 2). Null or non-numeric input gives def.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }
}
