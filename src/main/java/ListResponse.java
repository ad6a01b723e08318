import java.io.InputStream;

/**
 * The lyric service's answer to a search:
 * <lyric><errcode val="0|1|100|n" desc=".."/>[<update url=".." type="1|2"/>][<page url=".."/>]<file url="..=name.ext"/></lyric>
 */
final class ListResponse {

    private int id = -1;            // 0 found, 1 none, 100 nothing to say, other: show the message
    private String name = "";       // message
    private String description;     // lyric file URL
    private String link;            // page URL for AppCore.updateLink
    private String thumbnailUrl;    // update URL
    private int size;               // 1 optional, 2 forced update

    static ListResponse read(InputStream in) {
        ListResponse r = new ListResponse();
        XmlReader parser = new XmlReader();
        try {
            parser.setInput(in, null);
            while (parser.getEventType() != 1) {
                if (parser.next() != 2) continue;
                String tag = parser.getName().toLowerCase();
                if (tag.equals("errcode")) {
                    r.id = toInt(attribute(parser, "val"));
                    r.name = attribute(parser, "desc");
                } else if (tag.equals("update")) {
                    r.thumbnailUrl = attribute(parser, "url");
                    r.size = toInt(attribute(parser, "type"));
                } else if (tag.equals("page")) {
                    r.link = attribute(parser, "url");
                } else if (tag.equals("file")) {
                    r.description = attribute(parser, "url");
                }
            }
        } catch (Exception e) {
            LyricEngine.log("bad answer " + e);
        }
        if (r.name == null) r.name = "";
        return r.id < 0 ? null : r;
    }

    private static String attribute(XmlReader parser, String key) {
        for (int i = parser.getAttributeCount() - 1; i >= 0; i--) {
            if (parser.getAttributeName(i).toLowerCase().equals(key)) return parser.getAttributeValue(i);
        }
        return null;
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    final int getId() {
        return id;
    }

    final String getName() {
        return name;
    }

    final String getDescription() {
        return description;
    }

    final String getLink() {
        return link;
    }

    final String getThumbnailUrl() {
        return thumbnailUrl;
    }

    final int getSize() {
        return size;
    }
}
