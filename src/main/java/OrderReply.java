/** A reply to an order request (see ResponseParser): name = result code, downloadUrl = file to fetch, url = confirmation address. */
final class OrderReply {
    public String url;
    public String downloadUrl;
    /**
     * The result code; OrderRequestTask.ok treats only "000000" as success.
     */
    public String name;
}
