/**
 * Calls the host's savePlaylist with a null name, then sets AppState.errorCode back to 0.
 */
final class ClearTask implements Runnable {
    private PlaylistController owner;

    ClearTask(PlaylistController owner) {
        this.owner = owner;
    }

    public final void run() {
        PlaylistController.getHost(this.owner).savePlaylist(null);
        AppState.errorCode = 0;
    }
}
