/*
 * Opens HTTP connections either through the gateway in AppState.gateway, with the real host in
 * X-Online-Host, or directly. open returns the live response stream and keeps the connection until
 * close; request builds on open, reads the whole body and keeps it for isSuccess and getData. The
 * volatile cancelled flag lets cancel or release, called from another thread such as a time-out,
 * stop a read loop and close the connection mid-request. Each open first closes whatever the
 * previous request left open.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * GET and POST over HTTP by the access point rule: mode 0 sends the request to the CMWAP
 * gateway (AppState.gateway) with the real host in X-Online-Host, mode 1 connects directly.
 */
public final class HttpClient {

    private HttpConnection connection;
    private InputStream stream;
    private byte[] data;
    private boolean success;
    private volatile boolean cancelled;

    /** Opens the URL (POSTing body when not null) and returns the answer's stream, or null. */
    public final InputStream open(String url, byte[] body, int mode) {
        // Closing first keeps one connection per instance; clearing cancelled stops an earlier
        // cancel from aborting this new request.
        close();
        cancelled = false;
        try {
            connection = (HttpConnection) Connector.open(mode == 0 ? gatewayUrl(url) : url, Connector.READ_WRITE, true);
            if (mode == 0) connection.setRequestProperty("X-Online-Host", host(url));
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("Connection", "close");
            if (body != null) {
                connection.setRequestMethod(HttpConnection.POST);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Length", String.valueOf(body.length));
                OutputStream out = connection.openOutputStream();
                out.write(body);
                out.close();
            }
            int code = connection.getResponseCode();
            // Only 200 and 206 are accepted; any other status, or a cancel that arrived while
            // waiting for the answer, closes and returns null.
            if (cancelled || (code != HttpConnection.HTTP_OK && code != HttpConnection.HTTP_PARTIAL)) {
                close();
                return null;
            }
            // The stream is kept in a field so that close and cancel can shut it.
            return stream = connection.openInputStream();
        } catch (IOException e) {
            close();
            return null;
        } catch (RuntimeException e) {
            close();
            return null;
        }
    }

    /** GETs the URL and keeps the whole answer for getData(). */
    public final void request(String url, int mode) {
        success = false;
        data = null;
        InputStream in = open(url, null, mode);
        if (in == null) return;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // cancelled is checked before each read, so a cancel stops the loop after the current
            // block; a close from another thread may also end the read with an IOException, which
            // leaves success false.
            for (int n; !cancelled && (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            if (!cancelled) {
                data = out.toByteArray();
                success = true;
            }
        } catch (IOException e) {
        } finally {
            close();
        }
    }

    public final boolean isSuccess() {
        return success;
    }

    public final byte[] getData() {
        return data;
    }

    public final void close() {
        try {
            if (stream != null) stream.close();
        } catch (IOException e) {
        }
        try {
            if (connection != null) connection.close();
        } catch (IOException e) {
        }
        stream = null;
        connection = null;
    }

    /** Frees the connection and the answer; may be called from a time-out thread. */
    public final void release() {
        // cancel also clears success, so after release isSuccess is false and getData is null.
        cancel();
        data = null;
    }

    public final void cancel() {
        cancelled = true;
        success = false;
        close();
    }

    static String host(String url) {
        int start = url.indexOf("://") + 3;
        int end = url.indexOf('/', start);
        return end < 0 ? url.substring(start) : url.substring(start, end);
    }

    static String gatewayUrl(String url) {
        int start = url.indexOf("://") + 3;
        int end = url.indexOf('/', start);
        return "http://" + AppState.gateway + "/" + (end < 0 ? "" : url.substring(end + 1));
    }
}
