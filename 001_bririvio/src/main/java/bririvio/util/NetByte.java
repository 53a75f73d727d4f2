package bririvio.util;

import bririvio.db.MemoryMap;

/**
 * Big-endian numbers and zero-padded platform-charset strings in byte arrays, the layout of
 * packets, records and file queues.
 */
public class NetByte {

	public static void arraycopy(byte[] src, int src_pos, byte[] dest, int dest_pos, int len) {
		System.arraycopy(src, src_pos, dest, dest_pos, len);
	}

	public static void clear(byte[] b) {
		clear(b, 0, b.length);
	}

	public static void clear(byte[] b, int offset, int len) {
		// An offset or length outside the array throws from Arrays.fill.
		java.util.Arrays.fill(b, offset, offset + len, (byte) 0);
	}

	/** Number of bytes before the first 0, at most max_len. */
	public static int strlen(byte[] b, int offset, int max_len) {
		return MemoryMap.strlen(b, offset, max_len);
	}

	/** Writes the string cut to len bytes and zero-fills the rest of the field. */
	public static void encodeString(String s, byte[] b, int offset, int len) {
		// Cleared first, so a shorter string leaves zeros, not the field's old bytes.
		clear(b, offset, len);
		if (s == null) return;
		byte[] sb = s.getBytes();
		// A string of len bytes or more fills the field with no 0 byte, and decodeString then
		// reads all len bytes.
		System.arraycopy(sb, 0, b, offset, Math.min(sb.length, len));
	}

	/** The string up to the first 0 byte of the field. */
	public static String decodeString(byte[] b, int offset, int len) {
		return new String(b, offset, strlen(b, offset, len));
	}

	/** As decodeString, but with nullable set the field is kept past embedded 0 bytes, less trailing ones. */
	public static String decodeString(byte[] b, int offset, int len, boolean nullable) {
		if (!nullable) return decodeString(b, offset, len);
		while (len > 0 && b[offset + len - 1] == 0) len--;
		return new String(b, offset, len);
	}

	public static void encodeInt(int v, byte[] b, int offset) {
		// 258 is written as 00 00 01 02.
		encodeUnsignedInt(v, b, offset, 4);
	}

	public static int decodeInt(byte[] b, int offset) {
		// The cast restores the sign: FF FF FF FF reads as -1.
		return (int) decodeUnsignedInt(b, offset, 4);
	}

	public static void encodeLong(long v, byte[] b, int offset) {
		encodeUnsignedInt(v, b, offset, 8);
	}

	public static long decodeLong(byte[] b, int offset) {
		// With 8 bytes nothing is shifted out, and the top bit becomes the long's sign.
		return decodeUnsignedInt(b, offset, 8);
	}

	public static void encodeFloat(float v, byte[] b, int offset) {
		// floatToIntBits writes every NaN as the one canonical NaN.
		encodeInt(Float.floatToIntBits(v), b, offset);
	}

	public static float decodeFloat(byte[] b, int offset) {
		return Float.intBitsToFloat(decodeInt(b, offset));
	}

	public static void encodeDouble(double v, byte[] b, int offset) {
		encodeLong(Double.doubleToLongBits(v), b, offset);
	}

	public static double decodeDouble(byte[] b, int offset) {
		return Double.longBitsToDouble(decodeLong(b, offset));
	}

	/** Writes the low len bytes of v, most significant first. */
	public static void encodeUnsignedInt(long v, byte[] b, int offset, int len) {
		// Only the low len bytes of v are written; with len above 8 the extra leading bytes are 0.
		for (int i = len - 1; i >= 0; i--) {
			b[offset + i] = (byte) v;
			v >>>= 8;
		}
	}

	/** Reads len bytes as an unsigned big-endian number. */
	public static long decodeUnsignedInt(byte[] b, int offset, int len) {
		long v = 0;
		for (int i = 0; i < len; i++) {
			// & 0xff keeps each byte unsigned; without it 0x80 would sign-extend and set every
			// higher bit.
			v = (v << 8) | (b[offset + i] & 0xff);
		}
		return v;
	}
}
