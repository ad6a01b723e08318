/** A WML <card>: its title, ontimer URL and onenterforward URL. */
public final class Card {
    public String label;
    public String value;
    public String action;
}
