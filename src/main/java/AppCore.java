import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

/** Device identity, server-given ids, service URLs and the network hand-offs. */
final class AppCore {

    /**
     * Lower-cased and stripped by clean, so it can go straight into a query string. An unset
     * property gives an empty string.
     */
    static final String model = clean(System.getProperty("microedition.platform"));
    static HttpClient httpClient = new HttpClient();

    private static final RecordStorage profile = new RecordStorage("kugou_profile");
    private static String idUser;
    private static String kgpHost;
    private static String krcHost;
    private static String pageUrl;

    /** The update check (dialog 17 on a newer version); started once the start-up is done. */
    static void startTask(int version) {
        new Thread(new UpdateChecker(version, false)).start();
    }

    // these two do nothing
    static void stopTask(int version) {
    }

    static void setTaskEnabled(int version, boolean enabled) {
    }

    /** Device key: a random number made once and kept in RMS. */
    static synchronized long currentValue() {
        // Zero means no key yet, so a fresh key is drawn when the record is empty or the store
        // does not open. A stored key is reused on every call after that.
        long value = profile.open(3) ? profile.readLong(1) : 0L;
        if (value == 0L) {
            value = new Random().nextLong() ^ System.currentTimeMillis();
            profile.writeLong(1, value);
        }
        return value;
    }

    /** value rotated left by bits, as an unsigned decimal string. */
    static String shift(long value, int bits) {
        // Shift counts wrap modulo 64, so 0 and 64 return the value unchanged. The mask clears bit
        // 63, so the string is never negative. Example: 0x8000000000000001 rotated by 1 gives "3".
        return Long.toString(((value << bits) | (value >>> (64 - bits))) & Long.MAX_VALUE);
    }

    /** The user part of the requests: "&ID=" device key (the imei= of the other requests) "&D=" device. */
    static String getProfileString(int index) {
        // The key is taken from AppState.currentDir as it stands at the time of the call.
        return "&ID=" + AppState.currentDir + "&D=" + getDeviceId();
    }

    /** The phone's IMEI where the maker publishes it, else the model. */
    static String getDeviceId() {
        // Checked in this order, and the first non-empty value wins. A value made only of spaces
        // or stripped characters counts as absent.
        String[] keys = {"com.nokia.IMEI", "com.sonyericsson.imei", "com.samsung.imei", "phone.imei", "com.motorola.IMEI"};
        for (int i = 0; i < keys.length; i++) {
            String imei = clean(System.getProperty(keys[i]));
            if (imei.length() > 0) return imei;
        }
        return model;
    }

    static synchronized String getIdUser() {
        // Loaded lazily. A missing record or a store that won't open leaves idUser null, so the
        // read is tried again on the next call.
        if (idUser == null && profile.open(3)) {
            char[] chars = profile.readChars(2);
            if (chars != null && chars.length > 0) idUser = new String(chars);
        }
        return idUser;
    }

    /** Keeps the user id the update service gave. */
    static synchronized void setAlbum(String id) {
        // Null, empty or unchanged ids are ignored, so the store is written only when the id
        // really changes. The field is set only when the store opened.
        if (id != null && id.length() > 0 && !id.equals(getIdUser()) && profile.open(3)) {
            idUser = id;
            profile.writeChars(2, id.toCharArray());
        }
    }

    static void setYear(String host) {
        // An empty host keeps the previous one. Until one is set, the URL builders fall back to
        // their default host.
        if (host != null && host.length() > 0) kgpHost = host;
    }

    static void setComment(String host) {
        if (host != null && host.length() > 0) krcHost = host;
    }

    static void updateLink(String url) {
        // Unlike the hosts, an empty URL is accepted here; only null is ignored.
        if (url != null) pageUrl = url;
    }

    /** The background images config for this screen size. */
    static String buildUrl(int version, int width, int height) {
        return "http://update.example/newmkg/bgimage.aspx?ver=" + version + "&w=" + width + "&h=" + height
                + "&imei=" + AppState.currentDir;
    }

    static String buildPriceUrl(String song, int start, int end) {
        return "http://m.ringportal.example/EntCenter/Player/CRPrice.aspx?song=" + enc(song)
                + "&start=" + start + "&end=" + end + "&imei=" + AppState.currentDir + "&ver=" + 23200;
    }

    /** Lyric search on the krc host that update.aspx named. */
    static String buildLyricUrl(String title, String singer, String name, long durationMs) {
        return "http://" + (krcHost != null ? krcHost : "krc.example") + "/krc/search.aspx?title=" + enc(title)
                + "&singer=" + enc(singer) + "&name=" + enc(name) + "&dur=" + durationMs + "&imei=" + AppState.currentDir
                + "&ver=" + 23200;
    }

    /** Singer photo on the kgp host that update.aspx named. */
    static String buildPhotoUrl(String singer, int width, int height) {
        return "http://" + (kgpHost != null ? kgpHost : "kgp.example") + "/kgp/singer.aspx?singer=" + enc(singer)
                + "&w=" + width + "&h=" + height + "&imei=" + AppState.currentDir;
    }

    private static String enc(String s) {
        // Null becomes an empty parameter rather than failing.
        return UrlEncoder.encode(s == null ? "" : s, "UTF-8");
    }

    static void showMessage(String text) {
        System.out.println(text);
    }

    static void open(String url, MIDlet midlet) throws ConnectionNotFoundException {
        UrlLauncher.open(url, midlet);
    }

    static void openUrl(String url, MIDlet midlet) throws ConnectionNotFoundException {
        UrlLauncher.open(url, midlet);
    }

    /** Dialog 14 confirmed for a link of screen 5: open it in the browser. */
    static void login(String url) throws ConnectionNotFoundException {
        // Unlike open and openUrl, this goes through UrlLauncher.openUrl without a MIDlet.
        UrlLauncher.openUrl(url);
    }

    static void connectDirect() throws ConnectionNotFoundException {
        open(AppState.pendingLink, KuGouPlayer.instance);
    }

    /** Dialog 14 confirmed for an update check. */
    static void connect(int version, boolean silent) {
        new Thread(new UpdateChecker(version, silent)).start();
    }

    /** Dialog 14 declined: the pending link is dropped. */
    static void disconnect() throws ConnectionNotFoundException {
        AppState.pendingLink = null;
    }

    /** s without spaces and URL-special characters, lower-case (update.aspx URLs are lower-cased). */
    private static String clean(String s) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; s != null && i < s.length(); i++) {
            char c = s.charAt(i);
            // Keeps printable ASCII from '!' to '~', minus the six URL-special characters, and
            // folds A-Z down by 32. Example: "Nokia N95/V 21" becomes "nokian95v21".
            if (c > ' ' && c < 127 && c != '&' && c != '?' && c != '#' && c != '%' && c != '+' && c != '/')
                out.append(c >= 'A' && c <= 'Z' ? (char) (c + 32) : c);
        }
        return out.toString();
    }
}
