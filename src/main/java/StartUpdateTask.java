/*
 * Uses whether the version file exists to tell a first start from a later one. A first start
 * fetches the version and categories and writes the file. A later start reads the stored number
 * and contacts the server only when the stored date differs from today. The splash image is
 * downloaded only when needed, and then the splash parameters are fetched and loaded.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * The checks of an auto-connecting start: the ring list version (kept in the file at url) and the
 * background images once a day, then the holiday splash.
 */
final class StartUpdateTask implements Runnable {
    /**
     * Path of the file that holds the version number as UTF-8 digits.
     */
    private final String url;

    StartUpdateTask(SplashScreen controller, String url) {
        this.url = url;
    }

    public final void run() {
        int newVersion = 0;
        int curVersion = 0;
        new FileUtil();
        int[] size = new int[1];
        // size[0] receives the file length, which sizes the read buffer.
        InputStream in = FileUtil.openInput(this.url, size);
        if (in == null) {
            // No file yet: the version is fetched from scratch, the categories are loaded and the
            // number is written out.
            newVersion = ServerApi.checkVersion(0, 143, 1);
            System.out.println(new StringBuffer().append("new Version:")
                    .append(newVersion).toString());
            AppState.ringtoneBrowser.loadCategories();
            try {
                FileUtil.writeFile(this.url,
                        new StringBuffer().append(newVersion).toString()
                                .getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // marks that the version file was just created
            newVersion = 1;
        } else {
            // The whole file is read in one call, so text such as 12 becomes version 12.
            byte[] b = new byte[size[0]];
            try {
                in.read(b);
                curVersion = Integer.parseInt(new String(b, "UTF-8"));
                System.out.println(new StringBuffer().append("curVersion:")
                        .append(curVersion).toString());
            } catch (Exception e2) {
                // an empty or cut-short file is read as version 0: the day's check writes it again
                e2.printStackTrace();
            } finally {
                try {
                    in.close();
                } catch (IOException e4) {
                }
            }
        }
        int[] ymd = SettingsStore.getUpdate2();
        Calendar currentCalendar = Calendar.getInstance(TimeZone.getDefault());
        int year = currentCalendar.get(Calendar.YEAR);
        int month = currentCalendar.get(Calendar.MONTH);
        int day = currentCalendar.get(Calendar.DAY_OF_MONTH);
        // check again only once per day
        if (year != ymd[0] || month != ymd[1] || day != ymd[2]) {
            // The server is asked only when the file already existed, because a first start has
            // just asked it.
            if (newVersion == 0) {
                int curVersion2 = ServerApi
                        .checkVersion(curVersion, 143, 1);
                System.out.println(new StringBuffer().append("new Version:")
                        .append(curVersion2).toString());
                // Categories are reloaded only when the server's number differs from the stored
                // one, but the number is written back either way.
                if (curVersion2 != curVersion) {
                    AppState.ringtoneBrowser.loadCategories();
                }
                try {
                    FileUtil.writeFile(this.url,
                            new StringBuffer().append(curVersion2).toString()
                                    .getBytes("UTF-8"));
                } catch (UnsupportedEncodingException e3) {
                    e3.printStackTrace();
                }
            }
            AppState.listCanvas.refresh(false);
            AppState.isBusy = true;
        }
        // Today's date is stored on every start, whether or not the check ran.
        SettingsStore.setUpdate3(year, month, day);
        SplashInfo current = ImageLoader.current();
        SplashInfo previous = ImageLoader.previous();
        new FileUtil();
        boolean need;
        // The download is skipped when the address is not http, or when it matches the previous
        // one and the cached image is on disk; a new address or a deleted file brings a fresh
        // download.
        if ((!current.getUrl().startsWith("http://"))
                || (previous.getUrl().equals(current.getUrl()) && FileUtil
                        .exists(new StringBuffer().append(AppState.defaultRoot)
                                .append("KuGou/splash/").append("splash_logo.jpg")
                                .toString()))) {
            System.out.println("notneed");
            need = false;
        } else {
            System.out.println("need");
            need = true;
        }
        if (need) {
            ImageLoader.download(
                    current,
                    new StringBuffer().append(AppState.defaultRoot)
                            .append("KuGou/splash/").append("splash_logo.jpg")
                            .toString());
            // ImageLoader.apply makes the downloaded image the current one.
            ImageLoader.apply(current);
        }
        // The splash parameters are fetched, and their three parts are built into the address that
        // is then loaded.
        SplashParams coords = SplashLoader.fetch();
        SplashLoader
                .load(ServerApi.build(coords.first, coords.second, coords.third));
    }
}
