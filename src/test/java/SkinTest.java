import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Skin texts and settings records (SKIN helper draft; images are checked by the headless start). */
public class SkinTest {

    @BeforeClass
    public static void phone() throws Exception {
        Phone.start();
        // fonts need a device (Resources builds its font table when loaded)
        org.microemu.device.j2se.J2SEDevice device = new org.microemu.device.j2se.J2SEDevice();
        org.microemu.device.DeviceFactory.setDevice(device);
        device.init(new org.microemu.EmulatorContext() {
            public org.microemu.DisplayComponent getDisplayComponent() { return null; }
            public org.microemu.device.InputMethod getDeviceInputMethod() { return new org.microemu.device.j2se.J2SEInputMethod(); }
            public org.microemu.device.DeviceDisplay getDeviceDisplay() { return new org.microemu.device.j2se.J2SEDeviceDisplay(this); }
            public org.microemu.device.FontManager getDeviceFontManager() { return new org.microemu.device.j2se.J2SEFontManager(); }
            // Resources are found through the test's class loader. No display component is needed
            // because nothing is shown.
            public InputStream getResourceAsStream(String name) { return SkinTest.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        });
    }

    @Test
    public void startUpAndLibraryLinesAreRead() {
        assertTrue(Resources.readLines("lang/logo.txt", '\r').length >= 5);
        String[] roots = Resources.readLines("lang/list.txt", '\r');
        assertEquals(7, roots.length);
        assertEquals("Все песни", roots[0]);
        // list.txt holds no comma, so splitting on ',' leaves the whole text as one part.
        String[] parts = Resources.readLines("lang/list.txt", ',');
        assertEquals(1, parts.length);
    }

    @Test
    public void everyTextTheProgramUsesIsThere() {
        Resources.setLanguage("ru");
        Resources.loadLanguage("ru");
        int[] names = {0, 1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 14, 15, 16, 17, 18, 19, 20, 36, 37, 38, 39, 41, 42, 43,
                44, 45, 46, 49, 50, 51, 52, 53, 56, 57, 58, 59, 63, 64, 65};
        for (int i = 0; i < names.length; i++) assertTrue("playlistNames " + names[i], AppState.playlistNames[names[i]].length() > 0);
        int[] toasts = {8, 9, 10, 11, 12, 13, 14, 15, 16, 25, 26};
        for (int i = 0; i < toasts.length; i++) assertTrue("historyNames " + toasts[i], AppState.historyNames[toasts[i]].length() > 0);
        int[] dialogs = {0, 6, 7, 8, 9, 11, 12, 14, 16, 17, 18, 23, 24, 25, 27, 28};
        Hashtable texts = new Hashtable();
        for (int i = 0; i < dialogs.length; i++) {
            String[] row = AppState.menuItems[dialogs[i]];
            // Every dialog row needs non-empty text at 1 and a non-null entry at 2. Text must not
            // repeat across rows.
            assertTrue("dialog " + dialogs[i], row[1].length() > 0 && row[2] != null);
            assertFalse("dialog text twice " + dialogs[i], texts.containsKey(row[1]));
            texts.put(row[1], row);
        }
        assertEquals(null, AppState.menuItems[0][3]);
        assertEquals("Всего ", AppState.playlistNames[4]);
        String[][] menus = {AppState.defaultSoftkeys, AppState.emptySongsSoftkeys, AppState.songSoftkeys,
                AppState.groupSongSoftkeys, AppState.playlistSoftkeys, AppState.playlistSongSoftkeys, AppState.ringtoneSoftkeys,
                AppState.auditionSoftkeys, AppState.skinPresetA, AppState.browserMenuItems, AppState.itemMenuItems,
                AppState.shortSeqFull, AppState.shortSeqCompact, AppState.digitCodes};
        for (int m = 0; m < menus.length; m++) {
            assertNotNull("menu " + m, menus[m]);
            for (int i = 0; i < menus[m].length; i++) {
                String item = menus[m][i];
                // Items are written as one '>' per nesting level, then a number up to '|'. For
                // example, ">12|x" is level 1 with number 12. A malformed item makes parseInt
                // throw and fails the test.
                int level = 0;
                while (item.charAt(level) == '>') level++;
                Integer.parseInt(item.substring(level, item.indexOf('|')));
            }
        }
        assertEquals("73|Стандартно", AppState.digitCodes[0]);
    }

    @Test
    public void fontsFollowTheSettingsTable() {
        assertTrue(Resources.fonts[18].isBold());
        assertTrue(Resources.fonts[26].isPlain());
        assertEquals(Resources.fonts[26].getHeight(), Resources.fontHeights[26]);
        AppState.debug = true;
        AppState.mode = 3;
        SettingsScreen.applyFontSize();
        // With debug on and mode 3, applyFontSize must pick the bold font at 18.
        assertTrue(FontHolder.font == Resources.fonts[18]);
    }

    @Test
    public void autoConnectRecordIsRewritten() throws Exception {
        AutoLoader loader = new AutoLoader("automatic");
        loader.setEnabled(true);
        assertTrue(loader.exists());
        loader.setEnabled(false);
        // Opened without creating, so the store must already exist. Disabling rewrites record 1
        // rather than adding a second one.
        RecordStore rs = RecordStore.openRecordStore("automatic", false);
        assertEquals(1, rs.getNumRecords());
        assertFalse(new DataInputStream(new java.io.ByteArrayInputStream(rs.getRecord(1))).readBoolean());
        rs.closeRecordStore();
        // A missing store reports false.
        assertFalse(new RmsStore("no-such-store").exists());
    }

    @Test
    public void equaliserKeepsPresetsAndBands() {
        AudioPlayer eq = new AudioPlayer();
        eq.init(240, 320);
        eq.setEqPreset(6);
        assertEquals(8, eq.getEqualizer()[0]);
        // Band values are held to ±12: 20 becomes 12 and -20 becomes -12.
        eq.setCustomEq(new int[]{20, -20, 3, 0, 1});
        assertEquals(12, eq.getEqualizer()[0]);
        assertEquals(-12, eq.getEqualizer()[1]);
        // After these two keys band 1 rises one step, from -12 to -11.
        eq.handleKey(-4);
        eq.handleKey(-1);
        assertEquals(-11, eq.getEqualizer()[1]);
    }

    // a dialog text of more than fifty lines is laid out and painted; the status line takes the font and colour it is given
    @Test
    public void longDialogAndStatusLineArePaintedAsAsked() throws Exception {
        Phone.device();
        if (Resources.commandBar == null) Resources.commandBar = new Background(null);   // the skin's images come with the MIDlet
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(240, 320);
        javax.microedition.lcdui.Graphics g = screen.getGraphics();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 60; i++) text.append("Строка ").append(i).append('\n');
        // Sixty lines, more than fifty, then a scroll, so painting past the first screen is
        // covered.
        ScrollText dialog = new ScrollText("Информация", text.toString(), "Определять", null, 26);
        dialog.paint(g, 0, 0, 240, 320);
        dialog.scrollDown();
        dialog.paint(g, 0, 0, 240, 320);

        String status = "";
        while (Resources.fonts[26].stringWidth(status + "ш") <= 240) status += "ш";   // fits the small font, not the large
        g.setColor(0);
        g.fillRect(0, 0, 240, 30);
        Marquee line = new Marquee(0, 0, 240, 30);
        line.setText(status, Resources.fonts[24], 0xFF0000, 100);
        line.paint(g, 0, 0);
        int[] row = new int[240 * 30];
        screen.getRGB(row, 0, 240, 0, 0, 240, 30);
        // Stays 240 when no red pixel is found, which fails the check. Otherwise it is the
        // leftmost red column, expected near 80, a third of 240, within 8 pixels.
        int left = 240;
        for (int i = 0; i < row.length; i++) if ((row[i] & 0xFFFFFF) == 0xFF0000) left = Math.min(left, i % 240);
        assertEquals("scrolls in from a third of the line", 80, left, 8);
    }
}
