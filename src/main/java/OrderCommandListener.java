import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Answers the order dialog. Cancel clears the page's order response, resets the page and returns
 * to the main screen in full-screen mode. Order starts a DownloadRunnable on a new thread, so the
 * record and queue work runs off the command callback.
 */
final class OrderCommandListener implements CommandListener {
    /**
     * Package-visible because DownloadRunnable reads the page through it.
     */
    final RingtoneOrderPage screen;
    private String message;
    private final ContentListener request;

    OrderCommandListener(RingtoneOrderPage screen, ContentListener request) {
        this.screen = screen;
        this.request = request;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == RingtoneOrderPage.getCancelCommand()) {
            RingtoneOrderPage.setOrderResponse(this.screen, (OrderResponse)null);
            this.screen.reset();
            KuGouPlayer.display.setCurrent(KuGouPlayer.screen);
            ((Canvas)KuGouPlayer.screen).setFullScreenMode(true);
        } else {
            if (command == RingtoneOrderPage.getOrderCommand()) {
                (new Thread(new DownloadRunnable(this, this.request))).start();
            }

        }
    }

    /**
     * These static accessors are how DownloadRunnable sets the text it later shows in its alert.
     */
    static void setMessage(OrderCommandListener listener, String message) {
        listener.message = message;
    }

    static String getMessage(OrderCommandListener listener) {
        return listener.message;
    }
}
