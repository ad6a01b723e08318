/*
 * Abstract screen element holding public bounds and a visible flag that starts false; subclasses
 * supply painting, overlay painting and key handling.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Widget {
    public int x;
    public int y;
    public int width;
    public int height;
    public boolean visible = false;

    public abstract void paint(Graphics graphics);

    public abstract void paintOverlay(Graphics graphics);

    public abstract void handleKey(int key);

    public final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
