import java.io.InputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * The lyrics engine (AppState.lyricEngine): finds a song's lyrics on the card or through the lyric
 * service (LyricDownloadTask), reads LRC and KRC files into timed rows and follows the play position.
 */
public final class LyricEngine {

    Thread workerThread;
    Timer timeoutTimer;
    private final HttpClient loader = new HttpClient();
    /**
     * Static, so one shift applies to every engine instance.
     */
    private static int shift;              // ms added to the play position (setProgress, 0.1 s steps)

    private FileEntry song;                // the song whose lyrics are shown
    private boolean active;
    // display rows: text, the lyric line they belong to, the offset of their first char in that line
    String[] rows;
    int[] rowLine;
    int[] rowStart;
    long[] lineTime;                       // ms
    int[][] wordEnd;                       // KRC: per line pairs {char end, ms end} of its words
    int current = -1;                      // current lyric line
    long position;                         // ms
    int rowPitch = 20;
    int viewHeight;                        // px, the lyric view the rows were laid out for
    String title;                          // shown while there are no lyrics

    /** Starts following the position anew (after a seek, a restart or a new song). */
    public final void reset() {
        current = -1;
    }



    /** Off: the load under way and the lyrics are dropped; on: lyrics still held show again. */
    public final void setActive(boolean on) {
        active = on;
        if (!on) {
            // The seeking flag is cleared only if a search thread had been started.
            if (workerThread != null) AppState.seeking = false;
            // Dropping the reference makes a search still running discard its result in
            // openLyrics.
            workerThread = null;
            if (timeoutTimer != null) timeoutTimer.cancel();
            timeoutTimer = null;
            loader.cancel();
            rows = null;
            song = null;
        }
    }

    /** True when no lyric search is running. */
    public final boolean isLoaded() {
        // The field is read once because setActive may null it from another thread.
        Thread t = workerThread;
        return t == null || !t.isAlive();
    }

    /** True when the engine follows no song (stopped or switched off), so its notices are stale. */
    public final boolean isEmpty() {
        return !active || song == null;
    }

    public final boolean hasLyrics() {
        return active && rows != null;
    }

    /** Time shift of the lyrics against the music, in 0.1 s. */
    public static void setProgress(int tenths) {
        // 15 tenths gives 1500 ms.
        shift = tenths * 100;
    }

    /**
     * Shows the song's lyrics: mode 0 on a new song (auto), 1 on request, 2 fetch only (another song).
     * The card is looked at first (KuGou/lyrics/ then beside the song); else the lyric service is asked.
     */
    public final void show(FileEntry entry, long duration, int type, int mode) {
        if (entry == null) return;
        // Mode 2 keeps the song shown now and skips the card lookup.
        if (mode != 2) {
            setActive(false);
            song = entry;
            active = true;
            String[] t = LyricsScreen.splitTitle(entry, true);
            title = t[1].length() > 0 ? t[1] + " - " + t[0] : t[0];
            String path = findLocal(entry, type);
            if (path != null) {
                openLyrics(path, Resources.lyricParams[2], 20);
                return;
            }
        }
        // Songs without a path or streamed over http are never searched.
        if (entry.getPath() == null || entry.getPath().startsWith("http://")) return;
        if (AppState.resumeOnCall) AppState.searchQuery = "";
        // The thread name "lyrics" is what openLyrics uses to recognise superseded searches.
        workerThread = new Thread(new LyricDownloadTask(this, entry, type, mode, duration), "lyrics");
        workerThread.start();
    }




    // the lyric file of the song on the card, KRC before LRC as type asks (0 KRC, 1 LRC, 2 both)
    private static String findLocal(FileEntry entry, int type) {
        for (int k = 0; k < 2; k++) {
            // k 0 is KRC and k 1 is LRC. Type 1 skips KRC, type 0 skips LRC, and type 2 tries KRC
            // first. The copy in the lyrics folder wins over the one beside the song.
            if (k == 0 ? type == 1 : type == 0) continue;
            String beside = ByteUtil.changeExtension(entry.getPath(), k == 0 ? "krc" : "lrc");
            String kept = ByteUtil.resolvePath(beside, AppState.basePath + "KuGou/lyrics/");
            if (!AppState.showHelp) {
                beside = ByteUtil.adjustPath(beside, true);
                kept = ByteUtil.adjustPath(kept, true);
            }
            if (FileUtil.exists(kept)) return kept;
            if (FileUtil.exists(beside)) return beside;
        }
        return null;
    }

    /** Asks the lyric service for the song's lyric file; null when it can't be reached. */
    static LyricReply fetchList(LyricEngine owner, FileEntry entry) {
        String[] t = LyricsScreen.splitTitle(entry, true);
        String url = AppCore.buildLyricUrl(t[0], t[1], entry.getName(), ByteUtil.toMillis(entry.getDuration()));
        log(url);
        InputStream in = owner.loader.open(url, null, AppState.accessPoint);
        if (in == null) {
            log("no answer");
            return null;
        }
        LyricReply response = LyricReply.read(in);
        owner.loader.close();
        return response;
    }

    static void log(String s) {
        System.out.println("@Lyric - " + s);
    }

    static HttpClient getLoader(LyricEngine owner) {
        return owner.loader;
    }

    /** LRC text as it is kept on the card: UTF-8. */
    static byte[] encodeText(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (Exception e) {
            // Falls back to the platform encoding where UTF-8 is not supported.
            return text.getBytes();
        }
    }

    /** Reads the lyric file (.krc or .lrc) into rows for a view of the given height; pitch: least row distance. */
    final void openLyrics(String path, int height, int pitch) {
        Thread self = Thread.currentThread();
        // Calls from other threads always pass this check.
        if (self != workerThread && "lyrics".equals(self.getName())) return;   // a search for an earlier song
        int[] size = new int[1];
        InputStream in = FileUtil.openInput(path, size);
        if (in == null) return;
        byte[] data = new byte[size[0]];
        try {
            LyricsScreen.readFully(in, data, 0, data.length);
        } catch (Exception e) {
            return;
        } finally {
            LyricsScreen.close(in);
        }
        // Skips a UTF-8 byte order mark (EF BB BF).
        int off = data.length >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB && (data[2] & 0xFF) == 0xBF ? 3 : 0;
        String text = LyricsScreen.text(data, off, data.length - off);
        if (text == null) text = "";
        Vector lines = new Vector();
        Vector times = new Vector();
        int offset = parse(text, path.toLowerCase().endsWith(".krc"), lines, times);
        Font font = FontHolder.font;
        // Rows are at least the font height + 2 apart.
        rowPitch = Math.max(pitch, font.getHeight() + 2);
        viewHeight = height;
        layout(lines, times, offset, font, AppState.screenWidth - 2 * Resources.lyricParams[0] - 4);
        current = -1;
    }

    // reads LRC "[mm:ss.xx]text" or KRC "[start,dur]<off,dur,0>word..." lines; returns the [offset:] in ms
    private int parse(String text, boolean krc, Vector lines, Vector times) {
        int offset = 0;
        Vector words = new Vector();
        int p = 0;
        while (p < text.length()) {
            int nl = text.indexOf('\n', p);
            if (nl < 0) nl = text.length();
            String line = text.substring(p, nl).trim();
            p = nl + 1;
            Vector stamps = new Vector();
            // A line may carry several leading tags. Each time tag adds the same text at another
            // time.
            while (line.startsWith("[")) {
                int close = line.indexOf(']');
                if (close < 0) break;
                String tag = line.substring(1, close);
                line = line.substring(close + 1);
                int colon = tag.indexOf(':'), comma = tag.indexOf(',');
                if (krc && comma > 0) {
                    long s = number(tag.substring(0, comma));
                    if (s >= 0) stamps.addElement(new Long(s));
                } else if (colon > 0 && tag.substring(0, colon).toLowerCase().equals("offset")) {
                    // The [offset:] tag's value in ms is subtracted from every time in layout().
                    offset = (int) number(tag.substring(colon + 1).trim());
                } else if (colon > 0) {
                    long m = number(tag.substring(0, colon)), s = -1;
                    String rest = tag.substring(colon + 1);
                    int dot = rest.indexOf('.');
                    // The seconds fraction may follow a dot or a colon.
                    if (dot < 0) dot = rest.indexOf(':');
                    s = number(dot < 0 ? rest : rest.substring(0, dot));
                    if (m >= 0 && s >= 0) {
                        long ms = (m * 60 + s) * 1000;
                        if (dot >= 0) {
                            String f = rest.substring(dot + 1);
                            long frac = number(f);
                            // The fraction is scaled by its digit count. [01:02.5] gives 62500 ms
                            // and [01:02.34] gives 62340 ms.
                            if (frac > 0) ms += f.length() == 1 ? frac * 100 : f.length() == 2 ? frac * 10 : frac;
                        }
                        stamps.addElement(new Long(ms));
                    }
                }
            }
            // Lines without a valid time are dropped, including tags like [ar:...] whose minutes
            // don't parse.
            if (stamps.isEmpty()) continue;
            int[] w = null;
            if (krc) {
                // words "<off,dur,0>text": strip the marks, keep where each word ends (chars and ms)
                StringBuffer sb = new StringBuffer();
                Vector we = new Vector();
                int q = 0;
                while (q < line.length()) {
                    if (line.charAt(q) == '<' && line.indexOf('>', q) > 0) {
                        int gt = line.indexOf('>', q);
                        String mark = line.substring(q + 1, gt);
                        int c1 = mark.indexOf(','), c2 = mark.indexOf(',', c1 + 1);
                        if (c1 > 0) {
                            // Each new mark fixes the char end of the previous word at the current
                            // text length. "<0,300,0>Hel<300,200,0>lo" gives "Hello" and {3,300,
                            // 5,500}.
                            if (we.size() > 0) we.setElementAt(new Integer(sb.length()), we.size() - 2);
                            we.addElement(new Integer(sb.length()));
                            we.addElement(new Integer((int) (number(mark.substring(0, c1)) + number(c2 > 0 ? mark.substring(c1 + 1, c2) : mark.substring(c1 + 1)))));
                        }
                        q = gt + 1;
                    } else {
                        sb.append(line.charAt(q++));
                    }
                }
                if (we.size() > 0) we.setElementAt(new Integer(sb.length()), we.size() - 2);
                line = sb.toString();
                w = new int[we.size()];
                for (int i = 0; i < w.length; i++) w[i] = ((Integer) we.elementAt(i)).intValue();
            }
            for (int i = 0; i < stamps.size(); i++) {
                long t = ((Long) stamps.elementAt(i)).longValue();
                int at = times.size();
                while (at > 0 && ((Long) times.elementAt(at - 1)).longValue() > t) at--;
                times.insertElementAt(new Long(t), at);
                lines.insertElementAt(line, at);
                words.insertElementAt(w == null ? new int[0] : w, at);
            }
        }
        // wordEnd is indexed like lineTime.
        int[][] ww = new int[words.size()][];
        words.copyInto(ww);
        wordEnd = ww;
        return offset;
    }

    private static long number(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    // wraps the lines into rows no wider than width
    private void layout(Vector lines, Vector times, int offset, Font font, int width) {
        Vector r = new Vector(), rl = new Vector(), rs = new Vector();
        long[] lt = new long[lines.size()];
        for (int i = 0; i < lt.length; i++) {
            lt[i] = ((Long) times.elementAt(i)).longValue() - offset;
            String line = (String) lines.elementAt(i);
            int start = 0;
            // do-while, so an empty line still yields one empty row.
            do {
                int end = start, space = -1;
                while (end < line.length() && font.substringWidth(line, start, end - start + 1) <= width) {
                    if (line.charAt(end) == ' ') space = end;
                    end++;
                }
                // If the line does not fit, the row breaks after its last space.
                if (end < line.length() && space > start) end = space + 1;
                // At least one char per row, so a char wider than the view still advances.
                if (end == start && end < line.length()) end++;
                r.addElement(line.substring(start, end).trim());
                rl.addElement(new Integer(i));
                // rowStart counts chars in the untrimmed line.
                rs.addElement(new Integer(start));
                start = end;
            } while (start < line.length());
        }
        String[] rows = new String[r.size()];
        int[] rowLine = new int[rows.length], rowStart = new int[rows.length];
        r.copyInto(rows);
        for (int i = 0; i < rows.length; i++) {
            rowLine[i] = ((Integer) rl.elementAt(i)).intValue();
            rowStart[i] = ((Integer) rs.elementAt(i)).intValue();
        }
        this.lineTime = lt;
        this.rowLine = rowLine;
        this.rowStart = rowStart;
        // With no rows, hasLyrics() is false.
        this.rows = rows.length == 0 ? null : rows;
    }

    /** Follows the play position (microseconds): the current line is the last one started. */
    public final void updatePosition(long micros) {
        long[] t = lineTime;
        if (!active || rows == null || t == null) return;
        // 62,340,000 µs with no shift gives 62340 ms.
        position = micros / 1000 + shift;
        int c = current;
        // Searches forward from the current line, and starts over only when the position went back
        // before it. current stays -1 before the first line.
        if (c < 0 || c >= t.length || t[c] > position) c = -1;
        while (c + 1 < t.length && t[c + 1] <= position) c++;
        current = c;
    }

    /** KRC: how many chars of the current line are sung; -1 for the whole line (LRC). */
    final int sungChars() {
        int c = current;
        int[][] w = wordEnd;
        // LRC lines have no word ends, so the whole line counts.
        if (c < 0 || w == null || c >= w.length || w[c].length == 0) return -1;
        long into = position - lineTime[c];
        int done = 0;
        for (int i = 0; i < w[c].length; i += 2) {
            if (w[c][i + 1] <= into) {
                done = w[c][i];
            } else {
                int from = i == 0 ? 0 : w[c][i - 2];
                long wordStart = i == 0 ? 0 : w[c][i - 1];
                long span = w[c][i + 1] - wordStart;
                // Interpolates within the word being sung. With {3,300, 5,500} at 400 ms into the
                // line, the result is 3 + 2·100/200 = 4 chars.
                if (span > 0 && into > wordStart) done = from + (int) ((w[c][i] - from) * (into - wordStart) / span);
                break;
            }
        }
        return done;
    }
}
