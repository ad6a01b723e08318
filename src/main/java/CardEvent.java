/** A card's <onevent>: its type (onenterforward, ontimer...) and the action it runs. */
public final class CardEvent extends AnchorItem {
    public String type;

    public CardEvent(Browser browser) {
        super(browser);
    }

    /**
     * Runs the action as if key had been pressed. DelayedCardEvent passes -5.
     */
    public final void fire(int key) {
        handleKey(key);
    }
}
