/** The update service's small requests: ringtone lists' version and the splash descriptor URL. */
final class ServerApi {

    /** The version of the portal lists the service has now; cur when it can't be had. */
    static int checkVersion(int cur, int rptc, int sp) {
        // The parameters are ints, so no URL encoding is needed. The body is decoded with the
        // platform default charset.
        byte[] body = get(new StringBuffer("http://m.ringportal.example/EntCenter/Player/ListVersion.aspx?ver=")
                .append(cur).append("&rptc=").append(rptc).append("&sp=").append(sp).toString());
        return body == null ? cur : ConfigParser.toInt(new String(body), cur);
    }

    static String build(int width, int height, int version) {
        return new StringBuffer("http://update.example/newmkg/splash.aspx?w=").append(width)
                .append("&h=").append(height).append("&ver=").append(version).toString();
    }

    /** GETs url over the chosen access point; the body, or null on failure. */
    static byte[] get(String url) {
        // A new client is made per call, and any failure gives null.
        HttpClient client = new HttpClient();
        client.request(url, AppState.accessPoint);
        return client.isSuccess() ? client.getData() : null;
    }
}
