/** A song or ringtone of the library; field meanings follow the kugou.db tags. */
public final class FileEntry {
    private String path;
    private String name;
    private String extension;
    private String title;
    private String singer;
    private String album;
    private String genre;        // genre name
    private String year;
    /**
     * Bitrate, sample rate and file size stay -1 until a reader sets them.
     */
    private int bitrate = -1;    // kbps
    private int sampleRate = -1; // Hz
    private long duration;       // microseconds
    private long fileSize = -1L; // bytes
    private String channelMode;
    private String track;        // track number
    private String photoKey;     // avatar: the singer whose photo is shown
    private String ringback;     // ringback info
    private String comment;      // ID3 comment
    private String wmaVersion;
    private long id3v2Size;      // size of the ID3v2 tag at the file start
    private boolean hasId3v1;
    private boolean vbr;
    private boolean original;
    private boolean copyrighted;
    // title and singer as last read or written by the tag editor
    boolean tagsEdited;
    String editedTitle;
    String editedSinger;

    public FileEntry() {
    }

    /**
     * This goes through setPath, so a null path throws here.
     */
    public FileEntry(String path) {
        setPath(path);
    }

    /**
     * Two entries are equal when their paths are equal, whatever their tags. Two null paths are
     * also equal, which keeps equals in step with hashCode.
     */
    public final boolean equals(Object o) {
        if (!(o instanceof FileEntry)) {
            return false;
        }
        String p = ((FileEntry) o).path;
        return path == null ? p == null : path.equals(p);
    }

    public final int hashCode() {
        return path == null ? 0 : path.hashCode();
    }

    public final String getPath() { return path; }
    /** Sets the path and takes the name and extension from it. */
    public final void setPath(String path) {
        // Path must not be null, because lastIndexOf is called on it.
        this.path = path;
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        // A dot at or before the last slash belongs to a folder, so the file has no extension.
        // "e:/a.b/song" gives the name "song" and the extension "". "e:/x.mp3" gives "x" and
        // "mp3", and "x." gives "x" and "".
        if (dot <= slash) {
            dot = path.length();
        }
        this.name = path.substring(slash + 1, dot);
        this.extension = dot < path.length() ? path.substring(dot + 1) : "";
    }
    public final String getName() { return name; }
    public final void setName(String name) { this.name = name; }
    public final String getExtension() { return extension; }
    public final void setExtension(String extension) { this.extension = extension; }
    /**
     * The tag editor's title wins only while tagsEdited is set and it holds a value. Otherwise the
     * title read from the file is returned.
     */
    public final String getTitle() { return tagsEdited && editedTitle != null ? editedTitle : title; }
    public final void setTitle(String title) { this.title = title; }
    /**
     * The singer follows the same rule as the title.
     */
    public final String getSinger() { return tagsEdited && editedSinger != null ? editedSinger : singer; }
    public final void setSinger(String singer) { this.singer = singer; }
    public final String getAlbum() { return album; }
    public final void setAlbum(String album) { this.album = album; }
    public final String getGenre() { return genre; }
    public final void setGenre(String genre) { this.genre = genre; }
    public final String getYear() { return year; }
    public final void setYear(String year) { this.year = year; }
    public final int getBitrate() { return bitrate; }
    public final void setBitrate(int bitrate) { this.bitrate = bitrate; }
    public final int getSampleRate() { return sampleRate; }
    public final void setSampleRate(int sampleRate) { this.sampleRate = sampleRate; }
    public final long getDuration() { return duration; }
    public final void setDuration(long duration) { this.duration = duration; }
    public final long getFileSize() { return fileSize; }
    public final void setFileSize(long fileSize) { this.fileSize = fileSize; }
    public final String getChannelMode() { return channelMode; }
    public final void setChannelMode(String channelMode) { this.channelMode = channelMode; }
    public final String getTrack() { return track; }
    public final void setTrack(String track) { this.track = track; }
    public final String getPhotoKey() { return photoKey; }
    public final void setPhotoKey(String photoKey) { this.photoKey = photoKey; }
    public final String getRingback() { return ringback; }
    public final void setRingback(String ringback) { this.ringback = ringback; }
    public final String getComment() { return comment; }
    public final void setComment(String comment) { this.comment = comment; }
    public final String getWmaVersion() { return wmaVersion; }
    public final long getId3v2Size() { return id3v2Size; }
    public final void setId3v2Size(long id3v2Size) { this.id3v2Size = id3v2Size; }
    public final boolean hasId3v1() { return hasId3v1; }
    public final void setHasId3v1(boolean hasId3v1) { this.hasId3v1 = hasId3v1; }
    public final boolean isVbr() { return vbr; }
    public final void setVbr(boolean vbr) { this.vbr = vbr; }
    public final boolean isOriginal() { return original; }
    public final void setOriginal(boolean original) { this.original = original; }
    public final boolean isCopyrighted() { return copyrighted; }
    public final void setCopyrighted(boolean copyrighted) { this.copyrighted = copyrighted; }
}
