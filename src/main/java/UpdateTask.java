/*
 * Background job for BgImageLoader: it fetches a configuration, reacts to update notices and
 * downloads the listed background images. It runs holding the lock of the owner's load thread
 * object and quits whenever the running thread is no longer that thread, so a superseded job stops
 * at its next check. Each download is guarded by a fresh Timer that runs a RetryTask after 30
 * seconds, and the previous item's timer is cancelled before the next item starts. Saved files are
 * named from the URL's base name, either raw or hashed depending on AppState.showHelp.
 */
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;

final class UpdateTask implements Runnable {
    final BgImageLoader owner;
    /**
     * When true, the date of this check is not stored through SettingsStore.setUpdate2.
     */
    private final boolean skipTimeSync;

    UpdateTask(BgImageLoader owner, boolean skipTimeSync) {
        this.owner = owner;
        this.skipTimeSync = skipTimeSync;
    }

    public final void run() {
        SearchResult searchResult = null;
        Thread currentThread = Thread.currentThread();
        // The lock and the identity check work together: only the thread the loader currently
        // names as its load thread goes on.
        synchronized (BgImageLoader.getLoadThread(this.owner)) {
            if (currentThread != BgImageLoader.getLoadThread(this.owner)) {
                return;
            }
            if ((searchResult = BgImageLoader.fetchConfigFor(this.owner)) != null) {
                TimeZone zone;

                if (!this.skipTimeSync) {
                    // Calendar.MONTH is zero-based and is passed to setUpdate2 unchanged.
                    Calendar calendar = Calendar.getInstance(zone = TimeZone.getDefault());
                    int y = calendar.get(Calendar.YEAR);
                    int m = calendar.get(Calendar.MONTH);
                    int d = calendar.get(Calendar.DAY_OF_MONTH);
                    SettingsStore.setUpdate2(y, m, d);
                }
                AppCore.updateLink(searchResult.getPageUrl());

                // Update notices are handled only when a message is present and no reconnect is
                // pending. A total of 1 queues dialog 17; a total of 2 does the same and also sets
                // writeLocked.
                if ((searchResult.getMessage() != null) && (!AppState.reconnectPending)) {
                    if (searchResult.getTotal() == 1) {
                        AppState.updateUrl = searchResult.getMessage();
                        BgImageLoader.logMessage(new StringBuffer().append("Обновлено:").append(AppState.updateUrl).toString());

                        AppState.reconnectPending = true;
                        AppState.dialogManager.enqueueFromTable(17);
                    } else if (searchResult.getTotal() == 2) {
                        AppState.writeLocked = true;
                        AppState.updateUrl = searchResult.getMessage();
                        BgImageLoader.logMessage(new StringBuffer().append("Обновлено:").append(AppState.updateUrl).toString());

                        AppState.reconnectPending = true;
                        AppState.dialogManager.enqueueFromTable(17);
                    }
                    // With writeLocked set, the run ends here before any download.
                    if (AppState.writeLocked) {
                        return;
                    }

                }
                BgImageLoader.logMessage(new StringBuffer().append("val:").append(searchResult.getStatus()).toString());
                // Only status 0 downloads anything; any other status ends the run after the log
                // line.
                switch (searchResult.getStatus()) {
                    case 0:
                        int count = searchResult.getItemCount();
                        for (int index = 0; index < count; index++) {
                            // Each item first cancels the timer left by the previous item, so at
                            // most one retry timer is pending.
                            if (BgImageLoader.getTimer(this.owner) != null) {
                                BgImageLoader.getTimer(this.owner).cancel();
                                BgImageLoader.setTimer(this.owner, null);
                            }
                            NameValuePair pair;
                            if ((pair = searchResult.getItem(index)).key != null) {
                                BgImageLoader.logMessage(new StringBuffer().append("url:").append(pair.key).toString());

                                try {
                                    // Only the file name between the last slash and the last dot
                                    // is URL-encoded; the folder and extension are kept. "dir/a
                                    // b.jpg" gives dirPart "dir/", baseName "a b" and extension
                                    // ".jpg".
                                    int slashIndex = pair.key.lastIndexOf('/') + 1;
                                    int dotIndex = pair.key.lastIndexOf('.');
                                    String dirPart = pair.key.substring(0, slashIndex);
                                    String baseName = pair.key.substring(slashIndex, dotIndex);
                                    String extension = pair.key.substring(pair.key.lastIndexOf('.'));
                                    pair.key = new StringBuffer().append(dirPart).append(UrlEncoder.encode(baseName, "UTF-8")).append(extension).toString();
                                    BgImageLoader.logMessage(new StringBuffer().append("Загрузки:").append(pair.key).toString());

                                    RetryTask task = new RetryTask(this);

                                    // The new Timer runs the RetryTask after 30000 ms unless it is
                                    // cancelled first, at the next item or by a later run.
                                    BgImageLoader.setTimer(this.owner, new Timer());
                                    BgImageLoader.getTimer(this.owner).schedule(task, 30000L);
                                    // The load thread is checked before and after the blocking
                                    // request, so a superseded run stops without saving.
                                    if (currentThread != BgImageLoader.getLoadThread(this.owner)) {
                                        return;
                                    }
                                    BgImageLoader.getHttpClient(this.owner).request(pair.key, AppState.accessPoint);
                                    if (currentThread != BgImageLoader.getLoadThread(this.owner)) {
                                        return;
                                    }
                                    if (BgImageLoader.getHttpClient(this.owner).isSuccess()) {
                                        byte[] imgData = BgImageLoader.getHttpClient(this.owner).getData();
                                        // showHelp selects the saved name: the raw base name, or
                                        // ByteUtil.hashName of it, in both cases with the original
                                        // extension, under bgImagesDir on the default root.
                                        if (AppState.showHelp) {
                                            BgImageLoader.setLastUpdate(this.owner, new StringBuffer()
                                                    .append(AppState.defaultRoot)
                                                    .append(AppState.bgImagesDir)
                                                    .append(baseName).append(extension).toString());
                                        } else {
                                            BgImageLoader.setLastUpdate(this.owner, new StringBuffer()
                                                    .append(AppState.defaultRoot)
                                                    .append(AppState.bgImagesDir)
                                                    .append(ByteUtil.hashName(baseName)).append(extension)
                                                    .toString());
                                        }
                                        new FileUtil();

                                        FileUtil.writeFile(
                                                BgImageLoader.getLastUpdate(this.owner),
                                                imgData);
                                        // After the file is written, the loader is asked to show
                                        // it and release is called on the HTTP client.
                                        BgImageLoader.show();
                                        BgImageLoader.getHttpClient(this.owner).release();
                                    }
                                } catch (NullPointerException npe) {
                                    // A NullPointerException ends the whole run, while other
                                    // exceptions only skip to the next item.
                                    return;
                                } catch (Exception e) {
                                    continue;   // e.g. a url without an extension: the next image is still fetched
                                }
                            }
                        }
                }
            }
        }
    }
}
