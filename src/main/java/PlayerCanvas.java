import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * The singer's photo behind the screens (AppState.playerCanvas): taken from KuGou/singerres/ or
 * fetched from the photo service and kept there.
 */
public final class PlayerCanvas implements Runnable {

    private final HttpClient loader = new HttpClient();
    private Thread worker;
    private FileEntry song;
    private PlaylistManager player;
    private Image photo;

    /** Drops the photo (memory, another song, photo display off); true also forgets the song. */
    public final void setActive(boolean forget) {
        // Clearing worker makes a running fetch see itself as stale, so it drops its result.
        worker = null;
        loader.cancel();
        if (photo != null) AppState.hasAlarm = true;
        photo = null;
        if (forget) song = null;
    }

    public final void reset() {
        setActive(true);
    }

    public final boolean isReady() {
        return photo != null;
    }

    public final Image getCover() {
        // Only the first page gets the photo; on other pages callers get null.
        return AppState.pageNumber == 0 ? photo : null;
    }



    /** Shows the song's photo from the card; true when there is one. */
    public final boolean prepare(FileEntry entry) {
        // Any running fetch is dropped before the song changes.
        setActive(true);
        song = entry;
        if (entry == null) return false;
        String path = photoPath(entry);
        // A missing or unreadable file gives null and leaves no photo.
        InputStream in = FileUtil.openInput(path, null);
        if (in == null) return false;
        try {
            photo = Image.createImage(in);
            AppState.hasAlarm = true;
        } catch (Throwable e) {
            photo = null;
        } finally {
            LyricsScreen.close(in);
        }
        return photo != null;
    }




    /** Fetches the song's photo from the photo service (with "Музыка и фото" on, or when forced) and keeps it. */
    public final void load(PlaylistManager player, FileEntry entry, boolean force) {
        // Nothing starts without a song or while writes are locked. The photo setting or force is
        // also needed.
        if (entry == null || !(force || AppState.wantsUpdate) || AppState.writeLocked) return;
        // An empty singer has no photo to look up.
        if (singer(entry).length() == 0) return;
        this.player = player;
        song = entry;
        // Cleared so an earlier "no photo" hint does not stay shown while this fetch runs.
        AppState.searchHint = "";
        // A new worker makes any older thread stale. Each thread checks this after every slow
        // step.
        worker = new Thread(this);
        worker.start();
    }

    public final void run() {
        Thread self = Thread.currentThread();
        FileEntry entry = song;
        String singer = singer(entry);
        loader.request(AppCore.buildPhotoUrl(singer, AppState.screenWidth, AppState.screenHeight), AppState.accessPoint);
        // Stale after the request, because another song or setActive took over, so the data is not
        // used.
        if (self != worker) return;
        byte[] data = loader.getData();
        Image image = null;
        try {
            if (loader.isSuccess() && data != null) image = Image.createImage(data, 0, data.length);
        } catch (Throwable e) {
        }
        loader.release();
        // A failed request, an empty body or bytes that are not an image.
        if (image == null) {
            AppState.searchHint = "Нет фото исполнителя";
            return;
        }
        FileUtil.ensureDir(AppState.basePath + "KuGou/singerres/");
        // Written before the second stale check, so even a superseded fetch leaves the file for a
        // later prepare.
        FileUtil.writeFile(photoPath(entry), data);
        if (self != worker) return;
        photo = image;
        AppState.cacheEnabled = true;
        AppState.hasAlarm = true;
        // The singer is stored with the song only once, and the player's singer map is updated at
        // that time.
        if (entry.getPhotoKey() == null) {
            entry.setPhotoKey(singer);
            player.addToSingerMap(entry);
        }
    }

    // the singer as the photo's key: the key kept with the song, else its singer
    private static String singer(FileEntry entry) {
        // A key stored with the song wins over the singer split from the title.
        return entry.getPhotoKey() != null ? entry.getPhotoKey() : LyricsScreen.splitTitle(entry, true)[1];
    }

    private static String photoPath(FileEntry entry) {
        // A '/' would make a sub-folder, so it becomes '_'. For example, singer "A/B" gives
        // "A_B.jpg".
        return ByteUtil.adjustPath(AppState.basePath + "KuGou/singerres/" + singer(entry).replace('/', '_') + ".jpg", false);
    }
}
