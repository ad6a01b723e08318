import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** The folder browser of screen 4: pick a folder of the card to scan. */
public final class FolderBrowser {
    private final String title;
    private String dir;          // folder shown, null = the roots
    private Vector entries = new Vector();
    private int selected;
    private int top;
    private String marked;
    private final Vector trail = new Vector();  // selection index in each parent

    public FolderBrowser(String title) {
        this.title = title;
        // The browser opens at the list of roots.
        list(null);
    }

    /** The browser's title, which tells a replacing scan from an added folder. */
    public final String getTitle() {
        return title;
    }

    private void list(String path) {
        dir = path;
        entries.removeAllElements();
        // Every listing resets the selection and the scroll to the top. leaveFolder restores the
        // selection afterwards.
        selected = 0;
        top = 0;
        if (path == null) {
            // Null roots give an empty list.
            String[] roots = ByteUtil.getRootPaths();
            for (int i = 0; roots != null && i < roots.length; ++i) {
                entries.addElement(roots[i]);
            }
            return;
        }
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open("file:///" + path, Connector.READ);
            Enumeration e = fc.list();
            while (e.hasMoreElements()) {
                String name = (String) e.nextElement();
                // Only folders are listed, each as a full path ending in "/".
                if (name.endsWith("/")) {
                    entries.addElement(path + name);
                }
            }
            fc.close();
        } catch (Exception e) {
            try {
                if (fc != null) fc.close();
            } catch (Exception closing) {
            }
        }
    }

    public final void selectPrevious() {
        if (entries.size() > 0) {
            // The selection wraps from first to last and back.
            selected = selected > 0 ? selected - 1 : entries.size() - 1;
        }
    }

    public final void selectNext() {
        if (entries.size() > 0) {
            selected = selected < entries.size() - 1 ? selected + 1 : 0;
        }
    }

    public final void enterFolder() {
        if (selected < entries.size()) {
            // The index is pushed so that leaveFolder can highlight this folder again.
            trail.addElement(new Integer(selected));
            list((String) entries.elementAt(selected));
        }
    }

    /** Goes up one folder; false when already at the roots. */
    public final boolean leaveFolder() {
        if (dir == null) {
            return false;
        }
        String parent = null;
        // The parent of a root is the list of roots. getRootPaths must not return null here.
        for (int i = 0; i < ByteUtil.getRootPaths().length; ++i) {
            if (dir.equals(ByteUtil.getRootPaths()[i])) {
                parent = "";
            }
        }
        if (parent == null) {
            // Searching from length - 2 skips the trailing slash, so "e:/music/pop/" gives
            // "e:/music/".
            int cut = dir.lastIndexOf('/', dir.length() - 2);
            parent = cut < 0 ? "" : dir.substring(0, cut + 1);
        }
        list(parent.length() == 0 ? null : parent);
        if (!trail.isEmpty()) {
            int index = ((Integer) trail.lastElement()).intValue();
            trail.removeElementAt(trail.size() - 1);
            // The index is restored only while it is still in range, because the re-read listing
            // may be shorter.
            if (index < entries.size()) {
                selected = index;
            }
        }
        return true;
    }

    /** Marks or unmarks the highlighted folder as the one to scan. */
    public final void toggleSelection() {
        if (selected < entries.size()) {
            String path = (String) entries.elementAt(selected);
            // Toggling the marked folder unmarks it, and marking another replaces it, so at most
            // one folder is marked.
            marked = path.equals(marked) ? null : path;
        }
    }

    /** The folder to scan: the marked one, else the highlighted one, else the folder shown. */
    public final String getCurrentPath() {
        if (marked != null) {
            return marked;
        }
        if (selected < entries.size()) {
            return (String) entries.elementAt(selected);
        }
        // At the roots with no entries this is null.
        return dir;
    }

    public final void paint(Graphics g, int x, int y, int w) {
        y += AppState.popupOffset;
        ByteUtil.drawBackground(Resources.popupFrame, x, y, g);
        int h = Resources.popupFrame.getHeight();
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        int fh = font.getHeight();
        int rowHeight = fh + 6;
        g.setColor(Resources.popupLayout[1]);
        g.drawString(title, x + (w >> 1), y + 4, Graphics.TOP | Graphics.HCENTER);
        g.drawString(dir == null ? "/" : dir, x + 8, y + 6 + fh, Graphics.TOP | Graphics.LEFT);
        int listY = y + 10 + 2 * fh;
        // This counts the rows that fit between the list top and 6 px above the frame bottom, with
        // a minimum of one.
        int page = Math.max(1, (y + h - 6 - listY) / rowHeight);
        // The page scrolls just enough to keep the selection visible.
        if (selected < top) {
            top = selected;
        } else if (selected >= top + page) {
            top = selected - page + 1;
        }
        // The caller's clip is saved so that rows stay inside the list area. It is restored
        // afterwards.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x + 4, listY, w - 8, page * rowHeight);
        for (int i = top; i < entries.size() && i < top + page; ++i) {
            String path = (String) entries.elementAt(i);
            int rowY = listY + (i - top) * rowHeight;
            if (i == selected) {
                g.setColor(0x3366CC);
                g.fillRect(x + 4, rowY, w - 8, rowHeight);
            }
            g.setColor(0xFFFFFF);
            int box = fh - 4;
            g.drawRect(x + 8, rowY + ((rowHeight - box) >> 1), box, box);
            if (path.equals(marked)) {
                g.fillRect(x + 10, rowY + ((rowHeight - box) >> 1) + 2, box - 3, box - 3);
            }
            // The name runs from the inner slash to the trailing one, so "e:/music/pop/" shows
            // "pop" and the root "e:/" shows "e:".
            String name = path.substring(path.lastIndexOf('/', path.length() - 2) + 1, path.length() - 1);
            g.drawString(name, x + 14 + box, rowY + ((rowHeight - fh) >> 1), Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(cx, cy, cw, ch);
    }
}
