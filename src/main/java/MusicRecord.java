/*
 * Stores and looks up ringtone records in one append-only file, music.db, in the data folder under
 * the default root. saveRecord writes a start tag, then each non-empty field as tag, length and
 * UTF-8 bytes, then an end tag, and appends the block. matchesRecord scans the file from the start
 * and rebuilds records field by field. At the first end tag whose record matched both number and
 * channel, it keeps that record in next. Both methods use the same seven tag strings and charset,
 * so a change to one must be made in both.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 用于记载已下载的铃声
 */
public final class MusicRecord {
    // 号码
    private String firstValue;
    // 频道
    private String secondValue;
    // 地址
    String thirdValue;
    // 曲目
    String fourthValue;
    // 文件存放路径
    String fifthValue;

    /**
     * Encodes tags and values on save and decodes them on read. Each three-letter tag takes two
     * bytes per letter in UTF-8, which gives the six bytes matchesRecord reads per tag.
     */
    private String charset = "UTF-8"; // 记录文件的编码

    private String databaseFileName = "music.db"; // 已下载记录

    // 匹配到的已下载记录
    MusicRecord next;

    public MusicRecord(String firstValue, String secondValue, String thirdValue, String fourthValue, String fifthValue) {
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.thirdValue = thirdValue;
        this.fourthValue = fourthValue;
        this.fifthValue = fifthValue;
    }

    /**
     * Empty record that matchesRecord fills field by field as it reads.
     */
    public MusicRecord() {
    }

    /**
     * 保存已下载记录
     *
     * @param record 要保存的记录
     * @return 保存成功时为 true
     */
    public final boolean saveRecord(MusicRecord record) {
        // A null record writes nothing and returns false.
        if (record != null) {
            boolean saved = false;

            new FileUtil();
            try {
                // The data folder must exist or be creatable; otherwise false is returned before
                // anything is written.
                if (!FileUtil.ensureDir(new StringBuffer(String.valueOf(AppState.defaultRoot)).append("KuGou/data/").toString()))
                    return saved;

                // Every tag here has three letters, and the reader takes tags as fixed six-byte
                // blocks, so any new tag must encode to the same length.
                String startTag =  ("Нач");
                String endTag =  ("Кон");
                String numberTag =  ("Ном");
                String channelTag =  ("Кан");
                String addressTag =  ("Адр");
                String trackTag =  ("Трк");
                String pathTag =  ("Пут");

                // The whole record is built in memory and appended in one call, so a failure while
                // encoding leaves the file untouched.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(startTag.getBytes(charset));

                // Null or empty fields are left out, and the reader then leaves that field null.
                // For example, a 5-byte value is written as the 6-byte tag, then the length from
                // intToBytes (read back as four bytes), then the 5 bytes.
                if (record.firstValue != null && record.firstValue.length() != 0) {
                    out.write(numberTag.getBytes(charset));
                    byte numberBytes[] = record.firstValue.getBytes(charset);
                    out.write(ByteUtil.intToBytes(numberBytes.length));
                    out.write(numberBytes);
                }
                if (record.secondValue != null && record.secondValue.length() != 0) {
                    out.write(channelTag.getBytes(charset));
                    byte channelBytes[] = record.secondValue.getBytes(charset);
                    out.write(ByteUtil.intToBytes(channelBytes.length));
                    out.write(channelBytes);
                }

                if (record.thirdValue != null && record.thirdValue.length() != 0) {
                    out.write(addressTag.getBytes(charset));
                    byte addressBytes[] = record.thirdValue.getBytes(charset);
                    out.write(ByteUtil.intToBytes(addressBytes.length));
                    out.write(addressBytes);
                }
                if (record.fourthValue != null && record.fourthValue.length() != 0) {
                    out.write(trackTag.getBytes(charset));
                    byte trackBytes[] = record.fourthValue.getBytes(charset);
                    out.write(ByteUtil.intToBytes(trackBytes.length));
                    out.write(trackBytes);
                }
                if (record.fifthValue != null && record.fifthValue.length() != 0) {
                    out.write(pathTag.getBytes(charset));
                    byte pathBytes[] = record.fifthValue.getBytes(charset);
                    out.write(ByteUtil.intToBytes(pathBytes.length));
                    out.write(pathBytes);
                }

                out.write(endTag.getBytes(charset));
                out.flush();

                // Records are only appended, never rewritten, so older records for the same number
                // and channel remain and the reader returns the first one in file order.
                FileUtil.appendFile(new StringBuffer(String.valueOf(AppState.defaultRoot)).append("KuGou/data/").append(databaseFileName).toString(), out.toByteArray());
                out.close();
                saved = true;
                // Any exception, including a failed append, falls through to the final return
                // false.
                return saved;
            } catch (Exception ebs) {
            }
        }
        return false;
    }

    /**
     * 检查铃声是否已下载，找到时保存到 next
     *
     * @param number 号码
     * @param channel 频道
     * @return 找到号码和频道都匹配的记录时为 true
     */
    public final boolean matchesRecord(String number, String channel) {
        MusicRecord record = null;

        new FileUtil();
        InputStream inputstream = null;
        try {
            String path = new StringBuffer(String.valueOf(AppState.defaultRoot)).append("KuGou/data/").append(databaseFileName).toString();
            System.out.println(path);
            // No file means nothing was ever saved, so the answer is false.
            if (!FileUtil.exists(path)) {
                System.out.println(new StringBuffer("result").append(false).toString());
                return false;
            }

            System.out.println(2);

            int remaining[] = new int[1];
            // The loop treats remaining[0] as the bytes left and counts it down by every read;
            // once it reaches zero the scan ends with false.
            inputstream = FileUtil.openInput(path, remaining);
            if (inputstream != null) {

                String startTag =  ("Нач");
                String endTag =  ("Кон");
                String numberTag =  ("Ном");
                String channelTag =  ("Кан");
                String addressTag =  ("Адр");
                String trackTag =  ("Трк");
                String pathTag =  ("Пут");

                // Tags are read as six bytes and lengths as four, matching the layout saveRecord
                // writes.
                byte tagBytes[] = new byte[6];
                byte lengthBytes[] = new byte[4];
                // The flags are cleared only at an end tag without a full match, not at a start
                // tag.
                boolean numberMatched = false;
                boolean channelMatched = false;
                record = null;
                do {
                    if (remaining[0] <= 0) return false;
                    LyricsScreen.readFully(inputstream, tagBytes, 0, tagBytes.length);
                    remaining[0] -= tagBytes.length;
                    String tagName = new String(tagBytes, charset);
                    // A start tag begins a fresh record; field values read before any start tag
                    // are consumed but not kept, because record is null.
                    if (tagName.equals(startTag)) {
                        record = new MusicRecord();
                        continue;
                    }
                    if (tagName.equals(endTag)) {
                        // Both flags must be set within the same record. For example, if number
                        // matches in record A and channel in record B, then at A's end only one
                        // flag is set and both are cleared, so B alone cannot match.
                        if (numberMatched && channelMatched) {
                            next = record;
                            return true;
                        }
                        numberMatched = false;
                        channelMatched = false;
                        continue;
                    }
                    LyricsScreen.readFully(inputstream, lengthBytes, 0, lengthBytes.length);
                    remaining[0] -= lengthBytes.length;
                    // The length comes back through bytesToLong and is narrowed to int. Zero or
                    // less means no value bytes follow, and the loop moves on to the next tag.
                    int length = (int) ByteUtil.bytesToLong(lengthBytes);
                    if (length <= 0) continue;
                    byte valueBytes[] = new byte[length];
                    LyricsScreen.readFully(inputstream, valueBytes, 0, length);
                    remaining[0] -= length;
                    if (tagName.equals(numberTag) && record != null) {

                        // The comparison is exact and case-sensitive after decoding, and the field
                        // is stored whether or not it matched.
                        if (new String(valueBytes, charset).equals(number))
                            numberMatched = true;
                        record.firstValue = new String(valueBytes, charset);
                        continue;
                    }
                    if (tagName.equals(channelTag) && record != null) {

                        if (new String(valueBytes, charset).equals(channel))
                            channelMatched = true;
                        record.secondValue = new String(valueBytes, charset);
                        continue;
                    }
                    if (tagName.equals(addressTag) && record != null) {
                        record.thirdValue = new String(valueBytes, charset);
                        continue;
                    }
                    if (tagName.equals(trackTag) && record != null) {
                        record.fourthValue = new String(valueBytes, charset);
                        continue;
                    }
                    // A value under an unknown tag is still read past, so the scan stays aligned
                    // on the next tag.
                    if (tagName.equals(pathTag) && record != null)
                        record.fifthValue = new String(valueBytes, charset);
                } while (true);
            }
        } catch (OutOfMemoryError outofmemoryerror) {
        } catch (Exception exception) {
        } finally {
            // The stream is closed on every exit, including the returns inside the loop.
            try {
                if (inputstream != null)
                    inputstream.close();
            } catch (IOException ioexception) {
            }
        }
        // Reached when openInput gives null or when an exception or out-of-memory error is caught;
        // the loop itself leaves only by return.
        return false;
    }
}
