/**
 * Scans AppState.currentPath through the host when a path is set, after copying the song and
 * ringtone counts into their before fields. If the folder browser's title equals
 * AppState.playlistNames[3], it resets the lyric engine and player canvas, leaves only the canvas
 * active, and scans with 0; otherwise it scans with 1. It then resets the stack and refreshes.
 * taskDone is set even when no path is set.
 */
final class ScanFolderTask implements Runnable {
    private PlaylistController owner;

    ScanFolderTask(PlaylistController owner) {
        this.owner = owner;
    }

    public final void run() {
        if (AppState.currentPath != null) {
            AppState.songCountBefore = AppState.songCount;
            AppState.ringtoneCountBefore = AppState.ringtoneCount;
            if (PlaylistController.getFolderBrowser(this.owner)
                    .getTitle().equals(AppState.playlistNames[3])) {
                AppState.lyricEngine.reset();
                AppState.playerCanvas.reset();
                AppState.lyricEngine.setActive(false);
                AppState.playerCanvas.setActive(true);
                PlaylistController.getHost(this.owner).scanFolder(AppState.currentPath, 0);
            } else {
                PlaylistController.getHost(this.owner).scanFolder(AppState.currentPath, 1);
            }

            PlaylistController.resetStack(this.owner, 1);
            this.owner.refresh();
        }

        AppState.taskDone = true;
    }
}
