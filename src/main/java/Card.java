/** A WML <card>: its title, ontimer URL and onenterforward URL. */
public final class Card {
    /**
     * Plain data holder. Each field stays null until set.
     */
    public String title;
    public String onTimer;
    public String onEnterForward;
}
