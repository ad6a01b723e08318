/** A row of a ListModel: title, subtitle, the value it stands for (path, key or url; else the title) and an icon. */
public final class ListItem {
    private final String title;
    private final String subtitle;
    private final String value;
    final ImageLoader icon;

    public ListItem(String title, String subtitle) {
        this(title, subtitle, null, null, null, null, null, null);
    }

    public ListItem(String title, String subtitle, String value) {
        this(title, subtitle, value, null, null, null, null, null);
    }

    public ListItem(String title, String subtitle, String value, Object unused1, Object unused2, Object unused3, ImageLoader icon, Object unused4) {
        this.title = title;
        this.subtitle = subtitle;
        this.value = value != null ? value : title;  // a group row stands for its title
        this.icon = icon;
    }

    public final String getTitle() {
        return title;
    }

    public final String getSubtitle() {
        return subtitle;
    }

    public final String getValue() {
        return value;
    }
}
