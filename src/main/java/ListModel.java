/*
 * Holds list rows with a selected index and the first visible row (top), and paints the visible
 * page. select clamps the index and moves top just far enough to keep the selection on the page;
 * the previous/next methods and removeAt go through it. paint records the width it was given,
 * which getItemClip then reports. When ready, the row whose value equals the playing song's path
 * is drawn in a highlight colour.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The scrolling list of screens 4 and 5: rows of ListItem, one selected. */
public final class ListModel {
    private Vector items;
    private final int height;
    private final int rowHeight;
    private final int fontIndex;
    private int padding;
    private int gap;
    private int selected;
    private int top;
    private int width;
    private boolean ready;

    public ListModel(int height, int rowHeight, int fontIndex) {
        this.items = new Vector();
        this.height = height;
        // A row height of 0 or less becomes 20, which also keeps getPageSize from dividing by
        // zero.
        this.rowHeight = rowHeight > 0 ? rowHeight : 20;
        this.fontIndex = fontIndex;
    }

    public ListModel(ListModel source) {
        this(source.height, source.rowHeight, source.fontIndex);
        // Row references are copied into the new Vector, so adding or removing rows in one list
        // leaves the other alone, while the ListItem objects themselves are shared.
        for (int i = 0; i < source.items.size(); ++i) {
            items.addElement(source.items.elementAt(i));
        }
        padding = source.padding;
        gap = source.gap;
        selected = source.selected;
        top = source.top;
        width = source.width;
        ready = source.ready;
    }

    public final void setSpacing(int padding, int gap) {
        this.padding = padding;
        this.gap = gap;
    }

    public final void setReady(boolean ready) {
        this.ready = ready;
    }

    public final int size() {
        return items.size();
    }

    public final int getPageSize() {
        // Counts rows that fit whole in the height, at least 1: height 200 with rows of 30 gives
        // 6.
        return Math.max(1, height / rowHeight);
    }

    public final void select(int index) {
        int n = items.size();
        // On an empty list n - 1 is -1, which the next check raises to 0.
        if (index >= n) {
            index = n - 1;
        }
        if (index < 0) {
            index = 0;
        }
        selected = index;
        int page = getPageSize();
        // Scrolls as little as needed: with a page of 6 and top 0, selecting row 8 sets top to 8 -
        // 6 + 1 = 3, showing rows 3 to 8.
        if (selected < top) {
            top = selected;
        } else if (selected >= top + page) {
            top = selected - page + 1;
        }
        // Keeps the last page full, for example after removals: with 10 rows and a page of 6, top
        // never exceeds 4, and a list shorter than a page gets top 0.
        if (top > n - page) {
            top = Math.max(0, n - page);
        }
        AppState.orderPending = true;
    }

    public final int getSelectedIndex() {
        return selected;
    }

    public final ListItem getSelectedItem() {
        return selected < items.size() ? (ListItem) items.elementAt(selected) : null;
    }

    public final void selectPrevious() {
        if (items.size() > 0) {
            // Up from the first row wraps to the last, and selectNext wraps from the last row to
            // the first.
            select(selected > 0 ? selected - 1 : items.size() - 1);
        }
    }

    public final void selectNext() {
        if (items.size() > 0) {
            select(selected < items.size() - 1 ? selected + 1 : 0);
        }
    }

    public final void clear() {
        items.removeAllElements();
        selected = 0;
        top = 0;
    }

    public final void addItem(ListItem item) {
        items.addElement(item);
    }

    public final void insertItem(ListItem item, int index) {
        items.insertElementAt(item, index);
    }

    public final void removeAt(int index) {
        if (index >= 0 && index < items.size()) {
            items.removeElementAt(index);
            // Re-clamps selection and top after a removal: removing the selected last row moves
            // the selection to the new last row.
            select(selected);
        }
    }

    /** The screen rectangle {x, y, w, h} of a visible row, or of the whole list. */
    public final int[] getItemClip(int index, int x, int y) {
        // A row outside the current page yields the whole list rectangle instead of a single row.
        if (index < top || index >= top + getPageSize()) {
            return new int[]{x, y, width, height};
        }
        return new int[]{x, y + (index - top) * rowHeight, width, rowHeight};
    }

    public final void paint(Graphics g, int x, int y, int w, int h, boolean full, PlaylistManager player) {
        width = w;
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        Font font = fontIndex >= 0 && fontIndex < Resources.fonts.length && Resources.fonts[fontIndex] != null
                ? Resources.fonts[fontIndex] : Font.getDefaultFont();
        g.setFont(font);
        int fh = font.getHeight();
        // The subtitle goes under the title only if two font lines plus the gap fit in a row;
        // otherwise it is right-aligned on the title's line and narrows the title's room.
        boolean twoLines = rowHeight >= 2 * fh + gap;
        String playing = null;
        if (ready && player != null && player.getCurrentSong() != null) {
            playing = player.getCurrentSong().getPath();
        }
        int n = items.size();
        int rowY = y;
        // Drawing stops at the last row or once past the bottom, so a partly visible last row is
        // still drawn and then clipped.
        for (int i = top; i < n && rowY < y + h; ++i) {
            ListItem item = (ListItem) items.elementAt(i);
            if (i == selected) {
                g.setColor(0x3366CC);
                g.fillRect(x, rowY, w, rowHeight);
            }
            int tx = x + padding;
            if (item.icon != null && item.icon.image != null) {
                Image icon = item.icon.image;
                g.drawImage(icon, tx, rowY + (rowHeight >> 1), Graphics.LEFT | Graphics.VCENTER);
                tx += icon.getWidth() + gap;
            }
            // Centres the text block in the row: with rows of 40, a font of 14 and a gap of 2, two
            // lines start (40 - 28 - 2) / 2 = 5 pixels down.
            int textY = twoLines ? rowY + ((rowHeight - 2 * fh - gap) >> 1) : rowY + ((rowHeight - fh) >> 1);
            String sub = item.getSubtitle();
            int right = x + w - padding;
            if (sub != null && !twoLines) {
                g.setColor(0xC0C0C0);
                g.drawString(sub, right, textY, Graphics.TOP | Graphics.RIGHT);
                right -= font.stringWidth(sub) + 4;
            }
            g.setColor(playing != null && playing.equals(item.getValue()) ? 0xFFCC00 : 0xFFFFFF);
            if (item.getTitle() != null) {
                // The title is clipped to the room left of the subtitle; setClip then restores the
                // caller's clip and clipRect narrows it to the list again, since clipRect can only
                // shrink a clip.
                g.clipRect(tx, rowY, right - tx, rowHeight);
                g.drawString(item.getTitle(), tx, textY, Graphics.TOP | Graphics.LEFT);
                g.setClip(cx, cy, cw, ch);
                g.clipRect(x, y, w, h);
            }
            if (sub != null && twoLines) {
                g.setColor(0xC0C0C0);
                g.drawString(sub, tx, textY + fh + gap, Graphics.TOP | Graphics.LEFT);
            }
            rowY += rowHeight;
        }
        // Puts back the caller's clip, so the list's clipping does not leak into later drawing.
        g.setClip(cx, cy, cw, ch);
    }
}
