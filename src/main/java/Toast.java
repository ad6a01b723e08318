import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Short notices, shown one after another for about two seconds on the tip background. */
final class Toast {
    /**
     * Queue of notices; the first element is the one on show.
     */
    private static final Vector messages = new Vector();
    private static Image background;
    private static int left;
    private static int top;
    private static int ticks;

    /** Sets the background image and where it is drawn. */
    static void show(Image bg, int x, int y) {
        background = bg;
        left = x;
        top = y;
    }

    static void show(String text) {
        if (text == null) return;
        messages.addElement(text);
        AppState.orderPending = true;
    }

    /** Number of notices shown or waiting. */
    static int count() {
        return messages.size();
    }

    static void clear() {
        messages.removeAllElements();
        ticks = 0;
        AppState.orderPending = true;
    }

    /** Takes away the notice on show. */
    static synchronized void hide() {
        if (!messages.isEmpty()) messages.removeElementAt(0);
        ticks = 0;
        AppState.orderPending = true;
    }

    /** Called every frame: the shown notice goes after two seconds. */
    static void update() {
        // ticks counts frames only while a notice waits, and hide() resets it. With codeA 10, a
        // notice goes on its 21st update.
        if (!messages.isEmpty() && ++ticks > 2 * AppState.codeA) hide();
    }

    static void paint(Graphics g) {
        String text;
        try {
            // An empty queue throws here, and nothing is drawn.
            text = (String) messages.firstElement();
        } catch (RuntimeException e) {
            return;
        }
        Font font = Resources.fonts[26];
        int w = background != null ? background.getWidth() : AppState.screenWidth;
        // Without a background the strip spans the screen width and is the font height plus 6
        // pixels tall.
        int h = background != null ? background.getHeight() : font.getHeight() + 6;
        g.setClip(left, top, w, h);
        if (background != null) {
            g.drawImage(background, left, top, 20);
        } else {
            g.setColor(0);
            g.fillRect(left, top, w, h);
        }
        g.setFont(font);
        g.setColor(0xFFFFFF);
        // 17 is HCENTER|TOP: the text is centred across the strip, and its top is placed so the
        // line sits in the middle.
        g.drawString(text, left + (w >> 1), top + ((h - font.getHeight()) >> 1), 17);
        // The clip goes back to the whole screen for whatever is drawn next.
        g.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
    }
}
