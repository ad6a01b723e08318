import java.util.TimerTask;

/** Ends a list/search request of the ring portal that took too long (fetchPlaylist then fails). */
final class FetchTimeoutTask extends TimerTask {
    private final RingtoneBrowser browser;

    FetchTimeoutTask(RingtoneBrowser browser) {
        this.browser = browser;
    }

    public final void run() {
        HttpClient http = RingtoneBrowser.getHttpClient(browser);
        if (http != null) http.cancel();
    }
}
