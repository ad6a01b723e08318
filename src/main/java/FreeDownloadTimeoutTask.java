/** Time-out of a free item's detail request (same as a paid one's). */
final class FreeDownloadTimeoutTask extends DownloadTimeoutTask {
    FreeDownloadTimeoutTask(RingtoneBrowser browser) {
        super(browser);
    }
}
