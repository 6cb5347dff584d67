/*
 * Presents an IEvsNetworkLink as a java.io InputStream. Unbuffered streams read straight from the
 * link, using a one-byte direct buffer for single-byte reads. Buffered streams keep a direct
 * ByteBuffer in read mode and refill it through fill. Every link read goes through readFromLink,
 * which in non-blocking mode waits on a selector until data or end of stream arrives, and turns
 * link errors into IOException. createBufferedStream makes a buffered stream that shares this
 * stream's link, selector and result object.
 */
package com.bradetec.blackbird.evs.nio.nwlink.strm;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.util.BufferSizeManager;
import com.bradetec.blackbird.evs.nio.nwlink.util.SelectableNetworkLinkResult;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.Selector;

public class EvsInputStream
extends
	InputStream
{
	///////////////////////////////////////////////////////////////////////////
	// CONSTANTS
	///////////////////////////////////////////////////////////////////////////
	private static final boolean DEBUG = false;
	private static final boolean DEBUG_PERFORMANCE = false;
	@SuppressWarnings("unused")
	private static final boolean DEBUG_BYTES = false;
	
	///////////////////////////////////////////////////////////////////////////
	// MEMBERS
	///////////////////////////////////////////////////////////////////////////

	private final IEvsNetworkLink m_link;
	/**
	 * Shared with any buffered stream made by createBufferedStream. readFromLink resets its
	 * blockingOps and uses it to select.
	 */
	private final SelectableNetworkLinkResult m_netResult;
	/**
	 * Null for blocking links. Otherwise it is opened by the root stream and handed to derived
	 * streams, so closing either stream closes it for both.
	 */
	private final Selector m_selector;
	private final boolean m_isBlocking;
	
	/**
	 * Present only when buffered. It supplies the current buffer size and is updated from read
	 * sizes when resizing is on.
	 */
	private final BufferSizeManager m_bufMan;
	/**
	 * True only when the minimum is below the maximum buffer size, which lets fill swap in a
	 * buffer of the manager's current size.
	 */
	private final boolean m_resizeBuf;
	/**
	 * Kept in read mode: the bytes from position to limit have not yet been returned.
	 */
	private ByteBuffer m_currentBuffer;
	private final boolean m_buffered;

	/**
	 * Used by read() in unbuffered mode; null when buffered.
	 */
	private final ByteBuffer m_singleByteBuffer;
	

	///////////////////////////////////////////////////////////////////////////
	// METHODS
	///////////////////////////////////////////////////////////////////////////

	public EvsInputStream(final IEvsNetworkLink link, final int maxBufferSize, final int minBufferSize,
			final int initialBufferSize)
	throws IOException {
		this(null, null, link, maxBufferSize, minBufferSize, initialBufferSize);
	}
	
	private EvsInputStream(final EvsInputStream parent, final Selector selector,
			final IEvsNetworkLink link, final int maxBufferSize, final int minBufferSize,
			final int initialBufferSize)
	throws IOException {
		super();
	
		m_link = link;
		
		if(parent != null) {
			m_netResult = parent.m_netResult;
		}
		else {
			m_netResult = new SelectableNetworkLinkResult();
		}

		m_isBlocking = m_link.isBlocking();
		
		if(selector == null) {
			if(!m_isBlocking) {
				m_selector = Selector.open();
			}
			else {
				m_selector = null;
			}
		}
		else {
			m_selector = selector;
		}
		
		// A maximum buffer size of zero or less selects unbuffered mode.
		m_buffered = (maxBufferSize > 0);
		
		if(m_buffered) {
			m_bufMan = new BufferSizeManager(4096, 0.0001F,
					maxBufferSize, minBufferSize, initialBufferSize, 2);
			
			if(minBufferSize < maxBufferSize) {
				m_resizeBuf = true;
				m_currentBuffer =
					ByteBuffer.allocateDirect(m_bufMan.getBufferSize());
			}
			else {
				m_resizeBuf = false;
				m_currentBuffer =
					ByteBuffer.allocateDirect(maxBufferSize);
			}

			m_singleByteBuffer = null;
	
			// The buffer starts empty, so the first read triggers a fill.
			m_currentBuffer.limit(0); // nothing available
		}
		else {
			m_bufMan = null;
			m_resizeBuf = false;
			m_singleByteBuffer = ByteBuffer.allocateDirect(1);
			
		}
	}

	public EvsInputStream createBufferedStream(final int maxBufferSize, final int minBufferSize, final int initialBufferSize)
	throws IOException {
		// A stream that is already buffered ignores the given sizes and returns itself.
		if(m_buffered) {
			return this;
		}
		else {
			final EvsInputStream ret =
				new EvsInputStream(this, m_selector, m_link, maxBufferSize, minBufferSize, initialBufferSize);

			return ret;
		}
	}

	public final void close()
	throws IOException {

		// Only the selector is released; the link itself is left open.
		if(!m_isBlocking) {
			m_selector.close();
		}
	}
	
	public final int read()
	throws IOException {
		if(!m_buffered) {
			m_singleByteBuffer.clear();
			
			final int c = readFromLink(m_singleByteBuffer);
			
			if(c > 0) {
				m_singleByteBuffer.flip();
				// The byte is masked to 0..255 so that -1 stays reserved for end of stream.
				return 0xff & m_singleByteBuffer.get();
			}
			else {
				return -1;
			}
		}
		else {
			int ret = 0;
			
			// fill(1) reads from the link only if the buffer is empty. If it is still empty
			// afterwards, the stream has ended.
			fill(1);
		
			if(m_currentBuffer.remaining() == 0) {
				return -1;
			}
			else {
				ret |= 0xff & m_currentBuffer.get();
			}
		
			return ret;
		}
	}

	public final int read(final byte[] byteArray)
	throws IOException {

		return read(byteArray, 0, byteArray.length);
	}

	/**
	 * In buffered mode, a request the buffer can fully satisfy is served from the buffer alone.
	 * Otherwise the buffer is drained first. If the rest is at least one buffer size, it is read
	 * straight into the caller's array; if not, the buffer is filled and whatever arrived is
	 * copied. Example: 10 bytes buffered, count 30, buffer size 4096: it copies 10, fills for 20,
	 * copies up to 20 and returns 10 plus that amount.
	 */
	public final int read(final byte[] byteArray, int offset, final int countParam)
	throws IOException {
		int count = countParam;
		
		if(!m_buffered) {
			return readFromLink(ByteBuffer.wrap(byteArray, offset, count));
		}
		else {
			int origOffset = offset;
			
			// first try reading from buffer
			final int preBuffered = m_currentBuffer.remaining();
	
			int read = 0;
					
			if(preBuffered > 0) {
				if(m_currentBuffer.remaining() >= count) {
					// copy all the data directly from the buffer we still have some still in the current buffer
					m_currentBuffer.get(byteArray, offset, count);
				
					return count;
				}
				else {
					if(preBuffered > 0) {
						// copy some from current buffer
						m_currentBuffer.get(byteArray, offset, preBuffered);
						offset += preBuffered;
						count -= preBuffered;
					}
				}
			}
	
			// if needed data equal to or exceeds buffer size read directly
			if(count >= m_bufMan.getBufferSize()) {
				read = readFromLink(ByteBuffer.wrap(byteArray, offset, count));
				
				// If the stream ends after some buffered bytes were copied, those bytes are still
				// reported. -1 is returned only when nothing was copied.
				if((read == -1) && (preBuffered > 0)) {
					read = preBuffered;
				}
				else {
					read += preBuffered;
				}
			}
			// otherwise read into current buffer and copy needed data once you get it
			else {
				fill(count);
				if(!m_currentBuffer.hasRemaining()) {
					if(preBuffered > 0) {
						read = preBuffered;
					}
					else {
						read = -1;
					}
				}
				else {
					// A fill may deliver fewer bytes than asked for, so the copy is capped at what
					// arrived.
					final int bytesToCopy = (m_currentBuffer.remaining() < count) ? m_currentBuffer.remaining() : count;
					
					m_currentBuffer.get(byteArray, offset, bytesToCopy);
		
					read = bytesToCopy + preBuffered;
				}
			}
			
			return read;
		}
	}

	/**
	 * Reads from the link into the given buffer. In non-blocking mode waits on
	 * the selector until at least one byte or end of stream is available.
	 * 
	 * @param b
	 * @return the number of bytes read, or -1 at end of stream
	 * @throws IOException
	 */
	private final int readFromLink(final ByteBuffer b)
	throws IOException {

		int ret = 0;
		
		try {
			final int available = b.remaining();

			if(!m_isBlocking) {
				// Loops until a read returns data or end of stream. A 0 means the link would
				// block, so it waits on the selector and then retries.
				for(m_netResult.blockingOps = 0; ret <= 0;) {
					final int read = m_link.read(b, m_netResult);
					
					if(read == -1) {
						if(ret == 0) {
							ret = -1;
						}
						break;
					}
					else if(read > 0) {
						ret += read;
						break;
					}
					else if(read == 0) { // blocking required
						// break out of loop if we got some data
						if(ret > 0) {
							break;
						}
						try {
							m_netResult.select(m_selector, false);
						}
						catch(final ClosedSelectorException cse) {
							// A closed selector is reported as an IOException, with the original
							// exception kept as the cause.
							final IOException ioe = new IOException(cse.getMessage());
							ioe.initCause(cse);
							throw ioe;
						}
					}
				}
			}
			else { // blocking IO
				ret = m_link.read(b, m_netResult);
			}

			// Only reads that offered at least a full current-size buffer of space are fed to the
			// size manager, so reads into partly used space are not counted.
			if(m_resizeBuf && (available >= m_bufMan.getBufferSize())) {
				m_bufMan.updateDataSize(ret);				
			}

			return ret;
		}
		catch(final IOException ioe) {
			// Bytes already counted are returned instead of being lost to the exception.
			if(ret > 0) {
				return ret;
			}
			else {
				throw ioe;
			}
		}
		catch(final EEvsIOException eeioe) {
			// EEvsIOException is caught separately because it is not an IOException. If it carries
			// an IOException, that is rethrown as is; otherwise it is wrapped in a new one.
			if(ret > 0) {
				return ret;
			}
			else {
				final Exception e = eeioe.getExtendedException();
				
				if(e != null && e instanceof IOException) {
					throw (IOException)e;
				}
				else {
					final IOException ioe = new IOException(eeioe.getMessage());
					ioe.initCause(eeioe);
					
					throw ioe;
				}
			}
		}
	}
	
	/**
	 * Tries to make at least needed bytes readable by appending after the current data, capped at
	 * the buffer's capacity. The buffer is switched to write mode from limit to capacity and read
	 * into until the target is reached or a read returns non-zero. It is then restored to read
	 * mode, with the limit at the new end and the position back at the mark. Example: position
	 * 100, limit 104, needed 10 gives a target of 110; a 50-byte read leaves position 100 and
	 * limit 154.
	 */
	private final void fill(final int needed)
	throws IOException {
		if(m_currentBuffer.remaining() < needed) {
			if(m_currentBuffer.remaining() == 0) {
				// An empty buffer is the only point where it is replaced with one of the manager's
				// current size, since no unread bytes would need copying.
				if(m_resizeBuf &&
				   (m_bufMan.getBufferSize() != m_currentBuffer.capacity())) {
					m_currentBuffer =
						ByteBuffer.allocateDirect(m_bufMan.getBufferSize());
				}
				
				// nothing available
				m_currentBuffer.clear();
				m_currentBuffer.limit(0);
			}
	
			int targetPos = m_currentBuffer.position() + needed;
			if(targetPos > m_currentBuffer.capacity()) {
				targetPos = m_currentBuffer.capacity();
			}
	
			m_currentBuffer.mark();
			m_currentBuffer.position(m_currentBuffer.limit());
			m_currentBuffer.limit(m_currentBuffer.capacity());
	
			try {
				for(
						;
						m_currentBuffer.position() < targetPos;
						){
					// One non-zero result is enough: either data arrived or -1 marked end of
					// stream. In blocking mode, a 0 repeats the read.
					if(readFromLink(m_currentBuffer) != 0) {
						break;
					}
				}
			}
			finally {
				m_currentBuffer.limit(m_currentBuffer.position());
				m_currentBuffer.reset();
			}
		}
	}

	public final int available()
	throws IOException {
		// Counts only bytes already in the buffer, without asking the link; unbuffered streams
		// always report 0.
		if(!m_buffered) {
			return 0;
		}
		else {
			return m_currentBuffer.remaining();
		}
	}
	
	public final boolean markSupported() {
		return false;
	}

	public final void reset()
	throws IOException {
		throw new IOException("reset not supported");
	}

	public final void mark(int readLimit) {
		throw new UnsupportedOperationException("mark not supported.");
	}

	public final long skip(final long count)
	throws IOException {
		throw new UnsupportedOperationException("skip not supported.");
	}
	
	private final void debug(final String str) {
		System.out.println(this+": "+str);
	}

}
