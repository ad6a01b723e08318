import java.io.ByteArrayInputStream;
import java.util.Timer;

/** Fetches an item's detail (RBT detail in mode 1, else an OrderResponse) and shows its order dialog. */
class DownloadRequestTask implements Runnable {
    private final RingtoneBrowser browser;
    private final String url;

    DownloadRequestTask(RingtoneBrowser browser, String url) {
        this.browser = browser;
        this.url = url;
    }

    public final void run() {
        // Captured before the blocking request. If the browser has started another worker by the
        // time it returns, this reply is dropped.
        Thread worker = RingtoneBrowser.getWorker(browser);
        HttpClient http = RingtoneBrowser.getSecondaryHttp(browser);
        http.request(url, AppState.accessPoint);
        Timer timer = RingtoneBrowser.getTimeoutTimer(browser);
        // The reply has come, so the timeout is no longer needed.
        if (timer != null) timer.cancel();
        if (RingtoneBrowser.getWorker(browser) != worker) return;
        // -3 means failure and -2 means a dialog was shown. The state is written even when parsing
        // yields null.
        int state = -3;
        try {
            if (http.isSuccess()) {
                ByteArrayInputStream in = new ByteArrayInputStream(http.getData());
                if (RingtoneBrowser.getMode(browser) == 1) {
                    ResponseDetail detail = RingtoneBrowser.getDetailParser(browser).parse(in);
                    // Stored even when null, which clears the previous detail.
                    RingtoneBrowser.setRingDetail(browser, detail);
                    if (detail != null) {
                        RingtoneBrowser.showDetail(browser, detail);
                        state = -2;
                    }
                } else {
                    OrderResponseParser parser = RingtoneBrowser.getOrderParser(browser);
                    parser.parse(in);
                    OrderResponse response = parser.getResponse();
                    // Stored even when null, as in mode 1.
                    RingtoneBrowser.setSelectedResponse(browser, response);
                    if (response != null) {
                        state = -2;
                        RingtoneBrowser.showRingInfo(browser, response);
                    }
                }
            }
        } catch (RuntimeException e) {
            // A runtime error while parsing reports a failure instead of ending the thread.
            e.printStackTrace();
            state = -3;
        }
        RingtoneBrowser.setListLoadState(browser, state);
        AppState.orderPending = true;
    }
}
