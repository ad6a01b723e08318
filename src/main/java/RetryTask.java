import java.util.TimerTask;

/** Time-out of one background image download: drops the loader's connection. */
final class RetryTask extends TimerTask {

    private final UpdateTask task;

    RetryTask(UpdateTask task) {
        this.task = task;
    }

    public final void run() {
        BgImageLoader.getHttpClient(task.owner).cancel();
    }
}
