/** Runs the card's <onevent type="ontimer"> when the card's <timer> runs out, unless another page came meanwhile. */
final class DelayedCardEvent implements Runnable {
    private final PageLoader loader;

    DelayedCardEvent(PageLoader loader) {
        this.loader = loader;
    }

    /** Sleeps the timer's delay (tenths of a second); false when it is not a number. */
    static boolean waitFor(TimerItem timer) {
        try {
            // The delay is in tenths of a second: "25" sleeps 2.5 s. A null or non-numeric delay
            // returns false without sleeping.
            Thread.sleep(Integer.parseInt(timer.delay.trim()) * 100L);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void run() {
        Browser browser = loader.browser;
        TimerItem timer = browser.timer;
        CardEvent event = browser.cardEvent;
        if (timer == null || event == null || !waitFor(timer)) return;
        // Fires only if the timer and event are the ones captured before sleeping. A page loaded
        // meanwhile replaces them and cancels this.
        if (browser.timer == timer && browser.cardEvent == event) event.fire(-5);
    }
}
