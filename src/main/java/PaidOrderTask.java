/** Paid order by SMS (orderType 1): the text may first be shown for editing; once sent the file is queued. */
final class PaidOrderTask extends OrderRequestTask {
    PaidOrderTask(RingtoneBrowser browser) {
        super(browser);
    }

    public final void run() {
        OrderResponse response = RingtoneBrowser.getSelectedResponse(browser);
        ContentListener sms = new ContentListener();
        sms.setup(response.width, response.height);
        if (response.fullscreen == 1) {
            RingtoneBrowser.resetItemLoadState(browser, -2);
            browser.showContentEditor(sms);
            return;
        }
        if (sms.isSuccess()) download(response, null);
        else finish(browser, FAILED, 2);
    }
}
