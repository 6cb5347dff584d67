package progress.message.util.license;

final class Coder32Decode {
	public static final boolean bTraceEvents = false;
	Coder32Common coder32;

	Coder32Decode() {
		this.coder32 = new Coder32Common();
	}
	Coder32Decode(int bytesize) {
		this.coder32 = new Coder32Common(bytesize);
	}
	Coder32Decode(int bytesize, long seed) {
		this.coder32 = new Coder32Common(bytesize, seed);
	}

	/**
	 * Decodes a string of characters from the coder's character set.
	 */
	byte[] decode(String sttStr) throws Exception {
		byte[] bbb = new byte[sttStr.length()];
		sttStr.getBytes(0, sttStr.length(), bbb, 0);
		// Convert from Ascii set to integer value
		for (int i = 0; i < bbb.length; i++) {
			int j = coder32.m_Ascii[((int) bbb[i])];
			if (j < 0) throw new Exception("Invalid data");
			bbb[i] = (byte) j;
		}
		return _decode(bbb);
	}

	private byte[] _decode(byte[] bytes) throws Exception {
		int sttLen = bytes.length;
		// Lengths whose bit count gives the same byte count at one bit less per symbol are
		// rejected. With 6 bits, 5 symbols fail (30 and 25 bits, both 3 bytes), while 4 give 3
		// bytes.
		if ((sttLen * coder32.BYTESIZE / 8) == 0 || // not enough data
				(sttLen * coder32.BYTESIZE / 8 == sttLen * (coder32.BYTESIZE -1) / 8)) { //wrong data length
			throw new Exception("Invalid data");
		}
		byte[] decode = new byte[sttLen * coder32.BYTESIZE / 8];
		byte prev = (byte) 0;
		int pos = 0;
		int cut = 0;
		for (int i = 0; i < sttLen; i++) {
			// Each symbol value must fit in BYTESIZE bits.
			if ( (bytes[i] & coder32.N_MASK) != 0) {
				throw new Exception("Invalid data");
			}
			// pos counts the bits carried in prev. With 6-bit symbols it cycles 0, 2, 4, 6, so
			// every 4 symbols yield 3 bytes.
			if (pos == 0) { // after full byte
				prev = bytes[i]; // remember one byte
			}
			else if (pos > coder32.BYTESIZE) { // byte was already full
				prev = (byte) (prev << coder32.BYTESIZE | bytes[i]);
				pos -= coder32.BYTESIZE; // byte was full
				pos -= coder32.GAP;
			}
			else {
				// Top prev up to 8 bits from the current symbol; the byte cast drops older bits.
				// Bits left from the last symbol never become a byte.
				prev = (byte) (prev << pos | (bytes[i] >>> (coder32.BYTESIZE - pos))); // prev byte
				decode[cut] = prev;
				cut++;
				prev = bytes[i]; // current byte in use.
			}
			pos = (pos + coder32.GAP) % 8;
		}
		return decode;
	}
}
