import java.io.ByteArrayInputStream;

/** Orders a ringback tone (mode 1) at the detail's order address; base of the portal's order steps. */
class OrderRequestTask implements Runnable {
    static final String FAILED = "Заказ не выполнен!";
    final RingtoneBrowser browser;

    OrderRequestTask(RingtoneBrowser browser) {
        this.browser = browser;
    }

    public void run() {
        // Action 2 shows a plain information dialog with a single button.
        finish(browser, ok(order(RingtoneBrowser.getLastUrl(browser))) ? "Заказ успешно выполнен" : FAILED, 2);
    }

    /** GETs an order address and reads its reply (kept as the browser's order reply); null on failure. */
    final OrderReply order(String url) {
        OrderReply reply = null;
        HttpClient http = new HttpClient();
        http.request(url, AppState.accessPoint);
        if (http.isSuccess()) {
            // The parser is made once per browser and reused for its later orders.
            if (RingtoneBrowser.getReplyParser(browser) == null) RingtoneBrowser.setReplyParser(browser, new ResponseParser());
            reply = RingtoneBrowser.getReplyParser(browser).parse(new ByteArrayInputStream(http.getData()));
        }
        // Stored even when null, so a failed request clears any earlier order reply.
        RingtoneBrowser.setOrderReply(browser, reply);
        return reply;
    }

    static boolean ok(OrderReply reply) {
        // Only result code "000000" succeeds; a null reply from a failed request or an unparsable
        // body counts as failure.
        return reply != null && "000000".equals(reply.name);
    }

    /** Queues the item's file (address from the order reply when given) and tells the result. */
    final void download(OrderResponse response, String fileUrl) {
        // An address from the order reply replaces the item's own and drops its encrypted address,
        // so only the new one is left.
        if (fileUrl != null) {
            response.downloadUrl = fileUrl;
            response.encryptedUrl = null;
        }
        finish(browser, RingtoneBrowser.performOrder(browser, response)
                ? "Музыка \"" + response.title + "\"Добавление в список загрузки" : FAILED, 2);
    }

    /** Shows the result dialog (action 1: a confirmation that OK sends) and ends the busy state. */
    static void finish(RingtoneBrowser browser, String message, int action) {
        RingtoneBrowser.setDialog(browser, action == 1
                ? new ScrollText("- Информация -", message, "Порядок", "Назад", 26)
                : new ScrollText("- Информация -", message, "Определять", null, 26));
        RingtoneBrowser.openDialog(browser, true);
        RingtoneBrowser.setDialogAction(browser, action);
        RingtoneBrowser.resetItemLoadState(browser, -2);
        AppState.orderPending = true;
    }
}
