/*
 * Handles the rename form: OK applies the typed name to the song's file, and either command then
 * returns to the full-screen canvas. rename trims and adjusts the name, removes a repeated
 * extension and renames the file through FileUtil. Only if that succeeds does it update the
 * FileEntry's path and name, save the playlists and refresh the search screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/** The rename-song form (MainCanvas.showRenameForm): OK renames the song's file on the card. */
final class EditFormListener implements CommandListener {
    private final MainCanvas canvas;
    private final TextField field;
    private final FileEntry song;

    EditFormListener(MainCanvas canvas, TextField field, FileEntry song) {
        this.canvas = canvas;
        this.field = field;
        this.song = song;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.OK) {
            rename(canvas, song, field.getString());
        }
        backToCanvas(canvas);
    }

    /** Renames the song's file to newName (same folder and extension) and keeps the library and the playlists in step. */
    static void rename(MainCanvas canvas, FileEntry song, String newName) {
        String ext = song.getExtension();
        String name = ByteUtil.adjustPath(newName.trim(), false);
        // A user who typed the extension too, such as "song.mp3" for an mp3 file, has it removed,
        // so the file is not renamed to "song.mp3.mp3".
        if (ext != null && ext.length() > 0 && name.endsWith("." + ext)) {
            name = name.substring(0, name.length() - ext.length() - 1);
        }
        // An empty name or the current name changes nothing and touches no file.
        if (name.length() == 0 || name.equals(song.getName())) return;
        if (FileUtil.renameFile(song.getPath(), name, ext)) {
            // The entry is updated before saveAll, so the saved playlists and library hold the new
            // path.
            song.setPath(ByteUtil.getParentPath(song.getPath()) + name + "." + ext);
            song.setName(name);
            MainCanvas.getMusicPlayer(canvas).saveAll();
            MainCanvas.getSearchScreen(canvas).refresh();
        }
    }

    static void backToCanvas(MainCanvas canvas) {
        KuGouPlayer.display.setCurrent(canvas);
        canvas.setFullScreenMode(true);
        AppState.orderPending = true;
        AppState.hasAlarm = true;
    }
}
