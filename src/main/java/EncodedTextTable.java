/*
 * Builds a lookup from character codes to two-byte encodings out of a bundled binary resource,
 * then uses it to turn strings into bytes. The constructor loads the whole resource through
 * readAll and fills the table, decode reads it once per character, and dispose empties it, so it
 * must be the last call.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class EncodedTextTable {
  private Hashtable table = new Hashtable();

  // Each entry holds a 4-byte little-endian char code followed by its 2-byte encoding.
  public EncodedTextTable(String resourceName) {
    InputStream in = readAll(getClass().getResourceAsStream(resourceName));
    byte[] keyBytes = new byte[4];
    try {
      int i = in.available();
      // Six bytes make one entry, so a trailing partial entry is ignored; i counts the bytes left,
      // reduced by what each read returned.
      while (i >= 6) {
        // A fresh array is needed each pass because the table keeps a reference to it.
        byte[] valueBytes = new byte[2];
        int j = in.read(keyBytes);
        int k = in.read(valueBytes);
        int m =
            keyBytes[0] & 0xFF
                | (keyBytes[1] & 0xFF) << 8
                | (keyBytes[2] & 0xFF) << 16
                | (keyBytes[3] & 0xFF) << 24;

        // Keys are decimal strings, so code 20013 is stored under "20013", the same form decode
        // builds for its lookup.
        this.table.put(new StringBuffer().append(m).toString(), valueBytes);
        i -= k + j;
      }
      in.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public final byte[] decode(String text) {
    byte[] result = null;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      int i = text.length();
      for (int j = 0; j < i; j++) {
        int k = text.charAt(j);
        byte[] bytes = k < 256
            ? new byte[]{(byte) k}
            : (byte[]) this.table.get(new StringBuffer().append(k).toString());
        // Unmapped codes keep only their low byte, so 20013 (0x4E2D) is written as 0x2D.
        if (bytes == null) {
          bytes = new byte[]{(byte) k};
        }
        out.write(bytes);
      }
      out.flush();
      result = out.toByteArray();
      out.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return result;
  }

  // the whole resource in memory, so that available() and read() are exact (a jar entry's stream is not)
  private static InputStream readAll(InputStream in) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      byte[] buf = new byte[4096];
      for (int n; (n = in.read(buf)) > 0; ) {
        out.write(buf, 0, n);
      }
      in.close();
    } catch (Exception e) {
    }
    return new ByteArrayInputStream(out.toByteArray());
  }

  public final void dispose() {
    this.table.clear();
    this.table = null;
  }
}
