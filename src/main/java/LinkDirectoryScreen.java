/*
 * Shows a two-level link directory drawn from a LinkDirectory cache. Mode 1 lists categories and
 * mode 2 lists the links of the chosen category, and each list is headed by a back entry. Key
 * presses arrive through handleKey and handleKeyRelease and are acted on in update, which also
 * auto-repeats held up and down keys and runs the slide between lists synchronously. The status
 * field drives an info box overlay: -2 idle, -1 loading (started by loadPage on a separate
 * thread), -3 error. Package-private static accessors let other classes read and change the
 * private state.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;

public final class LinkDirectoryScreen
{

    public LinkDirectoryScreen()
    {
      	   loaderThread = null;
        viewWidth = AppState.screenWidth;
        viewHeight = AppState.screenHeight;
        historySize = 0;
        pendingKey = 0;
        lastKey = 0;
        keyHold = 0;
        pendingAction = 0;
        actionTicks = 0;
        sliding = false;
        pageCache = new LinkDirectory();
        cacheReady = false;
        status = -2;
    }

    public final void activate()
    {
        // Mode 0 exists only before the first activation, so the list, history and cache are set
        // up once.
        if(mode == 0)
        {
            menu = new ListModel(Resources.listLayout[8], Resources.listLayout[9], Resources.listLayout[10]);
            menu.setSpacing(10, 2);
            history = new int[3];
            cacheReady = pageCache.load();
            setMode(1);
        }

        // Queues dialog 28 on every activation while the cache has failed to load.
        if(!cacheReady)
            AppState.dialogManager.enqueueFromTable(28);

        AppState.visible = true;
        resetState();
    }

    public final void leave()
    {
        resetState();
        AppState.popupMenu.setOpen(false);
    }

    public final void drawBackground(Graphics g, boolean b)
    {
        if(AppState.pageNumber == 0)
        {
            // On page 0 the cover image wins, then the wallpaper, then the corner logo at the
            // bottom right; other pages get only the logo.
            if(AppState.playerCanvas.getCover() != null)
                g.drawImage(AppState.playerCanvas.getCover(), 0, 0, Graphics.LEFT | Graphics.TOP);
            else
                if(Resources.wallpaper != null)
                    g.drawImage(Resources.wallpaper, 0, 0, Graphics.LEFT | Graphics.TOP);
                else
                    if(Resources.cornerLogo != null)
                        g.drawImage(Resources.cornerLogo, viewWidth, viewHeight, Graphics.RIGHT | Graphics.BOTTOM);
        } else
        if(Resources.cornerLogo != null)
            g.drawImage(Resources.cornerLogo, viewWidth, viewHeight, Graphics.RIGHT | Graphics.BOTTOM);
        // The bar background is drawn here when b is false and in drawContent when b is true, so
        // each flag value draws it once.
        if(!b && AppState.backgroundImage != null)
            ImageLoader2.drawRegion(g, AppState.backgroundImage, Resources.barLayout[2], Resources.barLayout[3], AppState.barWidth, AppState.barHeight, 16, 20, Resources.barLayout[2], Resources.barLayout[3], Resources.barLayout[4], Resources.barLayout[5]);
    }

    public final void drawContent(Graphics g, boolean b)
    {
        g.setClip(0, 0, viewWidth, viewHeight);
        if(b && AppState.backgroundImage != null)
            ImageLoader2.drawRegion(g, AppState.backgroundImage, Resources.barLayout[2], Resources.barLayout[3], AppState.barWidth, AppState.barHeight, 16, 20, Resources.barLayout[2], Resources.barLayout[3], Resources.barLayout[4], Resources.barLayout[5]);
        if(sliding)
        {
            // With slideLeft the new list starts one screen width to the left, and both lists move
            // right as slideOffset grows to the list width; otherwise they move the mirror way.
            g.translate(slideOffset, 0);
            if(slideMenu != null)
                slideMenu.paint(g, Resources.listLayout[5], Resources.listLayout[6], Resources.listLayout[7], Resources.listLayout[8], true, null);
            int x = Resources.listLayout[5];
            x = slideLeft ? x - AppState.screenWidth : x + AppState.screenWidth;
            menu.paint(g, x, Resources.listLayout[6], Resources.listLayout[7], Resources.listLayout[8], true, null);
            // Subtracting the current translate X returns the horizontal origin to 0 for the
            // overlay below.
            g.translate(-g.getTranslateX(), 0);
        } else
        {
            menu.paint(g, Resources.listLayout[5], Resources.listLayout[6], Resources.listLayout[7], Resources.listLayout[8], AppState.orderPending, null);
        }

           String s = "";
        // Centres the info box: a 240 by 320 view with a 200 by 60 box puts it at (20, 130).
        int i = viewWidth - Resources.infoBox.getWidth() >> 1;
        int j = viewHeight - Resources.infoBox.getHeight() >> 1;

        if(status == -1)
		{
            s = "Доступ к список...";
		}
        else
        if(status == -3)
		{
            s = "Нет доступа к данным!";
		}

        // Idle status draws nothing; any other value draws the box with s, which stays empty for
        // statuses that have no message.
        if(status != -2)
        {
		    ByteUtil.drawBackground(Resources.infoBox, i, j, g);
			g.setColor(0xffffff);
            g.setFont(Resources.fonts[Resources.dialogLayout[0]]);
            g.drawString(s, viewWidth / 2, viewHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    public final void update()
    {
        // The first press is acted on once here, while the held key is tracked separately for
        // auto-repeat.
        if(lastKey != 0)
        {
            processKey(lastKey);
            lastKey = 0;
        }
        if(pendingKey != 0)
        {
            // After keyRepeatDelay ticks of holding, the key becomes pendingAction, which then
            // moves the selection on every later tick until release; only keys -1 and -2 repeat.
            if(actionTicks++ > AppState.keyRepeatDelay)
            {
                pendingAction = pendingKey;
                pendingKey = 0;
            }
        } else
        if(keyHold != 0)
        {
            // A short tap leaves keyHold set by handleKeyRelease; it is cleared here with no
            // further action.
            keyHold = 0;
        } else
        if(pendingAction != 0)
            switch(pendingAction)
            {
            case -1: 
                menu.selectPrevious();
                break;

            case -2: 
                menu.selectNext();
                break;
            }
        // Runs the whole slide inside this call, repainting and servicing repaints at each step: a
        // list 240 wide with slideSteps 8 moves 30 pixels per step and stops after 8 steps,
        // clamped to the full width.
        while(sliding)
        {
            int i = Resources.listArea.getWidth();
            if(slideLeft)
            {
                slideOffset += i / AppState.slideSteps;
                if(slideOffset >= i)
                {
                    AppState.hasAlarm = true;
                    sliding = false;
                    slideOffset = i;
                }
            } else
            {
                slideOffset -= i / AppState.slideSteps;
                if(slideOffset <= -i)
                {
                    AppState.hasAlarm = true;
                    sliding = false;
                    slideOffset = -i;
                }
            }
            AppState.orderPending = true;
            KuGouPlayer.screen.repaint();
            KuGouPlayer.screen.serviceRepaints();
        }
        if(slideMenu != null)
        {
            slideMenu.clear();
            slideMenu = null;
        }
        if(!isIdle())
            AppState.orderPending = true;
    }

    private void processKey(int keyCode)
    {
        // While loading, only key -7 responds: it closes and resets the cache, drops the thread
        // reference and returns to idle; other keys are ignored.
        if(status == -1)
        {
            if(keyCode == -7)
            {
                if(pageCache != null)
                {
                    pageCache.close();
                    pageCache.reset();
                }
                if(loaderThread != null)
                {
                    loaderThread = null;
                }
                status = -2;
                AppState.orderPending = true;
            }
            return;
        }
		
		
        // The error box is dismissed only by key -6.
        if(status == -3)
        {
            if(keyCode == -6)
            {
                status = -2;
                AppState.orderPending = true;
            }
            return;
        }
        if(keyCode == -1) // up
        {
            menu.selectPrevious();   
            return;
        }
        if(keyCode == -2) // down
        {
            menu.selectNext();		
			return;
        }
	
        switch(mode)
        {
        case 1:
            if(keyCode == -6 || keyCode == -5)
            {
                if(hasSelection())
                {
                    int i = menu.getSelectedIndex();
                    // Remembers the category row so popHistory can reselect it on return; at most
                    // 3 entries are kept.
                    if(historySize < 3)
                        history[historySize++] = i;
                    setMode(2);
                } else
                {
                    // Choosing the back row, or pressing key -7, leaves the directory for screen 4
                    // and forgets the history.
                    AppState.visible = false;
                    history = new int[3];
                    historySize = 0;
                    KuGouPlayer.screen.setScreen(4);
                }
            } else
            if(keyCode == -7)
            {
                AppState.visible = false;
                history = new int[3];
                historySize = 0;
                KuGouPlayer.screen.setScreen(4);
            }
            break;

        case 2:
            if(keyCode == -6 || keyCode == -5)
            {
                if(hasSelection())
                    try
                    {
                        // Online, the link is stored in AppState.pendingLink and dialog 14 is
                        // queued. Offline it is opened at once, and a ConnectionNotFoundException
                        // there queues dialog 9.
                        if(AppState.online)
                        {
                            AppState.connectAction = 0;
                            AppState.pendingLink = menu.getSelectedItem().getValue();
                            AppState.dialogManager.enqueueFromTable(14);
                        } else
                        {
                            UrlLauncher.openUrl(menu.getSelectedItem().getValue());
                        }
                    }
                    catch(ConnectionNotFoundException connectionnotfoundexception)
                    {
                        AppState.dialogManager.enqueueFromTable(9);
                    }
                else
                {
                    // setMode(1) rebuilds the category list first, so popHistory then reselects
                    // the category that was opened.
                    setMode(1);
                    popHistory();
                }
            } else
            if(keyCode == -7)
            {
                setMode(1);
                popHistory();
            }
            break;
        }
    }

    protected final void handleKey(int i)
    {
        lastKey = i;
        pendingKey = i;
        actionTicks = 0;
        pendingAction = 0;
    }

    protected final void handleKeyRelease()
    {
        if(actionTicks < AppState.keyRepeatDelay)
            keyHold = pendingKey;
        pendingAction = 0;
        actionTicks = 0;
        pendingKey = 0;
    }

    public final void setMode(int i)
    {
        // Rebuilds only on a real change; buildMenu runs before mode is updated.
        if(i != mode)
        {
            buildMenu(i);
            mode = i;
            AppState.orderPending = true;
        }
    }

    private void buildMenu(int i)
    {
        switch(i)
        {
        case 1:
            // The slide starts before the list is cleared, so the snapshot holds the old entries;
            // categories enter sliding one way and links the other.
            startSlide(true);
            break;

        case 2:
            startSlide(false);
            break;

        default:
            break;
        }
        menu.setReady(true);
        switch(i)
        {
        case 1:
            menu.clear();
            String as[] = pageCache.getCategoryNames();
            int k = as.length;
            for(int j = 0; j < k; j++)
            {
                String s = as[j];
                menu.addItem(new ListItem(s, null));
            }

            break;

        case 2:
            // Row 0 is the back entry, so row 1 maps to category 0, and selecting row 3 loads
            // category 2.
            int i1 = menu.getSelectedIndex() - 1;
            menu.clear();
            String as2[] = pageCache.getItemNames(i1);
            String as3[] = pageCache.getItemExtras(i1);
            if(as2 != null && as3 != null)
            {
                int l = as2.length;
                for(int j1 = 0; j1 < l; j1++)
                {
                    String s2;
                    String s3;
                    int k1;
                    // Names are split at the first colon into title and subtitle: "Jazz:Live"
                    // gives "Jazz" and "Live", and a name without a colon gets an empty subtitle.
                    // Extras are matched by the same index.
                    if((k1 = as2[j1].indexOf(':')) < 0)
                    {
                        s2 = as2[j1];
                        s3 = "";
                    } else
                    {
                        s2 = as2[j1].substring(0, k1);
                        s3 = as2[j1].substring(k1 + 1);
                    }
                    menu.addItem(new ListItem(s2, s3, as3[j1]));
                }

            }
            break;
        }
        // Inserts the back entry at the top and selects the first real entry below it.
        menu.insertItem(new ListItem(AppState.playlistNames[18], null, null, null, null, null, new ImageLoader(Resources.backIcon), null), 0);
        menu.select(1);
    }

    private boolean hasSelection()
    {
        // An empty list counts as no selection, and so does any row titled like the back label.
        if(menu.size() > 0 && !menu.getSelectedItem().getTitle().equals(AppState.playlistNames[18]))
            return true;
        return false;
    }

    private void popHistory()
    {
        if(historySize > 0)
        {
            // Pops the last index and clears its slot; an empty history leaves the selection
            // unchanged.
            menu.select(history[--historySize]);
            history[historySize] = 0;
        } else
        {
            historySize = 0;
        }
    }

    private void startSlide(boolean flag)
    {
        AppState.hasAlarm = true;
        // The outgoing list is copied for the slide unless AppState.pressKey is 2, in which case
        // slideMenu stays null and only the incoming list is drawn.
        if(AppState.pressKey != 2)
        {
            slideMenu = new ListModel(menu);
        }
        slideOffset = 0;
        sliding = true;
        slideLeft = flag;
    }

    public final ListModel getList()
    {
        return menu;
    }

    private void resetState()
    {
        actionTicks = 0;
        pendingAction = 0;
        keyHold = 0;
        lastKey = 0;
        pendingKey = 0;
    }

    public final void loadPage(boolean showError)
    {
        // With showError the loading box appears at once; without it the load runs with status
        // unchanged.
        if(showError)
            status = -1;
        loaderThread = new Thread(new RequestTask(this, showError));
        if(loaderThread != null)
        {
            loaderThread.setPriority(Thread.MAX_PRIORITY);
            loaderThread.start();
        }
    }

    public final boolean isIdle()
    {
        if(status != -2)
            return false;
        return true;
    }

    public final boolean isError()
    {
        if(status == -3)
            return true;
        return false;
    }

	 static Thread getLoaderThread(LinkDirectoryScreen browserscreen)
    {
        return browserscreen.loaderThread;
    }

    static LinkDirectory getPageCache(LinkDirectoryScreen browserscreen)
    {
        return browserscreen.pageCache;
    }

    static void setCacheReady(LinkDirectoryScreen browserscreen, boolean flag)
    {
        browserscreen.cacheReady = flag;
    }

    static void setStatus(LinkDirectoryScreen browserscreen, int i)
    {
        browserscreen.status = i;
    }

    static int getMode(LinkDirectoryScreen browserscreen)
    {
        return browserscreen.mode;
    }

    static void setHistory(LinkDirectoryScreen browserscreen, int ai[])
    {
        browserscreen.history = ai;
    }

    /**
     * Resets the depth only; the array contents and the int argument are left as they are.
     */
    static void clearHistory(LinkDirectoryScreen browserscreen, int i)
    {
        browserscreen.historySize = 0;
    }

    static void setMenu(LinkDirectoryScreen browserscreen, ListModel g1)
    {
        browserscreen.menu = g1;
    }

    static ListModel getMenuOf(LinkDirectoryScreen browserscreen)
    {
        return browserscreen.menu;
    }

    static void rebuildMenu(LinkDirectoryScreen browserscreen, int i)
    {
        // Always rebuilds the category list, whatever the argument.
        browserscreen.buildMenu(1);
    }
	
	private Thread loaderThread;

    private int viewWidth;
    private int viewHeight;

    private int mode;
    private ListModel menu;
    private ListModel slideMenu;
    private int history[];
    private int historySize;

    /**
     * pendingKey is the key still held, lastKey the press not yet processed, keyHold a released
     * tap, pendingAction the repeating key and actionTicks the ticks since the press.
     */
    private int pendingKey;
    private int lastKey;
    private int keyHold;
    private int pendingAction;
    private int actionTicks;

    private boolean sliding;
    private boolean slideLeft;
    /**
     * Horizontal shift of both lists during a slide, ranging from minus to plus the list area
     * width.
     */
    private int slideOffset;
	
    private LinkDirectory pageCache;
    private boolean cacheReady;
    private int status;
}
