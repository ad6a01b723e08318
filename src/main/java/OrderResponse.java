/** One order/detail reply of the ring portal (item detail, price request); see OrderResponseParser. */
public final class OrderResponse {
    // result code and text ("0"/"000000" ok)
    public String resultCode;
    public String resultMessage;
    public String explain, header, note, content, status, serviceId, wapPath;
    public String title, trackName, artist;
    public String price, format;
    // downloadUrl: file (or order) address; encryptedUrl: 8 chars + hex(url XOR device id)
    public String downloadUrl, encryptedUrl, redirectUrl;
    // url: address with "ID=<id>&packid=<pack>", packId: the pack (purchase record channel)
    public String url, packId;
    // SMS order: width = number to send to, height = message text
    public String width, height;
    /**
     * Zero when the tag is missing or is not a number; see OrderResponseParser.number.
     */
    public long size, duration;
    public int orderType, fullscreen;

    /**
     * Clears every field to null or zero so the object can be refilled without stale values from
     * an earlier reply.
     */
    public final void reset() {
        resultCode = resultMessage = null;
        explain = header = note = content = status = serviceId = wapPath = null;
        title = trackName = artist = price = format = null;
        downloadUrl = encryptedUrl = redirectUrl = url = packId = null;
        width = height = null;
        size = duration = 0L;
        orderType = fullscreen = 0;
    }
}
