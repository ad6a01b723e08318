/*
 * Only the two shown commands are handled, and any other command leaves the form on screen. Both
 * return the display to the main canvas in full-screen mode and set AppState.orderPending, so the
 * page refreshes either way. Only the full command first copies the two fields into the page.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/** The order page's form of the song's name and singer: "Полный" keeps the edited names, both commands go back. */
final class NameFormListener implements CommandListener {
    private RingtoneOrderPage page;
    private final Display display;
    private final MainCanvas canvas;

    NameFormListener(RingtoneOrderPage page, Display display, MainCanvas canvas) {
        this.page = page;
        this.display = display;
        this.canvas = canvas;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == RingtoneOrderPage.getFullCommand()) {
            // The trim drops outer spaces, so "  Song " is stored as "Song". Text the user deleted
            // is stored as an empty string.
            this.page.songName = RingtoneOrderPage.getNameField(this.page).getString().trim();
            this.page.artistName = RingtoneOrderPage.getArtistField(this.page).getString().trim();
            this.display.setCurrent(this.canvas);
            ((Canvas)this.canvas).setFullScreenMode(true);
            AppState.orderPending = true;
        } else {
            if (command == RingtoneOrderPage.getBackCommand()) {
                this.display.setCurrent(this.canvas);
                ((Canvas)this.canvas).setFullScreenMode(true);
                AppState.orderPending = true;
            }

        }
    }
}
