/*
 * Writes a 128-byte ID3v1 tag for a FileEntry into its file through a JSR-75 FileConnection,
 * either overwriting the existing tag at the end or appending one after the last byte. writeTag
 * picks the write offset from the entry's recorded size, fills a zeroed buffer with fixed-width
 * fields and writes it in one call. Text fields go through the bundled GB2312 table when that
 * encoding is asked for and AppState.hasNetwork is false, and through String.getBytes with the
 * given encoding otherwise. trackNumber turns the track text into the single track byte, and
 * failures are reported as false rather than thrown.
 */
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Write ID3 V1 tag into the file
 */
public final class Id3TagWriter {
    /**
     * Write ID3 tag into the file
     * 
     * @param file
     *            instance of FileEntry
     * @param encode
     *            encoding
     * @return true if successful
     */
    public static boolean writeTag(final FileEntry file,
            final String encode) {
        // An entry without an extension is rejected before any file access.
        if (file.getExtension() == null) {
            return false;
        }

        try {
            /**
             * Open the file. A non-positive offset is replaced by the file
             * size, which is then stored back into the entry.
             */
            final FileConnection fc = (FileConnection) Connector.open(ByteUtil
                    .toFileUrl(file.getPath()));
            if (!fc.exists()) {
                fc.close();
                return false;
            }

            long start = file.getFileSize();
            // A non-positive recorded size is treated as unknown, so the real size is read and
            // stored in the entry for later calls.
            if (start <= 0) {
                start = fc.fileSize();
                file.setFileSize(start);
            }

            // With an existing v1 tag the last 128 bytes are overwritten, otherwise the tag is
            // appended; for example a 5000-byte file with a tag is written from 4872, without one
            // from 5000.
            start = file.hasId3v1() ? start - 128 : start;
            if (start < 0) {
                fc.close();
                return false;
            }

            final OutputStream io = fc.openOutputStream(start);
            fc.close();

            // Bytes not set below stay zero, which pads short text and leaves absent fields empty.
            final byte tag[] = new byte[128];

            if (encode.toLowerCase().equals("gb2312") && !AppState.hasNetwork) {
                // Encode the text with the bundled GB2312 table
                final EncodedTextTable encoder = new EncodedTextTable(
                        "/gb2312.dat");

                final byte[] identifier = encoder.decode("TAG");

                System.arraycopy(identifier, 0, tag, 0, identifier.length);

                if (file.getTitle() != null) {
                    final byte[] title = encoder.decode(file.getTitle());

                    // Text longer than its 30-byte slot is cut to its first 30 bytes; the other
                    // slots below follow the same rule with their own widths.
                    System.arraycopy(title, 0, tag, 3, Math.min(title.length, 30));
                }

                if (file.getSinger() != null) {
                    final byte[] tmp = encoder.decode(file.getSinger());

                    System.arraycopy(tmp, 0, tag, 33, Math.min(tmp.length, 30));
                }

                if (file.getAlbum() != null) {
                    final byte[] tmp = encoder.decode(file.getAlbum());

                    System.arraycopy(tmp, 0, tag, 63, Math.min(tmp.length, 30));
                }

                if (file.getYear() != null) {
                    final byte[] tmp = encoder.decode(file.getYear());

                    System.arraycopy(tmp, 0, tag, 93, Math.min(tmp.length, 4));
                }

                // Without a track the comment may use all 30 bytes; with one, it is limited to 28
                // bytes and bytes 125 and 126 hold a zero and the track number, the ID3v1.1
                // layout.
                if (file.getTrack() == null) {
                    if (file.getComment() != null) {
                        final byte[] tmp = encoder.decode(file.getComment());

                        System.arraycopy(tmp, 0, tag, 97, Math.min(tmp.length, 30));
                    }
                } else {
                    if (file.getComment() != null) {
                        final byte[] tmp = encoder.decode(file.getComment());

                        System.arraycopy(tmp, 0, tag, 97, Math.min(tmp.length, 28));
                    }
                    tag[125] = 0;
                    tag[126] = (byte) trackNumber(file.getTrack());
                }

                encoder.dispose();
            } else {
                // Same layout as the table branch, with bytes from the named charset; an
                // unsupported name throws UnsupportedEncodingException, which is caught below as
                // an IOException.
                final byte[] identifier = "TAG".getBytes(encode);

                System.arraycopy(identifier, 0, tag, 0, identifier.length);

                if (file.getTitle() != null) {
                    final byte[] title = file.getTitle().getBytes(encode);

                    System.arraycopy(title, 0, tag, 3, Math.min(title.length, 30));
                }

                if (file.getSinger() != null) {
                    final byte[] tmp = file.getSinger().getBytes(encode);

                    System.arraycopy(tmp, 0, tag, 33, Math.min(tmp.length, 30));
                }

                if (file.getAlbum() != null) {
                    final byte[] tmp = file.getAlbum().getBytes(encode);

                    System.arraycopy(tmp, 0, tag, 63, Math.min(tmp.length, 30));
                }

                if (file.getYear() != null) {
                    final byte[] tmp = file.getYear().getBytes(encode);

                    System.arraycopy(tmp, 0, tag, 93, Math.min(tmp.length, 4));
                }

                if (file.getTrack() == null) {
                    if (file.getComment() != null) {
                        final byte[] tmp = file.getComment().getBytes(encode);

                        System.arraycopy(tmp, 0, tag, 97, Math.min(tmp.length, 30));
                    }
                } else {
                    if (file.getComment() != null) {
                        final byte[] tmp = file.getComment().getBytes(encode);

                        System.arraycopy(tmp, 0, tag, 97, Math.min(tmp.length, 28));
                    }
                    tag[125] = 0;
                    tag[126] = (byte) trackNumber(file.getTrack());
                }
            }

            // Byte 127 gets the index of the genre name in GenreList.genres, searched from the
            // end; a name not in the list stores -1, written as the byte 0xFF.
            if (file.getGenre() != null) {
                int note = -1;

                for (int i = GenreList.genres.length - 1; i >= 0; i--) {
                    if (GenreList.genres[i].equals(file.getGenre())) {
                        note = i;
                        break;
                    }
                }

                tag[127] = (byte) note;
            }

            io.write(tag);
            io.flush();

            io.close();
        } catch (final IOException e) {
            e.printStackTrace();
            return false;
        } catch (final SecurityException e) {
            return false;
        }

        return true;
    }

    // the leading number of a track field such as "3" or "3/12"
    static int trackNumber(String track) {
        // Digits are read up to the first non-digit, so "3/12" gives 3, "12a" gives 12, and empty
        // or non-numeric text gives 0.
        int n = 0;
        for (int i = 0; i < track.length() && track.charAt(i) >= '0' && track.charAt(i) <= '9'; i++) {
            n = n * 10 + track.charAt(i) - '0';
        }
        return n;
    }
}
