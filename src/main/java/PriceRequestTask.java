/*
 * The page's current worker thread is captured at the start. If the page replaces it before or
 * after the blocking request, this run exits without touching page state. A successful body is
 * parsed by the page's order parser, and a null result sets page state -3. If a stored MusicRecord
 * matches the item's id and pack id, the stored download is queued again and the page is reset.
 * Otherwise the response goes to handleOrderResponse, followed by page state -2 and orderPending.
 */
import java.io.ByteArrayInputStream;

/** The order page's price request: reads the item's OrderResponse and shows its order dialog, or queues a file ordered before. */
final class PriceRequestTask implements Runnable {
    private RingtoneOrderPage page;
    private final String url;

    PriceRequestTask(RingtoneOrderPage page, String url) {
        this.page = page;
        this.url = url;
    }

    public final void run() {
        // This snapshot is compared against the page's worker field to detect a newer request.
        Thread worker = RingtoneOrderPage.getWorker(this.page);

        try {
            if (RingtoneOrderPage.getWorker(this.page) != worker) {
                return;
            }

            RingtoneOrderPage.getLoader(this.page).request(this.url, AppState.accessPoint);
            // The request has returned, so the timeout timer is cancelled before the result is
            // checked.
            RingtoneOrderPage.getTimeoutTimer(this.page).cancel();
            if (RingtoneOrderPage.getWorker(this.page) != worker) {
                return;
            }

            if (RingtoneOrderPage.getLoader(this.page).isSuccess()) {
                ByteArrayInputStream stream = new ByteArrayInputStream(RingtoneOrderPage.getLoader(this.page).getData());
                // The loader is closed once its data has been wrapped in a stream, so parsing no
                // longer needs it.
                RingtoneOrderPage.getLoader(this.page).close();
                RingtoneOrderPage.getOrderParser(this.page).parse(stream);
                RingtoneOrderPage.setOrderResponse(this.page, RingtoneOrderPage.getOrderParser(this.page).getResponse());
                stream.close();
                // A body that parses to no response sets state -3 and returns without setting
                // orderPending.
                if (RingtoneOrderPage.getOrderResponse(this.page) == null) {
                    RingtoneOrderPage.setPageState(this.page, -3);
                    return;
                }

                try {
                    MusicRecord record;
                    // a stored record for this item: queue its saved download again
                    if ((record = new MusicRecord()).matchesRecord(RingtoneOrderPage.getOrderResponse(this.page).url.substring(RingtoneOrderPage.getOrderResponse(this.page).url.indexOf("ID=") + 3, RingtoneOrderPage.getOrderResponse(this.page).url.indexOf("&pack")), (new StringBuffer(String.valueOf(RingtoneOrderPage.getOrderResponse(this.page).packId))).toString())) {
                        System.out.println("Ссылка для скачивания");
                        RingtoneOrderPage.setPageState(this.page, -2);
                        AppState.orderPending = true;
                        // The matched record is reached through record.next. Its third value is
                        // used as the URL, its fifth as the save path, and its fourth as the title
                        // in the message. The true flag marks this DownloadItem differently from
                        // fresh orders.
                        MusicRecord saved = record.next;
                        String savePath = saved.fifthValue;
                        System.out.println((new StringBuffer("save_")).append(savePath).toString());
                        DownloadItem task = new DownloadItem(saved.thirdValue, savePath, true);
                        // The info dialog is queued and the response cleared only if the download
                        // form accepts the item, but the page is reset either way.
                        if (ByteUtil.addDownload(AppState.downloadForm, task)) {
                            RingtoneOrderPage.setOrderResponse(this.page, (OrderResponse)null);
                            AppState.dialogManager.enqueue(new ScrollText("Информация", (new StringBuffer("\"")).append(saved.fourthValue).append("\"").append("Добавлено в список загрузки (при потери связи,программа будет бесплатно подключатся) ").toString(), "Определять", null, 26));
                        }

                        this.page.reset();
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                RingtoneOrderPage.handleOrderResponse(this.page, RingtoneOrderPage.getOrderResponse(this.page));
            } else {
                // An unsuccessful request clears the loading flag and still ends with state -2 and
                // orderPending.
                this.page.loading = false;
            }

            RingtoneOrderPage.setPageState(this.page, -2);
            AppState.orderPending = true;
        } catch (Exception e) {
            e.printStackTrace();
            // The timer may be null here, so it is cancelled only if present.
            if (RingtoneOrderPage.getTimeoutTimer(this.page) != null) {
                RingtoneOrderPage.getTimeoutTimer(this.page).cancel();
            }

        }
    }
}
