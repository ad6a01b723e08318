final class OpenFolderTask implements Runnable {
    private PlaylistController owner;
    private final String folderName;

    OpenFolderTask(PlaylistController owner, String folderName) {
        this.owner = owner;
        this.folderName = folderName;
    }

    public final void run() {
        (new StringBuffer(String.valueOf(AppState.playlistNames[12]))).
                append(this.folderName).append("...")
                .toString();
        PlaylistController.getHost(this.owner)
                .deletePlaylist(this.folderName);
        this.owner.refresh();
        PlaylistController.getListOf(this.owner)
                .select(PlaylistController.getListOf(this.owner)
                        .getSelectedIndex());
        PlaylistController.getHost(this.owner).savePlaylist(null);
        AppState.errorCode = 0;
    }
}
