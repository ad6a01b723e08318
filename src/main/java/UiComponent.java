/**
 * Base for screen widgets: setBounds sets the current position and size while the base fields are
 * left for callers, and one optional listener receives whatever fireEvent passes, with nothing
 * done when no listener is set.
 */
public abstract class UiComponent {
    public int baseX;
    public int baseY;
    public int baseWidth;
    public int baseHeight;
    private boolean visible;
    public int x;
    public int y;
    public int width;
    public int height;
    private ItemListener listener;

    public void setVisible(boolean flag) {
        visible = flag;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void setListener(ItemListener listener) {
        this.listener = listener;
    }

    public final void fireEvent(String s, Object obj)
    {
        if(listener != null) {
            listener.onResult(this, s, obj);
        }
    }

    public void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        width = w;
        height = h;
    }
}
