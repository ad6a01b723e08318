/*
 * Keeps the background picture in step with a server. refresh does nothing when the stored update
 * date equals today. Otherwise it stops any earlier work and, if the background folder holds no
 * pictures and an update is wanted, starts a lowest-priority UpdateTask thread. fetchConfig asks
 * the server for configuration and parses it with the shared ConfigParser, and the static
 * accessors expose the loader's thread, timer, client and last-update text. show puts the first
 * picture found in the folder into the shared application state.
 */
import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;

/**
 * Loads background images. Contacts the server to get updated lists of
 * images.
 */
public final class BgImageLoader {

    /**
     * Reused by every fetchConfig call; its update info is read right after each parse, before the
     * next parse can replace it.
     */
    private ConfigParser configParser;
    private Thread loadThread;
    private Timer refreshTimer;
    private HttpClient httpClient;
    /**
     * Written and read only through setLastUpdate and getLastUpdate.
     */
    private String lastUpdate;

    public BgImageLoader() {
        configParser = new ConfigParser();
        httpClient = new HttpClient();
    }

    /**
     * Called to start image update process.  Checks if update was already
     * performed today.
     */
    public final void refresh(boolean flag) {
        // The stored date is three ints, compared as index 0 year, 1 month and 2 day against the
        // Calendar fields below; Calendar.MONTH is zero-based, so the stored month must use the
        // same base to match.
        int[] lastUpdateDate = SettingsStore.getUpdate1();
        TimeZone timezone = TimeZone.getDefault();
        Calendar calendar = Calendar.getInstance(timezone);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // When all three parts equal today, refresh returns at once without touching the timer,
        // client or thread.
        if (year == lastUpdateDate[0] && month == lastUpdateDate[1] && day == lastUpdateDate[2]) {
            return;
        }

        // Earlier work stops first: the timer is cancelled, the HTTP client closed and the old
        // thread reference dropped.
        shutdown();
        FileUtil fileutil = new FileUtil();
        // The folder path is defaultRoot followed by bgImagesDir, filtered by the configured image
        // extensions.
        String files[] = fileutil.listFiles(new StringBuffer(String.valueOf(AppState.defaultRoot)).append(AppState.bgImagesDir).toString(), AppState.imageExtensions, 1);
        // A download starts only when the folder is empty and an update is wanted; a folder with
        // any picture keeps what it has and nothing is fetched.
        if (files.length <= 0 && AppState.wantsUpdate) {
            // With writes locked, a message from historyNames is shown instead and no thread
            // starts.
            if (AppState.writeLocked) {
                Toast.show(AppState.historyNames[11]);
                return;
            }
            loadThread = new Thread(new UpdateTask(this, false));
            if (loadThread != null) {
                // Priority 1 is Thread.MIN_PRIORITY, so the download runs at the lowest priority.
                loadThread.setPriority(1);
                loadThread.start();
            }
        }
    }

    /** The first picture of the background folder goes behind the lists; an empty folder leaves it as it is. */
    static void show() {
        String files[] = new FileUtil().listFiles(new StringBuffer(String.valueOf(AppState.defaultRoot)).append(AppState.bgImagesDir).toString(), AppState.imageExtensions, 1);
        if (files.length > 0) {
            AppState.backgroundImage = ImageLoader.load(files[0]);
        }
    }

    /**
     * Requests the configuration from the server and returns the parsed
     * result.
     * @return The parsed result, or null on failure.
     */
    private synchronized SearchResult fetchConfig() {
        SearchResult songconfig = null;
        // The value 23200 and the screen size are passed as they are to AppCore.buildUrl, and the
        // URL is logged before the request.
        String url = AppCore.buildUrl(23200, AppState.screenWidth, AppState.screenHeight);
        log(url);
        try {
            InputStream inputstream;
            // A null stream means the connection failed, and songconfig stays null.
            if ((inputstream = httpClient.open(url, null, AppState.accessPoint)) != null) {
                log("解析XML");
                // Any exception from open, parse or close is swallowed. The result is then null,
                // or the parsed info if only close failed.
                configParser.parse(inputstream);
                songconfig = configParser.getUpdateInfo();
                inputstream.close();
            } else {
                log("连接失败");
            }
        } catch (Exception exception) {
        }

        // The client is closed on every path, because the empty catch above falls through to this
        // point.
        if (httpClient != null) {
            httpClient.close();
        }

        return songconfig;
    }

    /**
     * Resets ByteUtil, hides any toast, clears the vibrate flag, cancels and drops the timer,
     * closes the client and forgets the load thread; refresh calls it before starting a new load.
     */
    public final void shutdown() {
        ByteUtil.reset();
        Toast.hide();
        AppState.vibrate = false;
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        if (httpClient != null) {
            httpClient.close();
        }
        if (loadThread != null) {
            loadThread = null;
        }
    }

    /**
     * 日志输出
     * @param s 日志内容
     */
    private static void log(String s) {
        // Every line is prefixed with "@BgImage - " on standard output.
        System.out.println(new StringBuffer("@BgImage - ").append(s).toString());
    }

    // 供 UpdateTask 访问内部状态
    static Thread getLoadThread(BgImageLoader loader) {
        return loader.loadThread;
    }

    /**
     * Goes through the synchronized fetchConfig, so concurrent callers on one loader take turns.
     */
    static SearchResult fetchConfigFor(BgImageLoader loader) {
        return loader.fetchConfig();
    }

    static void logMessage(String s) {
        log(s);
    }

    static Timer getTimer(BgImageLoader loader) {
        return loader.refreshTimer;
    }

    /**
     * Only the timer stored here last is the one shutdown cancels.
     */
    static void setTimer(BgImageLoader loader, Timer timer) {
        loader.refreshTimer = timer;
    }

    static HttpClient getHttpClient(BgImageLoader loader) {
        return loader.httpClient;
    }

    static void setLastUpdate(BgImageLoader loader, String lastUpdate) {
        loader.lastUpdate = lastUpdate;
    }

    static String getLastUpdate(BgImageLoader loader) {
        return loader.lastUpdate;
    }
}
