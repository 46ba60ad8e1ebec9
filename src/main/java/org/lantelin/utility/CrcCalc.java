package org.lantelin.utility;

/**
 * CRC-32 (the polynomial of zip and java.util.zip.CRC32) that can be continued from an earlier
 * result: crc32(b, crc32(a, 0)) is the CRC of a followed by b.
 */
public class CrcCalc {
    private static final int TABLE[] = new int[256];

    static {
        // The table is built once, when the class loads.
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                c = ((c & 1) != 0) ? (0xEDB88320 ^ (c >>> 1)) : (c >>> 1);
            }
            TABLE[n] = c;
        }
    }

    public static int crc32(byte[] data, int crc) {
        return crc32(data, 0, data.length, crc);
    }

    public static int crc32(byte[] data, int start, int length, int crc) {
        // Inverting on entry undoes the inversion of an earlier result. That is why a result can
        // be passed back as crc to continue, and why 0 starts a new CRC.
        int c = ~crc;
        for (int i = start; i < start + length; i++) {
            // The & 0xff keeps only the low 8 bits of the sign-extended byte.
            c = TABLE[(c ^ data[i]) & 0xff] ^ (c >>> 8);
        }
        return ~c;
    }
}
