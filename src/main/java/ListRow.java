import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** One row of the portal lists: an optional image and a text; keys give "none_prev", "none_next", "toogle". */
public class ListRow extends UiComponent {
    public String text;
    private Image image;
    private Image skin;
    /**
     * With style 0 the image is centred and text is drawn in black over it.
     */
    private int style = 1;   // 0: image is the row's background, 1: image then text
    private int align;       // 3: text centred
    private int textColor = 0xffffff;

    public ListRow(String text, Image image, int w, int h) {
        this.text = text;
        this.image = image;
        this.baseWidth = w;
        this.baseHeight = h;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final void setStyle(int style) {
        this.style = style;
    }

    public final void setAlign(int align) {
        this.align = align;
    }

    public final void setColor(int color) {
        textColor = color;
    }

    /**
     * Sets the same field as setColor.
     */
    public final void setTextColor(int color) {
        textColor = color;
    }

    public final void setSkin(Image skin) {
        this.skin = skin;
    }

    public final void handleKey(int key) {
        if (key == -1) fireEvent("none_prev", null);
        else if (key == -2) fireEvent("none_next", null);
        else if (key == -5) fireEvent("toogle", null);
    }

    public void paint(Graphics g) {
        if (skin != null) ImageLoader2.drawFrame(skin, 5, 5, 5, 5, baseX, baseY, baseWidth, baseHeight, g);
        int tx = baseX + 5;
        if (image != null) {
            // Centred vertically. A 20 px image in a 40 px row starts 10 px down.
            int iy = baseY + (baseHeight - image.getHeight()) / 2;
            if (style == 0) {
                g.drawImage(image, baseX + (baseWidth - image.getWidth()) / 2, iy, 20);
            } else {
                g.drawImage(image, baseX, iy, 20);
                // The text moves past the image only when the image is narrower than half the row.
                // A wider image has the text drawn over it.
                if (image.getWidth() < baseWidth / 2) tx += image.getWidth();
            }
        }
        // Without text only the skin and the image are painted.
        if (text == null || text.length() == 0) return;
        Font f = Resources.fonts[26];
        g.setFont(f);
        g.setColor(style == 0 ? 0 : textColor); // text on a field image is dark
        int ty = baseY + (baseHeight - f.getHeight()) / 2;
        // 17 is HCENTER|TOP and 20 is LEFT|TOP.
        if (align == 3) g.drawString(text, baseX + baseWidth / 2, ty, 17);
        else g.drawString(text, tx, ty, 20);
    }
}
