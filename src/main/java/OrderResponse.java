/** One order/detail reply of the ring portal (item detail, price request); see MenuController. */
public final class OrderResponse {
    // result code and text ("0"/"000000" ok)
    public String code, resultCode, returnCode;
    public String message, resultMessage, returnDesc;
    public String explain, header, note, content, status, stat, serviceId, wapPath;
    public String title, songName, trackName, artist, singerName;
    public String price, format, songFormat;
    // downloadUrl: file (or order) address; encryptedUrl: 8 chars + hex(url XOR device id)
    public String downloadUrl, downloadAddress, encryptedUrl, redirectUrl, returnAddress;
    // url: address with "ID=<id>&packid=<pack>", packId: the pack (purchase record channel)
    public String url, packId;
    // SMS order: width = number to send to, height = message text
    public String width, height;
    public long size, songSize, duration, songLength;
    public int orderType, fullscreen, fullScreen;

    public final void reset() {
        code = resultCode = returnCode = message = resultMessage = returnDesc = null;
        explain = header = note = content = status = stat = serviceId = wapPath = null;
        title = songName = trackName = artist = singerName = price = format = songFormat = null;
        downloadUrl = downloadAddress = encryptedUrl = redirectUrl = returnAddress = url = packId = null;
        width = height = null;
        size = songSize = duration = songLength = 0L;
        orderType = fullscreen = fullScreen = 0;
    }
}
