/**
 * Mutable pair holding one string key and its string value.
 */
public final class KeyValue {
    public String key;
    public String value;

    public KeyValue(String sKey, String sValue) {
        key = sKey;
        value = sValue;
    }
}
