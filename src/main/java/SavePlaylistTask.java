final class SavePlaylistTask implements Runnable {
    private PlaylistController owner;
    private final String name;

    SavePlaylistTask(PlaylistController owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    public final void run() {
        (new StringBuffer(String.valueOf(this.name))).append(AppState.
                playlistNames[2]).toString();
        PlaylistController.getHost(this.owner).savePlaylist(this.name);
        AppState.errorCode = 0;
    }
}
