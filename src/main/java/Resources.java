import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * The skin (images of the 240x320 layout in the jar folder AppState.statusText), the fonts,
 * the layout arrays and the language tables (lang/<language>.txt).
 * Layout arrays: unused slots are 0; see the comment of each.
 */
public final class Resources {
    // fonts[face * 9 + style * 3 + size]: faces system/monospace/proportional,
    // styles bold/italic/plain, sizes large/medium/small (26 = proportional plain small)
    public static Font[] fonts = new Font[27];
    /**
     * Filled once by the static block below, index for index with fonts.
     */
    public static int[] fontHeights = new int[27];

    static {
        int[] faces = {Font.FACE_SYSTEM, Font.FACE_MONOSPACE, Font.FACE_PROPORTIONAL};
        int[] styles = {Font.STYLE_BOLD, Font.STYLE_ITALIC, Font.STYLE_PLAIN};
        int[] sizes = {Font.SIZE_LARGE, Font.SIZE_MEDIUM, Font.SIZE_SMALL};
        for (int i = 0; i < 27; i++) {
            // Index i decodes as face i/9, style i/3%3 and size i%3. For example, 13 is monospace,
            // italic, medium.
            fonts[i] = Font.getFont(faces[i / 9], styles[i / 3 % 3], sizes[i % 3]);
            fontHeights[i] = fonts[i].getHeight();
        }
    }

    // bars and panels
    public static Background statusBar;      // top bar, drawn at 0,0
    public static Background topBar;         // bottom (soft key) bar, drawn at clipOrigin
    /**
     * Each "=" field here is only an alias. loadResources assigns it after its source, so it
     * follows a theme reload only through that reassignment.
     */
    public static Background commandBar;     // = topBar
    public static Background titleBar;       // = statusBar
    public static Background progressBar;    // dialog / progress panel, drawn at panelLayout[3],[4]
    public static Background background;     // dialog background (ScrollText) = progressBar
    public static Background overlay;        // = progressBar (settings dialog size)
    public static Background view;           // = progressBar (order alert slide height)
    public static Background panelImage;     // = progressBar (ringtone order panel)
    public static Background infoBox;        // centred info panel of the online lists
    public static Background popupFrame;     // playlist menu / folder browser popup
    public static Background volumeBg;
    public static Background loadingImage;   // translucent panel of the loading indicator
    public static Background listArea;       // list view (its width = slide distance)
    public static Background pageFrame;      // = listArea

    public static Image[] softKeys;          // soft key labels; softkeyIcons is the same array
    public static Image[] softkeyIcons;
    public static Image[] commandImages = new Image[12]; // dialog command buttons: none, labels are drawn as text
    public static Image[] bottomBars;        // titles of screens 2, 3, 4/5, 6
    public static Image[] animA;             // network activity icon sets
    public static Image[] animB;
    public static Image[] animC;
    public static Image[] volumeDots;        // 0 empty, 1 full
    public static Image[] volumeIcons;       // 0 plus, 1 plus pressed, 2 minus, 3 minus pressed
    public static Image[] spinnerFrames;     // one per colour theme
    public static Image[] optionNames;       // colour theme swatches for the theme chooser
    public static Image hintImage;
    public static Image iconOn;
    public static Image iconOff;
    public static Image wallpaper;           // list screens background
    public static Image cornerLogo;          // drawn at the bottom right when there is no wallpaper
    public static Image backIcon;            // icon of the ".." row
    public static Image coverA;              // default background of the player when no singer photo
    public static Image coverB;              // default singer photo
    public static Image cachedTop;
    public static Image cachedBottom;

    // online ringtone lists and download manager (load())
    public static Image listBackground;
    public static Image searchBanner;
    public static Image frameImage;
    public static Image frameFocusImage;
    public static Image headerImage;
    public static Image melodiesIcon;
    public static Image ringtonesIcon;
    public static Image searchFieldImage;
    public static Image highlightSkin;
    public static Image normalSkin;
    public static Image panelBackground;
    public static Image selectedTab;
    public static Image tab;
    public static Image completeIcon;
    public static Image busyIcon;
    public static Image idleIcon;

    // soft key images: x margin, y; softkeyMargins is the same array
    public static int[] softKeyPos = {5, 295};
    public static int[] softkeyMargins = softKeyPos;
    // dialog command labels: x margin, y
    public static int[] commandOrigin = {10, 297};
    // where topBar is drawn
    public static int[] clipOrigin = {0, 290};
    // clock: x, y (anchor bottom centre)
    public static int[] timePos = {120, 315};
    // dialogs: [0] font, [1] title colour, [2] text colour, [3],[4] x,y, [5],[6],[7] title x,y,anchor,
    // [8]-[11] text area x (from the dialog's x), y, w, h
    public static int[] layout = {26, 0xffffff, 0xffffff, 10, 85, 120, 92, 17, 20, 115, 200, 85};
    // progress panel: [0] font, [1] title colour, [2] text colour, [3],[4] x,y,
    // [5],[6],[7] title x,y,anchor, [8]-[11] text clip
    public static int[] errorLayout = {26, 0xffffff, 0xffffff, 10, 85, 120, 92, 17, 10, 85, 220, 150};
    // [0] dialog font; [3],[4] dialog x,y; [5],[6] title x,y (anchor bottom centre)
    public static int[] panelLayout = {26, 0, 0, 10, 85, 120, 108};
    /**
     * dialogLayout shares one array with panelLayout, as do listMetrics, pageLayout, topBarLayout
     * and menuTitles with their sources. Writing through either name changes both.
     */
    public static int[] dialogLayout = panelLayout;
    // info box: [3],[4] x,y; [5],[6] title x,y (anchor bottom centre)
    public static int[] infoLayout = {26, 0, 0, 20, 120, 120, 140};
    // font of dialogs
    public static int[] dialogTypes = {26};
    // list views: [5]-[8] x, y, w, h, [9] row height, [10] font; listMetrics and pageLayout are the same
    public static int[] listLayout = {0, 0, 0, 0, 0, 0, 58, 240, 232, 25, 26};
    public static int[] listMetrics = listLayout;
    public static int[] pageLayout = listLayout;
    // strip under the top bar kept from AppState.backgroundImage: [2]-[5] x, y, w, h
    public static int[] barLayout = {0, 0, 0, 30, 240, 28};
    /**
     * With the values above, the strip is 240x28 pixels at 0,30.
     */
    public static int[] topBarLayout = barLayout;
    // popups: [1] title colour, [4],[5] frame x,y, [6],[7],[8] title x,y,anchor,
    // [9]-[12] menu x,y,w,h, [13] folder browser width
    public static int[] popupLayout = {26, 0xffffff, 0, 0, 10, 60, 120, 66, 17, 20, 90, 200, 180, 220};
    // font of the popup menus (PopupMenu)
    public static int[] softkeyLayout = {26};
    public static int[] menuTitles = softkeyLayout;
    // popup main menu: [0] font, [3] width
    public static int[] formMetrics = {26, 0, 0, 150};
    // now-playing lines on screen 3: font, colour, clip x, y, w
    public static int[] scrollLayout = {26, 0xffffff, 10, 255, 220};
    // "n/N" label on screen 3: font, colour, right margin, y
    public static int[] nameLayout = {26, 0xffffff, 10, 34};
    // lyrics view: x, y, height
    public static int[] lyricParams = {0, 30, 260};
    // lyrics rows: normal, current
    public static int[] lyricColors = {0xB0B0B0, 0xFFFF00};
    /**
     * With volumeLayout below, ten dots 16 apart starting at x 40 put the last dot at x 184.
     */
    public static int[] volumeBgPos = {20, 240};
    // dots, step, empty x,y, full x,y, 0 horizontal / 1 vertical
    public static int[] volumeLayout = {10, 16, 40, 252, 40, 252, 0};
    // minus x,y, plus x,y
    public static int[] volumeIconPos = {22, 252, 202, 252};

    private static String skin() {
        // Skin images are looked up under the folder named by AppState.statusText.
        return AppState.statusText + "/";
    }

    private static Image[] images(String name, int count) {
        // images(name, n) loads name0 to name(n-1), for example softKey0 to softKey9.
        Image[] result = new Image[count];
        for (int i = 0; i < count; i++) {
            result[i] = ImageLoader2.load(skin() + name + i);
        }
        return result;
    }

    private static Background tile(String name) {
        return new Background(ImageLoader2.load(skin() + name));
    }

    // the skin of the main screens, in the current colour theme
    public static void loadResources() {
        // Set before any load so every image below comes in the chosen theme. appliedTheme records
        // which theme that is.
        ImageLoader2.setTheme(AppState.colorTheme);
        AppState.appliedTheme = AppState.colorTheme;
        statusBar = tile("statusBar");
        // Each alias is reassigned right after its source. On a reload it would otherwise keep the
        // previous theme's image.
        titleBar = statusBar;
        topBar = tile("topBar");
        commandBar = topBar;
        progressBar = tile("dialog");
        background = progressBar;
        overlay = progressBar;
        view = progressBar;
        panelImage = progressBar;
        infoBox = tile("infoBox");
        popupFrame = tile("popupFrame");
        volumeBg = tile("volumeBg");
        loadingImage = tile("loading");
        // This has no image, only the list view's size: 240x232 from listLayout[7] and [8].
        listArea = new Background(null);
        listArea.setImage(null, listLayout[7], listLayout[8]);
        pageFrame = listArea;
        softKeys = images("softKey", 10);
        softkeyIcons = softKeys;
        bottomBars = images("title", 4);
        animA = images("netA", 2);
        animB = images("netB", 2);
        animC = images("netC", 2);
        volumeDots = images("volumeDot", 2);
        volumeIcons = images("volumeIcon", 4);
        spinnerFrames = images("spinner", 8);
        hintImage = ImageLoader2.load(skin() + "hint");
        iconOn = ImageLoader2.load(skin() + "shuffleOn");
        iconOff = ImageLoader2.load(skin() + "shuffleOff");
        wallpaper = ImageLoader2.load(skin() + "wallpaper");
        cornerLogo = ImageLoader2.load(skin() + "logo");
        backIcon = ImageLoader2.load(skin() + "back");
        AppState.lockImage = ImageLoader2.load(skin() + "lock");
        AppState.lockFrameX = AppState.lockImage.getWidth();
        AppState.lockFrameY = AppState.lockImage.getHeight();
        // Cleared so setRefresh loads them again in the new theme, since it loads only covers that
        // are null.
        coverA = null;
        coverB = null;
        // coverB is loaded only when pageNumber is 0.
        setRefresh(AppState.pageNumber != 0);
    }

    // the online lists' and download manager's images
    public static void load() {
        listBackground = ImageLoader2.load(skin() + "listBg");
        searchBanner = ImageLoader2.load(skin() + "banner");
        frameImage = ImageLoader2.load(skin() + "frame");
        frameFocusImage = ImageLoader2.load(skin() + "frameFocus");
        headerImage = ImageLoader2.load(skin() + "header");
        melodiesIcon = ImageLoader2.load(skin() + "melodies");
        ringtonesIcon = ImageLoader2.load(skin() + "ringtones");
        searchFieldImage = ImageLoader2.load(skin() + "searchField");
        highlightSkin = ImageLoader2.load(skin() + "rowFocus");
        normalSkin = ImageLoader2.load(skin() + "row");
        panelBackground = ImageLoader2.load(skin() + "panel");
        selectedTab = ImageLoader2.load(skin() + "tabOn");
        tab = ImageLoader2.load(skin() + "tabOff");
        completeIcon = ImageLoader2.load(skin() + "complete");
        busyIcon = ImageLoader2.load(skin() + "busy");
        idleIcon = ImageLoader2.load(skin() + "idle");
    }

    // the skin again after a colour theme change
    public static void reloadTheme() {
        // loadResources runs first because it sets the theme that load() then uses.
        loadResources();
        load();
    }

    // colour swatches of the themes for the theme chooser
    public static void resetColors() {
        optionNames = new Image[ImageLoader2.scales.length];
        // One 12x12 buffer, refilled completely for each theme before its image is made.
        int[] px = new int[12 * 12];
        for (int t = 0; t < optionNames.length; t++) {
            float[] s = ImageLoader2.scales[t];
            // Theme 7 has a fixed colour. For the others, red is 200*s[0], green 200*s[2]/3 and
            // blue 200*s[1], so scales {1,1,1} give 0xC842C8. A product over 255 carries into the
            // next channel.
            int c = t == 7 ? 0x2850c8 : (int) (200 * s[0]) << 16 | (int) (200 * s[2] / 3) << 8 | (int) (200 * s[1]);
            for (int i = 0; i < px.length; i++) {
                // Alpha is opaque, and processAlpha is false in any case.
                px[i] = 0xff000000 | c;
            }
            optionNames[t] = Image.createRGBImage(px, 12, 12, false);
        }
    }

    // the default pictures shown instead of the singer photo; photoOff: photos are not shown at all
    public static void setRefresh(boolean photoOff) {
        if (coverA == null) {
            coverA = ImageLoader2.load(skin() + "coverA");
        }
        if (!photoOff && coverB == null) {
            coverB = ImageLoader2.load(skin() + "coverB");
        }
        AppState.hasAlarm = true;
    }

    // the parts of a text resource between separators; for '\r' or '\n' any line break separates
    public static String[] readLines(String path, char separator) {
        // A missing or unreadable resource gives an empty array.
        String text = readText(path);
        Vector lines = new Vector();
        if (text != null) {
            boolean lineMode = separator == '\r' || separator == '\n';
            int start = 0;
            int n = text.length();
            // Runs one position past the end with a virtual separator, so the last part is added.
            for (int i = 0; i <= n; i++) {
                char c = i < n ? text.charAt(i) : separator;
                if (c == separator || lineMode && (c == '\r' || c == '\n')) {
                    // An empty part after a final separator is dropped, but empty parts between
                    // separators are kept. "a\nb\n" gives {a, b}, "a\n\nb" gives {a, "", b}, and
                    // "" gives none.
                    if (i < n || start < n) {
                        lines.addElement(text.substring(start, i));
                    }
                    // CR LF counts as one break.
                    if (c == '\r' && i + 1 < n && text.charAt(i + 1) == '\n') {
                        i++;
                    }
                    start = i + 1;
                }
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static String readText(String path) {
        // A leading slash makes the name absolute, so the lookup does not depend on the class's
        // package.
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        InputStream in = Resources.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            byte[] buf = new byte[1024];
            byte[] data = new byte[0];
            int n;
            // The array grows by copying on each chunk, and reading stops at the end of the
            // stream.
            while ((n = in.read(buf)) > 0) {
                byte[] grown = new byte[data.length + n];
                System.arraycopy(data, 0, grown, 0, data.length);
                System.arraycopy(buf, 0, grown, data.length, n);
                data = grown;
            }
            in.close();
            String text = new String(data, "UTF-8");
            // A UTF-8 byte order mark decodes to U+FEFF, which trim() keeps. Removing it lets the
            // first section header start with '['.
            return text.length() > 0 && text.charAt(0) == '\ufeff' ? text.substring(1) : text;
        } catch (IOException e) {
            // A read error is treated like a missing resource.
            e.printStackTrace();
            return null;
        }
    }

    // empty language tables, sized for the indexes the program uses
    public static void setLanguage(String language) {
        // Tables start filled with "", so any index the language file doesn't set shows empty
        // text. The menuItems commands in columns 2 and 3 start as null.
        AppState.playlistNames = blank(66);
        AppState.historyNames = blank(27);
        AppState.menuItems = new String[29][];
        for (int i = 0; i < AppState.menuItems.length; i++) {
            AppState.menuItems[i] = new String[]{"", "", null, null};
        }
    }

    private static String[] blank(int size) {
        String[] table = new String[size];
        for (int i = 0; i < size; i++) {
            table[i] = "";
        }
        return table;
    }

    /**
     * Fills the language tables from lang/<language>.txt: sections "[name]"; in playlistNames,
     * historyNames and menuItems lines "index=text" (menuItems: title|text|left command|right command),
     * in the menu sections one item per line "id|label" ('>' before a submenu item). "\n" is a line break.
     */
    public static void loadLanguage(String language) {
        // setLanguage must run first, because index lines write into its arrays. An index past
        // their size throws.
        String[] lines = readLines("lang/" + language + ".txt", '\n');
        String section = "";
        Vector menu = null;
        // One extra pass with "[]" flushes the last menu section. Its section name "" matches
        // nothing in setMenu.
        for (int i = 0; i <= lines.length; i++) {
            String raw = i < lines.length ? lines[i] : "[]";
            String line = raw.trim();
            // Blank lines and lines starting with '#' are skipped.
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            if (line.charAt(0) == '[') {
                if (menu != null) {
                    String[] items = new String[menu.size()];
                    menu.copyInto(items);
                    setMenu(section, items);
                }
                // A header without ']' throws here.
                section = line.substring(1, line.indexOf(']'));
                // The three index sections store lines directly. Every other section collects its
                // lines as menu items.
                menu = section.equals("playlistNames") || section.equals("historyNames") || section.equals("menuItems") ? null : new Vector();
                continue;
            }
            if (menu != null) {
                menu.addElement(unescape(line));
                continue;
            }
            // Before any header, section is "" and menu is null, so index lines there go to
            // menuItems. The value is cut from the untrimmed line, keeping spaces after '='. A
            // line without '=' or with a non-numeric index throws.
            int eq = raw.indexOf('=');
            int index = Integer.parseInt(raw.substring(0, eq).trim());
            String value = unescape(raw.substring(eq + 1));
            if (section.equals("playlistNames")) {
                AppState.playlistNames[index] = value;
            } else if (section.equals("historyNames")) {
                AppState.historyNames[index] = value;
            } else {
                // The row is filled in place. "Title|Text||OK" gives {Title, Text, null, OK}.
                // Fields beyond the fourth are dropped, and missing ones become "" in columns 0
                // and 1 or null in columns 2 and 3.
                String[] row = AppState.menuItems[index];
                for (int col = 0; col < 4; col++) {
                    int bar = value.indexOf('|');
                    String part = bar < 0 ? value : value.substring(0, bar);
                    row[col] = col > 1 && part.length() == 0 ? null : part;
                    value = bar < 0 ? "" : value.substring(bar + 1);
                }
            }
        }
    }

    private static String unescape(String s) {
        int i;
        // Turns each two-character \n into a line break, and other backslashes stay.
        while ((i = s.indexOf("\\n")) >= 0) {
            s = s.substring(0, i) + "\n" + s.substring(i + 2);
        }
        return s;
    }

    private static void setMenu(String name, String[] items) {
        // Unknown section names are ignored, which drops their items.
        if (name.equals("defaultSoftkeys")) AppState.defaultSoftkeys = items;
        else if (name.equals("emptySongsSoftkeys")) AppState.emptySongsSoftkeys = items;
        else if (name.equals("songSoftkeys")) AppState.songSoftkeys = items;
        else if (name.equals("groupSongSoftkeys")) AppState.groupSongSoftkeys = items;
        else if (name.equals("playlistSoftkeys")) AppState.playlistSoftkeys = items;
        else if (name.equals("playlistSongSoftkeys")) AppState.playlistSongSoftkeys = items;
        else if (name.equals("ringtoneSoftkeys")) AppState.ringtoneSoftkeys = items;
        else if (name.equals("auditionSoftkeys")) AppState.auditionSoftkeys = items;
        else if (name.equals("skinPresetA")) AppState.skinPresetA = items;
        else if (name.equals("browserMenuItems")) AppState.browserMenuItems = items;
        else if (name.equals("itemMenuItems")) AppState.itemMenuItems = items;
        else if (name.equals("shortSeqFull")) AppState.shortSeqFull = items;
        else if (name.equals("shortSeqCompact")) AppState.shortSeqCompact = items;
        else if (name.equals("digitCodes")) AppState.digitCodes = items;
    }
}
