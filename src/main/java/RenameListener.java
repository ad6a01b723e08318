/*
 * Handles the commands of the song details form. An OK command renames the song's file to the text
 * in the name field, but only when a song was given. Every command then returns to the canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/** The song details form (MainCanvas.showDetailsForm): OK renames the file when its name was changed. */
final class RenameListener implements CommandListener {
    private final MainCanvas canvas;
    private final FileEntry song;
    private final TextField nameField;

    RenameListener(MainCanvas canvas, FileEntry song, TextField pathField, TextField nameField) {
        this.canvas = canvas;
        this.song = song;
        this.nameField = nameField;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.OK && song != null) {
            EditFormListener.rename(canvas, song, nameField.getString());
        }
        EditFormListener.backToCanvas(canvas);
    }
}
