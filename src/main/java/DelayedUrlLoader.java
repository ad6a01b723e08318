/** Opens the card's ontimer URL when the card's <timer> runs out, unless another page came meanwhile. */
final class DelayedUrlLoader implements Runnable {
    private final PageLoader loader;

    DelayedUrlLoader(PageLoader loader) {
        this.loader = loader;
    }

    public final void run() {
        Browser browser = loader.browser;
        TimerItem timer = browser.timer;
        if (timer == null || !DelayedCardEvent.waitFor(timer)) return;
        // Same identity check as DelayedCardEvent. The URL is resolved against the page URL
        // current after the wait.
        if (browser.timer == timer && timer.url != null)
            browser.navigate(TextUtil.resolveUrl(browser.pageUrl, timer.url));
    }
}
