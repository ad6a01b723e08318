/** A song or ringtone of the library; field meanings follow the kugou.db tags. */
public final class FileEntry {
    private String path;
    private String name;
    private String extension;
    private String title;
    private String album;        // singer
    private String comment;      // album
    private String note;         // genre name
    private String genre;        // year
    private int index = -1;      // bitrate, kbps
    private int count = -1;      // sample rate, Hz
    private long size;           // duration, microseconds
    private long offset = -1L;   // file size, bytes
    private String description;  // channel mode
    private String url;          // track number
    private String year;         // avatar (singer picture key)
    private String artist;       // ringback info
    private String copyright;    // ID3 comment
    private String tag;          // WMA version
    private long length;         // size of the ID3v2 tag at the file start
    private boolean hasId3v1;
    private boolean vbr;
    private boolean original;
    private boolean copyrighted;
    // title and singer as last read or written by the tag editor
    boolean modified;
    String sourceUrl;
    String mimeType;

    public FileEntry() {
    }

    public FileEntry(String path) {
        setPath(path);
    }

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
        this.path = path;
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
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
    public final String getTitle() { return modified && sourceUrl != null ? sourceUrl : title; }
    public final void setTitle(String title) { this.title = title; }
    public final String getAlbum() { return modified && mimeType != null ? mimeType : album; }
    public final void setAlbum(String album) { this.album = album; }
    public final String getComment() { return comment; }
    public final void setComment(String comment) { this.comment = comment; }
    public final String getNote() { return note; }
    public final void setNote(String note) { this.note = note; }
    public final String getGenre() { return genre; }
    public final void setGenre(String genre) { this.genre = genre; }
    public final int getIndex() { return index; }
    public final void setIndex(int index) { this.index = index; }
    public final int getCount() { return count; }
    public final void setCount(int count) { this.count = count; }
    public final long getSize() { return size; }
    public final void setSize(long size) { this.size = size; }
    public final long getOffset() { return offset; }
    public final void setOffset(long offset) { this.offset = offset; }
    public final String getDescription() { return description; }
    public final void setDescription(String description) { this.description = description; }
    public final String getUrl() { return url; }
    public final void setUrl(String url) { this.url = url; }
    public final String getTrack() { return url; }
    public final String getYear() { return year; }
    public final void setYear(String year) { this.year = year; }
    public final String getArtist() { return artist; }
    public final void setArtist(String artist) { this.artist = artist; }
    public final String getCopyright() { return copyright; }
    public final void setCopyright(String copyright) { this.copyright = copyright; }
    public final String getTag() { return tag; }
    public final long getLength() { return length; }
    public final void setLength(long length) { this.length = length; }
    public final boolean isDirectory() { return hasId3v1; }
    public final void setDirectory(boolean hasId3v1) { this.hasId3v1 = hasId3v1; }
    public final boolean isValid() { return vbr; }
    public final void setValid(boolean vbr) { this.vbr = vbr; }
    public final boolean isReadOnly() { return original; }
    public final void setReadOnly(boolean original) { this.original = original; }
    public final boolean isHidden() { return copyrighted; }
    public final void setHidden(boolean copyrighted) { this.copyrighted = copyrighted; }
}
