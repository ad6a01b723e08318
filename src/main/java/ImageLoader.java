/*
 * Keeps descriptors of a holiday splash image (id, url, first and last day) in a record store and
 * saves the image on the memory card. Record 1 holds the descriptor last fetched and record 2 the
 * one applied; isAvailable checks record 2's url, its day range against today and that the saved
 * image file exists. Descriptors are written as four newline-separated strings with null as empty
 * text and read back with empty fields as null. store and read are synchronized, so a write and a
 * read of the shared store never interleave.
 */
import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Image;

/** The holiday splash on the card: descriptors kept in RMS (1 = fetched, 2 = the one whose image is saved). */
final class ImageLoader {

    private static final RecordStorage store = new RecordStorage("kugou_splash");

    // an instance wraps a list row icon (ListItem)
    final Image image;

    ImageLoader(Image image) {
        this.image = image;
    }

    /** True when the saved splash image exists and today lies within its days. */
    static boolean isAvailable() {
        SplashInfo info = previous();
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        // Today becomes one number, year * 10000 + month * 100 + day, so numeric order matches
        // date order; Calendar months start at 0, hence the +1.
        int today = c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
        // With the fallbacks given to toInt, a start it cannot read counts as 99999999 and an end
        // as 0, so either case makes the range empty.
        return info.getUrl().startsWith("http://")
                && ConfigParser.toInt(info.dayStart, 99999999) <= today && today <= ConfigParser.toInt(info.dayEnd, 0)
                && FileUtil.exists(AppState.defaultRoot + "KuGou/splash/splash_logo.jpg");
    }

    static Image load(String path) {
        InputStream in = FileUtil.openInput(path, null);
        if (in == null) return null;
        try {
            return Image.createImage(in);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    static SplashInfo current() {
        return read(1);
    }

    static SplashInfo previous() {
        return read(2);
    }

    /** Saves the splash image to path; a failed download leaves no file. */
    static void download(SplashInfo info, String path) {
        // The old file is deleted first, so a failed download leaves no stale image for
        // isAvailable to find.
        FileUtil.deleteFile(path);
        byte[] data = ServerApi.get(info.getUrl());
        if (data != null) FileUtil.writeFile(path, data);
    }

    static void apply(SplashInfo info) {
        store(2, info);
    }

    static synchronized void store(int record, SplashInfo info) {
        if (store.open(3)) {
            store.writeChars(record, (text(info.id) + '\n' + text(info.url) + '\n' + text(info.dayStart) + '\n'
                    + text(info.dayEnd)).toCharArray());
        }
    }

    private static synchronized SplashInfo read(int record) {
        SplashInfo info = new SplashInfo();
        // If the store does not open, a fresh SplashInfo is returned without any field being set.
        char[] chars = store.open(3) ? store.readChars(record) : null;
        if (chars != null) {
            String s = new String(chars);
            String[] f = new String[4];
            // Always fills exactly four fields; empty or missing trailing fields become null, so
            // "id\nurl" gives id, url, null, null, and start is capped at the length so later
            // searches find no further newline.
            for (int i = 0, start = 0; i < 4; i++) {
                int end = s.indexOf('\n', start);
                if (end < 0) end = s.length();
                f[i] = start < end ? s.substring(start, end) : null;
                start = Math.min(end + 1, s.length());
            }
            info.setId(f[0]);
            info.setUrl(f[1]);
            info.setDayStart(f[2]);
            info.setDayEnd(f[3]);
        }
        return info;
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }
}
