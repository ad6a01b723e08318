/** Small helpers of the network code. */
public final class Utils {

    /** A link as found in a page or a Location header, made an absolute http URL. */
    public static String normalizeUrl(String url) {
        if (url == null) return null;
        url = url.trim();
        for (int i; (i = url.indexOf("&amp;")) >= 0; )
            url = url.substring(0, i + 1).concat(url.substring(i + 5));
        return url.indexOf("://") < 0 ? "http://".concat(url) : url;
    }
}
