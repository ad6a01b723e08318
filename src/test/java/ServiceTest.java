import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The update check through the program's HttpClient and UpdateXmlParser to the stand-in services, both access points. */
public class ServiceTest {
    private static Process server;
    private static int port;

    @BeforeClass
    public static void startServices() throws Exception {
        Phone.start();
        ServerSocket free = new ServerSocket(0);
        port = free.getLocalPort();
        free.close();
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/ServiceStub.java",
                "--port", String.valueOf(port), "--data", "stubs/catalogue")
                .redirectErrorStream(true).redirectOutput(new File("target/stub.log")).start();
        for (int i = 0; ; i++) {
            try {
                new Socket("127.0.0.1", port).close();
                break;
            } catch (Exception e) {
                if (i > 100) throw e;
                Thread.sleep(200);
            }
        }
    }

    @AfterClass
    public static void stopServices() {
        server.destroy();
    }

    private static TagInfo checkUpdate(int version, int accessPoint) throws Exception {
        String sign = new Md5Helper().hash("SIGN_SALT_PLACEHOLDER" + "12345" + "imei1" + version + 18);
        String url = ("http://update.example/newmkg/update.aspx?netver=22&model=Nokia&userid=12345&oemid=imei1&ver=" + version
                + "&os=18&MD5=" + sign + "&ipaddr=x&ddnew=0").toLowerCase();
        HttpClient client = new HttpClient();
        InputStream in = client.open(url, null, accessPoint);
        UpdateXmlParser parser = new UpdateXmlParser();
        parser.parse(in);
        client.close();
        return parser.getUpdateInfo();
    }

    @Test
    public void olderVersionThroughTheGatewayGetsTheUpdateLink() throws Exception {
        AppState.gateway = "127.0.0.1:" + port;
        TagInfo info = checkUpdate(23200, 0);
        assertEquals(0, info.getTrack());
        assertTrue(info.getArtist().startsWith("http://update.example/"));
    }

    @Test
    public void currentVersionDirectlyThroughTheProxyGetsNoUpdate() throws Exception {
        AppState.gateway = "127.0.0.1:" + port;
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        try {
            assertEquals(1, checkUpdate(23300, 1).getTrack());
        } finally {
            System.clearProperty("http.proxyHost");
        }
    }
}
