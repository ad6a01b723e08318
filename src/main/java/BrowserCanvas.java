/*
 * Runs a full-screen browser view with a 25-pixel title bar on top, a 25-pixel menu bar at the
 * bottom and the Browser viewport between them. The key callbacks only record a code and a state.
 * A background loop started in the constructor picks up each recorded key and passes it to the
 * menu or the browser. The same loop expires the scroll and load indicators on timers, rebuilds
 * the clock text and requests repaints at about frameRate passes a second. Other threads, such as
 * the page loader, ask for a full redraw by setting the static needRepaint flag. Menu choices come
 * back through onResult; closing stops the loop, and resume restarts it.
 */
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class BrowserCanvas extends Canvas implements MenuListener, Runnable,
        CommandListener {
    public Browser browser = null;
    private Command okCommand = new Command("ок", Command.OK, 1);
    private TextBox urlBox = new TextBox("", "http://wap.3g.net.cn ", 100,
            TextField.URL);
    /**
     * Last key code seen by the key callbacks; the loop reads it and clears it to 0.
     */
    private int keyCode = 0;
    /**
     * Hand-off between the key callbacks and the loop: 0 means nothing is pending, 1 a press or
     * repeat is waiting, 2 a release is waiting; the loop sets it back to 0 after acting.
     */
    private int keyState = 0;
    /**
     * Holds the start time of the current loop pass, then is reused to hold how long that pass
     * took in ms.
     */
    private long frameTime;
    public MenuBar menu;
    private MenuItem openItem;
    private MenuItem navItem;
    private MenuItem closeItem;
    public MenuItem netItem;
    private MenuItem homeItem;
    private MenuItem downloadItem;
    public MenuItem backItem;
    private MenuItem refreshItem;
    private MenuItem forwardItem;
    public MenuItem cancelItem;
    /**
     * Clock shown in the bottom bar as HH:MM, rebuilt on every loop pass.
     */
    private String timeText = "";
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Any thread that wants a full redraw sets this; the loop repaints once and clears it, so
     * several requests in one pass give one repaint.
     */
    public static boolean needRepaint = true;
    private Image miniIcon;
    /**
     * Target loop passes per second; with integer division, 1000 / 15 gives a budget of 66 ms per
     * pass.
     */
    private int frameRate = 15;
    /**
     * Passes since the last repaint; after more than 3 passes without one, the loop redraws just
     * the loading area.
     */
    private int frameCount = 0;
    private Displayable returnScreen;
    private Display display;
    /**
     * Loop guard: the close item clears it so the loop thread ends after its current pass, and
     * resume sets it again and starts a new thread.
     */
    private boolean running = true;

    public BrowserCanvas(MIDlet midlet, Displayable parent, Display display) {
        this.returnScreen = parent;
        this.display = display;
        this.setFullScreenMode(true);
        Browser.display = display;
        this.canvasWidth = this.getWidth();
        this.canvasHeight = this.getHeight();
        this.browser = new Browser(midlet, this);
        // The viewport starts below the 25-pixel title bar and leaves 25 pixels for the menu bar,
        // so its height is the canvas height minus 50; a 320-pixel screen gives a 270-pixel
        // viewport at y 25.
        this.browser.setSize(0, 25, this.canvasWidth, this.canvasHeight - 50);
        // The loading indicator shares the bottom bar and ends 40 pixels short of the right edge.
        this.browser.setLoadingBounds(0, this.canvasHeight - 25,
                this.canvasWidth - 40, 25);
        new Thread(this).start();
        this.urlBox.addCommand(this.okCommand);
        this.urlBox.setCommandListener(this);
        this.menu = new MenuBar();
        this.menu.setBounds(0, this.canvasHeight - 25, this.canvasWidth, 25);
        this.menu.setOwner(this);
        this.closeItem = new MenuItem();
        this.closeItem.text = "закрыть";
        this.menu.addItem(this.closeItem, 0);
        this.navItem = new MenuItem();
        this.navItem.text = "навигация";
        this.menu.addItem(this.navItem, 0);
        this.openItem = new MenuItem();
        this.openItem.text = "открыть";
        this.menu.addItem(this.openItem, 0);
        this.downloadItem = new MenuItem();
        this.downloadItem.text = "Tunebox";
        this.openItem.addChild(this.downloadItem);
        this.homeItem = new MenuItem();
        this.homeItem.text = "Дом.стр";
        this.openItem.addChild(this.homeItem);
        this.netItem = new MenuItem();
        this.netItem.text = "Сеть";
        this.openItem.addChild(this.netItem);
        this.forwardItem = new MenuItem();
        this.forwardItem.text = "вперед";
        this.navItem.addChild(this.forwardItem);
        this.refreshItem = new MenuItem();
        this.refreshItem.text = "обновить";
        this.navItem.addChild(this.refreshItem);
        this.backItem = new MenuItem();
        this.backItem.text = "назад";
        this.navItem.addChild(this.backItem);
        this.cancelItem = new MenuItem();
        this.cancelItem.text = "отмена";
        // Slot 1 of the bar starts with netItem; after every load, PageLoader puts either backItem
        // or netItem there, depending on history.
        this.menu.addItem(this.netItem, 1);
        // If the icon fails to load, only a stack trace is printed.
        try {
            this.miniIcon = Image.createImage("/browser/miniIcon.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the page first and then paints both bars over it. The title goes right of the mini
     * icon at x 21 and is centred in the 25-pixel bar, so with a 15-pixel font it starts at y 5.
     */
    protected final void paint(Graphics g) {
        g.setFont(Browser.font);
        this.browser.paint(g);
        g.setColor(0xffffff);
        g.fillRect(0, 0, this.canvasWidth, 25);
        g.drawImage(ToolbarImages.titleBar, 0, 0, Graphics.LEFT | Graphics.TOP);
        g.setColor(0);
        // One-pixel black line separating the title bar from the page.
        g.fillRect(0, 25, this.canvasWidth, 1);
        g.drawImage(this.miniIcon, 1, 12, Graphics.VCENTER | Graphics.LEFT);
        g.setColor(0xffffff);
        g.fillRect(0, this.canvasHeight - 25, this.canvasWidth, 25);
        g.drawImage(ToolbarImages.titleBar, 0, this.canvasHeight,
                Graphics.LEFT | Graphics.BOTTOM);
        g.setColor(0);
        // One-pixel black line along the top edge of the bottom bar.
        g.fillRect(0, this.canvasHeight - 25, this.canvasWidth, 1);
        this.menu.paint(g);
        if (this.browser.card != null) {
            g.setColor(0xffffff);
            g.drawString(this.browser.card.title, 21, (25 - Browser.fontHeight) / 2,
                    Graphics.LEFT | Graphics.TOP);
        }
        // The loading indicator is drawn after the menu, so it lies over the bottom bar while a
        // page loads.
        this.browser.paintLoading(g);
        // The clock replaces the indicator only once loadState is back to 0, which the loop sets 2
        // seconds after a load ends; it is centred in the bottom bar with the same half-gap as the
        // title.
        if (this.browser.loadState == 0) {
            g.setColor(0xffffff);
            g.drawString(this.timeText, this.canvasWidth / 2, this.canvasHeight
                    - (25 - Browser.fontHeight) / 2, Graphics.HCENTER
                    | Graphics.BOTTOM);
        }
    }

    /**
     * Runs on the event thread and only records the key, so all menu and browser work stays on the
     * loop thread.
     */
    protected final void keyPressed(int keyCode) {
        this.keyState = 1;
        this.keyCode = keyCode;
    }

    /**
     * A release is recorded only after the loop has cleared the earlier press; the loop then uses
     * it to time the end of scrolling.
     */
    protected final void keyReleased(int keyCode) {
        if (this.keyState == 1) return;   // the loop has not taken the press yet
        this.keyState = 2;
        this.keyCode = keyCode;
    }

    /**
     * A repeat is treated as a fresh press, so holding a key acts again each time the loop picks
     * one up.
     */
    protected final void keyRepeated(int keyCode) {
        this.keyPressed(keyCode);
    }

    /**
     * Each pass handles at most one pending key, expires the timers, repaints as needed, refreshes
     * the clock and sleeps for the rest of the frame budget.
     */
    public final void run() {
        while (this.running) {
            this.frameCount++;
            this.frameTime = System.currentTimeMillis();
            if (this.keyState != 0) {
                switch (this.keyState) {
                case 1:
                    // The three codes below always go to the menu; any other key goes to the menu
                    // only while it is expanded, and to the browser otherwise.
                    switch (this.keyCode) {
                    case -7:
                        this.menu.handleKey(this.keyCode);
                        break;
                    case -6:
                        this.menu.handleKey(this.keyCode);
                        break;
                    case Canvas.KEY_POUND: {
                        this.menu.handleKey(this.keyCode);
                        break;
                    }
                    default: {
                        if (this.menu.expanded) {
                            this.menu.handleKey(this.keyCode);
                        } else {
                            this.browser.keyPressed(this.keyCode);
                        }
                        break;
                    }
                    }
                    // A press always triggers a full redraw, since either the menu or the page may
                    // have changed.
                    needRepaint = true;
                    this.keyState = 0;
                    this.keyCode = 0;
                    break;
                case 2:
                    // A release records the scroll time, which the check below uses to end the
                    // scroll indicator.
                    this.browser.recordScrollTime();
                    this.keyState = 0;
                    this.keyCode = 0;
                    break;
                default:
                    break;
                }
            }
            // The scroll indicator is cleared, with one full redraw, once more than 1000 ms have
            // passed since scrollStartTime; -1 marks that no scroll is in progress.
            if (this.browser.scrollDirty
                    && this.browser.scrollStartTime != -1L
                    && System.currentTimeMillis() - this.browser.scrollStartTime > 0x3e8L) {
                this.browser.scrollDirty = false;
                this.browser.scrollStartTime = -1L;
                needRepaint = true;
            }
            // PageLoader sets loadState to 3 and records idleSince when a load ends; 2 s later the
            // state drops to 0 so that paint shows the clock again.
            if (this.browser.loadState == 3
                    && System.currentTimeMillis() - Browser.idleSince >= 2000L) {
                this.browser.loadState = 0;
                Browser.idleSince = -1L;
                needRepaint = true;
            }
            // While loading, and when no full redraw is due, only the indicator area is redrawn,
            // on every pass.
            if (this.browser.loading && !needRepaint) {
                this.repaint(this.browser.loadX, this.browser.loadY,
                        this.browser.loadWidth, this.browser.loadHeight);
                this.frameCount = 0;
            }
            if (needRepaint) {
                this.repaint();
                needRepaint = false;
                this.frameCount = 0;
            } else if (this.frameCount > 3) {
                this.repaint(this.browser.loadX, this.browser.loadY,
                        this.browser.loadWidth, this.browser.loadHeight);
                this.frameCount = 0;
            }
            // Builds the clock as zero-padded HH:MM in the default time zone, so 9 h 5 min gives
            // 09:05.
            Calendar currentCalendar = Calendar.getInstance(TimeZone.getDefault());
            int hour = currentCalendar.get(Calendar.HOUR_OF_DAY);
            int minute = currentCalendar.get(Calendar.MINUTE);
            StringBuffer timeBuilder = new StringBuffer();
            if (hour < 10) {
                timeBuilder.append('0');
            }
            timeBuilder.append(hour);
            timeBuilder.append(':');
            if (minute < 10) {
                timeBuilder.append('0');
            }
            timeBuilder.append(minute);
            this.timeText = timeBuilder.toString();
            // keep the loop at roughly frameRate iterations per second
            this.frameTime = System.currentTimeMillis() - this.frameTime;
            // If a pass took 20 ms, the thread sleeps 66 - 20 = 46 ms; a pass over budget starts
            // the next one at once.
            if (this.frameTime < 1000 / this.frameRate) {
                try {
                    Thread.sleep(1000 / this.frameRate - this.frameTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only the OK command of the URL box acts: its text is loaded, and this canvas is shown again
     * in full-screen mode.
     */
    public final void commandAction(Command cmd, Displayable d) {
        if (cmd == this.okCommand) {
            this.browser.navigate(this.urlBox.getString());
            this.setFullScreenMode(true);
            Browser.display.setCurrent(this);
        }
    }

    /**
     * Rebuilds the browser's draw buffer and restarts the loop only if close had stopped it, so a
     * second call does not start a second loop.
     */
    public final void resume() {
        this.browser.recreateBuffer();
        if (!this.running) {
            this.running = true;
            new Thread(this).start();
        }
    }

    /**
     * The menu calls this with the chosen item, and each branch maps one item to one browser
     * action.
     */
    public final void onResult(MenuItem item) {
        if (item == this.netItem) {
            this.browser.navigate("http://tunebox.example");
            return;
        } else if (item == this.homeItem) {
            this.browser.navigate("http://tunebox.example");
            return;
        } else if (item == this.downloadItem) {
            this.browser.navigate("http://freeload.example/FreeDownload.aspx?OEM=wap1");
            return;
        } else if (item == this.backItem) {
            this.browser.goBack();
            return;
        } else if (item == this.refreshItem) {
            this.browser.reload();
            return;
        } else if (item == this.forwardItem) {
            this.browser.goForward();
            return;
        } else if (item == this.closeItem) {
            // Close order: dispose of the browser, stop the loop, collect garbage and pause 5 ms,
            // then restore the shared screen's graphics and show the screen this canvas was opened
            // from.
            this.browser.dispose();
            this.running = false;
            System.gc();
            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            KuGouPlayer.screen.restoreGraphics();
            this.display.setCurrent(this.returnScreen);
            return;
        } else if (item == this.cancelItem) {
            // Ends the current load through the browser.
            this.browser.finishLoading();
        }
    }
}
