/*
 * Loads one page on its own thread and installs it in the Browser. An address whose path ends in a
 * download extension only raises the browser's download dialog. Any other page is fetched,
 * tokenized, parsed into tags and laid out, then swapped into the browser's item list under its
 * lock. Along the way, loadPercent and needRepaint mark progress for the canvas loop. The
 * cancelled flag is checked between stages, so a stopped loader leaves the shared state alone.
 * Afterwards the loader updates the byte counter, the bottom menu and any card-level forward or
 * timer action.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

final class PageLoader extends Thread {
    /**
     * Set from outside to stop the loader; it is checked only between stages, so a stage already
     * running goes on to its end.
     */
    public boolean cancelled;
    private String url;
    private byte[] postData;
    private String method;
    public HttpFetcher connection;
    final Browser browser;

    public PageLoader(Browser browser, String url, byte[] postData, String method) {
        this.browser = browser;
        this.cancelled = false;
        this.url = url;
        this.postData = postData;
        this.method = method;
    }

    public final void run() {
        browser.loadState = 2;
        // Drops any query, so a URL such as a/b.jar?x=1 still counts as a download by its path.
        String urlPath = this.url.substring(0,
                this.url.indexOf('?') == -1 ? this.url.length() : this.url.indexOf('?'));
        if (urlPath.endsWith(".jad") || urlPath.endsWith(".jar")
                || urlPath.endsWith(".sisx") || urlPath.endsWith(".mp3")
                || urlPath.endsWith(".zip") || urlPath.endsWith(".sis")) {
            // A download link is not fetched here: the address is kept and the dialog is shown
            // with choice 0.
            browser.downloadUrl = this.url;
            browser.dialogChoice = 0;
            browser.dialogVisible = true;
        } else {
            browser.loadPercent = 1;
            BrowserCanvas.needRepaint = true;
            // pageUrl is set before the fetch, so relative links and images on the new page
            // resolve against it.
            browser.pageUrl = this.url;
            this.connection = new HttpFetcher(browser);
            this.connection.setMethod(this.method);
            // Only POST requests get the form headers, and building Content-Length needs postData
            // to be non-null.
            if (this.method.equals("POST")) {
                this.connection.addHeader("Cache-Control", "no-cache");
                this.connection.addHeader("Connection", "Keep-Alive");
                this.connection.addHeader("Content-Type",
                        "application/x-www-form-urlencoded");
                this.connection.addHeader("Content-Length",
                        String.valueOf(this.postData.length));
            }
            int state = this.connection.fetch(this.url, AppState.accessPoint, false,
                    this.postData);
            System.out.println(new StringBuffer().append("state = ")
                    .append(state).append(" currentURL = ")
                    .append(browser.pageUrl).toString());
            // Breaking out of this labelled block jumps to resetting loadPercent, so a failed read
            // leaves the shown page as it was.
            page:
            if (state == 0) {
                browser.loadPercent = 2;
                BrowserCanvas.needRepaint = true;
                if (this.cancelled) {
                    return;
                }
                Vector tokens = null;
                browser.loadPercent = 3;
                BrowserCanvas.needRepaint = true;
                if (this.cancelled) {
                    return;
                }
                try {
                    InputStreamReader reader;
                    // A negative content length means the size is unknown, so the stream is read
                    // directly; otherwise the whole body is buffered first.
                    if (this.connection.getContentLength() < 0L) {
                        reader = TextUtil.openReader(
                                this.connection.openInputStream(), null);
                    } else {
                        reader = TextUtil.openReader(new ByteArrayInputStream(
                                this.connection.readAll()), null);
                    }
                    if (reader == null) throw new IOException("page not readable");
                    tokens = TextUtil.readTokens(reader);
                    reader.close();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (Exception e2) {   // also a stream that could not be had
                    e2.printStackTrace();
                }
                this.connection.disconnect();
                if (tokens == null) break page;   // the shown page stays, as on a failed fetch
                browser.loadPercent = 5;
                BrowserCanvas.needRepaint = true;
                if (this.cancelled) {
                    return;
                }
                // If tag parsing fails, the raw tokens are laid out instead.
                try {
                    tokens = Tag.parseTags(tokens);
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
                browser.loadPercent = 8;
                BrowserCanvas.needRepaint = true;
                if (this.cancelled) {
                    return;
                }
                // Layout runs outside the lock, so the old page stays in place while the new one
                // is built.
                PageLayout layout = new PageLayout(browser);
                layout.availableWidth = browser.width;
                layout.layoutNodes(tokens);
                if (this.cancelled) {
                    return;
                }
                // Clearing and refilling the items under browser.lock keeps other code
                // synchronized on that lock from seeing a half-filled list.
                synchronized (browser.lock) {
                    browser.clearItems();
                    browser.reset();
                    browser.loadPercent = 9;
                    BrowserCanvas.needRepaint = true;
                    if (this.cancelled) {
                        return;
                    }
                    for (int i = 0; i < layout.items.size(); i++) {
                        browser.addItem(layout.getItem(i));
                    }
                    browser.loadPercent = 10;
                    layout.items.removeAllElements();
                }
                BrowserCanvas.needRepaint = true;
                // The scroll range comes from the last item. With its y at 700 and its height 100,
                // maxScroll is 800, and a 200-pixel view gets a thumb of 200 * 200 / 800 = 50. The
                // division error from a zero maxScroll is swallowed.
                if (browser.items.size() > 0) {
                    try {
                        browser.viewHeight = browser.itemAt(
                                browser.items.size() - 1).y;
                        browser.maxScroll = browser.viewHeight
                                + browser.itemAt(browser.items.size() - 1).height;
                        browser.scrollThumbHeight = browser.height
                                * browser.height / browser.maxScroll;
                    } catch (Exception e4) {
                    }
                }
                // The cursor is shown only when the content is taller than the view.
                if (browser.maxScroll > browser.height) {
                    browser.showCursor = true;
                }
                browser.renderBuffer(0, browser.scrollY);
            }
            browser.loadPercent = 0;
        }
        // A cancelled loader leaves loadState, the menu and the history to whatever cancelled it.
        if (this.cancelled) {
            return;
        }
        // Total fetched bytes as kilobytes with one truncated decimal: 1536 bytes gives 1, and 512
        // * 1000 / 1024 / 100 = 5, so the text is 1.5.
        browser.loadedText = new StringBuffer()
                .append(String.valueOf(Browser.loadedBytes / 1024L))
                .append('.')
                .append(String.valueOf(Browser.loadedBytes % 1024L * 1000L / 1024L / 100L))
                .toString();
        // State 3 plus idleSince lets the canvas loop switch back to the clock 2 seconds later.
        browser.loadState = 3;
        browser.loading = false;
        Browser.idleSince = System.currentTimeMillis();
        browser.app.menu.visible = true;
        browser.app.menu.showHint = false;
        // The second menu slot is swapped: backItem when there is history to go back to, netItem
        // otherwise.
        if (!browser.app.menu.extraItems.isEmpty()) {
            browser.app.menu.removeExtra(0, 1);
        }
        if (browser.historyIndex > 0) {
            browser.app.menu.addItem(browser.app.backItem, 1);
            browser.app.menu.showHint = true;
        } else {
            browser.app.menu.addItem(browser.app.netItem, 1);
            browser.app.menu.showHint = true;
        }
        BrowserCanvas.needRepaint = true;
        if (browser.cardEvent != null && browser.cardEvent.type != null) {
            // An onenterforward go event removes the current history entry, steps historyIndex
            // back by one and fires the event with -5, ending this run at that point.
            if (browser.cardEvent.type.equals("onenterforward")
                    && "go".equals(browser.cardEvent.action)) {
                browser.history.removeElementAt(browser.historyIndex--);
                browser.cardEvent.fire(-5);
                return;
            }
        }
        // A card-level forward target loads at once. Otherwise, a timer with a delay either loads
        // the card's ontimer address through DelayedUrlLoader, or, given an ontimer event and a
        // timer URL, runs DelayedCardEvent; each starts on a new thread.
        if (browser.card != null && browser.card.onEnterForward != null) {
            browser.navigate(TextUtil.resolveUrl(browser.pageUrl,
                    browser.card.onEnterForward));
            return;
        } else if (browser.timer != null && browser.timer.delay != null) {
            System.out.println("Включение таймера");
            if (browser.card != null && browser.card.onTimer != null) {
                System.out.println(new StringBuffer().append("1 = ")
                        .append(browser.card.onTimer).append(" 2 = ")
                        .append(browser.timer.delay).toString());
                browser.timer.url = browser.card.onTimer;
                if (browser.timer.url != null) {
                    new Thread(new DelayedUrlLoader(this)).start();
                }
            } else if (browser.cardEvent != null
                    && "ontimer".equals(browser.cardEvent.type)
                    && browser.timer.url != null) {
                new Thread(new DelayedCardEvent(this)).start();
            }
            System.out.println("Отключение таймера");
        }
        System.gc();
    }
}
