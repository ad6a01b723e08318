/** A run of dialog text in one colour (ScrollText lines). */
public final class ItemInfo {
    public String label;
    public int count;      // colour

    public ItemInfo(ScrollText owner) {
    }
}
