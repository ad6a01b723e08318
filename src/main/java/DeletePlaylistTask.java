/**
 * Deletes the named playlist through the host and refreshes the controller. It then selects the
 * list's current selected index again, so the selection is applied once more after the refresh.
 * Finally it calls savePlaylist with null and sets AppState.errorCode to 0.
 */
final class DeletePlaylistTask implements Runnable {
    private PlaylistController owner;
    private final String playlistName;

    DeletePlaylistTask(PlaylistController owner, String playlistName) {
        this.owner = owner;
        this.playlistName = playlistName;
    }

    public final void run() {
        PlaylistController.getHost(this.owner)
                .deletePlaylist(this.playlistName);
        this.owner.refresh();
        PlaylistController.getListOf(this.owner)
                .select(PlaylistController.getListOf(this.owner)
                        .getSelectedIndex());
        PlaylistController.getHost(this.owner).savePlaylist(null);
        AppState.errorCode = 0;
    }
}
