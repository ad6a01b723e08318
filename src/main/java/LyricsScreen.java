import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Screen 2: the current song's lyrics in time with the music. Also the song-file helpers the
 * program calls statically: audio header and ID3 tag readers, tag saving, title and path parts.
 */
public final class LyricsScreen implements PopupMenuListener {

    private final PlaylistManager player;
    private final int width;
    private final int height;
    private int scrollY = -1;        // px, the top of the lyric rows

    public LyricsScreen(PlaylistManager player) {
        this.player = player;
        width = AppState.screenWidth;
        height = AppState.screenHeight;
    }

    public final void leave() {
        AppState.popupMenu.setOpen(false);
    }

    /** Each tick on screen 2: the rows glide so that the current line stays in the middle. */
    public final void update() {
        LyricEngine lyrics = AppState.lyricEngine;
        int target = targetScroll(lyrics);
        // A negative scrollY, as after a key release, or no target jumps straight to the target
        // instead of gliding.
        if (scrollY < 0 || target < 0) {
            scrollY = Math.max(0, target);
        } else if (scrollY != target) {
            // Moves a quarter of the remaining distance, at least 1 px: from 60 toward 100 it goes
            // 70, 77, 82 and so on.
            int step = Math.max(1, Math.abs(target - scrollY) / 4);
            scrollY += scrollY < target ? step : -step;
        }
    }

    // the scroll that puts the first row of the current line in the middle of the view
    private static int targetScroll(LyricEngine lyrics) {
        int[] rowLine = lyrics.rowLine;
        // -1 means there are no lyric rows, which update turns into scroll 0.
        if (!lyrics.hasLyrics() || rowLine == null) return -1;
        // Expects rowLine in ascending line order; the target row is the first whose line is not
        // below current.
        int row = 0;
        while (row < rowLine.length && rowLine[row] < lyrics.current) row++;
        return row * lyrics.rowPitch;
    }

    public final void drawBackground(Graphics g, boolean transitioning) {
        g.setClip(0, 0, width, height);
        // Anchor 20 is TOP|LEFT. The cover, then the wallpaper, is used only on page 0; otherwise
        // the corner logo.
        if (AppState.pageNumber == 0 && AppState.playerCanvas.getCover() != null) {
            g.drawImage(AppState.playerCanvas.getCover(), 0, 0, 20);
        } else if (AppState.pageNumber == 0 && Resources.wallpaper != null) {
            g.drawImage(Resources.wallpaper, 0, 0, 20);
        } else if (Resources.cornerLogo != null) {
            // Anchor 40 is BOTTOM|RIGHT, so the logo sits in the bottom-right corner.
            g.drawImage(Resources.cornerLogo, width, height, 40);
        }
        if (!transitioning && AppState.backgroundImage != null) {
            ImageLoader2.drawRegion(g, AppState.backgroundImage, Resources.barLayout[2], Resources.barLayout[3], AppState.barWidth, AppState.barHeight, 16, 20, Resources.barLayout[2], Resources.barLayout[3], Resources.barLayout[4], Resources.barLayout[5]);
        }
    }

    public final void drawContent(Graphics g, boolean transitioning) {
        LyricEngine lyrics = AppState.lyricEngine;
        int x = Resources.lyricParams[0], top = Resources.lyricParams[1];
        // The engine's view height wins when positive; otherwise the skin's value is used.
        int h = lyrics.viewHeight > 0 ? lyrics.viewHeight : Resources.lyricParams[2];
        Font font = FontHolder.font;
        g.setFont(font);
        g.setClip(x, top, width - 2 * x, h);
        String[] rows = lyrics.rows;
        int[] rowLine = lyrics.rowLine, rowStart = lyrics.rowStart;
        int cx = width >> 1;
        // rows and rowLine are indexed together, so any length mismatch falls back to the status
        // view.
        if (!lyrics.hasLyrics() || rowLine == null || rowStart == null || rowLine.length != rows.length) {
            // no lyrics: the song and what the lyrics engine is doing
            FileEntry song = player.getCurrentSong();
            int y = top + (h >> 1) - font.getHeight();
            g.setColor(Resources.lyricColors[1]);
            if (song != null) g.drawString(lyrics.title != null ? lyrics.title : song.getName(), cx, y, 17);
            g.setColor(Resources.lyricColors[0]);
            if (song != null && !lyrics.isLoaded()) g.drawString("Поиск текста...", cx, y + font.getHeight() + 4, 17);
            g.setClip(0, 0, width, height);
            return;
        }
        int pitch = lyrics.rowPitch, current = lyrics.current, sung = lyrics.sungChars();
        // Row i sits at base + i*pitch, so with scrollY = row*pitch that row is centred in the
        // view.
        int base = top + (h >> 1) - (pitch >> 1) - Math.max(0, scrollY);
        // Skips rows above the view, one fewer so a partly visible top row is still drawn.
        int first = Math.max(0, (top - base) / pitch - 1);
        for (int i = first; i < rows.length; i++) {
            int y = base + i * pitch;
            if (y > top + h) break;
            boolean now = rowLine[i] == current;
            // sung < 0 means there is no per-character timing, so the whole current line takes the
            // highlight colour.
            g.setColor(Resources.lyricColors[now && sung < 0 ? 1 : 0]);
            g.drawString(rows[i], cx, y, 17);
            // The row is drawn plainly, then again in the highlight colour clipped to the width of
            // its sung characters. sung counts characters of the line; rowStart is where this row
            // begins in it.
            if (now && sung > rowStart[i]) {
                // KRC: the sung part of the row in the current colour
                int rowW = font.stringWidth(rows[i]);
                int done = Math.min(rows[i].length(), sung - rowStart[i]);
                // The clip height is capped at the view bottom so the redraw cannot spill below
                // the lyric area.
                g.setClip(cx - (rowW >> 1), Math.max(top, y), font.substringWidth(rows[i], 0, done), Math.min(pitch, top + h - y));
                g.setColor(Resources.lyricColors[1]);
                g.drawString(rows[i], cx, y, 17);
                // Restores the lyric-area clip for the rows that follow.
                g.setClip(x, top, width - 2 * x, h);
            }
        }
        // Leaves a full-screen clip for whatever draws next.
        g.setClip(0, 0, width, height);
    }

    public final void handleKey(int key) {
        menuKey(key, this);
    }

    public final void handleKeyRelease() {
        // Makes the next update jump to the target instead of gliding.
        scrollY = -1;
    }

    public final void handleCallback(String command, PopupItem item) {
        menuCommand(command, item, player);
    }

    /** Keys of the popup menu on screens 2 and 3: left soft key opens it, then move, open, choose. */
    static void menuKey(int key, PopupMenuListener screen) {
        PopupMenu menu = AppState.popupMenu;
        if (!menu.isOpen()) {
            // With the menu closed, only key -6 does anything.
            if (key != -6) return;
            menu.setSource(screen);
            menu.setItems(AppState.skinPresetA, Resources.formMetrics[0]);
            KuGouPlayer.screen.repaintAll();
            AppState.orderDone = true;
            menu.setOpen(true);
        } else if (key == -1) {
            menu.up();
        } else if (key == -2) {
            menu.down();
        } else if (key == -5 || key == -6) {
            // Fire or the left soft key opens a submenu when there is one; otherwise only a leaf
            // item is confirmed.
            if (!menu.openSubmenu() && menu.current().isLeaf()) menu.confirm();
        } else if (key == -4 && menu.current().getChildCount() > 0) {
            menu.openSubmenu();
        } else if (key == -3) {
            menu.closeSubmenu();
        }
    }

    /** A command of the popup menu on screens 2 and 3: 7 looks for the current song's lyrics again. */
    static void menuCommand(String command, PopupItem item, PlaylistManager player) {
        if (command.equals("toggle mark")) {
            MenuActions.toggleMark(item);
        } else if (command.equals("into")) {
            FileEntry song = player.getCurrentSong();
            // Item 7 closes the menu itself, rereads the file's tags for an edited entry, then
            // starts the search.
            if (item.getId() == 7) {
                AppState.popupMenu.setOpen(false);
                if (song == null) return;
                readInfo(song);
                AppState.lyricEngine.show(song, player.getDuration(), AppState.maxItems, 1);
            } else {
                // Every other id goes to the shared actions, which also close the menu.
                MenuActions.execute(item.getId(), player);
            }
        }
    }

    // ---- song files: audio header, ID3 tags, tag saving ----

    private static final int[][] BITRATES = {
        {32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
        {32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
        {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
        {32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
        {8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
    /**
     * Indexed by the frame's 2-bit channel mode; the WAV reader uses only 0 and 3.
     */
    private static final String[] CHANNELS = {"Стерео", "Joint Stereo", "Два канала", "Моно"};
    /**
     * Capitals at 0..32, small letters at 33..65; text() indexes this with the trail byte of a
     * GB2312 pair.
     */
    private static final String CYRILLIC = "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯабвгдеёжзийклмнопрстуфхцчшщъыьэюя";

    /** Reads the audio header of the song's file: file size, bitrate, sample rate, channels, duration, VBR. */
    public static void readHeader(FileEntry e, int checkFrames, boolean withDuration) {
        // checkFrames 1: a frame header counts only when the next frame header matches it
        int[] size = new int[1];
        InputStream in = FileUtil.openInput(e.getPath(), size);
        if (in == null) return;
        try {
            e.setFileSize(size[0]);
            byte[] b = new byte[10];
            // With fewer than 10 bytes nothing is set beyond the file size.
            if (readFully(in, b, 0, 10) < 10) return;
            if ("wav".equals(lower(e.getExtension()))) {
                readWave(in, b, e, withDuration);
                return;
            }
            long start = 0;
            if (b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
                // The audio starts after the 10-byte header and the sync-safe tag size, plus 10
                // more when flag 0x10 announces a footer.
                start = 10 + syncSafe(b, 6) + ((b[5] & 0x10) != 0 ? 10 : 0);
                e.setId3v2Size(start);
                // The 10 header bytes are already read, hence start - 10.
                skipFully(in, start - 10);
            }
            byte[] buf = new byte[8192];
            int n;
            if (start == 0) {
                // Without a tag, the first 10 bytes may already hold a frame header, so they stay
                // at the front of the search buffer.
                System.arraycopy(b, 0, buf, 0, 10);
                n = 10 + readFully(in, buf, 10, buf.length - 10);
            } else {
                n = readFully(in, buf, 0, buf.length);
            }
            // Only the first 8 KB after the tag are searched; no header there leaves bitrate and
            // duration unset.
            for (int i = 0; i + 4 <= n; i++) {
                int h = int32(buf, i);
                int len = frameLength(h);
                if (len <= 0) continue;
                // The masked bits hold sync, version, layer and sample rate, which must match in
                // the next frame; bitrate and padding may differ. The check is skipped when the
                // next header lies beyond the buffer.
                if (checkFrames > 0 && i + len + 4 <= n && (int32(buf, i + len) & 0xFFFE0C00) != (h & 0xFFFE0C00)) continue;
                // size[0] - start - i is the audio length from this frame to the end of the file.
                parseFrame(e, h, buf, i, n, size[0] - start - i, withDuration);
                return;
            }
        } catch (Exception ex) {
        } finally {
            close(in);
        }
    }

    // length in bytes of the MPEG frame with header h, 0 when h is no frame header
    private static int frameLength(int h) {
        // Needs the 11 sync bits. ver 1, layer 0, bitrate index 0 or 15 and rate index 3 also give
        // 0.
        if ((h & 0xFFE00000) != 0xFFE00000) return 0;
        int ver = (h >> 19) & 3, layer = (h >> 17) & 3, br = (h >> 12) & 15, sr = (h >> 10) & 3;
        if (ver == 1 || layer == 0 || br == 0 || br == 15 || sr == 3) return 0;
        int kbps = bitrate(ver, layer, br), rate = sampleRate(ver, sr), pad = (h >> 9) & 1;
        // Layer 3 lengths are counted in 4-byte slots.
        if (layer == 3) return (12000 * kbps / rate + pad) * 4;
        // Example: ver 3, layer 1, 128 kbps, 44100 Hz, no padding gives 144000 * 128 / 44100 = 417
        // bytes.
        return (layer == 1 && ver != 3 ? 72000 : 144000) * kbps / rate + pad;
    }

    private static int bitrate(int ver, int layer, int br) {
        // ver 3 uses rows 0..2 by layer; other versions use row 3 for layer 3 and row 4 otherwise.
        // br 1..14 maps to columns 0..13.
        int row = ver == 3 ? 3 - layer : (layer == 3 ? 3 : 4);
        return BITRATES[row][br - 1];
    }

    private static int sampleRate(int ver, int sr) {
        int rate = sr == 0 ? 44100 : (sr == 1 ? 48000 : 32000);
        // ver 2 halves and ver 0 quarters the rate: index 0 gives 44100, 22050 or 11025.
        return ver == 3 ? rate : (ver == 2 ? rate / 2 : rate / 4);
    }

    private static void parseFrame(FileEntry e, int h, byte[] buf, int at, int n, long audioBytes, boolean withDuration) {
        int ver = (h >> 19) & 3, layer = (h >> 17) & 3, mode = (h >> 6) & 3;
        int kbps = bitrate(ver, layer, (h >> 12) & 15), rate = sampleRate(ver, (h >> 10) & 3);
        e.setBitrate(kbps);
        e.setSampleRate(rate);
        e.setChannelMode(CHANNELS[mode]);
        e.setCopyrighted((h & 8) != 0);
        e.setOriginal((h & 4) != 0);
        int samples = layer == 3 ? 384 : (layer == 1 && ver != 3 ? 576 : 1152);
        long frames = 0;
        // The Xing/Info tag follows the side information, whose size depends on the version and on
        // mono.
        int x = at + 4 + (ver == 3 ? (mode == 3 ? 17 : 32) : (mode == 3 ? 9 : 17));
        // 12 bytes are needed: the tag, the flags word and the frame count. Flag bit 1 says the
        // count is present; "Info" is not counted as VBR.
        if (x + 12 <= n && (tagIs(buf, x, "Xing") || tagIs(buf, x, "Info"))) {
            e.setVbr(tagIs(buf, x, "Xing"));
            if ((buf[x + 7] & 1) != 0) frames = int32(buf, x + 8) & 0xFFFFFFFFL;
        } else if (at + 36 + 18 <= n && tagIs(buf, at + 36, "VBRI")) {
            e.setVbr(true);
            frames = int32(buf, at + 36 + 14) & 0xFFFFFFFFL;
        } else {
            e.setVbr(false);
        }
        if (!withDuration) return;
        if (frames > 0) {
            // Durations are in microseconds: frames * samples * 1,000,000 / rate.
            e.setDuration(frames * samples * 1000000L / rate);
            // The VBR bitrate is the average: bytes * 8000 / microseconds gives kbps.
            if (e.isVbr() && e.getDuration() > 0) e.setBitrate((int) (audioBytes * 8000L / e.getDuration()));
        } else {
            // Without a frame count the bitrate is taken as constant, and a trailing ID3v1 tag is
            // excluded: 1,000,000 bytes at 128 kbps give 62,500,000 µs.
            if (e.hasId3v1()) audioBytes -= 128;
            e.setDuration(audioBytes * 8000L / kbps);
        }
    }

    private static void readWave(InputStream in, byte[] b, FileEntry e, boolean withDuration) throws IOException {
        if (!tagIs(b, 0, "RIFF")) return;
        // The 10 bytes already read hold "RIFF", the size and half the form type; 2 more reach the
        // first chunk.
        skipFully(in, 2);
        int byteRate = 0;
        byte[] c = new byte[8];
        while (readFully(in, c, 0, 8) == 8) {
            // Chunk sizes are little-endian, and bodies are padded to an even length, hence the
            // len & 1 in the skips.
            long len = le32(c, 4) & 0xFFFFFFFFL;
            if (tagIs(c, 0, "fmt ")) {
                byte[] f = new byte[16];
                readFully(in, f, 0, 16);
                // Byte 2 of the fmt body is the channel count: 1 is shown as mono, anything else
                // as stereo.
                e.setChannelMode(CHANNELS[f[2] == 1 ? 3 : 0]);
                e.setSampleRate(le32(f, 4));
                byteRate = le32(f, 8);
                // Example: 176400 bytes per second * 8 / 1000 gives 1411 kbps.
                e.setBitrate(byteRate * 8 / 1000);
                skipFully(in, len - 16 + (len & 1));
            } else if (tagIs(c, 0, "data")) {
                // Needs fmt before data; without a byte rate the duration stays unset.
                if (withDuration && byteRate > 0) e.setDuration(len * 1000000L / byteRate);
                return;
            } else {
                skipFully(in, len + (len & 1));
            }
        }
    }

    /** Reads the song's tags (ID3v2, then ID3v1 for what is still missing); with header also the audio header. */
    public static void readTags(FileEntry e, boolean header, boolean unused1, boolean tags, boolean unused2) {
        // The header pass opens the file separately, and the tags are read on a second stream.
        if (header) readHeader(e, 1, true);
        if (!tags) return;
        int[] size = new int[1];
        InputStream in = FileUtil.openInput(e.getPath(), size);
        if (in == null) return;
        try {
            e.setFileSize(size[0]);
            // pos counts the bytes consumed so the ID3v1 skip can be relative to them.
            long pos = 0;
            byte[] h = new byte[10];
            if (readFully(in, h, 0, 10) == 10) {
                pos = 10;
                // Only versions 2 to 4 are parsed; any other start gives an ID3v2 size of 0.
                if (h[0] == 'I' && h[1] == 'D' && h[2] == '3' && h[3] >= 2 && h[3] <= 4) {
                    int len = syncSafe(h, 6);
                    // Flag 0x40 announces an extended header, and 0x10 a footer that is counted in
                    // the stored size.
                    e.setId3v2Size(10 + len + ((h[5] & 0x10) != 0 ? 10 : 0));
                    pos += readId3v2(in, e, h[3], (h[5] & 0x40) != 0, len);
                } else {
                    e.setId3v2Size(0);
                }
            }
            // The last 128 bytes are read only if the stream has not already passed them.
            if (size[0] >= 128 && pos <= size[0] - 128) {
                skipFully(in, size[0] - 128 - pos);
                byte[] t = new byte[128];
                if (readFully(in, t, 0, 128) == 128 && tagIs(t, 0, "TAG")) {
                    e.setHasId3v1(true);
                    // ID3v1 fills only fields that ID3v2 left null. Offsets: title 3, singer 33,
                    // album 63, year 93, comment 97, genre 127.
                    if (e.getTitle() == null) e.setTitle(text(t, 3, 30));
                    if (e.getSinger() == null) e.setSinger(text(t, 33, 30));
                    if (e.getAlbum() == null) e.setAlbum(text(t, 63, 30));
                    if (e.getYear() == null) e.setYear(text(t, 93, 4));
                    // A zero at byte 125 with a non-zero byte 126 is a track number; the comment
                    // is then 28 bytes.
                    if (e.getComment() == null) e.setComment(text(t, 97, t[125] == 0 ? 28 : 30));
                    if (e.getTrack() == null && t[125] == 0 && t[126] != 0) e.setTrack(String.valueOf(t[126] & 0xFF));
                    int g = t[127] & 0xFF;
                    // A genre byte outside GenreList.genres leaves the genre unset.
                    if (e.getGenre() == null && g < GenreList.genres.length) e.setGenre(GenreList.genres[g]);
                } else {
                    e.setHasId3v1(false);
                }
            }
        } catch (Exception ex) {
        } finally {
            close(in);
        }
    }

    // reads the frames of an ID3v2 tag whose 10-byte header was read; returns the bytes consumed
    private static long readId3v2(InputStream in, FileEntry e, int ver, boolean extended, int len) throws IOException {
        byte[] h = new byte[10];
        long p = 0;
        // v3 counts the extended header size without its 4 size bytes and v4 with them, hence the
        // -4.
        if (extended && ver >= 3) {
            readFully(in, h, 0, 4);
            int x = ver == 4 ? syncSafe(h, 0) - 4 : int32(h, 0);
            skipFully(in, x);
            p = 4 + x;
        }
        // v2 frame headers are 6 bytes with 3-byte ids and 24-bit sizes. v3 and v4 use 10 bytes,
        // with v4 sizes sync-safe.
        int hdr = ver == 2 ? 6 : 10;
        while (p + hdr <= len) {
            if (readFully(in, h, 0, hdr) < hdr) break;
            p += hdr;
            // A zero byte starts the padding after the last frame.
            if (h[0] == 0) break;
            String id = new String(h, 0, ver == 2 ? 3 : 4);
            int size = ver == 2 ? ((h[3] & 0xFF) << 16 | (h[4] & 0xFF) << 8 | h[5] & 0xFF)
                    : (ver == 4 ? syncSafe(h, 4) : int32(h, 4));
            // Stops at a non-positive size or at a frame running past the tag.
            if (size <= 0 || p + size > len) break;
            p += size;
            // Only text frames and comments up to 4096 bytes are decoded; all others are skipped
            // whole.
            if (size > 4096 || (h[0] != 'T' && !id.startsWith("COM"))) {
                skipFully(in, size);
                continue;
            }
            byte[] f = new byte[size];
            readFully(in, f, 0, size);
            if (id.startsWith("COM")) {
                // Comment body: encoding byte, 3-byte language, a description ending in a null of
                // one byte (two for encodings 1 and 2), then the text.
                int step = f[0] == 1 || f[0] == 2 ? 2 : 1, q = 4;
                while (q + step <= size && (f[q] != 0 || f[q + step - 1] != 0)) q += step;
                if (q + step < size) e.setComment(frameText(f, q + step, size));
                continue;
            }
            // Text frames start with one encoding byte.
            String v = frameText(f, 1, size);
            if (id.equals("TIT2") || id.equals("TT2")) e.setTitle(v);
            else if (id.equals("TPE1") || id.equals("TP1")) e.setSinger(v);
            else if (id.equals("TALB") || id.equals("TAL")) e.setAlbum(v);
            else if (id.equals("TYER") || id.equals("TYE") || id.equals("TDRC")) e.setYear(v != null && v.length() > 4 ? v.substring(0, 4) : v);
            else if (id.equals("TRCK") || id.equals("TRK")) e.setTrack(v != null && v.indexOf('/') > 0 ? v.substring(0, v.indexOf('/')) : v);
            else if (id.equals("TCON") || id.equals("TCO")) e.setGenre(genreName(v));
        }
        return p;
    }

    // text of a frame body b (encoding byte b[0]) from 'from' to 'to'
    private static String frameText(byte[] b, int from, int to) {
        try {
            String s;
            // Encodings 1 and 2 are UTF-16 and 3 is UTF-8; any other goes through text(). A
            // byte-order mark overrides the default, which is little-endian for 1.
            switch (b[0]) {
                case 1:
                case 2:
                    StringBuffer sb = new StringBuffer();
                    boolean big = b[0] == 2;
                    if (from + 1 < to && (b[from] & 0xFF) == 0xFE && (b[from + 1] & 0xFF) == 0xFF) { big = true; from += 2; }
                    else if (from + 1 < to && (b[from] & 0xFF) == 0xFF && (b[from + 1] & 0xFF) == 0xFE) { big = false; from += 2; }
                    for (; from + 1 < to; from += 2) {
                        char c = (char) (big ? (b[from] & 0xFF) << 8 | b[from + 1] & 0xFF : (b[from + 1] & 0xFF) << 8 | b[from] & 0xFF);
                        if (c == 0) break;
                        sb.append(c);
                    }
                    s = sb.toString().trim();
                    return s.length() == 0 ? null : s;
                case 3:
                    int end = from;
                    while (end < to && b[end] != 0) end++;
                    s = new String(b, from, end - from, "UTF-8").trim();
                    return s.length() == 0 ? null : s;
                default:
                    return text(b, from, to - from);
            }
        } catch (Exception ex) {
            // Decoding failures yield null, as empty text does.
            return null;
        }
    }

    // "(13)", "13" or a name -> the genre name
    private static String genreName(String v) {
        if (v == null) return null;
        String n = v;
        if (n.startsWith("(") && n.indexOf(')') > 0) {
            String rest = n.substring(n.indexOf(')') + 1).trim();
            // "(13)Rock" gives "Rock", while "(13)" alone gives the number.
            n = rest.length() > 0 ? rest : n.substring(1, n.indexOf(')'));
        }
        try {
            int g = Integer.parseInt(n);
            // Numbers outside GenreList.genres give null; other text is returned as it is.
            return g >= 0 && g < GenreList.genres.length ? GenreList.genres[g] : null;
        } catch (NumberFormatException ex) {
            return n;
        }
    }

    /**
     * Decodes 8-bit tag text (ID3v1, ID3v2 encoding 0): ASCII, UTF-8, Cyrillic in GB2312 (what the
     * tag writers write through /gb2312.dat), otherwise windows-1251. Null when empty.
     */
    static String text(byte[] b, int off, int len) {
        // Stops at the first zero byte, the field end or the array end.
        int end = off;
        while (end < off + len && end < b.length && b[end] != 0) end++;
        boolean ascii = true, gb = true;
        for (int i = off; i < end; i++) {
            if (b[i] >= 0) continue;
            ascii = false;
            int t = i + 1 < end ? b[i + 1] & 0xFF : 0;
            // GB2312 is assumed only when every non-ASCII byte is lead 0xA7 with a trail in A1..C1
            // or D1..F1. Each pair is checked as one, hence the i++.
            if ((b[i] & 0xFF) != 0xA7 || !(t >= 0xA1 && t <= 0xC1 || t >= 0xD1 && t <= 0xF1)) gb = false;
            i++;
        }
        // Such pairs are never valid UTF-8, since 0xA7 cannot lead a sequence, so the UTF-8 try
        // cannot take them.
        if (!ascii && utf8(b, off, end)) {
            try {
                return trimmed(new String(b, off, end - off, "UTF-8"));
            } catch (Exception ex) {
            }
        }
        StringBuffer sb = new StringBuffer();
        // Otherwise windows-1251: C0..FF map to U+0410..U+044F, and A8 and B8 to Ё and ё. Other
        // high bytes pass through as Latin-1.
        for (int i = off; i < end; i++) {
            int c = b[i] & 0xFF;
            if (c < 0x80) sb.append((char) c);
            else if (gb) {
                int t = b[++i] & 0xFF;
                // Example: A7 A1 gives index 0, 'А'; A7 D1 gives index 33, 'а'.
                sb.append(CYRILLIC.charAt(t >= 0xD1 ? t - 0xD1 + 33 : t - 0xA1));
            } else if (c >= 0xC0) sb.append((char) (0x410 + c - 0xC0));
            else if (c == 0xA8) sb.append('Ё');
            else if (c == 0xB8) sb.append('ё');
            else sb.append((char) c);
        }
        return trimmed(sb.toString());
    }

    /**
     * Checks only lead and continuation byte patterns, up to 4-byte sequences; a cut-off sequence
     * fails.
     */
    private static boolean utf8(byte[] b, int i, int end) {
        while (i < end) {
            int c = b[i++] & 0xFF, more = c < 0x80 ? 0 : (c >> 5) == 6 ? 1 : (c >> 4) == 14 ? 2 : (c >> 3) == 30 ? 3 : -1;
            if (more < 0) return false;
            for (; more > 0; more--) if (i >= end || (b[i++] & 0xC0) != 0x80) return false;
        }
        return true;
    }

    private static String trimmed(String s) {
        s = s.trim();
        return s.length() == 0 ? null : s;
    }

    /** Makes sure the song's tags are read: a song whose tags were edited gets them again from its file. */
    public static void readInfo(FileEntry e) {
        // Entries without edits keep their tags untouched.
        if (e == null || !e.tagsEdited) return;
        // All fields are cleared first, because ID3v1 fills only null fields and ID3v2 only the
        // frames present, so edited values would otherwise survive.
        e.setTitle(null);
        e.setSinger(null);
        e.setAlbum(null);
        e.setYear(null);
        e.setGenre(null);
        e.setComment(null);
        e.setTrack(null);
        e.tagsEdited = false;
        readTags(e, false, false, true, false);
    }

    /**
     * Writes the entry's tags into its mp3 file: ID3v1 through Id3TagWriter, then (unless v1Only)
     * ID3v2.3 through Mp3TagWriter; refresh reads the file's new tag sizes back into the entry.
     */
    public static boolean saveEntry(FileEntry e, boolean v1Only, boolean refresh) {
        if (e == null || !"mp3".equals(lower(e.getExtension()))) return false;
        // ID3v2 is written only after ID3v1 succeeded, and the result reports both.
        boolean v1 = Id3TagWriter.writeTag(e, "gb2312"), ok = v1;
        if (ok && !v1Only) ok = new Mp3TagWriter().writeId3v2Tag(e, "UTF-16");
        if (refresh) {
            int[] size = new int[1];
            InputStream in = FileUtil.openInput(e.getPath(), size);
            try {
                byte[] h = new byte[10];
                if (in != null) {
                    e.setFileSize(size[0]);
                    // hasId3v1 is only ever set true here, never cleared.
                    if (v1) e.setHasId3v1(true);
                    e.setId3v2Size(readFully(in, h, 0, 10) == 10 && tagIs(h, 0, "ID3") ? 10 + syncSafe(h, 6) : 0);
                }
            } catch (IOException ex) {
            } finally {
                close(in);
            }
        }
        return ok;
    }

    /** {folder, file name} of the song for the details form; withExt adds the extension to the name. */
    public static String[] buildDetail(FileEntry e, boolean withExt) {
        // A missing entry or path gives two empty strings.
        if (e == null || e.getPath() == null) return new String[] {"", ""};
        String name = e.getName() == null ? ByteUtil.getFileTitle(e.getPath()) : e.getName();
        if (withExt && e.getExtension() != null && e.getExtension().length() > 0) name = name + "." + e.getExtension();
        return new String[] {ByteUtil.getParentPath(e.getPath()), name};
    }

    /**
     * {title, singer} of the song from its tags; with fromName what is missing is taken from the
     * file name "Singer - Title". Never null.
     */
    public static String[] splitTitle(FileEntry e, boolean fromName) {
        String title = e.getTitle(), singer = e.getSinger();
        if (fromName && (title == null || singer == null) && e.getName() != null) {
            String name = e.getName();
            // " - " is preferred and a bare '-' is the fallback: "Singer - Title" gives "Singer"
            // and "Title". A name starting with '-' becomes the whole title.
            int dash = name.indexOf(" - ");
            if (dash < 0) dash = name.indexOf('-');
            if (dash > 0) {
                if (singer == null) singer = name.substring(0, dash).trim();
                // Searching for '-' from dash finds the hyphen inside " - " as well as a bare one.
                if (title == null) title = name.substring(name.indexOf('-', dash) + 1).trim();
            } else if (title == null) {
                title = name.trim();
            }
        }
        return new String[] {title == null ? "" : title, singer == null ? "" : singer};
    }

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase();
    }

    private static boolean tagIs(byte[] b, int at, String id) {
        for (int i = 0; i < id.length(); i++) if (b[at + i] != id.charAt(i)) return false;
        return true;
    }

    private static int int32(byte[] b, int i) {
        return (b[i] & 0xFF) << 24 | (b[i + 1] & 0xFF) << 16 | (b[i + 2] & 0xFF) << 8 | b[i + 3] & 0xFF;
    }

    private static int le32(byte[] b, int i) {
        return (b[i + 3] & 0xFF) << 24 | (b[i + 2] & 0xFF) << 16 | (b[i + 1] & 0xFF) << 8 | b[i] & 0xFF;
    }

    /**
     * 7 bits per byte: 00 00 02 01 gives 257.
     */
    private static int syncSafe(byte[] b, int i) {
        return (b[i] & 0x7F) << 21 | (b[i + 1] & 0x7F) << 14 | (b[i + 2] & 0x7F) << 7 | b[i + 3] & 0x7F;
    }

    /**
     * Returns the count actually read, which is less than len at the end of the stream.
     */
    static int readFully(InputStream in, byte[] b, int off, int len) throws IOException {
        int total = 0;
        while (total < len) {
            int n = in.read(b, off + total, len - total);
            if (n <= 0) break;
            total += n;
        }
        return total;
    }

    /**
     * When skip makes no progress, one byte is read to tell a stalled skip from the end of the
     * stream.
     */
    private static void skipFully(InputStream in, long n) throws IOException {
        while (n > 0) {
            long s = in.skip(n);
            if (s <= 0) {
                if (in.read() < 0) return;
                s = 1;
            }
            n -= s;
        }
    }

    /**
     * Null streams and close failures are ignored.
     */
    static void close(InputStream in) {
        try {
            if (in != null) in.close();
        } catch (IOException ex) {
        }
    }
}
