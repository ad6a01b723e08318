import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.Vector;

/**
 * The online link directory of screen 5 (LinkDirectoryScreen's page cache): fetches it from the
 * server, keeps the reply as a file cache and splits it into categories and their items.
 * Reply (UTF-8 lines): "[category]" starts a category; "title:subtitle|url" is an item of the last category.
 */
public final class LinkDirectory {
    /**
     * fetch appends AppState.currentDir and "&ver=23200" to this URL.
     */
    static final String DIRECTORY_URL = "http://m.ringportal.example/EntCenter/Player/LinkList.aspx?imei=";
    private HttpClient loader;
    private String[] categories = new String[0];
    private String[][] names = new String[0][];
    private String[][] links = new String[0][];

    private static String cachePath() {
        return AppState.defaultRoot + AppState.serviceDir + "linklist.txt";
    }

    /** Reads the cached directory; false when there is none. */
    public final boolean load() {
        int[] size = new int[1];
        InputStream in = FileUtil.openInput(cachePath(), size);
        if (in == null) return false;
        try {
            // The buffer is sized from the file's length as read at open.
            byte[] data = new byte[size[0]];
            // read may return fewer bytes than asked, so the loop runs until the buffer is full or
            // read gives nothing. Zero bytes left at the end are removed by trim in parse.
            for (int n = 0, k; n < data.length && (k = in.read(data, n, data.length - n)) > 0; n += k) ;
            return parse(data);
        } catch (IOException e) {
            return false;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /** Fetches the directory (30 s time-out); on success it replaces the lists and the cache. */
    public final boolean fetch() {
        HttpClient client = new HttpClient();
        // The client is kept so that close can cancel it while request is running.
        loader = client;
        Timer timer = new Timer();
        timer.schedule(new DirectoryFetchTimeout(this), 30000L);
        client.request(DIRECTORY_URL + AppState.currentDir + "&ver=23200", AppState.accessPoint);
        // The timer is cancelled once request returns.
        timer.cancel();
        // The cache is written only for a reply that parses, so a bad reply keeps the old cache
        // and lists.
        if (!client.isSuccess() || !parse(client.getData())) return false;
        // Write failures are ignored, and the fetch still counts as a success.
        FileUtil.ensureDir(AppState.defaultRoot + AppState.serviceDir);
        FileUtil.writeFile(cachePath(), client.getData());
        return true;
    }

    /** Splits a directory reply; false (lists kept) when it holds no category. */
    final boolean parse(byte[] data) {
        String text;
        try {
            // A null reply also lands in this catch.
            text = new String(data, "UTF-8");
        } catch (Exception e) {
            return false;
        }
        Vector cats = new Vector(), itemNames = new Vector(), itemLinks = new Vector();
        Vector curNames = null, curLinks = null;
        int start = 0;
        while (start < text.length()) {
            // Lines split on '\n'; a '\r' is removed by trim.
            int end = text.indexOf('\n', start);
            if (end < 0) end = text.length();
            String line = text.substring(start, end).trim();
            start = end + 1;
            if (line.startsWith("[") && line.endsWith("]")) {
                cats.addElement(line.substring(1, line.length() - 1).trim());
                itemNames.addElement(curNames = new Vector());
                itemLinks.addElement(curLinks = new Vector());
            } else if (curNames != null && line.indexOf('|') > 0) {
                curNames.addElement(line.substring(0, line.indexOf('|')).trim());
                curLinks.addElement(line.substring(line.indexOf('|') + 1).trim());
            }
        }
        // A reply with no category keeps the current lists.
        if (cats.isEmpty()) return false;
        String[] c = new String[cats.size()];
        String[][] n = new String[c.length][], l = new String[c.length][];
        cats.copyInto(c);
        for (int i = 0; i < c.length; i++) {
            Vector v = (Vector) itemNames.elementAt(i);
            n[i] = new String[v.size()];
            v.copyInto(n[i]);
            v = (Vector) itemLinks.elementAt(i);
            l[i] = new String[v.size()];
            v.copyInto(l[i]);
        }
        // The lists are replaced only after the whole reply is parsed.
        names = n;
        links = l;
        categories = c;
        return true;
    }

    public final String[] getCategoryNames() {
        return categories;
    }

    /** The items ("title:subtitle") of category i, or null. */
    public final String[] getItemNames(int i) {
        // An index out of range gives null.
        return i >= 0 && i < names.length ? names[i] : null;
    }

    /** The links of category i's items, or null. */
    public final String[] getItemExtras(int i) {
        return i >= 0 && i < links.length ? links[i] : null;
    }

    /** Aborts a fetch in progress. */
    public final void close() {
        HttpClient client = loader;
        if (client != null) client.cancel();
    }

    public final void reset() {
        // This forgets the loader without cancelling it.
        loader = null;
    }

    static HttpClient getLoader(LinkDirectory directory) {
        return directory.loader;
    }
}
