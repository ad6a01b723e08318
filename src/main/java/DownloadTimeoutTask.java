import java.util.TimerTask;

/** Ends an item detail request of the ring portal that took too long and shows the error box. */
class DownloadTimeoutTask extends TimerTask {
    private final RingtoneBrowser browser;

    DownloadTimeoutTask(RingtoneBrowser browser) {
        this.browser = browser;
    }

    public final void run() {
        HttpClient http = RingtoneBrowser.getSecondaryHttp(browser);
        if (http != null) http.cancel();
        RingtoneBrowser.setListLoadState(browser, -3);
        AppState.orderPending = true;
    }
}
