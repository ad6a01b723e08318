/*
 * Downloads lyrics for one song on the owner's worker thread and then, depending on mode, opens
 * them. The run asks LyricEngine.fetchList for a reply and applies any update link it carries. On
 * result code 0 it builds a download URL, fetches it through the owner's loader under a 30-second
 * LyricTimeoutTask, and writes the bytes to the lyrics folder or beside the song. The task keeps
 * working only while it is still the owner's workerThread, and it reports through shared AppState
 * flags, toasts or AppState.searchQuery.
 */
import java.util.Timer;

/**
 * Each instance holds its song and options as final fields; run changes only the owner's
 * timeoutTimer and shared AppState fields.
 */
final class LyricDownloadTask implements Runnable {

    /**
     * Engine whose workerThread decides whether this task may go on and whose loader and
     * timeoutTimer the download uses.
     */
    final LyricEngine owner;
    private final FileEntry song;
    /**
     * 0 or 2 asks for KRC lyrics first; 2 also falls back to LRC once if the KRC download fails;
     * any other value asks for LRC only.
     */
    private final int quality;
    /**
     * 0 stops before downloading unless AppState.wantsUpdate is set, 2 downloads without opening
     * the result, and other values download and then open it.
     */
    private final int mode;
    /**
     * Sent in the download URL as the i parameter after ByteUtil.encodeLong.
     */
    private final long timestamp;

    LyricDownloadTask(LyricEngine owner, FileEntry song, int quality, int mode, long timestamp) {
        this.owner = owner;
        this.song = song;
        this.quality = quality;
        this.mode = mode;
        this.timestamp = timestamp;
    }

    public final void run() {
        // seeking stays true while the task runs and the finishing paths clear it; taskLimit is
        // zeroed so the progress updates below run unless another thread changes it first.
        AppState.seeking = true;
        AppState.taskLimit = 0;
        Thread thread;
        // A newer task may already have replaced the owner's worker thread; a stale task quits
        // here before taking the lock, leaving seeking set as above.
        if ((thread = Thread.currentThread()) != owner.workerThread) {
            return;
        }
        // Serialises this body with any other code that locks the same worker thread object.
        synchronized (owner.workerThread) {
            if (AppState.resumeOnCall || AppState.taskLimit == 0) {
                ByteUtil.setProgress(0);
            }
            LyricReply response;
            // A null reply skips all the work and falls through to the final flag updates.
            if ((response = LyricEngine.fetchList(owner, song)) != null) {
                LyricEngine.log("Список получен");

                AppCore.updateLink(response.getPageUrl());
                // The update link is used only while no reconnect is pending: size 1 offers it
                // through dialog 17, size 2 does the same and also sets writeLocked, and other
                // sizes ignore it.
                if (response.getThumbnailUrl() != null && !AppState.reconnectPending) {
                    if (response.getSize() == 1) {
                        AppState.updateUrl = response.getThumbnailUrl();
                        AppState.reconnectPending = true;
                        AppState.dialogManager.enqueueFromTable(17);
                    } else if (response.getSize() == 2) {
                        AppState.writeLocked = true;
                        AppState.updateUrl = response.getThumbnailUrl();
                        AppState.reconnectPending = true;
                        AppState.dialogManager.enqueueFromTable(17);
                    }
                    // writeLocked, set just above or left from earlier, ends the task here without
                    // fetching lyrics and without setting keyLock.
                    if (AppState.writeLocked) {
                        AppState.seeking = false;
                        return;
                    }
                }
                if (AppState.resumeOnCall || AppState.taskLimit == 0) {
                    ByteUtil.setProgress(2);
                }

                // Code 0 downloads lyrics, 1 shows historyNames[25], 100 does nothing, and any
                // other code shows the reply's own message.
                switch (response.getCode()) {
                    default:
                        if (AppState.resumeOnCall) {
                            AppState.searchQuery = response.getMessage();
                        } else {
                            Toast.show(response.getMessage());
                        }
                        break;
                    case 0:
                        // Checked again because the list request may have taken long enough for a
                        // newer task to take over.
                        if (thread != owner.workerThread) {
                            return;
                        }
                        LyricEngine.log((new StringBuffer("Скачать:"))
                                .append(response.getFileUrl()).toString());
                        if (response.getFileUrl() != null) {
                            String lrcPath = null;
                            boolean preferKrc = quality == 0
                                    || quality == 2;
                            // Each pass is one download attempt; the loop exits by break only
                            // after a saved file, repeats only for the quality-2 LRC retry, and
                            // every other outcome returns.
                            do {
                                // s2 is the song's own path with a krc or lrc extension, the
                                // fallback place beside the song; lrcPath is that name resolved
                                // under basePath plus KuGou/lyrics/.
                                String s2 = ByteUtil.changeExtension(song.getPath(),
                                        preferKrc ? "krc" : "lrc");
                                lrcPath = ByteUtil.resolvePath(s2, (new StringBuffer(
                                        String.valueOf(AppState.basePath))).append(
                                        "KuGou/lyrics/").toString());
                                // Mode 0 without wantsUpdate shows historyNames[9] and stops
                                // before any network request.
                                if (mode == 0 && !AppState.wantsUpdate) {
                                    if (AppState.resumeOnCall) {
                                        AppState.searchQuery = AppState.historyNames[9];
                                    } else {
                                        Toast.show(AppState.historyNames[9]);
                                    }
                                    AppState.seeking = false;
                                    return;
                                }
                                System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
                                if (thread != owner.workerThread) {
                                    return;
                                }
                                try {
                                    LyricEngine.log((new StringBuffer(
                                            "Скачать трек")).toString());
                                    // A fresh Timer is made on each attempt; every exit below
                                    // cancels it and clears the owner's reference.
                                    LyricTimeoutTask timerTask = new LyricTimeoutTask(
                                            this);
                                    owner.timeoutTimer = new Timer();
                                    owner.timeoutTimer.schedule(timerTask, 30000L);
                                    // Only the text between the last '=' and the last '.' is
                                    // URL-encoded: a file URL ending in ?f=My Song.krc keeps the
                                    // part through '=', encodes My Song and keeps .krc. The URL
                                    // needs a '.' after its last '=', otherwise substring throws
                                    // and the catch below ends the task.
                                    int dotIdx = response.getFileUrl()
                                            .lastIndexOf('=');
                                    int extIdx = response.getFileUrl()
                                            .lastIndexOf('.');
                                    String s3 = response.getFileUrl()
                                            .substring(0, dotIdx + 1);
                                    String s4 = UrlEncoder.encode(
                                            response.getFileUrl().substring(
                                                    dotIdx + 1, extIdx), "UTF-8");
                                    String s5 = response.getFileUrl()
                                            .substring(extIdx);
                                    // The appended query is &i= with the encoded timestamp, then
                                    // &k=1 for KRC or &k=0 for LRC.
                                    String s6 = (new StringBuffer("&i="))
                                            .append(ByteUtil.encodeLong(timestamp))
                                            .toString();
                                    String s7;
                                    if (preferKrc) {
                                        s7 = "&k=1";
                                    } else {
                                        s7 = "&k=0";
                                    }
                                    s3 = (new StringBuffer(String.valueOf(s3)))
                                            .append(s4).append(s5).append(s6)
                                            .append(s7).toString();
                                    LyricEngine.log((new StringBuffer(
                                            "Загрузить:")).append(s3).toString());
                                    LyricEngine.getLoader(owner).request(s3,
                                            AppState.accessPoint);
                                    // Success is judged by isSuccess right after request returns.
                                    if (LyricEngine.getLoader(owner).isSuccess()) {
                                        LyricEngine.log("Трек успешно скачан!");
                                        // With a KuGou/data/ folder under defaultRoot, the
                                        // lyrics-folder path is tried first and s2 beside the song
                                        // is used if that write fails; without the folder the file
                                        // goes straight to s2. KRC bytes are written as received,
                                        // LRC bytes are made into a String and passed through
                                        // LyricEngine.encodeText.
                                        if (FileUtil.exists((new StringBuffer(
                                                String.valueOf(AppState.defaultRoot)))
                                                .append("KuGou/data/")
                                                .toString())) {
                                            // adjustPath is applied to whichever path gets written
                                            // unless showHelp is set.
                                            if (!AppState.showHelp) {
                                                lrcPath = ByteUtil.adjustPath(lrcPath, true);
                                            }
                                            if (!FileUtil.writeFile(
                                                    lrcPath,
                                                    preferKrc ? LyricEngine
                                                            .getLoader(owner).getData()
                                                            : LyricEngine
                                                                    .encodeText(new String(
                                                                            LyricEngine
                                                                                    .getLoader(owner)
                                                                                    .getData())))) {
                                                if (!AppState.showHelp) {
                                                    s2 = ByteUtil.adjustPath(s2, true);
                                                }
                                                FileUtil.writeFile(
                                                        s2,
                                                        preferKrc ? LyricEngine
                                                                .getLoader(owner).getData()
                                                                : LyricEngine
                                                                        .encodeText(new String(
                                                                                LyricEngine
                                                                                        .getLoader(owner)
                                                                                        .getData())));
                                                // lrcPath ends up naming the file actually written,
                                                // since that path is logged and later opened.
                                                lrcPath = s2;
                                            }
                                        } else {
                                            if (!AppState.showHelp) {
                                                s2 = ByteUtil.adjustPath(s2, true);
                                            }
                                            FileUtil.writeFile(
                                                    s2,
                                                    preferKrc ? LyricEngine
                                                            .getLoader(owner).getData()
                                                            : LyricEngine
                                                                    .encodeText(new String(
                                                                            LyricEngine
                                                                                    .getLoader(owner)
                                                                                    .getData())));
                                            lrcPath = s2;
                                        }
                                        LyricEngine.log((new StringBuffer(
                                                "Сохранение текста")).append(
                                                lrcPath).toString());
                                        // Closing the loader and cancelling the timer here keep
                                        // the 30-second task from firing for this finished
                                        // download.
                                        LyricEngine.getLoader(owner).close();
                                        if (owner.timeoutTimer != null) {
                                            owner.timeoutTimer.cancel();
                                            owner.timeoutTimer = null;
                                        }
                                        // This break leaves the do loop, not the switch, so
                                        // control reaches the mode 2 check after the loop.
                                        break; // success
                                    }
                                    // krc failed in mode 2: retry once with lrc
                                    if (quality == 2 && preferKrc) {
                                        owner.timeoutTimer.cancel();
                                        owner.timeoutTimer = null;
                                        preferKrc = false;
                                        continue;
                                    }
                                    // Any other failed download shows historyNames[8] and ends the
                                    // task.
                                    owner.timeoutTimer.cancel();
                                    owner.timeoutTimer = null;
                                    if (AppState.resumeOnCall) {
                                        AppState.searchQuery = AppState.historyNames[8];
                                    } else {
                                        Toast.show(AppState.historyNames[8]);
                                    }
                                    AppState.seeking = false;
                                    return;
                                } catch (NullPointerException nullpointerexception) {
                                    if (owner.timeoutTimer != null) {
                                        owner.timeoutTimer.cancel();
                                        owner.timeoutTimer = null;
                                    }
                                    if (LyricEngine.getLoader(owner) != null) {
                                        LyricEngine.getLoader(owner).cancel();
                                    }
                                    AppState.seeking = false;
                                    return;
                                } catch (Exception exception) {
                                    if (owner.timeoutTimer != null) {
                                        owner.timeoutTimer.cancel();
                                        owner.timeoutTimer = null;
                                    }
                                    if (LyricEngine.getLoader(owner) != null) {
                                        LyricEngine.getLoader(owner).cancel();
                                    }
                                    AppState.seeking = false;
                                    return;
                                }
                            } while (true);
                            // Mode 2 only saves the file; other modes open the saved path with
                            // lyricParams[2] and 20.
                            if (mode == 2) {
                                break;
                            }
                            owner.openLyrics(lrcPath, Resources.lyricParams[2], 20);
                        }
                        break;
                    case 1:
                        if (AppState.resumeOnCall) {
                            AppState.searchQuery = AppState.historyNames[25];
                        } else {
                            Toast.show(AppState.historyNames[25]);
                        }
                        break;
                    case 100:
                        break;
                }
            }
        }
        // Reached after a null reply, an ignored code or a finished download; these flags are set
        // even when nothing was saved.
        AppState.keyLock = true;
        AppState.seeking = false;
    }
}
