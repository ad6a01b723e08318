final class NameValuePair {

    String key;

    /**
     * Only the key is kept by this object.
     */
    public NameValuePair(String key, String value) {
        this.key = key;
    }
}
