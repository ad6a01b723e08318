/*
 * Writes a FileEntry's title, artist, album, year, comment, track and genre into an MP3 file,
 * either as a 128-byte ID3v1 block at the end or as an ID3v2.3 tag at the start. The v1 path opens
 * the file once and overwrites or appends the block in place, at an offset taken from the cached
 * or current file size. The v2 path builds the header and frames in memory. It writes them,
 * followed by the audio after the old v2 tag, into a sibling file whose URL ends in an extra "1",
 * then deletes the original and renames the copy to the original name. The two private helpers
 * read and skip exact byte counts for that copy. Each write method reports a non-mp3 extension or
 * a caught error by returning false.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class Mp3TagWriter {

    /**
     * Пишет в конец файла id3v1 тег
     */
    public static boolean writeId3v1Tag(FileEntry fileEntry, String charset) {
        // A null extension is rejected before toLowerCase can throw on it; the test below is
        // case-insensitive, so "MP3" passes too.
        if (fileEntry.getExtension() == null) {
            return false;
        }

        if (!fileEntry.getExtension().toLowerCase().equals("mp3")) {
            return false;
        }

        FileConnection fileConnection = null;
        OutputStream outputStream = null;
        try {
            // Connector.open without a mode opens the file read-write, which the openOutputStream
            // call below needs.
            fileConnection = (FileConnection) Connector.open(ByteUtil.toFileUrl(fileEntry.getPath()));
            if (!fileConnection.exists()) {
                return false;
            }

            long offset;

            // A cached size of zero or less counts as unknown: the real size is read from the
            // connection and stored back into the entry for later calls.
            offset = fileEntry.getFileSize();

            if (offset <= 0) {
                offset = fileConnection.fileSize();
                fileEntry.setFileSize(offset);
            }

            // перезаписываем последние 128 байт файла
            if (fileEntry.hasId3v1()) {
                // With an existing tag the old block is overwritten, e.g. a 4,000,128-byte file is
                // written from offset 4,000,000; without one, offset stays at the file size and
                // the block is appended.
                offset -= 128;
            }

            // Reached when the entry claims a tag but the size is under 128 bytes; nothing is
            // written then.
            if (offset < 0) {
                return false;
            }

            // openOutputStream(offset) starts writing at that byte, so the 128 bytes land exactly
            // over the old block or right after the audio.
            outputStream = fileConnection.openOutputStream(offset);

            // Zero-filled, so every field left unset stays NUL-padded. Layout: 0–2 "TAG", 3–32
            // title, 33–62 artist, 63–92 album, 93–96 year, 97–126 comment (97–124 with a track),
            // 127 genre.
            byte[] rawTag = new byte[128];
            //в зависимости от кодировки делаем
            if (charset.toLowerCase().equals("gb2312") && !AppState.hasNetwork) {
                // Here the table's decode is what turns each string into the bytes copied into the
                // block.
                EncodedTextTable table = new EncodedTextTable("/gb2312.dat");
                byte[] data = table.decode("TAG");
                System.arraycopy(data, 0, rawTag, 0, data.length);
                if (fileEntry.getTitle() != null) {
                    data = table.decode(fileEntry.getTitle());
                    // Each copy is capped by Math.min, so longer text is cut at the field's byte
                    // width and shorter text leaves the rest zero; a 40-byte title keeps its first
                    // 30 bytes.
                    System.arraycopy(data, 0, rawTag, 3, Math.min(data.length, 30));
                }
                if (fileEntry.getSinger() != null) {
                    data = table.decode(fileEntry.getSinger());
                    System.arraycopy(data, 0, rawTag, 33, Math.min(data.length, 30));
                }
                if (fileEntry.getAlbum() != null) {
                    data = table.decode(fileEntry.getAlbum());
                    System.arraycopy(data, 0, rawTag, 63, Math.min(data.length, 30));
                }
                if (fileEntry.getYear() != null) {
                    data = table.decode(fileEntry.getYear());
                    System.arraycopy(data, 0, rawTag, 93, Math.min(data.length, 4));
                }
                // With a track number the v1.1 layout applies: the comment shrinks to 28 bytes,
                // byte 125 stays zero as the marker and byte 126 holds the track.
                if (fileEntry.getTrack() == null) {
                    if (fileEntry.getComment() != null) {
                        data = table.decode(fileEntry.getComment());
                        System.arraycopy(data, 0, rawTag, 97, Math.min(data.length, 30));
                    }
                } else {
                    if (fileEntry.getComment() != null) {
                        data = table.decode(fileEntry.getComment());
                        System.arraycopy(data, 0, rawTag, 97, Math.min(data.length, 28));
                    }
                    rawTag[125] = 0;
                    // The cast keeps only the low 8 bits of the value from
                    // Id3TagWriter.trackNumber.
                    rawTag[126] = (byte) Id3TagWriter.trackNumber(fileEntry.getTrack());
                }
                table.dispose();
            } else {
                // Each field is encoded twice, once to copy and once for its length. An
                // unsupported charset throws UnsupportedEncodingException, an IOException, so the
                // method returns false before any byte is written.
                System.arraycopy("TAG".getBytes(charset), 0, rawTag, 0, "TAG".getBytes(charset).length);
                if (fileEntry.getTitle() != null) {
                    System.arraycopy(fileEntry.getTitle().getBytes(charset), 0, rawTag, 3, Math.min(fileEntry
                            .getTitle().getBytes(charset).length, 30));
                }
                if (fileEntry.getSinger() != null) {
                    System.arraycopy(fileEntry.getSinger().getBytes(charset), 0, rawTag, 33, Math.min(fileEntry
                            .getSinger().getBytes(charset).length, 30));
                }
                if (fileEntry.getAlbum() != null) {
                    System.arraycopy(fileEntry.getAlbum().getBytes(charset), 0, rawTag, 63, Math.min(fileEntry
                            .getAlbum().getBytes(charset).length, 30));
                }
                if (fileEntry.getYear() != null) {
                    System.arraycopy(fileEntry.getYear().getBytes(charset), 0, rawTag, 93, Math.min(fileEntry
                            .getYear().getBytes(charset).length, 4));
                }
                if (fileEntry.getTrack() == null) {
                    if (fileEntry.getComment() != null) {
                        System.arraycopy(fileEntry.getComment().getBytes(charset), 0, rawTag, 97, Math.min(fileEntry
                                .getComment().getBytes(charset).length, 30));
                    }
                } else {
                    if (fileEntry.getComment() != null) {
                        System.arraycopy(fileEntry.getComment().getBytes(charset), 0, rawTag, 97, Math.min(fileEntry
                                .getComment().getBytes(charset).length, 28));
                    }
                    rawTag[125] = 0;
                    rawTag[126] = (byte) Id3TagWriter.trackNumber(fileEntry.getTrack());
                }
            }


            // Byte 127 is set only when a genre is given; otherwise it stays 0. The list is
            // searched from the end, so a name listed twice maps to its higher index, and an
            // unknown name stores -1 (0xFF).
            if (fileEntry.getGenre() != null) {
                // индекс жанра в списке, -1 если не найден
                byte gindex = -1;
                for (int i = GenreList.names.length - 1; i >= 0; i--) {
                    if (GenreList.names[i].equals(fileEntry.getGenre())) {
                        gindex = (byte) i;
                        break;
                    }
                }

                // Indices above 127 wrap through the byte cast but keep their 8-bit value, e.g.
                // 130 is stored as -126, bits 0x82.
                rawTag[127] = gindex;
            }
            outputStream.write(rawTag);

            outputStream.flush();
            outputStream.close();
            fileConnection.close();
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            // The finally block runs on every exit, including the early returns for a missing file
            // or negative offset, and closes whatever was opened; errors while closing are
            // ignored.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (fileConnection != null) {
                    fileConnection.close();
                }
            } catch (IOException ex) {
            }
        }

        // Reached only after an IOException was caught and printed.
        return false;

    }

    /**
     * Пишет в начале файла id3v2 тег
     */
    public final boolean writeId3v2Tag(FileEntry fileEntry, String charset) {
        if (fileEntry.getExtension() == null) {
            return false;
        }

        if (!fileEntry.getExtension().toLowerCase().equals("mp3")) {
            return false;
        }

        int totalSize = 0;
        byte[] titleTag = null;
        byte[] artistTag = null;
        byte[] albumTag = null;
        byte[] yearTag = null;
        byte[] genreTag = null;
        byte[] commentTag = null;
        int titleSize = 0;
        int artistSize = 0;
        int albumSize = 0;
        int yearSize = 0;
        int commentSize = 0;
        int genreSize = 0;

        byte[] titleBytes = null;
        byte[] artistBytes = null;
        byte[] albumBytes = null;
        byte[] yearBytes = null;
        byte[] commentBytes = null;
        byte[] genreBytes = null;
        // Every charset starting with "UTF", UTF-8 included, is replaced, so all frames in this
        // tag share one encoding.
        if (charset.toUpperCase().startsWith("UTF")) {
            charset = "UTF-16";   // ID3v2.3 has Unicode text only as UTF-16 with a byte order mark
        }
        // frame text encoding: 1 UTF-16 (with BOM), else 0
        byte enc = (byte) (charset.equals("UTF-16") ? 1 : 0);

        // A null field gives size 0 and no frame; any encoding failure returns false before the
        // file is opened.
        try {
            if (fileEntry.getTitle() != null) {
                titleBytes = fileEntry.getTitle().getBytes(charset);
                titleSize = titleBytes.length;
            }
            if (fileEntry.getSinger() != null) {
                artistBytes = fileEntry.getSinger().getBytes(charset);
                artistSize = artistBytes.length;
            }
            if (fileEntry.getAlbum() != null) {
                albumBytes = fileEntry.getAlbum().getBytes(charset);
                albumSize = albumBytes.length;
            }
            if (fileEntry.getYear() != null) {
                yearBytes = fileEntry.getYear().getBytes(charset);
                yearSize = yearBytes.length;
            }
            if (fileEntry.getComment() != null) {
                commentBytes = fileEntry.getComment().getBytes(charset);
                commentSize = commentBytes.length;
            }
            if (fileEntry.getGenre() != null) {
                genreBytes = fileEntry.getGenre().getBytes(charset);
                genreSize = genreBytes.length;
            }

        } catch (Exception e) {
            return false;
        }

        // Each present text frame gets an 11-byte buffer: the 10-byte frame header plus the
        // encoding byte. totalSize adds buffers and text but not the 10-byte tag header, which the
        // ID3v2 size field excludes; a 5-byte title in encoding 0 adds 16.
        if (titleSize != 0) {
            titleTag = new byte[11];
            totalSize += titleBytes.length + titleTag.length;
        }
        if (artistSize != 0) {
            artistTag = new byte[11];
            totalSize += artistBytes.length + artistTag.length;
        }
        if (albumSize != 0) {
            albumTag = new byte[11];
            totalSize += albumBytes.length + albumTag.length;
        }
        if (yearSize != 0) {
            yearTag = new byte[11];
            totalSize += yearBytes.length + yearTag.length;
        }
        if (genreSize != 0) {
            genreTag = new byte[11];
            totalSize += genreBytes.length + genreTag.length;
        }
        if (commentSize != 0) {
            // The comment frame adds a 3-byte language field and an empty description ended by one
            // NUL, or two in UTF-16, giving 15 or 16 bytes; all of these bytes stay zero.
            commentTag = new byte[enc == 1 ? 16 : 15];
            totalSize += commentBytes.length + commentTag.length;
        }

        // Tag header: "ID3", version 3.0, no flags, then the size as four 7-bit groups, high group
        // first. For totalSize 300 the bytes are 00 00 02 2C, since 300 = 2·128 + 44; only the low
        // 28 bits of totalSize are kept.
        byte[] mp3Tag = new byte[10];
        mp3Tag[0] = 'I';
        mp3Tag[1] = 'D';
        mp3Tag[2] = '3';
        mp3Tag[3] = 0x03;
        mp3Tag[4] = 0x00;
        mp3Tag[5] = 0x00;
        mp3Tag[6] = 0x00;
        mp3Tag[7] = 0x00;
        mp3Tag[8] = 0x00;
        mp3Tag[9] = 0x00;
        mp3Tag[6] |= (byte) (((byte) (totalSize >> 21) & 0x7F));
        mp3Tag[7] |= (byte) (((byte) (totalSize >> 14) & 0x7F));
        mp3Tag[8] |= (byte) (((byte) (totalSize >> 7) & 0x7F));
        mp3Tag[9] |= (byte) (((byte) (totalSize) & 0x7F));

        if (titleSize != 0) {
            // фрейм SongTitle
            int frameSize = titleSize + 1;
            // Frame size counts the encoding byte plus the text and excludes the 10-byte frame
            // header; the artist, album, year and genre frames below repeat this layout with their
            // own four-letter IDs.
            titleTag[0] = 'T';
            titleTag[1] = 'I';
            titleTag[2] = 'T';
            titleTag[3] = '2';
            titleTag[4] = 0x00;
            titleTag[5] = 0x00;
            titleTag[6] = 0x00;
            titleTag[7] = 0x00;

            // Unlike the tag header, frame sizes are plain 32-bit big-endian; each compound |=
            // narrows the shifted int to its low 8 bits, so a 14-byte frame gives 00 00 00 0E.
            titleTag[4] |= (frameSize >> 24);
            titleTag[5] |= (frameSize >> 16);
            titleTag[6] |= (frameSize >> 8);
            titleTag[7] |= (frameSize);
            titleTag[8] = 0x00;
            titleTag[9] = 0x00;
            titleTag[10] = enc;
        }
        if (artistSize != 0) {
            // фрейм Artist
            int frameSize = artistSize + 1;
            artistTag[0] = 'T';
            artistTag[1] = 'P';
            artistTag[2] = 'E';
            artistTag[3] = '1';
            artistTag[4] = 0x00;
            artistTag[5] = 0x00;
            artistTag[6] = 0x00;
            artistTag[7] = 0x00;

            artistTag[4] |= (frameSize >> 24);
            artistTag[5] |= (frameSize >> 16);
            artistTag[6] |= (frameSize >> 8);
            artistTag[7] |= (frameSize);
            artistTag[8] = 0x00;
            artistTag[9] = 0x00;
            artistTag[10] = enc;
        }
        if (albumSize != 0) {
            // фрейм Album
            int frameSize = albumSize + 1;
            albumTag[0] = 'T';
            albumTag[1] = 'A';
            albumTag[2] = 'L';
            albumTag[3] = 'B';
            albumTag[4] = 0x00;
            albumTag[5] = 0x00;
            albumTag[6] = 0x00;
            albumTag[7] = 0x00;

            albumTag[4] |= (frameSize >> 24);
            albumTag[5] |= (frameSize >> 16);
            albumTag[6] |= (frameSize >> 8);
            albumTag[7] |= (frameSize);
            albumTag[8] = 0x00;
            albumTag[9] = 0x00;
            albumTag[10] = enc;
        }
        if (yearSize != 0) {
            // фрейм Year
            int frameSize = yearSize + 1;
            yearTag[0] = 'T';
            yearTag[1] = 'Y';
            yearTag[2] = 'E';
            yearTag[3] = 'R';
            yearTag[4] = 0x00;
            yearTag[5] = 0x00;
            yearTag[6] = 0x00;
            yearTag[7] = 0x00;

            yearTag[4] |= (frameSize >> 24);
            yearTag[5] |= (frameSize >> 16);
            yearTag[6] |= (frameSize >> 8);
            yearTag[7] |= (frameSize);
            yearTag[8] = 0x00;
            yearTag[9] = 0x00;
            yearTag[10] = enc;
        }
        if (commentSize != 0) {
            // фрейм Comment
            int frameSize = commentSize + commentTag.length - 10;
            // Size covers the encoding, language and description bytes plus the text: with
            // encoding 0 and a 20-byte comment, 20 + 15 − 10 = 25.
            commentTag[0] = 'C';
            commentTag[1] = 'O';
            commentTag[2] = 'M';
            commentTag[3] = 'M';
            commentTag[4] = 0x00;
            commentTag[5] = 0x00;
            commentTag[6] = 0x00;
            commentTag[7] = 0x00;

            commentTag[4] |= (frameSize >> 24);
            commentTag[5] |= (frameSize >> 16);
            commentTag[6] |= (frameSize >> 8);
            commentTag[7] |= (frameSize);
            commentTag[8] = 0x00;
            commentTag[9] = 0x00;
            commentTag[10] = enc;
            commentTag[11] = 0x00;
            commentTag[12] = 0x00;
            commentTag[13] = 0x00;
            commentTag[14] = 0x00;

        }
        if (genreSize != 0) {
            // фрейм Genre
            int frameSize = genreSize + 1;
            // Genre is stored as its text name here, not as the numeric list index used by the v1
            // tag.
            genreTag[0] = 'T';
            genreTag[1] = 'C';
            genreTag[2] = 'O';
            genreTag[3] = 'N';
            genreTag[4] = 0x00;
            genreTag[5] = 0x00;
            genreTag[6] = 0x00;
            genreTag[7] = 0x00;

            genreTag[4] |= (frameSize >> 24);
            genreTag[5] |= (frameSize >> 16);
            genreTag[6] |= (frameSize >> 8);
            genreTag[7] |= (frameSize);
            genreTag[8] = 0x00;
            genreTag[9] = 0x00;
            genreTag[10] = enc;
        }

        OutputStream outputStream = null;
        InputStream sourceInputStream = null;

        FileConnection source = null;
        FileConnection dest = null;

        try {
            String path = fileEntry.getPath();
            // The source is opened read-write because it is deleted after the copy; its size is
            // read before anything is written.
            source = (FileConnection) Connector.open(ByteUtil.toFileUrl(path), Connector.READ_WRITE);
            sourceInputStream = source.openInputStream();
            long sourceSize = source.fileSize();
            // The copy lives next to the source under the same URL plus "1"; truncating to zero
            // clears any content left at that name earlier.
            dest = (FileConnection) Connector.open(ByteUtil.toFileUrl(path) + "1", Connector.READ_WRITE);

            if (!dest.exists()) {
                dest.create();
            }
            dest.truncate(0);
            outputStream = dest.openOutputStream();
            outputStream.write(mp3Tag);

            // Frames follow the header in the order title, artist, album, year, comment, genre;
            // only frames counted in totalSize are written, so the header size matches the bytes
            // written.
            if (titleSize != 0) {
                outputStream.write(titleTag);
                outputStream.write(titleBytes);
            }

            if (artistSize != 0) {
                outputStream.write(artistTag);
                outputStream.write(artistBytes);
            }
            if (albumSize != 0) {
                outputStream.write(albumTag);
                outputStream.write(albumBytes);
            }
            if (yearSize != 0) {
                outputStream.write(yearTag);
                outputStream.write(yearBytes);
            }
            if (commentSize != 0) {
                outputStream.write(commentTag);
                outputStream.write(commentBytes);
            }
            if (genreSize != 0) {
                outputStream.write(genreTag);
                outputStream.write(genreBytes);
            }
            System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

            // пропускаем старый тег и копируем остаток исходного файла
            long offset = fileEntry.getId3v2Size();
            // remaining is the audio after the old tag, e.g. a 5,000,000-byte file with a
            // 2,048-byte tag copies 4,997,952 bytes.
            long remaining = sourceSize - offset;
            skipBytes(sourceInputStream, offset);
            // Copies in 5,120-byte chunks; the last chunk gets a buffer sized to what is left, so
            // readFully never asks past the end. With 12,000 bytes left the reads are 5,120, 5,120
            // and 1,760.
            byte[] buffer = new byte[5120];
            for (; remaining > 0; remaining -= buffer.length) {
                if (remaining < 5120) {
                    buffer = new byte[(int) remaining];
                }
                readFully(sourceInputStream, buffer);
                outputStream.write(buffer);
            }

            outputStream.flush();
            outputStream.close();
            sourceInputStream.close();
            // The source is deleted only after the copy is complete and closed; setting source to
            // null then tells the catch block not to delete dest, since from here on the copy
            // holds the only full file.
            source.delete();
            source.close();
            source = null;
            // rename takes a bare file name, rebuilt from the entry's name and extension, so the
            // copy keeps its directory and takes the original name.
            dest.rename(fileEntry.getName() + "." + fileEntry.getExtension());
            dest.close();

        } catch (Exception ex) {
            // Any exception, a short read included, leads here: open streams and connections are
            // closed and the method returns false.
            ex.printStackTrace();
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (sourceInputStream != null) {
                    sourceInputStream.close();
                }
                if (source != null) {
                    if (dest != null && dest.exists()) {
                        dest.delete();   // the song is still whole: drop the partial copy
                    }
                    source.close();
                }
                if (dest != null) {
                    dest.close();
                }
            }
            catch (Exception signEx) {
                System.out.println("exception when close");
                signEx.printStackTrace();
            }
            ex.printStackTrace();
            return false;
        }

        return true;

    }

    /**
     * Reads and discards exactly length bytes, at most 10 KiB per read, looping because read may
     * return fewer bytes than asked; end of stream before that throws IOException. A length of 0
     * makes one zero-length read and returns. For 25,000 bytes the reads are at least 10,240,
     * 10,240 and 4,520.
     */
    private static void skipBytes(InputStream inputStream, long length) throws IOException {
        final int max_buffer_size = 10 * 1024;
        byte[] buffer = new byte[max_buffer_size];
        long bytes = 0;
        long delta = 0;
        if (length > buffer.length) {
            if ((bytes = inputStream.read(buffer, 0, buffer.length)) == -1) {
                throw new IOException("eof when skipbytes");
            }
            delta = length - bytes;
        }
        else {
            if ((bytes = inputStream.read(buffer, 0, (int) (length))) == -1) {
                throw new IOException("eof when skipbytes");
            }
            delta = length - bytes;
        }

        while (delta > 0) {// пропускаем остаток
            if (delta > buffer.length) {
                if ((bytes = inputStream.read(buffer, 0, buffer.length)) == -1) {
                    throw new IOException("eof when skipbytes");
                }
                delta -= bytes;
            }
            else {
                if ((bytes = inputStream.read(buffer, 0, (int) (delta))) == -1) {
                    throw new IOException("eof when skipbytes");
                }
                delta -= bytes;
            }
        }
    }

    /**
     * Fills b completely, retrying after short reads; end of stream before b is full throws
     * IOException, and an empty array returns after one zero-length read.
     */
    private static void readFully(InputStream inputStream, byte[] b) throws IOException {
        long bytes = 0;
        long total = 0;
        if ((bytes = inputStream.read(b, 0, (int) (long) (b.length))) == -1) {
            throw new IOException("eof when skipbytes");
        }
        total = bytes;
        while (total < (long) b.length) {
            if ((bytes = inputStream.read(b, (int) (total), (int) (b.length - total))) == -1) {
                throw new IOException("eof when skipbytes");
            }
            total += bytes;
        }
    }

}
