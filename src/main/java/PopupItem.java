import java.util.Vector;

/** An item of a PopupMenu: id, label, sub-items and an optional check mark. */
public final class PopupItem {
    String label;
    private final int id;
    /**
     * Created on the first add; null means no sub-items.
     */
    private Vector children;
    boolean markable;
    boolean marked;

    PopupItem(String label, int id) {
        this.label = label;
        this.id = id;
    }

    final void add(PopupItem child) {
        if (children == null) children = new Vector();
        children.addElement(child);
    }

    final PopupItem getChild(int index) {
        // Callers check getChildCount first, because with no children this throws.
        return (PopupItem) children.elementAt(index);
    }

    public final int getId() {
        return id;
    }

    /**
     * Returns the same value as getId.
     */
    public final int getCommand() {
        return id;
    }

    public final int getChildCount() {
        return children == null ? 0 : children.size();
    }

    public final int getCount() {
        return getChildCount();
    }

    /** An item without sub-items is one that runs a command. */
    public final boolean isLeaf() {
        return getChildCount() == 0;
    }
}
