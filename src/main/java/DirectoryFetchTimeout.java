import java.util.TimerTask;

/**
 * Timer task that cancels the directory's loader, if one is set, when it fires.
 */
final class DirectoryFetchTimeout extends TimerTask {
    private LinkDirectory owner;

    DirectoryFetchTimeout(LinkDirectory owner) {
        this.owner = owner;
    }

    public final void run() {
        if (LinkDirectory.getLoader(this.owner) != null) {
            LinkDirectory.getLoader(this.owner).cancel();
        }
    }
}
