/*
 * Requests the page's price URL and parses the body into the page listener with a ResponseParser
 * that is created once and reused. A parsed result named "000000" counts as success: the item is
 * queued from the parsed downloadUrl into the rings directory and a MusicRecord is saved. Any
 * other result, an unsuccessful request or an IOException produces the failure message. The task
 * ends with an info alert and order step 2, request state -2 and orderPending. The exception is a
 * refused download, which sets the same state and returns without an alert.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

final class OrderLoadTask implements Runnable {
    private RingtoneOrderPage page;

    OrderLoadTask(RingtoneOrderPage page) {
        this.page = page;
    }

    public final void run() {
        HttpClient client = new HttpClient();
        String message = null;

        try {
            client.request(RingtoneOrderPage.getPriceUrl(this.page), AppState.accessPoint);
            if (client.isSuccess()) {
                // The parser is created lazily and kept on the page, so later runs reuse it.
                if (RingtoneOrderPage.getCallback(this.page) == null) {
                    RingtoneOrderPage.setCallback(this.page, new ResponseParser());
                }

                byte[] data = client.getData();
                InputStream stream = new ByteArrayInputStream(data);
                RingtoneOrderPage.setListener(this.page, RingtoneOrderPage.getCallback(this.page).parse(stream));
                stream.close();
                // A null parse result fails just as any code other than "000000" does.
                if (RingtoneOrderPage.getListener(this.page) == null || !RingtoneOrderPage.getListener(this.page).name.equals("000000")) {
                    message = "Заказ не выполнен!";
                } else {
                    message = "Заказ успешно был добавлен в список загрузки";
                    // The file name comes from the order response's title, while the URL to fetch
                    // comes from the parsed listener. For example, title "X/Y" saves to
                    // "...X_Y.mp3".
                    String path = (new StringBuffer(String.valueOf(AppState.defaultRoot))).append(AppState.ringsDir).append(fileName(RingtoneOrderPage.getOrderResponse(this.page).title)).append(".mp3").toString();
                    DownloadItem task = new DownloadItem(RingtoneOrderPage.getListener(this.page).downloadUrl, path, false);
                    task.setInfo(RingtoneOrderPage.getOrderResponse(this.page).title, RingtoneOrderPage.getOrderResponse(this.page).artist, RingtoneOrderPage.getOrderResponse(this.page).resultCode, RingtoneOrderPage.getOrderResponse(this.page).size);
                    // A refused download ends the task here, with no alert, and leaves the client
                    // open and the listener set.
                    if (!ByteUtil.addDownload(AppState.downloadForm, task)) {
                        RingtoneOrderPage.markOrderStep(this.page, 2);
                        RingtoneOrderPage.resetRequestState(this.page, -2);
                        AppState.orderPending = true;
                        return;
                    }

                    // The record is saved only after the download was accepted. Its id is the text
                    // between "ID=" and "&packid" in the response URL, e.g. "ID=55&packid=2" gives
                    // "55".
                    MusicRecord record = new MusicRecord(RingtoneOrderPage.getOrderResponse(this.page).url.substring(RingtoneOrderPage.getOrderResponse(this.page).url.indexOf("ID=") + 3, RingtoneOrderPage.getOrderResponse(this.page).url.indexOf("&packid")), (new StringBuffer(String.valueOf(RingtoneOrderPage.getOrderResponse(this.page).packId))).toString(), RingtoneOrderPage.getOrderResponse(this.page).url, RingtoneOrderPage.getOrderResponse(this.page).title, path);
                    record.saveRecord(record);
                    System.out.println((new StringBuffer("id=")).append(RingtoneOrderPage.getOrderResponse(this.page).url.substring(RingtoneOrderPage.getOrderResponse(this.page).url.indexOf("ID=") + 3, RingtoneOrderPage.getOrderResponse(this.page).url.indexOf("&packid"))).toString());
                    System.out.println((new StringBuffer("downloadUrl1=")).append(RingtoneOrderPage.getOrderResponse(this.page).url).toString());
                }

                // Closing the client and clearing the listener happen only on this branch, once a
                // response was parsed.
                client.close();
                RingtoneOrderPage.setListener(this.page, null);
            } else {
                message = "Заказ не выполнен!";
            }
        } catch (IOException e) {
            e.printStackTrace();
            message = "Заказ не выполнен!";
        }

        ScrollText alert = new ScrollText("- Информация -", message, "Определять", null, 26);
        RingtoneOrderPage.setAlert(this.page, alert);
        this.page.dialogShown = true;
        RingtoneOrderPage.markOrderStep(this.page, 2);
        RingtoneOrderPage.resetRequestState(this.page, -2);
        AppState.orderPending = true;
    }

    /**
     * Replaces '/' and '\' with '_' so the title works as a single file name. null passes through.
     */
    private static String fileName(String title) {
        return title == null ? null : title.replace('/', '_').replace('\\', '_');
    }
}
