/** A settings row: 0 section link, 1 on/off toggle, 2 choice, 3 text style (flags + size choice). */
public final class SettingsItem {
    /**
     * Only types 1 and 2 have factories. No factory sets up type 3's flagNames and flags, which
     * stay null until assigned.
     */
    public int type;
    public String label;
    public boolean checked;
    public String[] options;
    public int selected;
    public String[] flagNames;
    public boolean[] flags;

    public SettingsItem(String label, int type) {
        this.label = label;
        this.type = type;
    }

    /**
     * A section link with an empty label.
     */
    public static SettingsItem createDefault() {
        return new SettingsItem("", 0);
    }

    public static SettingsItem createToggle(String label, boolean checked) {
        SettingsItem item = new SettingsItem(label, 1);
        item.checked = checked;
        return item;
    }

    public static SettingsItem createChoice(String label, String[] options, int selected) {
        SettingsItem item = new SettingsItem(label, 2);
        item.options = options;
        item.selected = selected;
        return item;
    }
}
