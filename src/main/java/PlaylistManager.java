/*
 * Keeps the music library, the ringtones, user playlists and a short list of recent auditions, and
 * drives one MMAPI Player over whichever list is selected. Directory scans and M3U files fill the
 * library through addSong, which sorts each file into songs or ringtones by duration and size. A
 * tagged binary database, an audition file and one M3U file per playlist store that state, and
 * loading reads them back in the same layout. Playback state is shared: currentList, currentIndex,
 * currentSong, the queued nextIndex and the shuffle order, and every list change has to re-resolve
 * the index or reshuffle. For http entries, playIndex starts a download into a buffer file, and
 * periodic pollDownload calls start, pause and resume the player as data arrives.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class PlaylistManager {
    /**
     * Songs grouped by photo key or singer, built lazily by rebuildSingerMap and rebuilt whenever
     * singerMapDirty is set.
     */
    private Hashtable singerMap;
    /**
     * Position of currentSong inside currentList, or -1 when nothing is loaded. Every change is
     * mirrored into AppState.retryCount.
     */
    private int currentIndex;
    /**
     * Set whenever the library changes so that the next selectList in folder mode rebuilds
     * folderMap.
     */
    private boolean folderMapDirty;
    /**
     * Always derived from currentIndex by updateCurrent, so the two change together.
     */
    private FileEntry currentSong;
    /**
     * Index queued by playPrevious or advanceNext and played by playQueued. It can differ from
     * currentIndex while the user steps through the list before committing.
     */
    private int nextIndex;
    /**
     * Master library of entries judged to be songs. The vector is cleared in place rather than
     * replaced, because currentList may point at this same object.
     */
    private Vector songs = new Vector();
    private Vector ringtones;
    private Vector auditionList;
    /**
     * Aliases one of songs, ringtones, auditionList or a vector inside singerMap, playlistMap or
     * folderMap, so changes through either reference affect both.
     */
    private Vector currentList;
    /**
     * Playlist name to its vector of entries. Hashtable keys have no order, so playlistNames keeps
     * creation order for display.
     */
    private Hashtable playlistMap;
    private Vector playlistNames;
    /**
     * Created only when the file API is present. Callers test it for null as the signal that file
     * access is possible, even though the FileUtil calls themselves are static.
     */
    private FileUtil fileUtil;
    private Player player;
    public boolean playing;
    private long duration;
    /**
     * Next unread slot in shuffleOrder in play mode 4. It also serves as the count of entries
     * already drawn from that order.
     */
    private int shuffleIndex;
    /**
     * Permutation of the indices of currentList made by reshuffle. It must be rebuilt whenever the
     * list or its size changes, or its indices point at the wrong songs.
     */
    private int[] shuffleOrder;
    private int failedSkips;   // songs that failed to start one after another in skipToNext
    private Random random;
    /**
     * Marks singerMap stale after library changes. The map is rebuilt lazily instead of on every
     * add or remove.
     */
    private boolean singerMapDirty;
    /**
     * Queue of M3U file paths collected by scanDir and readDatabase. loadM3u parses them and then
     * empties the queue.
     */
    private Vector m3uPaths = new Vector();
    /**
     * Root paths scanned by reloadLibrary. parseM3u also uses them to accept only entries that
     * start with one of them.
     */
    private String[] pathPrefixes;
    private Hashtable folderMap;
    /**
     * Lower-case file suffixes that scanDir treats as audio.
     */
    private String[] audioExtensions;
    private String encoding = "UTF-8";
    private PlayerListener playerListener;
    private DownloadQueue playerQueue = new DownloadQueue(3, 3, null);
    private String bufferPath = "e:/buffer.mp3";
    private String bufferExt = "mp3";
    /**
     * True while the current entry plays from a buffer file that is still being downloaded. It
     * switches pollDownload, togglePlayPause and the position helpers into their streaming paths.
     */
    private boolean streaming;
    /**
     * Set once a completed download has been added to the library, so pollDownload registers it
     * only once.
     */
    private boolean downloaded;
    private DownloadItem downloader;
    /**
     * True from playIndex until pollDownload first has enough buffer to attach the listener and
     * start the streaming player.
     */
    private boolean pendingPlayer;
    /**
     * Set only by pause. stopPlayer clears it, so the automatic buffer-underrun stop in
     * pollDownload does not count as a user pause and playback can resume by itself.
     */
    private boolean stopped;
    /**
     * Bytes downloaded when pollDownload last paused for buffering. The buffering percentage is
     * measured from this point.
     */
    private long bufferOffset;

    /**
     * Reads the scan roots and audio suffixes once, seeds the shuffle random generator from the
     * clock, and resets the playback fields and counters through resetState.
     */
    public PlaylistManager() {
        pathPrefixes = ByteUtil.getRootPaths();
        audioExtensions = ByteUtil.getExtensions("audio");
        random = new Random(System.currentTimeMillis());
        if (AppState.hasFileApi) {
            fileUtil = new FileUtil();
        }
        resetState();
    }

    /**
     * Replaces the library and playlist containers with new empty ones, unlike clearAll, which
     * empties the existing objects in place.
     */
    public final void resetLists() {
        songs = new Vector(100);
        playlistMap = new Hashtable(5);
        playlistNames = new Vector(100);
    }

    /**
     * Clears the selection and zeroes the shared counters that the screens read.
     * AppState.sampleRate holds the list mode chosen in selectList, so -1 here means no list is
     * selected.
     */
    private void resetState() {
        currentIndex = -1;
        currentSong = null;
        currentList = null;
        playing = false;
        AppState.sampleRate = -1;
        AppState.retryCount = -1;
        AppState.songCount = 0;
        AppState.ringtoneCount = 0;
        AppState.songCountBefore = 0;
        AppState.ringtoneCountBefore = 0;
        AppState.maxRows  = 0;
    }

    /**
     * Rebuilds the library from disk. It stops playback, saves the old entries, empties every
     * list, scans each root, loads playlists, copies metadata from matching old entries onto the
     * new ones, saves, and reshuffles.
     */
    public final void reloadLibrary() {
        resetViews();
        releasePlayer();
        int oldCount = songs == null ? 0 : songs.size();
        // A separate copy is needed because clearAll empties songs in place, which would also
        // empty any other reference to that vector.
        Vector oldSongs = new Vector(oldCount);

        // snapshot current songs for metadata carryover
        for (int i = 0; i < oldCount; i++) {
            oldSongs.addElement(songs.elementAt(i));
        }
        clearAll();
        AppState.snapOffset = 0;

        // scan configured music roots for new audio files
        for (int i = 0; i < pathPrefixes.length; i++) {
            // scanDir returns false when the library is full or a transition interrupts the scan,
            // and then the remaining roots are skipped.
            boolean ok = scanDir(pathPrefixes[i], 0);
            if (!ok) break;
        }

        // load m3u playlists found by the scan, or start with empty ones when transitionDone is set
        if (!AppState.inTransition) {
            loadM3u();
        } else {
            playlistMap = new Hashtable(5);
            playlistNames = new Vector(100);
        }

        // carry over metadata (ringback info, photo key, duration) from old entries
        if (songs != null) {
            int count = songs.size();
            // Pairs are matched with FileEntry.equals over every old and new combination, so the
            // cost grows with the product of the two sizes. For example, 500 new and 500 old
            // entries make 250,000 comparisons.
            for (int i = 0; i < count; i++) {
                int oldCountInner = oldSongs.size();
                for (int j = 0; j < oldCountInner; j++) {
                    FileEntry newSong = (FileEntry) songs.elementAt(i);
                    FileEntry oldSong = (FileEntry) oldSongs.elementAt(j);
                    if (newSong.equals(oldSong)) {
                        newSong.setRingback(oldSong.getRingback());
                        newSong.setPhotoKey(oldSong.getPhotoKey());
                        // A duration read freshly from the file is kept. The stored duration is
                        // used only when the scan produced none.
                        if (newSong.getDuration() == 0L) {
                            newSong.setDuration(oldSong.getDuration());
                        }
                    }
                }
            }
        }
        oldSongs.removeAllElements();
        System.gc();
        // Saving needs the data directories. Without the file API, or if a directory cannot be
        // made, the rebuilt library stays in memory only.
        if (ensureDirs()) {
            saveAll();
        }
        reshuffle();
    }

    /**
     * Scans one folder. In mode 0 the library is replaced and ringback and photo key are copied
     * over from matching old entries. Any other mode adds the folder to the current library
     * without clearing it or copying metadata.
     */
    public final void scanFolder(String path, int mode) {
        resetViews();
        releasePlayer();
        Vector oldSongs = null;
        if (mode == 0) {
            int count = songs.size();
            oldSongs = new Vector(count);
            for (int i = 0; i < count; i++) {
                oldSongs.addElement(songs.elementAt(i));
            }
            // oldSongs is filled only in mode 0, and the later carry-over loop runs under the same
            // mode test, so it never reads a null snapshot.
            clearAll();
        }
        AppState.snapOffset = 0;
        scanDir(path, 0);
        loadM3u();
        if (mode == 0 && songs != null) {
            int count = songs.size();
            for (int i = 0; i < count; i++) {
                int oldCount = oldSongs.size();
                for (int j = 0; j < oldCount; j++) {
                    FileEntry newSong = (FileEntry) songs.elementAt(i);
                    FileEntry oldSong = (FileEntry) oldSongs.elementAt(j);
                    if (newSong.equals(oldSong)) {
                        newSong.setRingback(oldSong.getRingback());
                        newSong.setPhotoKey(oldSong.getPhotoKey());
                    }
                }
            }
            oldSongs.removeAllElements();
        }
        System.gc();
        saveAll();
        reshuffle();
    }

    /**
     * Restores state at startup. Playlist file paths recorded in the database are queued in
     * m3uPaths by readDatabase, so loadM3u must run after it.
     */
    public final boolean loadDatabase() {
        if (!readDatabase()) {
            return false;
        }
        loadM3u();
        readAudition();
        return true;
    }

    /**
     * Writes the tagged database first and then each playlist's M3U file.
     */
    public final void saveAll() {
        saveDatabase();
        savePlaylists();
    }

    /**
     * A null name saves the whole library and every playlist. A name rewrites only that playlist's
     * file.
     */
    public final void savePlaylist(String playlistName) {
        if (playlistName == null) {
            saveAll();
            return;
        }
        writePlaylistFile(playlistName);
    }

    /**
     * Adds only entries already in the library and not yet in the playlist. The file is not
     * rewritten here, so callers save afterwards through savePlaylist or saveAll.
     */
    public final boolean addToPlaylist(FileEntry song, String playlistName) {
        if (!playlistMap.containsKey(playlistName)) {
            return false;
        }
        if (!songs.contains(song) || ((Vector) playlistMap.get(playlistName)).contains(song)) {
            return false;
        }
        ((Vector) playlistMap.get(playlistName)).addElement(song);
        return true;
    }

    /**
     * Creates the containers when missing. A duplicate name is rejected and leaves the map and
     * name list unchanged; a new name also raises the shared AppState.maxRows count.
     */
    public final boolean createPlaylist(String name) {
        if (playlistMap == null) {
            playlistMap = new Hashtable(5);
        }
        if (playlistNames == null) {
            playlistNames = new Vector(100);
        }
        if (playlistMap.containsKey(name)) {
            System.out.println("列表已存在!");
            return false;
        }
        playlistMap.put(name, new Vector());
        playlistNames.addElement(name);
        System.out.println(new StringBuffer().append("列表").append(name).append("被创建").toString());
        AppState.maxRows++;
        return true;
    }

    /**
     * An empty vector is returned only when no map exists yet. An unknown name returns null from
     * Hashtable.get, so callers must check for null.
     */
    public final Vector getPlaylistSongs(String name) {
        if (playlistMap == null) {
            return new Vector(0);
        }
        return (Vector) playlistMap.get(name);
    }

    public final Hashtable getPlaylists() {
        return playlistMap;
    }

    public final Vector getSingerSongs(String name) {
        if (singerMap == null) {
            return new Vector(0);
        }
        return (Vector) singerMap.get(name);
    }

    public final Vector getFolderSongs(String name) {
        if (folderMap == null) {
            return new Vector(0);
        }
        return (Vector) folderMap.get(name);
    }

    /**
     * Creates the app's directory tree, parent before children, and stops at the first directory
     * that cannot be made. It returns false when the file API is absent.
     */
    public final boolean ensureDirs() {
        if (fileUtil == null) {
            return false;
        }
        if (!FileUtil.ensureDir(new StringBuffer().append(AppState.defaultRoot).append("KuGou/").toString())) {
            return false;
        }
        if (!FileUtil.ensureDir(new StringBuffer().append(AppState.defaultRoot).append("KuGou/data/").toString())) {
            return false;
        }
        if (!FileUtil.ensureDir(new StringBuffer().append(AppState.basePath).append("KuGou/lyrics/").toString())) {
            return false;
        }
        if (!FileUtil.ensureDir(new StringBuffer().append(AppState.basePath).append("KuGou/singerres/").toString())) {
            return false;
        }
        if (!FileUtil.ensureDir(new StringBuffer().append(AppState.defaultRoot).append("KuGou/kugouplaylist/").toString())) {
            return false;
        }
        if (!FileUtil.ensureDir(new StringBuffer().append(AppState.defaultRoot).append("KuGou/splash/").toString())) {
            return false;
        }
        if (!FileUtil.ensureDir(new StringBuffer().append(AppState.defaultRoot).append(AppState.bgImagesDir).toString())) {
            return false;
        }
        return true;
    }

    /**
     * Makes a list current by mode: 0 library, 1 singer group, 2 playlist, 3 folder, 4 ringtones,
     * 5 auditions. An unknown singer, playlist or folder name falls back to the library under the
     * name "allmusic*" and returns false. A new selection is stored in AppState, refreshes the
     * search list and rebuilds the shuffle order.
     */
    public final boolean selectList(String name, int mode) {
        boolean found = true;
        switch (mode) {
            case 0:
                if (currentList == songs) {
                    return true;
                }
                currentList = songs;
                break;
            case 1:
                if (singerMap == null || singerMapDirty) {
                    singerMap = rebuildSingerMap();
                }
                if (singerMap == null || !singerMap.containsKey(name)) {
                    // fall back to the full library
                    currentList = songs;
                    name = "allmusic*";
                    mode = 0;
                    found = false;
                    break;
                }
                Vector list = (Vector) singerMap.get(name);
                if (list == null) {
                    break;
                }
                // Vector.equals compares the elements one by one, so a different vector holding
                // the same entries counts as already selected and returns early without
                // reshuffling.
                if (list.equals(currentList)) {
                    return true;
                }
                currentList = list;
                break;
            case 2:
                if (playlistMap == null || !playlistMap.containsKey(name)) {
                    currentList = songs;
                    name = "allmusic*";
                    mode = 0;
                    found = false;
                    break;
                }
                Vector list2 = (Vector) playlistMap.get(name);
                if (list2.equals(currentList)) {
                    return true;
                }
                currentList = list2;
                break;
            case 3:
                if (folderMap == null || folderMapDirty) {
                    folderMap = rebuildFolderMap();
                }
                if (folderMap == null || !folderMap.containsKey(name)) {
                    currentList = songs;
                    name = "allmusic*";
                    mode = 0;
                    found = false;
                    break;
                }
                Vector list3 = (Vector) folderMap.get(name);
                if (list3.equals(currentList)) {
                    return true;
                }
                currentList = list3;
                break;
            case 4:
                if (currentList == ringtones) {
                    return true;
                }
                currentList = ringtones;
                break;
            case 5:
                if (currentList == auditionList) {
                    return true;
                }
                currentList = auditionList;
                break;
            default:
                break;
        }
        // Early returns skip these steps, so reselecting the current list keeps its shuffle order
        // and shuffle position.
        AppState.sampleRate = mode;
        AppState.lastUrl = name;
        KuGouPlayer.screen.refreshSearchList();
        reshuffle();
        return found;
    }

    /**
     * Removes an entry from the library, the current list and every playlist. If the entry is the
     * loaded track, the player is released first. Afterwards the index is re-resolved because
     * removal shifts later indices down by one.
     */
    public final boolean removeSong(FileEntry song) {
        if (!songs.contains(song)) {
            return false;
        }
        boolean stopped = false;
        if (player != null && player.getState() != 0 && currentSong != null && currentSong.equals(song)) {
            AppState.lyricEngine.setActive(false);
            AppState.playerCanvas.setActive(true);
            releasePlayer();
            stopped = true;
        }
        // remove from master, active list, and all playlists
        songs.removeElement(song);
        // The database is saved before the playlists are updated. removeFromPlaylist then rewrites
        // each playlist file that held the entry.
        saveDatabase();
        if (currentList != null && currentList != songs) {
            currentList.removeElement(song);
        }
        AppState.songCount = Math.max(0, AppState.songCount - 1);
        Enumeration it = playlistMap.keys();
        while (it.hasMoreElements()) {
            String listName = (String) it.nextElement();
            removeFromPlaylist(song, listName);
        }
        if (!stopped && currentSong != null) {
            // The song that keeps playing may have moved. For example, removing index 2 while
            // index 5 plays moves it to index 4, and indexOf finds it there.
            AppState.retryCount = currentIndex = currentList.indexOf(currentSong);
            updateCurrent();
        }
        reshuffle();
        singerMapDirty = true;
        folderMapDirty = true;
        return true;
    }

    /**
     * Works like removeSong for the ringtone list. Ringtones are not in playlists, so no playlist
     * files are touched.
     */
    public final boolean removeRingtone(FileEntry ringtone) {
        if (!ringtones.contains(ringtone)) {
            return false;
        }
        boolean stopped = false;
        if (player != null && player.getState() != 0 && currentSong != null && currentSong.equals(ringtone)) {
            AppState.lyricEngine.setActive(false);
            AppState.playerCanvas.setActive(true);
            releasePlayer();
            stopped = true;
        }
        ringtones.removeElement(ringtone);
        saveDatabase();
        if (currentList != null && currentList != ringtones) {
            currentList.removeElement(ringtone);
        }
        AppState.ringtoneCount = Math.max(0, AppState.ringtoneCount - 1);
        if (!stopped && currentSong != null) {
            AppState.retryCount = currentIndex = currentList.indexOf(currentSong);
            updateCurrent();
        }
        reshuffle();
        return true;
    }

    /**
     * Removing the audition being played also cancels its download and leaves streaming mode. No
     * player-state check is made, because an audition may still be buffering with a player that
     * has not started.
     */
    public final boolean removeAudition(FileEntry song) {
        if (!auditionList.contains(song)) {
            return false;
        }
        boolean stopped = false;
        if (currentSong != null && currentSong.equals(song)) {
            AppState.lyricEngine.setActive(false);
            AppState.playerCanvas.setActive(true);
            releasePlayer();
            stopped = true;
            playerQueue.clear();
            streaming = false;
        }
        auditionList.removeElement(song);
        if (currentList != null && currentList != auditionList) {
            currentList.removeElement(song);
        }
        if (!stopped && currentSong != null) {
            AppState.retryCount = currentIndex = currentList.indexOf(currentSong);
            updateCurrent();
        }
        saveAudition();
        return true;
    }

    /**
     * When AppState.showHelp is set, playlist names are themselves file paths. Otherwise the name
     * is converted to a file path before the file is deleted. The in-memory playlist is removed
     * even if the delete fails, and the result reports the delete.
     */
    public final boolean deletePlaylist(String name) {
        System.out.println(new StringBuffer().append("删除文件").append(name).toString());
        String path = name;
        if (!AppState.showHelp) {
            path = ByteUtil.toFilePath(name, true);
        }
        boolean result = fileUtil == null ? false : FileUtil.deleteFile(path);
        // getPlaylistSongs returns the same vector object held in the map, so this identity test
        // detects that the playlist being deleted is selected, and the view moves back to the
        // library.
        if (currentList == getPlaylistSongs(name)) {
            selectList("", 0);
        }
        playlistMap.remove(name);
        playlistNames.removeElement(name);
        AppState.maxRows = Math.max(0, AppState.maxRows - 1);
        return result;
    }

    public final Vector getPlaylistNames() {
        return playlistNames;
    }

    /**
     * Renames the file, keeping its extension (46 is '.' in ASCII), and moves the song vector to
     * the new key. In path mode the new key becomes parentPath + newName + ".m3u". The in-memory
     * rename happens even if the file rename fails.
     */
    public final boolean renamePlaylist(String oldName, String newName) {
        System.out.println(new StringBuffer().append(oldName).append("重命名为").append(newName).toString());
        String oldPath = oldName;
        if (!AppState.showHelp) {
            oldPath = ByteUtil.toFilePath(oldName, true);
        }
        new FileUtil();
        boolean ok = FileUtil.renameFile(oldPath, newName, oldPath.substring(oldPath.lastIndexOf(46) + 1));
        Vector list = (Vector) playlistMap.remove(oldName);
        playlistNames.removeElement(oldName);
        String prefix = ByteUtil.getParentPath(oldPath);
        String newEntry = AppState.showHelp ? new StringBuffer().append(prefix).append(newName).append(".m3u").toString() : newName;
        playlistMap.put(newEntry, list == null ? new Vector() : list);
        playlistNames.addElement(newEntry);
        return ok;
    }

    /**
     * Empties the containers in place, so references held elsewhere see them empty too. The
     * audition list is kept because it is stored in its own file.
     */
    private void clearAll() {
        if (songs != null) {
            songs.removeAllElements();
        }
        if (currentList != null && currentList != auditionList) {
            currentList.removeAllElements();
        }
        if (playlistMap != null) {
            playlistMap.clear();
        }
        if (playlistNames != null) {
            playlistNames.removeAllElements();
        }
        if (singerMap != null) {
            singerMap.clear();
        }
        if (folderMap != null) {
            folderMap.clear();
        }
        if (ringtones != null) {
            ringtones.removeAllElements();
        }
        resetState();
    }

    /**
     * Removes one entry from a playlist and rewrites that playlist's file. Playback stops only
     * when a playlist is selected (mode 2) and the entry sits at the playing index.
     */
    public final boolean removeFromPlaylist(FileEntry song, String playlistName) {
        if (!playlistMap.containsKey(playlistName)) {
            return false;
        }
        if (!((Vector) playlistMap.get(playlistName)).contains(song)) {
            return false;
        }
        boolean stopped = false;
        if (AppState.sampleRate == 2 && currentList != null && currentIndex == currentList.indexOf(song)) {
            AppState.lyricEngine.setActive(false);
            AppState.playerCanvas.setActive(true);
            releasePlayer();
            stopped = true;
        }
        ((Vector) playlistMap.get(playlistName)).removeElement(song);
        if (!stopped && currentList != null) {
            // Runs even when the entry was not the one playing, because removing it from the
            // selected playlist can shift the playing song's index.
            AppState.retryCount = currentIndex = currentList.indexOf(currentSong);
            updateCurrent();
        }
        reshuffle();
        writePlaylistFile(playlistName);
        return true;
    }

    /**
     * Stores the play mode in AppState.frameCounter. The two modes that step through shuffleOrder,
     * 3 and 4, start from a fresh permutation.
     */
    public final void setPlayMode(int mode) {
        if (mode == 3 || mode == 4) {
            reshuffle();
        }
        AppState.frameCounter = mode;
    }

    public final FileEntry getCurrentSong() {
        return currentSong;
    }

    public final int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An out-of-range index, including the -1 set by releasePlayer, clears currentSong. This keeps
     * the pair consistent.
     */
    private void updateCurrent() {
        if (currentIndex >= 0 && currentIndex < currentList.size()) {
            currentSong = (FileEntry) currentList.elementAt(currentIndex);
        } else {
            currentSong = null;
        }
    }

    public final FileEntry getNextSong() {
        int keep = shuffleIndex;   // the label of the next song is drawn every frame: it must not use up the shuffle order
        int next = nextIndexFor(currentIndex);
        shuffleIndex = keep;
        if (next != -1) {
            // next can also be an unchanged index at the end of the list in mode 1, or the current
            // index in modes that do not move. Only -1 from nextShuffled selects the empty
            // placeholder entry.
            return (FileEntry) currentList.elementAt(next);
        }
        return new FileEntry("");
    }

    /**
     * Loads the entry at index without starting it. It returns -1 for a bad index or a player that
     * is already closed, 0 when creating or preparing the player throws, and 1 on success.
     * releasePlayer runs first, so the previous player and any buffered download are finished
     * before the new one begins.
     */
    public final int playIndex(int index) {
        AppState.vibrate = false;
        AppState.keyLock = false;
        releasePlayer();
        AppState.lyricEngine.setActive(false);
        if (index < 0 || index >= currentList.size()) {
            return -1;
        }
        // Set before the player is built, so after a failure currentIndex still names the failing
        // entry. skipToNext relies on this to move past it.
        currentIndex = index;
        AppState.retryCount = index;
        updateCurrent();
        FileEntry entry = (FileEntry) currentList.elementAt(index);
        String url = entry.getPath();
        System.out.println(new StringBuffer().append("???").append(entry.getName()).toString());
        String player_source;
        if (url.startsWith("http://")) {
            // stream into a local buffer file while downloading
            playerQueue.clear();
            bufferExt = entry.getExtension();
            // The buffer file keeps the remote entry's extension, so the player gets a path with
            // the matching suffix, for example songsDir + "buffer.mp3".
            bufferPath = new StringBuffer().append(AppState.defaultRoot).append(AppState.songsDir).append("buffer.").append(bufferExt).toString();
            FileUtil.clearFile(bufferPath);
            FileUtil.createFile(bufferPath);
            downloader = new DownloadItem(url, bufferPath, false);
            playerQueue.addItem(downloader);
            playerQueue.selectCurrent();
            streaming = true;
            bufferOffset = 0L;
            pendingPlayer = true;
            // The player reads the local buffer file. It is not realized here; pollDownload
            // prepares and starts it once enough data has arrived.
            player_source = bufferPath;
        } else {
            streaming = false;
            player_source = url;
        }
        try {
            player = new TrackPlayer(player_source, ByteUtil.getContentType(entry.getExtension()), entry.getDuration());
            if (player == null || player.getState() == 0) {
                return -1;
            }
            // Local files are realized and prefetched at once so the duration is known. A duration
            // learned this way is written back to the entry and saved to the database.
            if (!streaming) {
                player.realize();
                player.prefetch();
                player.addPlayerListener(playerListener);
                setVolume(AppState.volume);
                duration = player.getDuration();
                if (entry.getDuration() <= 0L) {
                    entry.setDuration(duration);
                    saveDatabase();
                    KuGouPlayer.screen.refreshSearchList();
                }
            }
        } catch (Exception e) {
            playerQueue.clear();
            streaming = false;
            return 0;
        }
        AppState.resetTitleScroll = true;
        AppState.soundOn = true;
        AppState.lastPing = 0L;
        AppState.orderPending = true;
        return 1;
    }

    /**
     * Shows lyrics and song info only for longer tracks. It returns early when the converted
     * duration is between 1 and 59 seconds, or when the file is at most 512000 bytes.
     */
    public final void refreshDisplay() {
        if (currentSong == null) {
            return;
        }
        if (ByteUtil.toSeconds(currentSong.getDuration()) > 0L && ByteUtil.toSeconds(currentSong.getDuration()) < 60L) {
            return;
        }
        if (currentSong.getFileSize() <= 512000L) {
            return;
        }
        AppState.resumeOnCall = true;
        LyricsScreen.readInfo(currentSong);
        AppState.lyricEngine.show(currentSong, getDuration(), AppState.maxItems, 0);
        if (AppState.pageNumber == 0 && !AppState.cacheEnabled) {
            AppState.playerCanvas.load(this, currentSong, false);
        }
        if (!AppState.isBusy && AppState.repeatEnabled) {
            AppState.listCanvas.refresh(false);
            AppState.isBusy = true;
        }
    }

    private static void resetViews() {
        AppState.lyricEngine.reset();
        AppState.playerCanvas.reset();
    }

    /**
     * Player state 0 is Player.CLOSED in MMAPI. A closed player cannot be started.
     */
    public final void play() {
        try {
            if (player == null) {
                return;
            }
            if (player.getState() == 0) {
                return;
            }
            player.start();
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    /**
     * The flag is set after stopPlayer, because stopPlayer clears it. This order is what marks the
     * stop as a user pause.
     */
    public final void pause() {
        stopPlayer();
        stopped = true;
    }

    private void stopPlayer() {
        try {
            if (player != null && player.getState() != 0) {
                player.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopped = false;
    }

    /**
     * Closes the player and, if a stream downloaded completely, moves the buffer file into the
     * songs directory under a unique name. currentSong is read for that name before updateCurrent
     * clears it. After this call nothing is loaded: currentIndex is -1 and currentSong is null.
     */
    public final void releasePlayer() {
        try {
            if (player == null) {
                return;
            }
            if (player.getState() != 0) {
                player.stop();
                player.deallocate();
                player.close();
            }
            if (downloader != null) {
                // keep a fully downloaded stream as a song file
                if (streaming && downloader.isComplete()) {
                    String src = bufferPath;
                    String destDir = new StringBuffer().append(AppState.defaultRoot).append(AppState.songsDir).toString();
                    String destName = FileUtil.uniqueName(destDir, currentSong.getName(), currentSong.getExtension());
                    FileUtil.renameFile(src, destName, currentSong.getExtension());
                }
            }
            player = null;
            playing = false;
            currentIndex = -1;
            AppState.retryCount = -1;
            playerQueue.clear();
            updateCurrent();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads and starts the entry at index. A streamed entry returns true before starting, because
     * pollDownload starts it once buffered. Any failure sets AppState.hasAlarm. A MediaException
     * shows dialog entry 0, and any other exception shows entry 16.
     */
    public final boolean playAt(int index) {
        if (index < 0 || index >= currentList.size()) {
            return false;
        }
        try {
            resetViews();
            int result = playIndex(index);
            if (result == 1) {
                if (streaming) {
                    stopped = false;
                    return true;
                }
                if (player != null && player.getState() != 0) {
                    player.start();
                    playing = true;
                    if (AppState.pageNumber == 0) {
                        AppState.cacheEnabled = AppState.playerCanvas.prepare(currentSong);
                    } else {
                        Resources.setRefresh(true);
                    }
                    return true;
                }
                return false;
            }
            // Reached when playIndex returned -1 or 0.
            AppState.lyricEngine.setActive(false);
            AppState.hasAlarm = true;
            return false;
        } catch (MediaException e) {
            e.printStackTrace();
            if (player != null && player.getState() != 0) {
                player.close();
            }
            playing = false;
            AppState.dialogManager.enqueueFromTable(0);
            AppState.hasAlarm = true;
            return false;
        } catch (Exception e) {
            if (player != null && player.getState() != 0) {
                player.close();
            }
            playing = false;
            AppState.dialogManager.enqueueFromTable(16);
            AppState.hasAlarm = true;
            return false;
        }
    }

    /**
     * 400 is Player.STARTED in MMAPI. Every other state, and a missing player, counts as not
     * started.
     */
    public final boolean isStarted() {
        if (player != null) {
            if (player.getState() == 400) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Queues the previous index without playing it; playQueued then plays it. If more than 6
     * seconds have played, nextIndex stays put, so the following playQueued restarts the current
     * song.
     */
    public final void playPrevious() {
        if (currentList == null) {
            return;
        }
        if (ByteUtil.toMillis(getPosition()) < 6000L) {
            int idx = nextIndex;
            switch (AppState.frameCounter) {
                case 5:
                case 3:
                    // Steps backwards through the shuffle permutation with wrap-around. For order
                    // [2,0,1], stepping back from index 2 gives 1.
                    idx = nextShuffled(idx, -1);
                    break;
                case 1:
                case 0:
                    idx = Math.max(0, idx - 1);
                    break;
                case 2:
                    // Wraps from the first entry to the last.
                    idx = idx - 1 < 0 ? currentList.size() - 1 : idx - 1;
                    break;
                case 4:
                    if (shuffleIndex >= 2 && shuffleOrder != null) {   // shuffleOrder[shuffleIndex - 1] is the current song
                        // The pre-decrement moves shuffleIndex back by one and reads the slot
                        // before the current song. For example, with shuffleIndex 3 the current
                        // song is at slot 2; the read takes slot 1 and leaves shuffleIndex at 2,
                        // so the next draw replays slot 2.
                        idx = shuffleOrder[--shuffleIndex - 1];
                        break;
                    }
                    break;
            }
            nextIndex = idx;
        }
    }

    public final void advanceNext() {
        if (currentList == null) {
            return;
        }
        // Steps the queued index forward from itself, not from currentIndex, so repeated presses
        // move further before playQueued commits.
        nextIndex = nextIndexFor(nextIndex);
    }

    /**
     * Computes the following index for the current play mode. Modes 0 and 2 wrap from the last
     * entry to 0, mode 1 stops at the last entry, modes 3 and 5 follow the shuffle permutation,
     * and mode 4 draws the next unplayed slot, which advances shuffleIndex.
     */
    private int nextIndexFor(int idx) {
        switch (AppState.frameCounter) {
            case 5: {
                int i = idx;
                if (i >= currentList.size()) break;
                // nextShuffled returns -1 when idx is not found, for example the -1 left after
                // releasePlayer.
                idx = nextShuffled(i, 1);
                break;
            }
            case 3: {
                if (idx >= currentList.size()) break;
                idx = nextShuffled(idx, 1);
                break;
            }
            case 1: {
                idx = Math.min(currentList.size() - 1, idx + 1);
                break;
            }
            case 0: {
                idx = idx + 1 >= currentList.size() ? 0 : idx + 1;
                break;
            }
            case 2: {
                idx = idx + 1 > currentList.size() - 1 ? 0 : idx + 1;
                break;
            }
            case 4: {
                // When the permutation is used up, idx is returned unchanged.
                if (shuffleOrder == null || shuffleIndex >= shuffleOrder.length) break;
                idx = shuffleOrder[shuffleIndex++];
                break;
            }
        }
        return idx;
    }

    /**
     * Commits the queued index. If it equals the current index the song restarts in place.
     * Otherwise a playing session switches to it with playAt, while a paused one only loads it
     * through playIndex without starting.
     */
    public final void playQueued() {
        if (nextIndex == currentIndex) {
            boolean was = playing;
            // Devices that can seek are stopped before seeking and restarted afterwards only if
            // they were playing.
            if (AppState.canSeek) {
                stopPlayer();
            }
            // setMediaTime(-1) is passed straight through to the player as the restart position
            // for the current song.
            seekTo(-1L);
            if (AppState.canSeek && was) {
                play();
            }
            AppState.lyricEngine.setActive(true);
            return;
        }
        if (playing) {
            playAt(nextIndex);
            return;
        }
        resetViews();
        int result = playIndex(nextIndex);
        if (result == 1) {
            if (AppState.pageNumber == 0) {
                AppState.cacheEnabled = AppState.playerCanvas.prepare(currentSong);
            } else {
                Resources.setRefresh(true);
            }
        }
    }

    /**
     * Discards a queued but uncommitted choice, so nextIndex again matches the song that is
     * playing.
     */
    public final void resetQueued() {
        nextIndex = currentIndex;
    }

    /**
     * Moves on when a song ends, following the play mode. Modes 0 and 5 restart the current song
     * through resumePlayer. A failed start usually recurses to the next candidate; modes 2 and 3
     * count failures in failedSkips and give up after one full pass.
     */
    public final void skipToNext() {
        switch (AppState.frameCounter) {
            case 0: {
                resumePlayer();
                return;
            }
            case 1: {
                // At the last entry idx equals currentIndex, so mode 1 stops there. The recursion
                // on failure depends on playAt leaving currentIndex on the failed entry.
                int idx = Math.min(currentList.size() - 1, currentIndex + 1);
                if (idx != currentIndex && !playAt(currentIndex + 1)) {
                    skipToNext();
                }
                return;
            }
            case 2: {
                int idx = currentIndex + 1 > currentList.size() - 1 ? 0 : currentIndex + 1;
                if (idx == currentIndex) break;
                boolean ok = playAt(idx);
                // With 3 entries that all fail, the nested calls raise failedSkips to 1, 2 and 3,
                // the third call stops recursing, and each level resets the counter to 0 as it
                // returns.
                if (!ok && ++failedSkips < currentList.size()) {   // stop once each song has failed
                    skipToNext();
                }
                failedSkips = 0;
                return;
            }
            case 3: {
                // currentIndex is never negative here unless nothing is loaded. In that case
                // nextShuffled returns -1, which equals currentIndex, and control falls to
                // resumePlayer.
                if (currentIndex >= currentList.size()) {
                    seekTo(-1L);
                    AppState.lyricEngine.setActive(true);
                    return;
                }
                int idx = nextShuffled(currentIndex, 1);
                if (idx == currentIndex) break;
                boolean ok = playAt(idx);
                if (!ok && ++failedSkips < currentList.size()) {   // stop once each song has failed
                    skipToNext();
                }
                failedSkips = 0;
                return;
            }
            case 4: {
                if (shuffleOrder == null || shuffleIndex >= shuffleOrder.length) {   // all played once
                    return;
                }
                int idx = shuffleOrder[shuffleIndex++];
                if (idx == currentIndex) {   // the song the order starts with was played first: go on to the next
                    skipToNext();
                    return;
                }
                boolean ok = playAt(idx);
                if (!ok) {
                    skipToNext();
                }
                return;
            }
            case 5: {
                break;
            }
            default:
                return;
        }
        resumePlayer();
    }

    /**
     * Needs a player that is neither closed (0) nor unrealized (100). It resets the lyrics view,
     * then sets media time -1 and starts again.
     */
    private void resumePlayer() {
        if (player == null) {
            return;
        }
        if (player.getState() == 0) {
            return;
        }
        if (player.getState() == 100) {
            return;
        }
        AppState.lyricEngine.reset();
        try {
            player.setMediaTime(-1L);
            player.start();
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    /**
     * While streaming, play and pause are ignored until more than 102400 bytes are buffered or the
     * download is complete.
     */
    public final void togglePlayPause() {
        try {
            if (streaming && !hasEnoughBuffer()) {
                return;
            }
            if (playing) {
                pause();
            } else {
                play();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Jumps 4 seconds forward, since MMAPI media time is in microseconds (4000000). The jump is
     * skipped when it would reach the end. For example, at 178 s of a 180 s track nothing happens.
     */
    public final void seekForward(long ms) {
        if (player == null) {
            return;
        }
        if (player.getState() == 0) {
            return;
        }
        if (player.getState() == 100) {
            return;
        }
        try {
            long cur = player.getMediaTime();
            if (cur + 4000000L >= player.getDuration()) {
                return;
            }
            player.setMediaTime(cur + 4000000L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Jumps 4 seconds back. Within the first 4 seconds it passes -1 to setMediaTime instead of a
     * negative position.
     */
    public final void seekBackward(long ms) {
        if (player == null) {
            return;
        }
        if (player.getState() == 0) {
            return;
        }
        if (player.getState() == 100) {
            return;
        }
        try {
            long cur = player.getMediaTime();
            if (cur - 4000000L < 0L) {
                player.setMediaTime(-1L);
            } else {
                player.setMediaTime(cur - 4000000L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Devices that do not support seeking raise MediaException. The lyrics view resets only when
     * the seek succeeded.
     */
    public final void seekTo(long position) {
        if (player == null) {
            return;
        }
        if (player.getState() == 0) {
            return;
        }
        if (player.getState() == 100) {
            return;
        }
        try {
            player.setMediaTime(position);
            AppState.lyricEngine.reset();
        } catch (MediaException e) {
            System.out.println("不支持时间定位!");
        }
    }

    /**
     * The player is queried through the MMAPI Controllable interface. A player without a
     * VolumeControl is left unchanged.
     */
    public final void setVolume(int level) {
        if (player == null) {
            return;
        }
        if (player.getState() == 0) {
            return;
        }
        if (player.getState() == 100) {
            return;
        }
        VolumeControl vc = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
        if (vc == null) return;
        vc.setLevel(level);
    }

    /**
     * Returns 0 without a usable player. A player without a VolumeControl reports the stored
     * AppState.volume setting.
     */
    public final int getVolume() {
        if (player == null) {
            return 0;
        }
        if (player.getState() == 0) {
            return 0;
        }
        if (player.getState() == 100) {
            return 0;
        }
        VolumeControl vc = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
        if (vc != null) {
            return vc.getLevel();
        }
        return AppState.volume;
    }

    /**
     * Returns the duration cached by playIndex or pollDownload, not a fresh query, so a streamed
     * track reports the estimate from streamDuration when the player could not tell its length.
     */
    public final long getDuration() {
        if (player == null) {
            return 0L;
        }
        if (player.getState() == 0) {
            return 0L;
        }
        return duration;
    }

    /**
     * How far a stream can play, from the downloaded share of the duration minus a 20 s margin.
     * For example, 1,000,000 of 4,000,000 bytes of a 200,000,000 µs track gives 50,000,000 −
     * 20,000,000 = 30,000,000 µs. Without a stream it returns the full duration.
     */
    public final long getPlaybackPosition() {
        if (streaming && downloader != null && downloader.totalSize > 0) {
            return downloader.downloadedSize * duration / downloader.totalSize - 20000000L;
        }
        return getDuration();
    }

    public final long getPosition() {
        if (player == null) {
            return 0L;
        }
        if (player.getState() == 0) {
            return 0L;
        }
        return player.getMediaTime();
    }

    public final Vector getSongs() {
        return songs;
    }

    public final Vector getRingtones() {
        return ringtones;
    }

    public final Vector getAuditions() {
        if (auditionList == null) {
            return new Vector(0);
        }
        return auditionList;
    }

    public final Vector getCurrentList() {
        return currentList;
    }

    /**
     * Groups the library by photo key, falling back to singer. Entries with neither, or with an
     * empty key, go under the key AppState.activeAccount. The cached map is returned while it is
     * clean.
     */
    public final Hashtable rebuildSingerMap() {
        if (!singerMapDirty && singerMap != null) {
            return singerMap;
        }
        singerMap = new Hashtable(5);
        if (songs != null) {
            int count = songs.size();
            for (int i = 0; i < count; i++) {
                FileEntry entry = (FileEntry) songs.elementAt(i);
                String category = entry.getPhotoKey();
                if (category == null) {
                    category = entry.getSinger();
                }
                if (category != null && !category.equals("")) {
                    if (singerMap.containsKey(category)) {
                        ((Vector) singerMap.get(category)).addElement(entry);
                    } else {
                        singerMap.put(category, new Vector(5));
                        ((Vector) singerMap.get(category)).addElement(entry);
                    }
                } else if (singerMap.containsKey(AppState.activeAccount)) {
                    ((Vector) singerMap.get(AppState.activeAccount)).addElement(entry);
                } else {
                    singerMap.put(AppState.activeAccount, new Vector(5));
                    ((Vector) singerMap.get(AppState.activeAccount)).addElement(entry);
                }
            }
        }
        singerMapDirty = false;
        return singerMap;
    }

    /**
     * Adds one entry to an existing map without a full rebuild and saves the database, yet still
     * marks the map dirty. An entry with neither a photo key nor a singer returns before the save.
     */
    public final void addToSingerMap(FileEntry entry) {
        singerMapDirty = true;
        if (singerMap != null) {
            String category = entry.getPhotoKey();
            if (category == null) {
                category = entry.getSinger();
            }
            if (category == null) {
                return;
            }
            if (!singerMap.containsKey(category)) {
                singerMap.put(category, new Vector(5));
            }
            ((Vector) singerMap.get(category)).addElement(entry);
            // If a singer group is selected and the entry is the one playing, that entry's group
            // is selected and the index re-resolved, so the current list matches its new key.
            if (AppState.sampleRate == 1 && currentSong != null && currentSong.equals(entry)) {
                selectList(category, 1);
                AppState.retryCount = currentIndex = currentList.indexOf(entry);
                updateCurrent();
            }
        }
        saveDatabase();
    }

    /**
     * Groups the library by each entry's parent directory path. Entries whose parent path comes
     * back null are left out.
     */
    public final Hashtable rebuildFolderMap() {
        if (!folderMapDirty && folderMap != null) {
            return folderMap;
        }
        folderMap = new Hashtable(5);
        for (int i = 0; i < songs.size(); i++) {
            FileEntry entry = (FileEntry) songs.elementAt(i);
            String folder = ByteUtil.getParentPath(entry.getPath());
            if (folder != null) {
                if (folderMap.containsKey(folder)) {
                    ((Vector) folderMap.get(folder)).addElement(entry);
                } else {
                    folderMap.put(folder, new Vector(5));
                    ((Vector) folderMap.get(folder)).addElement(entry);
                }
            }
        }
        folderMapDirty = false;
        return folderMap;
    }

    /**
     * Builds a new random permutation of the current list's indices. This is Fisher–Yates: slot i
     * swaps with a random j in 0..i. The unsigned shift (>>> 1) makes nextInt non-negative before
     * the modulo. For size 3, [0,1,2] could become [2,0,1].
     */
    private void reshuffle() {
        if (currentList == null) {
            shuffleOrder = new int[0];
            return;
        }
        shuffleOrder = new int[currentList.size()];
        for (int i = 0; i < shuffleOrder.length; i++) {
            shuffleOrder[i] = i;
        }
        for (int i = 0; i < shuffleOrder.length; i++) {
            int j = ((random.nextInt() >>> 1) % (i + 1));
            int tmp = shuffleOrder[j];
            shuffleOrder[j] = shuffleOrder[i];
            shuffleOrder[i] = tmp;
        }
        shuffleIndex = 0;
    }

    /**
     * Builds the one-based position label, for example index 2 of 12 mp3 files gives "3/12 mp3".
     */
    public final String getTrackLabel() {
        if (currentSong == null) {
            return "";
        }
        String ext = currentSong.getExtension();
        return new StringBuffer().append(currentIndex + 1).append("/").append(currentList.size()).append(" ").append(ext).toString();
    }

    /**
     * Finds idx inside shuffleOrder and returns its neighbour in direction dir, wrapping at both
     * ends. For order [2,0,1], idx 0 with dir 1 finds slot 1 and returns 1. It returns -1 when idx
     * is out of range or absent.
     */
    private int nextShuffled(int idx, int dir) {
        int pos;
        if (idx < 0 || idx >= shuffleOrder.length) {
            return -1;
        }
        pos = -1;
        for (int i = 0; i < shuffleOrder.length; i++) {
            if (shuffleOrder[i] == idx) {
                pos = i;
                break;
            }
        }
        if (pos == -1) {
            return -1;
        }
        // Adding shuffleOrder.length keeps the sum non-negative for dir -1 at slot 0, so the
        // result wraps to the last slot.
        return shuffleOrder[(pos + dir + shuffleOrder.length) % shuffleOrder.length];
    }

    // Database records are 6-byte tags, each followed by a 4-byte length and the value bytes
    private boolean readDatabase() {
        // The counters restart at 0 because each record read below adds one to them.
        AppState.songCount = 0;
        AppState.ringtoneCount = 0;
        if (fileUtil == null) {
            return false;
        }
        InputStream in = null;
        try {
            String dbPath = new StringBuffer().append(AppState.defaultRoot).append("KuGou/data/").append("kugou.db").toString();
            System.out.println(dbPath);
            if (!FileUtil.exists(dbPath)) {
                return false;
            }
            // openInput fills remainingSize[0], which the loop treats as the bytes left to read,
            // subtracting each read's length.
            int[] remainingSize = new int[1];
            in = FileUtil.openInput(dbPath, remainingSize);
            if (in == null) {
                return false;
            }
            // Each tag is two CJK characters, 3 bytes each in UTF-8, which gives the fixed 6-byte
            // tag size read below.
            String source = "开端";
            String endTag = "结束";
            String listTag = "列表";
            String pathTag = "路径";
            String titleTag = "歌名";
            String singerTag = "歌手";
            String albumTag = "专辑";
            String styleTag = "流派";
            String ratioTag = "比率";
            String bitrateTag = "码率";
            String timeTag = "时间";
            String sizeTag = "大小";
            String releaseTag = "发行";
            String channelTag = "声道";
            String trackTag = "曲号";
            String avatarTag = "头像";
            String ringbackTag = "彩铃";
            byte[] tag = new byte[6];
            byte[] lenBuf = new byte[4];
            FileEntry currentEntry = null;
            // Each pass reads one tag. The start tag opens a new entry, the end tag files it, the
            // list tag records a playlist path, and any other tag is followed by a 4-byte length
            // and the value.
            while (remainingSize[0] > 0) {
                remainingSize[0] -= in.read(tag);
                String tagStr = new String(tag, encoding);
                if (tagStr.equals(source)) {
                    currentEntry = new FileEntry();
                } else if (tagStr.equals(endTag)) {
                    long size = ByteUtil.toSeconds(currentEntry.getDuration());
                    // Same test as addSong. For example, a record whose duration converts to 45
                    // seconds goes to ringtones, while one with no duration and 600000 bytes is
                    // kept as a song.
                    if (size >= 60L || (size == 0L && currentEntry.getFileSize() > 512000L)) {
                        if (songs == null) {
                            songs = new Vector(100);
                        }
                        AppState.songCount++;
                        songs.addElement(currentEntry);
                    } else {
                        if (ringtones == null) {
                            ringtones = new Vector(100);
                        }
                        AppState.ringtoneCount++;
                        ringtones.addElement(currentEntry);
                    }
                    currentEntry = null;
                } else if (tagStr.equals(listTag)) {
                    remainingSize[0] -= in.read(lenBuf);
                    int len = (int) ByteUtil.bytesToLong(lenBuf);
                    byte[] nameBuf = new byte[len];
                    in.read(nameBuf);
                    remainingSize[0] -= len;
                    // These paths are parsed later by loadM3u, which loadDatabase calls after this
                    // method.
                    m3uPaths.addElement(new String(nameBuf, encoding));
                } else {
                    remainingSize[0] -= in.read(lenBuf);
                    int len = (int) ByteUtil.bytesToLong(lenBuf);
                    // saveDatabase can write channel, year and track values with length 0; those
                    // are skipped here, so the fields stay unset.
                    if (len > 0) {
                        byte[] fieldBuf = new byte[len];
                        in.read(fieldBuf);
                        remainingSize[0] -= len;
                        if (tagStr.equals(pathTag) && currentEntry != null) {
                            currentEntry.setPath(new String(fieldBuf, encoding));
                        } else if (tagStr.equals(titleTag) && currentEntry != null) {
                            currentEntry.setTitle(new String(fieldBuf, encoding));
                        } else if (tagStr.equals(singerTag) && currentEntry != null) {
                            currentEntry.setSinger(new String(fieldBuf, encoding));
                        } else if (tagStr.equals(albumTag) && currentEntry != null) {
                            currentEntry.setAlbum(new String(fieldBuf, encoding));
                        } else if (tagStr.equals(styleTag) && currentEntry != null) {
                            currentEntry.setGenre(new String(fieldBuf, encoding));
                        } else if (tagStr.equals(ratioTag) && currentEntry != null) {
                            // Numbers are stored as decimal text. saveDatabase writes getBitrate
                            // under ratioTag and getSampleRate under bitrateTag, and this pairing
                            // reads them back the same way.
                            currentEntry.setBitrate(Integer.parseInt(new String(fieldBuf, encoding)));
                        } else if (tagStr.equals(bitrateTag) && currentEntry != null) {
                            currentEntry.setSampleRate(Integer.parseInt(new String(fieldBuf, encoding)));
                        } else if (tagStr.equals(timeTag) && currentEntry != null) {
                            currentEntry.setDuration(Long.parseLong(new String(fieldBuf, encoding)));
                        } else if (tagStr.equals(sizeTag) && currentEntry != null) {
                            currentEntry.setFileSize(Long.parseLong(new String(fieldBuf, encoding)));
                        } else if (tagStr.equals(releaseTag) && currentEntry != null) {
                            currentEntry.setYear(new String(fieldBuf, encoding));
                        } else if (tagStr.equals(channelTag) && currentEntry != null) {
                            currentEntry.setChannelMode(new String(fieldBuf, encoding));
                        } else if (tagStr.equals(trackTag) && currentEntry != null) {
                            currentEntry.setTrack(new String(fieldBuf, encoding));
                        } else if (tagStr.equals(avatarTag) && currentEntry != null) {
                            currentEntry.setPhotoKey(new String(fieldBuf, encoding));
                        } else if (tagStr.equals(ringbackTag) && currentEntry != null) {
                            currentEntry.setRingback(new String(fieldBuf, encoding));
                        }
                    }
                }
            }
            in.close();
            return true;
        } catch (Exception e) {
            // Any failure, including a truncated file or unparsable number, reports the database
            // as unreadable. Entries read before the failure stay in the lists.
            LyricsScreen.close(in);
            return false;
        } catch (OutOfMemoryError oom) {
            LyricsScreen.close(in);
            return false;
        }
    }

    /**
     * Writes the library, then the ringtones, then one list record per playlist, into one buffer
     * written to the database file in a single call. It is synchronized so two writers cannot
     * interleave output.
     */
    public final synchronized void saveDatabase() {
        if (fileUtil == null) {
            return;
        }
        try {
            if (!FileUtil.ensureDir(new StringBuffer().append(AppState.defaultRoot).append("KuGou/data/").toString())) {
                return;
            }
            String source = "开端";
            String endTag = "结束";
            String listTag = "列表";
            String pathTag = "路径";
            String titleTag = "歌名";
            String singerTag = "歌手";
            String albumTag = "专辑";
            String styleTag = "流派";
            String ratioTag = "比率";
            String bitrateTag = "码率";
            String timeTag = "时间";
            String sizeTag = "大小";
            String releaseTag = "发行";
            String channelTag = "声道";
            String trackTag = "曲号";
            String avatarTag = "头像";
            String ringbackTag = "彩铃";
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            for (int pass = 0; pass < 2; pass++) {
                Vector list = pass == 0 ? songs : ringtones;
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        FileEntry entry = (FileEntry) list.elementAt(i);
                        buffer.write(source.getBytes(encoding));
                        // Empty text fields are left out. Unknown numbers are left out by their
                        // sentinels: -1 for bitrate, sample rate and file size, and 0 for
                        // duration.
                        if (entry.getPath() != null && entry.getPath().length() != 0) {
                            buffer.write(pathTag.getBytes(encoding));
                            byte[] pathBytes = entry.getPath().getBytes(encoding);
                            buffer.write(ByteUtil.intToBytes(pathBytes.length));
                            buffer.write(pathBytes);
                        }
                        if (entry.getTitle() != null && entry.getTitle().length() != 0) {
                            buffer.write(titleTag.getBytes(encoding));
                            byte[] titleBytes = entry.getTitle().getBytes(encoding);
                            buffer.write(ByteUtil.intToBytes(titleBytes.length));
                            buffer.write(titleBytes);
                        }
                        if (entry.getSinger() != null && entry.getSinger().length() != 0) {
                            buffer.write(singerTag.getBytes(encoding));
                            byte[] artistBytes = entry.getSinger().getBytes(encoding);
                            buffer.write(ByteUtil.intToBytes(artistBytes.length));
                            buffer.write(artistBytes);
                        }
                        if (entry.getAlbum() != null && entry.getAlbum().length() != 0) {
                            buffer.write(albumTag.getBytes(encoding));
                            byte[] commentBytes = entry.getAlbum().getBytes(encoding);
                            buffer.write(ByteUtil.intToBytes(commentBytes.length));
                            buffer.write(commentBytes);
                        }
                        if (entry.getGenre() != null && entry.getGenre().length() != 0) {
                            buffer.write(styleTag.getBytes(encoding));
                            byte[] noteBytes = entry.getGenre().getBytes(encoding);
                            buffer.write(ByteUtil.intToBytes(noteBytes.length));
                            buffer.write(noteBytes);
                        }
                        if (entry.getBitrate() != -1) {
                            buffer.write(ratioTag.getBytes(encoding));
                            String idxStr = new StringBuffer().append(entry.getBitrate()).toString();
                            byte[] idxBytes = idxStr.getBytes(encoding);
                            buffer.write(ByteUtil.intToBytes(idxBytes.length));
                            buffer.write(idxBytes);
                        }
                        if (entry.getSampleRate() != -1) {
                            buffer.write(bitrateTag.getBytes(encoding));
                            String cntStr = new StringBuffer().append(entry.getSampleRate()).toString();
                            byte[] cntBytes = cntStr.getBytes(encoding);
                            buffer.write(ByteUtil.intToBytes(cntBytes.length));
                            buffer.write(cntBytes);
                        }
                        if (entry.getDuration() != 0L) {
                            buffer.write(timeTag.getBytes(encoding));
                            String sizeStr = new StringBuffer().append(entry.getDuration()).toString();
                            byte[] sizeBytes = sizeStr.getBytes(encoding);
                            buffer.write(ByteUtil.intToBytes(sizeBytes.length));
                            buffer.write(sizeBytes);
                        }
                        if (entry.getFileSize() != -1L) {
                            buffer.write(sizeTag.getBytes(encoding));
                            String offsetStr = new StringBuffer().append(entry.getFileSize()).toString();
                            byte[] offsetBytes = offsetStr.getBytes(encoding);
                            buffer.write(ByteUtil.intToBytes(offsetBytes.length));
                            buffer.write(offsetBytes);
                        }
                        // Channel mode, year and track are written whenever non-null, even when
                        // empty, giving a record with length 0.
                        if (entry.getChannelMode() != null) {
                            buffer.write(channelTag.getBytes(encoding));
                            byte[] descBytes = entry.getChannelMode().getBytes(encoding);
                            buffer.write(ByteUtil.intToBytes(descBytes.length));
                            buffer.write(descBytes);
                        }
                        if (entry.getYear() != null) {
                            buffer.write(releaseTag.getBytes(encoding));
                            byte[] genreBytes = entry.getYear().getBytes(encoding);
                            buffer.write(ByteUtil.intToBytes(genreBytes.length));
                            buffer.write(genreBytes);
                        }
                        if (entry.getTrack() != null) {
                            buffer.write(trackTag.getBytes(encoding));
                            byte[] urlBytes = entry.getTrack().getBytes(encoding);
                            buffer.write(ByteUtil.intToBytes(urlBytes.length));
                            buffer.write(urlBytes);
                        }
                        if (entry.getPhotoKey() != null && entry.getPhotoKey().length() != 0) {
                            buffer.write(avatarTag.getBytes(encoding));
                            byte[] yearBytes = entry.getPhotoKey().getBytes(encoding);
                            buffer.write(ByteUtil.intToBytes(yearBytes.length));
                            buffer.write(yearBytes);
                        }
                        if (entry.getRingback() != null && entry.getRingback().length() != 0) {
                            buffer.write(ringbackTag.getBytes(encoding));
                            byte[] artistBytes = entry.getRingback().getBytes(encoding);
                            buffer.write(ByteUtil.intToBytes(artistBytes.length));
                            buffer.write(artistBytes);
                        }
                        buffer.write(endTag.getBytes(encoding));
                    }
                }
            }
            if (playlistNames != null) {
                int cnt = playlistNames.size();
                for (int i = 0; i < cnt; i++) {
                    buffer.write(listTag.getBytes(encoding));
                    String name = (String) playlistNames.elementAt(i);
                    // Records hold file paths, so names are converted to paths when showHelp is
                    // off. In path mode the names already are paths.
                    if (!AppState.showHelp) {
                        name = ByteUtil.toFilePath(name, true);
                    }
                    byte[] nameBytes = name.getBytes(encoding);
                    buffer.write(ByteUtil.intToBytes(nameBytes.length));
                    buffer.write(nameBytes);
                }
            }
            buffer.flush();
            FileUtil.writeFile(new StringBuffer().append(AppState.defaultRoot).append("KuGou/data/").toString() + "kugou.db", buffer.toByteArray());
            buffer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the M3U file of every playlist after making sure the playlist directory exists.
     */
    private synchronized void savePlaylists() {
        if (playlistMap == null || fileUtil == null) {
            return;
        }
        FileUtil.ensureDir(new StringBuffer().append(AppState.defaultRoot).append("KuGou/kugouplaylist/").toString());
        Enumeration it = playlistMap.keys();
        while (it.hasMoreElements()) {
            String name = (String) it.nextElement();
            writePlaylistFile(name);
        }
    }

    /**
     * Writes "#EXTM3U" and a newline, then each entry's path on its own line with LF endings.
     * parseM3u reads this same layout back. Entries without a path are left out.
     */
    private void writePlaylistFile(String name) {
        if (fileUtil == null) {
            return;
        }
        Vector _songs = (Vector) playlistMap.get(name);
        try {
            String path = name;
            if (!AppState.showHelp) {
                path = ByteUtil.toFilePath(name, true);
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            buffer.write("#EXTM3U".getBytes("UTF-8"));
            buffer.write(10);
            for (int i = 0; i < _songs.size(); i++) {
                FileEntry entry = (FileEntry) _songs.elementAt(i);
                if (entry.getPath() != null && entry.getPath().length() != 0) {
                    buffer.write(entry.getPath().getBytes("UTF-8"));
                    buffer.write(10);
                }
            }
            buffer.flush();
            FileUtil.writeFile(path, buffer.toByteArray());
            buffer.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
        }
    }

    /**
     * Reads the audition file in the database format with its smaller tag set, including format
     * and name, and keeps at most 10 entries.
     */
    private boolean readAudition() {
        if (fileUtil == null) {
            return false;
        }
        InputStream in = null;
        try {
            String path = new StringBuffer().append(AppState.defaultRoot).append("KuGou/data/").append("audition.lst").toString();
            System.out.println(path);
            if (!FileUtil.exists(path)) {
                return false;
            }
            int[] remainingSize = new int[1];
            in = FileUtil.openInput(path, remainingSize);
            if (in == null) {
                return false;
            }
            String source = "开端";
            String endTag = "结束";
            byte[] tag = new byte[6];
            byte[] lenBuf = new byte[4];
            FileEntry currentEntry = null;
            while (remainingSize[0] > 0) {
                remainingSize[0] -= in.read(tag);
                String tagStr = new String(tag, encoding);
                if (tagStr.equals(source)) {
                    currentEntry = new FileEntry();
                } else if (tagStr.equals(endTag)) {
                    if (auditionList == null) {
                        auditionList = new Vector(10);
                    }
                    // Records after the tenth are ignored. The break leaves the loop and the
                    // stream is closed below.
                    if (auditionList.size() >= 10) break;
                    auditionList.addElement(currentEntry);
                    currentEntry = null;
                } else {
                    remainingSize[0] -= in.read(lenBuf);
                    int len = (int) ByteUtil.bytesToLong(lenBuf);
                    if (len > 0) {
                        byte[] fieldBuf = new byte[len];
                        in.read(fieldBuf);
                        remainingSize[0] -= len;
                        if (tagStr.equals("路径") && currentEntry != null) {
                            currentEntry.setPath(new String(fieldBuf, encoding));
                        } else if (tagStr.equals("歌名") && currentEntry != null) {
                            currentEntry.setTitle(new String(fieldBuf, encoding));
                        } else if (tagStr.equals("歌手") && currentEntry != null) {
                            currentEntry.setSinger(new String(fieldBuf, encoding));
                        } else if (tagStr.equals("时间") && currentEntry != null) {
                            currentEntry.setDuration(Long.parseLong(new String(fieldBuf, encoding)));
                        } else if (tagStr.equals("大小") && currentEntry != null) {
                            currentEntry.setFileSize(Long.parseLong(new String(fieldBuf, encoding)));
                        } else if (tagStr.equals("格式") && currentEntry != null) {
                            currentEntry.setExtension(new String(fieldBuf, encoding));
                        } else if (tagStr.equals("名称") && currentEntry != null) {
                            currentEntry.setName(new String(fieldBuf, encoding));
                        }
                    }
                }
            }
            in.close();
            return true;
        } catch (Exception e) {
            LyricsScreen.close(in);
            return false;
        } catch (OutOfMemoryError oom) {
            LyricsScreen.close(in);
            return false;
        }
    }

    private synchronized void saveAudition() {
        if (auditionList == null || fileUtil == null) {
            return;
        }
        FileUtil.ensureDir(new StringBuffer().append(AppState.defaultRoot).append(AppState.songsDir).toString());
        for (int i = 0; i < auditionList.size(); i++) {
            auditionList.elementAt(i);
            writeAuditionFile();
        }
    }

    /**
     * Rebuilds the whole audition file from auditionList, in the same begin/field/end record
     * layout as the database.
     */
    private void writeAuditionFile() {
        if (fileUtil == null) {
            return;
        }
        try {
            if (!FileUtil.ensureDir(new StringBuffer().append(AppState.defaultRoot).append("KuGou/data/").toString())) {
                return;
            }
            String source = "开端";
            String endTag = "结束";
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            if (auditionList == null) {
                return;
            }
            for (int i = 0; i < auditionList.size(); i++) {
                FileEntry entry = (FileEntry) auditionList.elementAt(i);
                buffer.write(source.getBytes(encoding));
                if (entry.getPath() != null && entry.getPath().length() != 0) {
                    buffer.write("路径".getBytes(encoding));
                    byte[] pathBytes = entry.getPath().getBytes(encoding);
                    buffer.write(ByteUtil.intToBytes(pathBytes.length));
                    buffer.write(pathBytes);
                }
                if (entry.getTitle() != null && entry.getTitle().length() != 0) {
                    buffer.write("歌名".getBytes(encoding));
                    byte[] titleBytes = entry.getTitle().getBytes(encoding);
                    buffer.write(ByteUtil.intToBytes(titleBytes.length));
                    buffer.write(titleBytes);
                }
                if (entry.getSinger() != null && entry.getSinger().length() != 0) {
                    buffer.write("歌手".getBytes(encoding));
                    byte[] artistBytes = entry.getSinger().getBytes(encoding);
                    buffer.write(ByteUtil.intToBytes(artistBytes.length));
                    buffer.write(artistBytes);
                }
                if (entry.getDuration() != 0L) {
                    buffer.write("时间".getBytes(encoding));
                    String sizeStr = new StringBuffer().append(entry.getDuration()).toString();
                    byte[] sizeBytes = sizeStr.getBytes(encoding);
                    buffer.write(ByteUtil.intToBytes(sizeBytes.length));
                    buffer.write(sizeBytes);
                }
                if (entry.getFileSize() != -1L) {
                    buffer.write("大小".getBytes(encoding));
                    String offsetStr = new StringBuffer().append(entry.getFileSize()).toString();
                    byte[] offsetBytes = offsetStr.getBytes(encoding);
                    buffer.write(ByteUtil.intToBytes(offsetBytes.length));
                    buffer.write(offsetBytes);
                }
                if (entry.getExtension() != null && entry.getExtension().length() != 0) {
                    buffer.write("格式".getBytes(encoding));
                    byte[] extBytes = entry.getExtension().getBytes(encoding);
                    buffer.write(ByteUtil.intToBytes(extBytes.length));
                    buffer.write(extBytes);
                }
                if (entry.getName() != null && entry.getName().length() != 0) {
                    buffer.write("名称".getBytes(encoding));
                    byte[] nameBytes = entry.getName().getBytes(encoding);
                    buffer.write(ByteUtil.intToBytes(nameBytes.length));
                    buffer.write(nameBytes);
                }
                buffer.write(endTag.getBytes(encoding));
            }
            buffer.flush();
            FileUtil.writeFile(new StringBuffer().append(AppState.defaultRoot).append("KuGou/data/").toString() + "audition.lst", buffer.toByteArray());
            buffer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans dirPath recursively to depth 10 (levels 0 to 9), queueing M3U files and adding audio
     * files. It returns false when the library is full or AppState.inTransition stops the scan,
     * and true otherwise, including after I/O or permission errors, so the caller goes on with
     * other roots.
     */
    private boolean scanDir(String dirPath, int depth) {
        if (depth >= 10) {
            return true;
        }
        // Counts each directory visited. reloadLibrary and scanFolder reset it to 0 before
        // scanning.
        AppState.snapOffset++;
        try {
            // Mode 1 is Connector.READ. The listing is taken before the connection closes, and the
            // enumeration is read afterwards.
            FileConnection fc = (FileConnection) Connector.open(new StringBuffer().append("file:///").append(dirPath).toString(), 1);
            Enumeration files = fc.list();
            fc.close();
            while (!AppState.inTransition) {
                if (!files.hasMoreElements()) {
                    return true;
                }
                String fileName = (String) files.nextElement();
                new StringBuffer().append(dirPath).append(fileName).toString();
                // FileConnection.list marks subdirectories with a trailing '/', which selects
                // recursion here.
                if (!fileName.endsWith("/")) {
                    if (fileName.toLowerCase().endsWith(".m3u")) {
                        m3uPaths.addElement(new StringBuffer().append(dirPath).append(fileName).toString());
                    } else {
                        for (int i = 0; i < audioExtensions.length; i++) {
                            // Only the first matching suffix counts; the break keeps one file from
                            // being added twice.
                            if (fileName.toLowerCase().endsWith(audioExtensions[i])) {
                                boolean ok = addSong(new FileEntry(new StringBuffer().append(dirPath).append(fileName).toString()));
                                if (!ok) {
                                    return false;
                                }
                                break;
                            }
                        }
                    }
                } else {
                    boolean ok = scanDir(new StringBuffer().append(dirPath).append(fileName).toString(), depth + 1);
                    if (!ok) {
                        return false;
                    }
                }
            }
            // Reached only when the inTransition flag stopped the loop with files still unread.
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return true;
        } catch (SecurityException e) {
            return true;
        }
    }

    /**
     * Parses every queued M3U path and then empties the queue, so a later call does not re-import
     * the same files.
     */
    private void loadM3u() {
        if (playlistMap == null) {
            playlistMap = new Hashtable(5);
        }
        if (playlistNames == null) {
            playlistNames = new Vector(100);
        }
        if (m3uPaths == null || m3uPaths.size() == 0) {
            return;
        }
        for (int i = 0; i < m3uPaths.size(); i++) {
            String m3uPath = (String) m3uPaths.elementAt(i);
            parseM3u(m3uPath);
        }
        m3uPaths.removeAllElements();
    }

    /**
     * Imports one M3U file as a playlist. The 7-byte header must be "#EXTM3U"; then each
     * non-comment line is a path. Paths under a scan root are added to the library if needed and
     * then to the playlist.
     */
    private void parseM3u(String m3uPath) {
        if (fileUtil == null) {
            return;
        }
        try {
            int[] remainingSize = new int[1];
            InputStream in = FileUtil.openInput(m3uPath, remainingSize);
            if (in == null) {
                return;
            }
            byte[] header = new byte[7];
            remainingSize[0] -= in.read(header);
            if (!new String(header, "UTF-8").equals("#EXTM3U")) {
                in.close();
                return;
            }
            String listName = m3uPath;
            if (!AppState.showHelp) {
                listName = ByteUtil.toListName(m3uPath);
            }
            createPlaylist(listName);
            byte[] data = new byte[remainingSize[0]];
            in.read(data);
            in.close();
            // Starts at 1 to skip the byte right after the header, the newline that
            // writePlaylistFile places there.
            int idx = 1;
            while (idx < remainingSize[0]) {
                // skip comment lines
                if (data[idx] == 35) {
                    idx++;
                    while (idx < data.length && data[idx++] != 10) {}
                    continue;
                }
                int start = idx;
                while (idx < data.length && data[idx] != 10) { idx++; }
                // Strips the LF and an optional CR. For data "\n/e/a.mp3\r\n", the scan stops at
                // the LF at 10, end becomes 9, is moved to 8 for the CR, and bytes 1..8 form
                // "/e/a.mp3".
                int end = idx++ - 1;
                if (end >= start && data[end] == 13) end--;
                if (end < start) continue;
                byte[] entryBytes = new byte[end - start + 1];
                System.arraycopy(data, start, entryBytes, 0, entryBytes.length);
                String entryPath = new String(entryBytes, "UTF-8");
                boolean allowed = false;
                for (int j = 0; j < pathPrefixes.length; j++) {
                    if (entryPath.startsWith(pathPrefixes[j])) {
                        allowed = true;
                        break;
                    }
                }
                if (!allowed) {
                    System.out.println(new StringBuffer().append("非法路径").append(entryPath).toString());
                } else {
                    FileEntry entry = new FileEntry(entryPath);
                    // An entry already in the library is reused, so the playlist holds the same
                    // object as songs.
                    if (songs != null && songs.contains(entry)) {
                        FileEntry existing = (FileEntry) songs.elementAt(songs.indexOf(entry));
                        addToPlaylist(existing, listName);
                    } else {
                        // addToPlaylist requires the entry to be in songs, so a file that addSong
                        // files as a ringtone, or refuses because the library is full, does not
                        // join the playlist.
                        addSong(entry);
                        addToPlaylist(entry, listName);
                    }
                    System.out.println(new StringBuffer().append(entryPath).append("已添加到列表").append(listName).toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one file to songs or ringtones after reading its header and tags. It returns false only
     * when the target list already holds more than 1000 entries, so the 1002nd song is refused. A
     * duplicate returns true so a scan carries on.
     */
    public final boolean addSong(FileEntry entry) {
        if (songs == null) {
            songs = new Vector();
        }
        if (songs.size() > 1000) {
            return false;
        }
        if (songs.contains(entry)) {
            System.out.println("已存在曲目!");
            return true;
        }
        try {
            LyricsScreen.readHeader(entry, AppState.canSeek ? 1 : 0, true);
            LyricsScreen.readTags(entry, false, false, true, false);
        } catch (Exception e) {
        }
        long size = ByteUtil.toSeconds(entry.getDuration());
        // A duration of at least 60 seconds makes a song. An unknown duration (0) also counts as a
        // song when the file is larger than 512000 bytes. Everything else becomes a ringtone.
        if (size >= 60L || (size == 0L && entry.getFileSize() > 512000L)) {
            songs.addElement(entry);
            AppState.songCount++;
        } else {
            if (ringtones == null) {
                ringtones = new Vector();
            }
            if (ringtones.size() > 1000) {
                return false;
            }
            if (ringtones.contains(entry)) {
                System.out.println("已存在铃声!");
                return true;
            }
            ringtones.addElement(entry);
            AppState.ringtoneCount++;
        }
        ((Canvas) KuGouPlayer.screen).repaint();
        ((Canvas) KuGouPlayer.screen).serviceRepaints();
        singerMapDirty = true;
        folderMapDirty = true;
        return true;
    }

    /**
     * Keeps the most recent auditions first, at most 10. A repeat moves to the front without
     * saving the file. On a full list, the entry at index 9 is dropped to make room.
     */
    public final boolean addAudition(FileEntry entry) {
        if (entry == null) {
            return false;
        }
        if (auditionList == null) {
            auditionList = new Vector(10);
        }
        if (auditionList.contains(entry)) {
            auditionList.removeElement(entry);
            auditionList.insertElementAt(entry, 0);
            return true;
        }
        if (auditionList.size() >= 10) {
            auditionList.removeElementAt(9);
        }
        auditionList.insertElementAt(entry, 0);
        saveAudition();
        return true;
    }

    // shell sort of the library by title, falling back to the file name
    public final void sortByTitle() {
        // The playing entry is remembered so its new index can be found after the sort moves it.
        FileEntry current = currentSong;
        int gap = 1;
        int count = songs.size();
        // Builds the gap sequence 1, 4, 13, 40 up to the first value above count/3. For 10 songs
        // the gaps are 4 and then 1.
        for (; gap <= count / 3; gap = gap * 3 + 1) {}
        for (; gap > 0; gap = (gap - 1) / 3) {
            for (int i = gap; i < count; i++) {
                FileEntry entry = (FileEntry) songs.elementAt(i);
                int j;
                for (j = i; j - gap >= 0; j -= gap) {
                    FileEntry other = (FileEntry) songs.elementAt(j - gap);
                    String otherKey = other.getTitle();
                    if (otherKey == null) {
                        otherKey = ByteUtil.getFileTitle(other.getPath());
                    }
                    String key = entry.getTitle();
                    if (key == null) {
                        key = ByteUtil.getFileTitle(entry.getPath());
                    }
                    // Stops shifting once the earlier key is not greater, which keeps equal titles
                    // in their existing order within each gap pass.
                    if (otherKey.compareTo(key) <= 0) {
                        break;
                    }
                    songs.setElementAt(other, j);
                }
                songs.setElementAt(entry, j);
            }
        }
        // Only the library is sorted. Other selected lists keep their order and their index stays
        // valid.
        if (currentList == songs) {
            AppState.retryCount = currentIndex = songs.indexOf(current);
            updateCurrent();
        }
    }

    // shell sort of the library by the same key the singer map groups on
    public final void sortByCategory() {
        FileEntry current = currentSong;
        int gap = 1;
        int count = songs.size();
        for (; gap <= count / 3; gap = gap * 3 + 1) {}
        for (; gap > 0; gap = (gap - 1) / 3) {
            for (int i = gap; i < count; i++) {
                FileEntry entry = (FileEntry) songs.elementAt(i);
                int j;
                for (j = i; j - gap >= 0; j -= gap) {
                    FileEntry other = (FileEntry) songs.elementAt(j - gap);
                    // Null keys become "" so that compareTo never receives null. Entries with no
                    // photo key and no singer sort first.
                    String otherKey = other.getPhotoKey();
                    if (otherKey == null) {
                        otherKey = other.getSinger();
                    }
                    if (otherKey == null) {
                        otherKey = "";
                    }
                    String key = entry.getPhotoKey();
                    if (key == null) {
                        key = entry.getSinger();
                    }
                    if (key == null) {
                        key = "";
                    }
                    if (otherKey.compareTo(key) <= 0) {
                        break;
                    }
                    songs.setElementAt(other, j);
                }
                songs.setElementAt(entry, j);
            }
        }
        if (currentList == songs) {
            AppState.retryCount = currentIndex = songs.indexOf(current);
            updateCurrent();
        }
    }

    public final void setPlayerListener(PlayerListener listener) {
        this.playerListener = listener;
    }

    /**
     * Called repeatedly while streaming. It starts the player once enough is buffered, pauses when
     * playback gets within 20 s of the downloaded data, resumes when more has arrived, and shows
     * buffering status. When the download finishes it adds the file to the library once.
     */
    public final void pollDownload() {
        try {
            if (!streaming || downloader == null) {
                return;
            }
            // A failed download shows a status message and leaves streaming mode.
            if (downloader.restartPending) {
                ByteUtil.showStatus("Ошибка загрузки...", 100);
                streaming = false;
                return;
            }
            // Download progress is handled while data is still arriving, and also when a download
            // finished before the first start and the user has not paused.
            if (!downloader.isComplete() || (pendingPlayer && !stopped)) {
                if (hasEnoughBuffer() && !stopped) {
                    AppState.lastFilePath = null;
                    if (pendingPlayer) {
                        pendingPlayer = false;
                        downloaded = false;
                        player.addPlayerListener(playerListener);
                        setVolume(AppState.volume);
                        play();
                        // Some players cannot report the length of a growing file, so the length
                        // is estimated from the bitrate and the total download size.
                        duration = player.getDuration() > 0 ? player.getDuration() : streamDuration();
                        if (currentSong.getDuration() <= 0L) {
                            currentSong.setDuration(duration);
                        }
                    } else {
                        // pause when playback catches up with the downloaded part
                        long available = downloader.downloadedSize * duration / downloader.totalSize;
                        // Stops 20 s (20000000 µs) before the end of the downloaded data. For
                        // example, 30 s available means a stop at 10 s, and bufferOffset records
                        // the bytes already downloaded.
                        if (getPosition() > available - 20000000L) {
                            if (isStarted()) {
                                stopPlayer();
                            }
                            bufferOffset = downloader.downloadedSize;
                        } else if (!isStarted()) {
                            play();
                        }
                    }
                }
                if (!isStarted() && !stopped) {
                    if (downloader.downloadedSize > 0L) {
                        // Shows progress toward the next 100 KB (102400 bytes) since the last
                        // pause. For example, 51200 new bytes shows 50%.
                        ByteUtil.showStatus(new StringBuffer().append("Буферизация...").append((downloader.downloadedSize - bufferOffset) * 100L / 102400L).append("%").toString(), 30);
                    } else {
                        ByteUtil.showStatus("Соединение...", 50);
                    }
                    return;
                }
                return;
            }
            if (downloaded) {
                return;
            }
            // Registers the finished download under the songs directory, named after the current
            // song with the buffer's extension, then saves the database. The downloaded flag keeps
            // this from repeating.
            FileEntry entry = new FileEntry(new StringBuffer().append(AppState.defaultRoot).append(AppState.songsDir).append(currentSong.getName()).append(".").append(bufferExt).toString());
            entry.setName(currentSong.getName());
            entry.setExtension(currentSong.getExtension());
            addSong(entry);
            saveDatabase();
            downloaded = true;
            Toast.show(AppState.historyNames[26]);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Returns downloadedSize divided by totalSize, between 0 and 1 while the total is known, and 0
     * when not streaming.
     */
    public final float getBufferProgress() {
        if (!streaming || downloader == null) {
            return 0.0f;
        }
        return (float)downloader.downloadedSize / (float)downloader.totalSize;
    }

    // a stream's length from its bitrate and download size, for players that can't tell it
    private long streamDuration() {
        FileEntry e = new FileEntry(bufferPath);
        LyricsScreen.readHeader(e, 0, false);
        return e.getBitrate() > 0 ? downloader.totalSize * 8000L / e.getBitrate() : 0L;
    }

    /**
     * Playback can begin once more than 102400 bytes have arrived.
     */
    private boolean hasEnoughBuffer() {
        if (downloader == null) {
            return false;
        }
        return downloader.downloadedSize > 102400L || downloader.isComplete();   // a short song plays once it is all in
    }

    public final boolean isStreaming() {
        return streaming;
    }
}
