// Stand-in for the KuGou services that can't be had here (update check, ring portal, lyrics, splash,
// backgrounds, the WAP pages of the *.example hosts). Not part of the MIDlet: a dev/test tool that
// listens on 127.0.0.1 only and never contacts any other address. Every answer is computed from the
// catalogue (stubs/catalogue/catalogue.txt, reread when it changes) and the request.
// Run from the repo root:  java stubs/server/ServiceStub.java --port 8088 --data stubs/catalogue [--rate BYTES_PER_SEC]
// --rate sends the catalogue's files (/files/.., Down.aspx) that slowly, so a download can be paused half way.
// It takes gateway-style requests (relative path, real host in X-Online-Host: the program's CMWAP mode
// with AppState.gateway pointed here) and proxy-style ones (absolute URL: -Dhttp.proxyHost/Port here).
// Billing: paid orders answer unpaid.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class ServiceStub {
    static final String XML = "text/xml; charset=utf-8", WML = "text/vnd.wap.wml; charset=utf-8", TEXT = "text/plain; charset=utf-8";
    // song record fields
    static final int ID = 1, TITLE = 2, SINGER = 3, PRICE = 4, OTYPE = 5, LIST = 6, FILE = 7, SECS = 8, PHOTO = 9, LYRIC = 10;
    static Path data;
    static List<String[]> cat = new ArrayList<>();
    static long catTime = -1;
    static int rate; // --rate: bytes a second for files, 0 = at once

    public static void main(String[] a) throws IOException {
        int port = 8088;
        String dir = "stubs/catalogue";
        for (int i = 0; i + 1 < a.length; i += 2) {
            if (a[i].equals("--port")) port = Integer.parseInt(a[i + 1]);
            else if (a[i].equals("--data")) dir = a[i + 1];
            else if (a[i].equals("--rate")) rate = Integer.parseInt(a[i + 1]);
        }
        System.setProperty("java.awt.headless", "true");
        data = Paths.get(dir).toAbsolutePath().normalize();
        catalogue();
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        s.createContext("/", ServiceStub::serve);
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        System.out.println("ServiceStub listening on 127.0.0.1:" + port + ", catalogue " + data + (rate > 0 ? ", files at " + rate + " B/s" : ""));
    }

    // ---- catalogue ----
    static synchronized List<String[]> catalogue() throws IOException {
        Path f = data.resolve("catalogue.txt");
        long t = Files.getLastModifiedTime(f).toMillis();
        if (t != catTime) {
            List<String[]> c = new ArrayList<>();
            for (String l : Files.readAllLines(f, StandardCharsets.UTF_8)) {
                l = l.trim();
                if (l.length() > 0 && l.charAt(0) != '#') c.add(l.split("\\|", -1));
            }
            cat = c;
            catTime = t;
        }
        return cat;
    }

    static List<String[]> all(String kind) throws IOException {
        List<String[]> r = new ArrayList<>();
        for (String[] l : catalogue()) if (l[0].equals(kind)) r.add(l);
        return r;
    }

    static String val(String kind, String def) throws IOException {
        List<String[]> l = all(kind);
        return l.isEmpty() || l.get(0).length < 2 ? def : l.get(0)[1];
    }

    static String[] song(String id) throws IOException {
        for (String[] s : all("song")) if (s[ID].equals(id)) return s;
        return null;
    }

    static boolean isPaid(String[] s) {
        return Float.parseFloat(s[PRICE]) > 0 || s[LIST].equals("0");
    }

    // ---- request ----
    static final class Req {
        HttpExchange ex;
        String host = "", path, rawPath, method, query;
        Map<String, String> q = new HashMap<>();

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            URI u = ex.getRequestURI();
            String h = ex.getRequestHeaders().getFirst("X-Online-Host");
            if (h == null) h = u.getHost();
            if (h == null) {
                h = ex.getRequestHeaders().getFirst("Host");
                if (h != null && (h.startsWith("127.") || h.startsWith("localhost"))) h = null;
            }
            if (h != null) host = h.replaceAll(":\\d+$", "").trim().toLowerCase(Locale.ROOT);
            rawPath = u.getPath() == null || u.getPath().isEmpty() ? "/" : u.getPath();
            path = rawPath.toLowerCase(Locale.ROOT);
            query = u.getRawQuery();
            parse(query);
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (method.equals("POST") && ct != null && ct.startsWith("application/x-www-form-urlencoded")) {
                try (InputStream in = ex.getRequestBody()) {
                    parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }

        void parse(String s) {
            if (s == null) return;
            for (String kv : s.split("&")) {
                int e = kv.indexOf('=');
                String k = dec(e < 0 ? kv : kv.substring(0, e)).toLowerCase(Locale.ROOT);
                if (!k.isEmpty() && !q.containsKey(k)) q.put(k, e < 0 ? "" : dec(kv.substring(e + 1)));
            }
        }

        String p(String k, String d) {
            String v = q.get(k);
            return v == null ? d : v;
        }

        String base() { // scheme+host for the URLs we hand out
            return "http://" + (host.isEmpty() ? "update.example" : host);
        }
    }

    static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static void serve(HttpExchange ex) {
        try {
            Req r = new Req(ex);
            int code = route(r);
            System.out.println(r.method + " " + r.host + r.rawPath + (r.query == null ? "" : "?" + r.query) + " -> " + code);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, TEXT, e.toString());
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    // ---- routing on (host, path) ----
    static int route(Req r) throws IOException {
        String h = r.host, p = r.path;
        if (p.startsWith("/files/")) return file(r, r.rawPath.substring(7));
        if (h.equals("update.example")) {
            if (p.equals("/newmkg/update.aspx")) return update(r);
            if (p.equals("/newmkg/splash.aspx")) return splash(r);
            if (p.equals("/newmkg/bgimage.aspx")) return bgConfig(r);
        }
        if (h.equals("m.ringportal.example")) {
            if (p.equals("/entcenter/down.aspx")) return download(r);
            if (p.equals("/entcenter/detail.aspx")) return detail(r);
            if (p.equals("/entcenter/order.aspx")) return order(r);
            if (p.equals("/entcenter/confirm.aspx")) return send(r.ex, 402, TEXT, "not paid");
            if (p.equals("/entcenter/player/crprice.aspx")) return price(r);
            if (p.equals("/entcenter/player/listversion.aspx")) return send(r.ex, 200, TEXT, val("listver", "0"));
            if (p.equals("/entcenter/player/linklist.aspx")) return links(r);
            if (p.equals("/entcenter/player/ringsearch.aspx") || r.q.containsKey("keyword")) return search(r);
            if (p.equals("/entcenter/player/msgringlist.aspx") || p.equals("/entcenter/musicring.aspx")
                    || p.equals("/entcenter/musicdown/musiclist.aspx")) return list(r);
        }
        if (h.equals(val("krc", "krc.example"))) {
            if (p.equals("/krc/search.aspx")) return lyricSearch(r);
            if (p.equals("/krc/down.aspx")) return lyricFile(r);
        }
        if (h.equals(val("kgp", "kgp.example")) && p.equals("/kgp/singer.aspx")) return photo(r);
        if (h.equals("tunebox.example") && p.equals("/search.aspx")) return wmlSearch(r);
        for (String[] pg : all("page"))
            if (pg[1].equals(h) && pg[2].equals(p)) return sendFile(r, data.resolve(pg[3]), WML);
        return send(r.ex, 404, TEXT, "no such service: " + h + r.rawPath);
    }

    // update.aspx: errcode 0 newer version, 1 none, 2 forced (asked version below appmin), 3 bad signature
    static int update(Req r) throws IOException {
        String[] app = all("app").get(0);
        int code = upd(r, num(app[1], 0));
        String idUser = r.p("iduser", "");
        if (idUser.isEmpty()) idUser = String.valueOf(num(val("iduser", "1"), 1) + Math.floorMod(r.p("oemid", "").hashCode(), 1000));
        String sign = md5("SIGN_SALT_PLACEHOLDER" + r.p("userid", "") + r.p("oemid", "") + r.p("ver", "") + "18" + r.p("iduser", ""));
        if (!sign.equalsIgnoreCase(r.p("md5", ""))) code = 3;
        StringBuilder x = xml();
        x.append("<errcode val=\"").append(code).append("\" desc=\"")
                .append(esc(code == 1 ? "Обновлений нет" : code == 3 ? "Неверная подпись" : app[3])).append("\"/>\n");
        if (code == 0 || code == 2) x.append("<update url=\"").append(esc(app[2])).append("\"/>\n");
        x.append("<iduser val=\"").append(esc(idUser)).append("\"/>\n<notify/>\n");
        x.append("<kgp ipaddr=\"").append(esc(val("kgp", ""))).append("\"/>\n");
        x.append("<krc ipaddr=\"").append(esc(val("krc", ""))).append("\"/>\n</root>\n");
        return send(r.ex, 200, XML, x.toString());
    }

    static int upd(Req r, int latest) throws IOException {
        int ver = num(r.p("ver", ""), -1);
        return ver < 0 || ver >= latest ? 1 : ver < num(val("appmin", "0"), 0) ? 2 : 0;
    }

    // background config (ConfigParser): every catalogue bg image; <update type=2> when the asked version is below appmin
    static int bgConfig(Req r) throws IOException {
        String[] app = all("app").get(0);
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<bgconfig>\n<errcode val=\"0\"/>\n");
        if (upd(r, num(app[1], 0)) == 2) x.append("<update url=\"").append(esc(app[2])).append("\" type=\"2\"/>\n");
        for (String[] b : all("bg")) x.append("<image url=\"").append(esc(r.base() + "/files/" + b[1])).append("\"/>\n");
        return send(r.ex, 200, XML, x.append("</bgconfig>\n").toString());
    }

    // holiday splash descriptor (SplashXmlParser); days are yyyymmdd or +/-N days from today; errcode 1 once it is over
    static int splash(Req r) throws IOException {
        List<String[]> l = all("splash");
        StringBuilder x = xml();
        String[] s = l.isEmpty() ? null : l.get(0);
        String start = s == null ? "" : day(s[3]), end = s == null ? "" : day(s[4]);
        if (s == null || end.compareTo(day("0")) < 0) {
            x.append("<errcode val=\"1\" desc=\"Нет заставки\"/>\n</root>\n");
        } else {
            String id = r.p("id", s[1]);
            x.append("<errcode val=\"0\" desc=\"ok\"/>\n<ddnew val=\"").append(s[1].equals(id) ? 0 : 1).append("\"/>\n");
            x.append("<splash id=\"").append(esc(s[1])).append("\" url=\"").append(esc(r.base() + "/files/" + s[2]))
                    .append("\" daystart=\"").append(start).append("\" dayend=\"").append(end).append("\"/>\n</root>\n");
        }
        return send(r.ex, 200, XML, x.toString());
    }

    static String day(String d) {
        if (d.length() == 8) return d;
        return LocalDate.now().plusDays(num(d.replace("+", ""), 0)).format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    // ---- ring portal (store) ----
    // list by targetid; "version" equal to the catalogue's listver answers 1 (unchanged)
    static int list(Req r) throws IOException {
        String id = r.p("targetid", ""), ver = val("listver", "0");
        List<String[]> items = new ArrayList<>();
        for (String[] s : all("song")) if (s[LIST].equals(id)) items.add(s);
        if (ver.equals(r.p("version", ""))) return items(r, "1", "Список не изменился", id, ver, new ArrayList<>());
        if (items.isEmpty()) return items(r, "3", "Нет такого списка", id, ver, items);
        return items(r, "0", "ok", id, ver, items);
    }

    // keyword search over titles and singers
    static int search(Req r) throws IOException {
        String k = r.p("keyword", "").trim();
        List<String[]> items = new ArrayList<>();
        for (String[] s : all("song")) if (!k.isEmpty() && (has(s[TITLE], k) || has(s[SINGER], k))) items.add(s);
        return items(r, items.isEmpty() ? "2" : "0", items.isEmpty() ? "Ничего не найдено" : "ok", "search", val("listver", "0"), items);
    }

    static int items(Req r, String code, String desc, String id, String ver, List<String[]> items) throws IOException {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<list>\n");
        tag(x, "returncode", code);
        tag(x, "returndesc", desc);
        tag(x, "listid", id);
        tag(x, "version", ver);
        int n = 1;
        for (String[] s : items) {
            x.append("<item>");
            tag(x, "name", (n++) + "、" + s[TITLE] + " - " + s[SINGER]);
            tag(x, "id", s[ID]);
            tag(x, "ordertype", s[OTYPE]);
            tag(x, "url", "http://m.ringportal.example/EntCenter/Detail.aspx?ID=" + s[ID]);
            x.append("</item>\n");
        }
        return send(r.ex, 200, XML, x.append("</list>\n").toString());
    }

    // item detail (SongInfoParser, OrderResponseParser, RingDetailParser read it)
    static int detail(Req r) throws IOException {
        String[] s = song(r.p("id", ""));
        StringBuilder x = xml();
        if (s == null) {
            x.append("<returncode>1</returncode><returndesc>Нет такой песни</returndesc>\n</root>\n");
            return send(r.ex, 200, XML, x.toString());
        }
        tag(x, "returncode", "000000");
        tag(x, "returndesc", "ok");
        songTags(x, s);
        boolean rbt = r.p("mtype", "").equals("1") || s[LIST].equals("0");
        if (rbt) {
            tag(x, "validdata", LocalDate.now().plusMonths(1).toString());
            tag(x, "orderaddress", orderUrl(s));
        }
        x.append("</root>\n");
        return send(r.ex, 200, XML, x.toString());
    }

    // the tags shared by the detail and the '#' price answer
    static void songTags(StringBuilder x, String[] s) throws IOException {
        int t = num(s[OTYPE], 0);
        tag(x, "songname", s[TITLE]);
        tag(x, "singername", s[SINGER]);
        tag(x, "songformat", ext(s[FILE]));
        tag(x, "songsize", String.valueOf(Files.size(data.resolve(s[FILE]))));
        tag(x, "songlength", String.valueOf(num(s[SECS], 0) * 1000000L));   // microseconds, as the program's times
        tag(x, "price", s[PRICE]);
        tag(x, "ordertype", s[OTYPE]);
        tag(x, "serviceid", s[OTYPE]);
        tag(x, "remark", isPaid(s) ? "Стоимость: " + s[PRICE] : "Бесплатно");
        tag(x, "downloadaddress", t == 0 || t == 2 ? orderUrl(s) : downUrl(s));
        tag(x, "stat", isPaid(s) ? "1" : "0");
        tag(x, "fullscreen", "0");
        if (t == 1) {
            tag(x, "smsnumber", "1065" + s[ID]);
            tag(x, "smstext", "KG" + s[ID]);
            tag(x, "content", "KG" + s[ID]);
        }
        tag(x, "wappath", "http://tunebox.example/");
    }

    static String orderUrl(String[] s) {
        return "http://m.ringportal.example/EntCenter/Order.aspx?ID=" + s[ID] + "&packid=" + s[LIST];
    }

    static String downUrl(String[] s) {
        return "http://m.ringportal.example/EntCenter/Down.aspx?ID=" + s[ID] + "&packid=" + s[LIST] + "&file=" + s[ID] + "." + ext(s[FILE]);
    }

    // order: the billing stand-in; 000000 for free items, unpaid (900001) for paid ones
    static int order(Req r) throws IOException {
        String[] s = song(r.p("id", ""));
        StringBuilder x = xml();
        if (s == null) {
            tag(x, "returncode", "1");
            tag(x, "returndesc", "Нет такой песни");
        } else if (isPaid(s)) {
            tag(x, "returncode", "900001");
            tag(x, "returndesc", "Оплата не прошла");
        } else {
            tag(x, "returncode", "000000");
            tag(x, "returndesc", "ok");
            tag(x, "downloadaddress", downUrl(s));
            if (num(s[OTYPE], 0) == 2) tag(x, "orderaddress", "http://m.ringportal.example/EntCenter/Confirm.aspx?ID=" + s[ID]);
        }
        return send(r.ex, 200, XML, x.append("</root>\n").toString());
    }

    // '#' order page: a ringtone cut from the asked song (matched by "Singer - Title", title or file name)
    static int price(Req r) throws IOException {
        String asked = r.p("song", "").trim();
        String[] s = findSong(asked, "", asked);
        StringBuilder x = xml();
        if (s == null) {
            tag(x, "returncode", "1");
            tag(x, "returndesc", "Песня не найдена");
        } else {
            tag(x, "returncode", "0");
            tag(x, "returndesc", "ok");
            tag(x, "trackname", asked);
            tag(x, "header", s[SINGER] + ": " + r.p("start", "0") + "-" + r.p("end", s[SECS]) + " с");
            songTags(x, s);
            x.replace(x.indexOf("<songname>") + 10, x.indexOf("</songname>"), esc(s[TITLE] + " (рингтон)"));
            tag(x, "url", downUrl(s));
            tag(x, "packid", s[LIST]);
        }
        return send(r.ex, 200, XML, x.append("</root>\n").toString());
    }

    // screen 5 directory: "[category]" then "title:subtitle|url" lines
    static int links(Req r) throws IOException {
        StringBuilder t = new StringBuilder();
        String cat = null;
        for (String[] d : all("dir")) {
            if (!d[1].equals(cat)) t.append('[').append(cat = d[1]).append("]\n");
            t.append(d[2]).append(d[3].isEmpty() ? "" : ":" + d[3]).append('|').append(d[4]).append('\n');
        }
        return send(r.ex, 200, TEXT, t.toString());
    }

    // ---- lyrics and photos (player) ----
    static String[] findSong(String title, String singer, String name) throws IOException {
        for (String[] s : all("song")) {
            boolean t = !title.isEmpty() && (s[TITLE].equalsIgnoreCase(title) || (s[SINGER] + " - " + s[TITLE]).equalsIgnoreCase(title));
            boolean n = !name.isEmpty() && (has(name, s[TITLE]) || name.toLowerCase(Locale.ROOT).startsWith(s[ID] + "."));
            if ((t || n) && (singer.isEmpty() || s[SINGER].equalsIgnoreCase(singer))) return s;
        }
        return null;
    }

    static int lyricSearch(Req r) throws IOException {
        String[] s = findSong(r.p("title", "").trim(), r.p("singer", "").trim(), r.p("name", "").trim());
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<lyric>\n");
        String[] app = all("app").get(0);
        if (upd(r, num(app[1], 0)) == 2) x.append("<update url=\"").append(esc(app[2])).append("\" type=\"2\"/>\n");
        if (s == null || s[LYRIC].isEmpty()) {
            x.append("<errcode val=\"1\" desc=\"Текст не найден\"/>\n");
        } else {
            x.append("<errcode val=\"0\" desc=\"ok\"/>\n<file url=\"").append(esc(r.base() + "/krc/down.aspx?f="
                    + s[SINGER] + " - " + s[TITLE] + ".krc")).append("\"/>\n");
        }
        return send(r.ex, 200, XML, x.append("</lyric>\n").toString());
    }

    // lyric file: f=<Singer - Title>.<ext>, k=1 KRC, k=0 LRC
    static int lyricFile(Req r) throws IOException {
        String f = r.p("f", "");
        String[] s = findSong(f.lastIndexOf('.') > 0 ? f.substring(0, f.lastIndexOf('.')) : f, "", "");
        if (s == null || s[LYRIC].isEmpty()) return send(r.ex, 404, TEXT, "no lyrics " + f);
        return sendFile(r, data.resolve("lyrics/" + s[LYRIC] + (r.p("k", "0").equals("1") ? ".krc" : ".lrc")), null);
    }

    // singer photo scaled (cover-cropped) to the asked w x h
    static int photo(Req r) throws IOException {
        String singer = r.p("singer", "").trim();
        for (String[] s : all("song")) {
            if (!s[SINGER].equalsIgnoreCase(singer) || s[PHOTO].isEmpty()) continue;
            BufferedImage src = ImageIO.read(data.resolve(s[PHOTO]).toFile());
            int w = num(r.p("w", ""), src.getWidth()), h = num(r.p("h", ""), src.getHeight());
            double k = Math.max((double) w / src.getWidth(), (double) h / src.getHeight());
            int sw = (int) (w / k), sh = (int) (h / k), sx = (src.getWidth() - sw) / 2, sy = (src.getHeight() - sh) / 2;
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(src, 0, 0, w, h, sx, sy, sx + sw, sy + sh, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", out);
            r.ex.getResponseHeaders().set("Content-Type", "image/jpeg");
            r.ex.sendResponseHeaders(200, out.size());
            r.ex.getResponseBody().write(out.toByteArray());
            return 200;
        }
        return send(r.ex, 404, TEXT, "no photo for " + singer);
    }

    // a song's file by id; paid songs answer 402 (not paid)
    static int download(Req r) throws IOException {
        String[] s = song(r.p("id", ""));
        if (s == null) return send(r.ex, 404, TEXT, "no song " + r.p("id", ""));
        if (isPaid(s)) return send(r.ex, 402, TEXT, "not paid");
        return sendFile(r, data.resolve(s[FILE]), null);
    }

    // form answer: the catalogue songs whose title/singer contain q
    static int wmlSearch(Req r) throws IOException {
        String q = r.p("q", "").trim(), where = r.p("where", "all");
        StringBuilder w = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<wml>\n<card id=\"r\" title=\"Поиск\">\n<p>");
        w.append("Вы искали: ").append(esc(q)).append("<br/>\n");
        List<String[]> hits = new ArrayList<>();
        for (String[] s : all("song"))
            if (!q.isEmpty() && (has(s[SINGER], q) || (!where.equals("singer") && has(s[TITLE], q)))) hits.add(s);
        w.append("Найдено: ").append(hits.size()).append("<br/>\n");
        for (String[] s : hits) {
            String name = esc(s[TITLE] + " - " + s[SINGER]);
            if (isPaid(s)) w.append(name).append(" (").append(s[PRICE]).append(")<br/>\n");
            else w.append("<a href=\"http://tunebox.example/files/").append(s[FILE]).append("\">").append(name).append(" (mp3)</a><br/>\n");
        }
        w.append("<a href=\"http://tunebox.example/\">Tunebox</a>\n</p>\n</card>\n</wml>\n");
        return send(r.ex, 200, WML, w.toString());
    }

    // ---- files with Range ("bytes=N-" and the program's "byte=N-") ----
    static final Pattern RANGE = Pattern.compile("bytes?=(\\d+)-(\\d*)");

    static int file(Req r, String rel) throws IOException {
        return sendFile(r, data.resolve(rel), null);
    }

    static int sendFile(Req r, Path f, String type) throws IOException {
        f = f.normalize();
        if (!f.startsWith(data) || !Files.isRegularFile(f)) return send(r.ex, 404, TEXT, "no file " + r.rawPath);
        long len = Files.size(f), start = 0, end = len - 1;
        int code = 200;
        String range = r.ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches()) {
            start = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
            if (start > end) {
                r.ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                return send(r.ex, 416, TEXT, "");
            }
            code = 206;
            r.ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + len);
        }
        r.ex.getResponseHeaders().set("Content-Type", type != null ? type : typeOf(f.toString()));
        r.ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        byte[] b = new byte[(int) (end - start + 1)];
        try (RandomAccessFile raf = new RandomAccessFile(f.toFile(), "r")) {
            raf.seek(start);
            raf.readFully(b);
        }
        r.ex.sendResponseHeaders(code, b.length == 0 || r.method.equals("HEAD") ? -1 : b.length);
        if (b.length > 0 && !r.method.equals("HEAD")) {
            if (rate <= 0) r.ex.getResponseBody().write(b);
            else for (int o = 0, n = Math.max(1, rate / 10); o < b.length; o += n) { // a tenth of the rate every 100 ms
                r.ex.getResponseBody().write(b, o, Math.min(n, b.length - o));
                r.ex.getResponseBody().flush();
                try { Thread.sleep(100); } catch (InterruptedException e) { break; }
            }
        }
        return code;
    }

    static String typeOf(String f) {
        switch (ext(f)) {
            case "mp3": return "audio/mpeg";
            case "jpg": return "image/jpeg";
            case "png": return "image/png";
            case "wml": return WML;
            case "xml": return XML;
            case "lrc": case "txt": return TEXT;
            case "jad": return "text/vnd.sun.j2me.app-descriptor";
            default: return "application/octet-stream";
        }
    }

    // ---- helpers ----
    static int send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
        return code;
    }

    static StringBuilder xml() {
        return new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root>\n");
    }

    static void tag(StringBuilder x, String name, String v) {
        x.append('<').append(name).append('>').append(esc(v)).append("</").append(name).append(">\n");
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static boolean has(String s, String q) {
        return s.toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT));
    }

    static String ext(String f) {
        return f.substring(f.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    static int num(String s, int d) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return d;
        }
    }

    static String md5(String s) {
        try {
            StringBuilder h = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) h.append(String.format("%02x", b));
            return h.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
