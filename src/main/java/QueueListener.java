/** Told by the download queue when a download has finished. */
public interface QueueListener {
    /**
     * Receives the item of the download that has finished.
     */
    void playSong(DownloadItem task);
}
