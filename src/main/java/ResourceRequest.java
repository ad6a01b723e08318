public final class ResourceRequest {
    public String fileNamePrefix;
    public String baseUrl;
    public String targetId = "0";
    public String extra = "";
    public int kind;
    public int priority;
    public int index;
    public int timeout;
    public int state;
    public boolean enabled;
    public int retryCount;
    public String name;

    public final String getFileName() {
        return new StringBuffer(String.valueOf(fileNamePrefix)).append(targetId).append(".xml").toString();
    }

    public final String buildUrl(int version) {
        return new StringBuffer(String.valueOf(baseUrl)).append("version=").append(version).append("&targetId=")
                .append(targetId).toString();
    }
}
