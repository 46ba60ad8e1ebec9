package org.lantelin.utility.storage;

import java.io.IOException;
import java.util.Random;

/**
 * This class contains methods that can be used for packing and unpacking strings from
 * byte arrays. In addition, it contains methods for packing and unpacking shorts, ints
 * and longs in a byte array, most significant byte first.
 */

public class Packer {

	/**
     * Convert a string to a byte array. Each character is expected to be in the 'normal'
     * ascii range of 0-255.
     */
	public static byte[] stringToBytes(String toPack) throws IOException {
		// Only the low 8 bits of each char are kept, so chars above 255 are altered without
		// warning.
		int len = toPack.length();
		char[] chars = toPack.toCharArray();
		byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++)
            bytes[i] = (byte) chars[i];
		return bytes;
    }

    /**
     * Convert a byte array to a string. Each byte is interpreted as an 8 bit character.
     * Everything in toPack before offset is ignored.
     */
	public static String stringFromBytes(byte[] toPack, int offset) throws IOException {
        // The string covers everything from offset to the end of the array.
        int len = toPack.length - offset;
		char[] chars = new char[len];
        for (int i = 0; i < len; i++)
            chars[i] = (char) (toPack[offset + i] & 0x000000FF);
		return new String(chars);
	}

	/**
     * Convert a string to unicode and store it in the given array, starting at offset.
     * Unicode uses 2 bytes per character.
     **/
	public static void putUString(String toPack, int maxLen, byte[] bytes, int offset) {
        int len = toPack.length();
		// Longer strings are truncated to maxLen; the stored length is the truncated one.
		if (len < maxLen)
            maxLen = len;

        //** store length of string...
        putInt(maxLen, bytes, offset);
		offset += 4;

        //** convert string to UNICODE byte representation...
		char[] chars = new char[maxLen];
		toPack.getChars(0, maxLen, chars, 0);
        for (int i = 0; i < maxLen; i++) {
            putShort((short) chars[i], bytes, offset);
			offset += 2;
		}
	}

	/**
     * Convert a string to a byte array in 'normal' ascii format and store the
     * result in the given byte array starting at the given offset. At most the first 'maxLen'
     * characters of the string are stored in the array. The minimum value of 'maxLen' and the
     * length of the string is stored first as a 4-byte integer.
     **/
	public static void putString(String toPack, int maxLen, byte[] bytes, int offset) {
        int len = toPack.length();
		if (len < maxLen)
            maxLen = len;
		// Layout is a 4-byte length then one byte per char, keeping only the low 8 bits of each
		// char.
		putInt(maxLen, bytes, offset);
		offset += 4;
		char[] chars = toPack.toCharArray();
        for (int i = 0; i < maxLen; i++)
            bytes[offset + i] = (byte) chars[i];
	}

	/**
     * Extract a string from the given byte array. The byte array is assumed to have been
     * packed with putString. The first four bytes must contain an integer that is equal to the
     * length of the resulting string.
     **/
	public static String getString(byte[] toUnpack, int offset) {
        //** get length...
         int len = getInt(toUnpack, offset);
		offset += 4;

		// A negative length stored in the buffer makes this array allocation throw.
		char[] chars = new char[len];
        for (int i = 0; i < len; i++)
            chars[i] = (char) ((short) toUnpack[offset + i] & 0x000000FF);
		return new String(chars);
	}

	/**
     * Extract a string that has been packed with putUString.
     **/
	public static String getUString(byte[] toUnpack, int offset) {
        //** get length...
         int len = getInt(toUnpack, offset);
		offset += 4;

        //** convert UNICODE bytes to string...
		char[] chars = new char[len];
        for (int i = 0; i < len; i++) {
            chars[i] = (char) getShort(toUnpack, offset);
			offset += 2;
			}
		return new String(chars);
	}

	/**
     * Place the given 4-byte integer in the given byte array starting at the given
     * offset. Integer is stored most significant byte first.
     */
	public static void putInt(int toPack, byte[] bytes, int offset) {
		// Unsigned shift so the top byte is taken without sign bits; e.g. 0x12345678 is stored as
		// 12 34 56 78.
		bytes[offset] = (byte) (toPack >>> 24);
		bytes[offset + 1] = (byte) ((toPack >>> 16) & 0x000000FF);
		bytes[offset + 2] = (byte) ((toPack >>> 8) & 0x000000FF);
		bytes[offset + 3] = (byte) (toPack & 0x000000FF);
	}

	/**
     * Place the given 8-byte long in the given byte array starting at offset. The long is
     * stored most significant byte first.
     */
	public static void putLong(long toPack, byte[] bytes, int offset) {
		putInt((int) (toPack >>> 32), bytes, offset);
		// The low half is masked so it is written as an unsigned 32-bit value.
		putInt((int) (toPack & 0xFFFFFFFFL), bytes, offset + 4);
	}

	/**
     * Place the single byte in the array a offset.
     */
	public static void putByte(byte toPack, byte[] bytes, int offset) {
		bytes[offset] = toPack;
	}

	/**
     * Convert a 4-byte integer stored most significant byte first starting at offset to an int.
     **/
	public static int getInt(byte[] toUnpack, int offset) {
		// The first byte is left unmasked because its sign belongs in the top bits; the others are
		// masked to stop sign extension.
		return (toUnpack[offset] << 24) | ((toUnpack[offset + 1] << 16) & 0x00FF0000) | ((toUnpack[offset + 2] << 8) & 0x0000FF00)
				| ((toUnpack[offset + 3]) & 0x000000FF);
	}

	/**
     * Convert an 8-byte long stored most significant byte first starting at offset to a long.
     **/
	public static long getLong(byte[] toUnpack, int offset) {
		// The low int is masked to 32 bits; otherwise a negative low half would set all upper
		// bits.
		return (((long) getInt(toUnpack, offset)) << 32) | (((long) getInt(toUnpack, offset + 4)) & 0xFFFFFFFFL);
	}

	/**
     * Place the 2-byte short in the given byte array starting at offset. The short is
     * stored most significant byte first.
     */
	public static void putShort(short i, byte[] bytes, int offset) {
		bytes[offset] = (byte) (i >>> 8);
		bytes[offset + 1] = (byte) (i & 0x000000FF);
	}

    /**
     * Convert a 2 byte short stored starting at offset in the given array to a short.
     */
	public static short getShort(byte[] toUnpack, int offset) {
		// Only the low byte is masked; the high byte carries the sign into the short.
		return (short) ((toUnpack[offset] << 8) | (toUnpack[offset + 1] & 0x000000FF));
	}

	// ** test methods
	private static void verifyInt(int i) {
		byte[] bytes = new byte[4];
		putInt(i, bytes, 0);
		if (i != getInt(bytes, 0))
            System.out.println("expected " + Integer.toHexString(i) + " found " + Integer.toHexString(getInt(bytes, 0)));
	}

	private static void verifyLong(int i) {
		byte[] bytes = new byte[8];
		long l = ((long) i << 32) | (i & 0xFFFFFFFFL);
		putLong(l, bytes, 0);
		if (l != getLong(bytes, 0))
            System.out.println("expected " + Long.toHexString(l) + " found " + Long.toHexString(getLong(bytes, 0)));
	}

	private static void verifyShort(short i) {
		byte[] bytes = new byte[4];
		putShort(i, bytes, 0);
		if (i != getShort(bytes, 0))
            System.out.println("expected " + Integer.toHexString(i) + " found " + Integer.toHexString(getShort(bytes, 0)));
	}

	private static void verifyString(String str) {
		byte[] bytes = new byte[1024];
		putString(str, str.length(), bytes, 0);
		if (!str.equals(getString(bytes, 0)))
            System.out.println("expected '" + str + "' found '" + getString(bytes, 0) + "'");
	}

	private static void verifyUString(String str) {
		byte[] bytes = new byte[1024];
		putUString(str, str.length(), bytes, 0);
		if (!str.equals(getUString(bytes, 0)))
            System.out.println("expected '" + str + "' found '" + getUString(bytes, 0) + "'");
	}

	/**
	 * Round-trip self test with a fixed seed; any mismatch is printed, otherwise nothing is
	 * output.
	 */
	public static void main(String args[]) {
		Random rand = new Random(1000);
        for (int i = 0; i < 1000; i++)
            verifyLong(rand.nextInt());
        for (int i = 0; i < 1000; i++)
            verifyInt(rand.nextInt());
        for (int i = 0; i < 1000; i++)
            verifyShort((short) rand.nextInt());
		verifyString("");
		verifyString("Short");
		verifyString("This is a string");
		verifyUString("");
		verifyUString("Short");
		verifyUString("This is a string");
	}
}
