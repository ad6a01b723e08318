import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/** The rename-playlist form (MainCanvas.showTextEdit): OK renames the playlist when the name was changed. */
final class TextEditListener implements CommandListener {
    private final MainCanvas canvas;
    private final TextField field;
    private final String shownName;
    private final String playlist;

    TextEditListener(MainCanvas canvas, TextField field, String shownName, String playlist) {
        this.canvas = canvas;
        this.field = field;
        this.shownName = shownName;
        this.playlist = playlist;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.OK) {
            // The name is trimmed and passed through adjustPath before the comparison, so an empty
            // or unchanged name leaves the playlist as it is.
            String name = ByteUtil.adjustPath(field.getString().trim(), false);
            if (name.length() > 0 && !name.equals(shownName)) {
                PlaylistManager player = MainCanvas.getMusicPlayer(canvas);
                player.renamePlaylist(playlist, name);
                player.savePlaylist(null);
                MainCanvas.getSearchScreen(canvas).refresh();
            }
        }
        // Every command, OK or not, returns to the canvas.
        EditFormListener.backToCanvas(canvas);
    }
}
