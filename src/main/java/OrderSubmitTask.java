/** Xjoy order (orderType 2), first step: the order address answers a confirmation address. */
final class OrderSubmitTask extends OrderRequestTask {
    OrderSubmitTask(RingtoneBrowser browser) {
        super(browser);
    }

    public final void run() {
        OrderReply reply = order(RingtoneBrowser.getResolvedUrl(browser));
        // Needs both a success code and a confirmation address. Action 1 lets OK send it.
        if (ok(reply) && reply.url != null) finish(browser, "Для завершения заказа отправить сообщение?", 1);
        else finish(browser, FAILED, 2);
    }
}
