import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** Screen 5's link directory and the WAP browser: directory reply, WML layout, form submission. */
public class BrowserTest {

    /** Fonts need a device (Browser.font, PageLayout widths). */
    @BeforeClass
    public static void device() throws Exception {
        // Headless AWT lets the emulator's font manager work without a display.
        System.setProperty("java.awt.headless", "true");
        Phone.start();
        final J2SEFontManager fonts = new J2SEFontManager();
        final DeviceDisplay[] display = new DeviceDisplay[1];
        // This is a minimal emulator context: only fonts, the display and resources are served,
        // with no input method or screen component.
        EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() { return null; }
            public InputMethod getDeviceInputMethod() { return null; }
            public DeviceDisplay getDeviceDisplay() { return display[0]; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return BrowserTest.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        // Set after the context exists, since the display needs the context and the context hands
        // back this array's element.
        display[0] = new J2SEDeviceDisplay(context);
        J2SEDevice device = new J2SEDevice();
        device.init(context);
        DeviceFactory.setDevice(device);
    }

    /**
     * Sections are [name] lines and items are name|url. Mixed line ends and a blank line test
     * splitting, and the last section is empty.
     */
    private static final String DIRECTORY = "[Музыка]\r\nTunebox:главная|http://tunebox.example/\n"
            + "Бесплатно:песни без оплаты|http://freeload.example/FreeDownload.aspx?OEM=wap1\n\n[Новости]\n"
            + "Новости|http://news.example/info/Info.aspx\n[Пусто]\n";

    @Test
    public void directoryReplyIsReadIntoCategoriesAndItems() throws Exception {
        LinkDirectory dir = new LinkDirectory();
        // parse() returns true only for a reply read as a directory.
        assertTrue(dir.parse(DIRECTORY.getBytes("UTF-8")));
        assertEquals(3, dir.getCategoryNames().length);
        assertEquals("Новости", dir.getCategoryNames()[1]);
        // The item name keeps its colon, since only '|' splits the name from the URL.
        assertEquals("Бесплатно:песни без оплаты", dir.getItemNames(0)[1]);
        assertEquals("http://freeload.example/FreeDownload.aspx?OEM=wap1", dir.getItemExtras(0)[1]);
        assertEquals("Новости", dir.getItemNames(1)[0]);
        assertEquals(0, dir.getItemNames(2).length);
        // An index past the last category gives null, not an empty array.
        assertNull(dir.getItemNames(3));
        // A reply that is not a directory is rejected and leaves the earlier categories in place.
        assertFalse(dir.parse("<html>error</html>".getBytes("UTF-8")));
        assertEquals(3, dir.getCategoryNames().length);
    }

    @Test
    public void directoryIsFetchedCachedAndReadBack() throws Exception {
        // Phone.start() gives the directory that stands for the memory card.
        File card = Phone.start();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final Vector asked = new Vector();
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                // Records the X-Online-Host header plus the path. With access point 0 requests go
                // to the gateway and name the real host in this header.
                asked.addElement(ex.getRequestHeaders().getFirst("X-Online-Host") + ex.getRequestURI());
                byte[] b = DIRECTORY.getBytes("UTF-8");
                ex.sendResponseHeaders(200, b.length);
                ex.getResponseBody().write(b);
                ex.close();
            }
        });
        server.start();
        try {
            AppState.gateway = "127.0.0.1:" + server.getAddress().getPort();
            AppState.accessPoint = 0;
            AppState.currentDir = "dev1";
            // Nothing is cached on the fresh card yet, so load() fails until fetch() has saved the
            // reply.
            assertFalse(new LinkDirectory().load());
            assertTrue(new LinkDirectory().fetch());
            // The device id comes from currentDir, and ver is 23200.
            assertEquals("m.ringportal.example/EntCenter/Player/LinkList.aspx?imei=dev1&ver=23200", asked.elementAt(0));
            assertTrue(new File(card, AppState.defaultRoot + AppState.serviceDir + "linklist.txt").exists());
            LinkDirectory cached = new LinkDirectory();
            assertTrue(cached.load());
            assertEquals("Музыка", cached.getCategoryNames()[0]);
        } finally {
            server.stop(0);
        }
    }

    private static Vector parse(Browser browser, String wml) throws Exception {
        Vector tokens = Tag.parseTags(TextUtil.readTokens(TextUtil.openReader(
                new ByteArrayInputStream(wml.getBytes("UTF-8")), null)));
        PageLayout layout = new PageLayout(browser);
        // A fixed width keeps the layout independent of any screen.
        layout.availableWidth = 240;
        layout.layoutNodes(tokens);
        return layout.items;
    }

    private static final String FORM = "<wml><card id=\"c\" title=\"Поиск\"><p>Найти:<br/>"
            + "<a href=\"next.wml\">Дальше</a><br/><input name=\"q\" value=\"\"/>"
            + "<select name=\"where\"><option value=\"all\">везде</option><option value=\"singer\">исполнитель</option></select>"
            + "<anchor>Найти<go href=\"search.aspx\" method=\"post\"><postfield name=\"q\" value=\"$(q)\"/>"
            + "<postfield name=\"where\" value=\"$(where)\"/></go></anchor></p></card></wml>";

    @Test
    public void wmlPageIsLaidOutIntoWidgets() throws Exception {
        Browser browser = new Browser(null, null);
        Vector items = parse(browser, FORM);
        assertEquals("Поиск", browser.card.title);
        // Text, link, input, select and anchor give one widget each; the <br/>s and postfields
        // give none.
        assertEquals(5, items.size());
        assertEquals(0, ((LabelItem) items.elementAt(0)).mode);
        LabelItem link = (LabelItem) items.elementAt(1);
        assertEquals(1, link.mode);
        assertEquals("next.wml", link.href);
        // The <br/> puts the link on a line below the text.
        assertTrue(link.y > ((Widget) items.elementAt(0)).y);
        assertEquals("q", ((EditBox) items.elementAt(2)).name);
        SelectField select = (SelectField) items.elementAt(3);
        assertEquals("where", select.name);
        // A select with no chosen option takes the first option's value.
        assertEquals("all", select.selection);
        assertEquals(2, select.options.size());
        AnchorItem anchor = (AnchorItem) items.elementAt(4);
        assertEquals("Найти", anchor.text);
        assertEquals("go", anchor.action);
        assertEquals("post", anchor.request.method);
    }

    @Test
    public void formIsSubmittedAsTheRightQuery() throws Exception {
        Phone.start();
        final Vector asked = new Vector();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = ex.getRequestBody();
                for (int c; (c = in.read()) != -1; ) body.write(c);
                asked.addElement(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body.toString("UTF-8"));
                byte[] b = "<wml><card title=\"Ответ\"><p>ok</p></card></wml>".getBytes("UTF-8");
                ex.sendResponseHeaders(200, b.length);
                OutputStream out = ex.getResponseBody();
                out.write(b);
                ex.close();
            }
        });
        server.start();
        try {
            // Access point 1 connects to the page's host itself, so the server sees the plain
            // path.
            AppState.accessPoint = 1;
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/wap/";
            Browser browser = new Browser(null, null);
            browser.pageUrl = base + "form.wml";
            Vector items = parse(browser, FORM);
            // The widgets are added to the browser, so the page's fields are there when the anchor
            // fires.
            for (int i = 0; i < items.size(); i++) browser.addItem((Widget) items.elementAt(i));
            ((EditBox) items.elementAt(2)).setText("Калинка мая");
            ((SelectField) items.elementAt(3)).selection = "singer";
            ((AnchorItem) items.elementAt(4)).handleKey(-5);
            // Waits up to 5 s (100 × 50 ms) for loadState 3, the loaded state the checks below
            // rely on.
            for (int i = 0; i < 100 && browser.loadState != 3; i++) Thread.sleep(50);
            // Fields are substituted in postfield order and URL-encoded as UTF-8, with spaces as
            // '+'.
            assertEquals("POST /wap/search.aspx q=%D0%9A%D0%B0%D0%BB%D0%B8%D0%BD%D0%BA%D0%B0+%D0%BC%D0%B0%D1%8F&where=singer",
                    asked.elementAt(0));
            assertEquals("Ответ", browser.card.title);
            // History records the resolved post URL.
            assertEquals(base + "search.aspx", browser.history.lastElement());

            ((LabelItem) items.elementAt(1)).handleKey(-5);
            for (int i = 0; i < 100 && asked.size() < 2; i++) Thread.sleep(50);
            // A plain link is fetched with GET and no body, hence the trailing space.
            assertEquals("GET /wap/next.wml ", asked.elementAt(1));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void oddMarkupIsLaidOutAsWritten() throws Exception {
        Vector blank = new Vector();
        blank.addElement("");
        blank.addElement(null);
        blank.addElement("<br/>");
        // Empty and null tokens make no tag; only the <br/> remains.
        assertEquals(1, Tag.parseTags(blank).size());
        // A bare '&' that starts no entity stays as written.
        assertEquals("Fish & Chips", Tag.decodeEntities("Fish & Chips"));
        // Hex numeric entities are decoded.
        assertEquals("a\u00a0b's", Tag.decodeEntities("a&#xA0;b&#x27;s"));
        Browser browser = new Browser(null, null);
        Vector items = parse(browser, "<wml><card><p><a>без ссылки</a><br/><A href=\"next.wml\">Дальше</A><br/>"
                + "текст<br/><img alt=\"лого\" width=\"50%\" height=\"100%\"/><a href=\"x.wml\"><img alt=\"x\" width=\"80px\"/></a></p></card></wml>");
        // An <a> without href lays out as plain text (mode 0), and an uppercase <A> still links.
        assertEquals(5, items.size());
        assertEquals(0, ((LabelItem) items.elementAt(0)).mode);
        assertEquals("next.wml", ((LabelItem) items.elementAt(1)).href);
        assertEquals(0, ((LabelItem) items.elementAt(2)).mode);
        // An image with no file takes its alt text's width, not the percentage.
        assertEquals(Browser.textWidth("лого"), ((Widget) items.elementAt(3)).width);
        // An image inside a link is itself a link (mode 1).
        assertEquals(1, ((ImageItem) items.elementAt(4)).mode);
    }

    @Test
    public void tablesOfAnyShapeAreLaidOut() throws Exception {
        Vector items = parse(new Browser(null, null), "<wml><card><p><table columns=\"2\"></table>"
                + "<table columns=\"2\"><tr><td>a</td><td>b</td></tr><tr><td>c</td></tr><tr><td>d</td><td>e</td><td>f</td></tr></table>"
                + "</p></card></wml>");
        // The empty table makes nothing. Rows with fewer or more cells than columns still lay out
        // all six cells.
        assertEquals(6, items.size());
        // f, a third cell in a two-column table, is still placed right of e.
        assertTrue(((Widget) items.elementAt(5)).x > ((Widget) items.elementAt(4)).x);
    }

    @Test
    public void relativeLinksResolveAgainstThePagesHost() {
        // A leading '/' replaces the whole path and drops the query.
        assertEquals("http://h.example/search.aspx", TextUtil.resolveUrl("http://h.example/wap/music/list.wml", "/search.aspx"));
        assertEquals("http://h.example/img/a.png", TextUtil.resolveUrl("http://h.example/wap/music/list.wml?p=2", "/img/a.png"));
        // A base with no path resolves against its root.
        assertEquals("https://h.example/next.wml", TextUtil.resolveUrl("https://h.example", "next.wml"));
    }

    @Test
    public void pagesLoadThroughOddAnswers() throws Exception {
        Phone.start();
        final Vector asked = new Vector();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                String path = ex.getRequestURI().getPath();
                asked.addElement(ex.getRequestMethod() + " " + path);
                byte[] b = (path.endsWith("utf7.wml") ? "<?xml version=\"1.0\" encoding=\"UTF-7\"?><wml><card><p>+BB8-</p></card></wml>"
                        : "<wml><card title=\"Ответ\"><p>ok</p></card></wml>").getBytes("UTF-8");
                if (path.endsWith("moved")) ex.getResponseHeaders().set("Location", "/wap/next.wml");
                // "short" announces 100 bytes but sends 5, and "moved" redirects with an empty
                // body.
                ex.sendResponseHeaders(path.endsWith("moved") ? 302 : 200, path.endsWith("short") ? 100 : b.length);
                try {
                    ex.getResponseBody().write(b, 0, path.endsWith("moved") ? 0 : path.endsWith("short") ? 5 : b.length);
                    ex.close();
                } catch (java.io.IOException cut) { }
            }
        });
        server.start();
        try {
            AppState.accessPoint = 1;
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/wap/";
            Browser browser = new Browser(null, null);
            HttpFetcher fetcher = new HttpFetcher(browser);
            // A cut-short body still yields the bytes that arrived.
            assertEquals(0, fetcher.fetch(base + "short", 1, false, null));
            assertEquals("<wml>", new String(fetcher.readAll(), "UTF-8"));
            fetcher.disconnect();
            assertEquals(0, new HttpFetcher(browser).fetch(base + "moved", 1, false, null));
            // The 302 is followed, and pageUrl becomes the resolved Location.
            assertEquals(base + "next.wml", browser.pageUrl);

            browser.pageUrl = base + "form.wml";
            Vector items = parse(browser, "<wml><card><p><anchor>Отправить<go href=\"send.aspx\" method=\"post\"/></anchor></p></card></wml>");
            browser.addItem((Widget) items.elementAt(0));
            ((AnchorItem) items.elementAt(0)).handleKey(-5);
            for (int i = 0; i < 100 && browser.loadState != 3; i++) Thread.sleep(50);
            // A post with no postfields is still sent as POST.
            assertEquals("POST /wap/send.aspx", asked.lastElement());
            assertEquals("Ответ", browser.card.title);

            Object shown = browser.items.lastElement();
            browser.navigate(base + "utf7.wml");
            for (int i = 0; i < 100 && browser.loadState != 3; i++) Thread.sleep(50);
            // The page declaring UTF-7 finishes loading, yet the earlier widgets stay the last
            // shown.
            assertEquals(3, browser.loadState);
            assertEquals(shown, browser.items.lastElement());
        } finally {
            server.stop(0);
        }
    }
}
