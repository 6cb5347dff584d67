package progress.message.util.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;

/**
 * An OutputStream that provides access to the internal byte[] buffer
 * of a ByteArrayOutputStream.
 * <p>
 * NOTE: calling getBuffer() on this object may return a longer buffer than is
 * actually in use. Always reference the size() method to learn how many bytes
 * are valid.
 *
 */
public class ByteBufferOutputStream extends ByteArrayOutputStream
											implements DataOutput {
	/**
	 * Creates a new instance of ByteBufferOutputStream
	 */
	public ByteBufferOutputStream() {
		// Starts with ByteArrayOutputStream's default capacity; getBuffer() may return more bytes
		// than size() reports.
		super();
	}				
	
	/**
	 * Creates a new instance of ByteBufferOutputStream
	 */
	public ByteBufferOutputStream(int size) {
		super(size);
	}				
	
	/**
	 * Creates a new instance of ByteBufferOutputStream
	 */
	public ByteBufferOutputStream(byte[] initBuffer) {
		// The given array becomes the buffer with a count of 0, so writes overwrite it from index
		// 0. When it must grow, ByteArrayOutputStream copies into a new array, and getBuffer() no
		// longer returns initBuffer.
		super();
		this.buf = initBuffer;
	}				
	
	/**
	 * Gets the internal byte[] buffer that this stream uses
	 */
	public byte[] getBuffer() {
		return this.buf;
	}
	
	/**
	 * Set the current offset into the underlying byte[] array
	 */
	public void setOffset(int offset) {
		// Later writes continue from this offset and size() reports it, so bytes past it are
		// treated as unused.
		this.count = offset;
	}
	
	
	// write a byte[] array
	public void write(byte[] b) throws NullPointerException {
		try {
			super.write(b, 0, b.length);
		} catch (IndexOutOfBoundsException ex) {
			// not a problem
		}
	}
	
	// write a byte[] array
	public void	write(byte[] b, int off, int len) throws NullPointerException, IndexOutOfBoundsException {
		super.write(b, off, len);
	}
	
	/**
	 * Write a boolean to the stream
	 */
	public void	writeBoolean(boolean v) {
		super.write(v ? 1 : 0);
	}
	
	/**
	 * Write a byte to the stream
	 */
	public void	writeByte(int v) {
		super.write(v);
	}
	
	/**
	 * Write a short to the stream
	 */
	public void	writeShort(int v) {
		// Big-endian, high byte first: 0x1234 is written as 0x12 then 0x34. Only the low 16 bits
		// of v are kept.
		super.write((byte)(0xFF & (v >> 8)));
		super.write((byte)(0xFF & v));
	}
	
	/**
	 * Write a character to the stream
	 */
	public void	writeChar(int v) {
		super.write((byte)(0xFF & (v >> 8)));
		super.write((byte)(0xFF & v));
	}
	
	/**
	 * Write an integer to the stream
	 */
	public void	writeInt(int v) {
		// Big-endian: 0x01020304 is written as 01 02 03 04.
		super.write((byte)(0xFF & (v >> 24)));
		super.write((byte)(0xFF & (v >> 16)));
		super.write((byte)(0xFF & (v >> 8)));
		super.write((byte)(0xFF & v));
	}
	
	/**
	 * Write a long to the stream
	 */
	public void	writeLong(long v) {
		super.write((byte)(0xFF & (v >> 56)));
		super.write((byte)(0xFF & (v >> 48)));
		super.write((byte)(0xFF & (v >> 40)));
		super.write((byte)(0xFF & (v >> 32)));
		super.write((byte)(0xFF & (v >> 24)));
		super.write((byte)(0xFF & (v >> 16)));
		super.write((byte)(0xFF & (v >> 8)));
		super.write((byte)(0xFF & v));
	}
	
	/**
	 * Write a float to the stream
	 */
	public void	writeFloat(float v) {
		int raw = Float.floatToIntBits(v);
		writeInt(raw);
	}
	
	/**
	 * Write a double to the stream
	 */
	public void	writeDouble(double v) {
		long raw = Double.doubleToLongBits(v);
		writeLong(raw);
	}
	
	/**
	 * Write a string to the stream (Not really String!)
	 */
	public void	writeBytes(java.lang.String s) throws NullPointerException {
		if (s == null) {
			throw new NullPointerException();
		}
		char[] cc = s.toCharArray();
		for (char c: cc) {
			// write(int) keeps only the low 8 bits, so each char loses its high byte.
			super.write(c);
		}
	}
	
	/**
	 * Write a string to the stream
	 */
	public void	writeChars(java.lang.String s) throws NullPointerException {
		if (s == null) {
			throw new NullPointerException();
		}
		// The chars are preceded by a 2-byte length holding the low 16 bits of s.length().
		this.writeShort((short)s.length());
		char[] cc = s.toCharArray();
		for (char c: cc) {
			this.writeChar(c);
		}
	}
	
	/**
	 * Write a string to the stream (Modified UTF-8)
	 */
	public void	writeUTF(java.lang.String s) throws NullPointerException {
		if (s == null) {
			throw new NullPointerException();
		}
		int saveCountPos = this.count;
		// The placeholder is written before the chars and patched after them.
		this.writeShort(0);		// save room for len field

		char[] cc = s.toCharArray();
		for (char c: cc) {
			// Char 0 is not in this range, so it takes the two-byte form 0xC0 0x80 and the output
			// never holds a zero byte.
			if ((c >= 0x0001) && (c <= 0x007F)) {
				super.write((byte)c);
			} else if (c > 0x07FF) {
				// Example: 0x20AC becomes E2 82 AC.
				super.write((byte)(0xE0 | ((c >> 12) & 0x0F)));
				super.write((byte)(0x80 | ((c >> 6) & 0x3F)));
				super.write((byte)(0x80 | (c & 0x3F)));
			} else {
				// Example: 0xE9 becomes C3 A9.
				super.write((byte)(0xC0 | ((c >> 6) & 0x1F)));
				super.write((byte)(0x80 | (c & 0x3F)));
			}
		}
		// Counts only the encoded chars, not the 2-byte length field itself.
		int utflen = this.count - saveCountPos - 2;
		// Patched through this.buf, read after the loop, because growth during the loop may have
		// replaced the array.
		this.buf[saveCountPos++] = (byte)(0xFF & (utflen >> 8));
		this.buf[saveCountPos] = (byte)(0xFF & utflen);
	}
}
