import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The popup menu of the left soft key (AppState.popupMenu): a tree of PopupItem built from a menu table
 * (one "id|label" per item, a sub-item after its parent with one leading '>' per level, "|0"/"|1" at the
 * end for a checkable item), shown as a list with its open sub-lists beside it.
 */
public final class PopupMenu {
    private static final int MAX_DEPTH = 6;
    private final String title;
    private PopupItem root = new PopupItem(null, 0);
    /**
     * path[d] is the list open at depth d and cursor[d] is its selected row; depth never exceeds
     * MAX_DEPTH.
     */
    private final PopupItem[] path = new PopupItem[MAX_DEPTH + 1];
    private final int[] cursor = new int[MAX_DEPTH + 1];
    private int depth;
    private int fontIndex = 26;
    private PopupMenuListener listener;
    private boolean open;

    public PopupMenu(String title) {
        this.title = title;
        path[0] = root;
    }

    /** Sets the menu shown from now on and the font it is drawn with. */
    public final void setItems(String[] table, int font) {
        // last[n] is the parent for a line with n leading '>': the root for n = 0, otherwise the
        // newest item one level up. The extra slot lets a line at MAX_DEPTH store itself.
        PopupItem[] last = new PopupItem[MAX_DEPTH + 2];
        last[0] = new PopupItem(null, 0);
        for (int i = 0; table != null && i < table.length; i++) {
            String line = table[i];
            int level = 0;
            while (level < line.length() && line.charAt(level) == '>') level++;
            // The id sits between the '>' marks and the first '|'. A line without '|', or with a
            // non-numeric id, is skipped.
            int bar = line.indexOf('|', level);
            if (bar < 0) continue;
            String label = line.substring(bar + 1);
            PopupItem item;
            try {
                item = new PopupItem(label, Integer.parseInt(line.substring(level, bar).trim()));
            } catch (NumberFormatException e) {
                continue;
            }
            // Anything after the last '|' is a check mark. For example, ">>5|Repeat|1" gives level
            // 2, id 5, label "Repeat", checkable and checked. A label that has a '|' but no mark
            // becomes checkable and unchecked.
            int mark = label.lastIndexOf('|');
            if (mark >= 0) {
                item.label = label.substring(0, mark);
                item.markable = true;
                item.marked = label.substring(mark + 1).trim().equals("1");
            }
            if (level > MAX_DEPTH) level = MAX_DEPTH;
            while (last[level] == null) level--;
            last[level].add(item);
            last[level + 1] = item;
            // Deeper slots are cleared so later lines cannot attach to a child of an earlier
            // sibling.
            for (int k = level + 2; k < last.length; k++) last[k] = null;
        }
        // The new tree replaces the old one, and browsing restarts at the top list.
        root = last[0];
        fontIndex = font;
        depth = 0;
        path[0] = root;
        cursor[0] = 0;
        AppState.orderPending = true;
    }




    /** The screen that gets the menu's commands. */
    public final void setSource(PopupMenuListener callback) {
        listener = callback;
    }

    public final void setCallback(PopupMenuListener callback) {
        listener = callback;
    }

    public final void setListener(PopupMenuListener callback) {
        listener = callback;
    }

    public final boolean isOpen() {
        return open;
    }

    public final boolean isVisible() {
        return open;
    }

    public final void setOpen(boolean show) {
        if (show) {
            // An empty menu never opens.
            if (root.getChildCount() == 0) return;
            depth = 0;
            cursor[0] = 0;
            open = true;
        } else if (open) {
            open = false;
            depth = 0;
            AppState.modalShown = false;
            AppState.hasAlarm = true;
        }
        AppState.orderPending = true;
    }


    public final void up() {
        int n = path[depth].getChildCount();
        // Wraps around; adding n - 1 keeps the value non-negative. For example, with n = 4, 0
        // becomes 3.
        if (n > 0) cursor[depth] = (cursor[depth] + n - 1) % n;
        AppState.orderPending = true;
    }

    public final void down() {
        int n = path[depth].getChildCount();
        if (n > 0) cursor[depth] = (cursor[depth] + 1) % n;
        AppState.orderPending = true;
    }

    /** The item under the cursor of the open list. */
    public final PopupItem current() {
        PopupItem level = path[depth];
        return level.getChildCount() == 0 ? null : level.getChild(cursor[depth]);
    }

    /** Opens the sub-list of the item under the cursor; false if it has none. */
    public final boolean openSubmenu() {
        PopupItem item = current();
        // Depth stops at MAX_DEPTH so path and cursor stay in bounds.
        if (item == null || item.getChildCount() == 0 || depth == MAX_DEPTH) return false;
        path[++depth] = item;
        cursor[depth] = 0;
        AppState.orderPending = true;
        return true;
    }


    /** Back to the parent list. */
    public final void closeSubmenu() {
        if (depth == 0) return;
        depth--;
        AppState.orderPending = true;
        // The listener is told only when the top list is reached again.
        if (depth == 0 && listener != null) listener.handleCallback("backto root", root);
    }


    /** Runs the item under the cursor: "toggle mark" for a checkable item, else "into". */
    public final void confirm() {
        PopupItem item = current();
        if (item == null || listener == null) return;
        AppState.orderPending = true;
        listener.handleCallback(item.markable ? "toggle mark" : "into", item);
    }

    /** Draws the open lists; with anchor 1, y is the bottom of the menu, else its top. */
    public final void paint(Graphics g, int x, int y, int width, int anchor) {
        if (!open) return;
        Font font = Resources.fonts[fontIndex];
        int rowH = font.getHeight() + 6;
        int screenW = AppState.screenWidth;
        int boxX = x;
        int bottom = y;
        g.setFont(font);
        for (int level = 0; level <= depth; level++) {
            PopupItem list = path[level];
            int n = list.getChildCount();
            int titleH = level == 0 && title != null ? rowH : 0;
            // The top list grows down from y unless anchor is 1. Every other box ends at bottom,
            // which for a sub-list is the lower edge of its parent's selected row.
            int room = anchor == 1 || level > 0 ? bottom : AppState.screenHeight - y;
            // At least one row even without room. For example, room 100, rowH 20 and a title give
            // 4 rows.
            int rows = Math.min(n, Math.max(1, (room - titleH) / rowH));
            int boxH = titleH + rows * rowH;
            int boxY = anchor == 1 || level > 0 ? bottom - boxH : y;
            if (boxY < 0) boxY = 0;
            if (boxX + width > screenW) boxX = screenW - width;
            // Scrolls just enough to keep the cursor on the last visible row. For example, cursor
            // 6 with 4 rows gives first 3.
            int first = Math.max(0, cursor[level] - rows + 1);
            g.setClip(boxX, boxY, width + 1, boxH + 1);
            g.setColor(0x1E1E1E);
            g.fillRect(boxX, boxY, width, boxH);
            if (titleH > 0) {
                g.setColor(0x2C5A8C);
                g.fillRect(boxX, boxY, width, titleH);
                g.setColor(0xFFFFFF);
                g.drawString(title, boxX + (width >> 1), boxY + 3, 17);
            }
            for (int r = 0; r < rows; r++) {
                PopupItem item = list.getChild(first + r);
                int rowY = boxY + titleH + r * rowH;
                if (first + r == cursor[level]) {
                    // Blue marks the row in the active list; grey marks the path through parent
                    // lists.
                    g.setColor(level == depth ? 0x3399FF : 0x505050);
                    g.fillRect(boxX + 1, rowY, width - 2, rowH);
                }
                g.setColor(0xFFFFFF);
                int textX = boxX + 6;
                if (item.markable) {
                    int s = font.getHeight() - 4;
                    g.drawRect(textX, rowY + 5, s, s);
                    if (item.marked) g.fillRect(textX + 2, rowY + 7, s - 3, s - 3);
                    textX += s + 5;
                }
                g.drawString(item.label, textX, rowY + 3, 20);
                if (item.getChildCount() > 0) g.drawString(">", boxX + width - 4, rowY + 3, 24);
            }
            g.setColor(0x808080);
            g.drawRect(boxX, boxY, width - 1, boxH - 1);
            // The next sub-list's bottom edge lines up with the bottom of this list's selected
            // row.
            bottom = boxY + titleH + (cursor[level] - first + 1) * rowH;
            // Each sub-list is shifted right by two thirds of the width, overlapping its parent,
            // and is pulled back if it would leave the screen.
            boxX += width * 2 / 3;
        }
        // Restores the full-screen clip for later drawing.
        g.setClip(0, 0, screenW, AppState.screenHeight);
    }
}
