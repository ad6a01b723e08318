/*
 * Keeps five equaliser band levels in dB, each held within -12..12, plus an on/off flag, and draws
 * them as vertical sliders. Levels come from the preset table, from the custom bands in
 * SettingsStore through start, or from keys that move a selected-band cursor and raise or lower
 * that band. getEqualizer hands out a copy, so callers cannot change the bands through it. init
 * must set the drawing size before draw is called.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The equaliser: presets and the 5-band editor (settings page 5).
 * MMAPI has no equaliser control, so the bands are kept here and shown by the editor.
 */
public final class AudioPlayer {
    private static final String[] BANDS = {"60", "230", "910", "3.6k", "14k"};
    /**
     * Limit of every band in dB either way; draw also scales the slider by it, so +MAX sits at the
     * top of the track and -MAX at the bottom.
     */
    private static final int MAX = 12;
    // presets in dB, in the order of SettingsScreen.eqPresetNames
    private static final int[][] PRESETS = {
        {0, 0, 0, 0, 0}, {5, 3, -2, 4, 4}, {4, 2, -2, 2, 5}, {6, 0, 2, 4, 6},
        {-2, 3, 5, 3, -2}, {5, 3, -1, 3, 5}, {8, 5, 0, 0, 0}};

    private int width;
    private int height;
    private boolean enabled;
    private int[] bands = new int[5];
    private int band;

    public final void init(int width, int height) {
        this.width = width;
        this.height = height;
    }

    // takes the custom bands kept in the settings store
    public final void start() {
        int[] saved = SettingsStore.getCustomEq();
        if (saved != null) {
            setCustomEq(saved);
        }
    }

    public final void setEqEnabled(boolean on) {
        enabled = on;
    }

    public final void setEqPreset(int preset) {
        // An index outside the table leaves the bands as they were; preset values need no clamping
        // because none exceeds MAX.
        if (preset >= 0 && preset < PRESETS.length) {
            System.arraycopy(PRESETS[preset], 0, bands, 0, 5);
        }
    }

    public final void setCustomEq(int[] values) {
        // Copies at most five values: a shorter array changes only the first bands, and each value
        // is clamped, so 20 is stored as 12 and -15 as -12.
        for (int i = 0; i < 5 && i < values.length; i++) {
            bands[i] = Math.max(-MAX, Math.min(MAX, values[i]));
        }
    }




    public final int[] getEqualizer() {
        int[] copy = new int[5];
        System.arraycopy(bands, 0, copy, 0, 5);
        return copy;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    // left/right choose a band, up/down change it by 1 dB
    public final void handleKey(int keyCode) {
        if (keyCode == -3 || keyCode == 52) {
            // Adding 4 modulo 5 steps one band left with wrap-around: from band 0 the cursor goes
            // to band 4.
            band = (band + 4) % 5;
        } else if (keyCode == -4 || keyCode == 54) {
            band = (band + 1) % 5;
        } else if (keyCode == -1 || keyCode == 50) {
            bands[band] = Math.min(MAX, bands[band] + 1);
        } else if (keyCode == -2 || keyCode == 56) {
            bands[band] = Math.max(-MAX, bands[band] - 1);
        } else {
            return;
        }
        AppState.orderPending = true;
    }

    public final void draw(Graphics g) {
        Font font = Resources.fonts[26];
        int fh = font.getHeight();
        g.setFont(font);
        g.setClip(0, 0, width, height);
        g.setColor(0xffffff);
        g.drawString("\u042d\u043a\u0432\u0430\u043b\u0430\u0439\u0437\u0435\u0440", width / 2, 40, 17);
        int top = 40 + fh * 3;
        int bottom = height - 40 - fh * 2;
        int step = width / 5;
        int mid = (top + bottom) / 2;
        for (int i = 0; i < 5; i++) {
            int x = step * i + step / 2;
            g.setColor(0x4060a0);
            g.fillRect(x - 2, top, 4, bottom - top);
            g.drawLine(x - 8, mid, x + 8, mid);
            // Maps dB to pixels from the middle line, upward for positive values: with top 100 and
            // bottom 340, mid is 220 and a +6 band sits at 220 - 6 * 240 / 24 = 160.
            int y = mid - bands[i] * (bottom - top) / (2 * MAX);
            g.setColor(i == band ? 0x99ff33 : 0xffffff);
            g.fillRect(x - 10, y - 4, 20, 8);
            // Positive levels get an explicit plus sign; String.valueOf already supplies the
            // minus.
            String value = bands[i] > 0 ? "+" + bands[i] : String.valueOf(bands[i]);
            g.drawString(value, x, top - fh - 2, 17);
            g.drawString(BANDS[i], x, bottom + 4, 17);
        }
    }
}
