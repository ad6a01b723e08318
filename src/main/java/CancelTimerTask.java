/*
 * When fired, cancels the order page's loader if the page still has one, then sets the page state
 * to -3.
 */
import java.util.TimerTask;

final class CancelTimerTask extends TimerTask {
    private RingtoneOrderPage page;

    CancelTimerTask(RingtoneOrderPage page) {
        this.page = page;
    }

    public final void run() {
        if (RingtoneOrderPage.getLoader(this.page) != null) {
            RingtoneOrderPage.getLoader(this.page).cancel();
            RingtoneOrderPage.setPageState(this.page, -3);
        }
    }
}
