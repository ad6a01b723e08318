/** A card's <timer>: its delay in tenths of a second, and the URL the card's ontimer opens. */
public final class TimerItem {
    /**
     * Kept as the markup's text; it is not turned into a number here.
     */
    public String delay;
    public String url;
}
