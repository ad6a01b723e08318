import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws one line of text, centred when it fits. When it is wider than width it scrolls left, with
 * a second copy following gap pixels behind.
 */
public final class Marquee {

    private String text;
    private Font font;
    private int color;
    private int startX;
    private int y;
    private int width;
    private int height;
    private int fontHeight;

    private int textWidth;
    private static int speed = 2;
    private int gap;
    private int scrollOffset;
    private int delay;
    private int tickCount;
    private boolean scrolling;

    public Marquee(int startX, int y, int width, int height) {
        gap = 10;
        setFont(Resources.fonts[26]);
        color = 0;
        this.startX = startX;
        this.y = y;
        this.width = width;
        this.height = height;
        // One third of the width replaces the 10 set above; reset below then starts scrolling at
        // this offset.
        gap = this.width / 3;
        reset();
    }

    /**
     * A null font keeps the previous font, and textWidth is measured with whichever font is
     * current.
     */
    public final void setText(String text, Font font, int color, int delay) {
        this.text = text;
        setFont(font);
        textWidth = this.font.stringWidth(this.text);
        reset();
        this.color = color;
        this.delay = delay;
    }

    private void setFont(Font f) {
        if (f != null) {
            font = f;
            fontHeight = f.getHeight();
            reset();
        }
    }

    public final void setDelay(int delay) {
        this.delay = delay;
    }

    public final void paint(Graphics g, int offsetX, int offsetY) {
        if (text == null)
            return;
        g.translate(0, offsetY);
        g.setColor(color);
        g.setFont(font);
        if (textWidth > width) {
            g.drawString(text, startX + scrollOffset, y
                    + (height - fontHeight) / 2, 20);
            // The second copy starts textWidth + gap to the right, so the loop has no blank
            // stretch longer than gap.
            g.drawString(text, scrollOffset + startX + textWidth + gap, y
                    + (height - fontHeight) / 2, 20);
        } else {
            g.drawString(text, ((width - textWidth) / 2) + startX, y
                    + (height - fontHeight) / 2, 20);
        }
        // Resets translation fully to the origin, not just by offsetY.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
    }

    /**
     * Moves the text 2 pixels per call while scrolling. When the first copy and its gap have left
     * the area, reset restarts at offset gap. Returns true, and stops scrolling, once more than
     * delay ticks have passed since the last reset.
     */
    public final boolean tick() {
        if (scrolling && textWidth > width) {
            if (scrollOffset + textWidth + gap <= 0)
                reset();
            else
                scrollOffset -= speed;
        }
        if (tickCount++ > delay) {
            scrolling = false;
            return true;
        } else {
            return false;
        }
    }

    public final String getText() {
        return text;
    }

    private void reset() {
        scrollOffset = gap;
        tickCount = 0;
        scrolling = true;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }
}
