/*
 * Holds the rows of a scrollable popup chooser and draws them into a given rectangle. Rows are
 * kept in three parallel vectors filled by addItem or setItems. moveUp and moveDown wrap the
 * selection and shift the first shown row so the selection stays in view. paint works out how many
 * rows fit, and later scrolling uses that count; until the first paint only one row is assumed to
 * fit.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A popup chooser: a titled list of labels with values; style 1 shows radio buttons. */
public final class Menu {
    private static Image[] radioImages;
    private String title;
    private final int style;
    private final Vector labels = new Vector();
    private final Vector values = new Vector();
    private final Vector icons = new Vector();
    /**
     * Index of the highlighted row; first is the topmost row drawn.
     */
    private int selected;
    private int first;
    /**
     * Recomputed on every paint from the height of the area.
     */
    private int visibleRows = 1;
    private boolean visible;
    private Image selectImage;

    public Menu(String title, int style) {
        this.title = title;
        this.style = style;
    }

    /** The radio button images: [0] off, [1] on. */
    public static void setImages(Image[] images) {
        radioImages = images;
    }

    public final void setImage(Image image) {
        selectImage = image;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void addItem(String label, String value, Object icon) {
        labels.addElement(label);
        values.addElement(value);
        icons.addElement(icon);
    }

    /**
     * Clears all rows and resets the selection and scroll position. A null values or icons array,
     * or one shorter than labels, yields null for those rows, and a null labels array leaves the
     * menu empty.
     */
    public final void setItems(String[] labels, String[] values, Object[] icons) {
        this.labels.removeAllElements();
        this.values.removeAllElements();
        this.icons.removeAllElements();
        selected = 0;
        first = 0;
        for (int i = 0; labels != null && i < labels.length; ++i) {
            addItem(labels[i], values != null && i < values.length ? values[i] : null,
                    icons != null && i < icons.length ? icons[i] : null);
        }
    }

    /**
     * Does nothing when selected is false or the index is out of range. Example: with 10 rows and
     * 4 visible, index 8 gives first = max(0, min(8, 6)) = 6, so rows 6 to 9 are shown.
     */
    public final void setSelected(int index, boolean selected) {
        if (selected && index >= 0 && index < labels.size()) {
            this.selected = index;
            if (index < first || index >= first + visibleRows) {
                first = Math.max(0, Math.min(index, labels.size() - visibleRows));
            }
        }
    }

    public final int getSelected() {
        return selected;
    }

    public final String getValue(int index) {
        return (String) values.elementAt(index);
    }

    public final int getSize() {
        return labels.size();
    }

    public final void moveUp() {
        if (labels.size() > 0) {
            // Wraps from the first row to the last, and moveDown wraps from the last back to the
            // first.
            selected = selected > 0 ? selected - 1 : labels.size() - 1;
            scrollToSelected();
        }
    }

    public final void moveDown() {
        if (labels.size() > 0) {
            selected = selected < labels.size() - 1 ? selected + 1 : 0;
            scrollToSelected();
        }
    }

    private void scrollToSelected() {
        if (selected < first) {
            first = selected;
        } else if (selected >= first + visibleRows) {
            first = selected - visibleRows + 1;
        }
        // Raised after each move, as the search listeners in this program also do after handling
        // input.
        AppState.orderPending = true;
    }

    /** The first row shown. */
    public final int getCount() {
        return first;
    }

    /** How many rows fit. */
    public final int getVisible() {
        return visibleRows;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final void paint(int x, int y, int w, int h, Graphics g) {
        Font font = g.getFont();
        // Example: a 16-pixel font gives 24-pixel rows; in style 1 with 30-pixel radio images,
        // rows become 34 pixels.
        int rowHeight = font.getHeight() + 8;
        if (style == 1 && radioImages != null && radioImages[0] != null) {
            rowHeight = Math.max(rowHeight, radioImages[0].getHeight() + 4);
        }
        visibleRows = Math.max(1, h / rowHeight);
        // Only pulls the window down to reach the selection; otherwise first is kept.
        if (selected >= first + visibleRows) {
            first = selected - visibleRows + 1;
        }
        // The current color and clip are saved so drawing can be clipped to the menu and the
        // caller's state restored afterwards.
        int color = g.getColor();
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        for (int i = first; i < labels.size() && i < first + visibleRows; ++i) {
            int rowY = y + (i - first) * rowHeight;
            if (i == selected) {
                // The selected row gets the selection image centred on it, or else a filled blue
                // bar inset four pixels on each side.
                if (selectImage != null) {
                    g.drawImage(selectImage, x + (w >> 1), rowY + (rowHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    g.setColor(0x3366CC);
                    g.fillRect(x + 4, rowY, w - 8, rowHeight);
                }
            }
            // Text starts 8 pixels in and moves right past the radio image and the row's icon,
            // each followed by a 4-pixel gap. Icons that are not Images are skipped.
            int tx = x + 8;
            Object icon = icons.elementAt(i);
            if (style == 1 && radioImages != null) {
                Image radio = radioImages[i == selected ? 1 : 0];
                if (radio != null) {
                    g.drawImage(radio, tx, rowY + (rowHeight >> 1), Graphics.LEFT | Graphics.VCENTER);
                    tx += radio.getWidth() + 4;
                }
            }
            if (icon instanceof Image) {
                g.drawImage((Image) icon, tx, rowY + (rowHeight >> 1), Graphics.LEFT | Graphics.VCENTER);
                tx += ((Image) icon).getWidth() + 4;
            }
            g.setColor(color);
            g.drawString((String) labels.elementAt(i), tx, rowY + ((rowHeight - font.getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(cx, cy, cw, ch);
    }
}
