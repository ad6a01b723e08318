/** A card's <onevent>: its type (onenterforward, ontimer...) and the action it runs. */
public final class Task extends AnchorItem {
    public String eventName;

    public Task(Browser browser) {
        super(browser);
    }

    public final void fire(int key) {
        handleKey(key);
    }
}
