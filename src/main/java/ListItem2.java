/** A settings row: 0 section link, 1 on/off toggle, 2 choice, 3 text style (flags + size choice). */
public final class ListItem2 {
    public int type;
    public String label;
    public boolean checked;
    public String[] options;
    public int selected;
    public String[] flagNames;
    public boolean[] flags;

    public ListItem2(String label, int type) {
        this.label = label;
        this.type = type;
    }

    public static ListItem2 createDefault() {
        return new ListItem2("", 0);
    }

    public static ListItem2 createToggle(String label, boolean checked) {
        ListItem2 item = new ListItem2(label, 1);
        item.checked = checked;
        return item;
    }

    public static ListItem2 createChoice(String label, String[] options, int selected) {
        ListItem2 item = new ListItem2(label, 2);
        item.options = options;
        item.selected = selected;
        return item;
    }
}
