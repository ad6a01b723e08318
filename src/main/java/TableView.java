/*
 * Holds public size arrays, an entry Vector and origin and height values for a table widget;
 * painting and key handling do nothing.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TableView extends Widget{
	public int[] widths;
	public int[] heights;
	public Vector entries;
	public int originX, originY, totalHeight;

	public TableView() {
		entries = new Vector();
	}

	public final void paint(Graphics g) {
		
	}

	public final void handleKey(int keyCode) {
		
	}

	public final void paintOverlay(Graphics g) {
	}
}
