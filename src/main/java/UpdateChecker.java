import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;

/**
 * Runs the update check off the UI thread. inputLocked stays true for the whole run and is cleared
 * on every return path.
 */
final class UpdateChecker implements Runnable {

    private final int version;
    private final boolean silent;

    UpdateChecker(int version, boolean silent) {
        this.version = version;
        this.silent = silent;
    }

    public final void run() {
        AppState.inputLocked = true;
        Md5Helper md5Helper = new Md5Helper();
        String profile = AppCore.getProfileString(0);
        String userId = "";
        try {
            // The user id is taken from index 4 up to "&D=". If that marker is missing, userId
            // stays empty.
            userId = profile.substring(4, profile.indexOf("&D="));
        } catch (Exception exception) {
        }
        // The signature covers the same userid, oemid, ver, os and IdUser values sent in the
        // query, so both must change together.
        String sign = md5Helper.hash((new StringBuffer())
                .append("SIGN_SALT_PLACEHOLDER").append(userId).append(
                        AppCore.getDeviceId()).append(version).append(18)
                .append((AppCore.getIdUser() != null) ? AppCore.getIdUser()
                        : "").toString());
        String st4 = "http://update.example/newmkg/update.aspx?";
        String str = (new StringBuffer()).append("netver=22").append(
                "&model=").append(AppCore.model).append("&userid=").append(
                userId).append("&oemid=").append(AppCore.getDeviceId())
                .append("&ver=").append(version).append("&os=").append(18)
                .append((AppCore.getIdUser() != null) ? (new StringBuffer())
                        .append("&IdUser=").append(AppCore.getIdUser())
                        .toString() : "").append("&MD5=").append(sign).append(
                        "&ipaddr=x").append("&ddnew=").append(
                        AppState.hasPreview ? 1 : 0).toString();
        // The whole URL, MD5 value included, is lower-cased before it is sent.
        String url = (new StringBuffer()).append(st4).append(str).toString()
                .toLowerCase();
        AppCore.showMessage((new StringBuffer()).append(
                "\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u041f\u041e:").append(url)
                .toString());
        UpdateXmlParser updateXmlParser = new UpdateXmlParser();
        Toast.show(AppState.historyNames[14]);
        Timer timer = new Timer();
        try {
            // After 30 seconds the timeout task releases the HTTP client, so a blocked read fails
            // into the catch below. A finished request cancels the timer first.
            timer.schedule(new UpdateTimeoutTask(this), 30000L);
            InputStream inputStream;
            if ((inputStream = AppCore.httpClient.open(url, null,
                    AppState.accessPoint)) == null) {
                timer.cancel();
                Toast.show(AppState.historyNames[15]);
                AppState.inputLocked = false;
                return;
            }
            updateXmlParser.parse(inputStream);
            timer.cancel();
            TagInfo updateInfo;
            if ((updateInfo = updateXmlParser.getUpdateInfo()) != null) {
                AppCore.setAlbum(updateInfo.getAlbum());
                AppCore.setYear(updateInfo.getYear());
                AppCore.setComment(updateInfo.getComment());
                // The track field holds errcode val and artist holds the update url. 0 offers the
                // update, and 2 also sets writeLocked and reconnectPending first. 1 shows a fixed
                // message, and any other value shows the desc text.
                switch (updateInfo.getTrack()) {
                case 0:
                    AppState.updateUrl = updateInfo.getArtist();
                    AppState.dialogManager.enqueueFromTable(17);
                    break;
                case 1:
                    Toast.show(AppState.historyNames[16]);
                    break;
                case 2:
                    AppState.writeLocked = true;
                    AppState.reconnectPending = true;
                    AppState.updateUrl = updateInfo.getArtist();
                    AppState.dialogManager.enqueueFromTable(17);
                    break;
                default:
                    Toast.show(updateInfo.getTitle());
                    break;
                }
                // Only a non-silent check records today's date and clears the preview flag.
                // Calendar.MONTH is zero-based, so January is 0.
                if (!silent) {
                    Calendar calendar = Calendar.getInstance(TimeZone
                            .getDefault());
                    SettingsStore.setUpdate1(
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));
                    AppState.hasPreview = false;
                    SettingsStore.clearVersionFlag();
                }
            } else {
                Toast.show(AppState.historyNames[15]);
            }
        } catch (Exception exception1) {
            timer.cancel();
            Toast.show(AppState.historyNames[15]);
            AppState.inputLocked = false;
            return;
        }
        AppState.inputLocked = false;
    }
}
