/** Detail request of a free item (orderType 0); the reply is read like a paid one's. */
final class FreeDownloadRequestTask extends DownloadRequestTask {
    FreeDownloadRequestTask(RingtoneBrowser browser, String url) {
        super(browser, url);
    }
}
