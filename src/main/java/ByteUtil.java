import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Graphics;

/** Byte, time, path and name helpers shared by the program. */
public final class ByteUtil {

    /** Four bytes, little-endian, as the program's record files keep lengths. */
    public static byte[] intToBytes(int value) {
        // Low byte first: 0x01020304 gives {4, 3, 2, 1}.
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /**
     * Reads the first four bytes of b, low byte first, as intToBytes writes them. Masking with
     * 0xFF stops negative bytes from sign-extending. b needs at least four bytes.
     */
    public static int bytesToInt(byte[] b) {
        return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
    }

    /**
     * Little-endian over the whole array, so b[0] is the lowest byte: {1, 2} gives 0x0201 = 513.
     * Bytes beyond the eighth shift the earliest ones out.
     */
    public static long bytesToLong(byte[] b) {
        long value = 0;
        for (int i = b.length - 1; i >= 0; i--) value = value << 8 | (b[i] & 0xFF);
        return value;
    }

    /** Draws a skin image at x,y (top left). */
    public static void drawBackground(Background b, int x, int y, Graphics g) {
        if (b != null && b.getImage() != null) g.drawImage(b.getImage(), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Shows text on the status line for ticks frames. */
    public static void showStatus(String text, int ticks) {
        AppState.mainMenu.setText(text, Resources.fonts[26], 0xFFFFFF, ticks);
        AppState.connected = true;
    }

    /** Moves the status line on by one frame; it closes when its time is over. */
    public static void flush() {
        if (AppState.mainMenu.tick()) AppState.connected = false;
    }

    /** Clears the status line. */
    public static void reset() {
        AppState.connected = false;
    }

    /** The icon set of the network activity animation. */
    public static void setProgress(int set) {
        AppState.lineSpacing = set;
    }

    /** Queues a download; false when the queue is full (with its message) or holds it already. */
    public static boolean addDownload(DownloadQueue queue, DownloadItem task) {
        int result = queue.addItem(task);
        // Only result -1 shows dialog 25. Every negative result is a refusal.
        if (result == -1) AppState.dialogManager.enqueueFromTable(25);
        if (result < 0) return false;
        // An idle queue is pointed at its last entry, index getCount() - 1.
        if (queue.isIdle()) queue.reselect(queue.getCount() - 1);
        return true;
    }

    public static String toFileUrl(String path) {
        return path.startsWith("file:///") ? path : "file:///".concat(path);
    }

    /** Microseconds to whole seconds. */
    public static long toSeconds(long micros) {
        return micros / 1000000L;
    }

    public static long toMillis(long micros) {
        // Truncates: 1500 microseconds give 1.
        return micros / 1000L;
    }

    /** Seconds since midnight, local time. */
    public static int currentSeconds() {
        Calendar c = Calendar.getInstance();
        // 13:05:09 gives 13*3600 + 5*60 + 9 = 47109.
        return c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
    }

    /** The clock, "HH:MM". */
    public static String timeString() {
        Calendar c = Calendar.getInstance();
        return twoDigits(c.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(c.get(Calendar.MINUTE));
    }

    private static String twoDigits(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    /** A length in microseconds as "m:ss" (style 0) or "mm:ss" (style 1). */
    public static String formatTime(long micros, int style) {
        long seconds = toSeconds(micros);
        long minutes = seconds / 60;
        // 125000000 microseconds give "2:05" in style 0 and "02:05" in style 1. Minutes are not
        // capped, so 3700 s gives "61:40".
        return (style == 1 && minutes < 10 ? "0" : "") + minutes + ":" + twoDigits((int) (seconds % 60));
    }

    /** A time stamp as a short token for request URLs. */
    public static String encodeLong(long value) {
        // Base 36: 35 gives "z", 36 gives "10".
        return Long.toString(value, 36);
    }

    /** A short file name made from any name: the hex of its hash. */
    public static String hashName(String name) {
        // Negative hash codes come out unsigned (-1 gives "ffffffff"). Different names can share a
        // hash and so a file name.
        return Integer.toHexString(name.hashCode());
    }

    /** The last part of a URL's path, without the query. */
    public static String fileNameOf(String url) {
        int query = url.indexOf('?');
        if (query >= 0) url = url.substring(0, query);
        // "c/b.mp3?x=1" gives "b.mp3". A URL with no '/' comes back whole.
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /** The folder of a path, with its trailing '/'. */
    public static String getParentPath(String path) {
        // A path with no '/' gives "".
        return path.substring(0, path.lastIndexOf('/') + 1);
    }

    /** A file's name without folder and extension. */
    public static String getFileTitle(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that starts with its only dot whole, so ".m3u" stays ".m3u".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * ext is given without the dot. Only a dot after the last '/' counts: "c/x.wav" gives
     * "c/x.mp3", and "a.b/c" gives "a.b/c.mp3".
     */
    public static String changeExtension(String path, String ext) {
        int dot = path.lastIndexOf('.');
        return (dot > path.lastIndexOf('/') ? path.substring(0, dot + 1) : path + ".") + ext;
    }

    /** The file of path placed in the folder dir. */
    public static String resolvePath(String path, String dir) {
        return dir + path.substring(path.lastIndexOf('/') + 1);
    }

    public static String getContentType(String ext) {
        // A null or unknown extension falls back to audio/mpeg.
        ext = ext == null ? "" : ext.toLowerCase();
        if (ext.equals("wav")) return "audio/x-wav";
        if (ext.equals("amr")) return "audio/amr";
        if (ext.equals("mid")) return "audio/midi";
        if (ext.equals("aac")) return "audio/aac";
        return "audio/mpeg";
    }

    /** The file endings of one kind of media. */
    public static String[] getExtensions(String kind) {
        // Only "audio" has endings. Any other kind gets an empty array.
        return kind.equals("audio") ? new String[]{".mp3", ".wav", ".amr", ".aac", ".mid"} : new String[0];
    }

    /** The phone's file system roots ("c/", "e/"). */
    public static String[] getRootPaths() {
        Vector roots = new Vector();
        try {
            // A failing listRoots leaves the list empty, and an empty list falls back to the last
            // known AppState.rootPaths.
            for (Enumeration e = FileSystemRegistry.listRoots(); e.hasMoreElements(); )
                roots.addElement(e.nextElement());
        } catch (RuntimeException e) {
        }
        String[] paths = new String[roots.size()];
        roots.copyInto(paths);
        return paths.length == 0 ? AppState.rootPaths : paths;
    }

    /** The roots where the program may keep its data, a copy for the caller to change. */
    public static String[] getDataPaths() {
        // Also refreshes AppState.rootPaths as a side effect.
        AppState.rootPaths = getRootPaths();
        String[] paths = new String[AppState.rootPaths.length];
        System.arraycopy(AppState.rootPaths, 0, paths, 0, paths.length);
        return paths;
    }

    /** A table's keys in alphabetical order. */
    public static Vector sortedKeys(Hashtable table) {
        // Insertion sort by String.compareTo, so upper case sorts before lower case. All keys must
        // be Strings.
        Vector keys = new Vector(table.size());
        for (Enumeration e = table.keys(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            int i = 0;
            while (i < keys.size() && ((String) keys.elementAt(i)).compareTo(key) < 0) i++;
            keys.insertElementAt(key, i);
        }
        return keys;
    }

    /** The m3u file of a playlist kept by name (KuGou/kugouplaylist/name.m3u). */
    public static String toFilePath(String name, boolean withExtension) {
        // AppState.defaultRoot is joined without a separator and must end with '/'.
        return AppState.defaultRoot + "KuGou/kugouplaylist/" + name + (withExtension ? ".m3u" : "");
    }

    /** A playlist's name from its m3u file. */
    public static String toListName(String path) {
        return getFileTitle(path);
    }

    /** The path with the characters that file names can't hold taken out of its file name (and folders, with all). */
    public static String adjustPath(String path, boolean all) {
        // With all, everything up to the first '/' is kept as it is, so a root such as "c/" is
        // never changed.
        int start = all ? path.indexOf('/') + 1 : path.lastIndexOf('/') + 1;
        StringBuffer out = new StringBuffer(path.substring(0, start));
        for (int i = start; i < path.length(); i++)
            if ("\\:*?\"<>|".indexOf(path.charAt(i)) < 0) out.append(path.charAt(i));
        return out.toString();
    }
}
