/** Loads screen 5's link directory from the server; a silent load (showError false) shows no error box. */
final class RequestTask implements Runnable {
    private final LinkDirectoryScreen screen;
    private final boolean showError;

    RequestTask(LinkDirectoryScreen screen, boolean showError) {
        this.screen = screen;
        this.showError = showError;
    }

    public final void run() {
        // fetch blocks. The thread check after it drops the result of a load that was replaced or
        // cancelled meanwhile.
        boolean ok = LinkDirectoryScreen.getPageCache(screen).fetch();
        if (LinkDirectoryScreen.getLoaderThread(screen) != Thread.currentThread()) return;   // cancelled meanwhile
        if (ok) {
            LinkDirectoryScreen.setCacheReady(screen, true);
            // Only in mode 1 is the menu rebuilt and the three-entry history cleared.
            if (LinkDirectoryScreen.getMode(screen) == 1) {
                LinkDirectoryScreen.rebuildMenu(screen, 1);
                LinkDirectoryScreen.setHistory(screen, new int[3]);
                LinkDirectoryScreen.clearHistory(screen, 0);
            }
            LinkDirectoryScreen.setStatus(screen, -2);
        } else {
            // A silent failure ends in -2, as on success, but the cache stays not ready.
            LinkDirectoryScreen.setStatus(screen, showError ? -3 : -2);
        }
        AppState.orderPending = true;
    }
}
