import java.util.Vector;

/** An item of the popup menu (SearchForm): id, label, sub-items and an optional check mark. */
public final class Item2 {
    String label;
    private final int id;
    private Vector children;
    boolean markable;
    boolean marked;

    Item2(String label, int id) {
        this.label = label;
        this.id = id;
    }

    final void add(Item2 child) {
        if (children == null) children = new Vector();
        children.addElement(child);
    }

    final Item2 getChild(int index) {
        return (Item2) children.elementAt(index);
    }

    public final int getId() {
        return id;
    }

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
