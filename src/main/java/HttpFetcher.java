import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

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

    public final int fetch(String s, int mode, boolean flag, byte abyte0[]) {
        try {
            do {
                if (mode == 1) {
                    connection = (HttpConnection) Connector.open(s, Connector.READ_WRITE, true);
                    if (connection == null)
                        return 1;
                    connection.setRequestMethod(method);
                    for (int i = 0; i < headers.size(); i++) {
                        String s1[] = (String[]) headers.elementAt(i);
                        connection.setRequestProperty(s1[0], s1[1]);
                    }

                    connection.setRequestProperty("Accept", "*/*");
                } else {
                    String s3;
                    String s4 = "";
                    int k = s.indexOf("://") + 3;
                    int l = s.indexOf('/', k);
                    if (l == -1) {
                        s3 = s.substring(k);
                    } else {
                        s3 = s.substring(k, l);
                        s4 = s.substring(l + 1);
                    }
                    connection = (HttpConnection) Connector.open(
                            "http://" + AppState.gateway + "/" + s4,
                            Connector.READ_WRITE, true);
                    if (connection == null)
                        return 1;
                    connection.setRequestMethod(method);
                    connection.setRequestProperty("X-Online-Host", s3);
                    connection.setRequestProperty("Accept", "*/*");
                    for (int i1 = 0; i1 < headers.size(); i1++) {
                        String as1[] = (String[]) headers.elementAt(i1);
                        connection.setRequestProperty(as1[0], as1[1]);
                    }

                }
                if (method.equals("POST") && abyte0 != null
                        && connection != null)
                    try {
                        OutputStream outputstream = connection.openOutputStream();
                        outputstream.write(abyte0);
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
                    String s2 = connection.getHeaderField("Content-Type");
                    System.out.println((new StringBuffer()).append("Content-Type:")
                            .append(s2).toString());
                    return 0;

                case 302:
                case 301:
                {
                    String s6 = connection.getHeaderField("location");
                    System.out.println((new StringBuffer()).append("newURL = ")
                            .append(s6).toString());
                    System.out.println((new StringBuffer()).append("url = ")
                            .append(s).toString());
                    String s7;
                    String s5 = TextUtil.resolveUrl(s, s6);
                    s = TextUtil.decodeNumericEntities(s5);
                    System.out.println((new StringBuffer()).append("302:")
                            .append(s).toString());
                    connection.close();
                    connection = null;
                    int j;
                    if (s.indexOf('?') == -1) {
                        j = s.length();
                    } else {
                        j = s.indexOf('?');
                    }
                    s7 = s.substring(0, j);
                    System.out.println((new StringBuffer())
                            .append("temporaryUrl = ").append(s7).toString());
                    if (s7.endsWith(".jad") || s7.endsWith(".jar")
                            || s7.endsWith(".sisx") || s7.endsWith(".mp3")
                            || s7.endsWith(".zip") || s7.endsWith(".sis")) {
                        if (owner != null) {
                            owner.downloadUrl = s;
                            owner.dialogChoice = 0;
                            owner.dialogVisible = true;
                        }
                        return 1;
                    }
                    if (owner != null)
                        owner.pageUrl = s;
                    break;
                }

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

    public final long getContentLength() {
        long length = -1L;
        if (connection != null)
            length = connection.getLength();
        return length;
    }
}
