/**
 * Mutable descriptor whose target id builds both a local XML file name and a versioned request
 * URL.
 */
public final class ResourceRequest {
    public String fileNamePrefix;
    public String baseUrl;
    public String targetId = "0";
    public String extra = "";
    public int kind;
    public int subIndex;     // with index, focus, scrollY and pageOffset: where the list stood when it was left
    public int index;
    public int pageOffset;
    public int scrollY;
    public boolean enabled;
    public int focus;
    public String name;

    public final String getFileName() {
        // String.valueOf turns a null prefix into "null"; prefix "list" with the default targetId
        // gives "list0.xml".
        return new StringBuffer(String.valueOf(fileNamePrefix)).append(targetId).append(".xml").toString();
    }

    public final String buildUrl(int version) {
        // No separator is added before "version=", so any "?" or "&" must already end baseUrl.
        return new StringBuffer(String.valueOf(baseUrl)).append("version=").append(version).append("&targetId=")
                .append(targetId).toString();
    }
}
