/*
 * Runs the program's full-screen canvas. It builds the shared playback manager and every screen,
 * then drives them from one loop thread at a fixed frame rate. System key callbacks only record
 * key codes in fields. The loop turns those codes into short presses, long-press repeats and
 * release events. From these it changes volume, seeks, skips tracks, moves between screens and
 * fires the alarm and sleep timers. Painting copies an offscreen back buffer, draws the active
 * screen's content over it, then adds overlays such as soft keys, dialogs, panels and the key-lock
 * image. Most cross-screen state lives in AppState static fields. The constructor must finish
 * before the loop thread starts. The loop ends when AppState.pendingRedraw becomes false, after
 * which settings are saved and the application exits.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The canvas serves as the dialog result callback (notifyResult), the loop body (run), the media
 * player listener (playerUpdate) and the listener of the download queue created in the
 * constructor.
 */
public final class MainCanvas extends Canvas
    implements ResultCallback, Runnable, PlayerListener, QueueListener {
    /**
     * Tears playback down: it deactivates the lyric engine, reactivates the player canvas, shuts
     * down the background image loader and releases the media player, matching what playerUpdate
     * does on a "closed" event.
     */
    public void stop() {
        AppState.lyricEngine.setActive(false);
        AppState.playerCanvas.setActive(true);
        AppState.listCanvas.shutdown();
        musicPlayer.releasePlayer();
    }

    /**
     * Playlist and playback manager shared with every screen; each screen receives this same
     * instance in the constructor.
     */
    private PlaylistManager musicPlayer;
    private KuGouPlayer app;
    /**
     * Read by paint under key lock to choose between backlight 0 and 80. keyPressed clears it on
     * every key.
     */
    boolean lightsOff;
    /**
     * Set once by paint when it starts the LockScreenTask thread. Nothing here clears it, so at
     * most one such thread is started from this class.
     */
    boolean threadStarted;
    /**
     * Records in releaseGraphics whether AppState.pageNumber was 0, and picks which of the two
     * restore paths restoreGraphics takes.
     */
    private boolean wasSuspended;
    /**
     * While true, paint returns at once. releaseGraphics sets it and restoreGraphics clears it,
     * but only when a back buffer could be made.
     */
    private boolean suspended;
    /**
     * Frames a too-wide title line waits before it scrolls sideways. Twice this value is the wait
     * before the title box moves up to the next line.
     */
    private int holdFrames;
    /**
     * Pixels moved per frame by the sideways title scroll.
     */
    private int scrollStep;
    /**
     * While true the horizontal title offset decreases (text moves left); while false it grows
     * back toward 0. It flips at each end of the run.
     */
    private boolean scrollReverse;
    private int scrollTick;
    /**
     * Horizontal title offset, either 0 or negative.
     */
    private int scrollOffset;
    /**
     * Pixels the title box has moved up toward the next line.
     */
    private int scrollOffsetY;
    /**
     * Index into the three-line title array. It cycles between 0 and 1.
     */
    private int scrollLine;
    /**
     * Frame counter that starts the vertical move once it reaches twice holdFrames.
     */
    private int scrollPause;
    private String nowPlaying;
    private int screenWidth;
    private int screenHeight;
    /**
     * Active screen. Values 1 to 8 and 10 are handled; every switch in the class ignores other
     * values.
     */
    private int screenId;
    /**
     * Set by keyPressed and used by the loop's screen-change step, which then clears it. The
     * soft-key value next to it picks the direction: 0 goes to the previous screen, 1 to the next.
     */
    private boolean pendingScreenChange;
    private int pendingSoftKey;
    /**
     * Graphics object from the first paint call, kept and reused on later paints. Translations
     * must be undone after each use.
     */
    private Graphics screenGraphics;
    /**
     * Offscreen image holding the current screen's background. drawScreen fills it whenever
     * AppState.hasAlarm is raised. It is null between releaseGraphics and restoreGraphics.
     */
    private Image backBuffer;
    private Graphics backGraphics;
    private SplashScreen welcomeScreen;
    private LyricsScreen lyricsScreen;
    private PlayerScreen playerScreen;
    private PlaylistController searchScreen;
    private SettingsScreen settingsScreen;
    private AboutScreen aboutScreen;
    private Form currentForm;
    /**
     * True while a slide transition runs. The loop then moves slideX until it passes a screen
     * edge, and keys are ignored.
     */
    private boolean transitioning;
    private boolean slideLeft;
    private int slideX;
    private int slideY;
    /**
     * pendingKey holds a press that is not yet long. After more than AppState.codeB ticks it moves
     * to pressedKey, which the loop handles on every tick as a repeat. A release before codeB
     * ticks becomes heldKey, a short press. releasedKey receives the pressedKey that was active at
     * release time.
     */
    private int pendingKey;
    /**
     * Raw code of the latest press. The loop clears it on its next tick, so it lasts at most one
     * tick.
     */
    private int lastKey;
    private int heldKey;
    private int pressedKey;
    private int releasedKey;
    /**
     * Ticks the current key has been held. The loop advances it and keyPressed and keyReleased
     * reset it.
     */
    private int keyHoldTicks;
    /**
     * Set on the player's event thread at end of media. updateLights consumes it on the loop
     * thread by skipping to the next track.
     */
    private boolean pendingMediaEnd;
    private long seekStepAt;          // time of the last 4 s seek step while 4/6 is held
    /**
     * Backlight timer state. keyPressed raises inputPending; updateLights turns it into a start
     * time and runs the timer until AppState.cursorY ms have passed.
     */
    private boolean inputPending;
    private boolean pressTimerRunning;
    private long pressTime;
    private DownloadScreen downloadScreen;

    public MainCanvas() {
        this.pendingMediaEnd = false;
        this.inputPending = false;
        this.pressTimerRunning = false;
        this.pressTime = 0L;

        lightsOff = false;
        threadStarted = false;
        wasSuspended = false;
        suspended = false;
        holdFrames = 20;
        scrollStep = 1;

        // Order matters here. Full-screen mode must be set before getWidth and getHeight so the
        // back buffer covers the whole display. AppState fields that the screens read must be set
        // before the screens are built.
        app = KuGouPlayer.instance;
        setFullScreenMode(true);
        screenWidth = AppState.screenWidth = getWidth();
        screenHeight = AppState.screenHeight = getHeight();
        // Used as the path prefix for image resources, as in the tip background loaded below.
        AppState.statusText = "max";
        // Also used as a 1-based row index into AppState.layoutRects when the marquee is built. A
        // value of 1 selects the first row.
        AppState.downloadCount = 1;
        backBuffer = Image.createImage(screenWidth, screenHeight);
        backGraphics = backBuffer.getGraphics();
        musicPlayer = new PlaylistManager();
        musicPlayer.setPlayerListener(this);
        AppState.lyricEngine = new LyricEngine();
        AppState.playerCanvas = new PlayerCanvas();
        AppState.listCanvas = new BgImageLoader();
        // The download queue is loaded from storage right after it gets its listener, so callbacks
        // caused by loading reach this canvas.
        AppState.downloadForm = new DownloadQueue(3, 5, "kugoudownloadlist");
        AppState.downloadForm.setListener(this);
        AppState.downloadForm.load();
        welcomeScreen = new SplashScreen(musicPlayer);
        lyricsScreen = new LyricsScreen(musicPlayer);
        playerScreen = new PlayerScreen(musicPlayer);
        searchScreen = new PlaylistController(musicPlayer);
        settingsScreen = new SettingsScreen(musicPlayer);
        aboutScreen = new AboutScreen(musicPlayer);
        downloadScreen = new DownloadScreen(musicPlayer);
        AppState.ringtoneBrowser = new RingtoneBrowser(musicPlayer);
        AppState.resultView = new LinkDirectoryScreen();
        AppState.orderForm = new RingtoneOrderPage();

        // The extra audio player is built and started only when AppState.selecting is already set.
        if (AppState.selecting) {
            AppState.audioPlayer = new AudioPlayer();
            AppState.audioPlayer.init(screenWidth, screenHeight);
            AppState.audioPlayer.start();
        }

        AppState.currentTrack = new BarAnimation(screenWidth, screenHeight);
        AppState.dialogManager = new DialogManager(this);
        AppState.popupMenu = new PopupMenu("Главное меню");

        Image tipBg = ImageLoader2.load(AppState.statusText + "/popupTips_bg");
        // Shows the tip background centred horizontally at the top edge. For example, with a
        // 240-px screen and a 200-px image it lands at x 20.
        Toast.show(tipBg, (screenWidth - tipBg.getWidth()) / 2, (0));

        // The marquee takes its four bounds (x, y, width, height) from row downloadCount - 1 of
        // layoutRects, which is row 0 here.
        AppState.mainMenu = new Marquee(AppState.layoutRects[AppState.downloadCount - 1][0], AppState.layoutRects[AppState.downloadCount - 1][1], AppState.layoutRects[AppState.downloadCount - 1][2], AppState.layoutRects[AppState.downloadCount - 1][3]);
        // The first screen is set before the loop thread starts, so the first tick already sees a
        // valid screen.
        setScreen(1);
        AppState.volumeBarShown = false;
        AppState.volumeBarIdleTicks = 0;
        (new Thread(this)).start();
    }

    /**
     * Main loop — runs on a dedicated thread.
     * Handles input, screen transitions, per-screen updates and frame pacing.
     */
    public final void run() {
        // One loop pass per frame. AppState.pendingRedraw doubles as the run flag, so dialogs that
        // clear it end the loop and lead to the save-and-exit code after it.
        AppState.pendingRedraw = true;
        while (AppState.pendingRedraw) {
            long startTime = System.currentTimeMillis();

            // ---- Leave the main loop once the stored deadline has passed ----
            if (AppState.sleepTimerSet) {
                // While the tomorrow flag is set, the deadline is not checked. The flag is cleared
                // only once the current seconds value falls below sleepTime; after that the loop
                // breaks as soon as the seconds value reaches sleepTime.
                if (!AppState.sleepTomorrow) {
                    if (AppState.sleepTime <= ByteUtil.currentSeconds())
                        break;
                } else if (AppState.sleepTime > ByteUtil.currentSeconds()) {
                    AppState.sleepTomorrow = false;
                }
            }

            // ---- Timed alarm: play login jingle when alarm fires ----
            if (AppState.alarmSet && screenId != 1 && AppState.alarmTime > 0L &&
                System.currentTimeMillis() > AppState.alarmTime) {
                // The alarm is cleared and the cleared state saved before the sound starts, so it
                // fires once. It is not checked on screen 1.
                AppState.alarmTime = 0L;
                AppState.alarmSet = false;
                RmsStore alarmStore = new RmsStore("alarmClock");
                alarmStore.saveState(AppState.alarmSet, AppState.alarmTime, AppState.alarmHour, AppState.alarmMinute);
                // notifyResult closes the alarm player when a dialog's toString() equals the same
                // literal passed here as the second argument.
                AppState.dialogManager.enqueue(new ScrollText("Информация", "Время", "Определять", null, 26));
                // Any playing track is released first so the looping alarm sound plays alone.
                if (musicPlayer.playing) {
                    musicPlayer.releasePlayer();
                }
                if (AppState.alarmPlayer != null) AppState.alarmPlayer.close();
                try {
                    AppState.alarmPlayer = Manager.createPlayer(getClass().getResourceAsStream("/login.mp3"), "audio/mpeg");
                    AppState.alarmPlayer.setLoopCount(90);
                    AppState.alarmPlayer.start();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                } catch (MediaException me) {
                    me.printStackTrace();
                }
                // The settings screen is refreshed if open, so it shows the alarm as cleared.
                if (screenId == 7) {
                    settingsScreen.refresh();
                }
            }

            // ---- Input handling (skipped when paused) ----
            if (!KuGouPlayer.paused) {
                // While the shared paused flag is set, input, per-tick work and repaint are all
                // skipped. Only updateLights runs, so end-of-media skipping still happens.
                int key;

                // ---- Process released key (seek-finished) ----
                if (releasedKey != 0) {
                    // Ends a long-press seek. fontSize holds the seek state here: 1 means playback
                    // was started and was paused for the seek, 2 means it was not started. Without
                    // canSeek, playback is started before seeking, then paused (state 2) or paused
                    // and played again (state 1). With canSeek, playback resumes only in state 1.
                    // The target is cleared to -1 afterwards.
                    key = releasedKey;
                    if (AppState.moveLocked && (key == -13 || key == -14 || key == 52 || key == 54)) {
                        if (!AppState.canSeek)
                            musicPlayer.play();
                        musicPlayer.seekTo(AppState.lastActivity);
                        if (!AppState.canSeek) {
                            if (AppState.fontSize == 2) {
                                musicPlayer.pause();
                            } else {
                                musicPlayer.pause();
                                musicPlayer.play();
                            }
                        } else if (AppState.fontSize == 1) {
                            musicPlayer.play();
                        }
                        AppState.lastActivity = -1L;
                        AppState.moveLocked = false;
                        AppState.lyricEngine.reset();
                        AppState.fontSize = 0;
                    }
                    releasedKey = 0;
                }

                // ---- Drop the raw key code ----
                if (lastKey != 0) {
                    lastKey = 0;
                }

                // ---- Key hold logic (if a pending key exists) ----
                if (pendingKey != 0) {
                    // A key is long once the count has passed codeB. With codeB 10, the check is
                    // false for old values 0 to 10 and true on the twelfth tick. After that
                    // pendingKey is 0, so the pressedKey branch below runs on every tick while the
                    // key is held.
                    if (keyHoldTicks++ > AppState.codeB) {
                        pressedKey = pendingKey;
                        pendingKey = 0;
                    }
                } else if (heldKey != 0) {
                    // A short press arrives from keyReleased. Track skipping is blocked while the
                    // side menu, the exit confirm or the popup menu is showing.
                    key = heldKey;
                    if (!AppState.buffering && !AppState.exiting && !AppState.popupMenu.isOpen()) {
                        // Short press: previous track
                        if ((key == 52 && screenId != 7) || key == -13) {
                            // On the first press the queued skips and tick counter are reset.
                            // Later presses before the queued track starts keep the counter
                            // running, so several quick presses move several tracks and then start
                            // one. bitrate records the direction: 0 for previous, 1 for next.
                            if (!AppState.cacheWarm) {
                                musicPlayer.resetQueued();
                                AppState.channelCount = 0;
                            }
                            AppState.bitrate = 0;
                            musicPlayer.playPrevious();
                            AppState.cacheWarm = true;
                        }
                        // Short press: next track
                        else if ((key == 54 && screenId != 7) || key == -14) {
                            if (!AppState.cacheWarm) {
                                musicPlayer.resetQueued();
                                AppState.channelCount = 0;
                            }
                            AppState.bitrate = 1;
                            musicPlayer.advanceNext();
                            AppState.cacheWarm = true;
                        }
                    }
                    heldKey = 0;
                } else if (pressedKey != 0) {
                    key = pressedKey;
                    if (!transitioning && AppState.errorCode == 0) {
                        // Dialog active — pass key to it
                        if (AppState.dialogManager.hasPending()) {
                            AppState.dialogManager.handleKey(key);
                        } else if (!AppState.popupMenu.isOpen()) {
                            if (AppState.volumeBarShown) {
                                // Volume down (minimum 0)
                                if (((screenId != 4) ? (key == -2 || key == -37 || key == 56) : (key == -37 || key == 56))) {
                                    AppState.volume = Math.max(0, AppState.volume - 10);
                                    musicPlayer.setVolume(AppState.volume);
                                    AppState.volumeIconPressed = 1;
                                }
                                // Volume up (maximum 100)
                                else if (((screenId != 4) ? (key == -1 || key == -36 || key == 50) : (key == -36 || key == 50))) {
                                    AppState.volume = Math.min(100, AppState.volume + 10);
                                    musicPlayer.setVolume(AppState.volume);
                                    AppState.volumeIconPressed = 2;
                                }
                            } else {
                                // "4" / left held — seek backwards in playback
                                if (key == 52 || key == -13) {
                                    // On the first tick of a seek, fontSize records whether
                                    // playback must resume afterwards. It becomes 1 and pauses if
                                    // playback had started, otherwise 2. It returns to 0 when the
                                    // release is handled.
                                    if (AppState.fontSize == 0) {
                                        AppState.fontSize = 2;
                                        if (musicPlayer.isStarted()) {
                                            AppState.fontSize = 1;
                                            musicPlayer.pause();
                                        }
                                    }
                                    // On the player screen these flags ask that screen to show a
                                    // backward step. The forward branch raises pendingAdvance
                                    // instead.
                                    if (screenId == 3) {
                                        AppState.pendingDelete = true;
                                        AppState.inSearch = false;
                                    }
                                    // The current position is captured only on the first tick.
                                    // Later ticks move that stored target rather than the live
                                    // position.
                                    if (!AppState.moveLocked) {
                                        AppState.lastActivity = musicPlayer.getPosition();
                                        AppState.moveLocked = true;
                                        if (screenId == 3) MainCanvas.markActivity();
                                    }
                                    if (System.currentTimeMillis() - seekStepAt >= 250L) {   // 4 s a step, 4 steps a second whatever the frame rate
                                        seekStepAt = System.currentTimeMillis();
                                        AppState.lastActivity -= 4000000L;
                                    }
                                    // The target is clamped at 0. lastSaved mirrors it, so a
                                    // "deviceAvailable" event resumes at the target. cacheSize
                                    // timestamps the activity for the song-panel slide check.
                                    if (AppState.lastActivity < 0L) AppState.lastActivity = 0L;
                                    AppState.lastSaved = AppState.lastActivity;
                                    AppState.cacheSize = System.currentTimeMillis();
                                }
                                // "6" / right held — seek forwards in playback
                                else if (key == 54 || key == -14) {
                                    if (AppState.fontSize == 0) {
                                        AppState.fontSize = 2;
                                        if (musicPlayer.isStarted()) {
                                            AppState.fontSize = 1;
                                            musicPlayer.pause();
                                        }
                                    }
                                    if (screenId == 3) {
                                        AppState.pendingAdvance = true;
                                        AppState.inSearch = false;
                                    }
                                    if (!AppState.moveLocked) {
                                        AppState.lastActivity = musicPlayer.getPosition();
                                        AppState.moveLocked = true;
                                        if (screenId == 3) MainCanvas.markActivity();
                                    }
                                    if (System.currentTimeMillis() - seekStepAt >= 250L) {
                                        seekStepAt = System.currentTimeMillis();
                                        AppState.lastActivity += 4000000L;
                                    }
                                    // Forward seeks stop 1000 units below getPlaybackPosition. For
                                    // example, a value of 180000000 caps the target at 179999000.
                                    if (AppState.lastActivity > musicPlayer.getPlaybackPosition() - 1000L)
                                        AppState.lastActivity = musicPlayer.getPlaybackPosition() - 1000L;
                                    AppState.cacheSize = System.currentTimeMillis();
                                }
                            }
                        }
                    }
                }

                // ---- Per-tick UI state (while running) ----
                if (AppState.pendingRedraw) {
                    // The welcome screen skips all background work below and only gets its own
                    // update.
                    if (screenId != 1) {
                        musicPlayer.pollDownload();
                        // A link chosen in notifyResult is opened here on the loop thread. If no
                        // handler is found, the exception is printed and the request is dropped.
                        if (AppState.alertModal) {
                            AppState.alertModal = false;
                            try {
                                System.out.println("url_" + AppState.defaultUrl);
                                AppCore.open(AppState.defaultUrl, KuGouPlayer.instance);
                            } catch (ConnectionNotFoundException cnfe) {
                                cnfe.printStackTrace();
                            }
                        }
                        // Reset the "*" press counter after a short delay
                        if (AppState.rowHeight != 0 && AppState.refreshCount++ >= AppState.codeB) {
                            AppState.rowHeight = 0;
                        }
                        // Start the queued track a few ticks after a short press
                        if (AppState.cacheWarm) {
                            // The queued skip fires once the counter has passed 3. Starting from 0
                            // at the first press, that is the fifth tick. On the player screen the
                            // recorded direction picks the matching flag and the song panel is
                            // told there was activity.
                            if (AppState.channelCount++ > 3) {
                                AppState.cacheWarm = false;
                                if (screenId == 3) {
                                    if (AppState.bitrate == 0) {
                                        AppState.pendingDelete = true;
                                    } else {
                                        AppState.pendingAdvance = true;
                                    }
                                    MainCanvas.markActivity();
                                    AppState.inSearch = false;
                                    repaint();
                                }
                                musicPlayer.playQueued();
                                if (AppState.dirty) AppState.currentTrack.reset();
                            }
                        }
                        // Wait a few ticks for the stream before refreshing the display
                        if (AppState.soundOn) {
                            // The display is refreshed once the player reports streaming, or after
                            // lastPing has passed 3 ticks. This counter is not reset here.
                            if (musicPlayer.isStreaming()) {
                                AppState.soundOn = false;
                            } else if (AppState.lastPing++ > 3L) {
                                musicPlayer.refreshDisplay();
                                AppState.soundOn = false;
                            }
                        }
                        // Queue pending notices once loading has finished, then show them one by one
                        if (AppState.resumeOnCall) {
                            // Once lyrics have loaded, a fresh message list is built: the search
                            // query if the lyric engine has content, the hint if the player canvas
                            // is not ready. The counters are reset only when something was added.
                            if (AppState.lyricEngine.isLoaded()) {
                                AppState.resumeOnCall = false;
                                boolean needsReload = false;
                                AppState.pendingTasks = new Vector();
                                if (!AppState.lyricEngine.isEmpty() && AppState.searchQuery != "") {
                                    AppState.pendingTasks.addElement(AppState.searchQuery);
                                    needsReload = true;
                                }
                                if (!AppState.playerCanvas.isReady() && AppState.searchHint != "") {
                                    AppState.pendingTasks.addElement(AppState.searchHint);
                                    needsReload = true;
                                }
                                if (needsReload) {
                                    AppState.taskCount = 0;
                                    AppState.lineCount = 0;
                                }
                            }
                        } else if (AppState.pendingTasks != null && AppState.taskCount < AppState.pendingTasks.size()) {
                            // The first queued message shows at once and each later one after 30
                            // more ticks. paint also advances lineCount while the seek animation
                            // runs, which can shorten that gap.
                            if (AppState.taskCount == 0 || AppState.lineCount++ >= 30) {
                                Toast.show((String) AppState.pendingTasks.elementAt(AppState.taskCount++));
                                AppState.lineCount = 0;
                            }
                        }
                        // Update device lights (screen illumination)
                        updateLights();
                        // The bar animation advances only while AppState.dirty is set, matching
                        // the reset done when a queued track starts.
                        if (AppState.dirty) AppState.currentTrack.advance();
                        Toast.update();
                        if (AppState.connected) ByteUtil.flush();
                        // Hide the volume bar after 30 ticks
                        if (AppState.volumeBarShown) {
                            // While the volume bar is visible a full redraw is requested on every
                            // tick. After 31 idle ticks the bar hides and the volume is read back
                            // from a started player. keyPressed resets the idle count.
                            AppState.orderPending = true;
                            if (AppState.volumeBarIdleTicks++ > 30) {
                                if (musicPlayer.isStarted())
                                    AppState.volume = musicPlayer.getVolume();
                                AppState.volumeBarIdleTicks = 0;
                                AppState.volumeBarShown = false;
                            }
                        }
                        // Show or hide the song list panel depending on recent activity
                        if (!AppState.showTitles) {
                            // The song panel slides in after 5000 ms without activity, or when
                            // there has been none. A markActivity pulse (useCache) while it is
                            // shown slides it out and restarts the timer. useCache is cleared
                            // after playerScreen.update, so each pulse lasts one tick.
                            if (AppState.cacheSize == 0L || System.currentTimeMillis() - AppState.cacheSize >= 5000L) {
                                if (!playerScreen.sliding) playerScreen.startSlide(true);
                            } else if (playerScreen.sliding && AppState.useCache) {
                                AppState.useCache = false;
                                AppState.cacheSize = System.currentTimeMillis();
                                playerScreen.startSlide(false);
                            }
                        } else if (playerScreen.sliding) {
                            AppState.useCache = false;
                            AppState.cacheSize = 0L;
                            playerScreen.startSlide(false);
                        }
                        playerScreen.update();
                        AppState.useCache = false;

                        // Process pending screen change
                        if (pendingScreenChange) {
                            // The outgoing screen's content is drawn onto the back buffer first.
                            // setScreen then raises hasAlarm, so the first transition paint
                            // repaints the back buffer with the new screen's background. The
                            // screens form a ring 2, 3, 4 or 5, 6 and back to 2; AppState.visible
                            // picks 5 over 4. For example, pressing "9" on screen 3 with visible
                            // false moves to 4 with a leftward slide.
                            drawCurrentScreen(backGraphics);
                            switch (screenId) {
                                case 2:
                                    if (pendingSoftKey == 0) {
                                        setScreen(6);
                                        startSlide(false);
                                    } else {
                                        setScreen(3);
                                        startSlide(true);
                                    }
                                    break;
                                case 3:
                                    if (pendingSoftKey == 0) {
                                        setScreen(2);
                                        startSlide(false);
                                    } else if (AppState.visible) {
                                        setScreen(5);
                                        startSlide(true);
                                    } else {
                                        setScreen(4);
                                        startSlide(true);
                                    }
                                    break;
                                case 4:
                                    if (pendingSoftKey == 0) {
                                        setScreen(3);
                                        startSlide(false);
                                    } else {
                                        setScreen(6);
                                        startSlide(true);
                                    }
                                    break;
                                case 5:
                                    if (pendingSoftKey == 0) {
                                        setScreen(3);
                                        startSlide(false);
                                    } else {
                                        setScreen(6);
                                        startSlide(true);
                                    }
                                    break;
                                case 6:
                                    if (pendingSoftKey == 0) {
                                        if (AppState.visible) {
                                            setScreen(5);
                                        } else {
                                            setScreen(4);
                                        }
                                        startSlide(false);
                                    } else {
                                        setScreen(2);
                                        startSlide(true);
                                    }
                                    break;
                            }
                            pendingScreenChange = false;
                        }

                        // Run the slide transition until it leaves the screen
                        while (transitioning) {
                            // The slide runs to its end inside this loop, repainting
                            // synchronously, so no input is handled meanwhile. The step is half
                            // the width divided by slideFrames, so slideFrames must be between 1
                            // and half the width for the slide to end. With width 240 and 6 frames
                            // the step is 20: slideX goes from -120 past -240 in 7 steps. pad is
                            // 0, so only the X test decides the end.
                            int step = (AppState.screenWidth >> 1) / AppState.slideFrames;
                            int pad = 0;
                            int stepSize = step;
                            if (transitioning) {
                                if (slideLeft) {
                                    slideX -= stepSize;
                                    slideY -= pad;
                                    if (slideX < -screenWidth || slideY < -screenHeight) {
                                        transitioning = false;
                                        // When the slide ends, a back buffer rebuild and a full
                                        // redraw are requested for the first normal paint.
                                        AppState.orderPending = true;
                                        AppState.hasAlarm = true;
                                    }
                                } else {
                                    slideX += stepSize;
                                    slideY += pad;
                                    if (slideX > screenWidth || slideY > screenHeight) {
                                        transitioning = false;
                                        AppState.orderPending = true;
                                        AppState.hasAlarm = true;
                                    }
                                }
                            }
                            repaint();
                            serviceRepaints();
                        }

                        // Cache cursor position (except during seek or on specific screens)
                        if (!(AppState.pressKey == 2 && screenId == 2 && AppState.popupMenu.isOpen())
                            && screenId != 1 && !AppState.moveLocked) {
                            // Playback position is fed to the lyric engine on every tick except on
                            // the welcome screen, during a seek, or when pressKey is 2 on screen 2
                            // with the popup open.
                            AppState.lyricEngine.updatePosition(musicPlayer.getPosition());
                        }
                    }

                    // Per-screen UI update
                    switch (screenId) {
                        // Runs on every tick for every screen, including screen 1, which skips the
                        // background work above.
                        case 1: welcomeScreen.update(); break;
                        case 2: lyricsScreen.update(); break;
                        case 3: playerScreen.tick(); break;
                        case 4: searchScreen.tick(); break;
                        case 5: AppState.resultView.update(); break;
                        case 6: AppState.ringtoneBrowser.update(); break;
                        case 7: settingsScreen.update(); break;
                        case 8: aboutScreen.update(); break;
                        case 10: downloadScreen.update(); break;
                    }
                }

                // One repaint request per tick. paint runs later on the system thread and reads
                // the same fields.
                repaint();
            } else {
                updateLights();
            }

            // ---- Frame rate control ----
            long elapsed = System.currentTimeMillis() - startTime;
            // Frame pacing targets 1000 / codeA ms per pass, using integer division. For example,
            // with codeA 20 the target is 50 ms: a 12-ms pass sleeps 38 ms, and a pass longer than
            // 50 ms still sleeps 5 ms.
            try {
                if (elapsed < 1000 / AppState.codeA) {
                    Thread.sleep(1000 / AppState.codeA - elapsed);
                } else {
                    Thread.sleep(5L);
                }
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }

        // Save state on exit
        if (AppState.started) {
            // Settings, the last position and the download list are saved only if startup had
            // completed. Exit happens in both cases.
            SettingsStore.saveSettings();
            SettingsStore.saveLastPosition(musicPlayer.getPosition());
            AppState.downloadForm.save();
        }
        app.exit();
    }

    /**
     * Device light control with auto-off timer.
     * Keeps the lights on for some screens; otherwise starts a timer on key input
     * and turns the lights off after AppState.cursorY milliseconds.
     */
    private void updateLights() {
        // Runs on every loop pass, paused or not. It handles pending end of media and keeps
        // lastSaved at the furthest position seen before the backlight logic.
        if (!AppState.pendingRedraw) return;

        // Auto-advance to next track on end-of-media
        if (pendingMediaEnd) {
            // The lyric engine is reset before the skip, so old lines are not shown against the
            // new track.
            AppState.lyricEngine.reset();
            musicPlayer.skipToNext();
            pendingMediaEnd = false;
        }

        // Track latest playback position
        AppState.lastSaved = Math.max(AppState.lastSaved, musicPlayer.getPosition());

        // lastSaved only grows here. It drops back only through playerUpdate ("stopped",
        // "endOfMedia") or a backward seek. Under key lock, paint controls the backlight, so the
        // timer is skipped.
        if ((AppState.refreshing)) return;

        // Lights stay on for the main menu (mode 0) or when always-on (mode 1) is set
        if (((screenId != 2 || AppState.cursorX != 0) && AppState.cursorX != 1)) {
            if (AppState.cursorY <= 0) return;

            // A new key press only records its time on this pass. Checking starts on the next
            // pass.
            if (inputPending) {
                pressTime = System.currentTimeMillis();
                inputPending = false;
                pressTimerRunning = true;
                return;
            }

            // For example, with cursorY 15000 the lights are held at 80 until 15 s after the last
            // key, then turned off. The timer stops until another key press.
            if (pressTimerRunning) {
                long elapsed = System.currentTimeMillis() - pressTime;
                if (elapsed >= AppState.cursorY) {
                    DeviceControl.setLights(0, 0);
                    pressTimerRunning = false;
                } else {
                    DeviceControl.setLights(0, 80);
                }
            }
            return;
        }
        DeviceControl.setLights(0, 80);
    }

    /**
     * Pulses useCache and stamps the time. The loop uses this to slide the song panel out and
     * restart its 5-second idle count.
     */
    private static void markActivity() {
        AppState.useCache = true;
        AppState.cacheSize = System.currentTimeMillis();
    }

    /**
     * Canvas paint — called by the J2ME framework on a system thread.
     * Draws the back buffer, the slide transition and all overlays.
     */
    public final void paint(Graphics g) {
        // Runs on the system paint thread. Nothing is drawn while the loop is ending or the canvas
        // is suspended. The first Graphics received is kept for all later paints.
        if (!AppState.pendingRedraw || suspended) return;
        if (screenGraphics == null) screenGraphics = g;

        if (screenGraphics != null) {
            AppState.inSearch = true;
            screenGraphics.setClip(0, 0, screenWidth, screenHeight);

            // ---- Loading indicator ----
            if (AppState.partialLoad) {
                // This is a one-shot loading indicator: it is drawn centred and the rest of the
                // frame is skipped. For example, a 100-px indicator on a 240-px screen starts at x
                // 70. The spinner frame for the colour theme sits 10 px in from the indicator's
                // left edge and is centred vertically.
                AppState.partialLoad = false;
                int cx = (screenWidth - Resources.loadingImage.getWidth()) >> 1;
                int cy = (screenHeight - Resources.loadingImage.getHeight()) >> 1;
                screenGraphics.drawRGB(Resources.loadingImage.getPixels(), (0), Resources.loadingImage.getWidth(), cx, cy, Resources.loadingImage.getWidth(), Resources.loadingImage.getHeight(), (true));
                int spinnerY = cy + ((Resources.loadingImage.getHeight() - Resources.spinnerFrames[AppState.colorTheme].getHeight()) >> 1);
                screenGraphics.drawImage(Resources.spinnerFrames[AppState.colorTheme], cx + 10, spinnerY, 20);
                return;
            }

            // ---- Slide transition ----
            if (transitioning) {
                // The back buffer holds the new screen's background. The content is drawn with an
                // X translation of slideX plus or minus the width. Subtracting getTranslateX
                // returns the reused Graphics to zero X translation so later paints are not
                // shifted.
                if (AppState.hasAlarm) {
                    AppState.hasAlarm = false;
                    drawScreen(backGraphics);
                }
                screenGraphics.drawImage(backBuffer, 0, 0, 20);

                if (slideLeft) {
                    screenGraphics.translate(slideX + screenWidth, 0);
                    drawCurrentScreen(screenGraphics);
                    screenGraphics.translate(-screenGraphics.getTranslateX(), 0);
                } else {
                    screenGraphics.translate(slideX - screenWidth, 0);
                    drawCurrentScreen(screenGraphics);
                    screenGraphics.translate(-screenGraphics.getTranslateX(), 0);
                }
            } else {
                // ---- Normal drawing ----
                if (AppState.hasAlarm) {
                    // When a rebuild is requested, the back buffer is redrawn. With a modal shown,
                    // the content is also drawn into it, because live content is not drawn over a
                    // modal.
                    AppState.hasAlarm = false;
                    drawScreen(backGraphics);
                    if (AppState.modalShown) {
                        repaintAll();
                    }
                }

                // On list screens with nothing forcing a full redraw, only the selected row's
                // rectangle (screens 4 and 5) and the bar at clipOrigin are copied from the back
                // buffer. Screens 2 and 6 have no row clip, so their first copy covers the whole
                // screen. The bar clip is still set when the content is drawn, unless the screen
                // code resets it.
                if (!AppState.modalShown && !AppState.orderPending &&
                    (screenId == 2 || screenId == 4 || screenId == 5 || screenId == 6)) {
                    // Partial redraw: copy the list area and the bar area from the back buffer
                    int[] clipRect = null;
                    switch (screenId) {
                        case 4: clipRect = searchScreen.getList().getItemClip(searchScreen.getList().getSelectedIndex(), Resources.listMetrics[5], Resources.listMetrics[6]); break;
                        case 5: clipRect = AppState.resultView.getList().getItemClip(AppState.resultView.getList().getSelectedIndex(), Resources.listMetrics[5], Resources.listMetrics[6]); break;
                    }
                    if (clipRect != null) {
                        screenGraphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                    }
                    screenGraphics.drawImage(backBuffer, 0, 0, 20);
                    screenGraphics.setClip(Resources.clipOrigin[0], Resources.clipOrigin[1], Resources.topBar.getWidth(), Resources.topBar.getHeight());
                    screenGraphics.drawImage(backBuffer, 0, 0, 20);
                } else if (screenId != 8 || AppState.orderPending) {
                    screenGraphics.drawImage(backBuffer, 0, 0, 20);
                }

                // With a modal shown, the content is already in the back buffer, so here the
                // full-redraw request is only consumed.
                if (!AppState.modalShown) {
                    drawCurrentScreen(screenGraphics);
                } else {
                    AppState.orderPending = false;
                }
            }

            // ---- Overlay: seek animation or shuffle indicator ----
            if (screenId != 1) {
                // Anchor 20 is TOP|LEFT, 17 is TOP|HCENTER, 33 is BOTTOM|HCENTER and 3 is
                // HCENTER|VCENTER. Icons sit 5 px in on screens narrower than 200 px and 10 px in
                // otherwise.
                screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                if (screenId != 8 && screenId != 7) {
                    int iconX = (screenWidth < 200 ? 5 : 10);
                    int iconY = (screenWidth < 200 ? 1 : 5);

                    // During a seek, full redraws are kept on. The animation frame is lineCount /
                    // 2 modulo the set length, so it changes every second paint. lineSpacing 0 to
                    // 2 picks the set.
                    if (AppState.seeking) {
                        AppState.orderPending = true;
                        if (AppState.pressKey != 1) {
                            iconX = (screenWidth < 200 ? 10 : 15);
                            iconY = (screenWidth < 200 ? 1 : 5);
                        } else {
                            iconX = (screenWidth < 200 ? 5 : 10);
                            iconY = (screenWidth < 200 ? 1 : 5);
                        }
                        AppState.lineCount++;
                        switch (AppState.lineSpacing) {
                            case 0: screenGraphics.drawImage(Resources.animA[(AppState.lineCount / 2) % Resources.animA.length], iconX, iconY, 20); break;
                            case 1: screenGraphics.drawImage(Resources.animB[(AppState.lineCount / 2) % Resources.animB.length], iconX, iconY, 20); break;
                            case 2: screenGraphics.drawImage(Resources.animC[(AppState.lineCount / 2) % Resources.animC.length], iconX, iconY, 20); break;
                        }
                    } else {
                        // When not seeking, the icon shows the shuffle flag.
                        Image icon = AppState.shuffle ? Resources.iconOn : Resources.iconOff;
                        screenGraphics.drawImage(icon, iconX, iconY, 20);
                    }
                }

                // ---- Soft key buttons ----
                if (AppState.buffering) {
                    // Left soft-key images go at softKeyPos. Right ones are right-aligned by
                    // subtracting their width from the screen width. The side-menu state takes
                    // precedence over the exit confirm, dialogs and per-screen keys.
                    screenGraphics.drawImage(Resources.softKeys[7], Resources.softKeyPos[0], Resources.softKeyPos[1], 20);
                    screenGraphics.drawImage(Resources.softKeys[3], screenWidth - Resources.softKeys[3].getWidth() - Resources.softKeyPos[0], Resources.softKeyPos[1], 20);
                } else if (!AppState.exiting && !AppState.dialogManager.hasPending()) {
                    if (AppState.popupMenu.isOpen()) {
                        screenGraphics.drawImage(Resources.softKeys[1], Resources.softKeyPos[0], Resources.softKeyPos[1], 20);
                        screenGraphics.drawImage(Resources.softKeys[2], screenWidth - Resources.softKeys[2].getWidth() - Resources.softKeyPos[0], Resources.softKeyPos[1], 20);
                    } else if (AppState.errorCode != 0) {
                        // No soft keys during error display
                    } else if (AppState.orderForm.active) {
                        if (!AppState.orderForm.loading && !AppState.orderForm.dialogShown) {
                            screenGraphics.drawImage(Resources.softKeys[4], Resources.softKeyPos[0], Resources.softKeyPos[1], 20);
                            screenGraphics.drawImage(Resources.softKeys[3], screenWidth - Resources.softKeys[3].getWidth() - Resources.softKeyPos[0], Resources.softKeyPos[1], 20);
                        } else if (AppState.orderForm.isBusy()) {
                            // No soft keys during load/dialog
                        } else {
                            screenGraphics.drawImage(Resources.softKeys[2], screenWidth - Resources.softKeys[2].getWidth() - Resources.softKeyPos[0], Resources.softKeyPos[1], 20);
                        }
                    } else {
                        // The per-screen soft keys follow each screen's state. In the modal states
                        // shown here, the left image 4 pairs with the -6/-5 confirm keys and the
                        // right image 2 with -7.
                        switch (screenId) {
                            case 2:
                            case 3:
                                screenGraphics.drawImage(Resources.softKeys[0], Resources.softKeyPos[0], Resources.softKeyPos[1], 20);
                                screenGraphics.drawImage(Resources.softKeys[6], screenWidth - Resources.softKeys[6].getWidth() - Resources.softKeyPos[0], Resources.softKeyPos[1], 20);
                                break;
                            case 4:
                                if (searchScreen.getMode() == 1) {
                                    screenGraphics.drawImage(Resources.softKeys[0], Resources.softKeyPos[0], Resources.softKeyPos[1], 20);
                                    screenGraphics.drawImage(Resources.softKeys[6], screenWidth - Resources.softKeys[6].getWidth() - Resources.softKeyPos[0], Resources.softKeyPos[1], 20);
                                } else {
                                    screenGraphics.drawImage(Resources.softKeys[0], Resources.softKeyPos[0], Resources.softKeyPos[1], 20);
                                    screenGraphics.drawImage(Resources.softKeys[3], screenWidth - Resources.softKeys[3].getWidth() - Resources.softKeyPos[0], Resources.softKeyPos[1], 20);
                                }
                                break;
                            case 5:
                                if (AppState.resultView.isIdle()) {
                                    screenGraphics.drawImage(Resources.softKeys[3], screenWidth - Resources.softKeys[3].getWidth() - Resources.softKeyPos[0], Resources.softKeyPos[1], 20);
                                } else if (AppState.resultView.isError()) {
                                    screenGraphics.drawImage(Resources.softKeys[4], Resources.softKeyPos[0], Resources.softKeyPos[1], 20);
                                } else {
                                    screenGraphics.drawImage(Resources.softKeys[2], screenWidth - Resources.softKeys[2].getWidth() - Resources.softKeyPos[0], Resources.softKeyPos[1], 20);
                                }
                                break;
                            case 6:
                                if (AppState.ringtoneBrowser.getOpenedIndex() < 0) {
                                    if (AppState.ringtoneBrowser.isBrowsing()) {
                                        screenGraphics.drawImage(Resources.softKeys[0], Resources.softKeyPos[0], Resources.softKeyPos[1], 20);
                                        screenGraphics.drawImage(Resources.softKeys[6], screenWidth - Resources.softKeys[6].getWidth() - Resources.softKeyPos[0], Resources.softKeyPos[1], 20);
                                    } else if (AppState.ringtoneBrowser.isEditing()) {
                                        screenGraphics.drawImage(Resources.softKeys[4], Resources.softKeyPos[0], Resources.softKeyPos[1], 20);
                                    } else if (AppState.ringtoneBrowser.isLoading() || AppState.ringtoneBrowser.isBusy()) {
                                        // No soft keys
                                    } else {
                                        screenGraphics.drawImage(Resources.softKeys[2], screenWidth - Resources.softKeys[2].getWidth() - Resources.softKeyPos[0], Resources.softKeyPos[1], 20);
                                    }
                                } else if (AppState.ringtoneBrowser.isBrowsing()) {
                                    screenGraphics.drawImage(Resources.softKeys[0], Resources.softKeyPos[0], Resources.softKeyPos[1], 20);
                                    screenGraphics.drawImage(Resources.softKeys[3], screenWidth - Resources.softKeys[3].getWidth() - Resources.softKeyPos[0], Resources.softKeyPos[1], 20);
                                } else if (AppState.ringtoneBrowser.isEditing()) {
                                    screenGraphics.drawImage(Resources.softKeys[4], Resources.softKeyPos[0], Resources.softKeyPos[1], 20);
                                } else if (AppState.ringtoneBrowser.isLoading() || AppState.ringtoneBrowser.isBusy()) {
                                    // No soft keys
                                } else {
                                    screenGraphics.drawImage(Resources.softKeys[2], screenWidth - Resources.softKeys[2].getWidth() - Resources.softKeyPos[0], Resources.softKeyPos[1], 20);
                                }
                                break;
                            case 7:
                                if (!settingsScreen.showDialog) {
                                    if (settingsScreen.timeEditing) {
                                        screenGraphics.drawImage(Resources.softKeys[4], Resources.softKeyPos[0], Resources.softKeyPos[1], 20);
                                        screenGraphics.drawImage(Resources.softKeys[2], screenWidth - Resources.softKeys[2].getWidth() - Resources.softKeyPos[0], Resources.softKeyPos[1], 20);
                                    } else if (settingsScreen.alarmEditing) {
                                        screenGraphics.drawImage(Resources.softKeys[4], Resources.softKeyPos[0], Resources.softKeyPos[1], 20);
                                        screenGraphics.drawImage(Resources.softKeys[2], screenWidth - Resources.softKeys[2].getWidth() - Resources.softKeyPos[0], Resources.softKeyPos[1], 20);
                                    } else if (settingsScreen.textEditing || settingsScreen.pickerOpen) {
                                        screenGraphics.drawImage(Resources.softKeys[4], Resources.softKeyPos[0], Resources.softKeyPos[1], 20);
                                        screenGraphics.drawImage(Resources.softKeys[2], screenWidth - Resources.softKeys[2].getWidth() - Resources.softKeyPos[0], Resources.softKeyPos[1], 20);
                                    } else {
                                        screenGraphics.drawImage(Resources.softKeys[9], Resources.softKeyPos[0], Resources.softKeyPos[1], 20);
                                        screenGraphics.drawImage(Resources.softKeys[3], screenWidth - Resources.softKeys[3].getWidth() - Resources.softKeyPos[0], Resources.softKeyPos[1], 20);
                                    }
                                }
                                break;
                            case 10:
                                screenGraphics.drawImage(Resources.softKeys[0], Resources.softKeyPos[0], Resources.softKeyPos[1], 20);
                                screenGraphics.drawImage(Resources.softKeys[3], screenWidth - Resources.softKeys[3].getWidth() - Resources.softKeyPos[0], Resources.softKeyPos[1], 20);
                                break;
                        }
                    }
                }

                // ---- Hint / marquee / tip / clock ----
                screenGraphics.setFont(Resources.fonts[26]);
                // The hint blinks on a ten-paint cycle. Paints 1 to 5 of the cycle show the image
                // and 6 to 10 show the text; the counter then resets to 0.
                if (AppState.alertShown) {
                    if (++AppState.maxLength <= 5) {
                        screenGraphics.drawImage(Resources.hintImage, screenWidth / 2, screenHeight - Resources.statusBar.getHeight() / 2, 3);
                    } else {
                        screenGraphics.setColor(16777215);
                        screenGraphics.drawString("Нажать клавишу\"5\"", screenWidth / 2, screenHeight - (Resources.statusBar.getHeight() + Resources.fontHeights[26]) / 2, 17);
                    }
                    if (AppState.maxLength >= 10) AppState.maxLength = 0;
                } else if (AppState.connected) {
                    AppState.mainMenu.paint(screenGraphics, 0, 0);
                } else if (musicPlayer.getCurrentList() != null && musicPlayer.getDuration() > 0L &&
                    (ByteUtil.toSeconds(musicPlayer.getPosition()) == 5L ||
                     ByteUtil.toSeconds(musicPlayer.getPosition()) == ByteUtil.toSeconds(musicPlayer.getDuration()) - 15L ||
                     ByteUtil.toSeconds(musicPlayer.getPosition()) == ByteUtil.toSeconds(musicPlayer.getDuration()) / 2L)) {
                    // The status message shows while the playback second equals 5, 15 before the
                    // end, or half the duration. For a 240-s track these are seconds 5, 225 and
                    // 120. It is called on every paint within that second.
                    ByteUtil.showStatus(AppState.historyNames[10], (150));
                } else {
                    // Otherwise the clock is drawn, bottom-centred at timePos.
                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    screenGraphics.setColor(16777215);
                    screenGraphics.drawString(ByteUtil.timeString(), Resources.timePos[0], Resources.timePos[1], 33);
                }

                // ---- Paint modal form/dialog on top ----
                screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                // The popup menu is painted on every frame at the height of the bar strip above
                // the bottom edge. It presumably draws only while open.
                AppState.popupMenu.paint(screenGraphics, 0, screenHeight - Resources.topBar.getHeight(), Resources.formMetrics[3], 1);

                // ---- Dialog painting (slides in and out) ----
                if (AppState.dialogManager.hasPending()) {
                    // A dialog slides in during state 1. The offset shrinks by 80% of the panel
                    // height while it is at least that, then by 3 px, clamped at 0; state 2
                    // follows. For example, with height 100 the offsets run 100, 20, 17, ..., 2,
                    // 0.
                    if (AppState.pressKey != 2) AppState.orderPending = true;
                    int dX = Resources.panelLayout[3];
                    int dY = Resources.panelLayout[4];
                    int dW = Resources.progressBar.getWidth();
                    int dH = Resources.progressBar.getHeight();
                    AppState.dialogManager.paint(screenGraphics, dX, dY, dW, dH);
                    if (AppState.dialogManager.getCurrent().slideState == 1) {
                        if (AppState.dialogManager.getCurrent().slideOffset > 0) {
                            int t = (dH * 80) / 100;
                            if (AppState.dialogManager.getCurrent().slideOffset >= t) {
                                AppState.dialogManager.getCurrent().slideOffset -= t;
                            } else {
                                AppState.dialogManager.getCurrent().slideOffset -= 3;
                            }
                            if (AppState.dialogManager.getCurrent().slideOffset < 0) {
                                AppState.dialogManager.getCurrent().slideOffset = 0;
                            }
                            AppState.orderPending = true;
                        } else {
                            AppState.dialogManager.getCurrent().slideState = 2;
                        }
                    }
                    // In state 3 the dialog slides out. The offset grows by 80% of the height,
                    // then by 20 px, until it reaches the height. Then it is marked 4 and
                    // dismissed. With height 100 the offsets run 0, 80, 100, then it is dismissed.
                    if (AppState.dialogManager.getCurrent().slideState == 3) {
                        if (AppState.dialogManager.getCurrent().slideOffset < dH) {
                            int t = (dH * 80) / 100;
                            if (AppState.dialogManager.getCurrent().slideOffset < t) {
                                AppState.dialogManager.getCurrent().slideOffset += t;
                            } else {
                                AppState.dialogManager.getCurrent().slideOffset += 20;
                            }
                            AppState.orderPending = true;
                        } else {
                            AppState.dialogManager.getCurrent().slideState = 4;
                            AppState.dialogManager.dismissCurrent();
                        }
                    }
                } else if (AppState.orderForm.active) {
                    // The order form is drawn in a 60-px strip directly above the bottom bar.
                    AppState.orderForm.paint(screenGraphics, 0, screenHeight - Resources.topBar.getHeight() - 60, screenWidth, 60);
                } else if (AppState.exiting) {
                    // The exit confirmation is drawn over the screen while its flag is set.
                    if (AppState.pressKey != 2) AppState.orderPending = true;
                    searchScreen.drawConfirm(screenGraphics);
                } else if (AppState.errorCode == 0 && !AppState.taskDone) {
                    // The side menu is clipped so it stays above the bottom bar. popupState
                    // follows the same in-and-out slide as dialogs. Reaching state 4 clears
                    // buffering, which closes the menu.
                    if (AppState.buffering) {
                        if (AppState.pressKey != 2) AppState.orderPending = true;
                        screenGraphics.setClip(0, 0, screenWidth, AppState.screenHeight - Resources.topBar.getHeight());
                        searchScreen.drawSideMenu(screenGraphics);
                        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                        if (AppState.popupState == 1) {
                            if (AppState.popupOffset > 0) {
                                int t = Resources.progressBar.getHeight() * 80 / 100;
                                if (AppState.popupOffset >= t) {
                                    AppState.popupOffset -= t;
                                } else {
                                    AppState.popupOffset -= 3;
                                }
                                if (AppState.popupOffset < 0) {
                                    AppState.popupOffset = 0;
                                }
                                AppState.orderPending = true;
                            } else {
                                AppState.popupState = 2;
                            }
                        }
                        if (AppState.popupState == 3) {
                            if (AppState.popupOffset < Resources.progressBar.getHeight()) {
                                int t = Resources.progressBar.getHeight() * 80 / 100;
                                if (AppState.popupOffset < t) {
                                    AppState.popupOffset += t;
                                } else {
                                    AppState.popupOffset += 20;
                                }
                                AppState.orderPending = true;
                            } else {
                                AppState.popupState = 4;
                                AppState.buffering = false;
                            }
                        }
                    }
                } else {
                    // ---- Error / progress panel ----
                    AppState.orderPending = true;
                    // This panel shows the status for error codes 1 to 4. Each code has its own
                    // title and message from the playlistNames table. Code 1 also shows three
                    // counters: songs and ringtones are shown as growth since the stored "before"
                    // values. For example, songCount 25 with songCountBefore 20 shows 5.
                    int panelW = Resources.progressBar.getWidth();
                    int panelH = Resources.progressBar.getHeight();
                    int panelX = Resources.errorLayout[3];
                    int panelY = Resources.errorLayout[4];
                    ByteUtil.drawBackground(Resources.progressBar, panelX, panelY, screenGraphics);
                    Font font = Resources.fonts[Resources.errorLayout[0]];
                    int lineH = font.getHeight();
                    screenGraphics.setFont(font);
                    int centerX = panelX + (panelW >> 1);
                    screenGraphics.setColor(Resources.errorLayout[1]);
                    String title = "";
                    switch (AppState.errorCode) {
                        case 1: title = AppState.playlistNames[36]; break;
                        case 2: title = AppState.playlistNames[37]; break;
                        case 3: title = AppState.playlistNames[38]; break;
                        case 4: title = AppState.playlistNames[39]; break;
                    }
                    screenGraphics.drawString(title, Resources.errorLayout[5], Resources.errorLayout[6], Resources.errorLayout[7]);
                    int textY = panelY + ((panelH - lineH) >> 1);
                    screenGraphics.setColor(Resources.errorLayout[2]);
                    screenGraphics.setClip(Resources.errorLayout[8], Resources.errorLayout[9], Resources.errorLayout[10], Resources.errorLayout[11]);
                    String message = "";
                    switch (AppState.errorCode) {
                        case 1:
                            if (AppState.taskDone) {
                                if (AppState.inTransition) {
                                    message = AppState.playlistNames[41];
                                    break;
                                }
                                message = AppState.playlistNames[42];
                                break;
                            }
                            message = AppState.playlistNames[43];
                            break;
                        case 2: message = AppState.playlistNames[44]; break;
                        case 3: message = AppState.playlistNames[45]; break;
                        case 4: message = AppState.playlistNames[46]; break;
                    }
                    screenGraphics.drawString(message, centerX, textY, 33);
                    int nextY = textY + lineH;
                    if (AppState.errorCode == 1) {
                        // The two counter lines are centred in the space left below the message.
                        // For example, with panel top 80, height 120, next line at 140 and line
                        // height 15: (80 + 120 - 140 - 30) / 2 = 15, so the first line sits at
                        // 155.
                        int firstY = nextY + ((Resources.errorLayout[4] + panelH - nextY - (lineH << 1)) >> 1);
                        screenGraphics.drawString(AppState.playlistNames[63] + AppState.snapOffset, centerX, firstY, 33);
                        int secondY = firstY + lineH;
                        screenGraphics.drawString(AppState.playlistNames[64] + (AppState.songCount - AppState.songCountBefore), centerX, secondY, 33);
                        nextY = secondY + lineH;
                        screenGraphics.drawString(AppState.playlistNames[65] + (AppState.ringtoneCount - AppState.ringtoneCountBefore), centerX, nextY, 33);
                    }
                    screenGraphics.setClip(panelX, nextY, screenWidth, screenHeight);
                    // For code 1, a finished task shows the left key, which keyPressed takes as
                    // -6/-5 to close the panel. Otherwise the right key shows, and -7 requests a
                    // cancel.
                    if (AppState.errorCode == 1) {
                        if (AppState.taskDone) {
                            screenGraphics.drawImage(Resources.softKeys[4], Resources.softKeyPos[0], Resources.softKeyPos[1], 20);
                        } else {
                            screenGraphics.drawImage(Resources.softKeys[2], screenWidth - Resources.softKeys[2].getWidth() - Resources.softKeyPos[0], Resources.softKeyPos[1], 20);
                        }
                    }
                }
                Toast.paint(screenGraphics);
            } else if (AppState.dialogManager.hasPending()) {
                if (AppState.pressKey != 2) AppState.orderPending = true;
                AppState.dialogManager.paint(screenGraphics, 0, 90, Resources.progressBar.getWidth(), Resources.progressBar.getHeight());
            }

            // ---- Key lock overlay ----
            if (AppState.refreshing) {
                // Under key lock, the LockScreenTask thread is started at most once per canvas.
                // Each paint sets the backlight from lightsOff.
                if (!threadStarted && !lightsOff) {
                    threadStarted = true;
                    new Thread(new LockScreenTask(this)).start();
                }
                if (!transitioning && AppState.lockImage != null) {
                    ImageLoader2.drawRegion(screenGraphics, AppState.lockImage, 0, 0, AppState.lockFrameX, AppState.lockFrameY, 16, 20, 0, 0, AppState.screenWidth, AppState.screenHeight);
                }
                if (lightsOff) {
                    DeviceControl.setLights(0, 0);
                } else {
                    DeviceControl.setLights(0, 80);
                }
            }
            // Toasts are drawn last, so messages such as the lock notice sit above the lock
            // overlay.
            Toast.paint(screenGraphics);
        }
    }

    /**
     * Draw the current screen's background and bars into the given graphics.
     * Used when preparing the offscreen buffer.
     */
    private void drawScreen(Graphics g) {
        // Builds the back buffer layer. It clears to black, draws the screen's own background,
        // then the status bar and a title image or text. Screens 7 and 8 skip the status bar and
        // title, and screen 1 returns before any bars.
        g.setColor(0);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // Per-screen background / content
        switch (screenId) {
            // Screens that take the transitioning flag can draw differently while a slide is
            // running.
            case 1: welcomeScreen.drawBackground(g); break;
            case 2: lyricsScreen.drawBackground(g, transitioning); break;
            case 3: playerScreen.drawBackground(g, transitioning); break;
            case 4: searchScreen.drawBackground(g, transitioning); break;
            case 5: AppState.resultView.drawBackground(g, transitioning); break;
            case 6: AppState.ringtoneBrowser.drawBackground(g, transitioning); break;
            case 7: settingsScreen.drawBackground(g); break;
            case 8: aboutScreen.drawBackground(g); break;
            case 10: downloadScreen.drawBackground(g, transitioning); break;
        }

        if (screenId == 1) return;

        // Screens 4 and 5 share one title image. Screen 10 draws a text title, bottom-centred at y
        // 25.
        if (screenId != 7 && screenId != 8) {
            ByteUtil.drawBackground(Resources.statusBar, 0, 0, g);
            if (screenId == 6 && !AppState.ringtoneBrowser.usesDefaultTitle()) {
                // Let the ringtone browser draw its own title
                AppState.ringtoneBrowser.drawTitleBar(g);
            } else {
                switch (screenId) {
                    case 2: g.drawImage(Resources.bottomBars[0], 0, 0, 20); break;
                    case 3: g.drawImage(Resources.bottomBars[1], 0, 0, 20); break;
                    case 4: g.drawImage(Resources.bottomBars[2], 0, 0, 20); break;
                    case 5: g.drawImage(Resources.bottomBars[2], 0, 0, 20); break;
                    case 6: g.drawImage(Resources.bottomBars[3], 0, 0, 20); break;
                    case 10:
                        g.setColor(16777215);
                        g.drawString("Менеджер загрузки", screenWidth / 2, 25, 33);
                        break;
                }
            }
        }

        // The bar at clipOrigin is drawn last so it covers anything the screen drew beneath it.
        ByteUtil.drawBackground(Resources.topBar, Resources.clipOrigin[0], Resources.clipOrigin[1], g);
    }

    /**
     * Draw the per-screen content (lists, text, etc.) without the bars.
     * Used during both regular rendering and animation.
     */
    private void drawCurrentScreen(Graphics g) {
        // Per-screen content
        switch (screenId) {
            // Draws the live layer. It is called on the screen during paints, and on the back
            // buffer before a screen change or from repaintAll. It ends with the volume bar
            // overlay.
            case 1: welcomeScreen.drawContent(g); break;
            case 2: lyricsScreen.drawContent(g, transitioning); break;
            case 3:
                playerScreen.drawContent(g, transitioning);

                // ---- Scrolling song lines and track label ----
                if (AppState.resetTitleScroll) {
                    // This full reset also sets the line index to 0 and the scroll direction to
                    // leftward. resetScroll keeps the line and starts the other way.
                    AppState.resetTitleScroll = false;
                    scrollOffsetY = 0;
                    scrollOffset = 0;
                    scrollReverse = true;
                    scrollPause = 0;
                    scrollTick = 0;
                    scrollLine = 0;
                }
                // Three rows are built: the current song, the next song, then the current song
                // again. After the box scrolls from row 1 onto row 2, the index wraps to 0 and the
                // same text is shown, so the jump cannot be seen. The clip is one line tall.
                if (musicPlayer.getCurrentSong() != null) {
                    String songName = musicPlayer.getCurrentSong().getName();
                    String artistName = musicPlayer.getNextSong().getName();
                    String nameLine = AppState.playlistNames[49] + songName;
                    String artistLine = AppState.playlistNames[50] + artistName;
                    String[] lines = { nameLine, artistLine, nameLine };
                    Font f = Resources.fonts[Resources.scrollLayout[0]];
                    g.setFont(f);
                    g.setColor(Resources.scrollLayout[1]);
                    int clipX = Resources.scrollLayout[2];
                    int clipY = Resources.scrollLayout[3];
                    int clipW = Resources.scrollLayout[4];
                    int lineH = f.getHeight();
                    g.setClip(clipX, clipY + 1, clipW, lineH - 1);
                    // Only rows wider than the clip scroll, and only the current row. After
                    // holdFrames ticks the offset moves by scrollStep down to -(textWidth -
                    // clipWidth + 10), then back up to 0. For example, 200 px of text in a 150-px
                    // clip stops at -60. Narrow rows are centred, and their bottom anchor puts
                    // them on the same row as the top-anchored wide text.
                    for (int i = 0; i < 3; i++) {
                        int strW;
                        if ((strW = f.stringWidth(lines[i])) > clipW) {
                            if (i == scrollLine && scrollTick++ > holdFrames) {
                                if (!scrollReverse) {
                                    scrollOffset += scrollStep;
                                    if (scrollOffset >= 0) {
                                        scrollOffset = 0;
                                        scrollReverse = !scrollReverse;
                                        scrollTick = 0;
                                    }
                                } else {
                                    scrollOffset -= scrollStep;
                                    if (-scrollOffset >= strW - clipW + 10) {
                                        scrollOffset = -(strW - clipW + 10);
                                        scrollReverse = !scrollReverse;
                                        scrollTick = 0;
                                    }
                                }
                            }
                            g.drawString(lines[i], clipX + 2 + scrollOffset, clipY + (i - scrollLine) * lineH - scrollOffsetY, 20);
                        } else {
                            g.drawString(lines[i], screenWidth >> 1, clipY + (i - scrollLine + 1) * lineH - scrollOffsetY, 33);
                        }
                    }
                    // After twice holdFrames frames, with the row back at offset 0, the box moves
                    // up 1 px per frame. After lineH + 1 frames it moves to the next row and the
                    // pause count starts over.
                    if (scrollPause++ >= (holdFrames << 1) && scrollOffset == 0) {
                        scrollReverse = true;
                        scrollTick = 0;
                        scrollOffset = 0;
                        if (scrollOffsetY++ >= lineH) {
                            scrollPause = 0;
                            scrollOffsetY = 0;
                            scrollLine++;
                        }
                        if (scrollLine >= 2) scrollLine = 0;
                    }
                    nowPlaying = musicPlayer.getTrackLabel();
                } else {
                    nowPlaying = null;
                }
                // The track label is right-aligned: x is the width minus the margin minus the text
                // width.
                if (nowPlaying != null) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setFont(Resources.fonts[Resources.nameLayout[0]]);
                    g.setColor(Resources.nameLayout[1]);
                    g.drawString(nowPlaying, screenWidth - Resources.nameLayout[2] - Resources.fonts[Resources.nameLayout[0]].stringWidth(nowPlaying), Resources.nameLayout[3], 20);
                }
                break;
            case 4: searchScreen.drawContent(g, transitioning); break;
            case 5: AppState.resultView.drawContent(g, transitioning); break;
            case 6: AppState.ringtoneBrowser.drawContent(g, transitioning); break;
            case 7: settingsScreen.drawContent(g); break;
            case 8: aboutScreen.drawContent(g); break;
            case 10: downloadScreen.drawContent(g, transitioning); break;
        }

        // Volume bar overlay
        drawVolumeBar(g);
    }

    protected final void showNotify() {
        System.out.println("showNotify");
        // Coming back into view requests a full redraw.
        AppState.orderPending = true;
    }

    protected final void hideNotify() {
        System.out.println("hideNotify");
        if (!AppState.started) return;
        if (AppState.ringing && screenId == 1) {
            welcomeScreen.getClass();
        }
    }

    public final void pausePlayback() {
        // Records whether playback had started, so resumePlayback restarts it only in that case.
        KuGouPlayer.loaded = musicPlayer.isStarted();
        musicPlayer.pause();
    }

    public final void resumePlayback() {
        if (KuGouPlayer.loaded) {
            musicPlayer.play();
        }
        AppState.orderPending = true;
        // After resuming, the back buffer is rebuilt and a full redraw is requested.
        AppState.hasAlarm = true;
    }

    /**
     * Runs on the system event thread. It records the key for the loop and handles the keys that
     * act at once. Any key restarts the backlight timer and clears lightsOff. Under key lock, only
     * "*" (42) passes; other keys show the lock toast unless a toast is already showing.
     */
    protected final void keyPressed(int keyCode) {
        inputPending = true;
        lightsOff = false;
        if (AppState.refreshing && keyCode != 42) {
            if (Toast.count() == 0) {
                Toast.clear();
                Toast.show("Блокировка\"**\"");
            }
            return;
        }
        if (keyCode == 42) {
            // "*" pressed twice toggles the key lock
            if (++AppState.rowHeight >= 2) {
                // A second "*" within the loop's reset window toggles the lock. The press count is
                // not cleared here; the loop clears it once refreshCount passes codeB. Resetting
                // refreshCount restarts that window.
                if (AppState.refreshing) {
                    AppState.refreshing = false;
                    Toast.show("Разблокировка\"**\"");
                } else {
                    AppState.refreshing = true;
                    Toast.clear();
                    Toast.show("Блокировка\"**\"");
                }
            }
            AppState.refreshCount = 0;
            return;
        }
        // A fresh press also cancels any long press still active, so a new key never inherits an
        // old key's repeat.
        lastKey = keyCode;
        pendingKey = keyCode;
        pressedKey = 0;
        keyHoldTicks = 0;
        AppState.volumeBarIdleTicks = 0;

        // Dialog active — delegate directly
        if (AppState.dialogManager.hasPending()) {
            // An open dialog takes the key directly. The loop also passes it later repeats once
            // the key becomes long.
            AppState.dialogManager.handleKey(keyCode);
            return;
        }

        // Progress panel: confirm when done, or request cancel
        if (AppState.errorCode == 1) {
            // On a finished progress panel, -6/-5 close it and reset the counters. -7 marks a
            // cancel request. Any other key falls to the check below, which ignores all keys while
            // a panel shows or a slide runs.
            if (AppState.taskDone && (keyCode == -6 || keyCode == -5)) {
                AppState.errorCode = 0;
                AppState.inTransition = false;
                AppState.taskDone = false;
                AppState.songCountBefore = 0;
                return;
            }
            if (keyCode == -7) {
                AppState.inTransition = true;
                return;
            }
        }

        // Transitioning or panel shown — ignore keys
        if (transitioning || AppState.errorCode != 0) return;

        // ---- Order form handling ----
        if (AppState.orderForm.active) {
            // While the order form is loading, -7 cancels it and other keys go to the form. Once
            // loaded, -6/-5 select, -7 closes, and any other key opens the details view.
            if (AppState.orderForm.loading) {
                if (keyCode == -7) {
                    AppState.orderForm.cancel();
                    AppState.orderPending = true;
                    return;
                }
                AppState.orderForm.handleKey(keyCode);
                return;
            }
            if (keyCode == -6 || keyCode == -5) {
                AppState.orderForm.select();
                return;
            }
            if (keyCode == -7) {
                AppState.orderForm.close();
                return;
            }
            AppState.orderForm.openDetails(KuGouPlayer.display, this);
            return;
        }

        if (!AppState.buffering && !AppState.exiting && screenId != 1 && screenId != 7 && screenId != 8) {
            // ---- Modal search form handling ----
            if (AppState.popupMenu.isOpen()) {
                // Global keys apply only outside screens 1, 7 and 8, and not while the side menu
                // or exit confirm is showing. With the popup open, -7 closes it and requests a
                // rebuild. Other keys go on to the "0" check and the screen handler.
                if (keyCode == -7) {
                    AppState.modalShown = false;
                    AppState.hasAlarm = true;
                    AppState.popupMenu.setOpen(false);
                    return;
                }
            } else {
                // Volume down
                if ((((screenId == 4 || screenId == 5 || screenId == 6 || screenId == 10) ?
                      (keyCode == -37 || keyCode == 56) :
                      (keyCode == -2 || keyCode == -37 || keyCode == 56)))) {
                    // The first volume key only shows the bar, with no change. Later presses
                    // change the volume by 10. For example, from hidden, pressing "8" shows the
                    // bar; pressing it again takes 70 to 60. On screens 4, 5, 6 and 10 the up/down
                    // navigation keys are left to the screen.
                    if (!AppState.volumeBarShown) { AppState.volumeBarShown = true; return; }
                    AppState.volume = Math.max(0, AppState.volume - 10);
                    musicPlayer.setVolume(AppState.volume);
                    AppState.volumeIconPressed = 1;
                    return;
                }
                // Volume up
                if ((((screenId == 4 || screenId == 5 || screenId == 6 || screenId == 10) ?
                      (keyCode == -36 || keyCode == 50) :
                      (keyCode == -1 || keyCode == -36 || keyCode == 50)))) {
                    if (!AppState.volumeBarShown) { AppState.volumeBarShown = true; return; }
                    AppState.volume = Math.min(100, AppState.volume + 10);
                    musicPlayer.setVolume(AppState.volume);
                    AppState.volumeIconPressed = 2;
                    return;
                }
                // Hide the volume bar
                if (AppState.volumeBarShown) {
                    // Any other key hides the bar and reads the volume back from a started player.
                    // The key is then still handled below.
                    if (musicPlayer.isStarted())
                        AppState.volume = musicPlayer.getVolume();
                    AppState.volumeBarShown = false;
                }
                // "#" — order form for the current song
                if (keyCode == 35) {
                    // "#" opens the order form for the current song, but only when a list is
                    // selected.
                    if (musicPlayer.getCurrentList() != null) {
                        AppState.orderForm.setTrack(musicPlayer.getCurrentSong(), musicPlayer);
                    }
                }
                // "5" — play/pause
                else if (keyCode == 53) {
                    // While the hint is shown, the first "5" only opens the announcement dialog
                    // and clears the hint. With no current song, the list named "allmusic*" is
                    // selected and its first entry played.
                    if (AppState.alertShown) {
                        AppState.dialogManager.enqueue(AppState.alertDialog);
                        AppState.maxLength = 0;
                        SettingsStore.setAnnounce(AppState.alertText);
                        AppState.alertShown = false;
                        return;
                    }
                    if (screenId == 3) {
                        AppState.playToggled = true;
                        AppState.selectedTab = 0;
                        repaint();
                    }
                    if (musicPlayer.getCurrentSong() == null) {
                        musicPlayer.selectList("allmusic*", 0);
                        musicPlayer.playAt(0);
                    } else {
                        musicPlayer.togglePlayPause();
                    }
                    markActivity();
                    AppState.orderPending = true;
                }
                // Left / "7" — previous screen
                else if (keyCode == -3 || keyCode == 55) {
                    // The screen change is only requested here. The loop applies it on its next
                    // tick, and the download screen (10) is left out of the ring. These branches
                    // do not return, so the key also reaches the screen handler.
                    if (screenId != 10) {
                        pendingSoftKey = 0;
                        pendingScreenChange = true;
                    }
                }
                // Right / "9" — next screen
                else if (keyCode == -4 || keyCode == 57) {
                    if (screenId != 10) {
                        pendingSoftKey = 1;
                        pendingScreenChange = true;
                    }
                }
                // Right soft key — show menu
                else if (((screenId != 4 || searchScreen.getMode() == 1) &&
                           screenId != 5 && (screenId != 6 || (AppState.ringtoneBrowser.getOpenedIndex() < 0 && AppState.ringtoneBrowser.isBrowsing())) &&
                           screenId != 10)) {
                    // The right soft key opens dialog 12 except on screens where it has its own
                    // meaning: 5, 10, the search screen outside mode 1, and the ringtone browser
                    // unless it is browsing with nothing opened.
                    if (keyCode == -7) {
                        AppState.dialogManager.enqueueFromTable(12);
                        return;
                    }
                }
            }
        }

        // "0" — open dialog 24
        if (keyCode == 48 && screenId != 7 && screenId != 8) {
            // "0" opens dialog 24 on any screen except settings and About, and the screen itself
            // does not see it.
            AppState.dialogManager.enqueueFromTable(24);
            return;
        }

        // ---- Screen-specific input routing ----
        switch (screenId) {
            // Screen 1 has no key handler.
            case 2: lyricsScreen.handleKey(keyCode); break;
            case 3: playerScreen.handleKey(keyCode); break;
            case 4: searchScreen.handleKey(keyCode); break;
            case 5: AppState.resultView.handleKey(keyCode); break;
            case 6: AppState.ringtoneBrowser.handleKey(keyCode); break;
            case 7: settingsScreen.handleKey(keyCode); break;
            case 8: aboutScreen.handleKey(keyCode); break;
            case 10: downloadScreen.handleKey(keyCode); break;
        }
    }

    /**
     * Empty because the loop builds its own repeats from the hold tick count.
     */
    protected final void keyRepeated(int keyCode) {}

    protected final void keyReleased(int keyCode) {
        // Sorts the press. A release before codeB ticks becomes a short press for the loop. A
        // release after the key became long hands its code to releasedKey, which ends a seek. A
        // short press leaves releasedKey at 0. For example, with codeB 10, a release after 4 ticks
        // skips a track, while one after 15 ticks commits a seek.
        if (keyHoldTicks < AppState.codeB) {
            heldKey = pendingKey;
        }
        releasedKey = pressedKey;
        pressedKey = 0;
        keyHoldTicks = 0;
        pendingKey = 0;

        // Notify screen of key-up
        switch (screenId) {
            // Each screen with a handler is told of the release whatever key it was; screen 1 is
            // not.
            case 2: lyricsScreen.handleKeyRelease(); break;
            case 3: playerScreen.handleKeyRelease(); break;
            case 4: searchScreen.handleKeyRelease(); break;
            case 5: AppState.resultView.handleKeyRelease(); break;
            case 6: AppState.ringtoneBrowser.handleKeyRelease(); break;
            case 7: settingsScreen.handleKeyRelease(); break;
            case 8: aboutScreen.handleKeyRelease(); break;
            case 10: downloadScreen.handleKeyRelease(); break;
        }

        // Clears the pressed minus/plus icon on the volume bar.
        AppState.volumeIconPressed = 0;
    }

    public final void setScreen(int screenId) {
        // Choosing the current screen does nothing. Only screens 1 to 5 and 10 have a leave step.
        // The volume bar is hidden on every change.
        if (screenId != this.screenId) {
            // Exit current screen
            switch (this.screenId) {
                case 1: welcomeScreen.leave(); break;
                case 2: lyricsScreen.leave(); break;
                case 3: playerScreen.leave(); break;
                case 4: searchScreen.leave(); break;
                case 5: AppState.resultView.leave(); break;
                case 10: downloadScreen.leave(); break;
            }

            AppState.volumeBarShown = false;
            // enterScreen runs before the field changes, so screens 7, 8 and 10 receive the
            // previous screen's number.
            enterScreen(screenId);
            this.screenId = screenId;
            // bufferPercent records the last screen that is not 5, 7, 8 or 10.
            if (this.screenId != 7 && this.screenId != 5 && this.screenId != 8 && this.screenId != 10) {
                AppState.bufferPercent = this.screenId;
            }
            AppState.hasAlarm = true;
        }
    }

    private void enterScreen(int screenId) {
        // The download queue listener is re-registered on every entry, including the re-entry done
        // by restoreGraphics. Then each screen's entry step runs.
        AppState.downloadForm.setListener(this);
        switch (screenId) {
            case 1: welcomeScreen.enter(); break;
            case 2:
                AppState.popupMenu.setSource(lyricsScreen);
                AppState.popupMenu.setItems(AppState.skinPresetA, Resources.formMetrics[0]);
                LyricEngine.setProgress(AppState.progressValue);
                break;
            case 3: playerScreen.enter(); break;
            case 4: searchScreen.enter(); break;
            case 5: AppState.resultView.activate(); break;
            case 6: AppState.ringtoneBrowser.enter(); break;
            case 7: settingsScreen.open(this.screenId); break;
            case 8: aboutScreen.enter(this.screenId); break;
            case 10: downloadScreen.enter(this.screenId); break;
        }
    }

    public final void releaseGraphics() {
        // Stops input and per-tick work, blocks painting, drops the back buffer and both cover
        // images, and asks for garbage collection. It notes whether the page was 0 so
        // restoreGraphics knows which path to take.
        KuGouPlayer.paused = true;
        suspended = true;
        AppState.lyricEngine.setActive(false);
        AppState.playerCanvas.setActive(false);
        Resources.coverA = null;
        Resources.coverB = null;
        backBuffer = null;
        backGraphics = null;
        System.gc();
        wasSuspended = AppState.pageNumber == 0;
    }

    public final void restoreGraphics() {
        // Rebuilds the back buffer and re-enters the current screen, then restores the page. From
        // page 0 the player canvas is prepared for the current song. From any other page it goes
        // to page 2 with the player canvas active. A rebuild is requested only when the page
        // number changes. Lyrics are shown again in either case.
        try {
            KuGouPlayer.paused = false;
            backBuffer = Image.createImage(screenWidth, screenHeight);
            backGraphics = backBuffer.getGraphics();
            enterScreen(screenId);
            if (wasSuspended) {
                if (AppState.pageNumber != 0) {
                    AppState.hasAlarm = true;
                }
                AppState.pageNumber = 0;
                AppState.playerCanvas.prepare(musicPlayer.getCurrentSong());
                if (!AppState.playerCanvas.isReady()) {
                    Resources.setRefresh(false);
                }
            } else {
                if (AppState.pageNumber != 2) {
                    AppState.hasAlarm = true;
                }
                AppState.pageNumber = 2;
                AppState.playerCanvas.setActive(true);
                Resources.setRefresh(true);
            }
            AppState.lyricEngine.show(musicPlayer.getCurrentSong(), musicPlayer.getDuration(), AppState.maxItems, 0);
        } catch (OutOfMemoryError oome) {
        }
        // without a back buffer the program stays paused, and the next resume tries again
        KuGouPlayer.paused = backGraphics == null;
        // If memory ran out before the buffer was created, both flags stay set, so painting and
        // input remain stopped.
        suspended = backGraphics == null;
    }

    private void startSlide(boolean direction) {
        // A second request while a slide is running is ignored. The slide starts half a screen to
        // one side: -width/2 when moving left, +width/2 when moving right.
        if (!transitioning) {
            slideLeft = direction;
            slideX = direction ? -(screenWidth >> 1) : (screenWidth >> 1);
            slideY = 0;
            transitioning = true;
        }
    }

    /**
     * Callback for dialog results.
     */
    public final void notifyResult(ScrollText dialog, int keyCode) {
        // The key pipeline is cleared first, so the key that answered the dialog is not later read
        // as a press or hold. The dialog with the first title has its own handling: select
        // dismisses it, and -7 also clears the order message and re-selects the order form.
        resetInput();
        String title = dialog.getTitle();
        if (title.equals("Загрузка завершена")) {
            if (dialog.hasRightCommand()) {
                if (keyCode == -6 || keyCode == -5) {
                    AppState.dialogManager.dismissCurrent();
                    return;
                }
                if (keyCode == -7) {
                    AppState.dialogManager.dismissCurrent();
                    AppState.orderForm.setMessage((String) null);
                    AppState.orderForm.select();
                    AppState.pendingOrder = null;
                    AppState.orderPending = true;
                    return;
                }
            }
        } else {
            if (dialog.hasLeftCommand() && (keyCode == -6 || keyCode == -5)) {
                // Left soft key / select
                AppState.dialogManager.dismissCurrent();

                // A focused dialog with a label stores it as the link to open. The loop opens it
                // on its next tick.
                if (dialog.focused && dialog.label != null) {
                    AppState.defaultUrl = dialog.label;
                    AppState.alertModal = true;
                } else if (dialog.toString().equals(AppState.menuItems[8][1])) {
                    // Other dialogs are matched by their toString() text against column 1 of rows
                    // in the menuItems table. Several of them clear pendingRedraw, which ends the
                    // loop and exits after saving.
                    SettingsStore.setSignCheck(false);
                } else if (dialog.toString().equals(AppState.menuItems[12][1])) {
                    AppState.pendingRedraw = false;
                } else if (dialog.toString().equals(AppState.menuItems[7][1])) {
                    showDetailsForm(musicPlayer.getCurrentSong());
                } else if (dialog.toString().equals(AppState.menuItems[11][1])) {
                    boolean allMatch = true;
                    // The keys are compared element by element over payloadKey's length, so
                    // payloadBuffer must be at least that long. A match moves the welcome screen
                    // to state 2; any difference exits.
                    for (int i = 0; i < AppState.payloadKey.length; i++) {
                        if (AppState.payloadKey[i] != AppState.payloadBuffer[i]) {
                            allMatch = false;
                            break;
                        }
                    }
                    if (allMatch) {
                        welcomeScreen.setState(2);
                    } else {
                        AppState.pendingRedraw = false;
                    }
                } else if (dialog.toString().equals(AppState.menuItems[14][1])) {
                    // Goes offline, saves, then disconnects. If no handler is found, dialog 9 is
                    // shown.
                    AppState.online = false;
                    SettingsStore.saveSettings();
                    try {
                        AppCore.disconnect();
                    } catch (ConnectionNotFoundException cnfe) {
                        AppState.dialogManager.enqueueFromTable(9);
                    }
                } else if (dialog.toString().equals(AppState.menuItems[17][1])) {
                    try {
                        if (AppState.updateUrl != null) {
                            AppCore.open(AppState.updateUrl, KuGouPlayer.instance);
                        }
                    } catch (ConnectionNotFoundException cnfe) {
                        AppState.dialogManager.enqueueFromTable(9);
                    }
                    AppState.writeLocked = false;
                    AppState.reconnectPending = false;
                } else if (dialog.toString().equals(AppState.menuItems[18][1])) {
                    AppState.pendingRedraw = false;
                } else if (dialog.toString().equals(AppState.menuItems[23][1])) {
                    AppState.pendingRedraw = false;
                } else if (dialog.toString().equals("Время")) {
                    // Stop the alarm sound
                    if (AppState.alarmPlayer != null) AppState.alarmPlayer.close();
                } else if (dialog.toString().equals(AppState.menuItems[24][1])) {
                    // A null current Displayable asks the device to put the application in the
                    // background.
                    KuGouPlayer.display.setCurrent((Displayable) null);
                } else if (dialog.toString().equals("При выключении автоматического подключения,информация о песни,а также фотография будут не доступны!")) {
                    settingsScreen.setAutoLoad(false);
                } else if (dialog.toString().equals("Текущая версия 2.32,обновление:\n1.Новая онлайн музыка,теперь вы слушаете и скачивайте!\n2.Загрузка праздничных заставок!")) {
                    try {
                        AppCore.open("http://news.example/info/Info.aspx", KuGouPlayer.instance);
                    } catch (ConnectionNotFoundException cnfe) {
                        cnfe.printStackTrace();
                    }
                } else if (dialog.toString().equals(AppState.menuItems[28][1])) {
                    AppState.resultView.loadPage(true);
                }
            } else if (dialog.hasRightCommand() && keyCode == -7) {
                // Right soft key
                AppState.dialogManager.dismissCurrent();
                // Right soft key handling: the same table rows get different actions.
                // connectAction 0, 1, 2 and 4 each pick a connection method; other values do
                // nothing.
                if (dialog.toString().equals(AppState.menuItems[8][1])) {
                    SettingsStore.setSignCheck(true);
                } else if (dialog.toString().equals(AppState.menuItems[14][1])) {
                    AppState.online = false;
                    SettingsStore.saveSettings();
                    try {
                        switch (AppState.connectAction) {
                            case 0: AppCore.login(AppState.pendingLink); break;
                            case 1: AppCore.connectDirect(); break;
                            case 2: AppCore.connect(23200, true); break;
                            case 4: AppCore.open("http://music.example/CommonInterface/Musiconline.aspx", KuGouPlayer.instance); break;
                        }
                    } catch (ConnectionNotFoundException cnfe) {
                        AppState.dialogManager.enqueueFromTable(9);
                    }
                } else if (dialog.toString().equals(AppState.menuItems[17][1])) {
                    AppState.writeLocked = false;
                    if (AppState.reconnectPending) {
                        AppState.pendingRedraw = false;
                    }
                } else if (dialog.toString().equals("При выключении автоматического подключения,информация о песни,а также фотография будут не доступны!")) {
                    System.out.println("При выключении автоматического подключения,информация о песни,а также фотография будут не доступны!--cancel");
                    settingsScreen.cancelEdit();
                }
            }

            // Every non-titled dialog result ends with a full redraw request.
            AppState.orderPending = true;
        }
    }

    public final void resetScroll() {
        // Leaves the row index alone and starts rightward at offset 0. The next scroll step
        // reaches 0 at once, flips leftward and waits holdFrames frames again.
        scrollOffset = 0;
        scrollOffsetY = 0;
        scrollTick = 0;
        scrollPause = 0;
        scrollReverse = false;
    }

    /**
     * Shows a form with a single text field and form-level commands for the given file.
     */
    public final void showInputForm(String title, FileEntry file) {
        // The text field is limited to 30 characters. Showing the form moves the display away from
        // this canvas, so the key pipeline is cleared first; otherwise a held key would carry over
        // when the canvas returns.
        currentForm = new Form(title);
        TextField inputField;
        inputField = new TextField(AppState.playlistNames[51], AppState.playlistNames[52], 30, TextField.ANY);
        currentForm.addCommand(new Command(AppState.playlistNames[17], Command.OK, 0));
        currentForm.addCommand(new Command(AppState.playlistNames[53], Command.BACK, 0));
        currentForm.setCommandListener(new InputFormListener(this, inputField, file));
        currentForm.append(inputField);
        resetInput();
        KuGouPlayer.display.setCurrent(currentForm);
    }

    /**
     * Shows a form for editing the given name.
     */
    public final void showTextEdit(String title, String currentName) {
        currentForm = new Form(title);
        String fileName = ByteUtil.getFileTitle(currentName);
        // The field's size is at least 30, or the title's length if longer. For example, a
        // 42-character title gives 42. A null title gives 30 with an empty field.
        int width = fileName != null && fileName.length() >= 30 ? fileName.length() : 30;
        TextField inputField;
        inputField = new TextField(AppState.playlistNames[51], fileName, width, TextField.ANY);
        currentForm.addCommand(new Command(AppState.playlistNames[17], Command.OK, 0));
        currentForm.addCommand(new Command(AppState.playlistNames[53], Command.BACK, 0));
        currentForm.setCommandListener(new TextEditListener(this, inputField, fileName, currentName));
        currentForm.append(inputField);
        resetInput();
        KuGouPlayer.display.setCurrent(currentForm);
    }

    /**
     * Shows a form with form-level commands for editing the file's name.
     */
    public final void showRenameForm(String title, FileEntry file) {
        // A null entry is ignored. The size rule is the same as in showTextEdit, applied to the
        // entry's name.
        if (file == null) return;
        currentForm = new Form(title);
        int nameLen = file.getName() == null ? 30 : (file.getName().length() >= 30 ? file.getName().length() : 30);
        TextField inputField;
        inputField = new TextField(AppState.playlistNames[51], file.getName(), nameLen, TextField.ANY);
        currentForm.addCommand(new Command(AppState.playlistNames[17], Command.OK, 0));
        currentForm.addCommand(new Command(AppState.playlistNames[53], Command.BACK, 0));
        currentForm.setCommandListener(new EditFormListener(this, inputField, file));
        currentForm.append(inputField);
        resetInput();
        KuGouPlayer.display.setCurrent(currentForm);
    }

    /**
     * Also calls leave() on the player and search screens, so their own key state ends along with
     * the canvas's pipeline.
     */
    private void resetInput() {
        playerScreen.leave();
        searchScreen.leave();
        lastKey = 0; pendingKey = 0; heldKey = 0; pressedKey = 0; keyHoldTicks = 0;
    }

    /**
     * Shows a form with two text fields built from the file's details.
     */
    public final void showDetailsForm(FileEntry file) {
        // buildDetail supplies two strings, the first for the first field and the second for the
        // second. Each field's size is at least 15; for example, a 9-character string gives 15.
        Form form;
        TextField pathField;
        TextField nameField;
        String[] pathAndName = LyricsScreen.buildDetail(file, true);
        form = new Form(AppState.playlistNames[57]);
        String pathStr = pathAndName[0];
        int pathLen = pathStr.length() < 15 ? 15 : pathStr.length();
        pathField = new TextField(AppState.playlistNames[58], pathStr, pathLen, TextField.ANY);
        form.append(pathField);
        String nameStr = pathAndName[1];
        int nameLen = nameStr.length() < 15 ? 15 : nameStr.length();
        nameField = new TextField(AppState.playlistNames[59], nameStr, nameLen, TextField.ANY);
        form.append(nameField);
        form.addCommand(new Command(AppState.playlistNames[17], Command.OK, 0));
        form.addCommand(new Command(AppState.playlistNames[53], Command.BACK, 0));
        form.setCommandListener(new RenameListener(this, file, pathField, nameField));
        resetInput();
        KuGouPlayer.display.setCurrent(form);
    }

    /**
     * Draw the volume bar while it is shown.
     * Shows volume level dots and the minus/plus indicator icons.
     */
    private void drawVolumeBar(Graphics g) {
        // The clip is reset even when the bar is hidden, so callers continue with a full-screen
        // clip.
        g.setClip(0, 0, screenWidth, screenHeight);
        if (!AppState.volumeBarShown) return;

        if (Resources.volumeBg != null) {
            ByteUtil.drawBackground(Resources.volumeBg, Resources.volumeBgPos[0], Resources.volumeBgPos[1], g);
        }

        // Number of filled volume dots
        int maxDots = 100 / Resources.volumeLayout[0];
        // Despite its name, maxDots is the volume per dot. Dots are filled rounding up. For
        // example, with 10 dots each dot is 10, and volume 35 fills 4. The dot count must be
        // between 1 and 100. A layout flag of 0 lays dots left to right; any other value stacks
        // them upward.
        int filledDots = AppState.volume / maxDots + (AppState.volume % maxDots != 0 ? 1 : 0);
        int stepPx = Resources.volumeLayout[1];

        for (int i = 0; i < Resources.volumeLayout[0]; i++) {
            if (filledDots > i) {
                if (Resources.volumeDots[1] != null) {
                    if (Resources.volumeLayout[6] == 0) {
                        g.drawImage(Resources.volumeDots[1], Resources.volumeLayout[4] + i * stepPx, Resources.volumeLayout[5], 20);
                    } else {
                        g.drawImage(Resources.volumeDots[1], Resources.volumeLayout[4], Resources.volumeLayout[5] - i * stepPx, 20);
                    }
                }
            } else if (Resources.volumeDots[0] != null) {
                if (Resources.volumeLayout[6] == 0) {
                    g.drawImage(Resources.volumeDots[0], Resources.volumeLayout[2] + i * stepPx, Resources.volumeLayout[3], 20);
                } else {
                    g.drawImage(Resources.volumeDots[0], Resources.volumeLayout[2], Resources.volumeLayout[3] - i * stepPx, 20);
                }
            }
        }

        // Volume level indicator icons
        int minusIdx = 0, plusIdx = 0;
        // Images 2 and 3 are the minus icon, normal and pressed; 0 and 1 are the plus icon, normal
        // and pressed. Only the key being held shows pressed. The vertical layout swaps the two
        // icons' positions.
        switch (AppState.volumeIconPressed) {
            case 0: minusIdx = 2; plusIdx = 0; break;
            case 1: minusIdx = 3; plusIdx = 0; break;
            case 2: minusIdx = 2; plusIdx = 1; break;
        }
        if (Resources.volumeIcons[minusIdx] != null && Resources.volumeIcons[plusIdx] != null) {
            if (Resources.volumeLayout[6] == 0) {
                g.drawImage(Resources.volumeIcons[minusIdx], Resources.volumeIconPos[0], Resources.volumeIconPos[1], 20);
                g.drawImage(Resources.volumeIcons[plusIdx], Resources.volumeIconPos[2], Resources.volumeIconPos[3], 20);
            } else {
                g.drawImage(Resources.volumeIcons[plusIdx], Resources.volumeIconPos[0], Resources.volumeIconPos[1], 20);
                g.drawImage(Resources.volumeIcons[minusIdx], Resources.volumeIconPos[2], Resources.volumeIconPos[3], 20);
            }
        }
    }

    public final void refreshSearchList() {
        if (screenId == 4 && searchScreen != null) {
            // The selected index is kept across the refresh. If the list has shrunk, select gets
            // an index the list may no longer have.
            int selectedIdx = searchScreen.getList().getSelectedIndex();
            searchScreen.refresh();
            searchScreen.select(selectedIdx);
        }
    }

    public final void repaintAll() {
        // Draws the live content into the back buffer and requests a full redraw. paint calls it
        // when a modal is shown.
        AppState.orderPending = true;
        drawCurrentScreen(backGraphics);
    }

    public final void playerUpdate(Player player, String event, Object data) {
        // Runs on the player's event thread and only sets flags that the loop reads.
        // "deviceAvailable" restarts playback and seeks to lastSaved. Each event ends by syncing
        // the bar animation with the playing flag.
        if (event == "deviceUnavailable") {
            musicPlayer.playing = false;
        } else if (event == "deviceAvailable") {
            musicPlayer.play();
            musicPlayer.seekTo(AppState.lastSaved);
        } else if (event == "started") {
            musicPlayer.playing = true;
        } else if (event == "stopped") {
            musicPlayer.playing = false;
            AppState.lastSaved = 0L;
        } else if (event == "endOfMedia") {
            musicPlayer.playing = false;
            AppState.lastSaved = 0L;
            if (!musicPlayer.isStreaming() || musicPlayer.getBufferProgress() >= 1.0f) {   // a stream all in has really ended
                pendingMediaEnd = true;
            }
        } else if (event == "closed") {
            musicPlayer.playing = false;
            AppState.lyricEngine.setActive(false);
            AppState.playerCanvas.setActive(true);
        }
        AppState.currentTrack.setAnimating(musicPlayer.playing);
    }

    public final void playSong(DownloadItem task) {
        // Adds the finished download's file to the library, refreshes the search list and saves
        // the song database.
        FileEntry file = new FileEntry(task.path);
        musicPlayer.addSong(file);
        searchScreen.refresh();
        musicPlayer.saveDatabase();
    }

    /**
     * Package-level static accessors, so helper classes can reach the playback manager and search
     * screen without a public getter.
     */
    static PlaylistManager getMusicPlayer(MainCanvas m) {
        return m.musicPlayer;
    }

    static PlaylistController getSearchScreen(MainCanvas m) {
        return m.searchScreen;
    }
}
