/*
 * A page element that shows a fetched image, or a framed text label when there is no image, and
 * that can act as a link. When mode is 1, a key press builds a target from href, fills it with
 * URL-encoded edit box text, resolves it against the current page URL and opens it. load fetches
 * the image on the calling thread and sizes the element to it. If the bytes cannot be decoded,
 * load falls back to a text label.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageItem extends Widget implements Runnable {
    /**
     * The value 1 makes the element a link that reacts to keys; with any other value, handleKey
     * does nothing.
     */
    public int mode = 0;
    /**
     * Image address set by load and made absolute by run.
     */
    private String pendingUrl = null;
    private String text = null;
    private Image image = null;
    public String href = null;
    private Browser browser;

    public ImageItem(Browser browser) {
        this.browser = browser;
    }

    /**
     * Every key code triggers the same action; keyCode itself is not read.
     */
    public final void handleKey(int keyCode) {
        if (this.mode == 1) {
            // An href ending in = takes this element's own text, encoded as UTF-8, as its value.
            if (this.href.endsWith("=")) {
                this.href = new StringBuffer().append(this.href)
                        .append(UrlEncoder.encode(this.text, "UTF-8")).toString();
            }
            String itemName = null;
            String back = null;
            // replace a "=(name)" placeholder with the value of the named edit box
            int start = this.href.indexOf("=(");
            System.out.println(new StringBuffer().append("start = ").append(start).toString());
            // Only the first placeholder is handled. With href s?q=(kw)&p=1 and an edit box named
            // kw, forth is s?q= and back is &p=1, so the result is s?q= plus the box's encoded
            // text plus &p=1. With no matching box, or no closing parenthesis, the placeholder
            // stays as it is.
            if (start >= 0) {
                int end = this.href.indexOf(')', start);
                if (end >= 0) {
                    itemName = this.href.substring(start + 2, end);
                    System.out.println(new StringBuffer().append("itemName = ")
                            .append(itemName).toString());
                    for (int j = 0; j < this.browser.items.size(); j++) {
                        if (this.browser.itemAt(j) instanceof EditBox
                                && ((EditBox) this.browser.itemAt(j)).name
                                        .equals(itemName)) {
                            String forth = this.href.substring(0, start + 1);
                            System.out.println(new StringBuffer().append("forth")
                                    .append(forth).toString());
                            back = this.href.substring(end + 1);
                            System.out.println(new StringBuffer().append("back = ")
                                    .append(back).toString());
                            this.href = new StringBuffer().append(forth)
                                    .append(UrlEncoder.encode(((EditBox) this.browser.itemAt(j)).text, "UTF-8"))
                                    .append(back).toString();
                            break;
                        }
                    }
                }
            }
            // The rewritten href is stored back, so a later press starts from the filled-in
            // absolute URL.
            this.href = TextUtil.resolveUrl(this.browser.pageUrl, this.href);
            this.browser.navigate(this.href);
        }
    }

    /**
     * When an image is present it is drawn instead of the text; with neither, nothing is drawn.
     */
    public final void paint(Graphics g) {
        if (this.image != null) {
            g.drawImage(this.image, this.x, this.y, Graphics.LEFT
                    | Graphics.TOP);
        } else if (this.text != null) {
            g.setColor(0);
            g.drawRect(this.x, this.y, this.width, this.height);
            g.drawString(this.text, this.x, this.y, Graphics.LEFT
                    | Graphics.TOP);
        }
    }

    /**
     * run is called directly, so the fetch and decoding block the caller instead of running on a
     * new thread.
     */
    public final void load(String url) {
        this.pendingUrl = url;
        this.run();
    }

    /**
     * Grows the element to fit the text width and one font line; it never shrinks the element.
     */
    public final void setText(String text) {
        this.text = text;
        if (text != null) {
            if (Browser.textWidth(text) > this.width) {
                this.width = Browser.textWidth(text);
            }
            if (Browser.fontHeight > this.height) {
                this.height = Browser.fontHeight;
            }
        }
    }

    public final void run() {
        try {
            HttpFetcher fetcher = new HttpFetcher(null);
            this.pendingUrl = TextUtil.resolveUrl(this.browser.pageUrl, this.pendingUrl);
            int state = fetcher.fetch(this.pendingUrl, AppState.accessPoint, false, null);
            if (state == 0) {
                byte[] data = fetcher.readAll();
                // Adds to the shared byte count that PageLoader shows in kilobytes.
                Browser.loadedBytes += data.length;
                fetcher.disconnect();
                try {
                    // If decoding fails, image stays null and a fixed label is shown instead; a
                    // non-zero fetch state only closes the connection and leaves the element
                    // unchanged.
                    Image img = Image.createImage(data, 0, data.length);
                    this.image = img;
                    if (img != null) {
                        this.width = this.image.getWidth();
                        this.height = this.image.getHeight();
                    }
                } catch (Exception e9) {
                    this.setText("转图错");
                }
            } else {
                fetcher.disconnect();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Same as paint, plus a two-pixel frame made of two nested one-pixel rectangles while visible
     * is set; the frame is drawn even when there is neither image nor text.
     */
    public final void paintOverlay(Graphics g) {
        if (this.image != null) {
            g.drawImage(this.image, this.x, this.y, Graphics.LEFT
                    | Graphics.TOP);
            if (this.visible) {
                g.setColor(0);
                g.drawRect(this.x, this.y, this.width, this.height);
                g.drawRect(this.x + 1, this.y + 1, this.width - 2,
                        this.height - 2);
            }
        } else {
            if (this.text != null) {
                g.setColor(0);
                g.drawRect(this.x, this.y, this.width, this.height);
                g.drawString(this.text, this.x, this.y, Graphics.LEFT
                        | Graphics.TOP);
            }
            if (this.visible) {
                g.setColor(0);
                g.drawRect(this.x, this.y, this.width, this.height);
                g.drawRect(this.x + 1, this.y + 1, this.width - 2,
                        this.height - 2);
            }
        }
    }
}
