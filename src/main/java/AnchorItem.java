/*
 * Draws a WML anchor as underlined caption text and runs its action when activated: "go" passes OK
 * (-5) to its UrlRequest, "prev" goes back in the Browser and "refresh" reloads it. paint draws it
 * plain; paintOverlay fills its box as a focus bar when the inherited visible flag is set.
 */
import javax.microedition.lcdui.Graphics;

/** A WML <anchor>: a caption that runs its <go>, <prev/> or <refresh/>. */
public class AnchorItem extends Widget {
    public String action;
    public UrlRequest request;
    public String text;
    protected Browser browser;

    public AnchorItem(Browser browser) {
        this.browser = browser;
    }

    public final void handleKey(int key) {
        // Comparing on the literal keeps a null action from throwing; an action matching none of
        // the three names does nothing.
        if ("go".equals(action)) {
            if (request != null) request.handleKey(-5);
        } else if ("prev".equals(action)) {
            browser.goBack();
        } else if ("refresh".equals(action)) {
            browser.reload();
        }
    }

    public final void paint(Graphics g) {
        draw(g, false);
    }

    public final void paintOverlay(Graphics g) {
        draw(g, visible);
    }

    private void draw(Graphics g, boolean focused) {
        g.setColor(0x53a6);
        if (focused) {
            g.fillRect(x, y, width, height);
            g.setColor(0xffffff);
        }
        if (text != null) g.drawString(text, x + 2, y + 1, Graphics.LEFT | Graphics.TOP);
        // The underline runs along the bottom row, inset 2 pixels on the left and 3 on the right.
        g.drawLine(x + 2, y + height - 1, x + width - 3, y + height - 1);
    }
}
