import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A vertical list of ListRow rows inside a NestedListItem; fires "enter", "none_prev"/"none_next", "over_screen". */
public final class ItemList extends UiComponent {
    public Vector items = new Vector();
    public int gap = 2;
    private int selected;
    private Image image;

    public ItemList(int w, int h) {
        // h is ignored. The height grows with each addItem.
        baseWidth = w;
    }

    public final void setImage(Image image) {
        this.image = image;
    }

    public final void addItem(ListRow item) {
        items.addElement(item);
        // Each row adds its height plus gap. Adding to items directly skips this.
        baseHeight += item.baseHeight + gap;
    }

    public final ListRow getItem(int index) {
        return index >= 0 && index < items.size() ? (ListRow) items.elementAt(index) : null;
    }

    public final int getSelectedIndex() {
        return selected;
    }

    public final void setSelectedIndex(int index) {
        if (index >= 0 && index < items.size()) selected = index;
    }

    public final void onKey(int key) {
        if (key == -1) {
            // The list does not wrap at either end. These events let the owner move focus out of
            // it, and "none_next" also fires when the list is empty.
            if (selected == 0) fireEvent("none_prev", null);
            else move(selected - 1);
        } else if (key == -2) {
            if (selected >= items.size() - 1) fireEvent("none_next", null);
            else move(selected + 1);
        } else if (key == -5) {
            // On an empty list this fires "enter" with null.
            fireEvent("enter", getItem(selected));
        }
    }

    // selects a row and asks the owner to scroll when it leaves the visible area
    private void move(int index) {
        selected = index;
        ListRow item = getItem(index);
        int top = baseY;
        for (int i = 0; i < index; i++) top += getItem(i).baseHeight + gap;
        // The offset is negative when the row falls below the view: with y + height = 200, a row
        // at 180 of height 30 and a gap of 2, it is -12. It is positive when the row is above.
        if (top + item.baseHeight > y + height) fireEvent("over_screen", new Integer(y + height - (top + item.baseHeight + gap)));
        else if (top < y) fireEvent("over_screen", new Integer(y - top + gap));
    }

    public final void paintItems(Graphics g) {
        int top = baseY;
        for (int i = 0; i < items.size(); i++) {
            ListRow item = (ListRow) items.elementAt(i);
            // Row positions are set only here. move() recomputes them with the same sum of heights
            // and gaps.
            item.baseX = baseX;
            item.baseY = top;
            item.baseWidth = baseWidth;
            // The highlight shows only while the list is visible.
            boolean focused = isVisible() && i == selected;
            if (focused && image != null) ImageLoader2.drawFrame(image, 5, 5, 5, 5, baseX, top, baseWidth, item.baseHeight, g);
            item.setTextColor(focused ? 0xffff00 : 0xffffff);
            item.paint(g);
            top += item.baseHeight + gap;
        }
    }
}
