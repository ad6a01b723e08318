/** Ringback tone (RBT) detail reply read by RingDetailParser. */
public final class ResponseDetail {
    /**
     * Each field is null when the reply lacks its tag.
     */
    public String resultCode, resultMessage, redirectUrl;
    public String title, artist, price, expiry;
    public String orderUrl, downloadUrl;
}
