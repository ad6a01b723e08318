/*
 * Keeps a vertical list of nested items that share one set of bounds, and lays them out on each
 * paint. Each item is stacked below the previous one by its current height plus a gap, starting
 * from the scroll offset. Only the selected item is made expandable, so selecting another item
 * collapses the previous one at the next paint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class MenuList implements ItemListener {
	protected Vector items;
	protected int selected;
	private int scrollY;
	private int gap = 5;
	private int left;
	private int top;
	private int width;
	private int height;

	public MenuList() {
		items = new Vector();
		selected = 0;
		scrollY = 0;
	}

	public final void setBounds(int x, int y, int width, int height) {
		// The x argument is ignored, so items always start at the left edge. scrollY starts at y,
		// which places the first item gap pixels below the top.
		left = 0;
		top = y;
		this.width = width;
		this.height = height;
		selected = 0;
		scrollY = y;
	}

	public final void addItem(NestedListItem item) {
		item.setListener(this);
		item.setBounds(left, top, width, height);
		items.addElement(item);
	}

	public final void clear() {
		items.removeAllElements();
		selected = 0;
		scrollY = top;
	}

	public final void paint(Graphics g, int width) {
		int size = items.size();
		int h = scrollY + gap;

		for (int i = 0; i < size; ++i) {
			NestedListItem item = (NestedListItem) items.elementAt(i);
			item.baseY = h;
			if (i == selected)
				item.setExpandable(true);
			else
				item.setExpandable(false);

			item.paint(g);
			h += item.updateHeight() + gap;
		}
	}

	public final int getScrollY() {
		return scrollY;
	}

	public final void setScrollY(int y) {
		this.scrollY = y;
	}

	public final void scrollBy(int sy) {
		scrollY += sy;
	}

	public final NestedListItem getSelectedItem() {
		if (items.size() <= 0)
			return null;

		return (NestedListItem) items.elementAt(selected);
	}

	public final void setSelectedIndex(int selectedIndex) {
		// Out-of-range indexes leave the selection unchanged.
		if ((selectedIndex < 0) || (selectedIndex >= items.size())) {
			return;
		}

		selected = selectedIndex;
	}

	public final int getSelectedIndex() {
		return selected;
	}
}
