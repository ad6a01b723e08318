import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Screen 3, the player: singer photo, spectrum, play controls, position and length; the song
 * lines and the n/N label are drawn by MainCanvas. An info panel slides in after a few idle seconds.
 */
public final class PlayerScreen implements PopupMenuListener {

    private final PlaylistManager player;
    private final int width;
    private final int height;
    public boolean sliding;          // the info panel is (coming) in
    private int slideX;              // panel offset from its place, 0 = fully in
    private int pressTicks;

    public PlayerScreen(PlaylistManager player) {
        this.player = player;
        width = AppState.screenWidth;
        height = AppState.screenHeight;
        // Starts at width, so the panel stays fully out until startSlide(true).
        slideX = width;
    }

    /** The panel goes out and comes back after the idle time. */
    public final void enter() {
        AppState.useCache = true;
        AppState.cacheSize = System.currentTimeMillis();
    }

    public final void leave() {
        // Leaving closes the menu and releases any control shown as pressed.
        AppState.popupMenu.setOpen(false);
        AppState.playToggled = false;
        AppState.pendingDelete = false;
        AppState.pendingAdvance = false;
    }

    /** Panel in (true) or out (false). */
    public final void startSlide(boolean in) {
        sliding = in;
    }

    /** Every tick, on any screen: moves the panel. */
    public final void update() {
        // Target 0 brings the panel fully in; width takes it fully out.
        int target = sliding ? 0 : width;
        if (slideX != target) {
            // Each step covers a third of the remaining distance, at least 4 px, and never
            // overshoots. For example, with width 240 going in: 240, 160, 107, 72, 48, then
            // smaller steps down to 0.
            int step = Math.max(4, Math.abs(target - slideX) / 3);
            slideX = slideX < target ? Math.min(target, slideX + step) : Math.max(target, slideX - step);
        }
    }

    /** Ticks while screen 3 shows: a pressed control shows for a few frames after it was drawn. */
    public final void tick() {
        if (AppState.playToggled || AppState.pendingDelete || AppState.pendingAdvance) {
            // pressTicks must pass 4, so the pressed look clears on the sixth tick. It clears only
            // while inSearch is set and moves are not locked.
            if (AppState.inSearch && !AppState.moveLocked && pressTicks++ > 4) {
                AppState.playToggled = false;
                AppState.pendingDelete = false;
                AppState.pendingAdvance = false;
            }
        } else {
            // Reset so the next press gets the full count.
            pressTicks = 0;
        }
    }

    public final void drawBackground(Graphics g, boolean transitioning) {
        g.setClip(0, 0, width, height);
        // The photo fills the screen. Without one, the stock background is drawn, and on page 0 a
        // second image is centred at lyricParams[1] + 10.
        if (AppState.pageNumber == 0 && AppState.playerCanvas.getCover() != null) {
            g.drawImage(AppState.playerCanvas.getCover(), 0, 0, 20);
        } else {
            if (Resources.coverA != null) g.drawImage(Resources.coverA, 0, 0, 20);
            else if (Resources.wallpaper != null) g.drawImage(Resources.wallpaper, 0, 0, 20);
            if (AppState.pageNumber == 0 && Resources.coverB != null) {
                g.drawImage(Resources.coverB, width >> 1, Resources.lyricParams[1] + 10, 17);
            }
        }
    }

    public final void drawContent(Graphics g, boolean transitioning) {
        g.setClip(0, 0, width, height);
        Font font = Resources.fonts[Resources.scrollLayout[0]];
        int fh = font.getHeight();
        // Laid out from the bottom up: the bar sits 8 px above scrollLayout[3], the buttons one
        // text row plus 16 px above the bar, and the song lines above the buttons.
        int barY = Resources.scrollLayout[3] - 8;
        int buttonY = barY - fh - 16;
        if (AppState.dirty) AppState.currentTrack.paint(g, 0, buttonY - 14);

        // controls: previous, play/pause, next (shown pressed while their key acts)
        int cx = width >> 1;
        drawButton(g, cx - 50, buttonY, 0, AppState.pendingDelete);
        drawButton(g, cx, buttonY, player.playing ? 2 : 1, AppState.playToggled);
        drawButton(g, cx + 50, buttonY, 3, AppState.pendingAdvance);

        // position and length
        long duration = player.getDuration();
        // While a move is locked and lastActivity is set, that value is shown instead of the
        // player's position.
        long position = AppState.moveLocked && AppState.lastActivity >= 0 ? AppState.lastActivity : player.getPosition();
        // Clamped so the filled bar never runs past its end.
        if (duration > 0 && position > duration) position = duration;
        g.setFont(font);
        g.setColor(Resources.scrollLayout[1]);
        g.drawString(ByteUtil.formatTime(position, 1), 10, barY - 2, 36);
        g.drawString(ByteUtil.formatTime(duration, 1), width - 10, barY - 2, 40);
        int barW = width - 20;
        g.setColor(0x404040);
        g.fillRect(10, barY, barW, 4);
        if (player.isStreaming()) {
            g.setColor(0x808080);
            // The buffer progress is used as a fraction of the bar; for example, 0.5 fills half.
            g.fillRect(10, barY, (int) (barW * player.getBufferProgress()), 4);
        }
        if (duration > 0) {
            g.setColor(Resources.lyricColors[1]);
            // Multiplies before dividing, in long. For example, barW 220 at 90000 of 180000 gives
            // 110 px.
            g.fillRect(10, barY, (int) (barW * position / duration), 4);
        }
        drawPanel(g, font);
    }

    // kind 0 previous, 1 play, 2 pause, 3 next
    private static void drawButton(Graphics g, int x, int y, int kind, boolean pressed) {
        g.setColor(pressed ? Resources.lyricColors[1] : 0xFFFFFF);
        switch (kind) {
            case 0:
                g.fillTriangle(x - 10, y, x, y - 7, x, y + 7);
                g.fillTriangle(x, y, x + 10, y - 7, x + 10, y + 7);
                break;
            case 1:
                g.fillTriangle(x - 6, y - 9, x - 6, y + 9, x + 9, y);
                break;
            case 2:
                g.fillRect(x - 7, y - 8, 5, 17);
                g.fillRect(x + 2, y - 8, 5, 17);
                break;
            default:
                g.fillTriangle(x - 10, y - 7, x - 10, y + 7, x, y);
                g.fillTriangle(x, y - 7, x, y + 7, x + 10, y);
        }
    }

    // the info panel: title, singer, album and quality of the current song
    private void drawPanel(Graphics g, Font font) {
        FileEntry song = player.getCurrentSong();
        // Nothing is drawn while the panel is fully out or there is no current song.
        if (slideX >= width || song == null) return;
        String[] t = LyricsScreen.splitTitle(song, true);
        // Quality is left out without a bitrate. For example, 128 and 44100 give "128 kbps / 44100
        // Hz".
        String quality = song.getBitrate() > 0 ? song.getBitrate() + " kbps" + (song.getSampleRate() > 0 ? " / " + song.getSampleRate() + " Hz" : "") : null;
        String[] lines = {t[0], t[1], song.getAlbum(), quality};
        int fh = font.getHeight();
        // The panel covers the right two thirds of the screen. slideX pushes it right, so at
        // slideX = width it is just off screen.
        int w = width * 2 / 3, x = width - w + slideX, y = Resources.nameLayout[3] + fh + 4, h = fh * 4 + 10;
        g.setColor(0x202020);
        g.fillRect(x, y, w, h);
        g.setColor(Resources.lyricColors[0]);
        g.drawRect(x, y, w - 1, h - 1);
        // The clip keeps long lines inside the panel's 4 px margins.
        g.setClip(x + 4, y, w - 8, h);
        g.setFont(font);
        for (int i = 0; i < lines.length; i++) {
            // A missing album or quality leaves its row empty, so the other rows keep their
            // places.
            if (lines[i] == null) continue;
            g.setColor(i == 0 ? Resources.lyricColors[1] : 0xFFFFFF);
            g.drawString(lines[i], x + 4, y + 5 + i * fh, 20);
        }
        // Restores the full clip for whatever is drawn after the panel.
        g.setClip(0, 0, width, height);
    }

    public final void handleKey(int key) {
        LyricsScreen.menuKey(key, this);
    }

    public final void handleKeyRelease() {
        // Previous and next stop showing pressed on key release only when a move is locked.
        if (!AppState.moveLocked) return;
        AppState.pendingDelete = false;
        AppState.pendingAdvance = false;
    }

    public final void handleCallback(String command, PopupItem item) {
        LyricsScreen.menuCommand(command, item, player);
    }
}
