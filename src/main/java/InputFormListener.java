import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/** The new-playlist form (MainCanvas.showInputForm): OK creates the playlist, with the song if one was given. */
final class InputFormListener implements CommandListener {
    private final MainCanvas canvas;
    private final TextField field;
    private final FileEntry song;

    InputFormListener(MainCanvas canvas, TextField field, FileEntry song) {
        this.canvas = canvas;
        this.field = field;
        this.song = song;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.OK) {
            // The name is trimmed and adjusted. If it ends up empty, nothing is made, but the
            // canvas still returns.
            String name = ByteUtil.adjustPath(field.getString().trim(), false);
            if (name.length() > 0) {
                // While showHelp is set, the playlist key is the file-path form of the name.
                String key = AppState.showHelp ? ByteUtil.toFilePath(name, true) : name;
                PlaylistManager player = MainCanvas.getMusicPlayer(canvas);
                // The song is added and saved only when the playlist was created. The search
                // screen refreshes either way.
                if (player.createPlaylist(key)) {
                    if (song != null) player.addToPlaylist(song, key);
                    player.savePlaylist(null);
                }
                MainCanvas.getSearchScreen(canvas).refresh();
            }
        }
        // Every command, OK or not, goes back to the canvas.
        EditFormListener.backToCanvas(canvas);
    }
}
