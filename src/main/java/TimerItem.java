/** A card's <timer>: name = the delay in tenths of a second, value = the URL the card's ontimer opens. */
public final class TimerItem {
    public String name;
    public String value;
}
