/** Loads screen 5's link directory from the server; a silent load (showError false) shows no error box. */
final class RequestTask implements Runnable {
    private final BrowserScreen screen;
    private final boolean showError;

    RequestTask(BrowserScreen screen, boolean showError) {
        this.screen = screen;
        this.showError = showError;
    }

    public final void run() {
        boolean ok = BrowserScreen.getPageCache(screen).fetch();
        if (BrowserScreen.getLoaderThread(screen) != Thread.currentThread()) return;   // cancelled meanwhile
        if (ok) {
            BrowserScreen.setCacheReady(screen, true);
            if (BrowserScreen.getMode(screen) == 1) {
                BrowserScreen.rebuildMenu(screen, 1);
                BrowserScreen.setHistory(screen, new int[3]);
                BrowserScreen.clearHistory(screen, 0);
            }
            BrowserScreen.setStatus(screen, -2);
        } else {
            BrowserScreen.setStatus(screen, showError ? -3 : -2);
        }
        AppState.orderPending = true;
    }
}
