import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Holds one HttpConnection at a time. Headers added through addHeader are sent on every request,
 * redirects included.
 */
public final class HttpFetcher {
    private Vector headers;
    private String method;
    private int responseCode;
    private HttpConnection connection;
    private Browser owner;

    public HttpFetcher(Browser browser) {
        headers = new Vector();
        method = "GET";
        responseCode = -1;
        connection = null;
        owner = browser;
    }

    /**
     * mode 1 connects straight to url; any other mode goes through AppState.gateway and puts the
     * real host in X-Online-Host. Return codes: 0 means 200 or 206, with the connection left open
     * for openInputStream and readAll. 1 means no connection, a download redirect, 500 or any
     * other status. 3 is ConnectionNotFoundException, 4 NullPointerException, 5 SecurityException
     * and 6 any other exception.
     */
    public final int fetch(String url, int mode, boolean flag, byte postData[]) {
        try {
            do {
                if (mode == 1) {
                    connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
                    if (connection == null)
                        return 1;
                    connection.setRequestMethod(method);
                    for (int i = 0; i < headers.size(); i++) {
                        String header[] = (String[]) headers.elementAt(i);
                        connection.setRequestProperty(header[0], header[1]);
                    }

                    // Here Accept is set after the custom headers, so it overrides an Accept from
                    // addHeader. In gateway mode it is set before them, so a custom one wins
                    // there.
                    connection.setRequestProperty("Accept", "*/*");
                } else {
                    String host;
                    String path = "";
                    int k = url.indexOf("://") + 3;
                    int l = url.indexOf('/', k);
                    if (l == -1) {
                        host = url.substring(k);
                    } else {
                        host = url.substring(k, l);
                        path = url.substring(l + 1);
                    }
                    connection = (HttpConnection) Connector.open(
                            "http://" + AppState.gateway + "/" + path,
                            Connector.READ_WRITE, true);
                    if (connection == null)
                        return 1;
                    connection.setRequestMethod(method);
                    connection.setRequestProperty("X-Online-Host", host);
                    connection.setRequestProperty("Accept", "*/*");
                    for (int i = 0; i < headers.size(); i++) {
                        String header[] = (String[]) headers.elementAt(i);
                        connection.setRequestProperty(header[0], header[1]);
                    }

                }
                // The body must be written before getResponseCode, which sends the request; after
                // that the request can no longer change.
                if (method.equals("POST") && postData != null
                        && connection != null)
                    try {
                        OutputStream outputstream = connection.openOutputStream();
                        outputstream.write(postData);
                        outputstream.flush();
                        outputstream.close();
                    } catch (IOException ioexception) {
                        ioexception.printStackTrace();
                    }
                responseCode = connection.getResponseCode();
                System.out.println((new StringBuffer()).append("ResponseCode:")
                        .append(responseCode).toString());
                switch (responseCode) {
                case 200:
                case 206:
                    String contentType = connection.getHeaderField("Content-Type");
                    System.out.println((new StringBuffer()).append("Content-Type:")
                            .append(contentType).toString());
                    return 0;

                // Resolves location against the current url and loops to fetch it again. The query
                // is cut off only for the extension test below.
                case 302:
                case 301:
                {
                    String location = connection.getHeaderField("location");
                    System.out.println((new StringBuffer()).append("newURL = ")
                            .append(location).toString());
                    System.out.println((new StringBuffer()).append("url = ")
                            .append(url).toString());
                    String urlPath;
                    url = TextUtil.decodeNumericEntities(TextUtil.resolveUrl(url, location));
                    System.out.println((new StringBuffer()).append("302:")
                            .append(url).toString());
                    connection.close();
                    connection = null;
                    int j;
                    if (url.indexOf('?') == -1) {
                        j = url.length();
                    } else {
                        j = url.indexOf('?');
                    }
                    urlPath = url.substring(0, j);
                    System.out.println((new StringBuffer())
                            .append("temporaryUrl = ").append(urlPath).toString());
                    // These targets are not followed. They are handed to the owner's download
                    // dialog, and the method returns 1 with connection already null.
                    if (urlPath.endsWith(".jad") || urlPath.endsWith(".jar")
                            || urlPath.endsWith(".sisx") || urlPath.endsWith(".mp3")
                            || urlPath.endsWith(".zip") || urlPath.endsWith(".sis")) {
                        if (owner != null) {
                            owner.downloadUrl = url;
                            owner.dialogChoice = 0;
                            owner.dialogVisible = true;
                        }
                        return 1;
                    }
                    if (owner != null)
                        owner.pageUrl = url;
                    break;
                }

                // Unlike the default case, the connection stays open here until disconnect is
                // called.
                case 500:
                    return 1;

                default:
                    connection.close();
                    connection = null;
                    return 1;
                }
            } while (true);
        } catch (ConnectionNotFoundException connectionnotfoundexception) {
            return 3;
        } catch (NullPointerException nullpointerexception) {
            return 4;
        } catch (SecurityException securityexception) {
            return 5;
        } catch (Exception exception) {
            return 6;
        }
    }

    public final void addHeader(String name, String value) {
        headers.addElement(new String[] { name, value });
    }

    public final void setMethod(String method) {
        this.method = method;
    }

    public final void disconnect() {
        if (connection != null)
            try {
                connection.close();
                connection = null;
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
            }
    }

    public final InputStream openInputStream() {
        InputStream inputstream = null;
        if (connection != null)
            try {
                inputstream = connection.openInputStream();
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
            }
        return inputstream;
    }

    /**
     * With a known length, reads exactly that many bytes and shrinks the array if the stream ends
     * early. With an unknown length (-1), reads 1024-byte chunks until end of stream. Returns null
     * without a connection. On an exception it returns whatever abyte0 held: null, or for a known
     * length the full-size array, partly filled.
     */
    public final byte[] readAll() {
        byte abyte0[] = null;
        if (connection != null)
            try {
                InputStream in = openInputStream();
                int i = (int) connection.getLength();
                if (i >= 0) {
                    abyte0 = new byte[i];
                    for (int j = 0; j < i;) {
                        int k = in.read(abyte0, j, i - j);
                        if (k == -1) {   // ended short of its length: keep what came
                            byte abyte1[] = new byte[j];
                            System.arraycopy(abyte0, 0, abyte1, 0, j);
                            abyte0 = abyte1;
                            break;
                        }
                        j += k;
                    }

                } else {
                    ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                    byte abyte1[] = new byte[1024];
                    int l;
                    for (l = 0; l != -1;) {
                        l = in.read(abyte1);
                        if (l > 0)
                            bytearrayoutputstream.write(abyte1, 0, l);
                    }

                    abyte0 = bytearrayoutputstream.toByteArray();
                    bytearrayoutputstream.close();
                }
                in.close();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        return abyte0;
    }

    /**
     * -1 when there is no connection or the server sent no length.
     */
    public final long getContentLength() {
        long length = -1L;
        if (connection != null)
            length = connection.getLength();
        return length;
    }
}
