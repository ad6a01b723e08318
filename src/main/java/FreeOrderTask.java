/** Server-side order of a free item (orderType 0): on "000000" its file is queued. */
final class FreeOrderTask extends OrderRequestTask {
    FreeOrderTask(RingtoneBrowser browser) {
        super(browser);
    }

    public final void run() {
        OrderReply reply = order(RingtoneBrowser.getResolvedUrl(browser));
        // Only an ok reply queues the file. Any other reply finishes with FAILED and code 2.
        if (ok(reply)) download(RingtoneBrowser.getSelectedResponse(browser), reply.downloadUrl);
        else finish(browser, FAILED, 2);
    }
}
