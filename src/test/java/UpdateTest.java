import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Vector;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** Update service: the request signature, the background config, the splash descriptor. */
public class UpdateTest {

    private static String jdkMd5(String s) throws Exception {
        StringBuffer hex = new StringBuffer();
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
        // 0x100 | byte keeps two hex digits after substring(1): 0x0a gives "10a", then "0a".
        for (int i = 0; i < d.length; i++) hex.append(Integer.toHexString(0x100 | (d[i] & 0xff)).substring(1));
        return hex.toString();
    }

    /** A loopback server for the gateway: a .jpg path gets the file, any other the reply; the requests are kept in asked. */
    private static HttpServer serve(final Vector asked, final byte[] file, final String reply) throws Exception {
        // Port 0 takes a free port, which each test reads back for AppState.gateway.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                // The host is taken from X-Online-Host, so each entry reads like
                // "update.example/newmkg/...".
                asked.addElement(ex.getRequestHeaders().getFirst("X-Online-Host") + ex.getRequestURI());
                // file is sent only for .jpg paths; every other path gets reply.
                byte[] body = ex.getRequestURI().getPath().endsWith(".jpg") ? file : reply.getBytes("UTF-8");
                ex.sendResponseHeaders(200, body.length);
                OutputStream out = ex.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return server;
    }

    @Test
    public void signatureIsMd5OfTheRequestFields() throws Exception {
        Md5Helper md5 = new Md5Helper();
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", md5.hash(""));
        // Cyrillic text gives multibyte UTF-8 input, and 200 characters span more than three
        // 64-byte MD5 blocks.
        String[] samples = {"SIGN_SALT_PLACEHOLDER" + "5116790231319707504" + "microemulator-2.0" + 23200 + 18,
                "SIGN_SALT_PLACEHOLDER1nokia232001877", "Новая версия", new String(new char[200]).replace('\0', 'x')};
        for (int i = 0; i < samples.length; i++) assertEquals(jdkMd5(samples[i]), md5.hash(samples[i]));
    }

    @Test
    public void backgroundConfigIsRead() throws Exception {
        ConfigParser parser = new ConfigParser();
        // The second image uses URL in capitals, and it still has to come back as item 1.
        parser.parse(new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"utf-8\"?><bgconfig><ErrCode val=\"0\"/>"
                + "<update url=\"http://update.example/files/KuGou.jad\" type=\"2\"/><page url=\"http://p.example/\"/>"
                + "<image url=\"http://update.example/files/bg/a.jpg\"/><image URL=\"http://update.example/files/bg/b.png\"/>"
                + "</bgconfig>").getBytes("UTF-8")));
        SearchResult r = parser.getUpdateInfo();
        assertEquals(0, r.getStatus());
        assertEquals(2, r.getItemCount());
        assertEquals("http://update.example/files/bg/b.png", r.getItem(1).key);
        // The update element gives the message (its url) and the total (its type, 2).
        assertEquals("http://update.example/files/KuGou.jad", r.getMessage());
        assertEquals(2, r.getTotal());
        assertEquals("http://p.example/", r.getPageUrl());
    }

    @Test
    public void splashDescriptorIsKeptAndItsImageShownOnItsDays() throws Exception {
        File card = Phone.start();
        final Vector asked = new Vector();
        HttpServer server = serve(asked, new byte[]{1, 2, 3}, "<root><errcode val=\"0\" desc=\"\"/><ddnew val=\"0\"/><splash id=\"ny\""
                + " url=\"http://update.example/files/ny.jpg\" daystart=\"20000101\" dayend=\"29991231\"/></root>");
        try {
            AppState.gateway = "127.0.0.1:" + server.getAddress().getPort();
            AppState.accessPoint = 0;
            AppState.defaultRoot = "e/";
            new File(card, "e/KuGou/splash").mkdirs();
            SplashParams p = SplashLoader.fetch();
            SplashLoader.load(ServerApi.build(p.first, p.second, p.third));
            // The splash query carries the screen size and version 23200.
            assertEquals("update.example/newmkg/splash.aspx?w=" + AppState.screenWidth + "&h=" + AppState.screenHeight + "&ver=23200", asked.elementAt(0));
            SplashInfo current = ImageLoader.current();
            assertEquals("http://update.example/files/ny.jpg", current.getUrl());
            // Not available until its file has been downloaded.
            assertFalse(ImageLoader.isAvailable());
            ImageLoader.download(current, "e/KuGou/splash/splash_logo.jpg");
            ImageLoader.apply(current);
            // The three bytes the server sends for any .jpg.
            assertEquals(3, new File(card, "e/KuGou/splash/splash_logo.jpg").length());
            assertEquals(current.getUrl(), ImageLoader.previous().getUrl());
            assertTrue(ImageLoader.isAvailable());
            // An end day in the past makes apply withdraw the image.
            current.setDayEnd("20000102");
            ImageLoader.apply(current);
            assertFalse(ImageLoader.isAvailable());
        } finally {
            server.stop(0);
        }
    }

    // an empty background folder leaves the lists without a picture; a downloaded one goes behind them
    @Test
    public void downloadedBackgroundIsShown() throws Exception {
        File card = Phone.device();
        // A real JPEG, because the image is decoded and its width of 240 checked.
        final byte[] jpg = java.nio.file.Files.readAllBytes(new File("stubs/catalogue/images/bg_blue.jpg").toPath());
        HttpServer server = serve(new Vector(), jpg, "<bgconfig><errcode val=\"0\"/><image url=\"http://update.example/files/bg.jpg\"/></bgconfig>");
        try {
            AppState.gateway = "127.0.0.1:" + server.getAddress().getPort();
            AppState.accessPoint = 0;
            AppState.defaultRoot = "e/";
            AppState.wantsUpdate = true;
            AppState.backgroundImage = null;
            new File(card, "e/KuGou/background").mkdirs();
            // With the folder still empty, show leaves no background.
            BgImageLoader.show();
            assertEquals(null, AppState.backgroundImage);
            new BgImageLoader().refresh(false);
            // The download is polled for up to 10 s, 100 ms apart.
            for (int i = 0; i < 100 && AppState.backgroundImage == null; i++) Thread.sleep(100);
            assertEquals(240, AppState.backgroundImage.getWidth());
        } finally {
            AppState.backgroundImage = null;
            server.stop(0);
        }
    }

    /** Needs the whole tree (Toast); errcode 1 only shows a toast. */
    @Test
    public void updateRequestCarriesItsSignature() throws Exception {
        Phone.start();
        final Vector asked = new Vector();
        HttpServer server = serve(asked, null, "<root><errcode val=\"1\" desc=\"\"/><iduser val=\"77\"/></root>");
        try {
            AppState.gateway = "127.0.0.1:" + server.getAddress().getPort();
            AppState.accessPoint = 0;
            AppState.historyNames = new String[20];
            AppState.currentDir = AppCore.shift(AppCore.currentValue(), 31);
            new UpdateChecker(23200, false).run();
            String q = (String) asked.elementAt(0);
            assertTrue(q, q.startsWith("update.example/newmkg/update.aspx?netver=22&model="));
            // userid runs up to &oemid= and oemid up to &ver=, the order the query is built in.
            String uid = q.substring(q.indexOf("userid=") + 7, q.indexOf("&oemid="));
            String oem = q.substring(q.indexOf("oemid=") + 6, q.indexOf("&ver="));
            assertEquals(AppState.currentDir, uid);
            // The signature is the MD5 of the salt, userid, oemid, version and "18", in that
            // order.
            assertEquals(jdkMd5("SIGN_SALT_PLACEHOLDER" + uid + oem + "23200" + "18"),
                    q.substring(q.indexOf("&md5=") + 5, q.indexOf("&ipaddr=")));
            // iduser from the reply is kept even though errcode 1 reports no update.
            assertEquals("77", AppCore.getIdUser());
            assertFalse(AppState.inputLocked);
        } finally {
            server.stop(0);
        }
    }

    // an empty version file (a write cut short) is read as version 0: the day's list check asks again and writes it
    @Test
    public void emptyVersionFileIsCheckedAgain() throws Exception {
        File card = Phone.device();
        final Vector asked = new Vector();
        HttpServer server = serve(asked, null, "<root><errcode val=\"1\" desc=\"\"/></root>");
        try {
            AppState.gateway = "127.0.0.1:" + server.getAddress().getPort();
            AppState.accessPoint = 0;
            AppState.defaultRoot = "e/";
            AppState.wantsUpdate = false;
            AppState.listCanvas = new BgImageLoader();
            File version = new File(card, "e/KuGou/service/version");
            version.getParentFile().mkdirs();
            // Creates the file with zero bytes.
            new java.io.FileOutputStream(version).close();
            new StartUpdateTask(null, "e/KuGou/service/version").run();
            // The empty file is asked for as ver=0.
            assertTrue(asked.toString(), asked.contains("m.ringportal.example/EntCenter/Player/ListVersion.aspx?ver=0&rptc=143&sp=1"));
            // The version is written back, so the file is no longer empty.
            assertEquals("0", new String(java.nio.file.Files.readAllBytes(version.toPath()), "UTF-8"));
            assertTrue(asked.toString(), ((String) asked.lastElement()).startsWith("update.example/newmkg/splash.aspx"));
        } finally {
            server.stop(0);
        }
    }
}
