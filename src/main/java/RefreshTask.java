import java.util.TimerTask;

final class RefreshTask extends TimerTask {
    private LyricsManager owner;

    RefreshTask(LyricsManager owner) {
        this.owner = owner;
    }

    public final void run() {
        if (LyricsManager.getLoader(this.owner) != null) {
            LyricsManager.getLoader(this.owner).cancel();
        }
    }
}
