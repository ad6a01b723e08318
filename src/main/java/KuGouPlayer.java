import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: creates the main canvas once, releases and restores it when paused and resumed. */
public final class KuGouPlayer extends MIDlet {
    static KuGouPlayer instance;
    static Display display;
    static MainCanvas screen;
    static boolean paused;
    static boolean loaded;

    protected final void startApp() {
        // startApp runs again on every resume, and screen is null only the first time.
        if (screen == null) {
            instance = this;
            display = Display.getDisplay(this);
            String gateway = getAppProperty("KuGou-Gateway");
            // A blank property is ignored and keeps the current gateway.
            if (gateway != null && gateway.trim().length() > 0) {
                AppState.gateway = gateway.trim();
            }
            // the library is kept on the card only where JSR-75 FileConnection is there
            try {
                Class.forName("javax.microedition.io.file.FileConnection");
                AppState.hasFileApi = true;
            } catch (ClassNotFoundException e) {
                AppState.hasFileApi = false;
            }
            screen = new MainCanvas();
            display.setCurrent(screen);
            // the MIDlet is up: the splash may go on with loading, and state is saved on exit
            AppState.started = true;
        } else {
            Displayable shown = display.getCurrent();
            // A BrowserCanvas on show is resumed and left current instead of the main canvas.
            if (shown instanceof BrowserCanvas) {
                ((BrowserCanvas) shown).resume();
                return;
            }
            display.setCurrent(screen);
            // Graphics and playback come back only while paused is true.
            if (paused) {
                screen.restoreGraphics();
                screen.resumePlayback();
            }
        }
    }

    protected final void pauseApp() {
        if (screen != null && !paused) {
            screen.pausePlayback();
            screen.releaseGraphics();
        }
    }

    protected final void destroyApp(boolean unconditional) {
        if (screen != null) {
            screen.stop();
        }
    }

    /** Ends the MIDlet; MainCanvas.run calls it after saving. */
    final void exit() {
        // notifyDestroyed does not call destroyApp, so destroyApp is called first to stop the
        // canvas.
        destroyApp(true);
        notifyDestroyed();
    }
}
