/*
 * Runs the player's multi-page settings screen. open() copies the current values out of AppState
 * into fields, loads and tints the theme images, and shows page 1, a main menu that leads to
 * sub-pages 2 to 7; drawBackground and drawContent then paint whatever page and overlay is active.
 * Key presses arrive through handleKey and handleKeyRelease. update applies each new press once
 * through pressKey and then replays a held key on every later tick. In pressKey the reset dialog,
 * the sleep and alarm time editors, the choice editor, the text-style picker, the popup menu and
 * the custom equalizer editor are checked in that order, and the first active one takes the key.
 * Confirmed changes go straight to AppState, the host, the audio player or a record store, and
 * commitSettings frees the images and restores the player view when the screen is left.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements PopupMenuListener so that buildItems can register it with AppState.popupMenu;
 * handleCallback then receives the popup's commands, and some of them re-enter pressKey.
 */
public final class SettingsScreen implements PopupMenuListener {
    /**
     * Index 0 holds the off icon and index 1 the on icon, picked by a toggle row's checked flag
     * when it is drawn.
     */
    private Image[] toggleImages;
    /**
     * Index 0 is the marker drawn above the choice editor's list and index 1 the marker drawn
     * below it, each shown only when its condition in drawContent holds.
     */
    private Image[] pointerImages;

    /**
     * Screen id received by open and passed back to KuGouPlayer.screen.setScreen when the user
     * leaves from the main menu or through popup command 56.
     */
    private int menuId;
    private Background panelBg;
    /**
     * Reset-confirmation dialog created by popup command 72. While showDialog is set, pressKey
     * sends every key to the reset branch and drawContent paints the dialog above everything else.
     */
    private ScrollText dialog;
    public boolean showDialog;
    /**
     * Set while the sleep-timer editor is open. It shares timeDigits, digitIndex and digitBounds
     * with the alarm editor, and the two are never opened by the same row.
     */
    public boolean timeEditing;
    /**
     * The four digits of an HH:MM value, in the order hour tens, hour ones, minute tens, minute
     * ones. The step keys and inputDigit keep each digit inside its own limit, so the value never
     * passes 23:59.
     */
    private int[] timeDigits;
    /**
     * For each digit cell, its x, y, width and height, used to paint both time editors.
     * openAlarmTime and openAlarmEdit fill it for downloadCount 1 or 2 only; any other layout
     * leaves zeros.
     */
    private int[][] digitBounds = new int[4][4];
    /**
     * Which of the four digits the editor is changing, kept between 0 and 3 by the left and right
     * keys.
     */
    private int digitIndex;
    public boolean alarmEditing;

    /**
     * Playlist owner that supplies the current song and its duration, and that receives the play
     * mode chosen on page 2.
     */
    private PlaylistManager host;
    private int screenWidth;
    private int screenHeight;

    /**
     * Page on screen: 1 is the main menu and 2 to 7 are the sub-pages. commitSettings sets it to
     * -1, so the next setPage(1) can never see an unchanged page and skip the rebuild.
     */
    private int currentPage;
    private static String[] mainMenuItems = null;
    /**
     * Main-menu row that gets the cursor when page 1 is rebuilt. Backing out of a sub-page sets
     * it, so the cursor returns to the entry that opened that page.
     */
    private int pendingPage;

    private static String[] playModeNames = {"\u0421\u043b\u0443\u0447\u0430\u0439\u043d\u044b\u0439 \u0440\u0435\u0436\u0438\u043c", "\u041f\u043e\u0432\u0442\u043e\u0440"};
    /**
     * Options for loopIndex. The pair (shuffle, loopIndex) becomes one host play mode in
     * applyNetwork, and open reverses that mapping.
     */
    private static String[] loopNames = {"\u041f\u043e\u043b\u043d\u044b\u0439 \u043a\u0440\u0443\u0433", "\u041e\u0434\u0438\u043d \u0446\u0438\u043a\u043b", "\u0421\u0442\u0430\u043d\u0434\u0430\u0440\u0442\u043d\u043e"};
    private boolean shuffle;
    private int loopIndex;

    /**
     * Mirrors AppState.needsSave and is the only row on page 3.
     */
    private boolean autoLoad;

    /**
     * Labels of the page 4 rows: a choice over apnNames at index 0, a toggle at index 1 and the
     * data-path choice at index 3. Index 2 is a separate toggle with its own literal label.
     */
    private static String[] connectNames = {"\u0422\u043e\u0447\u043a\u0430 \u0434\u043e\u0441\u0442\u0443\u043f\u0430", "\u041c\u0443\u0437\u044b\u043a\u0430 \u0438 \u0444\u043e\u0442\u043e", "\u0421\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0435 \u0442\u0435\u043a\u0441\u0442\u043e\u0432"};
    private static String[] apnNames = {"CMWAP", "CMNET"};
    /**
     * Display list for the data-path choice. open rebuilds it from ByteUtil.getDataPaths and
     * appends "kugou" to each entry. selectDataPath reads AppState.rootPaths at the same index, so
     * the two lists must stay in the same order.
     */
    private static String[] dataPaths;
    /**
     * Index into apnNames, mirrored to AppState.accessPoint when the choice is confirmed.
     */
    private int networkIndex;
    private boolean dataEnabled;
    /**
     * Index of the active data root; it only changes when selectDataPath accepts the root.
     */
    private int pathIndex;

    /**
     * Options for page 5. In applyEqualizer, index 0 turns the equalizer off, 1 to 6 enable the
     * preset with the same number, and 7 enables custom values and opens the audio player's
     * editor.
     */
    private static String[] eqPresetNames = {"\u0421\u0442\u0430\u043d\u0434\u0430\u0440\u0442\u043d\u043e", "\u041a\u043b\u0430\u0441\u0441\u0438\u043a\u0430", "\u0414\u0436\u0430\u0437", "\u041c\u0435\u0442\u0430\u043b\u043b", "\u041f\u043e\u043f", "\u0420\u043e\u043a", "\u0411\u0430\u0441", "\u041d\u0430\u0441\u0442\u0440\u043e\u0438\u0442\u044c"};
    private int eqIndex;
    /**
     * True while the audio player's custom equalizer editor fills the screen. drawBackground,
     * drawContent, update and pressKey all hand over to AppState.audioPlayer in this state.
     */
    private boolean inImagePicker;
    /**
     * Custom equalizer values. They are loaded from SettingsStore on first use, replaced by the
     * audio player's values when its editor closes, and saved back through
     * SettingsStore.setCustomEq when the main menu is left.
     */
    private int[] savedSelection;

    /**
     * Labels of the eight page 6 rows. pressKey's row checks depend on this order: 0 colorIndex, 1
     * displayIndex, 2 delayIndex, 3 isOnline, 4 lyricModeIndex, 5 AppState.dirty, 6 the text-style
     * picker, 7 the inverted showFullText.
     */
    private static String[] displayItemNames = {"\u0418\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u0435 \u0446\u0432\u0435\u0442\u0430", "\u041f\u043e\u0434\u0441\u0432\u0435\u0442\u043a\u0430 \u043f\u043b\u0435\u0435\u0440\u0430", "\u0412\u0440\u0435\u043c\u044f \u043f\u043e\u0434\u0441\u0432\u0435\u0442\u043a\u0438", "\u041e\u0442\u043e\u0431\u0440\u0430\u0436\u0435\u043d\u0438\u0435 \u0444\u043e\u0442\u043e", "\u0420\u0435\u0436\u0438\u043c \u0442\u0435\u043a\u0441\u0442\u0430", "\u0412\u0438\u0437\u0443\u0430\u043b\u0438\u0437\u0430\u0446\u0438\u044f", "\u0412\u0438\u0434 \u0442\u0435\u043a\u0441\u0442\u0430", "\u041f\u0430\u043d\u0435\u043b\u044c \u0443\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u044f"};
    private static String[] colorNames = {"\u0413\u043e\u043b\u0443\u0431\u043e\u0439", "\u0421\u0435\u0440\u044b\u0439", "\u0421\u0438\u0440\u0435\u043d\u0435\u0432\u044b\u0439", "\u0417\u0435\u043b\u0435\u043d\u044b\u0439", "\u041e\u0440\u0430\u043d\u0436\u0435\u0432\u044b\u0439", "\u041a\u0440\u0430\u0441\u043d\u044b\u0439", "\u0420\u043e\u0437\u043e\u0432\u044b\u0439", "\u0421\u0438\u043d\u0438\u0439"};
    /**
     * Indexes 0 to 3 are stored as 5000, 10000, 20000 and 30000 in AppState.cursorY, and index 4
     * is stored as 0 (see saveDisplaySettings).
     */
    private static String[] delayNames = {"5\u0441\u0435\u043a", "10\u0441\u0435\u043a", "20\u0441\u0435\u043a", "30\u0441\u0435\u043a", "\u0421\u0442\u0430\u043d\u0434\u0430\u0440\u0442\u043d\u043e"};
    private static String[] lyricViewNames = {"\u0418\u043d\u0442\u0435\u0440\u0444\u0435\u0439\u0441 \u0442\u0435\u043a\u0441\u0442\u0430", "\u0412\u0435\u0441\u044c \u0438\u043d\u0442\u0435\u0440\u0444\u0435\u0439\u0441", "\u0421\u0442\u0430\u043d\u0434\u0430\u0440\u0442\u043d\u043e"};
    private static String[] lyricModeNames = {"\u0410\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0438", "\u0427\u0438\u0442\u0430\u0442\u044c KRC", "\u0427\u0438\u0442\u0430\u0442\u044c LRC"};
    /**
     * The three sizes match AppState.mode 1, 2 and 3. boldNames holds the single checkbox label of
     * the picker, whose state is AppState.debug.
     */
    private static String[] sizeNames = {"\u041c\u0430\u043b\u044b\u0439", "\u0421\u0440\u0435\u0434\u043d\u0438\u0439", "\u0411\u043e\u043b\u044c\u0448\u043e\u0439"};
    private static String[] boldNames = {"\u041f\u043e\u043b\u0443\u0436\u0438\u0440\u043d\u044b\u0439"};

    /**
     * Mirrors AppState.colorTheme. Theme 7 leaves the background images untinted in scaleImages.
     */
    private int colorIndex;

    /**
     * Mirrors AppState.cursorX. The value 1 forces the delay to its last option, and that row is
     * then greyed out and skipped by the cursor.
     */
    private int displayIndex;

    private int delayIndex;

    /**
     * Chooses where commitSettings returns: true means AppState.pageNumber 0 with the player
     * canvas prepared, false means page number 2 with the canvas active.
     */
    private boolean isOnline;

    /**
     * Index into lyricModeNames. It is stored in AppState.maxItems through a rotated mapping (see
     * saveLyricMode).
     */
    private int lyricModeIndex;

    /**
     * Kept in AppState.showTitles. Row 7 of page 6 shows and toggles its inverse.
     */
    private boolean showFullText;
    /**
     * Sleep-timer state, mirrored in AppState.sleepTimerSet and AppState.selectionFlags[16].
     */
    private boolean alarmOn;
    private SettingsItem touchHandler;
    /**
     * SettingsItem rows of the current page, refilled by buildItems. cursor, scrollTop and every
     * row check in pressKey index into it.
     */
    private Vector items;

    private int cursor;
    /**
     * Index of the first row drawn. Rows above it are skipped; rows below the screen are still
     * drawn but fall outside the clip.
     */
    private int scrollTop;

    /**
     * Single-choice list used by type 2 rows. loadImages creates it and releaseImages sets it to
     * null, so it exists only while the screen is open.
     */
    private Menu editor;
    public boolean textEditing;
    public boolean pickerOpen;
    /**
     * Picker row, counted over the flag rows first and then the option rows. With one flag and
     * three sizes it runs from 0 to 3.
     */
    private int pickerCursor;
    /**
     * Pixel height of each picker row. The highlight box and the row step both use it.
     */
    private int rowHeight;

    /**
     * Key tracking. handleKey puts a press in queuedKey, which update runs once, and in
     * pendingKey, whose hold time update counts. A press held past AppState.codeB ticks moves to
     * heldKey and repeats. lastKey marks a short release that update swallows for one tick.
     * prevKey keeps the held key for one tick after release.
     */
    private int pendingKey;
    private int queuedKey;
    private int lastKey;
    private int heldKey;
    private int prevKey;
    private int heldTicks;

    /**
     * Title picture of the current page, loaded by setPage from the theme folder.
     */
    private Image titleImage;
    /**
     * Tiled backgrounds loaded from the folder in AppState.statusText and tinted by scaleImages.
     * listBg frames a type 0 row, selectBg a two-half row of the other types, selectBgBlack the
     * value strip of a choice, and topBg the sub-page header. Row heights in the scroll maths come
     * from listBg and selectBg.
     */
    private Background titleBg;
    private Background listBg;
    private Background topBg;
    private Background selectBg;
    private Background selectBgBlack;

    /**
     * Radio images mark the selected option in the picker and are also installed as Menu's shared
     * images in loadImages.
     */
    private Image[] radioImages;
    /**
     * Check-box images for the picker's flag rows: index 0 unchecked, index 1 checked.
     */
    private Image[] checkImages;
    private Image selectBgWhite;
    /**
     * Page dots in the sub-page header: index 0 is an ordinary page, index 1 the current page.
     */
    private Image[] markImages;
    /**
     * Left and right arrows drawn in the sub-page header.
     */
    private Image[] helpImages;

    /**
     * Sets only defaults and the static main-menu list. Images and current values are loaded later
     * by open, which must run before anything is drawn.
     */
    public SettingsScreen(PlaylistManager host) {
        this.touchHandler = SettingsItem.createDefault();
        this.items = new Vector();
        this.pickerCursor = 0;
        this.rowHeight = 25;
        this.shuffle = false;
        this.editor = new Menu("", 1);
        this.host = host;
        this.screenWidth = AppState.screenWidth;
        this.screenHeight = AppState.screenHeight;
        // With AppState.selecting set, the main menu has six entries and the entry at index 3
        // leads to page 5. Without it the list has five entries, and page 5 can't be reached from
        // the menu or by paging.
        if (AppState.selecting) {
            mainMenuItems = new String[]{"\u0420\u0435\u0436\u0438\u043c \u043c\u0443\u0437\u044b\u043a\u0438", "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430 \u043a\u0430\u0440\u0430\u043e\u043a\u0435", "\u0421\u0435\u0442\u044c \u0438 \u0444\u0430\u0439\u043b \u043d\u0430\u0441\u0442\u0440\u043e\u0435\u043a", "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430 \u0437\u0432\u0443\u043a\u0430", "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430 \u0434\u0438\u0441\u043f\u043b\u0435\u044f", "\u0414\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u043e"};
            return;
        }
        mainMenuItems = new String[]{"\u0420\u0435\u0436\u0438\u043c \u043c\u0443\u0437\u044b\u043a\u0438", "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430 \u043a\u0430\u0440\u0430\u043e\u043a\u0435", "\u0421\u0435\u0442\u044c \u0438 \u0444\u0430\u0439\u043b \u043d\u0430\u0441\u0442\u0440\u043e\u0435\u043a", "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430 \u0434\u0438\u0441\u043f\u043b\u0435\u044f", "\u0414\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u043e"};
    }

    /**
     * Called each time the screen is shown. It copies the saved values into fields, releases and
     * reloads the images, tints them for the current theme, and shows page 1 with the cursor on
     * its first entry.
     */
    public final void open(int menuId) {
        // AppState.frameCounter holds the host play mode, and each case reverses applyNetwork's
        // table. For example, 4 gives shuffle on with loopIndex 2, which applyNetwork turns back
        // into setPlayMode(4). Values outside 0 to 5 leave both fields as they were.
        switch (AppState.frameCounter) {
            case 0:
                this.shuffle = false;
                this.loopIndex = 1;
                break;

            case 1:
                this.shuffle = false;
                this.loopIndex = 2;
                break;

            case 2:
                this.shuffle = false;
                this.loopIndex = 0;
                break;

            case 3:
                this.shuffle = true;
                this.loopIndex = 0;
                break;

            case 4:
                this.shuffle = true;
                this.loopIndex = 2;
                break;

            case 5:
                this.shuffle = true;
                this.loopIndex = 1;
                break;

            default:
                break;
        }

        // Page 3 toggle, copied from AppState.needsSave.
        this.autoLoad = AppState.needsSave;

        this.networkIndex = AppState.accessPoint;
        this.dataEnabled = AppState.wantsUpdate;

        // The first path that is a prefix of AppState.basePath becomes pathIndex; if none matches,
        // pathIndex keeps its earlier value. The match runs before the suffix is appended below,
        // so it compares the paths exactly as getDataPaths returns them.
        dataPaths = ByteUtil.getDataPaths();
        int idx = 0;
        while (idx < dataPaths.length) {
            if (AppState.basePath.startsWith(dataPaths[idx])) {
                this.pathIndex = idx;
                break;
            }
            idx++;
        }
        // Appends "kugou" to each entry so the choice list shows that name under every root. The
        // static array is replaced on each open.
        for (int i = 0; i < dataPaths.length; i++) {
            String temp = dataPaths[i];
            dataPaths[i] = new StringBuffer(String.valueOf(temp)).append("kugou").toString();
        }

        this.eqIndex = AppState.lyricOffset;

        this.colorIndex = AppState.colorTheme;
        this.displayIndex = AppState.cursorX;

        // AppState.cursorY holds a delay in milliseconds. 0 selects the last option, and 5000 to
        // 30000 select indexes 0 to 3. Any other value leaves delayIndex unchanged.
        switch (AppState.cursorY) {
            case 0:
                this.delayIndex = 4;
                break;

            case 5000:
                this.delayIndex = 0;
                break;

            case 10000:
                this.delayIndex = 1;
                break;

            case 20000:
                this.delayIndex = 2;
                break;

            case 30000:
                this.delayIndex = 3;
                break;

            default:
                break;
        }

        // This must be read before AppState.pageNumber is set to 2 further down; otherwise
        // isOnline would always come out false.
        this.isOnline = AppState.pageNumber == 0;

        // Converts maxItems to lyricModeIndex: 0 gives 1, 1 gives 2, and 2 gives 0. This reverses
        // saveLyricMode.
        switch (AppState.maxItems) {
            case 0:
                this.lyricModeIndex = 1;
                break;

            case 1:
                this.lyricModeIndex = 2;
                break;

            case 2:
                this.lyricModeIndex = 0;
                break;

            default:
                break;
        }

        // Sleep timer and inverted row 7 of page 6, both taken from AppState.
        this.alarmOn = AppState.sleepTimerSet;
        this.showFullText = AppState.showTitles;

        this.menuId = menuId;
        // Clears the cached header images and switches AppState to page number 2 with the player
        // canvas inactive while settings are shown. commitSettings restores the page number and
        // the canvas state.
        Resources.cachedTop = null;
        Resources.cachedBottom = null;
        AppState.pageNumber = 2;
        AppState.playerCanvas.setActive(false);
        // loadImages must run before scaleImages, which tints the backgrounds that loadImages has
        // just created.
        loadImages();

        scaleImages(AppState.colorTheme);
        this.cursor = 0;
        this.pendingPage = 0;
        // currentPage is 0 on the first open and -1 after commitSettings, so setPage(1) always
        // rebuilds the rows. resetHold then drops any key state left over from the previous
        // screen.
        setPage(1);
        resetHold();
    }

    /**
     * Releases the old images first, then loads every image of the current theme from the folder
     * named by AppState.statusText; the two pointer images come from a fixed folder.
     */
    private void loadImages() {
        releaseImages();
        this.pointerImages = new Image[]{ImageLoader2.loadImage("/imgs/upPointer"), ImageLoader2.loadImage("/imgs/downPointer")};
        this.toggleImages = new Image[]{ImageLoader2.loadImage(new StringBuffer(String.valueOf(AppState.statusText)).append("/Off_sc").toString()), ImageLoader2.loadImage(new StringBuffer(String.valueOf(AppState.statusText)).append("/On_sc").toString())};
        this.markImages = new Image[]{ImageLoader2.loadImage(new StringBuffer(String.valueOf(AppState.statusText)).append("/markOff_sc").toString()), ImageLoader2.loadImage(new StringBuffer(String.valueOf(AppState.statusText)).append("/markOn_sc").toString())};
        this.helpImages = new Image[]{ImageLoader2.loadImage(new StringBuffer(String.valueOf(AppState.statusText)).append("/helpTop_l").toString()), ImageLoader2.loadImage(new StringBuffer(String.valueOf(AppState.statusText)).append("/helpTop_r").toString())};
        this.selectBgWhite = ImageLoader2.loadImage(new StringBuffer(String.valueOf(AppState.statusText)).append("/selectBgWhite_sc").toString());
        // A fresh editor replaces the one releaseImages set to null, with the white selection
        // image as its highlight.
        this.editor = new Menu("", 1);
        this.editor.setImage(this.selectBgWhite);
        this.titleBg = ImageLoader2.loadTile(new StringBuffer(String.valueOf(AppState.statusText)).append("/mainTitle_bg").toString());
        this.listBg = ImageLoader2.loadTile(new StringBuffer(String.valueOf(AppState.statusText)).append("/mainListBg_sc").toString());
        this.topBg = ImageLoader2.loadTile(new StringBuffer(String.valueOf(AppState.statusText)).append("/TopBg").toString());
        this.selectBg = ImageLoader2.loadTile(new StringBuffer(String.valueOf(AppState.statusText)).append("/selectBg_sc").toString());
        this.radioImages = new Image[]{ImageLoader2.loadImage(new StringBuffer(String.valueOf(AppState.statusText)).append("/radioOff").toString()), ImageLoader2.loadImage(new StringBuffer(String.valueOf(AppState.statusText)).append("/radioOn").toString())};
        this.checkImages = new Image[]{ImageLoader2.loadImage(new StringBuffer(String.valueOf(AppState.statusText)).append("/checkUnselect").toString()), ImageLoader2.loadImage(new StringBuffer(String.valueOf(AppState.statusText)).append("/checkSelect").toString())};
        // Installs the radio images as Menu's shared images, which the choice editor uses.
        Menu.setImages(this.radioImages);
        this.selectBgBlack = ImageLoader2.loadTile(new StringBuffer(String.valueOf(AppState.statusText)).append("/selectBgBlack_sc").toString());
        this.panelBg = ImageLoader2.loadTile(new StringBuffer(String.valueOf(AppState.statusText)).append("/radioBg").toString());
    }

    /**
     * Fills the shared popup menu with the full item set on the main menu and with the compact set
     * on any sub-page. buildItems calls it on every page change, and the custom equalizer editor
     * calls it again when it closes.
     */
    private static void showMessage(int page) {
        if (page == 1) {
            AppState.popupMenu.setItems(AppState.shortSeqFull, 26);
        } else {
            AppState.popupMenu.setItems(AppState.shortSeqCompact, 26);
        }
    }

    /**
     * Leaves the screen: it closes the popup, frees the images, and returns AppState.pageNumber to
     * 0 or 2 according to isOnline. AppState.hasAlarm is set whenever that moves the page number
     * away from its current value.
     */
    private void commitSettings() {
        // -1 marks that no page is shown, so the next open's setPage(1) rebuilds the list.
        this.currentPage = -1;
        resetHold();
        AppState.popupMenu.setOpen(false);
        releaseImages();
        // When isOnline is set, the player canvas is prepared with the host's current song instead
        // of being reactivated.
        if (this.isOnline) {
            if (AppState.pageNumber != 0) {
                AppState.hasAlarm = true;
            }
            AppState.pageNumber = 0;
            // If the canvas reports not ready after prepare, refreshing is switched off. Otherwise
            // the refresh setting is left as it was.
            AppState.playerCanvas.prepare(this.host.getCurrentSong());
            if (!AppState.playerCanvas.isReady()) {
                Resources.setRefresh(false);
                return;
            }
            return;
        }
        // Offline path: the settings page number stays 2, and the canvas is reactivated with
        // refresh on.
        if (AppState.pageNumber != 2) {
            AppState.hasAlarm = true;
        }
        AppState.pageNumber = 2;
        AppState.playerCanvas.setActive(true);
        Resources.setRefresh(true);
    }

    /**
     * Drops the references to the theme images and the editor, then asks for a garbage collection.
     * The pointer, radio and check images and titleImage are kept.
     */
    private void releaseImages() {
        this.toggleImages = null;
        this.markImages = null;
        this.helpImages = null;
        this.selectBgWhite = null;
        this.titleBg = null;
        this.listBg = null;
        this.topBg = null;
        this.selectBg = null;
        this.selectBgBlack = null;
        this.panelBg = null;
        this.editor = null;
        System.gc();
    }

    /**
     * Clears the whole screen: blue under the custom equalizer editor and white everywhere else.
     */
    public final void drawBackground(Graphics g) {
        if (this.inImagePicker) {
            g.setColor(0xff);//255
        } else {
            g.setColor(0xffffff);//16777215
        }
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
    }

    /**
     * Paints the header, then every row from scrollTop down inside the clip. It then paints at
     * most one overlay, checked as time editor, alarm editor, choice editor, picker, and finally
     * the reset dialog on top of everything.
     */
    public final void drawContent(Graphics canvas) {
        if (this.inImagePicker) {
            AppState.audioPlayer.draw(canvas);
            return;
        }

        // The main menu uses its own title bar. Sub-pages use topBg, with the title raised 8 px
        // above centre, a row of page dots near its bottom and the left and right arrows.
        if (this.currentPage == 1) {
            ByteUtil.drawBackground(this.titleBg, 0, 0, canvas);
            canvas.drawImage(this.titleImage, this.screenWidth / 2, this.titleBg.getHeight() / 2, 3);
        } else {
            ByteUtil.drawBackground(this.topBg, 0, 0, canvas);
            canvas.drawImage(this.titleImage, this.screenWidth / 2, (this.topBg.getHeight() / 2) - 8, 3);
            int markY = this.topBg.getHeight() - 10;
            // Centres the dots: each dot is as wide as markImages[0], with 10 px gaps. For
            // example, a 240 px screen, 10 px dots and 5 entries give a total of 5*20-10 = 90, so
            // the first dot starts at (240-90)/2 = 75.
            int xPos = (this.screenWidth - (((this.markImages[0].getWidth() + 10) * mainMenuItems.length) - 10)) >> 1;
            int idx = 0;
            while (idx < mainMenuItems.length) {
                // The current page's dot is page minus 2. Without selecting, pages 6 and 7 use
                // page minus 3 because page 5 has no dot.
                if (this.currentPage <= 5 || AppState.selecting) {
                    canvas.drawImage(this.markImages[this.currentPage - 2 == idx ? 1 : 0], xPos, markY, 20);
                } else {
                    canvas.drawImage(this.markImages[this.currentPage - 3 == idx ? 1 : 0], xPos, markY, 20);
                }
                xPos += this.markImages[0].getWidth() + 10;
                idx++;
            }
            // The left arrow is hidden on page 2 and the right arrow on page 7, the two ends of
            // the left/right paging in pressKey. Their inset is 5 px for downloadCount 2 and 20 px
            // otherwise.
            if (this.currentPage != 2) {
                canvas.drawImage(this.helpImages[0], AppState.downloadCount != 2 ? 20 : 5, (this.topBg.getHeight() / 2) - 8, 6);
            }
            // Anchor 10 is vertical centre plus right, so the right arrow hugs the inset from the
            // screen edge.
            if (this.currentPage != 7) {
                canvas.drawImage(this.helpImages[1], this.screenWidth - (AppState.downloadCount == 2 ? 5 : 20), (this.topBg.getHeight() / 2) - 8, 10);
            }
        }

        // The start of the list and the height of the bottom strip kept out of the clip depend on
        // downloadCount: 55 and 35 for 1, 40 and 25 for 2, and 0 for both with any other value.
        int listTop = 0;
        int clipBottom = 0;
        if (AppState.downloadCount == 1) {
            listTop = 55;
            clipBottom = 35;
        } else if (AppState.downloadCount == 2) {
            listTop = 40;
            clipBottom = 25;
        }

        // Everything below is confined to the screen minus the bottom strip. This clip is what
        // hides rows past the screen, since the loop does not stop early.
        canvas.setClip(0, 0, this.screenWidth, this.screenHeight - clipBottom);
        Font font = Font.getDefaultFont();
        canvas.setFont(font);
        int i = listTop;
        int idx = this.scrollTop;
        // Every remaining row is drawn. Its height decides where the next row starts: a full
        // listBg for type 0, and two halves of selectBg for types 1, 2 and 3.
        while (idx < this.items.size()) {
            int xPos2;
            SettingsItem item = (SettingsItem) this.items.elementAt(idx);
            switch (item.type) {
                // Type 0 is a main-menu entry: a centred label, with a listBg highlight and white
                // text when it is under the cursor.
                case 0:
                    xPos2 = 0 + ((this.screenWidth - this.listBg.getWidth()) / 2);
                    if (this.cursor == idx) {
                        ByteUtil.drawBackground(this.listBg, xPos2, i, canvas);
                        canvas.setColor(0xffffff);
                    } else {
                        canvas.setColor(0);
                    }
                    canvas.drawString(item.label, 0 + (this.screenWidth / 2), i + ((this.listBg.getHeight() - font.getHeight()) / 2), 17);
                    i += this.listBg.getHeight();
                    break;

                // Type 1 is a toggle. The label sits in the upper half of selectBg; the on/off
                // word is right-aligned 5 px in from the edge in the lower half.
                case 1:
                    xPos2 = 0 + ((this.screenWidth - this.selectBg.getWidth()) / 2);
                    if (this.cursor == idx) {
                        ByteUtil.drawBackground(this.selectBg, xPos2, i, canvas);
                        canvas.setColor(0xffffff);
                    } else {
                        canvas.setColor(0);
                    }
                    canvas.drawString(item.label, xPos2 + 5, i + (((this.selectBg.getHeight() / 2) - font.getHeight()) / 2), 20);
                    i += this.selectBg.getHeight() / 2;
                    int rightX = (xPos2 + this.selectBg.getWidth()) - 5;
                    canvas.drawString(item.checked ? "Вкл" : "Откл", rightX, i + (((this.selectBg.getHeight() / 2) - font.getHeight()) / 2), 24);
                    // The icon is placed left of the word by the width of the "on" word, whichever
                    // word is drawn, and is centred vertically in the lower half.
                    canvas.drawImage(this.toggleImages[item.checked ? 1 : 0], rightX - font.stringWidth("Вкл"), i + (((this.selectBg.getHeight() / 2) - this.toggleImages[item.checked ? 1 : 0].getHeight()) / 2), 24);
                    i += this.selectBg.getHeight() / 2;
                    break;

                // Type 2 is a choice row. The current option is centred over the selectBgBlack
                // strip in the lower half.
                case 2:
                    xPos2 = 0 + ((this.screenWidth - this.selectBg.getWidth()) / 2);
                    // On page 6 with displayIndex 1, the delay row at index 2 is drawn grey and
                    // never highlighted. update and pressKey make the cursor jump over it.
                    if (this.currentPage == 6 && this.displayIndex == 1 && idx == 2) {
                        canvas.setColor(13421772);
                    } else if (this.cursor == idx) {
                        ByteUtil.drawBackground(this.selectBg, xPos2, i, canvas);
                        canvas.setColor(0xffffff);
                    } else {
                        canvas.setColor(0);
                    }
                    canvas.drawString(item.label, xPos2 + 5, i + (((this.selectBg.getHeight() / 2) - font.getHeight()) / 2), 20);
                    i += this.selectBg.getHeight() / 2;
                    ByteUtil.drawBackground(this.selectBgBlack, 0 + ((this.screenWidth - this.selectBgBlack.getWidth()) / 2), i + (((this.selectBg.getHeight() / 2) - this.selectBgBlack.getHeight()) / 2), canvas);
                    // With a null option list or a selected index past its end, the value line
                    // stays empty.
                    if (!(item.options == null || item.selected >= item.options.length)) {
                        canvas.drawString(item.options[item.selected], 0 + (this.screenWidth / 2), i + (((this.selectBg.getHeight() / 2) - font.getHeight()) / 2), 17);
                    }
                    i += this.selectBg.getHeight() / 2;
                    break;

                // Type 3 is the text-style row. It shows the size for AppState.mode rather than
                // item.selected, so it reflects the saved state and not unsaved changes in the
                // picker.
                case 3:
                    xPos2 = 0 + ((this.screenWidth - this.selectBg.getWidth()) / 2);
                    if (this.cursor == idx) {
                        ByteUtil.drawBackground(this.selectBg, xPos2, i, canvas);
                        canvas.setColor(0xffffff);
                    } else {
                        canvas.setColor(0);
                    }
                    canvas.drawString(item.label, xPos2 + 5, i + (((this.selectBg.getHeight() / 2) - font.getHeight()) / 2), 20);
                    i += this.selectBg.getHeight() / 2;
                    ByteUtil.drawBackground(this.selectBgBlack, 0 + ((this.screenWidth - this.selectBgBlack.getWidth()) / 2), i + (((this.selectBg.getHeight() / 2) - this.selectBgBlack.getHeight()) / 2), canvas);
                    if (item.options != null && item.selected < item.options.length) {
                        // The bold suffix is added when AppState.debug, the picker's bold flag, is
                        // set.
                        if (AppState.debug) {
                            canvas.drawString(item.options[AppState.mode - 1] + "(Жирный)", 0 + (this.screenWidth / 2), i + (((this.selectBg.getHeight() / 2) - font.getHeight()) / 2), 17);
                        } else {
                            canvas.drawString(item.options[AppState.mode - 1], 0 + (this.screenWidth / 2), i + (((this.selectBg.getHeight() / 2) - font.getHeight()) / 2), 17);
                        }
                    }
                    i += this.selectBg.getHeight() / 2;
                    break;

                default:
                    break;
            }
            idx++;
        }
        // Only one overlay is painted, and the flags are tested in the same order as pressKey
        // tests them. Both time editors use the font chosen by Resources.layout[0].
        if (this.timeEditing) {
            paintTimeEditor(canvas, Resources.fonts[Resources.layout[0]]);
        } else if (this.alarmEditing) {
            paintInstallPrompt(canvas, Resources.fonts[Resources.layout[0]]);
        } else if (this.textEditing) {
            // Choice-editor overlay: a panel centred on screen, then the title 5 px from its top,
            // a marker 32 px down, and the Menu list 10 px below that.
            int xPos = 0 + ((this.screenWidth - this.panelBg.getWidth()) / 2);
            i = 0 + ((this.screenHeight - this.panelBg.getHeight()) / 2);
            ByteUtil.drawBackground(this.panelBg, xPos, i, canvas);
            canvas.setColor(0xffffff);
            canvas.drawString(this.editor.getTitle(), this.screenWidth / 2, i + 5, 17);
            i += 32;
            // The upper marker appears when the editor's getCount is not zero. The lower one
            // appears when getCount is below getSize minus getVisible.
            if (this.editor.getCount() != 0) {
                canvas.drawImage(this.pointerImages[0], this.screenWidth / 2, i, 17);
            }
            i += 10;
            // The list area is the panel height minus 55 px for downloadCount 1 and minus 50 px
            // otherwise.
            int ph = this.panelBg.getHeight() - (AppState.downloadCount == 1 ? 55 : 50);
            this.editor.paint(xPos, i, this.panelBg.getWidth(), ph, canvas);
            i += ph;
            // The clip is set back to the list area after the Menu has painted, before the lower
            // marker is drawn.
            canvas.setClip(0, 0, this.screenWidth, this.screenHeight - clipBottom);
            if (this.editor.getCount() < this.editor.getSize() - this.editor.getVisible()) {
                canvas.drawImage(this.pointerImages[1], this.screenWidth / 2, i, 17);
            }
        } else if (this.pickerOpen) {
            int xPos = 0 + ((this.screenWidth - this.panelBg.getWidth()) / 2);
            i = 0 + ((this.screenHeight - this.panelBg.getHeight()) / 2);
            ByteUtil.drawBackground(this.panelBg, xPos, i, canvas);
            canvas.setColor(0xffffff);
            SettingsItem item = (SettingsItem) this.items.elementAt(this.cursor);
            canvas.drawString(item.label, this.screenWidth / 2, i + 5, 17);
            i += 32;
            idx = 0;
            // Flag rows come first, so flag idx is highlighted when pickerCursor equals idx.
            // Option idx is highlighted when pickerCursor equals idx plus flagNames.length.
            while (idx < item.flagNames.length) {
                if (idx == this.pickerCursor) {
                    canvas.drawRect(xPos + 5, i, this.panelBg.getWidth() - 10, this.rowHeight);
                }
                if (item.flags[idx]) {
                    canvas.drawImage(this.checkImages[1], xPos + 30, i + 12, 3);
                } else {
                    canvas.drawImage(this.checkImages[0], xPos + 30, i + 12, 3);
                }
                canvas.drawString(item.flagNames[idx], this.screenWidth / 2, i + ((30 - canvas.getFont().getHeight()) / 2), 17);
                i += this.rowHeight;
                idx++;
            }
            idx = 0;
            while (idx < item.options.length) {
                if (idx + item.flagNames.length == this.pickerCursor) {
                    canvas.drawRect(xPos + 5, i, this.panelBg.getWidth() - 10, this.rowHeight);
                }
                if (item.selected == idx) {
                    canvas.drawImage(this.radioImages[1], xPos + 30, i + 12, 3);
                } else {
                    canvas.drawImage(this.radioImages[0], xPos + 30, i + 12, 3);
                }
                canvas.drawString(item.options[idx], this.screenWidth / 2, i + ((30 - canvas.getFont().getHeight()) / 2), 17);
                i += this.rowHeight;
                idx++;
            }
        }
        // The reset dialog is painted last, so it covers any editor beneath it.
        if (this.showDialog) {
            this.dialog.paint(canvas, Resources.layout[3], Resources.layout[4], Resources.overlay.getWidth(), Resources.overlay.getHeight());
        }
    }

    /**
     * Called once per tick. It runs a newly queued key through pressKey and counts how long that
     * key stays down. Once the key becomes held, it repeats only the movement handling of
     * whichever mode is active, on every later tick.
     */
    public final void update() {
        // prevKey survives for one tick after a release and is then cleared here.
        if (this.prevKey != 0) {
            this.prevKey = 0;
        }
        // A new press takes effect here exactly once, before hold counting starts, so a tap and a
        // hold both act immediately.
        if (this.queuedKey != 0) {
            pressKey(this.queuedKey);
            this.queuedKey = 0;
        }
        // While the key is still pending nothing repeats. With AppState.codeB at 3, heldTicks is
        // tested at 0, 1, 2 and 3 and first passes on the fifth tick (4 > 3), which promotes the
        // key to heldKey.
        if (this.pendingKey != 0) {
            // A key held long enough starts repeating on every tick
            if (this.heldTicks++ > AppState.codeB) {
                this.heldKey = this.pendingKey;
                this.pendingKey = 0;
                return;
            }
            return;
        }
        // A short release leaves lastKey set, and this tick is spent clearing it.
        if (this.lastKey != 0) {
            this.lastKey = 0;
            return;
        }
        // From here on, key is the held key, replayed each tick until handleKeyRelease or the next
        // handleKey clears it.
        int key = this.heldKey;
        if (key == 0) {
            return;
        }
        // In the sleep editor, held keys step digits the same way pressKey does. A held number key
        // sets its digit again through inputDigit on every tick.
        if (this.timeEditing) {
            if (key == -3) {
                this.digitIndex = Math.max(0, this.digitIndex - 1);
            } else if (key == -4) {
                this.digitIndex = Math.min(this.timeDigits.length - 1, this.digitIndex + 1);
            } else if (key == -1) {
                // Upper limit for the selected digit: hour tens up to 2, hour ones up to 9 (or 3
                // when the tens are 2), minute tens up to 5, minute ones up to 9.
                int limit = 0;
                switch (this.digitIndex) {
                    case 0:
                        limit = 2;
                        break;

                    case 1:
                        if (this.timeDigits[0] < 2) {
                            limit = 9;
                        } else {
                            limit = 3;
                        }
                        break;

                    case 2:
                        limit = 5;
                        break;

                    case 3:
                        limit = 9;
                        break;

                    default:
                        break;
                }
                this.timeDigits[this.digitIndex] = Math.min(limit, this.timeDigits[this.digitIndex] + 1);
                // Raising the hour tens to 2 pulls the hour ones down to at most 3, so 19 stepped
                // up becomes 23 rather than 29.
                if (this.timeDigits[0] == 2) {
                    this.timeDigits[1] = Math.min(3, this.timeDigits[1]);
                }
            } else if (key == -2) {
                // Stepping down stops at 0 and never wraps to the digit's upper limit.
                this.timeDigits[this.digitIndex] = Math.max(0, this.timeDigits[this.digitIndex] - 1);
            } else {
                inputDigit(key);
            }
            return;
        }
        // Held keys do nothing in the alarm editor, unlike the sleep editor above.
        if (this.alarmEditing) {
            return;
        }
        // In the choice editor only the two movement keys repeat. Confirm and cancel act once,
        // through pressKey.
        if (this.textEditing) {
            if (key == -1) {
                this.editor.moveUp();
            } else if (key == -2) {
                this.editor.moveDown();
            }
            return;
        }
        if (this.pickerOpen) {
            return;
        }
        // The popup menu repeats only up and down movement.
        if (AppState.popupMenu.isOpen()) {
            if (key == -1) {
                AppState.popupMenu.up();
            } else if (key == -2) {
                AppState.popupMenu.down();
            }
            return;
        }
        // Held keys are forwarded to the audio player's equalizer editor on every tick.
        if (this.inImagePicker) {
            AppState.audioPlayer.handleKey(key);
            return;
        }
        // Moving up from the first row wraps to the last row and scans upward, adding row heights,
        // to find the first row from which the end of the list fits. With 50 px rows, a 320 px
        // screen and downloadCount 1, the limit is 230; six toggle rows reach 250 at index 1, so
        // scrollTop becomes 2.
        if (key == -1) {
            this.cursor--;
            if (this.cursor < 0) {
                this.cursor = this.items.size() - 1;
                int totalHeight = 0;
                for (int i = this.cursor; i >= 0; i--) {
                    switch (((SettingsItem) this.items.elementAt(i)).type) {
                        case 0:
                            totalHeight += this.listBg.getHeight();
                            break;

                        case 1:
                            totalHeight += this.selectBg.getHeight();
                            break;

                        case 2:
                        case 3:
                            totalHeight += this.selectBg.getHeight();
                            break;

                        default:
                            break;
                    }
                    if (totalHeight >= this.screenHeight - (AppState.downloadCount == 2 ? 70 : 90)) {
                        this.scrollTop = i + 1;
                        break;
                    }
                }
            }
            // Scrolls back by one row when the cursor moves above the first visible row.
            if (this.cursor < this.scrollTop) {
                this.scrollTop = Math.max(0, this.scrollTop - 1);
            }
            // Jumps over the greyed delay row on page 6 when displayIndex is 1, scrolling again if
            // needed.
            if (this.currentPage == 6 && this.displayIndex == 1 && this.cursor == 2) {
                this.cursor--;
                if (this.cursor < this.scrollTop) {
                    this.scrollTop = Math.max(0, this.scrollTop - 1);
                }
            }
        } else if (key == -2) {
            // Moving down past the last row wraps to the top and resets scrolling.
            this.cursor++;
            if (this.cursor >= this.items.size()) {
                this.scrollTop = 0;
                this.cursor = 0;
            }
            if (this.currentPage == 6 && this.displayIndex == 1 && this.cursor == 2) {
                this.cursor++;
                if (this.cursor >= this.items.size()) {
                    this.scrollTop = 0;
                    this.cursor = 0;
                }
            }
            // Adds the heights from scrollTop through the cursor and scrolls by one row once the
            // total reaches the screen height minus 70 px (downloadCount 2) or 90 px. With 50 px
            // rows on a 320 px screen, the fifth visible row (250 ≥ 230) moves scrollTop down by
            // one.
            int totalHeight = 0;
            for (int i = this.scrollTop; i <= this.cursor; i++) {
                switch (((SettingsItem) this.items.elementAt(i)).type) {
                    case 0:
                        totalHeight += this.listBg.getHeight();
                        break;

                    case 1:
                        totalHeight += this.selectBg.getHeight();
                        break;

                    case 2:
                    case 3:
                        totalHeight += this.selectBg.getHeight();
                        break;

                    default:
                        break;
                }
            }
            if (totalHeight >= this.screenHeight - (AppState.downloadCount == 2 ? 70 : 90)) {
                this.scrollTop = Math.min(this.items.size() - 1, this.scrollTop + 1);
            }
        }
    }

    /**
     * Applies one key press. Each modal state, checked in order, consumes the key and returns.
     * Only when none is active do sub-page switching, the popup opener and row handling run.
     */
    private void pressKey(int keyCode) {
        int idx;
        // Reset dialog: -6 restores the defaults, -7 closes it, and every other key is ignored
        // while it is shown.
        if (this.showDialog) {
            if (keyCode == -6) {
                // Restore all settings to their defaults
                this.shuffle = false;
                this.loopIndex = 2;
                // Shuffle off with loopIndex 2 maps to setPlayMode(1) in applyNetwork.
                applyNetwork();

                this.autoLoad = false;
                AppState.needsSave = false;

                this.networkIndex = 0;
                AppState.accessPoint = 0;
                this.dataEnabled = true;
                AppState.wantsUpdate = true;
                // Picks the first data path whose parent path is a prefix of AppState.defaultRoot.
                // selectDataPath still switches only if its folders exist.
                idx = 0;
                while (idx < dataPaths.length) {
                    if (AppState.defaultRoot.startsWith(ByteUtil.getParentPath(dataPaths[idx]))) {
                        selectDataPath(idx);
                        break;
                    }
                    idx++;
                }
                this.eqIndex = 0;
                AppState.lyricOffset = 0;
                // With eqIndex 0, applyEqualizer turns the equalizer off, but only when
                // AppState.selecting is set.
                applyEqualizer();

                this.displayIndex = 0;
                this.delayIndex = 4;
                // displayIndex 0 with delayIndex 4 writes 0 to AppState.cursorX and 0 to
                // AppState.cursorY.
                saveDisplaySettings();

                this.isOnline = true;
                AppState.dirty = true;
                // maxItems is rewritten, and the lyrics shown again, only when the lyric mode
                // actually changes.
                if (this.lyricModeIndex != 0) {
                    this.lyricModeIndex = 0;
                    saveLyricMode();
                }
                this.alarmOn = false;
                AppState.sleepTimerSet = false;
                // Rebuilds the rows of the current page so they show the restored values.
                // buildItems also puts the cursor back on row 0.
                buildItems(this.currentPage);
                this.showDialog = false;
                return;
            } else if (keyCode == -7) {
                this.showDialog = false;
                return;
            } else {
                return;
            }
        } else if (this.timeEditing) {
            if (keyCode == -3) {
                this.digitIndex = Math.max(0, this.digitIndex - 1);
                return;
            } else if (keyCode == -4) {
                this.digitIndex = Math.min(this.timeDigits.length - 1, this.digitIndex + 1);
                return;
            } else if (keyCode == -1) {
                idx = 0;
                switch (this.digitIndex) {
                    case 0:
                        idx = 2;
                        break;

                    case 1:
                        if (this.timeDigits[0] < 2) {
                            idx = 9;
                            break;
                        } else {
                            idx = 3;
                            break;
                        }

                    case 2:
                        idx = 5;
                        break;

                    case 3:
                        idx = 9;
                        break;

                    default:
                        break;
                }
                this.timeDigits[this.digitIndex] = Math.min(idx, this.timeDigits[this.digitIndex] + 1);
                if (this.timeDigits[0] == 2) {
                    this.timeDigits[1] = Math.min(3, this.timeDigits[1]);
                    return;
                }
                return;
            } else if (keyCode != -2) {
                if (keyCode != -6 && keyCode != -5) {
                    if (keyCode == -7) {
                        // Cancel turns the sleep timer off in every copy of the flag and unchecks
                        // the row that opened the editor.
                        this.alarmOn = false;
                        AppState.sleepTimerSet = false;
                        AppState.sleepTomorrow = false;
                        AppState.selectionFlags[16] = this.alarmOn;
                        ((SettingsItem) this.items.elementAt(this.cursor)).checked = false;
                        this.timeEditing = false;
                        AppState.orderPending = true;
                        return;
                    }
                    inputDigit(keyCode);
                    return;
                }
                // Seconds since midnight of the chosen time. For example, 23:45 gives 23*3600 +
                // 45*60 = 85500.
                AppState.sleepTime = ((this.timeDigits[0] * 10) + this.timeDigits[1]) * 3600 + ((this.timeDigits[2] * 10) + this.timeDigits[3]) * 60;
                // A time that is not later than now is taken as tomorrow's time.
                if (AppState.sleepTime <= ByteUtil.currentSeconds()) {
                    AppState.sleepTomorrow = true;
                } else {
                    AppState.sleepTomorrow = false;
                }
                this.alarmOn = true;
                AppState.sleepTimerSet = true;
                AppState.selectionFlags[16] = this.alarmOn;
                this.timeEditing = false;
                AppState.orderPending = true;
                return;
            } else {
                this.timeDigits[this.digitIndex] = Math.max(0, this.timeDigits[this.digitIndex] - 1);
                return;
            }
        } else if (this.alarmEditing) {
            if (keyCode == -3) {
                this.digitIndex = Math.max(0, this.digitIndex - 1);
                return;
            } else if (keyCode == -4) {
                this.digitIndex = Math.min(this.timeDigits.length - 1, this.digitIndex + 1);
                return;
            } else if (keyCode == -1) {
                idx = 0;
                switch (this.digitIndex) {
                    case 0:
                        idx = 2;
                        break;

                    case 1:
                        if (this.timeDigits[0] < 2) {
                            idx = 9;
                            break;
                        } else {
                            idx = 3;
                            break;
                        }

                    case 2:
                        idx = 5;
                        break;

                    case 3:
                        idx = 9;
                        break;

                    default:
                        break;
                }
                this.timeDigits[this.digitIndex] = Math.min(idx, this.timeDigits[this.digitIndex] + 1);
                if (this.timeDigits[0] == 2) {
                    this.timeDigits[1] = Math.min(3, this.timeDigits[1]);
                    return;
                }
                return;
            } else if (keyCode != -2) {
                // Cancel clears the alarm, stores the cleared state in the alarmClock store, and
                // unchecks the row.
                int alarmHours;
                int alarmMinutes;
                if (keyCode != -6 && keyCode != -5) {
                    if (keyCode == -7) {
                        this.alarmEditing = false;
                        AppState.orderPending = true;
                        AppState.alarmSet = false;
                        AppState.alarmTime = 0L;
                        RmsStore alarmRms = new RmsStore("alarmClock");
                        alarmRms.saveState(AppState.alarmSet, AppState.alarmTime, AppState.alarmHour, AppState.alarmMinute);
                        ((SettingsItem) this.items.elementAt(this.cursor)).checked = false;
                        return;
                    }
                    inputDigit(keyCode);
                    return;
                }
                // The chosen hour and minute are rebuilt from the four digits: 0, 7, 0, 5 gives 7
                // and 5.
                alarmHours = (this.timeDigits[0] * 10) + this.timeDigits[1];
                alarmMinutes = (this.timeDigits[2] * 10) + this.timeDigits[3];
                TimeZone tz = TimeZone.getDefault();
                Calendar calendar = Calendar.getInstance(tz);
                // Seconds from now until the chosen time of day
                int diff = ((alarmHours * 60) * 60) + (alarmMinutes * 60) - ((calendar.get(Calendar.HOUR_OF_DAY) * 60) * 60 + (calendar.get(Calendar.MINUTE) * 60) + calendar.get(Calendar.SECOND));
                // Only a time at least two seconds ahead today is accepted. At 07:00:30, choosing
                // 07:05 gives 25500 - 25230 = 270 s, so alarmTime becomes now plus 270000 ms; the
                // largest product stays below 86,400,000 and fits an int. Earlier times queue the
                // info dialog and leave the editor open.
                if (diff > 1) {
                    AppState.alarmTime = System.currentTimeMillis() + diff * 1000;
                    AppState.alarmHour = alarmHours;
                    AppState.alarmMinute = alarmMinutes;
                    AppState.alarmSet = true;
                    RmsStore alarmRms = new RmsStore("alarmClock");
                    alarmRms.saveState(AppState.alarmSet, AppState.alarmTime, AppState.alarmHour, AppState.alarmMinute);
                    try {
                        // PushRegistry.registerAlarm asks the platform to launch this MIDlet class
                        // at alarmTime. Failures are only printed, and the alarm stays marked as
                        // set and saved.
                        PushRegistry.registerAlarm(KuGouPlayer.instance.getClass().getName(), AppState.alarmTime);
                    } catch (ConnectionNotFoundException e) {
                        e.printStackTrace();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                    ((SettingsItem) this.items.elementAt(this.cursor)).checked = true;
                    this.alarmEditing = false;
                    AppState.orderPending = true;
                    return;
                }
                AppState.dialogManager.enqueue(new ScrollText("\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f", "\u0412\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u0431\u0443\u0434\u0438\u043b\u044c\u043d\u0438\u043a\u0430 \u043c\u043e\u0436\u0435\u0442 \u0431\u044b\u0442\u044c \u043e\u0441\u0443\u0449\u0435\u0441\u0442\u0432\u043b\u0435\u043d\u043e \u0442\u043e\u043b\u044c\u043a\u043e \u043f\u0440\u0438 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0438 \u0432\u0440\u0435\u043c\u0435\u043d\u0438 \u0431\u043e\u043b\u044c\u0448\u0435 \u0442\u0435\u043a\u0443\u0449\u0435\u0433\u043e!", "\u0414\u0430", null, 26));
                return;
            } else {
                this.timeDigits[this.digitIndex] = Math.max(0, this.timeDigits[this.digitIndex] - 1);
                return;
            }
        } else if (this.textEditing) {
            if (keyCode == -1) {
                this.editor.moveUp();
                return;
            } else if (keyCode == -2) {
                this.editor.moveDown();
                return;
            } else if (keyCode != -5 && keyCode != -6) {
                if (keyCode == -7) {
                    this.textEditing = false;
                }
                return;
            }
            this.textEditing = false;
            SettingsItem selectedItem = (SettingsItem) this.items.elementAt(this.cursor);
            selectedItem.selected = this.editor.getSelected();
            // Page and row combinations not listed below only keep the new index in the row.
            switch (this.currentPage) {
                case 1:
                    return;

                case 2:
                    if (this.cursor == 1) {
                        this.loopIndex = selectedItem.selected;
                        applyNetwork();
                        return;
                    }
                    return;

                case 3:
                    return;

                case 4:
                    // The access point takes effect at once through AppState.accessPoint; nothing
                    // else is reloaded.
                    if (this.cursor == 0) {
                        this.networkIndex = selectedItem.selected;
                        AppState.accessPoint = this.networkIndex;
                        System.out.println("\u041f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u044b \u0441\u0435\u0442\u0438:" + AppState.accessPoint);
                        return;
                    } else if (this.cursor == 3) {
                        // pathIndex changes only if selectDataPath finds the required folders
                        // under the chosen root.
                        if (this.pathIndex != selectedItem.selected) {
                            selectDataPath(selectedItem.selected);
                            return;
                        }
                        this.pathIndex = selectedItem.selected;
                        return;
                    } else {
                        return;
                    }

                case 5:
                    if (this.cursor == 0) {
                        this.eqIndex = selectedItem.selected;
                        AppState.lyricOffset = this.eqIndex;
                        applyEqualizer();
                        return;
                    }
                    return;

                case 6:
                    if (this.cursor == 0) {
                        // A new theme is painted in two passes, with AppState.partialLoad set
                        // between them, and after a 5 ms pause the images are reloaded, tinted,
                        // handed to ImageLoader2 and Resources, and a redraw is requested.
                        // Choosing the same theme again does nothing.
                        if (this.colorIndex != selectedItem.selected) {
                            this.colorIndex = selectedItem.selected;
                            AppState.colorTheme = this.colorIndex;
                            ((Canvas) KuGouPlayer.screen).repaint();
                            ((Canvas) KuGouPlayer.screen).serviceRepaints();
                            AppState.partialLoad = true;
                            ((Canvas) KuGouPlayer.screen).repaint();
                            ((Canvas) KuGouPlayer.screen).serviceRepaints();
                            try {
                                Thread.sleep(5L);
                            } catch (InterruptedException e2) {
                                e2.printStackTrace();
                            }
                            // scaleImages tints the images the backgrounds currently hold. After a
                            // tinted theme (anything except -1 or 7), they are reloaded first so
                            // the new tint starts from freshly loaded images.
                            if (AppState.appliedTheme != -1 && AppState.appliedTheme != 7) {
                                loadImages();
                            }
                            scaleImages(this.colorIndex);
                            ImageLoader2.setTheme(this.colorIndex);
                            AppState.appliedTheme = AppState.colorTheme;
                            AppState.orderPending = true;
                            AppState.hasAlarm = true;
                            Resources.reloadTheme();
                            return;
                        }
                        this.colorIndex = selectedItem.selected;
                        return;
                    } else if (this.cursor == 1) {
                        if (this.displayIndex != selectedItem.selected) {
                            this.displayIndex = selectedItem.selected;
                            saveDisplaySettings();
                            return;
                        }
                        this.displayIndex = selectedItem.selected;
                        return;
                    } else if (this.cursor == 2) {
                        if (this.delayIndex != selectedItem.selected) {
                            this.delayIndex = selectedItem.selected;
                            saveDisplaySettings();
                            return;
                        }
                        this.delayIndex = selectedItem.selected;
                        return;
                    } else if (this.cursor == 4) {
                        if (this.lyricModeIndex != selectedItem.selected) {
                            this.lyricModeIndex = selectedItem.selected;
                            saveLyricMode();
                            return;
                        }
                        this.lyricModeIndex = selectedItem.selected;
                        return;
                    } else {
                        return;
                    }

                default:
                    return;
            }
        } else if (this.pickerOpen) {
            if (keyCode == -7) {
                this.pickerOpen = false;
                return;
            } else if (keyCode == -6) {
                this.pickerOpen = false;
                AppState.debug = ((SettingsItem) this.items.elementAt(this.cursor)).flags[0];
                // The stored mode is 1-based: the last size row (pickerCursor 3) gives selected 2,
                // which is stored as mode 3.
                AppState.mode = ((SettingsItem) this.items.elementAt(this.cursor)).selected + 1;
                applyFontSize();
                FileEntry info = this.host.getCurrentSong();
                // Shows the lyrics of the current song again, with duration 0 when there is no
                // song.
                AppState.lyricEngine.show(info, info == null ? 0L : info.getDuration(), AppState.maxItems, 1);
                RmsStore fc = new RmsStore("font");
                boolean z = AppState.debug;
                int i = AppState.mode;

                // Writes a boolean and then an int into record 1 of the font store. The store is
                // opened with createIfNecessary false, so a missing store or record ends in the
                // printed exception and nothing is written, although AppState already holds the
                // new values.
                RecordStore rs = null;
                try {
                    rs = RecordStore.openRecordStore(fc.name, false);
                    ByteArrayOutputStream bas = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(bas);
                    dos.writeBoolean(z);
                    dos.writeInt(i);
                    byte[] b = bas.toByteArray();
                    dos.close();
                    rs.setRecord(1, b, 0, b.length);
                    rs.closeRecordStore();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            } else if (keyCode == -1) {
                if (this.pickerCursor > 0) {
                    this.pickerCursor--;
                }
                return;
            } else if (keyCode == -2) {
                // 3 is the last row: one flag row plus three size rows.
                if (this.pickerCursor < 3) {
                    this.pickerCursor++;
                }
                return;
            } else if (keyCode == -5) {
                // Row 0 is the bold flag, and the other rows pick a size.
                if (this.pickerCursor == 0) {
                    ((SettingsItem) this.items.elementAt(this.cursor)).flags[0] = !((SettingsItem) this.items.elementAt(this.cursor)).flags[0];
                    return;
                }
                ((SettingsItem) this.items.elementAt(this.cursor)).selected = this.pickerCursor - 1;
                return;
            } else {
                return;
            }
        } else if (AppState.popupMenu.isOpen()) {
            if (keyCode == -1) {
                AppState.popupMenu.up();
                return;
            } else if (keyCode == -2) {
                AppState.popupMenu.down();
                return;
            } else if (keyCode == -5 || keyCode == -6) {
                PopupItem cmd = AppState.popupMenu.current();
                // openSubmenu is tried first, and confirm only runs when it opened nothing and the
                // item is a leaf.
                if (!AppState.popupMenu.openSubmenu() && cmd.isLeaf()) {
                    AppState.popupMenu.confirm();
                }
                return;
            } else if (keyCode == -7) {
                AppState.popupMenu.setOpen(false);
                return;
            } else if (keyCode == -4 && AppState.popupMenu.current().getCount() > 0) {
                AppState.popupMenu.openSubmenu();
                return;
            } else if (keyCode != -3) {
                return;
            } else {
                AppState.popupMenu.closeSubmenu();
                return;
            }
        } else if (this.inImagePicker) {
            if (keyCode == -6) {
                AppState.popupMenu.setOpen(true);
                return;
            } else if (keyCode != -7) {
                AppState.audioPlayer.handleKey(keyCode);
                return;
            } else {
                // Keeps the audio player's current values in savedSelection and restores the
                // page's popup items. They are written to SettingsStore only when the main menu is
                // left.
                this.savedSelection = AppState.audioPlayer.getEqualizer();
                showMessage(this.currentPage);
                AppState.hasAlarm = true;
                this.inImagePicker = false;
                return;
            }
        }
        int page;
        // Left and right move through sub-pages 2 to 7 without wrapping and skip page 5 when
        // AppState.selecting is off. For example, left from page 6 first gives 5 and then max(2,
        // 4) = 4.
        if (this.currentPage != 1) {
            if (keyCode == -3) {
                page = Math.max(2, this.currentPage - 1);
                if (page == 5 && !AppState.selecting) {
                    page = Math.max(2, this.currentPage - 2);
                }
                setPage(page);
                return;
            } else if (keyCode == -4) {
                page = Math.min(7, this.currentPage + 1);
                if (page == 5 && !AppState.selecting) {
                    page = Math.min(7, this.currentPage + 2);
                }
                setPage(page);
                return;
            }
        }
        // -6 opens the popup menu on every page.
        if (keyCode == -6) {
            AppState.popupMenu.setOpen(true);
            return;
        }
        // Same upward movement, wrap and scrolling as the held-key path in update.
        if (keyCode == -1) {
            this.cursor--;
            if (this.cursor < 0) {
                this.cursor = this.items.size() - 1;
                idx = 0;
                for (int i = this.cursor; i >= 0; i--) {
                    switch (((SettingsItem) this.items.elementAt(i)).type) {
                        case 0:
                            idx += this.listBg.getHeight();
                            break;

                        case 1:
                            idx += this.selectBg.getHeight();
                            break;

                        case 2:
                            idx += this.selectBg.getHeight();
                            break;

                        case 3:
                            idx += this.selectBg.getHeight();
                            break;

                        default:
                            break;
                    }
                    if (idx >= this.screenHeight - (AppState.downloadCount == 2 ? 70 : 90)) {
                        this.scrollTop = i + 1;
                        break;
                    }
                }
            }
            if (this.cursor < this.scrollTop) {
                this.scrollTop = Math.max(0, this.scrollTop - 1);
            }
            if (this.currentPage == 6 && this.displayIndex == 1 && this.cursor == 2) {
                this.cursor--;
                if (this.cursor < this.scrollTop) {
                    this.scrollTop = Math.max(0, this.scrollTop - 1);
                    return;
                }
            }
            return;
        } else if (keyCode == -2) {
            this.cursor++;
            if (this.cursor >= this.items.size()) {
                this.scrollTop = 0;
                this.cursor = 0;
            }
            if (this.currentPage == 6 && this.displayIndex == 1 && this.cursor == 2) {
                this.cursor++;
                if (this.cursor >= this.items.size()) {
                    this.scrollTop = 0;
                    this.cursor = 0;
                }
            }
            idx = 0;
            for (int i = this.scrollTop; i <= this.cursor; i++) {
                switch (((SettingsItem) this.items.elementAt(i)).type) {
                    case 0:
                        idx += this.listBg.getHeight();
                        break;

                    case 1:
                        idx += this.selectBg.getHeight();
                        break;

                    case 2:
                        idx += this.selectBg.getHeight();
                        break;

                    case 3:
                        idx += this.selectBg.getHeight();
                        break;

                    default:
                        break;
                }
            }
            if (idx >= this.screenHeight - (AppState.downloadCount == 2 ? 70 : 90)) {
                this.scrollTop = Math.min(this.items.size() - 1, this.scrollTop + 1);
                return;
            }
            return;
        } else if (keyCode == -5) {
            SettingsItem item = (SettingsItem) this.items.elementAt(this.cursor);
            switch (item.type) {
                case 0:
                    // Main-menu row n opens page n + 2, so row 3 opens page 5. pendingPage
                    // remembers the row so that backing out returns to it.
                    if (this.currentPage == 1) {
                        this.pendingPage = this.cursor;
                        page = this.cursor + 2;
                        // The sound page is skipped when it is not available
                        if (page >= 5 && !AppState.selecting) {
                            page++;
                        }
                        setPage(page);
                        return;
                    }
                    return;

                case 1:
                    // The toggle flips first, and its new state is then applied for its page and
                    // row.
                    item.checked = !item.checked;
                    switch (this.currentPage) {
                        case 1:
                            return;

                        case 2:
                            if (this.cursor == 0) {
                                this.shuffle = item.checked;
                                applyNetwork();
                                return;
                            }
                            return;

                        case 3:
                            // Page 3's single toggle writes straight through to
                            // AppState.needsSave.
                            if (this.cursor == 0) {
                                this.autoLoad = item.checked;
                                AppState.needsSave = this.autoLoad;
                                return;
                            }
                            return;

                        case 4:
                            // Turning data on also switches the row-2 setting on when it was off,
                            // checks that row, and saves the setting through AutoLoader.
                            if (this.cursor == 1) {
                                this.dataEnabled = item.checked;
                                AppState.wantsUpdate = this.dataEnabled;
                                // Nothing more happens when data was turned off or the row-2
                                // setting was already on.
                                if (!AppState.wantsUpdate || AppState.repeatEnabled) {
                                    return;
                                }
                                AppState.repeatEnabled = true;
                                if (this.currentPage == 4 && this.cursor == 1) {
                                    ((SettingsItem) this.items.elementAt(2)).checked = true;
                                }
                                AutoLoader autoLoader = new AutoLoader("automatic");
                                autoLoader.setEnabled(AppState.repeatEnabled);
                                return;
                            } else if (this.cursor == 2) {
                                // Turning row 2 on goes through setAutoLoad, which also turns data
                                // on. Turning it off while data is on queues a confirmation dialog
                                // instead, and the row stays unchecked until cancelEdit or
                                // setAutoLoad sets it.
                                if (item.checked) {
                                    setAutoLoad(true);
                                    return;
                                } else if (AppState.wantsUpdate) {
                                    AppState.dialogManager.enqueue(new ScrollText("\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f", "При выключении автоматического подключения,информация о песни,а также фотография будут не доступны!", "\u0414\u0430", "\u041d\u0435\u0442", 26));
                                    return;
                                } else {
                                    setAutoLoad(false);
                                    return;
                                }
                            } else {
                                return;
                            }

                        case 5:
                            return;

                        case 6:
                            if (this.cursor == 3) {
                                this.isOnline = item.checked;
                                return;
                            } else if (this.cursor == 5) {
                                // Turning off that row leaves isOnline alone; only row 3 touches
                                // it, and it takes effect in commitSettings when the screen is
                                // left.
                                AppState.dirty = item.checked;
                                AppState.currentTrack.reset();
                                return;
                            } else if (this.cursor == 7) {
                                // Row 7 is shown inverted, so checked means showFullText is false.
                                this.showFullText = !item.checked;
                                AppState.showTitles = this.showFullText;
                                return;
                            } else {
                                return;
                            }

                        case 7:
                            // Turning the sleep timer on only opens the time editor. The timer is
                            // stored as set once that editor is confirmed.
                            if (this.cursor == 0) {
                                this.alarmOn = item.checked;
                                if (this.alarmOn) {
                                    openAlarmTime();
                                    return;
                                }
                                // Turning the timer off clears both AppState copies of the flag.
                                AppState.sleepTimerSet = AppState.selectionFlags[16] = false;
                                return;
                            } else if (this.cursor == 1) {
                                // The alarm flag is stored at once, and turning it on then opens
                                // the alarm editor at the saved hour and minute.
                                AppState.alarmSet = item.checked;
                                RmsStore alarmRms = new RmsStore("alarmClock");
                                alarmRms.saveState(AppState.alarmSet, AppState.alarmTime, AppState.alarmHour, AppState.alarmMinute);
                                if (AppState.alarmSet) {
                                    this.digitIndex = 0;
                                    openAlarmEdit();
                                    return;
                                }
                                return;
                            } else {
                                return;
                            }

                        default:
                            return;
                    }

                // Opens the choice editor over the row's options at its current index. The title
                // depends on page and row and stays empty for combinations not listed.
                case 2:
                    this.textEditing = true;
                    String title = "";
                    switch (this.currentPage) {
                        case 1:
                            title = "\u0413\u043b\u0430\u0432\u043d\u043e\u0435 \u043c\u0435\u043d\u044e";
                            break;

                        case 2:
                            if (this.cursor == 1) {
                                title = "\u0412\u044b\u0431\u043e\u0440";
                            }
                            break;

                        case 4:
                            if (this.cursor == 0) {
                                title = "\u0412\u044b\u0431\u043e\u0440";
                                break;
                            } else if (this.cursor == 2) {
                                title = "\u0421\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0435 \u0442\u0435\u043a\u0441\u0442\u043e\u0432";
                            }
                            break;

                        case 5:
                            title = "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430 \u0437\u0432\u0443\u043a\u0430";
                            break;

                        case 6:
                            // The theme row first resets Resources' colours and passes
                            // Resources.optionNames as the Menu's third argument. Every other row
                            // passes null.
                            if (this.cursor == 0) {
                                title = "\u0418\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u0435 \u0446\u0432\u0435\u0442\u0430";
                                Resources.resetColors();
                                this.editor.setTitle(title);
                                this.editor.setItems(item.options, null, Resources.optionNames);
                                this.editor.setSelected(item.selected, true);
                                return;
                            } else if (this.cursor == 1) {
                                title = "\u041f\u043e\u0434\u0441\u0432\u0435\u0442\u043a\u0430 \u043f\u043b\u0435\u0435\u0440\u0430";
                                break;
                            } else if (this.cursor == 2) {
                                title = "\u0412\u0440\u0435\u043c\u044f \u043f\u043e\u0434\u0441\u0432\u0435\u0442\u043a\u0438";
                                break;
                            } else if (this.cursor == 4) {
                                title = "\u0420\u0435\u0436\u0438\u043c \u0442\u0435\u043a\u0441\u0442\u0430";
                            }
                            break;

                        default:
                            break;
                    }
                    this.editor.setTitle(title);
                    this.editor.setItems(item.options, null, null);
                    this.editor.setSelected(item.selected, true);
                    return;

                // Opens the picker with the bold flag and size copied from AppState and the cursor
                // on the bold row.
                case 3:
                    this.pickerOpen = true;
                    SettingsItem item1 = (SettingsItem) this.items.elementAt(this.cursor);
                    item1.flags = new boolean[]{AppState.debug};
                    item1.selected = AppState.mode - 1;
                    this.pickerCursor = 0;
                    return;

                default:
                    return;
            }
        } else if (keyCode == -7) {
            if (this.currentPage == 1) {
                SettingsStore.setCustomEq(this.savedSelection);
                commitSettings();
                KuGouPlayer.screen.setScreen(this.menuId);
                return;
            }
            // Reverses the -5 page mapping: without selecting, page 6 maps back to row 3, and page
            // 4 maps to row 2 either way.
            if (AppState.selecting || this.currentPage <= 5) {
                page = this.currentPage - 2;
            } else {
                page = this.currentPage - 3;
            }
            this.pendingPage = page;
            setPage(1);
        }
    }

    /**
     * Checks the row at index 2 again when the cursor is on it on page 4, undoing the uncheck that
     * -5 made before its confirmation dialog.
     */
    public final void cancelEdit() {
        if (this.currentPage == 4 && this.cursor == 2) {
            ((SettingsItem) this.items.elementAt(2)).checked = true;
        }
    }

    /**
     * Sets AppState.repeatEnabled, makes wantsUpdate and the row at index 1 follow it, and saves
     * the value through AutoLoader. It expects the page 4 rows to be in items.
     */
    public final void setAutoLoad(boolean val) {
        AppState.repeatEnabled = val;

        if (val) {
            AppState.wantsUpdate = true;
            ((SettingsItem) this.items.elementAt(1)).checked = true;
        } else {
            AppState.wantsUpdate = false;
            ((SettingsItem) this.items.elementAt(1)).checked = false;
        }

        AutoLoader loader = new AutoLoader("automatic");
        loader.setEnabled(AppState.repeatEnabled);
    }

    /**
     * Converts lyricModeIndex to maxItems: 0 gives 2, 1 gives 0, and 2 gives 1, the reverse of
     * open.
     */
    private void saveLyricMode() {
        switch (this.lyricModeIndex) {
            case 0:
                AppState.maxItems = 2;
                break;

            case 1:
                AppState.maxItems = 0;
                break;

            case 2:
                AppState.maxItems = 1;
                break;

            default:
                break;
        }
        // The lyrics are shown again with the new mode only when AppState.codeA is not -1.
        if (AppState.codeA != -1) {
            AppState.lyricEngine.show(this.host.getCurrentSong(), this.host.getDuration(), AppState.maxItems, 1);
        }
    }

    /**
     * Writes displayIndex to AppState.cursorX and the delay in milliseconds to cursorY. For
     * example, delayIndex 2 gives 20000.
     */
    private void saveDisplaySettings() {
        AppState.cursorX = this.displayIndex;
        // Display mode 1 forces the delay to its last option, stored as 0. This is why the delay
        // row is greyed and skipped in that mode.
        if (this.displayIndex != 2 && this.displayIndex == 1) {
            this.delayIndex = 4;
        }
        switch (this.delayIndex) {
            case 0:
                AppState.cursorY = 5000;
                break;

            case 1:
                AppState.cursorY = 10000;
                break;

            case 2:
                AppState.cursorY = 20000;
                break;

            case 3:
                AppState.cursorY = 30000;
                break;

            case 4:
                AppState.cursorY = 0;
                break;

            default:
                break;
        }
        System.out.println("$$" + this.delayIndex);
    }

    /**
     * Switches the data root to AppState.rootPaths[val] only when KuGou/, KuGou/lyrics/ and
     * KuGou/singerres/ all exist under it. Otherwise neither pathIndex nor basePath changes.
     */
    private void selectDataPath(int val) {
        String path = AppState.rootPaths[val];
        new FileUtil();
        boolean possible = true;
        if (!FileUtil.isDirectory(new StringBuffer(String.valueOf(path)).append("KuGou/").toString())) {
            possible = false;
        }
        if (!FileUtil.isDirectory(new StringBuffer(String.valueOf(path)).append("KuGou/lyrics/").toString())) {
            possible = false;
        }
        if (!FileUtil.isDirectory(new StringBuffer(String.valueOf(path)).append("KuGou/singerres/").toString())) {
            possible = false;
        }
        if (possible) {
            this.pathIndex = val;
            AppState.basePath = AppState.rootPaths[this.pathIndex];
            System.out.println(AppState.basePath);
        }
    }

    /**
     * Sends eqIndex to the audio player, but only when AppState.selecting is set: 0 turns it off,
     * 1 to 6 turn it on with that preset, and 7 turns on custom values and opens the player's
     * editor.
     */
    private void applyEqualizer() {
        if (AppState.selecting) {
            switch (this.eqIndex) {
                case 0:
                    AppState.audioPlayer.setEqEnabled(false);
                    return;

                case 1:
                    AppState.audioPlayer.setEqEnabled(true);
                    AppState.audioPlayer.setEqPreset(1);
                    return;

                case 2:
                    AppState.audioPlayer.setEqEnabled(true);
                    AppState.audioPlayer.setEqPreset(2);
                    return;

                case 3:
                    AppState.audioPlayer.setEqEnabled(true);
                    AppState.audioPlayer.setEqPreset(3);
                    return;

                case 4:
                    AppState.audioPlayer.setEqEnabled(true);
                    AppState.audioPlayer.setEqPreset(4);
                    return;

                case 5:
                    AppState.audioPlayer.setEqEnabled(true);
                    AppState.audioPlayer.setEqPreset(5);
                    return;

                case 6:
                    AppState.audioPlayer.setEqEnabled(true);
                    AppState.audioPlayer.setEqPreset(6);
                    return;

                case 7:
                    // Custom equalizer: load the stored bands and open the editor
                    AppState.audioPlayer.setEqEnabled(true);
                    // savedSelection is read from SettingsStore only while it is still null. When
                    // the store has nothing either, preset 0 is used instead.
                    if (this.savedSelection == null) {
                        this.savedSelection = SettingsStore.getCustomEq();
                    }
                    if (this.savedSelection == null) {
                        AppState.audioPlayer.setEqPreset(0);
                    } else {
                        AppState.audioPlayer.setCustomEq(this.savedSelection);
                    }
                    // Replaces the popup items with the editor's set. pressKey's -7 branch for the
                    // editor puts the page's items back through showMessage.
                    AppState.popupMenu.setItems(AppState.digitCodes, 26);
                    AppState.hasAlarm = true;
                    this.inImagePicker = true;
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Maps (shuffle, loopIndex) to the host's play mode. Without shuffle, loop 0, 1 and 2 give 2,
     * 0 and 1; with shuffle they give 3, 5 and 4. Other loopIndex values send nothing.
     */
    private void applyNetwork() {
        if (this.shuffle) {
            switch (this.loopIndex) {
                case 0:
                    this.host.setPlayMode(3);
                    return;

                case 1:
                    this.host.setPlayMode(5);
                    return;

                case 2:
                    this.host.setPlayMode(4);
                    break;

                default:
                    break;
            }
        } else {
            switch (this.loopIndex) {
                case 0:
                    this.host.setPlayMode(2);
                    return;

                case 1:
                    this.host.setPlayMode(0);
                    return;

                case 2:
                    this.host.setPlayMode(1);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Sets the selected digit from a number key; codes 48 to 57 are MIDP's Canvas.KEY_NUM0 to
     * KEY_NUM9. Numbers outside the digit's range, and all other codes, leave the digit unchanged.
     */
    private void inputDigit(int keyCode) {
        if (this.digitIndex == 0) {
            if (keyCode == 48) {
                this.timeDigits[this.digitIndex] = 0;
            } else if (keyCode == 49) {
                this.timeDigits[this.digitIndex] = 1;
            } else if (keyCode == 50) {
                this.timeDigits[this.digitIndex] = 2;
            }
            // Typing 2 for the hour tens clamps the hour ones to 3, just as the step keys do.
            if (this.timeDigits[this.digitIndex] == 2 && this.timeDigits[this.digitIndex + 1] > 3) {
                this.timeDigits[this.digitIndex + 1] = 3;
            }
        } else if (this.digitIndex == 1) {
            if (keyCode == 48) {
                this.timeDigits[this.digitIndex] = 0;
            } else if (keyCode == 49) {
                this.timeDigits[this.digitIndex] = 1;
            } else if (keyCode == 50) {
                this.timeDigits[this.digitIndex] = 2;
            } else if (keyCode == 51) {
                this.timeDigits[this.digitIndex] = 3;
            } else if (this.timeDigits[0] < 2) {
                if (keyCode == 52) {
                    this.timeDigits[this.digitIndex] = 4;
                } else if (keyCode == 53) {
                    this.timeDigits[this.digitIndex] = 5;
                } else if (keyCode == 54) {
                    this.timeDigits[this.digitIndex] = 6;
                } else if (keyCode == 55) {
                    this.timeDigits[this.digitIndex] = 7;
                } else if (keyCode == 56) {
                    this.timeDigits[this.digitIndex] = 8;
                } else if (keyCode == 57) {
                    this.timeDigits[this.digitIndex] = 9;
                }
            }
        } else if (this.digitIndex == 2) {
            // The minute tens accept only 0 to 5.
            if (keyCode == 48) {
                this.timeDigits[this.digitIndex] = 0;
            } else if (keyCode == 49) {
                this.timeDigits[this.digitIndex] = 1;
            } else if (keyCode == 50) {
                this.timeDigits[this.digitIndex] = 2;
            } else if (keyCode == 51) {
                this.timeDigits[this.digitIndex] = 3;
            } else if (keyCode == 52) {
                this.timeDigits[this.digitIndex] = 4;
            } else if (keyCode == 53) {
                this.timeDigits[this.digitIndex] = 5;
            }
        } else if (this.digitIndex == 3) {
            if (keyCode == 48) {
                this.timeDigits[this.digitIndex] = 0;
            } else if (keyCode == 49) {
                this.timeDigits[this.digitIndex] = 1;
            } else if (keyCode == 50) {
                this.timeDigits[this.digitIndex] = 2;
            } else if (keyCode == 51) {
                this.timeDigits[this.digitIndex] = 3;
            } else if (keyCode == 52) {
                this.timeDigits[this.digitIndex] = 4;
            } else if (keyCode == 53) {
                this.timeDigits[this.digitIndex] = 5;
            } else if (keyCode == 54) {
                this.timeDigits[this.digitIndex] = 6;
            } else if (keyCode == 55) {
                this.timeDigits[this.digitIndex] = 7;
            } else if (keyCode == 56) {
                this.timeDigits[this.digitIndex] = 8;
            } else if (keyCode == 57) {
                this.timeDigits[this.digitIndex] = 9;
            }
        }
    }

    /**
     * Records a press: it is queued for one pressKey call on the next update and marked pending so
     * update can time the hold. A new press also stops any repeat still running.
     */
    protected final void handleKey(int keyCode) {
        this.queuedKey = keyCode;
        this.pendingKey = keyCode;
        this.heldTicks = 0;
        this.heldKey = 0;
    }

    /**
     * A release before AppState.codeB ticks marks a short press in lastKey. Every release stops
     * the repeat and clears the counters.
     */
    protected final void handleKeyRelease() {
        if (this.heldTicks < AppState.codeB) {
            this.lastKey = this.pendingKey;
        }
        this.prevKey = this.heldKey;
        this.heldKey = 0;
        this.heldTicks = 0;
        this.pendingKey = 0;
    }

    /**
     * Does nothing when the page is already shown. Otherwise it resets the cursor and scrolling,
     * loads the page's title image from the theme folder, and rebuilds the rows before recording
     * the new page.
     */
    private void setPage(int page) {
        if (page != this.currentPage) {
            this.cursor = 0;
            this.scrollTop = 0;
            switch (page) {
                case 1:
                    this.titleImage = ImageLoader2.loadImage(new StringBuffer(String.valueOf(AppState.statusText)).append("/mainTitle_sc").toString());
                    break;

                case 2:
                    this.titleImage = ImageLoader2.loadImage(new StringBuffer(String.valueOf(AppState.statusText)).append("/playModeTitle_sc").toString());
                    break;

                case 3:
                    this.titleImage = ImageLoader2.loadImage(new StringBuffer(String.valueOf(AppState.statusText)).append("/normalTitle_sc").toString());
                    break;

                case 4:
                    this.titleImage = ImageLoader2.loadImage(new StringBuffer(String.valueOf(AppState.statusText)).append("/connectNsaveTtitle_sc").toString());
                    break;

                case 5:
                    this.titleImage = ImageLoader2.loadImage(new StringBuffer(String.valueOf(AppState.statusText)).append("/eqTitle_sc").toString());
                    break;

                case 6:
                    this.titleImage = ImageLoader2.loadImage(new StringBuffer(String.valueOf(AppState.statusText)).append("/displayTitle_sc").toString());
                    break;

                case 7:
                    this.titleImage = ImageLoader2.loadImage(new StringBuffer(String.valueOf(AppState.statusText)).append("/plusSettingTitle_sc").toString());
                    break;

                default:
                    break;
            }
            // buildItems runs before currentPage changes, and for page 1 it places the cursor on
            // pendingPage.
            buildItems(page);
            this.currentPage = page;
            AppState.orderPending = true;
        }
    }

    /**
     * Tints the six tiled backgrounds with factors taken from ImageLoader2.scales for the theme;
     * theme 7 leaves them as loaded.
     */
    private void scaleImages(int val) {
        if (val != 7) {
            float r = ImageLoader2.scales[val][0];
            // The three factors are passed to tint as the table's entries 0, 2 divided by 3, and
            // 1, in that order.
            float g = ImageLoader2.scales[val][2] / 3.0f;
            float b = ImageLoader2.scales[val][1];
            this.titleBg.setImage(ImageLoader2.tint(this.titleBg.getImage(), r, g, b), this.titleBg.getWidth(), this.titleBg.getHeight());
            this.listBg.setImage(ImageLoader2.tint(this.listBg.getImage(), r, g, b), this.listBg.getWidth(), this.listBg.getHeight());
            this.topBg.setImage(ImageLoader2.tint(this.topBg.getImage(), r, g, b), this.topBg.getWidth(), this.topBg.getHeight());
            this.selectBg.setImage(ImageLoader2.tint(this.selectBg.getImage(), r, g, b), this.selectBg.getWidth(), this.selectBg.getHeight());
            this.selectBgBlack.setImage(ImageLoader2.tint(this.selectBgBlack.getImage(), r, g, b), this.selectBgBlack.getWidth(), this.selectBgBlack.getHeight());
            this.panelBg.setImage(ImageLoader2.tint(this.panelBg.getImage(), r, g, b), this.panelBg.getWidth(), this.panelBg.getHeight());
        }
    }

    /**
     * Registers this screen as the popup listener, sets the popup items for the page, and refills
     * items with the page's rows. pressKey's row checks depend on the row order built here.
     */
    private void buildItems(int page) {
        AppState.popupMenu.setListener(this);
        showMessage(page);
        this.items.removeAllElements();
        this.cursor = 0;
        SettingsItem item;
        switch (page) {
            case 1:  // The main menu
                for (int i = 0; i < mainMenuItems.length; i++) {
                    this.items.addElement(new SettingsItem(mainMenuItems[i], 0));
                }
                // The main menu's cursor goes back to pendingPage rather than staying on 0.
                this.cursor = this.pendingPage;
                return;
            case 2:  // Play mode settings
                this.items.addElement(SettingsItem.createToggle(playModeNames[0], this.shuffle));
                this.items.addElement(SettingsItem.createChoice(playModeNames[1], loopNames, this.loopIndex));
                return;
            case 3:
                this.items.addElement(SettingsItem.createToggle("Автоматически", this.autoLoad));
                return;
            case 4:  // Network settings
                this.items.addElement(SettingsItem.createChoice(connectNames[0], apnNames, this.networkIndex));
                this.items.addElement(SettingsItem.createToggle(connectNames[1], this.dataEnabled));
                this.items.addElement(SettingsItem.createToggle("Настройка сети", AppState.repeatEnabled));
                this.items.addElement(SettingsItem.createChoice(connectNames[2], dataPaths, this.pathIndex));
                return;
            case 5:  // The equalizer presets
                this.items.addElement(SettingsItem.createChoice("Аудио режим", eqPresetNames, this.eqIndex));
                return;
            case 6:  // Display themes and layout
                this.items.addElement(SettingsItem.createChoice(displayItemNames[0], colorNames, this.colorIndex));
                this.items.addElement(SettingsItem.createChoice(displayItemNames[1], lyricViewNames, this.displayIndex));
                this.items.addElement(SettingsItem.createChoice(displayItemNames[2], delayNames, this.delayIndex));
                this.items.addElement(SettingsItem.createToggle(displayItemNames[3], this.isOnline));
                this.items.addElement(SettingsItem.createChoice(displayItemNames[4], lyricModeNames, this.lyricModeIndex));
                this.items.addElement(SettingsItem.createToggle(displayItemNames[5], AppState.dirty));
                // Text style entry: a bold checkbox plus a size choice
                boolean[] boldSelected = new boolean[]{AppState.debug};
                // Type 3 row with one bold flag and three sizes. selected is 0-based while
                // AppState.mode is 1-based.
                item = new SettingsItem(displayItemNames[6], 3);
                item.flagNames = boldNames;
                item.flags = boldSelected;
                item.options = sizeNames;
                item.selected = AppState.mode - 1;
                this.items.addElement(item);
                // Row 7 shows the inverse of showFullText.
                this.items.addElement(SettingsItem.createToggle(displayItemNames[7], !this.showFullText));
                return;
            case 7:  // The alarm clock settings
                this.items.addElement(SettingsItem.createToggle("Спящий режим", this.alarmOn));
                this.items.addElement(SettingsItem.createToggle("Настройка будильника", AppState.alarmSet));
                return;
            default:
                break;
        }
    }

    /**
     * Handles popup commands: "toggle mark" goes to MenuActions, and "into" closes the popup and
     * runs the selected item's command. "backto root" and any other command do nothing here.
     */
    public final void handleCallback(String command, PopupItem selectedItem) {
        resetHold();
        if (!command.equals("backto root")) {
            if (command.equals("toggle mark")) {
                MenuActions.toggleMark(selectedItem);
                return;
            }
            if (command.equals("into")) {
                AppState.popupMenu.setOpen(false);
                switch (selectedItem.getCommand()) {
                    // 56 leaves the screen, 71 acts like -5 on the current row, 72 asks for the
                    // reset confirmation, and 73 to 79 set equalizer presets 0 to 6 directly on
                    // the audio player.
                    case 56:
                        commitSettings();
                        KuGouPlayer.screen.setScreen(this.menuId);
                        return;
                    case 71:
                        pressKey(-5);
                        return;
                    case 72:
                        this.dialog = new ScrollText("\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f", "\u0412\u044b \u0443\u0432\u0435\u0440\u0435\u043d\u044b, \u0447\u0442\u043e \u0432\u044b \u0445\u043e\u0442\u0438\u0442\u0435, \u0447\u0442\u043e\u0431\u044b \u0432\u0441\u0435 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u044b \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0431\u044b\u043b\u0438 \u043f\u043e \u0443\u043c\u043e\u043b\u0447\u0430\u043d\u0438\u044e?", "\u0414\u0430", "\u041d\u0435\u0442", 26);
                        this.showDialog = true;
                        return;
                    case 73:
                        AppState.audioPlayer.setEqPreset(0);
                        return;
                    case 74:
                        AppState.audioPlayer.setEqPreset(1);
                        return;
                    case 75:
                        AppState.audioPlayer.setEqPreset(2);
                        return;
                    case 76:
                        AppState.audioPlayer.setEqPreset(3);
                        return;
                    case 77:
                        AppState.audioPlayer.setEqPreset(4);
                        return;
                    case 78:
                        AppState.audioPlayer.setEqPreset(5);
                        return;
                    case 79:
                        AppState.audioPlayer.setEqPreset(6);
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Clears all pending, queued, short-press and held key state, so no repeat carries over after
     * a popup action or a page change.
     */
    private void resetHold() {
        this.heldTicks = 0;
        this.heldKey = 0;
        this.lastKey = 0;
        this.queuedKey = 0;
        this.pendingKey = 0;
    }

    /**
     * Opens the sleep editor, filled with the current clock time unless selectionFlags[16] shows a
     * timer already set. In that case the digits from the last edit are kept.
     */
    private void openAlarmTime() {
        this.timeEditing = true;
        AppState.orderPending = true;
        if (!AppState.selectionFlags[16]) {
            TimeZone tz = TimeZone.getDefault();
            Calendar calendar = Calendar.getInstance(tz);

            this.timeDigits = new int[4];
            int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
            // Splits the hour into tens and ones: 9 gives 0 and 9, and 17 gives 1 and 7.
            if (currentHour < 10) {
                this.timeDigits[0] = 0;
                this.timeDigits[1] = currentHour;
            } else {
                this.timeDigits[0] = currentHour / 10;
                this.timeDigits[1] = currentHour % 10;
            }
            int currentMinute = calendar.get(Calendar.MINUTE);
            if (currentMinute < 10) {
                this.timeDigits[2] = 0;
                this.timeDigits[3] = currentMinute;
            } else {
                this.timeDigits[2] = currentMinute / 10;
                this.timeDigits[3] = currentMinute % 10;
            }
        }
        // Fixed digit-cell positions for the two layouts. Each cell is 20 by 22 px, and any other
        // downloadCount leaves the bounds as they were.
        switch (AppState.downloadCount) {
            case 1:
                this.digitBounds[0][0] = 53;
                this.digitBounds[0][1] = 145;
                this.digitBounds[1][0] = 81;
                this.digitBounds[1][1] = 145;
                this.digitBounds[2][0] = 146;
                this.digitBounds[2][1] = 145;
                this.digitBounds[3][0] = 175;
                this.digitBounds[3][1] = 145;
                for (int i = 0; i < 4; i++) {
                    this.digitBounds[i][2] = 20;
                    this.digitBounds[i][3] = 22;
                }
                return;
            case 2:
                this.digitBounds[0][0] = 30;
                this.digitBounds[0][1] = 105;
                this.digitBounds[1][0] = 51;
                this.digitBounds[1][1] = 105;
                this.digitBounds[2][0] = 110;
                this.digitBounds[2][1] = 105;
                this.digitBounds[3][0] = 131;
                this.digitBounds[3][1] = 105;
                for (int i = 0; i < 4; i++) {
                    this.digitBounds[i][2] = 20;
                    this.digitBounds[i][3] = 22;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the sleep editor: a centred panel titled from AppState.playlistNames[56], two dark
     * boxes for hours and minutes, four digits with the selected one highlighted, a colon, and two
     * triangles beside the selected pair.
     */
    private void paintTimeEditor(Graphics g, Font font) {
        g.setFont(font);
        int panelX = 0 + ((this.screenWidth - this.panelBg.getWidth()) / 2);
        int panelY = 0 + ((this.screenHeight - this.panelBg.getHeight()) / 2);
        ByteUtil.drawBackground(this.panelBg, panelX, panelY, g);
        g.setColor(0xffffff);
        g.drawString(AppState.playlistNames[56], this.screenWidth >> 1, panelY + font.getHeight() + 5, 33);
        g.setColor(0x4B4B4B);
        switch (AppState.downloadCount) {
            case 1:
                g.fillRect(43, 141, 70, 30);
                g.fillRect(136, 141, 70, 30);
                break;
            case 2:
                g.fillRect(25, 101, 50, 30);
                g.fillRect(105, 101, 50, 30);
                break;
            default:
                break;
        }
        for (int i = 0; i < 4; i++) {
            if (i == this.digitIndex) {
                g.setColor(0x808080);
                g.fillRect(this.digitBounds[i][0], this.digitBounds[i][1], this.digitBounds[i][2], this.digitBounds[i][3]);
                g.setColor(0x99ff33);
            } else {
                g.setColor(0xffffff);
            }
            // Each digit is centred in its cell at x + (20 - text width) / 2. Anchor 20 is left
            // plus top.
            g.drawString(new StringBuffer().append(this.timeDigits[i]).toString(), this.digitBounds[i][0] + ((this.digitBounds[i][2] - font.stringWidth(new StringBuffer().append(this.timeDigits[i]).toString())) / 2), this.digitBounds[i][1] + ((this.digitBounds[i][3] - font.getHeight()) / 2), 20);
        }
        g.setColor(0xffffff);
        switch (AppState.downloadCount) {
            case 1:
                g.drawString(":", this.screenWidth / 2, 165, 33);
                // While digitIndex is 0 or 1, the triangles mark the hour box above and below;
                // otherwise they mark the minute box.
                if (this.digitIndex < 2) {
                    g.fillTriangle(78, 132, 74, 138, 82, 138);
                    g.fillTriangle(78, 180, 74, 174, 82, 174);
                    return;
                }
                g.fillTriangle(170, 132, 166, 138, 174, 138);
                g.fillTriangle(170, 180, 166, 174, 174, 174);
                return;
            case 2:
                g.drawString(":", this.screenWidth / 2, 130, 33);
                if (this.digitIndex < 2) {
                    g.fillTriangle(50, 94, 46, 99, 54, 99);
                    g.fillTriangle(50, 138, 46, 133, 54, 133);
                    return;
                }
                g.fillTriangle(130, 94, 126, 99, 134, 99);
                g.fillTriangle(130, 138, 126, 133, 134, 133);
                return;
            default:
                return;
        }
    }

    /**
     * Opens the alarm editor, filled from AppState.alarmHour and alarmMinute, with the same cell
     * layout as openAlarmTime. Unlike the sleep editor, it always starts from the saved values.
     */
    private void openAlarmEdit() {
        this.alarmEditing = true;
        AppState.orderPending = true;
        this.timeDigits = new int[4];
        // Splits the saved hour into tens and ones, so 6 gives 0 and 6.
        if (AppState.alarmHour < 10) {
            this.timeDigits[0] = 0;
            this.timeDigits[1] = AppState.alarmHour;
        } else {
            this.timeDigits[0] = AppState.alarmHour / 10;
            this.timeDigits[1] = AppState.alarmHour % 10;
        }
        if (AppState.alarmMinute < 10) {
            this.timeDigits[2] = 0;
            this.timeDigits[3] = AppState.alarmMinute;
        } else {
            this.timeDigits[2] = AppState.alarmMinute / 10;
            this.timeDigits[3] = AppState.alarmMinute % 10;
        }

        // Same fixed cell layout as the sleep editor, chosen by downloadCount.
        switch (AppState.downloadCount) {
            case 1:
                this.digitBounds[0][0] = 53;
                this.digitBounds[0][1] = 145;
                this.digitBounds[1][0] = 81;
                this.digitBounds[1][1] = 145;
                this.digitBounds[2][0] = 146;
                this.digitBounds[2][1] = 145;
                this.digitBounds[3][0] = 175;
                this.digitBounds[3][1] = 145;
                for (int i = 0; i < 4; i++) {
                    this.digitBounds[i][2] = 20;
                    this.digitBounds[i][3] = 22;
                }
                return;
            case 2:
                this.digitBounds[0][0] = 30;
                this.digitBounds[0][1] = 105;
                this.digitBounds[1][0] = 51;
                this.digitBounds[1][1] = 105;
                this.digitBounds[2][0] = 110;
                this.digitBounds[2][1] = 105;
                this.digitBounds[3][0] = 131;
                this.digitBounds[3][1] = 105;
                for (int i = 0; i < 4; i++) {
                    this.digitBounds[i][2] = 20;
                    this.digitBounds[i][3] = 22;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Same drawing as paintTimeEditor, but with the alarm editor's fixed title instead of a title
     * from playlistNames.
     */
    private void paintInstallPrompt(Graphics g, Font font) {
        g.setFont(font);
        int panelX = 0 + ((this.screenWidth - this.panelBg.getWidth()) / 2);
        int panelY = 0 + ((this.screenHeight - this.panelBg.getHeight()) / 2);
        ByteUtil.drawBackground(this.panelBg, panelX, panelY, g);
        g.setColor(0xffffff);
        g.drawString("\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0430 \u0431\u0443\u0434\u0438\u043b\u044c\u043d\u0438\u043a\u0430", this.screenWidth >> 1, panelY + font.getHeight() + 5, 33);
        g.setColor(0x4B4B4B);
        switch (AppState.downloadCount) {
            case 1:
                g.fillRect(43, 141, 70, 30);
                g.fillRect(136, 141, 70, 30);
                break;
            case 2:
                g.fillRect(25, 101, 50, 30);
                g.fillRect(105, 101, 50, 30);
                break;
            default:
                break;
        }
        for (int i = 0; i < 4; i++) {
            if (i == this.digitIndex) {
                g.setColor(0x808080);
                g.fillRect(this.digitBounds[i][0], this.digitBounds[i][1], this.digitBounds[i][2], this.digitBounds[i][3]);
                g.setColor(0x99ff33);
            } else {
                g.setColor(0xffffff);
            }
            g.drawString(new StringBuffer().append(this.timeDigits[i]).toString(), this.digitBounds[i][0] + ((this.digitBounds[i][2] - font.stringWidth(new StringBuffer().append(this.timeDigits[i]).toString())) / 2), this.digitBounds[i][1] + ((this.digitBounds[i][3] - font.getHeight()) / 2), 20);
        }
        g.setColor(0xffffff);
        switch (AppState.downloadCount) {
            case 1:
                g.drawString(":", this.screenWidth / 2, 165, 33);
                if (this.digitIndex < 2) {
                    g.fillTriangle(78, 132, 74, 138, 82, 138);
                    g.fillTriangle(78, 180, 74, 174, 82, 174);
                    return;
                }
                g.fillTriangle(170, 132, 166, 138, 174, 138);
                g.fillTriangle(170, 180, 166, 174, 174, 174);
                return;
            case 2:
                g.drawString(":", this.screenWidth / 2, 130, 33);
                if (this.digitIndex < 2) {
                    g.fillTriangle(50, 94, 46, 99, 54, 99);
                    g.fillTriangle(50, 138, 46, 133, 54, 133);
                    return;
                }
                g.fillTriangle(130, 94, 126, 99, 134, 99);
                g.fillTriangle(130, 138, 126, 133, 134, 133);
                return;
            default:
                return;
        }
    }

    /**
     * Sets FontHolder.font from the bold flag (AppState.debug) and AppState.mode. Bold uses
     * Resources.fonts 20, 19 and 18 for modes 1, 2 and 3, and regular uses 26, 25 and 24. Any
     * other mode leaves the font as it was.
     */
    public static void applyFontSize() {
        if (AppState.debug) {
            switch (AppState.mode - 1) {
                case 0:
                    FontHolder.font = Resources.fonts[20];
                    break;

                case 1:
                    FontHolder.font = Resources.fonts[19];
                    return;

                case 2:
                    FontHolder.font = Resources.fonts[18];
                    return;

                default:
                    break;
            }
            return;
        }
        switch (AppState.mode - 1) {
            case 0:
                FontHolder.font = Resources.fonts[26];
                break;

            case 1:
                FontHolder.font = Resources.fonts[25];
                return;

            case 2:
                FontHolder.font = Resources.fonts[24];
                return;

            default:
                break;
        }
    }

    /**
     * On page 7, unchecks the alarm toggle at index 1. The size check keeps it from reaching past
     * the row list.
     */
    public final void refresh() {
        if (this.currentPage == 7 && this.items.size() > 1) {
            ((SettingsItem) this.items.elementAt(1)).checked = false;
        }
    }
}
