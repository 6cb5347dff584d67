package progress.message.util.server;

import java.io.EOFException;

import progress.message.util.IStream;

/**
 * A growable byte buffer with separate write count and read position. The notes on gotoByte,
 * skipBytes and gotoMarkedRead say an EOFException there comes only from a client error, such as a
 * position past the valid data.
 */
public interface IByteBuffer extends IStream {
	/**
	 * Gets the amount of valid data in this structure, or the count of bytes put into it
	 */
	public int count();
	

	/**
	 * Gets the current read position
	 */
	public int countRead();

	/**
	 * Gets the number of unread bytes in this buffer
	 */
	public int countUnread();

	/**
	 * Gets the capacity of the internal byte[] buffer
	 */
	public int cap();

	/**
	 * Gets the capacity increment (how much space the byte[] buffer grows if needed) of this buffer
	 */
	public int capInc();

	/**
	 * Gets the internal byte[] buffer that this buffer uses
	 */
	public byte[] buffer();

	/**
	 * Gets the data in the buffer; if the internal byte[] array is too large, it
	 * created the smaller array required (and copies the data) for the data.
	 */
	public byte[] data();

	/**
	 * Go to an absolute position in the buffer
	 */
	public void gotoByte(int position)
			throws EOFException;	// should not be called unless a client error

	/**
	 * Skip a number of bytes in the buffer
	 */
	public void skipBytes(int count)
			throws EOFException;	// should not be called unless a client error


	
	/**
	 * Goes back to the previously marked position (markRead() below)
	 */
	public void gotoMarkedRead()
			throws EOFException;		// should not be called unless a client error

	/**
	 * Marks current location, so you can come back to it later with gotoMarkedRead()
	 */
	public void markRead();

	/**
	 * Splits this buffer into ByteBuffer objects.
	 */
	public ByteBuffer[] split(int len);
	
	
	public void merge(IByteBuffer buff2);
	
	/**
	 * Clear the IByteBuffer
	 */
	public void clear();

}
