/**
 * Holds one string key and one string value as public fields.
 */
public final class Pair {
    public String key;
    public String value;

    public Pair() {
    }

    public Pair(String key, String value) {
        this.key = key;
        this.value = value;
    }

}
