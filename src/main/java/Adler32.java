/**
 * Computes the Adler-32 checksum. update folds len bytes of b, starting at off, into a running
 * value. The low 16 bits hold s1, the byte sum, and the high 16 bits hold s2, the sum of s1 taken
 * after each byte. A null array returns 1, the starting value. Example: adler 1 and the single
 * byte 97 give s1 98 and s2 98, so the result is 0x00620062.
 */
final class Adler32 {
    static long update(long adler, byte[] b, int off, int len) {
        if (b == null) {
            return 1L;
        }
        long s1 = adler & 0xFFFF;
        long s2 = adler >> 16 & 0xFFFF;
        while (len > 0) {
            // Blocks hold at most 5552 bytes, the most whose sums stay within 32 bits before
            // reduction, so the modulo by 65521 runs once per block.
            int k = len < 5552 ? len : 5552;
            len -= k;
            while (k >= 16) {
                s1 += b[(off++)] & 0xFF;
                s2 += s1;
                s1 += (b[(off++)] & 0xFF);
                s2 += s1;
                s1 += (b[(off++)] & 0xFF);
                s2 += s1;
                s1 += (b[(off++)] & 0xFF);
                s2 += s1;
                s1 += (b[(off++)] & 0xFF);
                s2 += s1;
                s1 += (b[(off++)] & 0xFF);
                s2 += s1;
                s1 += (b[(off++)] & 0xFF);
                s2 += s1;
                s1 += (b[(off++)] & 0xFF);
                s2 += s1;
                s1 += (b[(off++)] & 0xFF);
                s2 += s1;
                s1 += (b[(off++)] & 0xFF);
                s2 += s1;
                s1 += (b[(off++)] & 0xFF);
                s2 += s1;
                s1 += (b[(off++)] & 0xFF);
                s2 += s1;
                s1 += (b[(off++)] & 0xFF);
                s2 += s1;
                s1 += (b[(off++)] & 0xFF);
                s2 += s1;
                s1 += (b[(off++)] & 0xFF);
                s2 += s1;
                s1 += (b[(off++)] & 0xFF);
                s2 += s1;
                k -= 16;
            }
            if (k != 0) {
                do {
                    s1 += (b[(off++)] & 0xFF);
                    s2 += s1;
                } while (--k != 0);
            }
            s1 %= 65521L;
            s2 %= 65521L;
        }
        return s2 << 16 | s1;
    }
}
