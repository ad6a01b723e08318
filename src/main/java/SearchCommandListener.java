/*
 * Handles the commands of the search keyword form. The OK command is recognized by being the same
 * object as the browser's own OK command. Its text then becomes both the stored search keyword and
 * the label of the search row. Any command then goes back to the previous screen and raises
 * AppState.orderPending.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/** The keyword form of the portal search: OK keeps the keyword, both commands go back. */
final class SearchCommandListener implements CommandListener {
    private final RingtoneBrowser browser;
    private final Display display;
    private final Displayable previous;

    SearchCommandListener(RingtoneBrowser browser, Display display, Displayable previous) {
        this.browser = browser;
        this.display = display;
        this.previous = previous;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == RingtoneBrowser.getOkCommand(browser)) {
            String text = RingtoneBrowser.getSearchField(browser).getString();
            RingtoneBrowser.setSearchText(browser, text);
            browser.searchItem.setText(text);
        }
        display.setCurrent(previous);
        // Full-screen mode is only restored when the previous screen is a Canvas.
        if (previous instanceof Canvas) ((Canvas) previous).setFullScreenMode(true);
        AppState.orderPending = true;
    }
}
