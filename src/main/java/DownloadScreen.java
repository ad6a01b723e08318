import javax.microedition.lcdui.Graphics;

/** Screen 10, "Менеджер загрузки": the view of AppState.downloadForm with its options menu. */
public final class DownloadScreen {
    private static final String[] ACTIONS = {"Начать", "Пауза", "Перезапуск", "Удалить", "Удалить с файлом", "Очистить"};
    private int returnScreen = 6;
    private boolean menuShown;
    private int menuIndex;
    private int ticks;

    public DownloadScreen(PlaylistManager player) {
    }

    public final void enter(int fromScreen) {
        // Only a screen other than this one and above 1 becomes the Back target. Entering from 0,
        // 1 or 10 keeps the previous target, which starts at 6.
        if (fromScreen != 10 && fromScreen > 1) returnScreen = fromScreen;
        menuShown = false;
        AppState.orderPending = true;
    }

    public final void leave() {
        menuShown = false;
    }

    // keeps the progress of the downloads on screen
    public final void update() {
        // Every fifth update raises AppState.orderPending, so the downloads' progress keeps being
        // redrawn without a key press.
        if (++ticks % 5 == 0) AppState.orderPending = true;
    }

    public final void drawBackground(Graphics g, boolean transitioning) {
        if (AppState.playerCanvas.getCover() != null) g.drawImage(AppState.playerCanvas.getCover(), 0, 0, 20);
        else if (Resources.wallpaper != null) g.drawImage(Resources.wallpaper, 0, 0, 20);
    }

    public final void drawContent(Graphics g, boolean transitioning) {
        AppState.downloadForm.paint(g, 0, 30, AppState.screenWidth, AppState.screenHeight - 60);
        if (!menuShown) return;
        // The menu height is 6 actions × 25 + 10 = 160, so the box is 160 × 160 and centred on the
        // screen.
        int w = 160, h = ACTIONS.length * 25 + 10;
        int x = (AppState.screenWidth - w) / 2, y = (AppState.screenHeight - h) / 2;
        g.setClip(x, y, w, h);
        ImageLoader2.drawFrame(Resources.frameImage, 5, 5, 5, 5, x, y, w, h, g);
        g.setFont(Resources.fonts[26]);
        for (int i = 0; i < ACTIONS.length; i++) {
            g.setColor(i == menuIndex ? 0x00ff00 : 0xffffff);
            g.drawString(ACTIONS[i], x + w / 2, y + 5 + i * 25, 17);
        }
    }

    public final void handleKey(int key) {
        DownloadQueue queue = AppState.downloadForm;
        if (menuShown) {
            // Moving up from 0 wraps to the last action: (0 + 6 - 1) % 6 = 5.
            if (key == -1) menuIndex = (menuIndex + ACTIONS.length - 1) % ACTIONS.length;
            else if (key == -2) menuIndex = (menuIndex + 1) % ACTIONS.length;
            else {
                // Any key other than up or down closes the menu. Only -5 or -6 also runs the
                // highlighted action.
                menuShown = false;
                if (key == -5 || key == -6) perform(queue, menuIndex);
            }
        } else if (key == -1) {
            queue.moveUp();
        } else if (key == -2) {
            queue.moveDown();
        } else if (key == -5) {
            switch (queue.getFocusState()) {
            case 0:
                queue.toggleUpper();
                break;
            case 1:
                // Fire on a focus state of 1 toggles the item: it pauses (1) while downloading and
                // starts (0) otherwise.
                perform(queue, queue.isDownloading() ? 1 : 0);
                break;
            case 2:
                queue.toggleLower();
                break;
            default:
                break;
            }
        } else if (key == -6) {
            menuShown = true;
            menuIndex = 0;
        } else if (key == -7) {
            KuGouPlayer.screen.setScreen(returnScreen);
        }
        // This is reached for every key, including the ones that change nothing.
        AppState.orderPending = true;
    }

    public final void handleKeyRelease() {
    }

    // the options: start/resume, pause, restart from 0, remove (file kept), remove a finished one with its file, clear
    private static void perform(DownloadQueue queue, int action) {
        // Actions 0 to 3 act only when the focus state is 1 and the cursor is within 0..count-1.
        // Otherwise they do nothing.
        boolean pending = queue.getFocusState() == 1 && queue.getCursor() >= 0 && queue.getCursor() < queue.getCount();
        switch (action) {
        case 0:
            if (pending && !queue.isDownloading()) queue.selectCurrent();
            break;
        case 1:
            if (pending && queue.isDownloading()) queue.pauseWorker();
            break;
        case 2:
            if (pending) queue.activateCurrent();
            break;
        case 3:
            if (pending) queue.removeItem(queue.getCursor());
            break;
        case 4:
            // Action 4 ignores the check above and needs focus state 3 instead.
            if (queue.getFocusState() == 3) queue.removeFinished(queue.getCursor());
            break;
        // Action 5, like any other index, clears the queue.
        default:
            queue.clear();
            break;
        }
    }
}
