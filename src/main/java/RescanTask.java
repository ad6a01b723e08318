/**
 * Reloads the host's library, calls resetStack with 1, refreshes the controller, and then sets
 * AppState.taskDone.
 */
final class RescanTask implements Runnable {
    private PlaylistController owner;

    RescanTask(PlaylistController owner) {
        this.owner = owner;
    }

    public final void run() {
        PlaylistController.getHost(this.owner).reloadLibrary();
        PlaylistController.resetStack(this.owner, 1);
        this.owner.refresh();
        AppState.taskDone = true;
    }
}
