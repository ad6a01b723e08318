// Makes gb2312.dat (read by EncodedTextTable) from the JDK's GB2312 charset:
// per character a 6-byte record, the Unicode code as little-endian int32, then its 2 GB2312 bytes.
// Run from this folder: java Gb2312Table.java
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

public class Gb2312Table {
    public static void main(String[] args) throws Exception {
        CharsetDecoder dec = Charset.forName("GB2312").newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int hi = 0xA1; hi <= 0xF7; hi++) {
            for (int lo = 0xA1; lo <= 0xFE; lo++) {
                String s;
                try {
                    s = dec.decode(ByteBuffer.wrap(new byte[]{(byte) hi, (byte) lo})).toString();
                } catch (Exception e) {
                    continue;
                }
                if (s.length() != 1) continue;
                int c = s.charAt(0);
                out.write(new byte[]{(byte) c, (byte) (c >> 8), (byte) (c >> 16), (byte) (c >> 24), (byte) hi, (byte) lo});
            }
        }
        try (FileOutputStream f = new FileOutputStream("gb2312.dat")) {
            out.writeTo(f);
        }
    }
}
