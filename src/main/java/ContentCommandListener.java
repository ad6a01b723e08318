/*
 * Handles the commands of the ring portal's SMS text box: OK starts the order on a new thread,
 * while Cancel returns to the canvas at once. The thread sends the SMS through ContentListener,
 * performs the order only if sending succeeded, shows the outcome through OrderRequestTask.finish
 * and then puts the full-screen canvas back.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/** The portal's SMS text box: "Порядок" sends the order SMS and queues the file, "Отменить" goes back. */
final class ContentCommandListener implements CommandListener, Runnable {
    private final RingtoneBrowser browser;
    private final ContentListener sms;

    ContentCommandListener(RingtoneBrowser browser, ContentListener sms) {
        this.browser = browser;
        this.sms = sms;
    }

    public final void commandAction(Command command, Displayable displayable) {
        // The order runs on its own thread so that commandAction does not wait on sending and
        // ordering; commands are matched by identity against the browser's command objects.
        if (command == RingtoneBrowser.getOkCommand(browser)) new Thread(this).start();
        else if (command == RingtoneBrowser.getCancelCommand(browser)) back();
    }

    public final void run() {
        OrderResponse response = RingtoneBrowser.getSelectedResponse(browser);
        // The && means performOrder is called only after the SMS reports success; otherwise the
        // FAILED text is shown.
        boolean done = sms.isSuccess() && RingtoneBrowser.performOrder(browser, response);
        OrderRequestTask.finish(browser, done ? "Музыка \"" + response.title + "\"Добавление в список загрузки"
                : OrderRequestTask.FAILED, 2);
        back();
    }

    private void back() {
        KuGouPlayer.display.setCurrent(KuGouPlayer.screen);
        ((Canvas) KuGouPlayer.screen).setFullScreenMode(true);
        AppState.orderPending = true;
    }
}
