import java.util.TimerTask;

final class UpdateTimeoutTask extends TimerTask {

    UpdateTimeoutTask(UpdateChecker updateChecker) {
    }

    /**
     * Releases the shared HTTP client so a check still running after the timeout stops waiting.
     */
    public final void run() {
        if (AppCore.httpClient != null)
            AppCore.httpClient.release();
    }
}
