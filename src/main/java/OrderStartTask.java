/**
 * Completes an order from the page's current OrderResponse. When status and resultCode are both
 * "0", the item is queued straight to the given path and a MusicRecord is saved. Otherwise a
 * ContentListener is set up with the response's width and height. That listener is handed to the
 * page's content box when fullscreen is 1, or else checked for success and, on success, recorded
 * and queued into the rings directory. Unless the content box takes over or the queue refuses the
 * item, the task clears the response, shows an info alert, and sets order step 2, request state -2
 * and orderPending.
 */
final class OrderStartTask implements Runnable {
    private RingtoneOrderPage page;
    private final String path;

    OrderStartTask(RingtoneOrderPage page, String path) {
        this.page = page;
        this.path = path;
    }

    public final void run() {
        String message;
        // This branch runs if status is null, status is not "0", or resultCode is not "0". For
        // example, status "0" with resultCode "1" still takes it.
        if ((RingtoneOrderPage.getOrderResponse(this.page).status == null || !RingtoneOrderPage.getOrderResponse(this.page).status.equals("0")) || !RingtoneOrderPage.getOrderResponse(this.page).resultCode.equals("0")) {
            ContentListener request = new ContentListener();
            request.setup(RingtoneOrderPage.getOrderResponse(this.page).width, RingtoneOrderPage.getOrderResponse(this.page).height);
            System.out.println((new StringBuffer("fullscreen_")).append(RingtoneOrderPage.getOrderResponse(this.page).fullscreen).toString());
            System.out.println((new StringBuffer(String.valueOf(RingtoneOrderPage.getOrderResponse(this.page).width))).append("|").append(RingtoneOrderPage.getOrderResponse(this.page).height).toString());
            // With fullscreen 1 the run ends here, leaving the order response set and showing no
            // alert. Any later steps are left to the content box.
            if (RingtoneOrderPage.getOrderResponse(this.page).fullscreen == 1) {
                System.out.println((new StringBuffer(String.valueOf(RingtoneOrderPage.getOrderResponse(this.page).width))).append("|").append(RingtoneOrderPage.getOrderResponse(this.page).height).toString());
                this.page.showContentBox(request);
                return;
            }

            // When no content box is shown, the request is checked straight after setup.
            if (request.isSuccess()) {
                try {
                    // The record is saved with the constructor's path, while the download below
                    // goes to a path built from the title. Any exception here is swallowed so
                    // queueing still happens.
                    MusicRecord record = new MusicRecord(RingtoneOrderPage.getOrderResponse(this.page).url.substring(RingtoneOrderPage.getOrderResponse(this.page).url.indexOf("ID=") + 3, RingtoneOrderPage.getOrderResponse(this.page).url.indexOf("&packid")), (new StringBuffer(String.valueOf(RingtoneOrderPage.getOrderResponse(this.page).packId))).toString(), RingtoneOrderPage.getOrderResponse(this.page).url, RingtoneOrderPage.getOrderResponse(this.page).title, this.path);
                    record.saveRecord(record);
                    System.out.println((new StringBuffer("id=")).append(RingtoneOrderPage.getOrderResponse(this.page).url.substring(RingtoneOrderPage.getOrderResponse(this.page).url.indexOf("ID=") + 3, RingtoneOrderPage.getOrderResponse(this.page).url.indexOf("&packid"))).toString());
                    System.out.println((new StringBuffer("downloadUrl1=")).append(RingtoneOrderPage.getOrderResponse(this.page).url).toString());
                } catch (Exception e) {
                }

                message = "Заказ успешно был добавлен в список загрузки";
                // The download target is defaultRoot + ringsDir + sanitised title + ".mp3", e.g.
                // "A\B" gives "...A_B.mp3".
                String savePath = (new StringBuffer(String.valueOf(AppState.defaultRoot))).append(AppState.ringsDir).append(fileName(RingtoneOrderPage.getOrderResponse(this.page).title)).append(".mp3").toString();
                System.out.println((new StringBuffer("path_")).append(savePath).toString());
                DownloadItem task = new DownloadItem(RingtoneOrderPage.getOrderResponse(this.page).url, savePath, false);
                task.setInfo(RingtoneOrderPage.getOrderResponse(this.page).title, RingtoneOrderPage.getOrderResponse(this.page).artist, RingtoneOrderPage.getOrderResponse(this.page).resultCode, RingtoneOrderPage.getOrderResponse(this.page).size);
                // If the queue refuses the item, the task sets state and returns without an alert,
                // and the order response stays set.
                if (!ByteUtil.addDownload(AppState.downloadForm, task)) {
                    RingtoneOrderPage.markOrderStep(this.page, 2);
                    RingtoneOrderPage.resetRequestState(this.page, -2);
                    AppState.orderPending = true;
                    return;
                }
            } else {
                message = "Заказ не выполнен!";
            }
        } else {
            message = "Заказ успешно был добавлен в список загрузки";
            // On this path the download uses the path passed to the constructor, not one built
            // from the title.
            DownloadItem task = new DownloadItem(RingtoneOrderPage.getOrderResponse(this.page).url, this.path, false);
            task.setInfo(RingtoneOrderPage.getOrderResponse(this.page).title, RingtoneOrderPage.getOrderResponse(this.page).artist, RingtoneOrderPage.getOrderResponse(this.page).resultCode, RingtoneOrderPage.getOrderResponse(this.page).size);
            if (!ByteUtil.addDownload(AppState.downloadForm, task)) {
                RingtoneOrderPage.markOrderStep(this.page, 2);
                RingtoneOrderPage.resetRequestState(this.page, -2);
                AppState.orderPending = true;
                return;
            }

            System.out.println((new StringBuffer("id=")).append(RingtoneOrderPage.getOrderResponse(this.page).url.substring(RingtoneOrderPage.getOrderResponse(this.page).url.indexOf("ID=") + 3, RingtoneOrderPage.getOrderResponse(this.page).url.indexOf("&packid"))).toString());
            System.out.println((new StringBuffer("downloadUrl1=")).append(RingtoneOrderPage.getOrderResponse(this.page).url).toString());

            try {
                // The record is written only after the download was accepted. A failure while
                // building it, such as a URL without "&packid", is swallowed.
                MusicRecord record = new MusicRecord(RingtoneOrderPage.getOrderResponse(this.page).url.substring(RingtoneOrderPage.getOrderResponse(this.page).url.indexOf("ID=") + 3, RingtoneOrderPage.getOrderResponse(this.page).url.indexOf("&packid")), (new StringBuffer(String.valueOf(RingtoneOrderPage.getOrderResponse(this.page).packId))).toString(), RingtoneOrderPage.getOrderResponse(this.page).url, RingtoneOrderPage.getOrderResponse(this.page).title, this.path);
                record.saveRecord(record);
            } catch (Exception e) {
            }
        }

        // The response is cleared after its last use, before the alert is shown.
        RingtoneOrderPage.setOrderResponse(this.page, (OrderResponse)null);
        ScrollText alert = new ScrollText("- Информация -", message, "Определять", null, 26);
        RingtoneOrderPage.setAlert(this.page, alert);
        this.page.dialogShown = true;
        RingtoneOrderPage.markOrderStep(this.page, 2);
        RingtoneOrderPage.resetRequestState(this.page, -2);
        AppState.orderPending = true;
    }

    /**
     * Replaces both slash kinds with '_', so "a/b\c" becomes "a_b_c". null is returned unchanged.
     */
    private static String fileName(String title) {
        return title == null ? null : title.replace('/', '_').replace('\\', '_');
    }
}
