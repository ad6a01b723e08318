import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        // Takes a free port from the system and releases it, so the child process can bind it.
        ServerSocket free = new ServerSocket(0);
        port = free.getLocalPort();
        free.close();
        // Runs the service as a single source file with the same JDK. Its output goes to
        // target/stub.log.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/ServiceStub.java",
                "--port", String.valueOf(port), "--data", "stubs/catalogue")
                .redirectErrorStream(true).redirectOutput(new File("target/stub.log")).start();
        // Polls until the service accepts connections. After about 100 tries at 200 ms it rethrows
        // the last failure.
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
        // The signed string must match the query values: for version 23200 it ends
        // "12345imei12320018", since every piece is joined as text.
        String sign = new Md5Helper().hash("SIGN_SALT_PLACEHOLDER" + "12345" + "imei1" + version + 18);
        // The whole URL is lower-cased, the MD5 hex included.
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
        // Track 0 with a link in the artist field means an update is offered. Track 1 means none
        // is.
        assertEquals(0, info.getTrack());
        assertTrue(info.getArtist().startsWith("http://update.example/"));
    }

    @Test
    public void currentVersionDirectlyThroughTheProxyGetsNoUpdate() throws Exception {
        AppState.gateway = "127.0.0.1:" + port;
        // The standard proxy properties route the request to the local port. Clearing proxyHost
        // alone turns proxying off for later tests.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        try {
            assertEquals(1, checkUpdate(23300, 1).getTrack());
        } finally {
            System.clearProperty("http.proxyHost");
        }
    }

    // '#' panel for the song that plays: OK asks the price (PriceRequestTask), then the order page's task for its order type
    private static RingtoneOrderPage price(String song) throws Exception {
        RingtoneOrderPage page = new RingtoneOrderPage();
        page.setMessage(song);
        page.select();
        // Waits up to 10 s for both the price reply and the dialog.
        for (int i = 0; i < 100 && !(page.isReady() && page.dialogShown); i++) Thread.sleep(100);
        assertTrue(page.dialogShown);
        return page;
    }

    // the stand-in's CRPrice reply read into the order; a free order queues its download, which lands on the card;
    // a paid Xjoy order ends unpaid and OK closes the panel
    @Test
    public void priceIsReadAndFreeOrderDownloadsWhilePaidOneEndsUnpaid() throws Exception {
        Phone.device();
        AppState.gateway = "127.0.0.1:" + port;
        AppState.accessPoint = 0;
        AppState.defaultRoot = "e/";
        // The order task queues its download here, so the queue must exist first.
        AppState.dialogManager = new DialogManager(null);
        AppState.downloadForm = new DownloadQueue(3, 5, "ordertest");
        RingtoneOrderPage page = price("Мария Светлова - Ночной город");
        OrderResponse r = RingtoneOrderPage.getOrderResponse(page);
        assertEquals("Ночной город", r.trackName);
        assertEquals("Ночной город (рингтон)", r.title);
        assertEquals("0", r.price);
        assertEquals(0, r.orderType);
        assertEquals("0:05", ByteUtil.formatTime(r.duration, 0));   // the details' "Время" of the 5 s song
        // ID=103 is the catalogue song whose file size the download is checked against.
        assertTrue(RingtoneOrderPage.getPriceUrl(page).endsWith("/EntCenter/Order.aspx?ID=103&packid=333333333333333333"));
        new OrderLoadTask(page).run();
        assertEquals(1, AppState.downloadForm.getCount());
        File ring = new File(Phone.card, "e/KuGou/rings/Ночной город (рингтон).mp3");
        long size = new File("stubs/catalogue/songs/103.mp3").length();
        // The download runs in the background. Success is the file reaching the catalogue file's
        // size.
        for (int i = 0; i < 100 && ring.length() < size; i++) Thread.sleep(100);
        assertEquals(size, ring.length());
        assertTrue(new MusicRecord().matchesRecord("103", "333333333333333333"));

        page = price("The Drifters - Blue Sky");
        assertEquals(2, RingtoneOrderPage.getOrderResponse(page).orderType);
        assertEquals("2.00", RingtoneOrderPage.getOrderResponse(page).price);
        new XjoyOrderTask(page).run();
        assertEquals("900001", RingtoneOrderPage.getListener(page).name);
        page.handleKey(-6);
        assertFalse(page.active || page.dialogShown);
    }

    @Test
    public void keywordSearchFindsTheCatalogueItemsThatMatch() throws Exception {
        Phone.device();
        AppState.gateway = "127.0.0.1:" + port;
        AppState.accessPoint = 0;
        RingtoneBrowser portal = new RingtoneBrowser(null);
        String search = "http://m.ringportal.example/EntCenter/Player/RingSearch.aspx?keyword=";
        QueryResult found = portal.fetchPlaylist(search + UrlEncoder.encode("Петров", "UTF-8"), "e/KuGou/service/search2.xml");
        assertEquals(0, found.code);
        assertEquals(2, found.items.size());
        for (int i = 0; i < found.items.size(); i++)
            assertTrue(((PortalItem) found.items.elementAt(i)).text.indexOf("Петров") > 0);
        // A keyword with no match comes back with code 2.
        assertEquals(2, portal.fetchPlaylist(search + "zzz", "e/KuGou/service/search2.xml").code);
    }
}
