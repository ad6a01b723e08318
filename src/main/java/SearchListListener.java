/** Rows of the portal search panel: the keyword row opens the form, "Поиск Рингтонов" searches. */
final class SearchListListener implements ItemListener {
    private final RingtoneBrowser browser;

    SearchListListener(RingtoneBrowser browser) {
        this.browser = browser;
    }

    public final void onResult(UiComponent source, String event, Object data) {
        if (event.equals("over_screen")) {
            source.baseY += ((Integer) data).intValue();
        } else if (event.equals("enter") && data instanceof ItemList) {
            if (((ItemList) data).getSelectedIndex() == 0) browser.showSearch(KuGouPlayer.display, KuGouPlayer.screen);
            else browser.startSearch(RingtoneBrowser.getSearchText(browser), null, 2);
        }
        AppState.orderPending = true;
    }
}
