import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The browser's soft-key bar: slot 0 is the left key's popup list, slot 1 (extraItems) the right key's item. */
public final class MenuBar {
    public int x, y, width, height;
    public boolean expanded;                    // the popup list is open
    public boolean visible = true;              // the left key's menu is offered (not while loading)
    public boolean showHint = true;             // the soft-key labels are drawn
    /**
     * Only element 0 is shown and handled, as the right soft key.
     */
    public Vector extraItems = new Vector();
    private Vector items = new Vector();
    private int selected;
    private MenuListener owner;

    public final void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        width = w;
        height = h;
    }

    public final void setOwner(BrowserCanvas owner) {
        this.owner = owner;
    }

    /**
     * Slot 1 items are only stored. Other slots join the left popup, and the whole list is laid
     * out again.
     */
    public final void addItem(MenuItem item, int slot) {
        item.menu = this;
        item.listener = owner;
        if (slot == 1) {
            extraItems.addElement(item);
            showHint = true;
            return;
        }
        items.addElement(item);
        int w = 0;
        // All items share the width of the longest text plus 25 px, and one background image.
        for (int i = 0; i < items.size(); i++)
            w = Math.max(w, Browser.textWidth(((MenuItem) items.elementAt(i)).text) + 25);
        Image bg = ToolbarImages.createSolidImage(w, 25, 1058626, 230);
        for (int i = 0; i < items.size(); i++) {
            MenuItem m = (MenuItem) items.elementAt(i);
            m.x = x;
            // Items stack upward from the bar's y in 25 px rows: item 0 is just above it and the
            // last is at the top.
            m.y = y - (i + 1) * 25;
            m.width = w;
            m.height = 25;
            m.background = bg;
        }
    }

    public final void removeExtra(int index, int count) {
        // Stops early at the end of the list.
        for (; count > 0 && index < extraItems.size(); count--) extraItems.removeElementAt(index);
    }

    private MenuItem rightItem() {
        try {
            // An empty list makes elementAt throw, which is reported as no right item.
            return (MenuItem) extraItems.elementAt(0);
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    private void select(int i) {
        selected = i;
        for (int j = 0; j < items.size(); j++) ((MenuItem) items.elementAt(j)).selected = j == i;
    }

    private void close() {
        for (int j = 0; j < items.size(); j++) ((MenuItem) items.elementAt(j)).collapse();
        expanded = false;
    }

    public final void handleKey(int key) {
        if (!expanded) {
            if (key == -7) {
                MenuItem right = rightItem();
                if (right != null) right.handleKey(-7);
            } else if ((key == -6 || key == Canvas.KEY_POUND) && visible && !items.isEmpty()) {
                expanded = true;
                // Opening selects the last, topmost item.
                select(items.size() - 1);
            }
            return;
        }
        MenuItem current = (MenuItem) items.elementAt(selected);
        // An open submenu takes every key; -7 or # closes it.
        if (current.expanded) {
            if (key == -7 || key == Canvas.KEY_POUND) current.collapse();
            else current.handleKey(key);
            return;
        }
        switch (key) {
        case -1:
            // Up (-1) moves to a higher index, which is higher on screen, wrapping to item 0.
            select(selected < items.size() - 1 ? selected + 1 : 0);
            break;
        case -2:
            select(selected > 0 ? selected - 1 : items.size() - 1);
            break;
        case -4:
        case -5:
        case -6:
            current.handleKey(key);
            break;
        default:
            // Any other key closes the list.
            close();
        }
    }

    public final void paint(Graphics g) {
        if (expanded) {
            for (int i = 0; i < items.size(); i++) ((MenuItem) items.elementAt(i)).paint(g);
            if (!items.isEmpty()) {
                MenuItem top = (MenuItem) items.lastElement();
                g.setColor(0xcccccc);
                // The border runs from the top item down over all rows.
                g.drawRect(top.x, top.y, top.width, items.size() * 25);
            }
        }
        if (!showHint) return;
        g.setColor(0xffffff);
        int ty = y + (height - Browser.fontHeight) / 2;
        // While the list is open, the labels read "выбор" and "назад" whatever the items are.
        String left = expanded ? "выбор" : visible && !items.isEmpty() ? "меню" : null;
        MenuItem item = rightItem();
        String right = expanded ? "назад" : item != null ? item.text : null;
        if (left != null) g.drawString(left, x + 3, ty, Graphics.LEFT | Graphics.TOP);
        if (right != null) g.drawString(right, x + width - 3, ty, Graphics.RIGHT | Graphics.TOP);
    }
}
