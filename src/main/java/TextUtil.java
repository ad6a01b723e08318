import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextUtil {
    private static Font font = Browser.font;

    // 把读取的内容拆分成标签和文本片段
    public static Vector readTokens(InputStreamReader reader) {
        Vector tokens = new Vector(32);
        String pending = "";
        String line;

        // Lines are trimmed and blank ones skipped. Text from consecutive lines is joined with one
        // space, so a tag may span lines. Example: "a<b>c" gives "a", "<b>" and, at the end, "c".
        while ((line = readLine(reader)) != null) {
            String rest = line.trim();
            if (rest.length() != 0) {
                if (pending.length() > 0) {
                    pending =
                            new StringBuffer(String.valueOf(pending)).append(" ").toString();
                }
                int index;
                // Each pass cuts off the text before a '<', then a tag up to '>'. It stops when
                // the rest holds neither, leaving the tail in pending for the next line.
                for (; ; ) {
                    if ((index = rest.indexOf("<")) != -1) {
                        String token = new StringBuffer(String.valueOf(pending)).append(rest.substring(0, index)).toString();

                        if (token.length() > 0) {
                            tokens.addElement(token);
                        }
                        pending = "<";
                        rest = rest.substring(index + 1);
                    }
                    if ((index = rest.indexOf(">")) != -1) {
                        String token = new StringBuffer(String.valueOf(pending)).append(rest.substring(0, index + 1)).toString();

                        if (token.length() > 0) {
                            tokens.addElement(token);
                        }
                        pending = "";
                        rest = rest.substring(index + 1);
                    }
                    index = rest.indexOf("<");
                    if ((index == -1) && (rest.indexOf(">") == -1)) {
                        break;
                    }
                }
                pending = new StringBuffer(String.valueOf(pending)).append(rest).toString();
            }
        }
        // Text or an unclosed tag left at the end of input becomes the last token.
        if (pending.length() > 0) tokens.addElement(pending);
        return tokens;
    }

    /**
     * Returns null only at end of input with nothing read; an empty line returns "". Every
     * character read, line ends included, is added to Browser.loadedBytes.
     */
    private static String readLine(InputStreamReader reader) {
        int i = -1;
        StringBuffer buffer = new StringBuffer();
        try {
            while ((i = reader.read()) != -1) {
                Browser.loadedBytes += 1L;
                char c = (char) i;
                if (c == '\n') {
                    break;
                }
                // Dropping '\r' makes CRLF lines end the same way as LF lines.
                if (c != '\r') buffer.append(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (buffer.length() == 0) {
            if (i == -1) return null;
            return "";
        }
        return buffer.toString();
    }

    /**
     * Replaces hex entities like "&#x41;" with their character. An "&#x" with no later ';' stops
     * the scan, and the text is returned as it stands at that point.
     */
    public static String decodeNumericEntities(String text) {
        int i;
        while ((i = text.indexOf("&#x")) != -1) {
            int j = i;
            int k = text.length();
            for (int m = i; m < k; m++) {
                if (text.charAt(m) == ';') {
                    j = m;
                    break;
                }
            }
            if (j == i) return text;
            // Builds an escape for decodeUnicodeEscapes, left-padded to four digits: "&#x41;"
            // becomes a backslash, 'n' and "0041", which decode to 'A'.
            String str =
                    new StringBuffer("\\n").append("0000".substring(Math.min(4, j - i - 3))).append(text.substring(i + 3, j)).toString();

            str = decodeUnicodeEscapes(str);
            text = new StringBuffer(String.valueOf(text.substring(0, i))).append(str).append(text.substring(j + 1)).toString();
        }
        return text;
    }

    /**
     * A backslash skips itself, the next character and any run of 'u', then reads four hex digits.
     * With fewer than four characters left, the backslash is kept as is. Non-hex digits make
     * parseInt throw NumberFormatException.
     */
    private static String decodeUnicodeEscapes(String text) {
        if (text == null) return null;
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            int j = text.charAt(i);
            if (j == 92) {
                int k = i;
                for (i += 2; (text.length() > i) && (text.charAt(i) == 'u'); i++)
                    ;
                if (text.length() >= i + 4) {
                    String str = text.substring(i, i + 4);
                    j = Integer.parseInt(str, 16);
                    // Together with the loop's i++, this moves past all four digits.
                    i += 3;
                } else {
                    i = k;
                }
            }
            buffer.append((char) j);
        }
        return buffer.toString();
    }

    public static String decodeHtmlEntities(String text) {
        text = replaceAll(text, "&copy;", "(c)");
        text = replaceAll(text, "&lt;", "<");
        text = replaceAll(text, "&gt;", ">");
        text = replaceAll(text, "&nbsp;", " ");

        text = replaceAll(text, "&apos;", "'");
        text = replaceAll(text, "&quot;", "\"");
        text = replaceAll(text, "&#039;", "'");

        text = replaceAll(text, "&#8226;", "\u25aa");
        text = replaceAll(text, "&#34;", "\"");
        text = replaceAll(text, "&shy;", " ");
        text = replaceAll(text, "&amp;", "&");   // last, so that "&amp;lt;" stays "&lt;"
        return text;
    }

    /**
     * Splits text into lines no wider than width pixels in the browser font. A newline ends a line
     * and is dropped. The remainder is always added, so the result has at least one element.
     */
    public static Vector wrapText(String text, int width) {
        Vector lines = new Vector();
        try {
            int i;
            while ((i = measureLine(text, width, false)) != 0) {
                String line;
                if (text.charAt(i - 1) == '\n') line = text.substring(0, i - 1);
                else line = text.substring(0, i);
                lines.addElement(line);

                text = text.substring(i, text.length());
            }
            lines.addElement(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lines;
    }

    /**
     * Returns the length of the next line, counting a newline that ends it, or 0 when the rest
     * fits with no newline. If three characters fit, "abcdef" gives 3. A single character wider
     * than width still returns 1, so wrapText always advances. flag is not read.
     */
    private static int measureLine(String text, int width, boolean flag) {
        int j = 0;

        int k = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                // A leading newline makes a line of length 1, which wrapText turns into an empty
                // line.
                if (i == 0) return k + 1;
                return k + 2;
            }
            j += font.charWidth(text.charAt(i));

            if (j > width) return k + 1;
            k = i;
        }
        return 0;
    }

    /**
     * Drops trailing characters until the text fits; returns "" when even the first character is
     * too wide.
     */
    public static String truncateToWidth(String text, int width) {
        int i = text.length();
        while (font.stringWidth(text) > width) {
            if (--i == 0) {
                text = "";
                break;
            }
            text = text.substring(0, i);
        }
        return text;
    }

    /**
     * If any argument is null, text is returned unchanged. Matches are replaced left to right
     * without rescanning the replacement: replaceAll("aaa", "aa", "b") gives "ba".
     */
    public static String replaceAll(String text, String target, String replacement) {
        int j = 0;
        String rest = text;
        String result = "";
        if ((rest == null) || (target == null) || (replacement == null)) return rest;
        int i;
        while ((i = rest.indexOf(target)) != -1) {
            String before = rest.substring(j, i);
            String after = rest.substring(i + target.length());

            result = new StringBuffer(String.valueOf(result)).append(before).append(replacement).toString();
            rest = after;
        }
        return new StringBuffer(String.valueOf(result)).append(rest).toString();
    }

    public static String resolveUrl(String baseUrl, String link) {
        String result = link;
        if (!link.startsWith("http")) {
            if (link.startsWith("/")) {
                // 47 is '/'.
                if (link.indexOf(47, 1) >= 0) {
                    int i = link.indexOf(47, 1);
                    String prefix = link.substring(0, i + 1);
                    if (baseUrl.indexOf(prefix) >= 0) {
                        i = baseUrl.indexOf(prefix);
                        result =
                                new StringBuffer(String.valueOf(baseUrl.substring(0, i))).append(link).toString();
                    } else {
                        if (baseUrl.lastIndexOf('?') >= 0) {
                            baseUrl = baseUrl.substring(0,
                                    baseUrl.lastIndexOf('?'));
                        }
                        String path = baseUrl.substring(baseUrl.indexOf("://") + 3);
                        int j = path.lastIndexOf('/');
                        if (j >= 0) {
                            j = path.lastIndexOf('/', j - 1);
                            if (j >= 0) {
                                j = baseUrl.indexOf('/',
                                        baseUrl.length() - path.length());

                                result =
                                        new StringBuffer(String.valueOf(baseUrl.substring(0,
                                                j))).append(link).toString();
                            } else {
                                j = baseUrl.lastIndexOf('/');
                                result =
                                        new StringBuffer(String.valueOf(baseUrl.substring(0,
                                                j))).append(link).toString();
                            }
                        } else {
                            result = new StringBuffer(String.valueOf(baseUrl)).append(link).toString();
                        }
                    }
                } else {
                    // The same rule applies to a one-segment link such as "/c".
                    if (baseUrl.lastIndexOf('?') >= 0) {
                        baseUrl = baseUrl.substring(0, baseUrl.lastIndexOf('?'));
                    }
                    String path = baseUrl.substring(baseUrl.indexOf("://") + 3);
                    int k = path.lastIndexOf('/');
                    if (k >= 0) {
                        k = path.lastIndexOf('/', k - 1);
                        if (k >= 0) {
                            k =
                                    baseUrl.indexOf('/', baseUrl.length() - path.length());

                            result =
                                    new StringBuffer(String.valueOf(baseUrl.substring(0,
                                            k))).append(link).toString();
                        } else {
                            k = baseUrl.lastIndexOf('/');
                            result =
                                    new StringBuffer(String.valueOf(baseUrl.substring(0,
                                            k))).append(link).toString();
                        }
                    } else {
                        result = new StringBuffer(String.valueOf(baseUrl)).append(link).toString();
                    }
                }
            } else {
                if (baseUrl.lastIndexOf('?') >= 0) {
                    baseUrl = baseUrl.substring(0, baseUrl.lastIndexOf('?'));
                }
                String path = baseUrl.substring(baseUrl.indexOf("://") + 3);
                int m = path.lastIndexOf('/');
                if (m >= 0) {
                    result =
                            new StringBuffer(String.valueOf(baseUrl.substring(0,
                                    baseUrl.lastIndexOf('/') + 1))).append(link).toString();
                } else {
                    result =
                            new StringBuffer(String.valueOf(baseUrl)).append("/").append(link).toString();
                }
            }
        }
        return result;
    }

    /**
     * Picks the charset from a byte-order mark, from "<?" or "<" encoded in UTF-16 or UTF-32, or
     * from an XML prolog's encoding attribute, and uses UTF-8 otherwise. Returns null if reading
     * fails or the charset is not supported.
     */
    public static InputStreamReader openReader(InputStream stream,
            String encoding) {
        int k = 0;
        char[] buffer = new char[128];
        String charset = null;
        if (stream == null) throw new IllegalArgumentException();
        try {
            int m = 0;
            int n;
            while (k < 4)
                if ((n = stream.read()) != -1) {
                    // m holds the first bytes big-endian: 3C 3F 78 6D gives 1010792557.
                    m = m << 8 | n;
                    buffer[(k++)] = ((char) n);
                } else {
                    break;
                }
            // 根据前四个字节判断编码；直接匹配到的情况跳过后面的 BOM 检查
            detect:
            if (k == 4) {
                // In hex: -131072 is FF FE 00 00, 60 is 00 00 00 3C, 65279 is 00 00 FE FF, 3932223
                // is 00 3C 00 3F, 1006632960 is 3C 00 00 00 and 1006649088 is 3C 00 3F 00.
                scan:
                switch (m) {
                    // FF FE 00 00 is taken as UTF-32LE here, before the UTF-16LE check below could
                    // claim it.
                    case -131072:
                        charset = "UTF-32LE";
                        break detect;
                    case 60:
                        charset = "UTF-32BE";
                        buffer[0] = '<';
                        break detect;
                    case 65279:
                        charset = "UTF-32BE";
                        break detect;
                    case 3932223:
                        charset = "UTF-16BE";
                        buffer[0] = '<';
                        buffer[1] = '?';
                        break detect;
                    case 1006632960:
                        charset = "UTF-32LE";
                        buffer[0] = '<';
                        break detect;
                    case 1006649088:
                        charset = "UTF-16LE";
                        buffer[0] = '<';
                        buffer[1] = '?';
                        break detect;

                    // For "<?xm", reads on through the first '>' and takes the quoted value after
                    // "encoding". With no such attribute, charset stays null and UTF-8 is used.
                    case 1010792557:
                        while (true) {
                            if ((n = stream.read()) == -1) break scan;
                            buffer[(k++)] = ((char) n);
                            if (n == 62) break;
                        }
                        String header = new String(buffer, 0, k);
                        n = header.indexOf("encoding");
                        if (n != -1) {
                            while ((header.charAt(n) != '"') &&
                                    (header.charAt(n) != '\'')) {
                                n++;
                            }
                            n++;
                            int i1 = header.indexOf(
                                    header.charAt(n - 1), n);

                            charset = header.substring(n, i1);
                        }
                        break;
                    default:
                        break;
                }
                // Reached only when no case above broke out of detect. FE FF and FF FE start the
                // UTF-16 marks, and EF BB BF is the UTF-8 mark.
                if ((m & 0xFFFF0000) == -16842752) {
                    charset = "UTF-16BE";
                    buffer[0] = ((char) (buffer[2] << 8 | buffer[3]));
                } else if ((m & 0xFFFF0000) == -131072) {
                    charset = "UTF-16LE";
                    buffer[0] = ((char) (buffer[3] << 8 | buffer[2]));
                } else if ((m & 0xFFFFFF00) == -272908544) {
                    charset = "UTF-8";
                    buffer[0] = buffer[3];
                }
            }
            if (charset == null) charset = "UTF-8";
            // hand the sniffed bytes back to the reader, less a byte-order mark or a consumed <?xml ...?> prolog
            int skip = m == 1010792557 && k > 4 ? k : m == 65279 || m == -131072 ? 4
                    : (m & 0xFFFFFF00) == -272908544 ? 3 : (m >>> 16) == 0xFEFF || (m >>> 16) == 0xFFFE ? 2 : 0;
            // Example: EF BB BF 3C gives a skip of 3, so head holds only 3C.
            final byte[] head = new byte[k - skip];
            // With four bytes read, the replayed bytes come from m, because buffer entries may
            // have been overwritten above. With fewer bytes, or after a prolog, they come from
            // buffer.
            for (int i = 0; i < head.length; i++) head[i] = (byte) (k == 4 ? m >>> (24 - 8 * (skip + i)) : buffer[skip + i]);
            final InputStream rest = stream;
            return new InputStreamReader(new InputStream() {
                private int pos;

                public int read() throws java.io.IOException {
                    return pos < head.length ? head[pos++] & 0xFF : rest.read();
                }

                public int read(byte[] b, int off, int len) throws java.io.IOException {
                    // Capped at the bytes left in head, so one call never mixes replayed and fresh
                    // bytes.
                    return pos < head.length ? super.read(b, off, Math.min(len, head.length - pos)) : rest.read(b, off, len);
                }
            }, charset);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
