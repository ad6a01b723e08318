/**
 * Saves through the host under the name given at construction, then sets AppState.errorCode to 0
 * once that call returns.
 */
final class SavePlaylistTask implements Runnable {
    private PlaylistController owner;
    private final String name;

    SavePlaylistTask(PlaylistController owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    public final void run() {
        PlaylistController.getHost(this.owner).savePlaylist(this.name);
        AppState.errorCode = 0;
    }
}
