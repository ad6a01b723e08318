import java.io.ByteArrayInputStream;

/** Xjoy order of the order page (orderType 2): the order address answers a confirmation ("send message") address. */
final class XjoyOrderTask implements Runnable {
    private final RingtoneOrderPage page;

    XjoyOrderTask(RingtoneOrderPage page) {
        this.page = page;
    }

    public final void run() {
        OrderReply reply = null;
        HttpClient client = new HttpClient();
        client.request(RingtoneOrderPage.getPriceUrl(page), AppState.accessPoint);
        if (client.isSuccess()) {
            // The parser is made once per page and reused on later orders.
            if (RingtoneOrderPage.getCallback(page) == null) RingtoneOrderPage.setCallback(page, new ResponseParser());
            reply = RingtoneOrderPage.getCallback(page).parse(new ByteArrayInputStream(client.getData()));
        }
        RingtoneOrderPage.setListener(page, reply);
        // Success needs the code "000000" and a confirmation address. A failed request or an
        // unparsed reply counts as failure.
        boolean ok = reply != null && "000000".equals(reply.name) && reply.url != null;
        RingtoneOrderPage.setAlert(page, ok
                ? new ScrollText("- Информация -", "Для завершения заказа отправить сообщение?", "Порядок", "Назад", 26)
                : new ScrollText("- Информация -", "Заказ не выполнен!", "Определять", null, 26));
        page.dialogShown = true;
        // Step 1 follows success, and step 2 follows failure.
        RingtoneOrderPage.markOrderStep(page, ok ? 1 : 2);
        RingtoneOrderPage.resetRequestState(page, -2);
        AppState.orderPending = true;
    }
}
