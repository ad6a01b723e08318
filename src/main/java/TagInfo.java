/**
 * ID3 tag information.
 */
public final class TagInfo {
    /** Track number */
    private String trackText;

    /** Title */
    private String title;

    /** Artist */
    private String artist;

    /** Album */
    private String album;

    /** Year */
    private String year;

    /** Comment */
    private String comment;

    /**
     * Clear track, title and artist
     */
    public final void clear() {
        // Album, year and comment are not reset and keep their last values.
        trackText = null;
        title = null;
        artist = null;
    }

    /**
     * Set Track
     */
    public final void setTrack(final String track) {
        this.trackText = track;
    }

    /**
     * Set title
     * 
     * @param title
     *            title
     */
    public final void setTitle(final String title) {
        this.title = title;
    }

    /**
     * Set artist
     * 
     * @param artist
     *            artist
     */
    public final void setArtist(final String artist) {
        this.artist = artist;
    }

    /**
     * Set album
     * 
     * @param album
     *            album
     */
    public final void setAlbum(final String album) {
        this.album = album;
    }

    /**
     * Set year
     * 
     * @param year
     *            year
     */
    public final void setYear(final String year) {
        this.year = year;
    }

    /**
     * Set comment
     * 
     * @param comment
     *            comment
     */
    public final void setComment(final String comment) {
        this.comment = comment;
    }

    /**
     * Returns track number
     * 
     * @return track number
     */
    public final int getTrack() {
        // Missing or empty track text reads as track 0.
        if (trackText == null || trackText.equals("")) {
            return 0;
        }

        try {
            // Only a plain integer parses. "3/12" or " 3" throws and yields 0, while "-2" returns
            // -2.
            return Integer.parseInt(trackText);
        } catch (final Exception e) {
            return 0;
        }
    }

    /**
     * Returns artist
     * 
     * @return artist
     */
    public final String getArtist() {
        return artist;
    }

    /**
     * Returns album
     * 
     * @return album
     */
    public final String getAlbum() {
        return album;
    }

    /**
     * Returns year
     * 
     * @return year
     */
    public final String getYear() {
        return year;
    }

    /**
     * Returns comment
     * 
     * @return comment
     */
    public final String getComment() {
        return comment;
    }

    /**
     * Returns title
     * 
     * @return title
     */
    public final String getTitle() {
        return title;
    }
}
