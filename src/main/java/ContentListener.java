/**
 * Sends the SMS of a paid order (setup: number, text). This phone has no wireless messaging API
 * (JSR-120), so no message can go out: isSuccess() reports the order as not paid.
 */
public final class ContentListener {
    private String number;
    private String text;

    public final void setup(String number, String text) {
        this.number = number;
        this.text = text;
    }

    public final boolean isSuccess() {
        System.out.println("SMS " + number + ": " + text + " - not sent, no messaging on this phone");
        return false;
    }
}
