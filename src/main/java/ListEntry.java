/** An <option> of a <select>. */
public final class ListEntry {
    public String value;
    public String text;

    public ListEntry(String value, String text) {
        this.value = value;
        this.text = text;
    }
}
