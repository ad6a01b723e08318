/*
 * Opens the page listener's URL through HttpClient over the configured access point. A non-null
 * stream counts as sent and is closed at once. A null stream or an IOException counts as not sent.
 * The result is then shown in an info alert, and the order step, request state and orderPending
 * are set as the other order tasks set them.
 */
import java.io.IOException;
import java.io.InputStream;

final class MessageSendTask implements Runnable {
    private RingtoneOrderPage page;

    MessageSendTask(RingtoneOrderPage page) {
        this.page = page;
    }

    public final void run() {
        HttpClient client = new HttpClient();
        String message = null;

        try {
            InputStream stream;
            if ((stream = client.open(RingtoneOrderPage.getListener(this.page).url, null, AppState.accessPoint)) != null) {
                stream.close();
                message = "Сообщение отправлено";
            } else {
                message = "Сообщение неотправлено";
            }
        } catch (IOException e) {
            e.printStackTrace();
            message = "Сообщение неотправлено";
        }

        ScrollText alert = new ScrollText("- Информация -", message, "Определить", null, 26);
        RingtoneOrderPage.setAlert(this.page, alert);
        this.page.dialogShown = true;
        // The alert starts 20 pixels above the bottom of the view in slide state 1, so it slides
        // in from near the bottom edge.
        RingtoneOrderPage.getAlert(this.page).slideOffset = Resources.view.getHeight() - 20;
        RingtoneOrderPage.getAlert(this.page).slideState = 1;
        RingtoneOrderPage.markOrderStep(this.page, 2);
        RingtoneOrderPage.resetRequestState(this.page, -2);
        AppState.orderPending = true;
    }
}
