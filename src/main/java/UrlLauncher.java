import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

/** Opens a link in the program's WAP browser over the player; the browser's "закрыть" returns to the player. */
final class UrlLauncher {

    static void openUrl(String url) throws ConnectionNotFoundException {
        open(url, KuGouPlayer.instance);
    }

    static void open(String url, MIDlet midlet) throws ConnectionNotFoundException {
        if (url == null || !(url = url.trim()).startsWith("http://") && !url.startsWith("https://"))
            throw new ConnectionNotFoundException(url);
        // The player's screen gives up its graphics before the browser canvas is made and shown.
        KuGouPlayer.screen.releaseGraphics();
        BrowserCanvas screen = new BrowserCanvas(midlet, KuGouPlayer.screen, KuGouPlayer.display);
        screen.browser.navigate(url);
        KuGouPlayer.display.setCurrent(screen);
    }
}
