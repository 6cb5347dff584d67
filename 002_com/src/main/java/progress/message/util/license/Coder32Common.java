/*
 * Builds a deterministic shuffle of a 2^BYTESIZE-character alphabet from a seed, plus a reverse
 * table from character code to index; the same width and seed always give the same order.
 */
package progress.message.util.license;

final class Coder32Common {
	static final long DEFAULT_SEED = 19500624L;
	static final int DEFAULT_BYTESIZE = 6;
	int BYTESIZE;
	int SETSIZE;
	int MASK;
	int N_MASK;
	int GAP;
	char[] m_charSet = null;
	int[] m_Ascii = new int[256];
	public static final boolean bTraceEvents = false;
	Coder32Common() {
		this(DEFAULT_BYTESIZE, DEFAULT_SEED);
	}
	Coder32Common(int bsize){
		this(bsize, DEFAULT_SEED);
	}
	Coder32Common(int bsize, long seed){
		BYTESIZE = bsize;
		// With the default width 6: SETSIZE 64, MASK 0x3F, N_MASK clears the low six bits, GAP 2.
		SETSIZE = 1<<BYTESIZE;
		MASK = SETSIZE-1;
		N_MASK = ~MASK;
		GAP = 8-BYTESIZE;
		String srcS = "0123456789abcdefghjkmnpqrstuvwxyzoABCDEFGHJKLMNPQRSTUVWXYZ#+-$#=";
		// The source holds 64 characters, so a width above 6 makes substring throw.
		srcS = srcS.substring(0,SETSIZE);
		char[] sortS = srcS.toCharArray();
		int[] sortI = new int[sortS.length];
	
		Random16 RR = new Random16(seed);
		for (int i = 0; i < sortI.length; i++) {
			// Random bits sit above bit 16, so sorting orders by random key.
			sortI[i] = (RR.nextInt() & 0xFFF) << 16 | sortS[i]; // mix random with Ascii code
		}
		// Selection sort of the packed ints
		for (int i = 0; i < sortI.length - 1; i++) {
			int lastIdx = i;
			int tmp = sortI[i];
			for (int j = sortI.length - 1; j > i; j--) {
				if (tmp > sortI[j]) { // j-th element is smallest
					tmp = sortI[j]; // remember smallest element
					lastIdx = j;
				}
			}
			if (lastIdx != i) { // swap smallest with i-th
				// XOR swap, which needs lastIdx != i, as guarded above.
				sortI[i] ^= sortI[lastIdx];
				sortI[lastIdx] ^= sortI[i];
				sortI[i] ^= sortI[lastIdx];
			}
		}
	
		m_charSet = new char[sortI.length];
		// unpack Ascii code
		for (int i = 0; i < m_charSet.length; i++) {
			m_charSet[i] = (char) (sortI[i] & 0xFFFF);
		}
	
		for (int i = 0; i < 256; i++) {
			// Unmapped codes stay -1 so lookups can reject them.
			m_Ascii[i] = -1; // invalid char
		}
		for (int i = 0; i < m_charSet.length; i++) {
			m_Ascii[m_charSet[i]] = i;
		}
	}
}
