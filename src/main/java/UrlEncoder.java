import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

/**
 * Form-style percent encoding. Letters, digits, "-", "_", "." and "*" stay as they are, and space
 * becomes "+". Every other character is encoded in the chosen charset and written as %XX with
 * upper-case hex.
 */
public final class UrlEncoder {

    private static boolean safeChars[];
    private static String encoding;

    private UrlEncoder() {
    }

    static {
        encoding = "";
        safeChars = new boolean[256];
        for (int ch = 97; ch <= 122; ch++)
            safeChars[ch] = true;

        for (int i = 65; i <= 90; i++)
            safeChars[i] = true;

        for (int j = 48; j <= 57; j++)
            safeChars[j] = true;

        safeChars[32] = true;
        safeChars[45] = true;
        safeChars[95] = true;
        safeChars[46] = true;
        safeChars[42] = true;
        // The default charset comes from the platform property, falling back to UTF-8 when it is
        // absent or blank.
        encoding = System.getProperty("microedition.encoding");
        if (encoding == null || encoding.trim().length() == 0)
            encoding = "UTF-8";
    }

    public static String encode(String s) {
        return encode(s, encoding);
    }

    /**
     * Returns the same content object when nothing was changed. An unsupported charset falls back
     * to the default one.
     */
    public static String encode(String content, String encoding) {
        boolean flag = false;
        boolean flag1 = false;
        StringBuffer buffer = new StringBuffer(content.length());
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(10);
        OutputStreamWriter writer = null;
        try {
            writer = new OutputStreamWriter(byteOutputStream, encoding);
        } catch (UnsupportedEncodingException unsupportedencodingexception) {
            try {
                writer = new OutputStreamWriter(byteOutputStream,
                        UrlEncoder.encoding);
            } catch (UnsupportedEncodingException unsupportedencodingexception1) {
            }
        }
        for (int i = 0; i < content.length(); i++) {
            char c;
            if ((c = content.charAt(i)) < '\u0100' && safeChars[c]) {
                if (c == ' ') {
                    c = '+';
                    flag1 = true;
                }
                buffer.append((char) c);
                flag = true;
            } else {
                try {
                    // After a run of plain characters, a new writer is made for the next encoded
                    // character.
                    if (flag) {
                        writer = new OutputStreamWriter(byteOutputStream,
                                encoding);
                        flag = false;
                    }
                    if (writer != null)
                        writer.write(c);
                    // A high surrogate followed by a low one is written as one pair, so it encodes
                    // as one code point. Example: U+1F600 becomes %F0%9F%98%80 in UTF-8.
                    if (c >= '\uD800' && c <= '\uDBFF' && i + 1 < content.length()) {
                        char c1;
                        if ((c1 = content.charAt(i + 1)) >= '\uDC00'
                                && c1 <= '\uDFFF') {
                            writer.write(c1);
                            i++;
                        }
                    }
                    writer.flush();
                } catch (IOException ioexception) {
                    // A character that fails to encode is dropped from the output.
                    byteOutputStream.reset();
                    continue;
                }
                byte abyte0[] = byteOutputStream.toByteArray();
                for (int j = 0; j < abyte0.length; j++) {
                    buffer.append('%');
                    char c2;
                    // The mask makes negative bytes give 0..15. toHexDigit returns lower case, and
                    // subtracting 32 makes it upper case: byte 0xE9 gives "%E9".
                    if (isAlphanumeric(c2 = toHexDigit(abyte0[j] >> 4 & 0xf, 16)))
                        c2 -= ' ';
                    buffer.append(c2);
                    if (isAlphanumeric(c2 = toHexDigit(abyte0[j] & 0xf, 16)))
                        c2 -= ' ';
                    buffer.append(c2);
                }

                byteOutputStream.reset();
                flag1 = true;
            }
        }

        return flag1 ? buffer.toString() : content;
    }

    private static boolean isAlphanumeric(char c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
    }

    /**
     * 0-9 map to '0'-'9' and 10-15 to 'a'-'f' (87 + 10 = 97). Values outside 0..15 give '\0'.
     */
    private static char toHexDigit(int i, int j) {
        char c = '\0';
        if (i >= 16 || i < 0)
            return c;
        if (i < 10)
            return (char) (48 + i);
        else
            return (char) (87 + i);
    }
}
