/*
 * Runs on its own thread once the order command is chosen. If the ContentListener request
 * succeeded, it saves a MusicRecord for the ordered item and queues a DownloadItem into the rings
 * directory. Otherwise it stores a failure message on the listener. At the normal end it clears
 * the page's order response and shows the stored message in an info alert. It then marks order
 * step 2, resets the request state to -2, sets AppState.orderPending, and puts the main screen
 * back in full-screen mode.
 */
import javax.microedition.lcdui.Canvas;

final class DownloadRunnable implements Runnable {
    private OrderCommandListener listener;
    private final ContentListener request;

    DownloadRunnable(OrderCommandListener listener, ContentListener request) {
        this.listener = listener;
        this.request = request;
    }

    public final void run() {
        if (this.request.isSuccess()) {
            OrderCommandListener.setMessage(this.listener, "Заказ успешно был добавлен в список загрузки");
            // The target is defaultRoot + ringsDir + sanitised title + ".mp3", so the title "A/B"
            // gives "...A_B.mp3". A null title goes through StringBuffer.append as the text
            // "null".
            String path = (new StringBuffer(String.valueOf(AppState.defaultRoot))).append(AppState.ringsDir).append(fileName(RingtoneOrderPage.getOrderResponse(this.listener.screen).title)).append(".mp3").toString();

            try {
                // The record id is the URL text between "ID=" and "&packid", so
                // "...?ID=123&packid=4" gives "123". If "&packid" is absent, substring throws, the
                // catch swallows the error, and the download is still queued.
                MusicRecord record = new MusicRecord(RingtoneOrderPage.getOrderResponse(this.listener.screen).url.substring(RingtoneOrderPage.getOrderResponse(this.listener.screen).url.indexOf("ID=") + 3, RingtoneOrderPage.getOrderResponse(this.listener.screen).url.indexOf("&packid")), (new StringBuffer(String.valueOf(RingtoneOrderPage.getOrderResponse(this.listener.screen).packId))).toString(), RingtoneOrderPage.getOrderResponse(this.listener.screen).url, RingtoneOrderPage.getOrderResponse(this.listener.screen).title, path);
                record.saveRecord(record);
                System.out.println((new StringBuffer("id=")).append(RingtoneOrderPage.getOrderResponse(this.listener.screen).url.substring(RingtoneOrderPage.getOrderResponse(this.listener.screen).url.indexOf("ID=") + 3, RingtoneOrderPage.getOrderResponse(this.listener.screen).url.indexOf("&packid"))).toString());
                System.out.println((new StringBuffer("downloadUrl1=")).append(RingtoneOrderPage.getOrderResponse(this.listener.screen).url).toString());
            } catch (Exception e) {
            }

            DownloadItem task = new DownloadItem(RingtoneOrderPage.getOrderResponse(this.listener.screen).url, path, false);
            task.setInfo(RingtoneOrderPage.getOrderResponse(this.listener.screen).title, RingtoneOrderPage.getOrderResponse(this.listener.screen).artist, RingtoneOrderPage.getOrderResponse(this.listener.screen).resultCode, RingtoneOrderPage.getOrderResponse(this.listener.screen).size);
            // When the download form refuses the item, the code sets step and state and returns.
            // The order response is not cleared, no alert is built, and the display is not
            // switched back.
            if (!ByteUtil.addDownload(AppState.downloadForm, task)) {
                RingtoneOrderPage.markOrderStep(this.listener.screen, 2);
                RingtoneOrderPage.resetRequestState(this.listener.screen, -2);
                AppState.orderPending = true;
                return;
            }
        } else {
            OrderCommandListener.setMessage(this.listener, "Заказ не выполнен!");
        }

        // The response is cleared only after every field above has been read from it.
        RingtoneOrderPage.setOrderResponse(this.listener.screen, (OrderResponse)null);
        ScrollText alert = new ScrollText("- Информация -", OrderCommandListener.getMessage(this.listener), "Определять", null, 26);
        RingtoneOrderPage.setAlert(this.listener.screen, alert);
        this.listener.screen.dialogShown = true;
        RingtoneOrderPage.markOrderStep(this.listener.screen, 2);
        RingtoneOrderPage.resetRequestState(this.listener.screen, -2);
        AppState.orderPending = true;
        // The order dialog was on screen, so the main screen is made current again and forced to
        // full-screen.
        KuGouPlayer.display.setCurrent(KuGouPlayer.screen);
        ((Canvas)KuGouPlayer.screen).setFullScreenMode(true);
    }

    /**
     * Both slash kinds become '_' so the title adds no path segments. null is returned unchanged.
     */
    private static String fileName(String title) {
        return title == null ? null : title.replace('/', '_').replace('\\', '_');
    }
}
