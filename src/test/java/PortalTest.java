import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Ring portal replies and the download queue. */
public class PortalTest {

    @BeforeClass
    public static void phone() throws Exception {
        Phone.device();   // the download queue loads its images
        // Files the queue writes land under this root on Phone.card, which is why the resumed
        // download is read back from "e/q.mp3".
        AppState.defaultRoot = "e/";
    }

    private static ByteArrayInputStream xml(String text) throws Exception {
        return new ByteArrayInputStream(text.getBytes("UTF-8"));
    }

    @Test
    public void listReplyIsReadIntoItems() throws Exception {
        QueryResult r = PlaylistParser.parse(xml("<list><returncode>0</returncode><returndesc>ok</returndesc><listid>111</listid>"
                + "<version>7</version><item><name>1、Песня - Певец</name><id>12</id><ordertype>3</ordertype>"
                + "<url>http://m.ringportal.example/EntCenter/Detail.aspx?ID=12</url></item></list>"));
        assertEquals(0, r.code);
        assertEquals("111", r.listId);
        assertEquals(7, r.version);
        PortalItem item = (PortalItem) r.items.elementAt(0);
        assertEquals("1、Песня - Певец", item.text);
        assertEquals("12", item.id);
        assertEquals(3, item.orderType);
        assertEquals("http://m.ringportal.example/EntCenter/Detail.aspx?ID=12", item.url);
        // A reply that is not XML gives null rather than an exception.
        assertNull(PlaylistParser.parse(xml("not xml")));
    }

    @Test
    public void detailAndOrderRepliesAreRead() throws Exception {
        OrderResponseParser detail = new OrderResponseParser();
        detail.parse(xml("<root><returncode>0</returncode><songname>Рингтон</songname><trackname>Песня</trackname><price>1.50</price>"
                + "<ordertype>1</ordertype><url>http://m.ringportal.example/EntCenter/Down.aspx?ID=5&amp;packid=2&amp;file=5.mp3</url>"
                + "<packid>2</packid><songsize>1000</songsize><fullscreen>1</fullscreen></root>"));
        OrderResponse r = detail.getResponse();
        assertEquals("0", r.resultCode);
        assertEquals("Рингтон", r.title);
        assertEquals(1, r.orderType);
        assertEquals(1000L, r.size);
        assertEquals("2", r.packId);
        assertEquals(1, r.fullscreen);
        ResponseDetail rbt = new RingDetailParser().parse(xml("<root><returncode>000000</returncode><validdata>2027-01-01</validdata>"
                + "<orderaddress>http://o</orderaddress><price>0</price></root>"));
        assertEquals("2027-01-01", rbt.expiry);
        assertEquals("http://o", rbt.orderUrl);
        // On a non-zero return code, name carries the code and no download URL is set.
        OrderReply order = new ResponseParser().parse(xml("<root><returncode>900001</returncode><returndesc>Не оплачено</returndesc></root>"));
        assertEquals("900001", order.name);
        assertNull(order.downloadUrl);
    }

    @Test
    public void smsOrderIsNotPaidOnThisPhone() {
        ContentListener sms = new ContentListener();
        sms.setup("1234", "KG 5");
        assertFalse(sms.isSuccess());
    }

    @Test
    public void queueResumesWithRangeAndKeepsItsState() throws Exception {
        // 200000 bytes from a fixed seed, so every run sends the same data. Random content makes a
        // byte written at the wrong offset show up in the final array comparison.
        final byte[] data = new byte[200000];
        new Random(1).nextBytes(data);
        // Held in an array so the handler lambda sees the later change to 0. At 5 ms per 1000-byte
        // chunk the body takes about 1 s, so after 300 ms only part of it has arrived.
        final int[] delay = {5};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            // "bytes=N-" yields N. For example, "bytes=73000-" resumes at 73000 and sends the
            // remaining 127000 bytes with status 206.
            int from = range != null && range.startsWith("bytes=") ? Integer.parseInt(range.substring(6, range.indexOf('-'))) : 0;
            ex.sendResponseHeaders(from > 0 ? 206 : 200, data.length - from);
            OutputStream out = ex.getResponseBody();
            try {
                for (int i = from; i < data.length; i += 1000) {
                    out.write(data, i, Math.min(1000, data.length - i));
                    out.flush();
                    if (delay[0] > 0) Thread.sleep(delay[0]);
                }
            } catch (Exception e) {
            }
            out.close();
        });
        server.start();
        try {
            AppState.accessPoint = 1;
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/EntCenter/Down.aspx?ID=1&packid=2&file=1.mp3";
            // The third argument names the store used by save and load. A second queue built with
            // the same name reads what the first one saved.
            DownloadQueue queue = new DownloadQueue(3, 5, "kugoudownloadlist");
            final DownloadItem[] finished = new DownloadItem[1];
            queue.setListener(task -> finished[0] = task);
            DownloadItem task = new DownloadItem(url, "e/q.mp3", true);
            assertEquals(1, queue.addItem(task));
            queue.reselect(0);
            Thread.sleep(300);
            queue.moveDown();
            // The 200 ms wait lets the worker stop, so downloadedSize no longer moves when it is
            // read.
            queue.pauseWorker();
            Thread.sleep(200);
            long partial = task.downloadedSize;
            assertTrue(partial > 0 && partial < data.length);
            queue.save();
            DownloadQueue reloaded = new DownloadQueue(3, 5, "kugoudownloadlist");
            reloaded.load();
            assertEquals(1, reloaded.getCount());
            // With no delay the resumed part, requested with a Range from the partial size,
            // finishes well inside the 10 s wait.
            delay[0] = 0;
            queue.selectCurrent();
            for (int i = 0; i < 100 && finished[0] == null; i++) Thread.sleep(100);
            assertTrue(task.isComplete());
            // Byte-for-byte equality shows the second request was appended at the right offset,
            // neither restarted nor repeated.
            assertArrayEquals(data, Files.readAllBytes(new File(Phone.card, "e/q.mp3").toPath()));
            // Once complete, the task is left out of the saved list, so a reload finds nothing.
            queue.save();
            reloaded = new DownloadQueue(3, 5, "kugoudownloadlist");
            reloaded.load();
            assertEquals(0, reloaded.getCount());
        } finally {
            server.stop(0);
        }
    }

    // the content text of an SMS order, here over 100 characters, is shown whole in the content box
    @Test
    public void longOrderContentIsShownWhole() throws Exception {
        // Display has no public constructor. Reflection makes one so the content box has a display
        // to go to. It is cleared in finally so later tests never see it.
        Constructor c = Display.class.getDeclaredConstructor();
        c.setAccessible(true);
        KuGouPlayer.display = (Display) c.newInstance();
        RingtoneOrderPage page = new RingtoneOrderPage();
        OrderResponse r = new OrderResponse();
        r.content = "Чтобы заказать рингтон «Summer Rain», отправьте SMS с текстом KG102 на номер 1065102. Стоимость 1.50, без НДС.";
        RingtoneOrderPage.setOrderResponse(page, r);
        try {
            page.showContentBox(new ContentListener());
        } finally {
            KuGouPlayer.display = null;
        }
        // contentBox is private and is read by reflection.
        Field box = RingtoneOrderPage.class.getDeclaredField("contentBox");
        box.setAccessible(true);
        assertEquals(r.content, ((TextBox) box.get(page)).getString());
    }

    // a download whose file can't be made (a folder has its name) fails; it is not counted to 100 %
    // and listed as finished with nothing written
    @Test
    public void downloadThatCannotWriteItsFileFails() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 5000);
            ex.getResponseBody().write(new byte[5000]);
            ex.close();
        });
        server.start();
        try {
            AppState.accessPoint = 1;
            // A folder with the target's name makes the file impossible to create.
            new File(Phone.card, "e/taken.mp3").mkdirs();
            DownloadQueue queue = new DownloadQueue(3, 5, null);
            final DownloadItem[] finished = new DownloadItem[1];
            queue.setListener(task -> finished[0] = task);
            DownloadItem task = new DownloadItem("http://127.0.0.1:" + server.getAddress().getPort() + "/5.mp3", "e/taken.mp3", true);
            queue.addItem(task);
            queue.reselect(0);
            // The wait ends on either outcome, finished or restartPending, or after 5 s.
            for (int i = 0; i < 50 && finished[0] == null && !task.restartPending; i++) Thread.sleep(100);
            assertNull(finished[0]);
            assertFalse(task.isComplete());
            assertTrue(task.restartPending);
        } finally {
            server.stop(0);
        }
    }
}
