import java.io.ByteArrayInputStream;

/** Fetches the next holiday splash descriptor and keeps it for the next start. */
final class SplashLoader {

    static SplashParams fetch() {
        return new SplashParams(AppState.screenWidth, AppState.screenHeight, 23200);
    }

    static void load(String url) {
        byte[] body = ServerApi.get(url);
        if (body == null) return;
        SplashXmlParser parser = new SplashXmlParser();
        parser.parse(new ByteArrayInputStream(body));
        SplashInfo info = parser.getSplashInfo();
        if (info.code == null) return;
        // Any code but "0", spaces trimmed, clears the descriptor, and the cleared one is still
        // stored in slot 1.
        if (!"0".equals(info.code.trim())) info.clear();
        ImageLoader.store(1, info);
    }
}
