/*
 * Shows the about text in a scrolling box and goes back to the calling screen on the right soft
 * key (-7) or OK (-5). enter must run first, since it builds the text and stores the screen to
 * return to; leaving drops the text, so drawing and scrolling do nothing until enter runs again.
 * handleKey scrolls once and records the held key, update repeats the scroll each frame while the
 * key stays down, and handleKeyRelease stops the repeat.
 */
import javax.microedition.lcdui.Graphics;

/** Screen 8: about the program; up/down scroll, the right soft key (or OK) goes back to the screen it came from. */
final class AboutScreen {
    private static final String TEXT = "KuGou Player\nВерсия 2.32\n\n"
            + "Музыка на карте памяти, плейлисты, тексты песен, онлайн рингтоны и музыка, менеджер загрузки.\n\n"
            + "5 - воспроизведение/пауза\n4/6 - предыдущая/следующая песня (удерживать - перемотка)\n"
            + "2/8 - громкость\n7/9 - смена экрана\n** - блокировка клавиатуры\n# - рингтон из песни\n0 - свернуть";
    private int previousScreen;
    private ScrollText text;
    private int heldKey;
    private int heldTicks;

    AboutScreen(PlaylistManager player) {
    }

    public final void enter(int previous) {
        previousScreen = previous;
        text = new ScrollText("О программе", TEXT, null, "Назад", 26);
        AppState.orderPending = true;
    }

    public final void drawBackground(Graphics g) {
        if (Resources.wallpaper != null) g.drawImage(Resources.wallpaper, 0, 0, 20);
    }

    public final void drawContent(Graphics g) {
        if (text != null) {
            text.paint(g, Resources.panelLayout[3], Resources.panelLayout[4], Resources.progressBar.getWidth(), Resources.progressBar.getHeight());
        }
    }

    public final void handleKey(int key) {
        // Leaving sets text to null so the ScrollText can be collected; enter builds a fresh one
        // on the next visit.
        if (key == -7 || key == -5) {
            text = null;
            KuGouPlayer.screen.setScreen(previousScreen);
            return;
        }
        // The tick count restarts so a new press waits the full delay before repeating; keys other
        // than up/down are stored too, but scroll ignores them.
        heldKey = key;
        heldTicks = 0;
        scroll();
    }

    public final void handleKeyRelease() {
        heldKey = 0;
    }

    /** Called every frame: a held up/down key keeps scrolling. */
    public final void update() {
        // Repeat starts once the key has been held for more than AppState.codeB frames and then
        // scrolls on every second frame: with codeB = 10, scrolls fall on ticks 12, 14, 16 and so
        // on.
        if (heldKey != 0 && ++heldTicks > AppState.codeB && (heldTicks & 1) == 0) scroll();
    }

    private void scroll() {
        if (text == null) return;
        // Up is the up arrow (-1) or the 2 key (50); down is the down arrow (-2) or the 8 key
        // (56).
        if (heldKey == -1 || heldKey == 50) {
            text.scrollUp();
        } else if (heldKey == -2 || heldKey == 56) {
            text.scrollDown();
        } else {
            return;
        }
        // orderPending is raised only when the text actually moved.
        AppState.orderPending = true;
    }
}
