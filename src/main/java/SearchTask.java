/** Runs a portal keyword search and shows the result list (mode 5). */
final class SearchTask implements Runnable {
    private final RingtoneBrowser browser;
    private final String url;
    private final int mode;

    SearchTask(RingtoneBrowser browser, String url, int mode) {
        this.browser = browser;
        this.url = url;
        this.mode = mode;
    }

    public final void run() {
        QueryResult result = url == null ? null
                : browser.fetchPlaylist(url, AppState.defaultRoot + AppState.serviceDir + "search" + mode + ".xml");
        // Read after the fetch, a null client means the search was cancelled meanwhile.
        boolean cancelled = RingtoneBrowser.getHttpClient(browser) == null;
        // An error code or an empty list falls through to the message dialog.
        if (result != null && result.code == 0 && result.items.size() > 0) {
            RingtoneBrowser.setCurrentPlaylist(browser, result);
            RingtoneBrowser.setMode(browser, 5);
            RingtoneBrowser.disableSearch(browser, false);
            RingtoneBrowser.showPage(browser, "Результаты поиска", false, 0);
            RingtoneBrowser.setMode(browser, mode); // the results are ordered as items of the searched kind
        } else if (!cancelled) {
            // The server's message comes first. Otherwise, no result means no access and an empty
            // list means nothing found. A null url also ends here.
            String text = result != null && result.message != null && result.message.length() > 0
                    ? result.message : result == null ? "Нет доступа!" : "Ничего не найдено";
            AppState.dialogManager.enqueue(new ScrollText("Информация", text, "Вернуться", null, 26));
        }
        RingtoneBrowser.clearCancelled(browser, false);
        RingtoneBrowser.resetPageLoadState(browser, -2);
        AppState.orderPending = true;
    }
}
