import java.io.InputStream;

import org.kxml2.io.KXmlParser;

/**
 * The lyric service's answer to a search:
 * <lyric><errcode val="0|1|100|n" desc=".."/>[<update url=".." type="1|2"/>][<page url=".."/>]<file url="..=name.ext"/></lyric>
 */
final class LyricReply {

    private int code = -1;          // 0 found, 1 none, 100 nothing to say, other: show the message
    private String message = "";
    private String fileUrl;         // lyric file URL
    private String pageUrl;         // page URL for AppCore.updateLink
    private String thumbnailUrl;    // update URL
    private int size;               // 1 optional, 2 forced update

    /**
     * Returns null when no errcode with a readable non-negative val was seen. A parse error keeps
     * whatever was read before it.
     */
    static LyricReply read(InputStream in) {
        LyricReply r = new LyricReply();
        KXmlParser parser = new KXmlParser();
        try {
            parser.setInput(in, null);
            // Event 1 is END_DOCUMENT and 2 is START_TAG in the pull-parser API. Only start tags
            // are looked at, so tag order does not matter, and a later tag of the same name
            // overwrites an earlier one.
            while (parser.getEventType() != 1) {
                if (parser.next() != 2) continue;
                String tag = parser.getName().toLowerCase();
                if (tag.equals("errcode")) {
                    r.code = toInt(attribute(parser, "val"));
                    r.message = attribute(parser, "desc");
                } else if (tag.equals("update")) {
                    r.thumbnailUrl = attribute(parser, "url");
                    r.size = toInt(attribute(parser, "type"));
                } else if (tag.equals("page")) {
                    r.pageUrl = attribute(parser, "url");
                } else if (tag.equals("file")) {
                    r.fileUrl = attribute(parser, "url");
                }
            }
        } catch (Exception e) {
            LyricEngine.log("bad answer " + e);
        }
        // A missing desc attribute leaves message null, so callers always get at least "".
        if (r.message == null) r.message = "";
        return r.code < 0 ? null : r;
    }

    /**
     * Names compare case-insensitively, and scanning from the end makes the last duplicate
     * attribute win. Null when absent.
     */
    private static String attribute(KXmlParser parser, String key) {
        for (int i = parser.getAttributeCount() - 1; i >= 0; i--) {
            if (parser.getAttributeName(i).toLowerCase().equals(key)) return parser.getAttributeValue(i);
        }
        return null;
    }

    /**
     * Null or non-numeric text yields -1, which read treats as no answer.
     */
    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    final int getCode() {
        return code;
    }

    final String getMessage() {
        return message;
    }

    final String getFileUrl() {
        return fileUrl;
    }

    final String getPageUrl() {
        return pageUrl;
    }

    final String getThumbnailUrl() {
        return thumbnailUrl;
    }

    final int getSize() {
        return size;
    }
}
