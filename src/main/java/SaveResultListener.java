/*
 * Handles the song info form's two commands. Save writes the form's fields to the edited track
 * and, on success, updates the original track and the database; an alert then reports the outcome.
 * Back just returns to the main screen. Both paths resume playback when the controller's
 * resumePlayback flag is set, and both set the same two AppState flags.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class SaveResultListener implements CommandListener, Runnable {
    private PlaylistController owner;
    private Alert alert;
    private final FileEntry editedTrack;
    private final FileEntry originalTrack;

    SaveResultListener(PlaylistController owner, FileEntry editedTrack, FileEntry originalTrack) {
        this.owner = owner;
        this.editedTrack = editedTrack;
        this.originalTrack = originalTrack;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == SongInfoForm.saveCommand) {
            Alert alert;
            // saveTo copies the form into editedTrack and returns whether the write succeeded;
            // originalTrack changes only then.
            if (this.owner.editor.saveTo(this.editedTrack)) {
                // The original drops its ringback and photo key and takes the new title and
                // singer, and then the database is saved.
                this.originalTrack.setRingback(null);
                this.originalTrack.setPhotoKey(null);
                this.originalTrack.editedTitle = this.editedTrack.getTitle();
                this.originalTrack.editedSinger = this.editedTrack.getSinger();
                PlaylistController.getHost(this.owner).saveDatabase();
                alert = new Alert("Информация", "Сохранено!", null, AlertType.INFO);
            } else {
                alert = new Alert("Информация", "Неудача!", null, AlertType.INFO);
            }

            if (this.owner.resumePlayback) {
                PlaylistController.getHost(this.owner).play();
            }

            KuGouPlayer.display.setCurrent(KuGouPlayer.screen);   // the form goes first and the alert after it: MicroEmulator hides the form, and ends its text input, only so
            // The alert is stored before callSerially queues run, because run reads it later on
            // the event thread.
            this.alert = alert;
            KuGouPlayer.display.callSerially(this);
            AppState.orderPending = true;
            AppState.hasAlarm = true;
        } else if (command == SongInfoForm.backCommand) {
            if (this.owner.resumePlayback) {
                PlaylistController.getHost(this.owner).play();
            }

            KuGouPlayer.display.setCurrent(KuGouPlayer.screen);
            KuGouPlayer.screen.setFullScreenMode(true);
            AppState.orderPending = true;
            AppState.hasAlarm = true;
        }

    }

    public final void run() {
        // Shows the alert, then returns to the main screen in full-screen mode once the alert is
        // dismissed.
        KuGouPlayer.display.setCurrent(this.alert, KuGouPlayer.screen);
        KuGouPlayer.screen.setFullScreenMode(true);
    }
}
