import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/** The program's static state: settings, screen and playback flags, paths and UI tables. */
public final class AppState {

    // screen and skin
    static int screenWidth = 240;
    /**
     * Defaults for a 240x320 screen. barWidth, lockFrameX and lockFrameY start from the same size.
     */
    static int screenHeight = 320;
    static String statusText = "max";           // skin folder in the jar
    static int downloadCount = 1;               // skin size index (1-based)
    static int[][] layoutRects = {{0, 296, 240, 24}, {0, 184, 176, 24}};
    static int codeA = 20;                      // frames per second
    static int codeB = 6;                       // long-press ticks
    static int holdDelay = 6;
    static int keyRepeatDelay = 6;
    static int longPressFrames = 6;
    static int slideFrames = 4;
    static int slideSteps = 3;
    static int scrollSteps = 3;
    static int pressKey = 1;                    // device profile, 2 = low-end
    static String listTopMargin = "max/popupTips_bg";
    static String defaultLang = "ru";
    static Image backgroundImage;
    static int barWidth = 240;
    static int barHeight = 28;
    static Image lockImage;
    static int lockFrameX = 240;
    static int lockFrameY = 320;

    // main loop and redraw flags
    static boolean pendingRedraw = true;
    static boolean orderPending = true;
    static boolean hasAlarm = true;
    static boolean modalShown;
    static boolean inSearch;
    static boolean partialLoad;
    static int colorTheme = 7;
    static int appliedTheme = 7;
    static boolean started;                     // start-up done, set by KuGouPlayer
    static boolean hasFileApi;                  // the phone has JSR-75 (set at start)
    static boolean inTransition;
    static int frameCounter = 1;                // play mode
    static boolean playToggled;
    static boolean listDirty;
    static boolean soundOn = true;
    static boolean orderDone;

    // volume, key lock, lights
    static boolean volumeBarShown;
    static int volume = 50;                     // 0..100
    static int volumeIconPressed;               // 1 down, 2 up
    static int volumeBarIdleTicks;
    static boolean refreshing;                  // keys locked
    static boolean keyLock;
    static int rowHeight;                       // '*' presses
    static int refreshCount;
    static int cursorX;                         // backlight mode
    static int cursorY;                         // backlight time, ms

    // playback and now-playing
    static boolean moveLocked;                  // seeking
    static boolean canSeek = true;
    static int fontSize;                        // seek state
    static long lastActivity = -1L;             // seek target
    static long lastSaved;
    static long cacheSize;
    static boolean useCache;
    static boolean cacheWarm;
    static int channelCount;
    static int bitrate;                         // track change direction
    static boolean pendingDelete;
    static boolean pendingAdvance;
    static boolean showTitles;
    static long lastPing;
    static boolean dirty = true;                // spectrum on
    static int selectedTab;
    static boolean resetTitleScroll;
    static boolean seeking;                     // network activity icon
    static int lineSpacing;                     // icon set
    static boolean shuffle;
    static int lineCount;
    static boolean visible;                     // online list shown on screen 4
    static int snapOffset;
    static int songCount;
    static int ringtoneCount;
    static int maxRows;
    static String currentPath;
    static String lastFilePath;
    static String activeAccount = "Неизвестный";

    // notices and dialogs
    static boolean resumeOnCall;
    static int taskLimit;
    /**
     * Shared Vector: each of its own methods is synchronized, but a check spanning several calls
     * is not.
     */
    static Vector pendingTasks = new Vector();
    static int taskCount;
    static String searchQuery = "";
    static String searchHint = "";
    static boolean alertShown;
    static String alertText = "0";
    static int maxLength;
    static boolean alertModal;
    static String defaultUrl;
    static boolean connected;                   // status line shows a message
    static Object pendingOrder;
    static String[] historyNames;
    static String[] playlistNames;
    static String[][] menuItems;
    static int progressValue;
    // menu tables, "id|label" with '>' before a submenu's items, read by Resources.loadLanguage
    static String[] defaultSoftkeys, emptySongsSoftkeys, songSoftkeys, groupSongSoftkeys, playlistSoftkeys,
            playlistSongSoftkeys, ringtoneSoftkeys, auditionSoftkeys, skinPresetA, browserMenuItems,
            itemMenuItems, shortSeqFull, shortSeqCompact, digitCodes;

    // progress panels
    static int errorCode;
    static boolean taskDone;
    static boolean exiting;
    static boolean buffering;
    static int popupState;
    static int popupOffset;

    // alarm clock and sleep timer
    static boolean alarmSet;
    static long alarmTime;                      // ms
    static int alarmHour;
    static int alarmMinute;
    static int songCountBefore;                 // the counts when a song was last played from the list
    static int ringtoneCountBefore;
    static Player alarmPlayer;
    static boolean sleepTimerSet;
    static boolean sleepTomorrow;               // sleep time is past midnight
    /**
     * So the range is 0..86399. For example, 23:30 is 23 * 3600 + 30 * 60 = 84600.
     */
    static int sleepTime;                       // seconds of the day

    // network and update
    static String gateway = "10.0.0.172";       // CMWAP gateway, JAD attribute KuGou-Gateway
    static boolean online = true;               // ask before connecting
    static int connectAction;                   // what dialog 14 connects to
    static String pendingLink;                  // link of screen 5 waiting for dialog 14
    static String updateUrl;                    // where the new version is downloaded
    static boolean writeLocked;                 // forced update
    static boolean reconnectPending;
    static boolean inputLocked;
    static boolean hasPreview;
    static int accessPoint;                     // 0 CMWAP, 1 CMNET
    static boolean wantsUpdate = true;
    static boolean repeatEnabled;               // auto-connect
    static boolean isBusy;
    static boolean vibrate;
    static boolean showHelp = true;             // the phone renames files and keeps their names
    static boolean hasNetwork;
    /**
     * AppCore puts this into every imei= and &ID= parameter. Until it is assigned, those
     * parameters go out empty.
     */
    static String currentDir = "";              // device key
    static byte[] payloadKey;
    static byte[] payloadBuffer;

    // paths on the card (without file:///)
    static String defaultRoot = "e/";
    /**
     * Roots and directories are joined without a separator, so every entry ends in '/'. For
     * example, "e/" + "KuGou/songs/" gives "e/KuGou/songs/", where Browser saves downloads.
     */
    static String[] rootPaths = {"c/", "e/"};
    static String serviceDir = "KuGou/service/";
    static String ringsDir = "KuGou/rings/";
    static String songsDir = "KuGou/songs/";
    static String bgImagesDir = "KuGou/background/";
    /**
     * Extensions are separated by '|'.
     */
    static String imageExtensions = "jpg|png|jpeg";
    /**
     * Copied once at class initialisation, so a later change to defaultRoot does not move
     * basePath. It must stay declared after defaultRoot, or it would start as null.
     */
    static String basePath = defaultRoot;

    // kept settings and last position
    static int pageNumber;                      // photo display
    static int maxItems = 2;                    // lyric type
    static boolean needsSave;                   // auto-play at start
    static int lyricOffset;
    /**
     * One flag per entry, indexes 0..16.
     */
    static boolean[] selectionFlags = new boolean[17];
    static int bufferPercent = 3;               // last screen
    static int sampleRate = -1;                 // last list type
    static String lastUrl = "";                 // last list key
    static int retryCount = -1;                 // last song index
    static long startTime = -1L;                // last position, us
    static boolean firstRun = true;
    static boolean cacheEnabled;
    static boolean debug;                       // bold lyrics font
    static int mode = 2;                        // lyrics font size 1..3
    static boolean ringing = true;              // sign check
    static boolean selecting = true;            // equaliser page and AudioPlayer

    // the program's parts
    static DialogManager dialogManager;         // dialog queue
    /**
     * These start null and are assigned elsewhere; nothing in this class creates them.
     */
    static PopupMenu popupMenu;                 // popup menu
    static Marquee mainMenu;                    // status line
    static ScrollText alertDialog;              // announcement
    static LyricEngine lyricEngine;             // lyrics engine
    static PlayerCanvas playerCanvas;           // singer photo
    static BarAnimation currentTrack;           // spectrum
    static BgImageLoader listCanvas;            // background images
    static DownloadQueue downloadForm;
    static RingtoneBrowser ringtoneBrowser;
    static RingtoneOrderPage orderForm;
    static LinkDirectoryScreen resultView;      // online link directory
    static AudioPlayer audioPlayer;             // equaliser
}
