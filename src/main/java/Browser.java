import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/** The WML browser core: page widgets, scrolling and focus, history, loading state and the download dialog. */
public final class Browser {
    /**
     * Set by the BrowserCanvas constructor; null until a canvas exists.
     */
    public static Display display;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int fontHeight = font.getHeight();
    /**
     * Static, so shared by every Browser. Reset to 0 at each startLoad.
     */
    public static long loadedBytes;             // bytes loaded for the current page
    public static long idleSince = -1L;         // when the last load ended

    public BrowserCanvas app;
    /**
     * Guards items, focus changes and the off-screen buffer between the canvas loop thread and the
     * paint call.
     */
    public final Object lock = new Object();
    public Vector items = new Vector();
    public int x, y, width, height;

    public int viewHeight, maxScroll, scrollThumbHeight, scrollY;
    public boolean showCursor, scrollDirty;
    public long scrollStartTime = -1L;

    public int loadState;                       // 0 idle, 1 connecting, 2 loading, 3 just loaded
    public boolean loading;
    public int loadX, loadY, loadWidth, loadHeight, loadPercent;
    public String loadedText = "";

    public String pageUrl;                      // the current page's URL, base of relative links
    public String downloadUrl;                  // file offered by the download dialog
    public int dialogChoice;
    public boolean dialogVisible;

    public Vector history = new Vector();
    public int historyIndex = -1;
    public Card card;
    public CardEvent cardEvent;
    public TimerItem timer;

    private PageLoader loader;
    private String lastUrl, lastMethod;
    private byte[] lastData;
    private int focus = -1;
    private Image buffer;
    /**
     * Snapshot of the page on view, taken in reset(). finishLoading restores it when a load is
     * cancelled.
     */
    private int shownIndex = -1;                // history entry and models of the page on view
    private Card shownCard;
    private CardEvent shownEvent;
    private TimerItem shownTimer;

    public Browser(MIDlet midlet, BrowserCanvas app) {
        this.app = app;
    }

    public static int textWidth(String s) {
        return s == null ? 0 : font.stringWidth(s);
    }

    static boolean isDownload(String url) {
        // The query is cut off and case is ignored, so "A.MP3?x=1" counts as a download.
        int q = url.indexOf('?');
        String path = (q < 0 ? url : url.substring(0, q)).toLowerCase();
        return path.endsWith(".jad") || path.endsWith(".jar") || path.endsWith(".sisx")
                || path.endsWith(".mp3") || path.endsWith(".zip") || path.endsWith(".sis");
    }

    public final void setSize(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        width = w;
        height = h;
        // Dropped so renderBuffer creates it again at the new size.
        buffer = null;
    }

    public final void setLoadingBounds(int x, int y, int w, int h) {
        loadX = x;
        loadY = y;
        loadWidth = w;
        loadHeight = h;
    }

    // ---- navigation ----

    public final void navigate(String url) {
        if (url == null) return;
        url = url.trim();
        // Download links never reach history or the loader. They only raise the confirm dialog,
        // with the first button ("Да") chosen.
        if (isDownload(url)) {
            downloadUrl = url;
            dialogChoice = 0;
            dialogVisible = true;
            BrowserCanvas.needRepaint = true;
            return;
        }
        pushHistory(url);
        startLoad(url, null, "GET");
    }

    /**
     * Forward entries are dropped first. Example: [a, b, c] at index 0, then pushing d, gives [a,
     * d] at index 1.
     */
    public final void pushHistory(String url) {
        while (history.size() > historyIndex + 1) history.removeElementAt(history.size() - 1);
        history.addElement(url);
        historyIndex = history.size() - 1;
    }

    public final void startLoad(String url, byte[] data, String method) {
        // The previous loader is flagged cancelled and its connection closed before the fields it
        // was filling are cleared.
        cancelLoader();
        lastUrl = url;
        lastData = data;
        lastMethod = method == null ? "GET" : method;
        card = null;
        cardEvent = null;
        timer = null;
        dialogVisible = false;
        loadedBytes = 0L;
        loadPercent = 0;
        loadState = 1;
        loading = true;
        if (app != null) {
            app.menu.expanded = false;
            app.menu.visible = false;
            app.menu.removeExtra(0, app.menu.extraItems.size());
            app.menu.addItem(app.cancelItem, 1);
        }
        // Takes lastMethod, not the raw argument, so a null method loads as GET.
        loader = new PageLoader(this, url, data, lastMethod);
        loader.start();
        BrowserCanvas.needRepaint = true;
    }

    public final void goBack() {
        // Clamped in case the history shrank below the index.
        if (historyIndex >= history.size()) historyIndex = history.size() - 1;
        if (historyIndex > 0) {
            historyIndex--;
            // Back and forward load from history without pushing, so the list keeps its forward
            // part.
            startLoad((String) history.elementAt(historyIndex), null, "GET");
        }
    }

    public final void goForward() {
        if (historyIndex < history.size() - 1) {
            historyIndex++;
            startLoad((String) history.elementAt(historyIndex), null, "GET");
        }
    }

    public final void reload() {
        // Repeats the last request with the same data and method, so a posted form is posted
        // again.
        if (lastUrl != null) startLoad(lastUrl, lastData, lastMethod);
    }

    private void cancelLoader() {
        PageLoader l = loader;
        loader = null;
        if (l != null) {
            l.cancelled = true;
            if (l.connection != null) l.connection.disconnect();
        }
    }

    /** Cancels the page being loaded (the "отмена" item); the shown page stays. */
    public final void finishLoading() {
        cancelLoader();
        // With nothing shown yet, shownIndex is -1. That drops historyIndex to -1 and leaves the
        // menu on the network item.
        if (shownIndex < history.size()) historyIndex = shownIndex;
        card = shownCard;
        cardEvent = shownEvent;
        timer = shownTimer;
        loading = false;
        loadState = 0;
        loadPercent = 0;
        if (app != null) {
            MenuBar menu = app.menu;
            menu.visible = true;
            menu.removeExtra(0, menu.extraItems.size());
            menu.addItem(historyIndex > 0 ? app.backItem : app.netItem, 1);
        }
        BrowserCanvas.needRepaint = true;
    }

    public final void dispose() {
        cancelLoader();
        synchronized (lock) {
            items.removeAllElements();
            buffer = null;
        }
        history.removeAllElements();
        historyIndex = -1;
        card = null;
        cardEvent = null;
        timer = null;
        dialogVisible = false;
    }

    // ---- page items ----

    public final void clearItems() {
        items.removeAllElements();
    }

    /** Clears the view state before a new page's items come in (the page models are already set). */
    public final void reset() {
        // Runs after the new page's models are set and before its items arrive. This snapshot is
        // what a later cancel falls back to.
        shownIndex = historyIndex;
        shownCard = card;
        shownEvent = cardEvent;
        shownTimer = timer;
        focus = -1;
        scrollY = 0;
        viewHeight = 0;
        maxScroll = 0;
        scrollThumbHeight = 0;
        showCursor = false;
        scrollDirty = false;
    }

    public final void addItem(Widget item) {
        items.addElement(item);
    }

    public final Widget itemAt(int i) {
        return (Widget) items.elementAt(i);
    }

    private static boolean focusable(Widget w) {
        // Labels and images take focus only in mode 1. Edit boxes, selects and anchors always do.
        return w instanceof LabelItem ? ((LabelItem) w).mode == 1
                : w instanceof ImageItem ? ((ImageItem) w).mode == 1
                : w instanceof EditBox || w instanceof SelectField || w instanceof AnchorItem;
    }

    /** Parts of one wrapped link. */
    private boolean sameGroup(int a, int b) {
        if (a == b) return true;
        if (a < 0 || b < 0 || a >= items.size() || b >= items.size()) return false;
        Widget wa = itemAt(a), wb = itemAt(b);
        if (!(wa instanceof LabelItem) || !(wb instanceof LabelItem)) return false;
        LabelItem la = (LabelItem) wa, lb = (LabelItem) wb;
        // Pieces of one wrapped link are selected mode-1 labels sharing index and href. They take
        // focus and highlight as one.
        return la.selected && lb.selected && la.mode == 1 && lb.mode == 1 && la.index == lb.index
                && la.href.equals(lb.href);
    }

    private void setFocus(int i) {
        for (int j = 0; j < items.size(); j++) itemAt(j).visible = false;
        // Focus always rests on the group's first piece, and every piece is marked visible.
        if (i >= 0) {
            while (i > 0 && sameGroup(i - 1, i)) i--;
            for (int j = i; j < items.size() && sameGroup(j, i); j++) itemAt(j).visible = true;
        }
        focus = i;
    }

    // ---- keys ----

    public final void keyPressed(int key) {
        if (dialogVisible) {
            // Any of -1..-4 swaps between the two buttons, and -5 confirms. Any other key is
            // ignored while the dialog is up.
            if (key == -1 || key == -2 || key == -3 || key == -4) {
                dialogChoice = 1 - dialogChoice;
            } else if (key == -5) {
                dialogVisible = false;
                if (dialogChoice == 0) queueDownload(downloadUrl);
            }
            return;
        }
        Widget target = null;
        synchronized (lock) {
            if (key == -1 || key == -2) {
                moveFocus(key == -2);
                scrollDirty = showCursor;
                scrollStartTime = -1L;
                renderBuffer(0, scrollY);
            } else if (key == -5 && focus >= 0 && focus < items.size()) {
                // Only the choice of item happens under the lock. Its handler runs after release,
                // so painting is not held up meanwhile.
                target = itemAt(focus);
            }
        }
        if (target != null) {
            try {
                target.handleKey(-5);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private void moveFocus(boolean down) {
        int n = items.size();
        int step = down ? 1 : -1;
        int top = scrollY, bottom = scrollY + height;
        // Largest scroll position. Example: a 1000-px page in a 270-px view gives a limit of 730
        // and a half-page step of 135 px.
        int limit = maxScroll > height ? maxScroll - height : 0;
        int i = focus;
        // Skips the rest of the focused link's pieces before searching.
        if (i >= 0) {
            while (i >= 0 && i < n && sameGroup(i, focus)) i += step;
        } else {
            i = down ? 0 : n - 1;
        }
        for (; i >= 0 && i < n; i += step) {
            Widget w = itemAt(i);
            if (focusable(w) && (down ? w.y + w.height > top : w.y < bottom)) break;
        }
        Widget c = i >= 0 && i < n ? itemAt(i) : null;
        // Focus moves only when the found item starts inside the view. Otherwise the page scrolls
        // half a screen and drops focus if the old item left the view.
        if (c != null && (down ? c.y < bottom : c.y + c.height > top)) {
            setFocus(i);
            if (down && c.y + c.height > bottom) scrollY = Math.min(limit, c.y + c.height - height);
            if (!down && c.y < top) scrollY = Math.max(0, c.y);
        } else {
            scrollY = down ? Math.min(limit, scrollY + height / 2) : Math.max(0, scrollY - height / 2);
            if (focus >= 0) {
                Widget f = itemAt(focus);
                if (f.y + f.height <= scrollY || f.y >= scrollY + height) setFocus(-1);
            }
        }
    }

    public final void recordScrollTime() {
        // The scroll bar's hide timer starts on release; BrowserCanvas hides the bar 1000 ms
        // later.
        if (scrollDirty) scrollStartTime = System.currentTimeMillis();
    }

    private void queueDownload(String url) {
        String name = ByteUtil.fileNameOf(url);
        int dot = name.lastIndexOf('.');
        String ext = name.substring(dot + 1);
        String dir = AppState.defaultRoot + AppState.songsDir;
        FileUtil.ensureDir(dir);
        // Saved under defaultRoot + songsDir with a unique base name and the original extension.
        // "a.mp3" goes to "e/KuGou/songs/" + unique name + ".mp3".
        String path = dir + FileUtil.uniqueName(dir, name.substring(0, dot), ext) + "." + ext;
        boolean ok = ByteUtil.addDownload(AppState.downloadForm, new DownloadItem(url, path, true));
        Alert alert = new Alert(null, ok ? "\"" + name + "\" добавлен в список загрузки"
                : "Не удалось добавить в список загрузки", null, AlertType.INFO);
        alert.setTimeout(2000);
        display.setCurrent(alert, app);
    }

    // ---- painting ----

    public final void recreateBuffer() {
        synchronized (lock) {
            buffer = null;
            renderBuffer(0, scrollY);
        }
    }

    /** Draws the page, scrolled to top, into the off-screen buffer. */
    public final void renderBuffer(int left, int top) {
        // The buffer holds one screen only, so every scroll redraws it. Items wholly outside
        // top..top+height are skipped.
        synchronized (lock) {
            if (width <= 0 || height <= 0) return;
            if (buffer == null) buffer = Image.createImage(width, height);
            Graphics g = buffer.getGraphics();
            g.setColor(0xffffff);
            g.fillRect(0, 0, width, height);
            g.setFont(font);
            g.translate(-left, -top);
            for (int i = 0; i < items.size(); i++) {
                Widget w = itemAt(i);
                if (w.y + w.height >= top && w.y <= top + height) w.paint(g);
            }
        }
        BrowserCanvas.needRepaint = true;
    }

    public final void paint(Graphics g) {
        // The caller's clip is saved and put back at the end, since the canvas draws its bars
        // after this.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, width, height);
        synchronized (lock) {
            if (buffer != null) {
                g.drawImage(buffer, x, y, Graphics.LEFT | Graphics.TOP);
            } else {
                g.setColor(0xffffff);
                g.fillRect(x, y, width, height);
            }
            if (focus >= 0 && focus < items.size()) {
                g.translate(x, y - scrollY);
                // The focus highlight is drawn over the buffer in page coordinates, shifted by
                // scrollY.
                for (int j = focus; j < items.size() && sameGroup(j, focus); j++) itemAt(j).paintOverlay(g);
                g.translate(-g.getTranslateX(), -g.getTranslateY());
            }
        }
        if (showCursor && scrollDirty && maxScroll > 0) {
            g.setColor(0xcccccc);
            g.fillRect(x + width - 4, y, 4, height);
            g.setColor(0x53a6);
            // Thumb top is scrollY * height / maxScroll, e.g. 365 * 270 / 1000 = 98. The thumb is
            // never shorter than 6 px.
            g.fillRect(x + width - 4, y + scrollY * height / maxScroll, 4, Math.max(6, scrollThumbHeight));
        }
        if (dialogVisible && downloadUrl != null) paintDialog(g);
        g.setClip(cx, cy, cw, ch);
    }

    private void paintDialog(Graphics g) {
        int w = width - 30, h = fontHeight * 3 + 20;
        int dx = x + 15, dy = y + (height - h) / 2, mid = dx + w / 2;
        g.setColor(0x012742);
        g.fillRect(dx, dy, w, h);
        g.setColor(0xffffff);
        g.drawRect(dx, dy, w - 1, h - 1);
        g.drawString("Скачать файл?", mid, dy + 4, Graphics.HCENTER | Graphics.TOP);
        g.drawString(TextUtil.truncateToWidth(ByteUtil.fileNameOf(downloadUrl), w - 8), mid, dy + 6 + fontHeight,
                Graphics.HCENTER | Graphics.TOP);
        int by = dy + h - fontHeight - 6;
        for (int i = 0; i < 2; i++) {
            // Buttons are centred at a quarter and three quarters of the width. For w = 210, they
            // sit at dx + 52 and dx + 157.
            int bx = dx + w * (1 + 2 * i) / 4;
            if (i == dialogChoice) {
                g.setColor(0x53a6);
                g.fillRect(bx - 25, by - 1, 50, fontHeight + 2);
            }
            g.setColor(0xffffff);
            g.drawString(i == 0 ? "Да" : "Нет", bx, by, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public final void paintLoading(Graphics g) {
        if (loading) {
            int bw = 60, bx = loadX + (loadWidth - bw) / 2, by = loadY + loadHeight / 2 - 4;
            g.setColor(0xffffff);
            g.drawRect(bx, by, bw, 8);
            // loadPercent counts tenths: at 10 the fill is 57 px, the frame's full inner width.
            g.fillRect(bx + 2, by + 2, (bw - 3) * loadPercent / 10, 5);
            // A dot steps 3 px every 150 ms through 6 places, so it moves even when no bytes
            // arrive.
            int t = (int) (System.currentTimeMillis() / 150L % 6L);
            g.fillRect(bx + bw + 4 + t * 3, by + 2, 2, 5);
        } else if (loadState == 3) {
            g.setColor(0xffffff);
            g.drawString(loadedText + "KB", loadX + loadWidth / 2, loadY + (loadHeight - fontHeight) / 2,
                    Graphics.HCENTER | Graphics.TOP);
        }
    }
}
