import java.io.IOException;
import java.io.InputStream;

/** Xjoy order, second step: opens the confirmation ("send message") address. */
final class ConfirmOrderTask extends OrderRequestTask {
    ConfirmOrderTask(RingtoneBrowser browser) {
        super(browser);
    }

    public final void run() {
        OrderReply state = RingtoneBrowser.getOrderReply(browser);
        HttpClient http = new HttpClient();
        // No reply or no URL skips the request and reports the failure text.
        InputStream in = state == null || state.url == null ? null : http.open(state.url, null, AppState.accessPoint);
        // Closed at once. Only whether open returned a stream decides the message.
        http.close();
        finish(browser, in != null ? "Сообщение отправлено" : "Сообщение неотправлено", 2);
    }
}
