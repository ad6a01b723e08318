/*
 * Runs the ringtone portal screen. It shows a home page with a search banner and three cached
 * section lists, paged views of downloaded playlists, and the order, listen and download flows
 * started from them. Playlists are fetched over HTTP by fetchPlaylist, stored as files under the
 * service directory and read back by loadPlaylistFile. A request that misses the cache is pushed
 * onto pageStack, where the run loop started by the constructor fetches it, swaps currentPlaylist
 * and calls loadPage. pageLoadState, listLoadState and itemLoadState use -2 for idle, -1 for a
 * running request and -3 for a failed one, and drawing and key handling both branch on them. Key
 * presses are only stored when they arrive and are acted on in update, which also runs the
 * page-slide animation.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * MenuList supplies the items list, the selected index and the scroll position that hold the
 * on-screen sections. Runnable's run method is the page-download worker, which the constructor
 * starts once.
 */
public final class RingtoneBrowser extends MenuList implements PopupMenuListener, Runnable {
    /**
     * Order type copied from the last entered portal entry. It picks the path taken by
     * confirmOrder, downloadItem and downloadFree: 0 is the free path, 1 to 3 the others.
     */
    private int orderType;
    private TextBox contentBox;
    /**
     * Thread for the current download-address request. Cancelling with the right soft key only
     * drops this reference.
     */
    private Thread worker;
    /**
     * 30-second timer armed by downloadItem and downloadFree. It is cancelled and nulled when the
     * user cancels the request.
     */
    private Timer timeoutTimer;
    private int screenWidth;
    private int screenHeight;
    private PlaylistManager playlistManager;
    private FileUtil fileStore;
    /**
     * Index in currentPlaylist of the first entry on the current page. goBack reloads a page from
     * the copy saved in its history entry.
     */
    private int pageOffset;
    /**
     * One past the last entry shown on the page, so nextPage starts the following page here.
     */
    private int pageEnd;
    /**
     * Rows per page, counting the previous and next rows. The constructor resets it from the list
     * height.
     */
    private int itemsPerPage = 10;
    private PlaylistParser playlistParser;
    /**
     * Playlist that the paged view draws its entries from. reset() is called on the old one before
     * it is replaced.
     */
    private QueryResult currentPlaylist;
    /**
     * Client for playlist fetches. A user cancel nulls it, and fetchPlaylist creates a new one on
     * the next call.
     */
    private HttpClient httpClient;
    /**
     * Timeout timer armed for each fetchPlaylist request and cancelled once the request returns.
     */
    private Timer searchTimer;
    /**
     * Client for download-address requests. Any request still running on it is cancelled before a
     * new one starts.
     */
    private HttpClient secondaryHttp;
    private RingDetailParser detailParser;
    private ResponseDetail ringDetail;
    /**
     * Order or download address set by showDetail from the response. It starts as the bare scheme
     * prefix.
     */
    private String lastUrl = "http://";
    private OrderResponseParser orderParser;
    private SongInfoParser songInfoParser;
    private OrderResponse selectedItem;
    /**
     * Address taken by showRingInfo from the response, either plain or decoded with xorWithKey.
     */
    private String resolvedUrl = "http://";
    private ResponseParser replyParser;
    private OrderReply orderReply;
    private ScrollText dialog;
    /**
     * Pages left behind, newest last. goBack takes from the end, and buildHomePage restores the
     * home selection from element 0 before clearing the history.
     */
    private Vector history;
    private boolean firstLoad;
    private ResourceRequest currentPage;
    /**
     * Requests waiting for the run loop. It is a java.util.Stack, so the request pushed last is
     * fetched first.
     */
    private Stack pageStack;
    private boolean dialogShowing;
    /**
     * Order-step state: -1 shows the processing box and makes isBusy true.
     */
    private int itemLoadState;
    /**
     * Download-address state: -1 shows the connecting box, -3 shows the no-access box until the
     * left soft key dismisses it.
     */
    private int listLoadState;
    /**
     * Playlist-fetch state with the same -2/-1/-3 meanings. List navigation in update only runs
     * while it is -2.
     */
    private int pageLoadState;
    /**
     * Set by a user cancel during a playlist fetch. fetchPlaylist checks it between steps, and run
     * and loadCategories clear it once their work ends.
     */
    private boolean cancelled;
    /**
     * What the dialog's keys do. With 0, -5 or -6 runs confirmOrder. With 1, they start
     * ConfirmOrderTask. With 2, they just close the dialog.
     */
    private int dialogAction;
    /**
     * Rows for paging back and forward. They are static but rebuilt at screen width by each
     * constructor call, and onResult matches entered rows against their text.
     */
    private static ListRow prevItem;
    private static ListRow nextItem;
    /**
     * List version passed to buildUrl for worker requests. In the code shown it is set only from a
     * cached list in openSelected.
     */
    private int listVersion;
    /**
     * dragStart holds the pressed key until it turns into a repeat, dragDelta is the key repeated
     * on each update, dragRelease marks a short press just released, and dragFrames counts updates
     * while the key is held.
     */
    private int dragStart;
    private int pendingKey;
    private int dragRelease;
    private int dragDelta;
    private int dragFrames;
    /**
     * Slide-animation state. scrollOffset moves from 0 toward plus or minus the page-frame width,
     * and scrollForward gives the direction.
     */
    private boolean scrolling;
    private boolean scrollForward;
    private int scrollOffset;
    /**
     * True from buildHomePage until a section list is opened. Together with a null currentPage it
     * marks the home page for openSelected, getOpenedIndex and usesDefaultTitle.
     */
    private boolean needsReload = false;
    /**
     * Set when a list is entered from the home page. After a failed or cancelled fetch it puts
     * needsReload and currentPage back to their home-page values.
     */
    private boolean fromSearch = false;
    /**
     * Cumulative row positions of the home sections, worked out in buildHomePage.
     */
    private int sectionY2;
    private int sectionY1;
    private int sectionY3;
    /**
     * Open list: 1 and 2 are the two home sections with fixed addresses, 3 and 4 open the
     * listen/download menu on entry, 5 lays out search results, and 0 is set by resetState.
     */
    private int mode;
    /**
     * One shared request used as the history base entry by openSelected and startSearch. Its
     * fields are overwritten each time it is used.
     */
    private final ResourceRequest emptyPage = new ResourceRequest();
    /**
     * Top and height of the list area in pixels. onResult uses their sum to find rows that run
     * past the bottom.
     */
    private int listTop = 30;
    private int listHeight = 260;
    private int rowHeightSmall;
    private int rowHeight;
    private boolean searchActive;
    private Image background;
    ListRow searchItem;
    private String searchText;
    private NestedListItem searchList;
    /**
     * Rows shown under the search field in search mode, one row per entry.
     */
    private String[] searchMenuItems = {"Поиск Рингтонов"};
    private Form searchForm;
    private Command okCommand;
    private Command cancelCommand;
    private TextField searchField;
    /**
     * While true, drawContent paints the three-entry action menu and processKey and update steer
     * it with auditionSelection.
     */
    private boolean auditionMenuShown;
    private static final String[] auditionActions;
    private int auditionSelection;
    /**
     * Entry waiting for an action from the listen/download menu.
     */
    private PortalItem pendingItem;

    static {
        new PortalItem("Дорожки");
        new PortalItem("Назад");
        // The constructor rebuilds these two rows at screen width.
        prevItem = null;
        nextItem = null;
        new PortalItem("Другие рингтоны");
        new PortalItem("Подробнее");
        new PortalItem("Лучшие мелодии");
        new PortalItem("Рингтоны сейчас");
        // Index 0 listens, 1 downloads, 2 closes the menu. processKey, confirmOrder, listening and
        // orderRingtone test auditionSelection against these positions.
        auditionActions = new String[]{"Слушать", "Скачать", "Назад"};
    }

    /**
     * Takes the screen size from AppState, sets the page size, marks all three load states idle,
     * loads Resources and starts the worker thread. Parsers and history are created later by
     * enter().
     */
    public RingtoneBrowser(PlaylistManager playlistManager) {
        screenWidth = AppState.screenWidth;
        screenHeight = AppState.screenHeight;
        listTop = 30;
        listHeight = 260;
        this.rowHeight = 30;
        this.rowHeightSmall = 25;
        // 260 / 30 gives 8 rows per page, counting the previous and next rows.
        this.itemsPerPage = listHeight / 30;
        prevItem = new ListRow("Предыдущий", null, this.screenWidth, this.rowHeightSmall);
        nextItem = new ListRow("Следующий", null, this.screenWidth, this.rowHeightSmall);
        this.playlistManager = playlistManager;
        this.pageLoadState = -2;
        this.listLoadState = -2;
        this.itemLoadState = -2;
        this.dialogShowing = false;
        this.firstLoad = true;
        // Created before the worker starts below, because run begins polling it at once.
        this.pageStack = new Stack();
        Resources.load();
        (new Thread(this)).start();
    }

    /**
     * Runs on its own thread when the refresh command is chosen on the home page. Each
     * fetchPlaylist call blocks, and on success it overwrites the cache file that addSection later
     * reads.
     */
    public final void loadCategories() {
        this.playlistParser = new PlaylistParser();
        this.detailParser = new RingDetailParser();
        this.fileStore = new FileUtil();
        // -1 makes drawContent show the connecting box and lets the right soft key set cancelled.
        // After that, each remaining fetchPlaylist call below returns at once.
        this.pageLoadState = -1;
        // refresh the cached lists of the three home page sections
        this.fetchPlaylist("http://m.ringportal.example/EntCenter/Player/MsgRingList.aspx?targetid=111111111111111111&num=5",
                AppState.defaultRoot + AppState.serviceDir + "111111111111111111" + ".xml");
        this.fetchPlaylist("http://m.ringportal.example/EntCenter/MusicRing.aspx?targetId=0",
                AppState.defaultRoot + AppState.serviceDir + "0" + ".xml");
        this.fetchPlaylist("http://m.ringportal.example/EntCenter/musicdown/musiclist.aspx?targetid=333333333333333333",
                AppState.defaultRoot + AppState.serviceDir + "333333333333333333" + ".xml");
        this.cancelled = false;   // a cancel ends this refresh only, as run() and SearchTask clear it after theirs
        // Back to idle, then the home page is rebuilt from the refreshed files.
        this.pageLoadState = -2;
        this.buildHomePage();
    }

    /**
     * Called each time the screen becomes active. The first call creates the parsers, the file
     * helper and history, then builds the home page. Later calls keep the page as it was left.
     */
    public final void enter() {
        if (this.firstLoad) {
            this.playlistParser = new PlaylistParser();
            this.detailParser = new RingDetailParser();
            this.songInfoParser = new SongInfoParser();
            this.orderParser = new OrderResponseParser();
            this.fileStore = new FileUtil();
            this.history = new Vector();
            this.buildHomePage();
            this.firstLoad = false;
        }

        // The browser menu is installed with this screen as its listener, so menu choices come
        // back through handleCallback.
        AppState.popupMenu.setItems(AppState.browserMenuItems, Resources.menuTitles[0]);
        AppState.popupMenu.setListener(this);
        // Stale key state from the previous screen would otherwise fire or repeat here on the next
        // update.
        this.resetTouch();
    }

    // Корень меню рингтонов
    private void buildHomePage() {
        // Item 0 becomes the search banner and items 1 to 3 the three sections, matching the
        // indices that onResult maps to modes.
        this.clear();
        // Together with currentPage = null below, this marks the home page for openSelected.
        this.needsReload = true;
        this.currentPage = null;
        this.setBounds(0, listTop, this.screenWidth, listHeight);

        ItemList bannerList;
        (bannerList = new ItemList(this.screenWidth, this.screenHeight)).setImage(Resources.listBackground);
        // The banner row has empty text, and onResult treats entering an empty-text row as a
        // request to open search.
        bannerList.addItem(new ListRow("", Resources.searchBanner,
                Resources.searchBanner.getWidth(), Resources.searchBanner.getHeight() + 10));
        NestedListItem banner;
        (banner = new NestedListItem(null, bannerList, this.screenWidth, this.screenHeight))
                .setImages(Resources.frameImage, Resources.frameFocusImage);
        this.addItem(banner);

        // Cumulative positions: if the first section adds 6 rows, sectionY1 = 1 + 6 = 7. If the
        // second adds 3, sectionY2 = 7 + 1 + 3 = 11.
        this.sectionY1 = 1;
        this.sectionY1 += this.addSection("Лучшие Рингтоны", "111111111111111111");
        this.sectionY2 = this.sectionY1 + 1;
        this.sectionY2 += this.addSection("Лучшие мелодии", "0");
        this.sectionY3 = this.sectionY2 + 1;
        this.sectionY3 += this.addSection("Другие мелодии", "333333333333333333");

        // Element 0 holds the position saved when the home page was left, so coming back restores
        // the selection and scroll before resetState clears history.
        if (this.history != null && this.history.size() > 0) {
            this.restorePage((ResourceRequest) this.history.elementAt(0));
        }

        this.resetState();
        AppState.orderPending = true;
        AppState.hasAlarm = true;
    }

    // adds a section with at most five cached entries and returns the number of rows added
    private int addSection(String title, String targetId) {
        // Returns 0 when no usable cache file exists, leaving a section with a header and no list.
        // Otherwise it returns the entries shown plus one for the "more" row.
        int rows = 0;
        ItemList list = null;
        ListRow header;
        (header = new ListRow(title, Resources.headerImage, this.screenWidth, this.rowHeight)).setColor(16777215);
        header.setAlign(3);

        QueryResult cached;
        // loadPlaylistFile returns null for a missing file, a nonzero result code or an empty
        // list.
        if ((cached = this.loadPlaylistFile(AppState.defaultRoot + AppState.serviceDir + targetId + ".xml")) != null) {
            (list = new ItemList(this.screenWidth, this.screenHeight)).setImage(Resources.listBackground);
            int count = Math.min(cached.items.size(), 5);

            for (int index = 0; index < count; ++index) {
                PortalItem entry;
                (entry = (PortalItem) cached.items.elementAt(index)).baseWidth = this.screenWidth;
                entry.baseHeight = 25;
                list.addItem(entry);
            }

            // With 8 cached entries the section shows 5 plus a "Далее>>" row, so 6 rows. onResult
            // opens the full list when that row is entered, because its kind is 1.
            if (cached.items.size() > 5) {
                PortalItem more;
                (more = new PortalItem("Далее>>")).id = targetId;
                more.kind = 1;
                more.baseWidth = this.screenWidth;
                more.baseHeight = 25;
                ++count;
                list.addItem(more);
            }

            rows = count + 0;
        }

        NestedListItem section;
        (section = new NestedListItem(header, list, this.screenWidth, this.screenHeight))
                .setImages(Resources.frameImage, Resources.frameFocusImage);
        this.addItem(section);
        return rows;
    }

    /**
     * Saves the current position, then opens the next list. A cached list is shown at once.
     * Otherwise a request is queued for run. The first branch handles a list opened from the home
     * page or from a list. The second handles first use, or the case with no open page and no
     * reload flagged.
     */
    private void openSelected() {
        ResourceRequest request = new ResourceRequest();

        // When leaving the home page (needsReload set, no page yet), currentPage is first built to
        // describe the full list of the section chosen by mode.
        if (!this.firstLoad && (this.needsReload || this.currentPage != null)) {
            if (this.needsReload && this.currentPage == null) {
                this.needsReload = false;
                this.currentPage = new ResourceRequest();

                // Each mode has a fixed target id and base address, the same ones loadCategories
                // caches.
                switch (this.mode) {
                case 1:
                    this.currentPage.kind = 0;
                    this.currentPage.fileNamePrefix = AppState.defaultRoot + AppState.serviceDir;
                    this.currentPage.targetId = "0";
                    this.currentPage.extra = "";
                    this.currentPage.baseUrl = "http://m.ringportal.example/EntCenter/MusicRing.aspx?";
                    break;
                case 2:
                    this.currentPage.kind = 0;
                    this.currentPage.fileNamePrefix = AppState.defaultRoot + AppState.serviceDir;
                    this.currentPage.targetId = "111111111111111111";
                    this.currentPage.extra = "";
                    this.currentPage.baseUrl = "http://m.ringportal.example/EntCenter/Player/MsgRingList.aspx?";
                    break;
                case 3:
                    this.currentPage.kind = 0;
                    this.currentPage.fileNamePrefix = AppState.defaultRoot + AppState.serviceDir;
                    this.currentPage.targetId = "333333333333333333";
                    this.currentPage.extra = "";
                    this.currentPage.baseUrl = "http://m.ringportal.example/EntCenter/musicdown/musiclist.aspx?";
                    break;
                default:
                    break;
                }
            }

            // This position is what restorePage and goBack later put back.
            this.currentPage.index = this.getSelectedIndex();
            this.currentPage.focus = this.getSelectedItem().getFocus();
            this.currentPage.subIndex = this.getSelectedItem().getSubIndex();
            this.currentPage.scrollY = this.getScrollY();
            this.currentPage.pageOffset = this.pageOffset;
            // kind is the depth: history size plus one. run pushes currentPage onto history only
            // when the fetched request is deeper than it.
            request.kind = this.history.size() + 1;

            PortalItem focused;
            // With no focused row, nothing is opened.
            if ((focused = (PortalItem) this.getSelectedItem().getFocusedItem()) != null) {
                request.fileNamePrefix = AppState.defaultRoot + AppState.serviceDir;
                request.targetId = focused.id;
                request.extra = "";
                request.name = focused.text;
                QueryResult cached = this.loadPlaylistFile(request.getFileName());
                // An entry without its own address inherits the base address of the page it sits
                // on.
                request.baseUrl = focused.url != null ? focused.url : this.currentPage.baseUrl;
                // Cache hit: the old page goes onto history and the list is shown at once,
                // starting at offset 0.
                if (cached != null) {
                    request.targetId = cached.listId;
                    request.extra = cached.message;
                    if (this.currentPlaylist != null) {
                        this.currentPlaylist.reset();
                        this.currentPlaylist = null;
                    }

                    this.currentPlaylist = cached;
                    this.history.addElement(this.currentPage);
                    this.currentPage = request;
                    this.loadPage(request.name, false, 0);
                    return;
                }

                // not cached yet: let the worker thread download it
                request.enabled = true;
                // currentPage is not pushed here. run pushes it only once the fetch succeeds and
                // the request is deeper.
                this.pageStack.push(request);
            }
            return;
        }

        // Fallback: the shared emptyPage holds the current position as the history base, and the
        // mode 1 or mode 2 list is opened at depth 0. Other modes leave the request without a
        // target.
        this.firstLoad = false;
        this.currentPage = this.emptyPage;
        this.currentPage.index = this.getSelectedIndex();
        this.currentPage.focus = this.getSelectedItem().getFocus();
        this.currentPage.subIndex = this.getSelectedItem().getSubIndex();
        this.currentPage.scrollY = this.getScrollY();
        this.history.addElement(this.currentPage);

        QueryResult cached = null;
        switch (this.mode) {
        case 1:
            request.kind = 0;
            request.fileNamePrefix = AppState.defaultRoot + AppState.serviceDir;
            request.targetId = "0";
            request.extra = "";
            cached = this.loadPlaylistFile(request.getFileName());
            request.baseUrl = "http://m.ringportal.example/EntCenter/MusicRing.aspx?";
            break;
        case 2:
            request.kind = 0;
            request.fileNamePrefix = AppState.defaultRoot + AppState.serviceDir;
            request.targetId = "111111111111111111";
            request.extra = "";
            cached = this.loadPlaylistFile(request.getFileName());
            request.baseUrl = "http://m.ringportal.example/EntCenter/Player/MsgRingList.aspx?";
            break;
        default:
            break;
        }

        this.currentPage = request;
        if (cached != null) {
            // listVersion is taken from the cached list so that later worker requests pass it to
            // buildUrl.
            this.listVersion = cached.version;
            request.targetId = cached.listId;
            request.extra = cached.message;
            if (this.currentPlaylist != null) {
                this.currentPlaylist.reset();
                this.currentPlaylist = null;
            }

            this.currentPlaylist = cached;
            this.loadPage(request.name, false, 0);
            return;
        }

        // The worker shows the connecting box only for enabled requests, and a failure sets -3
        // only for them.
        request.enabled = true;
        this.pageStack.push(request);
    }

    /**
     * With one history entry left, the home page is rebuilt behind a slide. With more, the last
     * page is reloaded from its cache file. With an empty history, nothing happens.
     */
    private void goBack() {
        if (this.history.size() == 1) {
            this.startScroll(true);
            this.buildHomePage();
            return;
        }

        if (this.history.size() > 1) {
            // The last element is read before removal, so if its cache file is gone it stays in
            // history until resetState clears everything.
            ResourceRequest previous = (ResourceRequest) this.history.lastElement();
            QueryResult cached;
            if ((cached = this.loadPlaylistFile(previous.getFileName())) != null) {
                previous.targetId = cached.listId;
                previous.extra = cached.message;
                this.currentPlaylist.reset();
                this.currentPlaylist = null;
                this.currentPlaylist = cached;
                this.history.removeElementAt(this.history.size() - 1);
                this.currentPage = previous;
                // loadPage reopens at the saved pageOffset and selects item 0. restorePage then
                // replaces that selection with the saved one.
                this.loadPage(previous.name, true, previous.pageOffset);
                this.restorePage(previous);
                return;
            }

            // With no cache file, history is cleared and openSelected opens again from the current
            // selection.
            this.resetState();
            this.openSelected();
        }
    }

    /**
     * Puts back the section index, row focus, sub-index and scroll saved in a request.
     */
    private void restorePage(ResourceRequest page) {
        this.setSelectedIndex(page.index);
        this.getSelectedItem().setFocus(page.focus);
        this.getSelectedItem().setSubIndex(page.subIndex);
        this.setScrollY(page.scrollY);
    }

    /**
     * Clears the page, paging and mode state shared by the home page and search.
     */
    private void resetState() {
        this.currentPage = null;
        this.pageOffset = 0;
        this.pageEnd = 0;
        this.mode = 0;
        // history is null until the first enter() call.
        if (this.history != null) {
            this.history.removeAllElements();
        }
    }

    private void nextPage() {
        if (this.currentPage == null) return; // home page: no pages (the menu offers them anyway; NPE stopped the main loop)
        // pageEnd is one past the last entry shown. For example, a first page holding entries 0 to
        // 6 has pageEnd 7, so the next page starts at 7.
        this.loadPage(this.currentPage.name, false, this.pageEnd);
    }

    /**
     * With 8 rows per page, a page starting at 13 goes back to 13 - 8 + 2 = 7, and one starting at
     * 7 (less than 8) goes back to 0.
     */
    private void prevPage() {
        if (this.currentPage == null) return;
        // the first page holds itemsPerPage - 1 rows (no "previous"), the later ones itemsPerPage - 2
        this.loadPage(this.currentPage.name, true, this.pageOffset < this.itemsPerPage ? 0 : this.pageOffset - this.itemsPerPage + 2);
    }

    /**
     * Draws the backdrop. On page 0 the player's cover art is used if present, then the wallpaper,
     * then the corner logo. Other pages get only the logo. Anchor 20 is TOP|LEFT, and 40 is
     * BOTTOM|RIGHT, which pins the logo to the screen's bottom-right corner.
     */
    public final void drawBackground(Graphics g, boolean state) {
        if (AppState.pageNumber == 0) {
            if (AppState.playerCanvas.getCover() != null) {
                g.drawImage(AppState.playerCanvas.getCover(), 0, 0, 20);
            } else if (Resources.wallpaper != null) {
                g.drawImage(Resources.wallpaper, 0, 0, 20);
            } else if (Resources.cornerLogo != null) {
                g.drawImage(Resources.cornerLogo, this.screenWidth, this.screenHeight, 40);
            }
        } else if (Resources.cornerLogo != null) {
            g.drawImage(Resources.cornerLogo, this.screenWidth, this.screenHeight, 40);
        }

        // The top bar is drawn here when state is false, and drawContent draws it on top of the
        // content when overlay is true.
        if (!state && AppState.backgroundImage != null) {
            ImageLoader2.drawRegion(g, AppState.backgroundImage, Resources.topBarLayout[2], Resources.topBarLayout[3],
                    AppState.barWidth, AppState.barHeight, 16, 20,
                    Resources.topBarLayout[2], Resources.topBarLayout[3], Resources.topBarLayout[4], Resources.topBarLayout[5]);
        }
    }

    /**
     * Paints the section list or the search list, sliding it during a page change. On top come the
     * open dialog, the status box and the listen/download menu, in that order, so later layers
     * cover earlier ones.
     */
    public final void drawContent(Graphics g, boolean overlay) {
        for (int i = 0; i < this.items.size(); ++i) ((NestedListItem) this.items.elementAt(i)).setVisible(i == this.selected); // the focused section shows its focus
        // The clip is reset to the whole screen, since the boxes below narrow it.
        g.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);

        if (overlay && AppState.backgroundImage != null) {
            ImageLoader2.drawRegion(g, AppState.backgroundImage, Resources.topBarLayout[2], Resources.topBarLayout[3],
                    AppState.barWidth, AppState.barHeight, 16, 20,
                    Resources.topBarLayout[2], Resources.topBarLayout[3], Resources.topBarLayout[4], Resources.topBarLayout[5]);
        }

        // Forward, drawing starts one screen width left of pageLayout[5] and moves right as
        // scrollOffset grows. Backward, it starts one screen width to the right and moves left as
        // scrollOffset falls.
        if (this.scrolling) {
            int shift;
            if (this.scrollForward) {
                shift = Resources.pageLayout[5] - AppState.screenWidth;
            } else {
                shift = AppState.screenWidth + Resources.pageLayout[5];
            }

            g.translate(this.scrollOffset + shift, 0);
            if (this.searchActive) {
                this.paintSearch(g);
            } else {
                this.paint(g, 0);
            }

            // Subtracting the current x translation puts the origin back at x = 0 for the layers
            // that follow.
            g.translate(-g.getTranslateX(), 0);
        } else if (this.searchActive) {
            this.paintSearch(g);
        } else {
            this.paint(g, 0);
        }

        if (this.dialogShowing) {
            this.dialog.paint(g, Resources.dialogLayout[3], Resources.dialogLayout[4],
                    Resources.infoBox.getWidth(), Resources.infoBox.getHeight());
        }

        int boxX = Resources.infoLayout[3];
        int boxY = Resources.infoLayout[4];
        g.setFont(Resources.fonts[Resources.dialogLayout[0]]);

        // With no request running, a box appears only on a failure (-3), showing "no access".
        // Otherwise the status box is shown.
        if (this.itemLoadState != -1 && this.listLoadState != -1 && this.pageLoadState != -1) {
            if (this.listLoadState == -3 || this.pageLoadState == -3) {
                g.setClip(boxX, boxY, Resources.infoBox.getWidth(), Resources.infoBox.getHeight());
                ByteUtil.drawBackground(Resources.infoBox, boxX, boxY, g);
                g.setColor(16777215);
                g.drawString("Информация", Resources.infoLayout[5], Resources.infoLayout[6], 33);
                // Anchor 17 is HCENTER|TOP, so the message is centred on the screen width.
                g.drawString("Нет доступа!", this.screenWidth / 2, boxY + Resources.infoBox.getHeight() / 2, 17);
            }
        } else {
            // The download-address request is checked first, then the page fetch, then the order
            // step, so only one status line shows.
            String status = "";
            if (this.listLoadState == -1) {
                status = "Подключение...";
            } else if (this.pageLoadState == -1) {
                status = "Подключение...";
            } else if (this.itemLoadState == -1) {
                status = "Обработка запроса";
            }

            g.setClip(boxX, boxY, Resources.infoBox.getWidth(), Resources.infoBox.getHeight());
            ByteUtil.drawBackground(Resources.infoBox, boxX, boxY, g);
            g.setColor(16777215);
            g.drawString("Информация", Resources.infoLayout[5], Resources.infoLayout[6], 33);
            g.drawString(status, this.screenWidth / 2, boxY + Resources.infoBox.getHeight() / 2, 17);
        }

        if (this.auditionMenuShown) {
            // A 140×100 box centred on the screen. On a 240×320 screen it sits at (50, 110), with
            // rows 25 pixels apart starting 10 pixels lower.
            int menuX = (this.screenWidth - 140) / 2;
            int menuY = (this.screenHeight - 100) / 2;
            g.setClip(menuX, menuY, 140, 100);
            ImageLoader2.drawFrame(Resources.frameImage, 5, 5, 5, 5, menuX, menuY, 140, 100, g);
            menuY += 10;

            for (int index = 0; index < auditionActions.length; ++index) {
                if (index == this.auditionSelection) {
                    // The selected action is drawn in green (0x00FF00) and the others in white.
                    g.setColor(65280);
                } else {
                    g.setColor(16777215);
                }

                g.drawString(auditionActions[index], menuX + 70, menuY + index * 25, 17);
            }
        }
    }

    /**
     * Centres the mode's title, plus its icon when there is one, in the title bar. With a
     * 240-pixel screen, a 20-pixel icon and a 100-pixel title: x = (240 − 124) / 2 = 58. The icon
     * is drawn at 58 and the text at 82.
     */
    public final void drawTitleBar(Graphics g) {
        g.setFont(Resources.fonts[26]);
        int iconY = Resources.titleBar.getHeight() / 2;
        g.setColor(16777215);
        String title = "";
        Image icon = null;
        switch (this.mode) {
        case 1:
            title = "Лучшие мелодии";
            icon = Resources.melodiesIcon;
            break;
        case 2:
            title = "Рингтоны сейчас";
            icon = Resources.ringtonesIcon;
            break;
        case 3:
            title = "Другие мелодии";
            icon = null;
            break;
        case 4:
            title = "Аудиокниги";
            icon = null;
            break;
        case 5:
            title = "Поиск...";
            icon = null;
            break;
        default:
            break;
        }

        int x;
        if (icon != null) {
            x = (this.screenWidth - (icon.getWidth() + 4 + Resources.fonts[26].stringWidth(title))) / 2;
        } else {
            x = (this.screenWidth - Resources.fonts[26].stringWidth(title)) / 2;
        }

        if (icon != null) {
            // Anchor 6 is VCENTER|LEFT, and iconY is half the bar height, so the icon is
            // vertically centred.
            g.drawImage(icon, x, iconY, 6);
            x += 4 + icon.getWidth();
        }

        g.drawString(title, x, (Resources.titleBar.getHeight() - Resources.fontHeights[26]) / 2, 20);
    }

    /**
     * Acts on one key. While a request runs, only -7 (cancel) counts. While a failure box shows,
     * only -6 (dismiss) counts. Otherwise the first open layer gets the key: popup menu, then
     * listen/download menu, then dialog, then search list, then the section list.
     */
    private void processKey(int key) {
        if (this.listLoadState != -1 && this.itemLoadState != -1 && this.pageLoadState != -1) {
            if (this.listLoadState != -3 && this.pageLoadState != -3) {
                if (AppState.popupMenu.isVisible()) {
                    if (key == -1) {
                        AppState.popupMenu.up();
                        return;
                    }
                    if (key == -2) {
                        AppState.popupMenu.down();
                        return;
                    }
                    if (key == -5 || key == -6) {
                        PopupItem focused = AppState.popupMenu.current();
                        // openSubmenu returns false when nothing opened, and only then does a leaf
                        // item confirm.
                        if (!AppState.popupMenu.openSubmenu() && focused.isLeaf()) {
                            AppState.popupMenu.confirm();
                        }
                        return;
                    }
                    if (key == -4 && AppState.popupMenu.current().getChildCount() > 0) {
                        AppState.popupMenu.openSubmenu();
                        return;
                    }
                    if (key == -3) {
                        AppState.popupMenu.closeSubmenu();
                        return;
                    }
                } else if (this.auditionMenuShown) {
                    if (key == -1) {
                        --this.auditionSelection;
                        // Up wraps: from 0 it goes to the last action, 2. Down wraps: (2 + 1) % 3
                        // = 0.
                        if (this.auditionSelection < 0) {
                            this.auditionSelection = auditionActions.length - 1;
                        }
                    } else if (key == -2) {
                        this.auditionSelection = (this.auditionSelection + 1) % auditionActions.length;
                    } else if (key != -5 && key != -6) {
                        this.auditionMenuShown = false;
                    } else if (this.pendingItem != null) {
                        this.auditionMenuShown = false;
                        switch (this.auditionSelection) {
                        case 1:
                            // Choosing download when the download list is full shows the message
                            // from entry 25 of the dialog table instead.
                            if (AppState.downloadForm.isFull()) {
                                AppState.dialogManager.enqueueFromTable(25);
                                return;
                            }
                            break;
                        case 2:
                            this.auditionMenuShown = false;
                            return;
                        default:
                            break;
                        }

                        // Listen and download both go through the same request. listening() later
                        // tells them apart by auditionSelection.
                        switch (this.pendingItem.orderType) {
                        case 0:
                            this.downloadFree(this.pendingItem);
                            return;
                        case 1:
                        case 2:
                        case 3:
                            this.downloadItem(this.pendingItem);
                            break;
                        default:
                            break;
                        }
                    }
                } else if (this.dialogShowing) {
                    // The switch handles confirm and close. The up/down test after it scrolls the
                    // dialog text in any case.
                    switch (this.dialogAction) {
                    case 0:
                        if (key == -7) {
                            this.dialogShowing = false;
                            AppState.orderPending = true;
                        } else if (key == -6 || key == -5) {
                            System.out.println("В процессе заказа:" + this.orderType + "," + this.mode);
                            this.confirmOrder();
                        }
                        break;
                    case 1:
                        if (key == -6 || key == -5) {
                            // The processing box is painted synchronously before the task thread
                            // starts, so it shows while the task runs.
                            this.itemLoadState = -1;
                            this.dialogShowing = false;
                            AppState.orderPending = true;
                            ((Canvas) KuGouPlayer.screen).repaint();
                            ((Canvas) KuGouPlayer.screen).serviceRepaints();
                            (new Thread(new ConfirmOrderTask(this))).start();
                        } else if (key == -7) {
                            this.dialogShowing = false;
                            AppState.orderPending = true;
                        }
                        break;
                    case 2:
                        if (key == -6 || key == -5) {
                            this.dialogShowing = false;
                            AppState.orderPending = true;
                        }
                        break;
                    default:
                        break;
                    }

                    if (key == -1) {
                        this.dialog.scrollUp();
                        return;
                    }
                    if (key == -2) {
                        this.dialog.scrollDown();
                        return;
                    }
                } else if (this.searchActive) {
                    if (key == -7) {
                        this.setSearchMode(false);
                        return;
                    }
                    this.searchList.handleKey(key);
                } else if (key == -6) {
                    KuGouPlayer.screen.repaintAll();
                    AppState.orderDone = true;
                    AppState.popupMenu.setOpen(true);
                } else if (key == -5) {
                    this.getSelectedItem().handleKey(key);
                    // After a row is entered, the popup switches to the per-item menu.
                    AppState.popupMenu.setItems(AppState.itemMenuItems, Resources.menuTitles[0]);
                } else if (key == -1) {
                    this.getSelectedItem().handleKey(key);
                } else if (key == -2) {
                    this.getSelectedItem().handleKey(key);
                } else if (key == -7) {
                    this.goBack();
                }
                return;
            }

            // an error message is shown: the left soft key dismisses it
            if (key == -6) {
                // A failed download-address request is dismissed before a failed page fetch.
                if (this.listLoadState == -3) {
                    this.listLoadState = -2;
                } else if (this.pageLoadState == -3) {
                    this.pageLoadState = -2;
                }
                AppState.orderPending = true;
            }
            return;
        }

        // a request is running: the right soft key cancels it
        if (key == -7) {
            // Cancelling a download-address request stops its timer and HTTP client and drops the
            // worker reference. The thread is not interrupted.
            if (this.listLoadState == -1) {
                if (this.timeoutTimer != null) {
                    this.timeoutTimer.cancel();
                    this.timeoutTimer = null;
                }
                if (this.secondaryHttp != null) {
                    this.secondaryHttp.cancel();
                }
                if (this.worker != null) {
                    this.worker = null;
                }
                this.listLoadState = -2;
                AppState.orderPending = true;
            } else if (this.pageLoadState == -1) {
                this.cancelled = true;
                if (this.searchTimer != null) {
                    this.searchTimer.cancel();
                    this.searchTimer = null;
                }
                if (this.httpClient != null) {
                    this.httpClient.cancel();
                    this.httpClient = null;
                }
                // A list opened from the home page falls back to the home-page flags, so the next
                // enter opens from home again.
                if (this.fromSearch) {
                    this.needsReload = true;
                    this.currentPage = null;
                }
                this.pageLoadState = -2;
                AppState.orderPending = true;
            }
            AppState.orderPending = true;
        }
    }

    /**
     * Runs the order step for the confirmed item. Mode 1 always starts OrderRequestTask. Modes 2
     * to 4 first check the download list and free space, then branch on orderType. Other modes do
     * nothing.
     */
    private void confirmOrder() {
        switch (this.mode) {
        case 1:
            this.dialogShowing = false;
            this.itemLoadState = -1;
            AppState.orderPending = true;
            ((Canvas) KuGouPlayer.screen).repaint();
            ((Canvas) KuGouPlayer.screen).serviceRepaints();
            (new Thread(new OrderRequestTask(this))).start();
            return;
        case 2:
        case 3:
        case 4:
            // Stops with the table-25 message only when the download list is full and the step
            // would download: mode 2, or mode 3 or 4 with "download" chosen. Listening in modes 3
            // and 4 skips the check.
            if ((this.mode != 3 && this.mode != 4 || this.auditionSelection != 1) && this.mode != 2
                    || !AppState.downloadForm.isFull()) {
                // An item at least as large as the free space on the default root gets the
                // table-27 message instead.
                if (this.selectedItem != null && this.selectedItem.size >= FileUtil.getFreeSpace(AppState.defaultRoot)) {
                    AppState.dialogManager.enqueueFromTable(27);
                    return;
                }

                // Types 0 to 2 hand off to background tasks with the processing box shown. Type 3
                // queues the item at once through orderRingtone.
                switch (this.orderType) {
                case 0:
                    this.dialogShowing = false;
                    this.itemLoadState = -1;
                    AppState.orderPending = true;
                    ((Canvas) KuGouPlayer.screen).repaint();
                    ((Canvas) KuGouPlayer.screen).serviceRepaints();
                    (new Thread(new FreeOrderTask(this))).start();
                    return;
                case 1:
                    this.dialogShowing = false;
                    this.itemLoadState = -1;
                    AppState.orderPending = true;
                    ((Canvas) KuGouPlayer.screen).repaint();
                    ((Canvas) KuGouPlayer.screen).serviceRepaints();
                    (new Thread(new PaidOrderTask(this))).start();
                    return;
                case 2:
                    this.dialogShowing = false;
                    this.itemLoadState = -1;
                    AppState.orderPending = true;
                    ((Canvas) KuGouPlayer.screen).repaint();
                    ((Canvas) KuGouPlayer.screen).serviceRepaints();
                    (new Thread(new OrderSubmitTask(this))).start();
                    return;
                case 3:
                    this.dialogShowing = false;
                    if (this.orderRingtone(this.selectedItem)) {
                        // The message names the listen list only for mode 3 or 4 with "listen"
                        // chosen, and the download list otherwise.
                        if (this.mode != 3 && this.mode != 4 || this.auditionSelection != 0) {
                            AppState.dialogManager.enqueue(new ScrollText("Информация",
                                    "Музыка \"" + this.selectedItem.title + "\"Добавление в список загрузки",
                                    "Вернуться", (String) null, 26));
                        } else {
                            AppState.dialogManager.enqueue(new ScrollText("Информация",
                                    "Музыка \"" + this.selectedItem.title + "\"Добавление в список прослушивания",
                                    "Вернуться", (String) null, 26));
                        }
                    }
                    // The dialog is closed above. Value 2 makes -5/-6 only close it if a dialog is
                    // shown again later.
                    this.dialogAction = 2;
                    return;
                default:
                    return;
                }
            }

            AppState.dialogManager.enqueueFromTable(25);
            return;
        default:
            break;
        }
    }

    /**
     * Starts getting a download address for a non-free entry. A matching stored record is reused
     * without a request, except when listening. Otherwise a request runs on a new worker thread
     * with a 30-second DownloadTimeoutTask.
     */
    private void downloadItem(PortalItem item) {
        // Set before the record lookup so the connecting box covers it. The reuse path sets it
        // back to -2.
        this.listLoadState = -1;
        MusicRecord record = new MusicRecord();
        try {
            // The saved record supplies the address (thirdValue), the path (fifthValue) and the
            // title (fourthValue), in the same roles as in the DownloadItem calls elsewhere.
            if (!this.listening() && record.matchesRecord(item.id, String.valueOf(item.orderType))) {
                System.out.println("Ссылка на скачивания");
                this.listLoadState = -2;
                AppState.orderPending = true;
                MusicRecord saved = record.next;
                String path = saved.fifthValue;
                System.out.println("save_" + path);
                DownloadItem task = new DownloadItem(saved.thirdValue, path, true);
                if (ByteUtil.addDownload(AppState.downloadForm, task)) {
                    AppState.dialogManager.enqueue(new ScrollText("Информация",
                            "「" + saved.fourthValue
                                    + "\"Добавление в список загрузки (несколько раз в день будет скачиватся мелодия бесплатно)",
                            "Вернуться", (String) null, 26));
                }
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A request still running on the shared client is cancelled before this one, so only one
        // download-address request uses it at a time.
        if (this.secondaryHttp != null) {
            this.secondaryHttp.cancel();
        } else {
            this.secondaryHttp = new HttpClient();
        }

        DownloadTimeoutTask timeoutTask = new DownloadTimeoutTask(this);
        this.timeoutTimer = new Timer();
        this.timeoutTimer.schedule(timeoutTask, 30000L);
        // Device id, client version, OS, channel and sp values are appended to the entry's
        // address, as fetchPlaylist does for playlists.
        String requestUrl = item.url + "&imei=" + AppState.currentDir + "&ver=" + 23200
                + "&os=" + 18 + "&rptc=" + 143 + "&sp=" + 1;
        logDebug(requestUrl);
        this.worker = new Thread(new DownloadRequestTask(this, requestUrl));
        // 10 is Thread.MAX_PRIORITY.
        this.worker.setPriority(10);
        this.worker.start();
    }

    /**
     * Shows the selected response's content text in a read-only box: 131072 is
     * TextField.UNEDITABLE, and the limit is 100 characters. Command type 2 is BACK and type 4 is
     * OK. ContentCommandListener receives both commands. selectedItem must be set before this
     * call.
     */
    public final void showContentEditor(ContentListener listener) {
        this.cancelCommand = new Command("Отменить", 2, 0);
        this.okCommand = new Command("Порядок", 4, 0);
        this.contentBox = new TextBox("Содержание:", this.selectedItem.content, 100, 131072);
        ((Displayable) this.contentBox).addCommand(this.cancelCommand);
        ((Displayable) this.contentBox).addCommand(this.okCommand);
        ((Displayable) this.contentBox).setCommandListener(new ContentCommandListener(this, listener));
        KuGouPlayer.display.setCurrent(this.contentBox);
    }

    /**
     * Saves a record of the resolved address, then queues a download or, in modes 3 and 4 with
     * "listen" chosen, plays the address as an audition. Returns false when nothing was queued or
     * played.
     */
    private boolean orderRingtone(OrderResponse response) {
        // Mode 2 saves into the ringtones folder and every other mode into the songs folder.
        String folder = this.mode == 2 ? AppState.ringsDir : AppState.songsDir;
        // Title and format pass through fileNamePart, so a server name such as "a/b" yields the
        // file "a_b.mp3" rather than a subfolder.
        String path = AppState.defaultRoot + folder + fileNamePart(response.title) + "." + fileNamePart(response.format);
        // the link is either plain or XOR-encrypted with the device id
        String url = response.encryptedUrl == null ? response.downloadUrl
                : xorWithKey(AppState.currentDir, hexToBytes(response.encryptedUrl.substring(8)));

        // The record id is the text between "ID=" and "&packid": for "...?ID=42&packid=7" it is
        // "42". Without "&packid", substring throws, the empty catch skips the record, and the
        // download still goes ahead.
        try {
            MusicRecord record;
            (record = new MusicRecord(url.substring(url.indexOf("ID=") + 3, url.indexOf("&packid")),
                    String.valueOf(this.orderType), url, response.title, path)).saveRecord(record);
            System.out.println("id=" + url.substring(url.indexOf("ID=") + 3, url.indexOf("&packid")));
            System.out.println("stat:" + response.status);
            System.out.println("price:" + response.price);
            System.out.println("msg=" + response.resultMessage);
            System.out.println("downloadUrl=" + url);
        } catch (Exception e) {
        }

        // Outside modes 3 and 4 the item always goes to the download list.
        if (this.mode != 3 && this.mode != 4) {
            DownloadItem task;
            (task = new DownloadItem(url, path, true)).setInfo(response.title, response.artist, response.price, response.size);
            if (ByteUtil.addDownload(AppState.downloadForm, task)) {
                return true;
            }
            return false;
        }

        switch (this.auditionSelection) {
        case 0:
            FileEntry entry;
            (entry = new FileEntry(url)).setName(response.title);
            entry.setExtension(response.format);
            entry.setTitle(response.title);
            entry.setSinger(response.artist);
            this.playlistManager.addAudition(entry);
            // The audition list is selected in the player before playback.
            this.playlistManager.selectList("auditions*", 5);
            FileEntry first;
            // Playback restarts at index 0 unless the entry there is already the current song.
            if (!(first = (FileEntry) this.playlistManager.getAuditions().elementAt(0)).equals(this.playlistManager.getCurrentSong())) {
                this.playlistManager.releasePlayer();
                this.playlistManager.playAt(0);
            }
            return true;
        case 1:
            DownloadItem task;
            (task = new DownloadItem(url, path, true)).setInfo(response.title, response.artist, response.price, response.size);
            if (ByteUtil.addDownload(AppState.downloadForm, task)) {
                return true;
            }
            return false;
        default:
            return false;
        }
    }

    /**
     * Only stores the key. update acts on it on the next frame. Presses during the slide animation
     * are dropped.
     */
    public final void handleKey(int keycode) {
        if (this.scrolling) {
            return;
        }
        // Storing it in both pendingKey and dragStart lets the press act once now and turn into a
        // repeat if it is held.
        this.pendingKey = keycode;
        this.dragStart = keycode;
        this.dragFrames = 0;
        this.dragDelta = 0;
    }

    /**
     * Ends any key repeat. A press released before the threshold leaves dragRelease set, and
     * update spends one frame clearing it.
     */
    public final void handleKeyRelease() {
        // a short press is remembered once more as released
        if (this.dragFrames < AppState.longPressFrames) {
            this.dragRelease = this.dragStart;
        }

        this.dragDelta = 0;
        this.dragFrames = 0;
        this.dragStart = 0;
    }

    // animated transition to another page of the current playlist
    private void loadPage(String pageName, boolean reverse, int pageOffsetParam) {
        // Names longer than 10 characters are cut to 8 plus "...": a 12-character name shows as
        // its first 8 characters followed by "...".
        String title = pageName;
        if (pageName != null) {
            title = pageName.length() > 10 ? pageName.substring(0, 8) + "..." : pageName;
        }

        this.startScroll(reverse);
        // Negative offsets are clamped to the first page.
        this.pageOffset = Math.max(0, pageOffsetParam);
        this.clear();

        // With 8 rows per page and 20 entries: page 0 has no previous row, keeps 8, then 20 > 8
        // adds a next row and leaves 7 entries (0–6). Page 7 loses one row to previous and one to
        // next, leaving 6 entries (7–12).
        int rows = this.itemsPerPage;
        boolean hasPrev = false;
        if (this.pageOffset != 0) {
            hasPrev = true;
            --rows;
        }

        boolean hasNext = false;
        if (this.currentPlaylist.items.size() > this.pageOffset + rows) {
            hasNext = true;
            --rows;
        }

        // pageEnd never passes the list size, so the last page can be short.
        this.pageEnd = Math.min(this.currentPlaylist.items.size(), this.pageOffset + rows);
        this.setBounds(0, this.listTop, this.screenWidth, this.listHeight);

        ListRow header = null;
        // Modes 1 to 4 get a header with the shortened name. Mode 5 gets the search banner as a
        // separate item above a "search results" header.
        switch (this.mode) {
        case 1:
            (header = new ListRow(title, Resources.headerImage, this.screenWidth, this.rowHeight)).setAlign(3);
            break;
        case 2:
            (header = new ListRow(title, Resources.headerImage, this.screenWidth, this.rowHeight)).setAlign(3);
            break;
        case 3:
        case 4:
            (header = new ListRow(title, Resources.headerImage, this.screenWidth, this.rowHeight)).setAlign(3);
            break;
        case 5:
            ItemList bannerList;
            (bannerList = new ItemList(this.screenWidth, this.screenHeight)).setImage(Resources.listBackground);
            bannerList.addItem(new ListRow("", Resources.searchBanner,
                    Resources.searchBanner.getWidth(), Resources.searchBanner.getHeight() + 10));
            NestedListItem banner;
            (banner = new NestedListItem(null, bannerList, this.screenWidth, this.screenHeight))
                    .setImages(Resources.frameImage, Resources.frameFocusImage);
            this.addItem(banner);
            (header = new ListRow("Результаты поиска", Resources.headerImage, this.screenWidth, this.rowHeight)).setAlign(3);
            break;
        default:
            break;
        }

        ItemList list;
        (list = new ItemList(this.screenWidth, this.screenHeight)).setImage(Resources.listBackground);
        if (hasPrev) {
            list.addItem(prevItem);
        }

        for (int index = this.pageOffset; index < this.pageEnd; ++index) {
            PortalItem entry;
            (entry = (PortalItem) this.currentPlaylist.items.elementAt(index)).baseWidth = this.screenWidth;
            entry.baseHeight = this.rowHeightSmall;
            list.addItem(entry);
        }

        if (hasNext) {
            list.addItem(nextItem);
        }

        NestedListItem page;
        (page = new NestedListItem(header, list, this.screenWidth, this.screenHeight))
                .setImages(Resources.frameImage, Resources.frameFocusImage);
        // Search results keep the default focus, and the other lists get focus 2.
        if (this.mode != 5) {
            page.setFocus(2);
        }

        this.addItem(page);
        // The page list is selected again, since clear() removed the previous items.
        this.setSelectedIndex(0);
        AppState.orderPending = true;
    }

    /**
     * Reads a cached playlist fully into memory and parses it. Returns null for a null name, a
     * missing file, a read or parse error, a nonzero result code or an empty list.
     */
    private QueryResult loadPlaylistFile(String fileName) {
        if (fileName == null) {
            return null;
        }

        // openInput returns the file size through this one-element array, and the buffer is sized
        // from it.
        int[] sizeOut = new int[1];
        InputStream inputStream;
        if ((inputStream = FileUtil.openInput(fileName, sizeOut)) == null) {
            return null;
        }

        byte[] buffer = new byte[sizeOut[0]];
        try {
            LyricsScreen.readFully(inputStream, buffer, 0, buffer.length);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer);
        try {
            QueryResult result;
            if ((result = PlaylistParser.parse(byteStream)) == null) {
                return null;
            }
            if (result.code != 0) {
                return null;
            }
            if (result.items.size() > 0) {
                return result;
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Downloads and parses one playlist, caching the raw reply when it has entries. It is
     * synchronized, so the worker and the loadCategories thread fetch one at a time on the shared
     * client. Returns null on cancel, HTTP failure, parse failure, any exception, or a reply with
     * neither entries nor extras.
     */
    public final synchronized QueryResult fetchPlaylist(String baseUrl, String cachePath) {
        // The same device, version, OS, channel and sp parameters as downloadItem are appended.
        String requestUrl = baseUrl + "&imei=" + AppState.currentDir + "&ver=" + 23200
                + "&os=" + 18 + "&rptc=" + 143 + "&sp=" + 1;

        if (this.httpClient == null) {
            this.httpClient = new HttpClient();
        }

        // cancelled is checked before and after arming the timer and after the request, so a
        // cancel from the key handler stops the fetch at the next check.
        if (this.cancelled) {
            return null;
        }

        FetchTimeoutTask timeoutTask = new FetchTimeoutTask(this);
        this.searchTimer = new Timer();
        this.searchTimer.schedule(timeoutTask, 30000L);
        if (this.cancelled) {
            return null;
        }

        try {
            this.httpClient.request(requestUrl, AppState.accessPoint);
            // The timeout is cancelled as soon as the request returns, whatever its outcome.
            this.searchTimer.cancel();
            if (this.cancelled) {
                return null;
            }
            if (!this.httpClient.isSuccess()) {
                return null;
            }

            ByteArrayInputStream inputStream;
            QueryResult playlist = PlaylistParser.parse(inputStream = new ByteArrayInputStream(this.httpClient.getData()));
            inputStream.close();
            if (playlist == null) {
                return null;
            }

            logDebug("old:" + (this.currentPage == null ? "" : this.currentPage.extra));
            // A nonzero code is returned uncached so that run can branch on it: 1 is discarded
            // quietly, and other codes show the failure box.
            if (playlist.code != 0) {
                return playlist;
            }

            // Only a reply with entries replaces the cache file. A reply with only extras is
            // returned without being cached.
            if (playlist.items != null && playlist.items.size() > 0) {
                FileUtil.writeFile(cachePath, this.httpClient.getData());
            } else if (playlist.extras == null || playlist.extras.size() <= 0) {
                if (playlist != null) {
                    playlist.reset();
                }
                return null;
            }

            this.httpClient.release();
            logDebug("new:" + playlist.message);
            logDebug("ID:" + playlist.listId);
            return playlist;
        } catch (Exception e) {
            e.printStackTrace();
            if (this.searchTimer != null) {
                this.searchTimer.cancel();
            }
            return null;
        }
    }

    // "Слушать" in the music lists' audition menu: fetch the address again and play it, even if got before
    private boolean listening() {
        // Only "listen" (index 0) in modes 3 and 4 counts, so there the stored-record shortcut is
        // skipped.
        return (this.mode == 3 || this.mode == 4) && this.auditionSelection == 0;
    }

    /**
     * Same flow as downloadItem for free entries, with a FreeDownloadTimeoutTask and a
     * FreeDownloadRequestTask. Exceptions from the record lookup are ignored and the request goes
     * ahead.
     */
    private void downloadFree(PortalItem item) {
        this.listLoadState = -1;
        MusicRecord record = new MusicRecord();
        try {
            if (!this.listening() && record.matchesRecord(item.id, String.valueOf(item.orderType))) {
                System.out.println("Ссылка на скачивания");
                this.listLoadState = -2;
                AppState.orderPending = true;
                MusicRecord saved = record.next;
                String path = saved.fifthValue;
                System.out.println("save_" + path);
                DownloadItem task = new DownloadItem(saved.thirdValue, path, true);
                if (ByteUtil.addDownload(AppState.downloadForm, task)) {
                    AppState.dialogManager.enqueue(new ScrollText("Информация",
                            "Музыка \"" + saved.fourthValue + "\"Добавлено в список загрузки (скачать бесплатно)",
                            "Вернуться", (String) null, 26));
                }
                return;
            }
        } catch (Exception e) {
        }

        if (this.secondaryHttp != null) {
            this.secondaryHttp.cancel();
        } else {
            this.secondaryHttp = new HttpClient();
        }

        FreeDownloadTimeoutTask timeoutTask = new FreeDownloadTimeoutTask(this);
        this.timeoutTimer = new Timer();
        this.timeoutTimer.schedule(timeoutTask, 30000L);
        // Only the media type (1 in mode 1, 2 otherwise) and type=2 are appended. The device
        // parameters are not.
        String requestUrl = item.url + "&mType=" + (this.mode == 1 ? "1" : "2") + "&type=2";
        logDebug(requestUrl);
        this.worker = new Thread(new FreeDownloadRequestTask(this, requestUrl));
        this.worker.setPriority(10);
        this.worker.start();
    }

    /**
     * Called once per frame. It acts on a stored key press, counts a held key toward repeat,
     * repeats a held up/down key on the open layer, and runs any pending slide to its end.
     */
    public final void update() {
        if (this.pendingKey != 0) {
            this.processKey(this.pendingKey);
            this.pendingKey = 0;
        }

        if (this.dragStart != 0) {
            // a key held past the threshold starts repeating
            if (this.dragFrames++ > AppState.longPressFrames) {
                // With longPressFrames = 5, the post-increment test first passes on the seventh
                // update (6 > 5). From then on dragDelta repeats the key on each frame until
                // release.
                this.dragDelta = this.dragStart;
                this.dragStart = 0;
            }
        } else if (this.dragRelease != 0) {
            // A short press that was just released is consumed here, so it does not start a
            // repeat.
            this.dragRelease = 0;
        } else if (this.dragDelta != 0) {
            int key = this.dragDelta;
            if (AppState.popupMenu.isVisible()) {
                if (key == -1) {
                    AppState.popupMenu.up();
                } else if (key == -2) {
                    AppState.popupMenu.down();
                }
            } else if (this.dialogShowing) {
                if (key == -1) {
                    this.dialog.scrollUp();
                } else if (key == -2) {
                    this.dialog.scrollDown();
                }
            } else if (this.auditionMenuShown) {
                if (key == -1) {
                    --this.auditionSelection;
                    if (this.auditionSelection < 0) {
                        this.auditionSelection = auditionActions.length - 1;
                    }
                } else if (key == -2) {
                    this.auditionSelection = (this.auditionSelection + 1) % auditionActions.length;
                }
            } else if (this.pageLoadState == -2) {
                if (this.searchActive) {
                    if (key != -7) {
                        this.searchList.handleKey(key);
                    }
                } else if (key == -1) {
                    this.getSelectedItem().handleKey(key);
                } else if (key == -2) {
                    this.getSelectedItem().handleKey(key);
                }
            }
        }

        // The whole slide runs inside this one call, with a synchronous repaint at each step. With
        // a 240-pixel frame and 8 steps, the offset moves 30 pixels at a time and ends after 8
        // repaints.
        while (this.scrolling) {
            int distance = Resources.pageFrame.getWidth();
            if (this.scrollForward) {
                this.scrollOffset += distance / AppState.scrollSteps;
                // The offset is clamped to the frame width, so drawContent's last frame is exactly
                // one width away from where it started.
                if (this.scrollOffset >= distance) {
                    AppState.hasAlarm = true;
                    this.scrolling = false;
                    this.scrollOffset = distance;
                }
            } else {
                this.scrollOffset -= distance / AppState.scrollSteps;
                if (this.scrollOffset <= -distance) {
                    AppState.hasAlarm = true;
                    this.scrolling = false;
                    this.scrollOffset = -distance;
                }
            }

            AppState.orderPending = true;
            ((Canvas) KuGouPlayer.screen).repaint();
            ((Canvas) KuGouPlayer.screen).serviceRepaints();
        }
    }

    /**
     * Returns -1 on the home page, otherwise the depth stored in currentPage.kind: 0 for a list
     * opened through the shared base entry, history size plus one for deeper lists.
     */
    public final int getOpenedIndex() {
        if (this.needsReload && this.currentPage == null) {
            return -1;
        }
        return this.currentPage.kind;
    }

    /**
     * Only arms the animation. update runs it.
     */
    private void startScroll(boolean forward) {
        AppState.hasAlarm = true;
        this.scrollOffset = 0;
        this.scrolling = true;
        this.scrollForward = forward;
    }

    // worker loop: downloads the pages queued on pageStack
    public final void run() {
        while (true) {
            // When idle, the loop checks for new requests once a second.
            if (this.pageStack.isEmpty()) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            ResourceRequest request;
            // Only enabled requests show the connecting box, replace the list or report failure.
            // Others are fetched so their cache files refresh, and the result is discarded.
            if ((request = (ResourceRequest) this.pageStack.pop()).enabled) {
                this.pageLoadState = -1;
            }

            ((Canvas) KuGouPlayer.screen).repaint();
            ((Canvas) KuGouPlayer.screen).serviceRepaints();
            logDebug(request.buildUrl(this.listVersion));
            QueryResult result = this.fetchPlaylist(request.buildUrl(this.listVersion), request.getFileName());

            if (request.enabled) {
                if (result != null) {
                    // Code 0 with entries replaces currentPlaylist and slides to page 0. Code 0
                    // without entries just returns to idle.
                    switch (result.code) {
                    case 0:
                        if (result.items.size() > 0) {
                            request.targetId = result.listId;
                            request.extra = result.message;
                            if (this.currentPlaylist != null) {
                                this.currentPlaylist.reset();
                                this.currentPlaylist = null;
                            }

                            this.currentPlaylist = result;
                            // A refresh of the current page has the same depth, so it is not
                            // pushed onto history a second time.
                            if (this.currentPage != null && this.currentPage.kind < request.kind) {
                                this.history.addElement(this.currentPage);
                            }

                            this.currentPage = request;
                            this.loadPage(request.name, true, 0);
                        }
                        this.pageLoadState = -2;
                        break;
                    // Code 1 is dropped without an error box.
                    case 1:
                        result.reset();
                        this.pageLoadState = -2;
                        break;
                    default:
                        if (request.enabled) {
                            this.pageLoadState = -3;
                        }
                        // A cancelled fetch shows no failure box.
                        if (this.cancelled) {
                            this.pageLoadState = -2;
                        }
                        if (this.fromSearch) {
                            this.needsReload = true;
                            this.currentPage = null;
                        }
                        break;
                    }
                } else {
                    if (request.enabled) {
                        this.pageLoadState = -3;
                    }
                    if (this.cancelled) {
                        this.pageLoadState = -2;
                    }
                    if (this.fromSearch) {
                        this.needsReload = true;
                        this.currentPage = null;
                    }
                }

                // cancelled is cleared after each enabled request, so a cancel affects only the
                // fetch it interrupted.
                this.cancelled = false;
                logDebug("OK");
            } else if (result != null) {
                result.reset();
            }

            // Clearing enabled stops the same request object from showing the box again if it is
            // pushed without being re-enabled.
            request.enabled = false;
            AppState.orderPending = true;
        }
    }

    /**
     * Handles popup menu choices. Only "toggle mark" and "into" act. "into" closes the menu and
     * dispatches on the item id: paging, refresh, entering the focused row through processKey(-5),
     * switching to screen 10, or MenuActions for the rest.
     */
    public final void handleCallback(String command, PopupItem item) {
        // Clears key state so the key that confirmed the menu does not repeat on the list.
        this.resetTouch();
        if (!command.equals("backto root")) {
            if (command.equals("toggle mark")) {
                MenuActions.toggleMark(item);
                return;
            }

            if (command.equals("into")) {
                AppState.popupMenu.setOpen(false);
                int id;
                switch (id = item.getId()) {
                case 66:
                    this.nextPage();
                    return;
                case 67:
                    this.prevPage();
                    return;
                case 69:
                    // On the home page a refresh reloads all three section files on a new thread.
                    // Otherwise the current page is queued again for the worker.
                    if (this.currentPage == null) {
                        // home page: refresh the three cached lists
                        new Thread() { public void run() { loadCategories(); } }.start();
                        return;
                    }
                    this.currentPage.enabled = true;
                    this.pageStack.push(this.currentPage);
                    return;
                case 84:
                    this.processKey(-5);
                    return;
                case 85:
                    this.processKey(-5);
                    return;
                case 86:
                    KuGouPlayer.screen.setScreen(10);
                    return;
                case 87:
                    this.processKey(-5);
                    return;
                default:
                    MenuActions.perform(id, this.playlistManager);
                    break;
                }
            }
        }
    }

    public final boolean usesDefaultTitle() {
        // True on the home page, from buildHomePage until a section list is opened.
        return this.needsReload;
    }

    public final boolean isBrowsing() {
        // True only when no request is running or failed and no dialog, search list or
        // listen/download menu is open.
        return this.pageLoadState == -2 && this.listLoadState == -2 && this.itemLoadState == -2
                && !this.dialogShowing && !this.searchActive && !this.auditionMenuShown;
    }

    public final boolean isEditing() {
        // True while a failure box is showing.
        return this.pageLoadState == -3 || this.listLoadState == -3;
    }

    public final boolean isLoading() {
        // True while the order dialog is showing.
        return this.dialogShowing;
    }

    public final boolean isBusy() {
        // True while an order step is processing.
        return this.itemLoadState == -1;
    }

    /**
     * Clears every stored press, repeat and release.
     */
    private void resetTouch() {
        this.dragFrames = 0;
        this.dragDelta = 0;
        this.dragRelease = 0;
        this.pendingKey = 0;
        this.dragStart = 0;
    }

    private static void logDebug(String message) {
        System.out.println("@" + message);
    }

    // keeps a name received from the server within a single path segment
    private static String fileNamePart(String name) {
        // A null name is returned unchanged.
        if (name == null) {
            return name;
        }
        return name.replace('/', '_').replace('\\', '_');
    }

    /**
     * Receives events from the nested section lists. "none_next" and "none_prev" move the
     * selection to the next or previous section. "over_screen" scrolls by the given amount.
     * "enter" opens, orders or pages from the focused row.
     */
    public final void onResult(UiComponent source, String event, Object value) {
        // On the banner (item 0) only moving down is possible, and moving up resets the scroll to
        // 30 pixels, the list top.
        if (this.getSelectedIndex() == 0) {
            if (event.equals("none_next")) {
                this.selected = Math.min(this.items.size() - 1, this.selected + 1);
            } else if (event.equals("none_prev")) {
                this.setScrollY(30);
            }
        } else if (this.getSelectedIndex() == this.items.size() - 1) {
            if (event.equals("none_prev")) {
                this.selected = Math.max(0, this.selected - 1);
                this.getSelectedItem().focusLast();
            } else if (!event.equals("none_next")) {
                event.equals("over_screen");
            }
        } else if (event.equals("none_prev")) {
            this.selected = Math.max(0, this.selected - 1);
            this.getSelectedItem().focusLast();
        } else if (event.equals("none_next")) {
            this.selected = Math.min(this.items.size() - 1, this.selected + 1);
            UiComponent focused;
            // If the focused row's bottom passes listTop + listHeight (30 + 260 = 290), the list
            // scrolls by the difference. A row at y 280 with height 25 gives scrollBy(290 − 305) =
            // scrollBy(−15).
            if ((focused = ((NestedListItem) this.items.elementAt(this.selected)).getFocusedItem()).baseY
                    + focused.baseHeight > this.listTop + this.listHeight) {
                this.scrollBy(this.listTop + this.listHeight - (focused.baseY + focused.baseHeight));
            }
        }

        if (event.equals("over_screen")) {
            this.scrollBy(((Integer) value).intValue());
            return;
        }

        ListRow focusedItem;
        // Only "enter" with a focused row goes further.
        if (!event.equals("toogle") && event.equals("enter")
                && (focusedItem = this.getSelectedItem().getFocusedItem()) != null) {
            if (focusedItem instanceof PortalItem) {
                PortalItem entry = (PortalItem) focusedItem;
                this.orderType = entry.orderType;
                // A "more" row (kind 1) maps the home section index to a mode: 1 to mode 2, 2 to
                // mode 1, 3 to mode 3, 4 to mode 4. It then opens that section's full list.
                if (entry.kind == 1) {
                    // "more" entry: open the full list of the section
                    this.fromSearch = true;
                    switch (this.getSelectedIndex()) {
                    case 1:
                        this.mode = 2;
                        break;
                    case 2:
                        this.mode = 1;
                        break;
                    case 3:
                        this.mode = 3;
                        break;
                    case 4:
                        this.mode = 4;
                        break;
                    default:
                        break;
                    }
                    this.openSelected();
                    return;
                }

                // Entering an entry straight from the home page sets the mode the same way, so the
                // order flow knows the list type.
                if (this.currentPage == null) {
                    this.fromSearch = true;
                    switch (this.getSelectedIndex()) {
                    case 1:
                        this.mode = 2;
                        break;
                    case 2:
                        this.mode = 1;
                        break;
                    case 3:
                        this.mode = 3;
                        break;
                    case 4:
                        this.mode = 4;
                        break;
                    default:
                        break;
                    }
                }

                // Modes 3 and 4 open the listen/download menu. Other modes request an address by
                // orderType. Only a mode-2 entry whose address ends in ".mp3" is downloaded
                // directly below.
                if (this.mode != 2 || !entry.url.endsWith(".mp3")) {
                    if (this.mode != 3 && this.mode != 4) {
                        System.out.println("orderType:" + this.orderType);
                        switch (this.orderType) {
                        case 0:
                            this.downloadFree(entry);
                            return;
                        case 1:
                        case 2:
                        case 3:
                            this.downloadItem(entry);
                            break;
                        default:
                            break;
                        }
                        return;
                    }

                    this.auditionMenuShown = true;
                    this.auditionSelection = 0;
                    this.pendingItem = entry;
                    return;
                }

                // free mp3 ringtone: download it directly
                String name = entry.text.substring(entry.text.indexOf("、") + 1);
                // The file name is the text after the first "、". Without one, indexOf gives -1, so
                // the whole text is used.
                String path = AppState.defaultRoot + AppState.ringsDir + fileNamePart(name) + ".mp3";
                DownloadItem task = new DownloadItem(entry.url, path, true);
                if (ByteUtil.addDownload(AppState.downloadForm, task)) {
                    AppState.dialogManager.enqueue(new ScrollText("Информация",
                            "Бесплатные мелодии \"" + name + "\"Добавление в список загрузки",
                            "Вернуться", (String) null, 26));
                    return;
                }
            } else {
                // Rows that are not portal entries are the banner row (empty text) and the
                // previous and next paging rows.
                if (focusedItem.text.equals("")) {
                    this.setSearchMode(true);
                    return;
                }
                if (focusedItem.text.equals(prevItem.text)) {
                    this.prevPage();
                    return;
                }
                if (focusedItem.text.equals(nextItem.text)) {
                    this.nextPage();
                }
            }
        }
    }

    /**
     * Builds the keyword form, filled with the last search text (up to 50 characters, constraint 0
     * is ANY), and makes it current. SearchCommandListener gets the display and the screen to
     * return to.
     */
    public final void showSearch(Display display, Displayable previous) {
        this.resetTouch();
        this.searchForm = new Form("Ключевое слово");
        this.okCommand = new Command("Вернуться", 4, 0);
        this.cancelCommand = new Command("Отменить", 2, 1);
        this.searchForm.addCommand(this.okCommand);
        this.searchForm.addCommand(this.cancelCommand);
        this.searchForm.setCommandListener(new SearchCommandListener(this, display, previous));
        this.searchField = new TextField((String) null, this.searchText, 50, 0);
        this.searchForm.append(this.searchField);
        display.setCurrent(this.searchForm);
    }

    /**
     * Turning search on builds a separate list drawn in place of the sections: a header, the
     * search field row and one row per searchMenuItems entry. Turning it off resets navigation and
     * rebuilds the home page.
     */
    private void setSearchMode(boolean active) {
        this.searchActive = active;
        if (active) {
            ListRow header;
            (header = new ListRow("Поиск", Resources.headerImage, this.screenWidth, this.rowHeight)).setAlign(3);
            ItemList list;
            (list = new ItemList(this.screenWidth, this.screenHeight)).setImage(Resources.listBackground);
            this.searchItem = new ListRow(null, Resources.searchFieldImage, this.screenWidth, 40);
            this.searchItem.setText(this.searchText);
            this.searchItem.setStyle(0);
            this.searchItem.setAlign(3);
            list.addItem(this.searchItem);

            for (int index = 0; index < this.searchMenuItems.length; ++index) {
                ListRow menuItem;
                (menuItem = new ListRow(this.searchMenuItems[index], null, this.screenWidth, 40)).setAlign(3);
                list.addItem(menuItem);
            }

            this.searchList = new NestedListItem(header, list, this.screenWidth, this.screenHeight);
            this.searchList.setImages(Resources.frameImage, Resources.frameFocusImage);
            // The search list sits 40 pixels down and 250 pixels tall.
            this.searchList.setBounds(0, 40, this.screenWidth, 250);
            this.searchList.baseY = 40;
            this.searchList.setVisible(true);
            this.searchList.setExpandable(false);
            this.searchList.setFocus(2);
            this.searchList.setListener(new SearchListListener(this));
            return;
        }

        // Turning search off clears background, resets navigation and rebuilds the home page.
        this.background = null;
        this.resetState();
        this.buildHomePage();
    }

    private void paintSearch(Graphics g) {
        this.searchList.paint(g);
    }

    public final void startSearch(String keyword, String catId, int searchMode) {
        // An empty or all-space keyword gets a message and starts nothing.
        if (keyword != null && !keyword.trim().equals("")) {
            String suffix = "";
            String url = null;
            // Mode 2 searches ringtones and mode 3 the music list. Any other mode leaves url null
            // for SearchTask.
            switch (searchMode) {
            case 2:
                url = "http://m.ringportal.example/EntCenter/Player/RingSearch.aspx?keyword="
                        + UrlEncoder.encode(keyword, "UTF-8") + suffix;
                break;
            case 3:
                url = "http://m.ringportal.example/EntCenter/MusicDown/MusicList.aspx?keyword="
                        + UrlEncoder.encode(keyword, "UTF-8") + suffix;
                break;
            default:
                break;
            }

            // The search becomes the new base entry: history is cleared and the shared emptyPage,
            // named "search results", holds the current position.
            this.history.removeAllElements();
            this.currentPage = this.emptyPage;
            this.currentPage.name = "Результаты поиска";
            this.currentPage.index = this.getSelectedIndex();
            this.currentPage.focus = this.getSelectedItem().getFocus();
            this.currentPage.subIndex = this.getSelectedItem().getSubIndex();
            this.currentPage.scrollY = this.getScrollY();
            this.history.addElement(this.currentPage);
            // The connecting box is painted before SearchTask starts, and a cancel during the
            // search goes through the pageLoadState branch of processKey.
            this.pageLoadState = -1;
            ((Canvas) KuGouPlayer.screen).repaint();
            ((Canvas) KuGouPlayer.screen).serviceRepaints();
            (new Thread(new SearchTask(this, url, searchMode))).start();
            return;
        }

        AppState.dialogManager.enqueue(new ScrollText("Информация", "Введите ключевое слово", "Вернуться", (String) null, 26));
    }

    // XORs the data in place with the repeated key and decodes it as UTF-8
    private static String xorWithKey(String key, byte[] data) {
        String result = null;
        // Returns null when the key or data is null or empty, or when anything throws. The data
        // array is overwritten in place.
        if (key != null && data != null && key.length() > 0 && data.length > 0) {
            try {
                byte[] keyBytes = key.getBytes();
                int keyIndex = 0;
                for (int index = 0; index < data.length; ++index) {
                    // The key repeats byte by byte: key "ab" (0x61, 0x62) turns data 0x01 0x02
                    // 0x03 into 0x60 0x60 0x62.
                    data[index] = (byte) (data[index] ^ keyBytes[keyIndex++ % keyBytes.length]);
                }
                return new String(data, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private static byte[] hexToBytes(String hex) {
        byte[] result = null;
        if (hex != null && hex.length() > 0) {
            try {
                String lower;
                int length;
                // Two characters make one byte, so an odd trailing character is dropped: a
                // 3-character string gives 1 byte.
                byte[] bytes = new byte[length = (lower = hex.toLowerCase()).length() / 2];
                char[] chars = lower.toCharArray();
                for (int index = 0; index < length; ++index) {
                    int pos = index << 1;
                    // Each pair is looked up in the digit table: "1f" gives 1 << 4 | 15 = 31.
                    bytes[index] = (byte) ("0123456789abcdef".indexOf(chars[pos]) << 4
                            | "0123456789abcdef".indexOf(chars[pos + 1]));
                }
                return bytes;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * These package-level static methods read and write the browser's private fields and call its
     * private methods for code outside the class.
     */
    static OrderReply getOrderReply(RingtoneBrowser browser) {
        return browser.orderReply;
    }

    static void setDialog(RingtoneBrowser browser, ScrollText dialog) {
        browser.dialog = dialog;
    }

    static void setDialogAction(RingtoneBrowser browser, int action) {
        browser.dialogAction = action;
    }

    static void resetItemLoadState(RingtoneBrowser browser, int state) {
        // Sets idle (-2) whatever state is passed.
        browser.itemLoadState = -2;
    }

    static HttpClient getSecondaryHttp(RingtoneBrowser browser) {
        return browser.secondaryHttp;
    }

    static void setListLoadState(RingtoneBrowser browser, int state) {
        browser.listLoadState = state;
    }

    static Thread getWorker(RingtoneBrowser browser) {
        return browser.worker;
    }

    static Timer getTimeoutTimer(RingtoneBrowser browser) {
        return browser.timeoutTimer;
    }

    static int getMode(RingtoneBrowser browser) {
        return browser.mode;
    }

    static OrderResponseParser getOrderParser(RingtoneBrowser browser) {
        return browser.orderParser;
    }

    static void setSelectedResponse(RingtoneBrowser browser, OrderResponse response) {
        browser.selectedItem = response;
    }

    static SongInfoParser getSongInfoParser(RingtoneBrowser browser) {
        return browser.songInfoParser;
    }

    static OrderResponse getSelectedResponse(RingtoneBrowser browser) {
        return browser.selectedItem;
    }

    // shows the order dialog for a ringtone response
    static void showRingInfo(RingtoneBrowser browser, OrderResponse response) {
        // Builds the order dialog for a ringtone response. Success codes are "000000" and "0".
        // "999999" opens the redirect address or shows the message, "900001" and "900002" show the
        // server message, and anything else shows a generic failure. The dialog opens with action
        // 0 in every case except the modes 3 and 4 success path.
        if (response != null) {
            String title = "";
            StringBuffer buffer = new StringBuffer();
            String okLabel = null;
            if (!response.resultCode.equals("000000") && !response.resultCode.equals("0")) {
                if (response.resultCode.equals("999999")) {
                    try {
                        // The redirect is opened with AppCore.openUrl. If it cannot connect the
                        // exception is ignored, and the empty dialog below still opens.
                        if (response.redirectUrl != null) {
                            AppCore.openUrl(response.redirectUrl, KuGouPlayer.instance);
                        } else if (response.resultMessage != null) {
                            buffer.append(response.resultMessage);
                        }
                    } catch (ConnectionNotFoundException e) {
                    }
                } else if (response.resultCode.equals("900001")) {
                    buffer.append(response.resultMessage);
                } else if (response.resultCode.equals("900002")) {
                    buffer.append(response.resultMessage);
                } else {
                    buffer.append("Неудача,повторите посже!");
                }
            } else {
                // On success the mode picks the layout: mode 1 an RBT order dialog, mode 2 a
                // detailed download dialog, modes 3 and 4 no dialog at all.
                switch (browser.mode) {
                case 1:
                    title = Float.parseFloat(response.price) == 0.0F ? "- Бесплатно -" : "- RBT Заказать -";
                    browser.resolvedUrl = response.encryptedUrl == null ? response.downloadUrl
                            : xorWithKey(AppState.currentDir, hexToBytes(response.encryptedUrl.substring(8)));
                    buffer.append("Название:\n");
                    buffer.append(response.title);
                    buffer.append("\nИсполнитель:\n");
                    buffer.append(response.artist);
                    buffer.append("RBT действителен до: ");
                    buffer.append((String) null);
                    buffer.append("\nСтоимость($):\n");
                    buffer.append(response.price);
                    okLabel = "Порядок";
                    break;
                case 2:
                    title = browser.mode == 3 ? "- Полная загрузка песни -"
                            : browser.mode == 4 ? "- Аудиокниги -"
                            : Float.parseFloat(response.price) == 0.0F ? "- Бесплатно -" : "- Рингтоны сейчас -";
                    browser.resolvedUrl = response.encryptedUrl == null ? response.downloadUrl
                            : xorWithKey(AppState.currentDir, hexToBytes(response.encryptedUrl.substring(8)));
                    if (response.note != null) {
                        buffer.append(response.note + "\n");
                    }
                    buffer.append("Название:\n");
                    buffer.append(response.title);
                    buffer.append("\nИсполнитель:\n");
                    buffer.append(response.artist);
                    buffer.append("\nАудио формат:\n");
                    buffer.append(response.format);
                    if (response.duration > 0L) {
                        buffer.append("\nВремя:\n");
                        buffer.append(ByteUtil.formatTime(response.duration, 0));
                    }
                    if (response.size > 0L) {
                        buffer.append("\nРазмер:");
                        long size = response.size;
                        // Sizes get one truncated decimal: 1536 bytes gives "1.5 kb", and
                        // 3,500,000 bytes gives 3 and 354,272 × 10 / 1,048,576 = 3, so "3.3 mb".
                        buffer.append(size < 1024L ? size + " bytes"
                                : size < 1048576L ? size / 1024L + "." + size % 1024L * 10L / 1024L + " kb"
                                : size / 1024L / 1024L + "." + size % 1048576L * 10L / 1048576L + " mb");
                    }
                    buffer.append("\nСтоимость($):\n");
                    buffer.append(response.price);
                    okLabel = "Вернуться";
                    break;
                case 3:
                case 4:
                    // Modes 3 and 4 resolve the address and go straight to confirmOrder, which
                    // uses the stored auditionSelection.
                    browser.resolvedUrl = response.encryptedUrl == null ? response.downloadUrl
                            : xorWithKey(AppState.currentDir, hexToBytes(response.encryptedUrl.substring(8)));
                    browser.confirmOrder();
                    return;
                default:
                    break;
                }
            }

            // Confirming this dialog runs confirmOrder, because dialogAction is 0.
            browser.dialog = new ScrollText(title, buffer.toString(), okLabel, "Назад", 26);
            browser.dialogShowing = true;
            browser.dialogAction = 0;
        }
    }

    static boolean performOrder(RingtoneBrowser browser, OrderResponse response) {
        return browser.orderRingtone(response);
    }

    static void openDialog(RingtoneBrowser browser, boolean shown) {
        // Shows the dialog whatever flag is passed.
        browser.dialogShowing = true;
    }

    static Command getCancelCommand(RingtoneBrowser browser) {
        return browser.cancelCommand;
    }

    static Command getOkCommand(RingtoneBrowser browser) {
        return browser.okCommand;
    }

    static String getLastUrl(RingtoneBrowser browser) {
        return browser.lastUrl;
    }

    static ResponseParser getReplyParser(RingtoneBrowser browser) {
        return browser.replyParser;
    }

    static void setReplyParser(RingtoneBrowser browser, ResponseParser state) {
        browser.replyParser = state;
    }

    static void setOrderReply(RingtoneBrowser browser, OrderReply state) {
        browser.orderReply = state;
    }

    static ResponseDetail getRingDetail(RingtoneBrowser browser) {
        return browser.ringDetail;
    }

    static String getResolvedUrl(RingtoneBrowser browser) {
        return browser.resolvedUrl;
    }

    static HttpClient getHttpClient(RingtoneBrowser browser) {
        return browser.httpClient;
    }

    static RingDetailParser getDetailParser(RingtoneBrowser browser) {
        return browser.detailParser;
    }

    static void setRingDetail(RingtoneBrowser browser, ResponseDetail detail) {
        browser.ringDetail = detail;
    }

    // shows the order dialog for a ringback tone response
    static void showDetail(RingtoneBrowser browser, ResponseDetail detail) {
        // The same dialog flow as showRingInfo for a ringback-tone detail. Here only "000000"
        // counts as success, "102" also shows the server message, and on success lastUrl is set
        // instead of resolvedUrl.
        if (detail != null) {
            String title = "";
            StringBuffer buffer = new StringBuffer();
            String okLabel = null;
            if (detail.resultCode.equals("000000")) {
                switch (browser.mode) {
                case 1:
                    title = Float.parseFloat(detail.price) == 0.0F ? "- Бесплатно -" : "- RBT Заказать -";
                    // Mode 1 keeps the order address, and modes 2 to 4 keep the download address.
                    browser.lastUrl = detail.orderUrl;
                    buffer.append("Название:\n");
                    buffer.append(detail.title);
                    buffer.append("\nИсполнитель:\n");
                    buffer.append(detail.artist);
                    buffer.append("\nRBT действителен до: ");
                    buffer.append(detail.expiry);
                    buffer.append("\nСтоимость($):\n");
                    buffer.append(detail.price);
                    okLabel = "Порядок";
                    break;
                case 2:
                case 3:
                case 4:
                    title = browser.mode == 3 ? "- Полная загрузка песни -"
                            : browser.mode == 4 ? "- Аудиокниги -"
                            : Float.parseFloat(detail.price) == 0.0F ? "- Бесплатно -" : "- Рингтоны сейчас -";
                    browser.lastUrl = detail.downloadUrl;
                    buffer.append("Название:\n");
                    buffer.append(detail.title);
                    buffer.append("\nИсполнитель:\n");
                    buffer.append(detail.artist);
                    buffer.append("\nСтоимость($):\n");
                    buffer.append(detail.price);
                    okLabel = "Вернуться";
                    break;
                default:
                    break;
                }
            } else if (detail.resultCode.equals("999999")) {
                try {
                    if (detail.redirectUrl != null) {
                        AppCore.openUrl(detail.redirectUrl, KuGouPlayer.instance);
                    } else if (detail.resultMessage != null) {
                        buffer.append(detail.resultMessage);
                    }
                } catch (ConnectionNotFoundException e) {
                }
            } else if (detail.resultCode.equals("900001")) {
                buffer.append(detail.resultMessage);
            } else if (detail.resultCode.equals("900002")) {
                buffer.append(detail.resultMessage);
            } else if (detail.resultCode.equals("102")) {
                buffer.append(detail.resultMessage);
            } else {
                buffer.append("Неудача,повторите посже!");
            }

            browser.dialog = new ScrollText(title, buffer.toString(), okLabel, "Назад", 26);
            browser.dialogShowing = true;
            browser.dialogAction = 0;
        }
    }

    static TextField getSearchField(RingtoneBrowser browser) {
        return browser.searchField;
    }

    static void setSearchText(RingtoneBrowser browser, String text) {
        browser.searchText = text;
    }

    static String getSearchText(RingtoneBrowser browser) {
        return browser.searchText;
    }

    static void disableSearch(RingtoneBrowser browser, boolean active) {
        // Turns search off whatever flag is passed, without rebuilding the home page.
        browser.searchActive = false;
    }

    static void setCurrentPlaylist(RingtoneBrowser browser, QueryResult playlist) {
        browser.currentPlaylist = playlist;
    }

    static void setMode(RingtoneBrowser browser, int mode) {
        browser.mode = mode;
    }

    static void showPage(RingtoneBrowser browser, String name, boolean reverse, int offset) {
        // Always opens the first page with the forward slide, whatever reverse and offset are
        // passed.
        browser.loadPage(name, false, 0);
    }

    static void clearCancelled(RingtoneBrowser browser, boolean value) {
        // Clears the flag whatever value is passed.
        browser.cancelled = false;
    }

    static void resetPageLoadState(RingtoneBrowser browser, int state) {
        // Sets idle (-2) whatever state is passed.
        browser.pageLoadState = -2;
    }
}
