package com.bradetec.blackbird.http.impl;

import com.bradetec.blackbird.evs.EEvsEOFException;
import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsAsyncWriteListener;
import com.bradetec.blackbird.http.HTTPVersionUnsupportedException;
import com.bradetec.blackbird.http.IHTTPConnection;
import com.bradetec.blackbird.http.IHTTPMessage;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import progress.message.resources.prMessageFormat;

public abstract class HTTPMessage implements IHTTPMessage, IEvsAsyncWriteListener
{
	/**
	 * Flag for HTTP debugging
	 */
	protected static final boolean DEBUG = HTTPConstants.DEBUG;

	/**
	 * Checked exceptions and assertions
	 */
	protected static final boolean CHECKED = true;

	// internal state indicating message hasn't yet been added to connection
	private static final int TS_INIT = 0;

	// internal state indicating header has been set
	private static final int TS_HEADER = 1;

	// internal state indicating body has been written
	private static final int TS_BODY = 2;

	// internal state indicating message has been added to the connection
	private static final int TS_WAIT_COMPLETE = 3;

	// internal state indicating the write of the message has finished
	private static final int TS_COMPLETE = 4;

	// chunked header entry - same for both request and responses
	private static final HTTPHeader CHUNKED_TRANSFER_HEADER = new HTTPHeader(
			"Transfer-Encoding", "chunked");

	/**
	 * Map of the headers in message, keyed by the lower-case header name
	 */
	protected final HashMap m_headers = new HashMap(10);

	/**
	 * HTTP version specified in the start line of the message
	 */
	protected String m_version = "HTTP/1.1";

	/**
	 * major http version
	 */
	protected short m_majVersion = 1;

	/**
	 * minor http version
	 */
	protected short m_dotVersion = 1;

	/**
	 * message body
	 */
	private boolean m_bodySet = false;

	private ByteBuffer[] m_body = null;

	private int m_bodyOffset = 0;

	private int[] m_bodyPositions = null;

	private ByteBuffer[] m_encodedBody = null;

	/**
	 * transport mode in which the message has been created: TRANSPORT_MODE_READ
	 * or TRANSPORT_MODE_WRITE - final for content threadsafety
	 */
	protected final boolean m_inWriteMode;

	/**
	 * current transport status
	 */
	private int m_transportState = TS_INIT;

	/**
	 * whether or not this message has been marked as handled
	 */
	private boolean m_handled = false;

	/**
	 * number of times this message has been sent
	 */
	private int m_transmissionAttempts = 0;

	/**
	 * content length of the message
	 */
	private int m_contentLength = -1;

	/**
	 * count of remaining body
	 */
	private int m_remainingBody = -1;

	/**
	 * count of how many bytes haven't yet been read in the next physical
	 * protocol unit: chunk or body
	 */
	private int m_nextProtocolBlock = 0;

	/**
	 * Whether or not write chunking should be enabled
	 */
	private boolean m_enableWriteChunking = false;

	/**
	 * Bytes as a threshold for doing a chunked transfer
	 */
	private int m_chunkThreshold = -1;

	/**
	 * chunk reading strategy
	 */
	private ChunkedReadController m_readController = null;

	private boolean m_headerAdded = false;

	private boolean m_startLineRead = false;

	private HTTPHeader m_lastHeaderRead = null;

	/**
	 * Instance of the connection to use
	 */
	protected final HTTPConnection m_connection;

	/**
	 * Usr defined attachment.
	 */
	private Object m_attachment;

	/**
	 * Constructor - transport mode 0 is the write mode
	 */
	protected HTTPMessage(HTTPConnection connection, int transportMode)
	{
		m_connection = connection;
		m_inWriteMode = (transportMode == 0);
	}

	/**
	 *
	 * @see com.bradetec.blackbird.http.IHTTPMessage#getHTTPConnection()
	 */
	public IHTTPConnection getHTTPConnection()
	{
		return m_connection;
	}

	protected void setHTTPVersion(String version)
			throws HTTPVersionUnsupportedException, IllegalArgumentException
	{
		m_version = version.trim();
		try
		{
			// The dot is searched for after the "HTTP/" prefix. If there is no dot, indexOf
			// returns -1 and substring throws, which is reported as a malformed version.
			int dot = m_version.indexOf('.', "HTTP/".length());
			m_majVersion = Short.parseShort(m_version.substring(
					"HTTP/".length(), dot));
			m_dotVersion = Short.parseShort(m_version.substring(dot + 1));
		}
		catch (NumberFormatException ex)
		{
			throw new IllegalArgumentException("Malformed HTTP version: "
					+ m_version);
		}
		catch (IndexOutOfBoundsException ex)
		{
			throw new IllegalArgumentException("Malformed HTTP version: "
					+ m_version);
		}

		// Any 1.x minor version is accepted. Other major versions are rejected.
		if (m_majVersion != 1)
		{
			throw new HTTPVersionUnsupportedException(
					"Http Version not supported: " + m_version);
		}
	}

	/**
	 *
	 * @see com.bradetec.blackbird.http.IHTTPMessage#getHTTPVersion()
	 */
	public final String getHTTPVersion()
	{
		return m_version;
	}

	public short getHTTPMajorVersion()
	{
		return m_majVersion;
	}

	public short getHTTPMinorVersion()
	{
		return m_dotVersion;
	}

	/**
	 * Reset in preparation for various operations: - write mode: used to resend
	 * messages - in all read modes, this re-initializes the state of the
	 * message to begin reading again.
	 */
	public void reset()
	{
		// A message that never started transport has nothing to rewind.
		if (m_transportState == TS_INIT)
		{
			return;
		}

		m_transportState = TS_INIT;

		// for write messages, basically on need to reset the body buffer if
		// required
		if (m_inWriteMode)
		{
			m_headerAdded = false;
			// reset buffer positions
			if (m_body != null)
			{
				// Body buffer positions are rewound to the values saved in setBody, because chunk
				// preparation and writing consume them. This lets a write message be sent again.
				for (int i = m_bodyOffset; i < m_body.length; i++)
				{
					m_body[i].position(m_bodyPositions[i - m_bodyOffset]);
				}
			}

			// leave content length as is, and reset count of remaining body
			m_remainingBody = m_contentLength;
		}
		else
		{
			// clear headers
			m_headers.clear();
			m_lastHeaderRead = null;
			// unset content length
			m_contentLength = -1;

			// initialize body read state
			m_remainingBody = -1;
			m_nextProtocolBlock = 0;
			m_readController = null;

			m_startLineRead = false;
		}
	}

	/**
	 *
	 * @see com.bradetec.blackbird.http.IHTTPMessage#setAttachment(Object)
	 */
	public void setAttachment(Object attachment)
	{
		m_attachment = attachment;
	}

	/**
	 *
	 * @see com.bradetec.blackbird.http.IHTTPMessage#getAttachment()
	 */
	public Object getAttachment()
	{
		return m_attachment;
	}

	/**
	 * Set the body of the message. If not set before the message is added to
	 * the connection for writing, the content-length will be set to 0
	 *
	 * @param data
	 */
	public final void setBody(ByteBuffer data)
	{
		if (data == null)
		{
			setBody((ByteBuffer[]) null);
		}
		else
		{
			setBody(new ByteBuffer[] { data });
		}
	}

	/**
	 * Method to set the body using multiple buffers. Do not use this
	 * unnecessarily, since gather writes can be expensive. Only use this method
	 * if significant copying would otherwise be required to use setBody(buffer)
	 *
	 * @param data
	 */
	public final void setBody(ByteBuffer[] data)
	{
		if (m_transportState > TS_INIT)
		{
			throw new IllegalStateException(prAccessor
					.getString("Illegal to set body after transport started"));
		}

		if (!m_inWriteMode)
		{
			throw new IllegalStateException(
					prAccessor
							.getString("Illegal to set body with TRANSPORT_MODE_READ"));
		}

		m_bodySet = true;

		if (data != null)
		{
			// keep a reference to the body buffers
			m_body = data;

			m_contentLength = 0;
			m_bodyOffset = 0;
			// Only the first data.length entries are ever used. The array is sized twice as large.
			m_bodyPositions = new int[(data.length - m_bodyOffset) * 2];

			// get length of buffer
			for (int i = m_bodyOffset; i < data.length; i++)
			{
				m_contentLength += data[i].remaining();
				m_bodyPositions[i - m_bodyOffset] = data[i].position();
			}
		}
		else
		{
			m_contentLength = 0;
		}

		// Content-Length is always set here, including 0 for a null body. addToConnection removes
		// it again if chunking applies.
		setHeaderInternal(new HTTPHeader("Content-Length", Integer
				.toString(m_contentLength)));

		// initialize the remaining body count
		m_remainingBody = m_contentLength;
	}

	/**
	 * split the message into multiple chunks on write
	 */
	private final void prepareChunkedBody()
	{
		// create buffers for the chunked encoded body
		LinkedList encoded = new LinkedList();

		// calculate # of chunks
		int numChunks = m_contentLength / m_chunkThreshold;
		// Round up so a trailing partial chunk counts. For example, 2500 bytes at threshold 1000
		// gives 3.
		if (m_contentLength % m_chunkThreshold != 0)
		{
			numChunks++;
		}

		// loop through the buffers, adding full chunks to the encoded list.
		// These buffers should only ever be slice()'ed.

		// position in the encoded list to insert the header
		int leftInChunk = m_chunkThreshold;
		int chunkPos = 0;

		// process the buffers one at a time
		for (int i = m_bodyOffset; i < m_body.length; i++)
		{
			// reference to the current buffer
			ByteBuffer segment = m_body[i];

			// split it up into the chunks
			while (segment.hasRemaining())
			{
				if (segment.remaining() < leftInChunk)
				{
					// write the whole buffer - we'll add the header later
					leftInChunk -= segment.remaining();
					// slice() shares content with the caller's buffer. Moving the segment's
					// position to its limit afterwards consumes the source, which is why reset()
					// and getResetBodyCopy() rely on m_bodyPositions.
					encoded.add(segment.slice());

					// move to next buffer
					segment.position(segment.limit());
				}
				else
				{
					// write the fraction of the buffer required to fill this
					// chunk
					int limit = segment.limit();
					// Temporarily narrow the limit so slice() takes exactly the bytes that fill
					// this chunk. The original limit is restored afterwards, leaving the rest of
					// the segment for the next chunk.
					segment.limit(segment.position() + leftInChunk);
					encoded.add(segment.slice());
					segment.position(segment.limit());
					segment.limit(limit);
					// now we've got a full chunk to insert - add header headers
					encoded
							.add(
									chunkPos,
									prepareChunkHeader(
											m_chunkThreshold,
											HTTPParseUtil.MAX_HTTP_CHUNK_HEADER_SIZE));
					// insert CRLF for end of the chunk
					encoded.add(ByteBuffer.wrap("\r\n".getBytes()));
					// reset indices for next run
					chunkPos = encoded.size();
					leftInChunk = m_chunkThreshold;
				}
			}
		}

		// clean up if there's anything left
		if (leftInChunk < m_chunkThreshold)
		{
			// A body that does not end on a chunk boundary leaves a partial chunk. For example,
			// 2500 bytes with threshold 1000 gives two 1000-byte chunks plus one of 500 (hex
			// "1f4"), whose header is inserted ahead of its slices at chunkPos.
			encoded.add(chunkPos, prepareChunkHeader(m_chunkThreshold
					- leftInChunk, HTTPParseUtil.MAX_HTTP_CHUNK_HEADER_SIZE));
			// insert CRLF for end of the chunk
			encoded.add(ByteBuffer.wrap("\r\n".getBytes()));
		}

		// add the final chunk header
		encoded.add(ByteBuffer.wrap(HTTPParseUtil.getLastChunkHeaderBytes()));

		// convert the list to an array
		m_encodedBody = new ByteBuffer[encoded.size()];

		int c = 0;
		Iterator i = encoded.iterator();
		while (i.hasNext())
		{
			m_encodedBody[c++] = (ByteBuffer) i.next();
		}

	}

	/**
	 * Method to prepare a chunk header, per HTTP spec.
	 *
	 * @param length
	 *            - length of the body the chunk header will precede
	 * @return prepared header
	 */
	private final ByteBuffer prepareChunkHeader(int length, int paddedSize)
	{
		// A chunk header holds exactly paddedSize bytes. Every full chunk is written with the same
		// fixed-width header, and insertion positions in the encoded list depend only on chunk
		// counts.
		ByteBuffer header = ByteBuffer.allocateDirect(paddedSize);
		byte[] chunkHeader = HTTPParseUtil.getAsciiBytes(Integer
				.toHexString(length)
				+ "\r\n");
		// add the padding bytes
		for (int spaceToFill = paddedSize - chunkHeader.length; spaceToFill > 0; spaceToFill -= HTTPParseUtil
				.getHEX0().length)
		{
			header.put(HTTPParseUtil.getHEX0());
		}
		if (DEBUG)
		{
			header.put(chunkHeader);
			header.flip();

			// debugging display
			byte[] headerBytes = new byte[paddedSize];
			header.slice().get(headerBytes);
			String headerString = null;
			try
			{
				headerString = new String(headerBytes, "US-ASCII").trim();
			}
			catch (UnsupportedEncodingException ignored)
			{
			}
			System.out.println("Created chunk header: " + headerString + " = "
					+ Integer.parseInt(headerString, 16));
		}
		else
		{
			header.put(chunkHeader);
			header.flip();
		}
		return header;
	}

	/**
	 * method to set the threshold for chunked transfer write buffers. Note that
	 * setting this to 0 or below will disable body chunking on transfer.
	 *
	 * @param length
	 */
	public final void setChunkThreshold(int length)
	{
		m_chunkThreshold = length;

		// note that this doesn't reset previous action
		if (m_chunkThreshold > 0)
		{
			m_enableWriteChunking = true;
		}
		else
		{
			m_enableWriteChunking = false;
		}

	}

	/**
	 * Get the body of the message. If the message was created in the
	 * TRANSPORT_MODE_READ, then this method will always return null. Note that
	 * message body could still be null in this case.
	 *
	 * @see com.bradetec.blackbird.http.IHTTPMessage#getBody()
	 */
	public final ByteBuffer[] getBody()
	{
		return m_body;
	}

	/**
	 * Get a copy of the body in a state ready to be read by other clients.
	 *
	 * @return reset clones of current body buffer state
	 */
	public final ByteBuffer[] getResetBodyCopy()
	{
		if (m_body != null)
		{
			ByteBuffer[] copy = new ByteBuffer[m_body.length];
			// The copies are rewound to the positions saved in setBody and share content with the
			// body buffers. The caller's own buffers are left untouched.
			for (int i = m_bodyOffset; i < m_body.length; i++)
			{
				copy[i] = m_body[i].duplicate();
				copy[i].position(m_bodyPositions[i - m_bodyOffset]);
			}
			return copy;
		}
		else
		{
			return null;
		}
	}

	/**
	 *
	 * @return true if the message header was read, false otherwise
	 */
	public final boolean readMessageHeader(EvsNetworkLinkResult result)
			throws EEvsIOException
	{
		if (m_inWriteMode)
		{
			throw new IllegalStateException(prAccessor
					.getString("Can't read message header while in TRANSPORT_MODE_WRITE"));
		}

		switch (m_transportState)
		{
		// Fall-through from TS_INIT into TS_HEADER is intended: the first call moves into header
		// reading and parses in the same pass.
		case TS_INIT:
			setState(TS_HEADER);
		case TS_HEADER:
			// read the stat line first
			if (!m_startLineRead)
			{
				if (!readStartLine(result))
				{
					// quit if the start line hasn't been fully read yet
					if (DEBUG)
					{
						System.out.println("Unable to read start line: "
								+ result);
					}
					return false;
				}
				m_startLineRead = true;
			}

			// read the headers as well
			if (!readHeaders(result))
			{
				// quit if we havent yet finished the header
				if (DEBUG)
				{
					System.out.println("Unable to read full message header: "
							+ result);
				}
				return false;
			}

			// check for transfer-encodings - only chunked is supported
			HTTPHeader te = getHeaderInternal("Transfer-Encoding");
			if (te != null)
			{
				// Only the exact token "chunked" is accepted. Any other transfer encoding aborts
				// the read, because the body length could not be determined.
				if (te.getHeaderValue().trim().equals("chunked"))
				{
					m_readController = new ChunkedReadController();
					m_nextProtocolBlock = 0;
				}
				else
				{
					throw new EEvsIOException(prMessageFormat.format(
							prAccessor.getString("Unrecognized Transfer Encoding: {0}"),
							new Object[] { te }));
				}
			}
			else
			{
				// get the content-length
				HTTPHeader cl = getHeaderInternal("Content-Length");
				// don't handle negative numbers at the moment
				int length = -1;
				if (cl != null)
				{
					try
					{
						length = Integer.parseInt(cl.getHeaderValue());
					}
					catch (NumberFormatException ex)
					{
						throw new EEvsIOException("Corrupt Content-Length Header: "
								+ cl);
					}
				}
				// if we have a valid length, move into a body read state
				if (length >= 0)
				{
					m_contentLength = length;
					m_remainingBody = m_nextProtocolBlock = m_contentLength;
				}
			}

			// set the read state to ready for body
			if (m_contentLength == 0)
			{
				setState(TS_COMPLETE);
			}
			else
			{
				setState(TS_BODY);
			}
			if (DEBUG)
			{
				System.out.println("Read Message Headers for: " + this);
			}
		}
		// line was read, otherwise we'd be in the if above
		return true;
	}

	/**
	 * skip the body
	 *
	 * @param result
	 * @return
	 * @throws EEvsIOException
	 */
	public boolean skipBody(EvsNetworkLinkResult result)
			throws EEvsIOException
	{
		// read in the body
		while (!isFinished())
		{
			// simply read the body
			if (!readBody(ByteBuffer.allocate(512), result))
			{
				// quit - we couldn't finish the read - at least not yet
				return false;
			}
		}

		// finished
		return true;
	}
	public final boolean readBody(ByteBuffer buffer, EvsNetworkLinkResult result)
			throws EEvsIOException
	{
		switch (m_transportState)
		{
		case TS_INIT:
		case TS_HEADER:
			if (!readMessageHeader(result))
			{
				return false; // not all of the message header has been read
			}
			// continue if we have read the header
			setState(TS_BODY);
			break;
		case TS_BODY:
			break;
		// In the checked build, reading a completed message returns true with nothing read. In an
		// unchecked build it falls through to the exception.
		case TS_COMPLETE:
			// we should never enter the case in which we're both complete and
			// reading
			if (CHECKED)
			{
				return true;
			}

		default:
			throw new IllegalStateException(prMessageFormat.format(prAccessor.getString("Illegal state for readBody: {0}"),
					new Object[] { Integer.toString(m_transportState) }));
		}
		// read in the next body piece
		if (m_readController != null)
		{
			// For chunked bodies, false means the controller needs more data from the network.
			// True without completion means the buffer filled up.
			if (m_readController.read(buffer, result))
			{
				if (m_readController.isComplete())
				{
					setState(TS_COMPLETE);
					return true;
				}
			}
			else
			{
				// quit while we're ahead since we didn't read any more bytes in
				// the last parse attempt
				return false;
			}
		}

		// now remaining body is either the result of a standard
		// content-length value, or the body value set by some alternate method
		// of body transfer supported by the class that extends this

		if (m_contentLength >= 0)
		{
			// A chunked body also reaches this point when the buffer filled before the last chunk.
			// m_contentLength is -1 then, so control goes to the EOF branch.
			if (m_nextProtocolBlock == 0)
			{
				setState(TS_COMPLETE);
				return true;
			}
			// first handle the case of less data left than fits in the buffer -
			// i.e. we can only fill the buffer with what's left.
			if (m_nextProtocolBlock < buffer.remaining())
			{
				// set maximum read limit on the buffer
				int limit = buffer.limit();
				buffer.limit(buffer.position() + m_nextProtocolBlock);
				try
				{
					// This recursive call now has remaining equal to m_nextProtocolBlock, so it
					// takes the direct-read path below rather than recursing again.
					if (!readBody(buffer, result)) // Limit remaining, just read to
						// limit in this recursive read.
					{
						return false;
					}

				}
				finally
				{
					// ensure we always reset the limit
					buffer.limit(limit);
				}

				// re-read with the limit fixed
				return readBody(buffer, result);

			}

			int pos = buffer.position();
			// there is more data to read, than is left in the buffer
			m_connection.read(buffer, result);
			int consumed = buffer.position() - pos;
			m_nextProtocolBlock -= consumed;
			// m_remainingBody is tracked only for known positive lengths. It stays -1 for
			// EOF-delimited bodies.
			if (m_contentLength > 0)
			{
				m_remainingBody -= consumed;
			}

			// need to explicitly check for complete
			if (m_nextProtocolBlock == 0)
			{
				setState(TS_COMPLETE);
				return true;
			}

			// if there's no room left in the buffer, just return success.
			if (!buffer.hasRemaining())
			{
				return true; // buffer is full, and we're not complete - done
				// for now.
			}

			// False means the buffer still has room but no more bytes were available yet, so the
			// caller should retry later.
			return false;
		}
		else
		{
			try
			{
				m_connection.read(buffer, result);
				if (!buffer.hasRemaining())
				{
					return true;
				}
				return false;
			}
			catch (EEvsEOFException eof)
			{
				setState(TS_COMPLETE);
				return true;
			}
		}
	}

	/**
	 * Attempts to write the entire message to the connection. If the message is
	 * not fully written, it will return false, in which case the method should
	 * be called again later when more data is available.
	 *
	 * @return whether the message write is complete
	 */
	public final boolean addToConnection(EvsNetworkLinkResult result)
			throws EEvsIOException
	{
		switch (m_transportState)
		{
		case TS_INIT:
			// default body if nothing has been set
			if (!m_bodySet)
			{
				// No body was set, so an empty one is installed. This forces a "Content-Length: 0"
				// header before the headers are written.
				setBody((ByteBuffer[]) null);
			}

			// Chunking applies only when the body is strictly larger than the threshold. A body
			// exactly equal to the threshold keeps its Content-Length header and is sent as is.
			if (m_enableWriteChunking && (m_contentLength > m_chunkThreshold))
			{
				// chunked transfer force
				setHeaderInternal(CHUNKED_TRANSFER_HEADER);
				// Content-Length is dropped once Transfer-Encoding chunked is set, so the two
				// headers are never sent together.
				removeHeaderInternal("Content-Length");

				// split the message into multiple buffers
				prepareChunkedBody();
			}
			else
			{
				// reference already existing, no check need on chunking
				m_encodedBody = m_body;
			}

			m_transmissionAttempts++;

			setState(TS_HEADER);
		// Fall-through from TS_INIT is intended: the header is written in the same call as the
		// encoding step, and then the body.
		case TS_HEADER:
			// write the header
			tsHeader(result);
			setState(TS_BODY);
		// tsBody may return false while the state stays TS_BODY. A later call resumes here without
		// rewriting the header.
		case TS_BODY:
			// write the body
			break;
		// In the checked build, a message that is already queued or complete reports success
		// without adding its data again.
		case TS_WAIT_COMPLETE:
		case TS_COMPLETE:
			if (CHECKED)
			{
				return true; // shouldn't hit this case
			}
		default:
			// we should never hit this case, unless the checks above were
			// turned off
			throw new IllegalStateException();
		}

		// The state moves to TS_WAIT_COMPLETE only after all body buffers are handed to the
		// connection. TS_COMPLETE comes only from onAsyncWriteComplete.
		if (!tsBody())
		{
			return false; // still not fully written
		}

		setState(TS_WAIT_COMPLETE);
		// not implying we are actually finished - wait for async callback
		return true;
	}

	/**
	 * transports the header. Simply write each header out
	 */
	private void tsHeader(EvsNetworkLinkResult result) throws EEvsIOException
	{
		// write the start line
		writeStartLine(result);

		// write the headers
		writeHeaders(result);

		m_headerAdded = true;
	}

	/**
	 * transports the body
	 */
	private boolean tsBody() throws EEvsIOException
	{

		if (m_encodedBody != null)
		{
			if (m_encodedBody.length == 1)
			{
				// Only the last buffer handed over carries this message as the write listener, so
				// completion is signalled once, after the final buffer.
				m_connection.addData(m_encodedBody[0], this);
			}
			else
			{
				for (int i = 0; i < m_encodedBody.length; i++)
				{
					m_connection
							.addData(m_encodedBody[i],
									((i == m_encodedBody.length - 1) ? this
											: null));
				}
			}
		}
		else
		{
			// hand over the buffered data
			if (!m_connection.commitBufferedData(this))
			{
				// not all data handed over, current message data is still buffered
				return false;
			}
		}
		// at this point if we're not complete, we should wait for a callback
		return true;
	}

	/**
	 * Callback from IHTTPConnection to complete async write
	 */
	public final void onAsyncWriteComplete(ByteBuffer buffer)
	{
		// if this was the last write, then remember to make sure this message
		// knows the result
		m_transportState = TS_COMPLETE;
	}

	/**
	 * Write a line of data to the network
	 *
	 * @param result
	 */
	protected final void writeLine(String line, EvsNetworkLinkResult result)
			throws EEvsIOException
	{
		switch (m_transportState)
		{
		case TS_HEADER:
			// write directly to the connection
			m_connection.bufferedWrite(HTTPParseUtil.getAsciiBytes(line
					+ "\r\n"), result);
			break;
		default:
			throw new UnsupportedOperationException(
					prAccessor
							.getString("writeLine not supported for non header data!"));
		}
	}

	/**
	 * Read a line of data from the incoming message. Null is returned if the
	 * line is unable to be fully read.
	 *
	 * @return a line from the incoming message, null if not fully read
	 */
	protected final String readLine(EvsNetworkLinkResult result)
			throws EEvsIOException
	{
		String ret = m_connection.readLine(HTTPConstants.MAX_LINE_LENGTH,
				result);
		if (ret == null)
		{
			return null;
		}
		if (DEBUG)
		{
			System.out.println("Read message line: " + ret.trim());
		}
		return ret;
	}

	/**
	 * Method to add the start line of a message to the connection for write
	 */
	protected abstract void writeStartLine(EvsNetworkLinkResult result)
			throws EEvsIOException;

	/**
	 * Method to read the start line of a message. Returns true if it's complete
	 * or false if not, that's the state stored so we can continue...
	 *
	 * @param result
	 * @return boolean successful read, false if not completely read
	 */
	protected abstract boolean readStartLine(EvsNetworkLinkResult result)
			throws EEvsIOException;

	/**
	 * Method to add each of the header fields to the connection for write
	 */
	private final void writeHeaders(EvsNetworkLinkResult result)
			throws EEvsIOException
	{
		Iterator i = m_headers.values().iterator();
		while (i.hasNext())
		{
			HTTPHeader header = (HTTPHeader) i.next();
			writeLine(header.getHeaderName() + ":" + " " + header.getHeaderValue(), result);
		}
		writeLine("", result);
	}

	/**
	 * Finish of a message operation
	 *
	 * @return whether the message was successfully finished or not
	 */
	public final boolean finish(EvsNetworkLinkResult result)
			throws EEvsIOException
	{
		if (m_transportState == TS_COMPLETE)
		{
			return true; // nothing to do if complete
		}
		if (m_inWriteMode)
		{
			if (!addToConnection(result))
			{
				return false; // could not write it all out
			}

			// push the data out; complete once the async write callback came in
			m_connection.write(result);
			// The message counts as finished only if the async callback already fired during
			// write(). Otherwise the caller must call finish again.
			return (m_transportState == TS_COMPLETE);
		}
		else
		{
			// read in the message header, if we can't we're done for now
			if (!readMessageHeader(result))
			{
				return false;
			}

			// read in the body
			if (!skipBody(result))
			{
				return false;
			}

			setState(TS_COMPLETE);
		}
		return true;
	}

	/**
	 * method to set the current read state
	 *
	 * @param state
	 */
	private final void setState(int state)
	{
		m_transportState = state;
	}

	/**
	 * Check if the message has been finished
	 *
	 * @return whether the message has been finished or not
	 */
	public final boolean isFinished()
	{
		return (m_transportState == TS_COMPLETE);
	}

	/**
	 * Check if the message has been added to the connection for write
	 *
	 * @return whether the message has been added to the connection for write
	 */
	public final boolean isAddedToConnection()
	{
		return (m_transportState >= TS_WAIT_COMPLETE);
	}

	/**
	 *
	 * @see com.bradetec.blackbird.http.IHTTPMessage#getRemainingBody()
	 */
	public long getRemainingBody()
	{
		return m_remainingBody;
	}

	/**
	 * The number of transmission attempts - a count of the number of times this
	 * message has been re-queued for send
	 */
	public final int getTransmissionAttempts()
	{
		return m_transmissionAttempts;
	}

	/**
	 *
	 * @see com.bradetec.blackbird.http.IHTTPMessage#setHandled()
	 */
	public void setHandled()
	{
		m_handled = true;
	}

	/**
	 * Get whether or not this message has been handled yet - this is just a
	 * status flag, and can be used for whatever.
	 */
	public boolean isHandled()
	{
		return m_handled;
	}

	/**
	 * Whether or not this message is in the process of being read/sent.
	 *
	 * @return - if the message transport has started this will return true.
	 *         Note that the transport actually starts when the client calls
	 *         readMessageHeader or addToConnection. Until then you can call
	 *         setter methods, like setBody etc.
	 */
	public final boolean isTransportStarted()
	{
		if (m_transportState > TS_INIT)
		{
			return true;
		}
		return false;
	}

	/**
	 * @return - true if the message header is finished
	 */
	public final boolean isHeaderFinished()
	{
		return m_transportState > TS_HEADER;
	}

	/**
	 ******* Everything after this line is HTTP message header/word stuff*********
	 */

	/**
	 * read all of the headers in from the message
	 *
	 * @return boolean indicating whether all of the headers have been read
	 */
	private final boolean readHeaders(EvsNetworkLinkResult result)
			throws EEvsIOException
	{
		String headerLine;
		while (true)
		{
			headerLine = readLine(result);

			if (headerLine == null )
			{
				return false; // can't read anything, try again later
			}

			// An empty line ends the header block. This relies on readLine returning lines with
			// the CRLF already removed.
			if (headerLine.length() == 0)
			{
				// unset the last set header, and return
				m_lastHeaderRead = null;
				return true;
			}

			char firstChar = headerLine.charAt(0);
			// A line starting with space or tab continues the previous header (obsolete line
			// folding). If no header has been read yet, the line is parsed as a new header
			// instead.
			if ((m_lastHeaderRead != null)
					&& ((firstChar == ' ') || (firstChar == '\t')))
			{
				// we're in a multi-line header.
				m_lastHeaderRead.appendToHeaderValue(headerLine.trim());
			}
			else
			{
				// parse the name/value pairs out of the headers
				int colonIndex = headerLine.indexOf(":");
				if (colonIndex == -1)
				{
					// headers are always valid name/value pairs
					throw new EEvsIOException(
							prMessageFormat
									.format(
											prAccessor
													.getString("Malformed Header: {0} - expected: {1} -- {2}"),
											new Object[] {
													headerLine,
													":",
													this.toString() }), null);
				}
				// add a new header
				m_lastHeaderRead = new HTTPHeader(headerLine.substring(0,
						colonIndex), headerLine.substring(colonIndex + 1)
						.trim());
				// Repeated header names are merged into one entry by addHeaderInternal rather than
				// replacing the earlier value.
				addHeaderInternal(m_lastHeaderRead);
			}
		}
	}

	/**
	 * Get the value of the given header. Null may be returned if the header is
	 * not defined
	 */
	public final String getHeaderValue(String headerName)
	{
		// if we're not in write mode, make sure we've already finished
		// reading the header values before attempting access
		if (!m_inWriteMode && (m_transportState < TS_BODY))
		{
			throw new IllegalStateException(
					prAccessor
							.getString("Unable to get header when message header hasn't been yet read"));
		}

		HTTPHeader header = getHeaderInternal(headerName);
		return (header == null) ? null : header.getHeaderValue();
	}

	/**
	 * Uitlity method to check for a header token within a given header
	 *
	 * @param headerName
	 * @param token
	 * @return boolean header contains token
	 */
	public final boolean getHeaderToken(String headerName, String token)
	{
		HTTPHeader header = getHeaderInternal(headerName);
		if (header == null)
		{
			return false;
		}

		return header.containsToken(token);
	}

	/**
	 * Get the header for the given header name
	 *
	 * @param headerName
	 * @return HTTPHeader header
	 */
	private final HTTPHeader getHeaderInternal(String headerName)
	{
		return (HTTPHeader) m_headers.get(headerName.toLowerCase());
	}

	/**
	 * Get the value of the given header as an int value. -1 is return if the
	 * the header is not present or not a number
	 */
	public final int getHeaderAsInt(String headerName)
	{
		String header = getHeaderValue(headerName);
		int ret = -1;
		if (header == null)
		{
			return ret;
		}

		try
		{
			ret = new Integer(header).intValue();
		}
		catch (NumberFormatException ex)
		{
			// swallowed
		}
		return ret;
	}

	/**
	 * method to check if this message was flagged for close. Translation is
	 * done depending on the HTTP protocol version.
	 *
	 * @return boolean indicating whether this message has the Connection";
	 *         close header set
	 */
	public boolean hasCloseHeader()
	{
		HTTPHeader conn = getHeaderInternal("Connection");
		if (conn == null)
		{
			// header not present. We should close if this is an 1.0 version,
			// and can hold connections open if an 1.1 version
			return (m_dotVersion == 0) ? true : false;
		}
		// 1.0 version need the keep-alive token for a persistent connection
		return (m_dotVersion == 0) ? !conn.containsToken("Keep-Alive") : conn
				.containsToken("close");
	}

	/**
	 *
	 * @see com.bradetec.blackbird.http.IHTTPMessage#getContentLength()
	 */
	public int getContentLength()
	{
		return m_contentLength;
	}

	/**
	 * Set the value of the header
	 *
	 * @param header
	 * @param value
	 */
	public void setHeader(String header, String value)
	{
		checkTransportState();
		// remove the header if the value is null
		if (value == null)
		{
			// A null value removes the header and nothing is stored in its place.
			removeHeaderInternal(header);
			return;
		}

		setHeaderInternal(new HTTPHeader(header, value));
	}

	/**
	 * Internal method to replace header without any checks
	 *
	 * @param header
	 */
	private final void setHeaderInternal(HTTPHeader header)
	{
		m_headers.put(header.getHeaderName().toLowerCase(), header);
	}

	/**
	 * Add a header. If the header already exists, then comma seperate the value
	 * of the header.
	 *
	 * @param header
	 * @param value
	 */
	public void addHeader(String header, String value)
	{
		checkTransportState();

		addHeaderInternal(header, value);
	}

	/**
	 * throws an IllegalStateException if not in the correct transport state for
	 * header modifications
	 */
	private void checkTransportState()
	{
		// check for the correct state
		if (m_transportState > TS_INIT)
		{
			throw new IllegalStateException(
					prAccessor
							.getString("Unable to add header after transport has started"));
		}
	}

	/**
	 * Internal add of a header name/value pair
	 *
	 * @param header
	 * @param value
	 */
	private final void addHeaderInternal(String header, String value)
	{
		addHeaderInternal(new HTTPHeader(header, value));
	}

	/**
	 * Add a header to the headers list. If a header value already exists, then
	 * the new value is concatinated to the existing value list, seperated by a
	 * comma
	 *
	 * @param header
	 */
	private final void addHeaderInternal(HTTPHeader header)
	{
		// put returns any existing entry under the lowercase name. If there was one, the combined
		// value replaces the new header, which keeps both values in arrival order.
		HTTPHeader oldHeader = (HTTPHeader) m_headers.put(header
				.getHeaderName().toLowerCase(), header);
		if (oldHeader != null)
		{
			m_headers.put(header.getHeaderName().toLowerCase(), oldHeader
					.addHeaderValue(header));
		}
	}

	/**
	 * Internal method to remove a header without any checks
	 *
	 * @param headerName
	 *            name
	 */
	private final void removeHeaderInternal(String headerName)
	{
		m_headers.remove(headerName.toLowerCase());
	}

	public String toString()
	{
		String ret = "";
		Iterator i = m_headers.values().iterator();
		while (i.hasNext())
		{
			ret += i.next() + "\n";
		}
		return ret + "Handled: " + m_handled + " state: " + m_transportState
				+ " (" + m_transmissionAttempts + ")\n\n";
	}

	/**
	 * ChunkedReadController - handles reading of the chunks off the wire
	 */
	private final class ChunkedReadController
	{
		/**
		 * read states
		 */
		// reading in the current size of this chunk
		private static final int STATE_CHUNK_HEADER = 0;
		// reading in the raw chunk data
		private static final int STATE_CHUNK_BODY = 1;
		// reading in the trailing headers for the last chunk
		private static final int STATE_LAST_CHUNK = 2;
		// all chunks have been finished
		private static final int STATE_COMPLETE = 3;

		// status of current chunk
		private int m_state = STATE_CHUNK_HEADER;
		// bytes left in this chunk
		private int m_chunkSize = 0;

		/**
		 * Method to read bytes into the buffer passed. This method can go
		 * through a number of chunks during a single read until it finally
		 * finishes, at which time it sets the state to finished
		 *
		 * @param buffer
		 * @return
		 * @throws EEvsIOException
		 */
		final boolean read(ByteBuffer buffer, EvsNetworkLinkResult result)
				throws EEvsIOException
		{
			// Several chunks may be consumed in one call. The loop stops when the body is complete
			// or the caller's buffer is full.
			while ((m_state != STATE_COMPLETE) && buffer.hasRemaining())
			{
				// continue processing the current state
				if (!processReadState(buffer, result))
				{
					// we need to read some more
					// this is not the case of buffer full
					return false;
				}
			}

			// everything found
			return true;
		}

		/**
		 * Switch on the current state and read the appropiate bytes.
		 *
		 * @param buffer
		 * @return
		 */
		final boolean processReadState(ByteBuffer buffer, EvsNetworkLinkResult result)
				throws EEvsIOException
		{
			switch (m_state)
			{
			// handle the chunk header read
			case STATE_CHUNK_HEADER:
				String chunkHeader = m_connection
						.readLine(
								HTTPParseUtil.MAX_HTTP_CHUNK_HEADER_SIZE
										+ ("\r\n").getBytes().length, result);
				if (chunkHeader == null)
				{
					// we require whole lines for chunk headers
					return false;
				}

				// check for returned extensions - we'll just handle the case
				// in which there are extensions
				if (chunkHeader.indexOf(";") > 0)
				{
					if (DEBUG)
					{
						System.out
								.println(prMessageFormat
										.format(
												prAccessor
														.getString("Unsupported chunked transfer extension: {0}"),
												new Object[] { chunkHeader }));
					}
					chunkHeader = chunkHeader.substring(0, chunkHeader
							.indexOf(";"));
				}
				try
				{
					m_chunkSize = Integer.parseInt(chunkHeader, 16);
					if (DEBUG)
					{
						System.out.println("Decoded chunk header, length: "
								+ m_chunkSize);
					}
				}
				catch (NumberFormatException nfe)
				{
					throw new EEvsIOException(prMessageFormat.format(prAccessor
							.getString("Error parsing chunk header length: {0}"),
							new Object[] { nfe.getMessage() }), nfe);
				}
				// A zero size marks the last chunk. Trailer headers then follow, up to an empty
				// line.
				if (m_chunkSize == 0)
				{
					// final chunk marker
					m_state = STATE_LAST_CHUNK;
					// read in the managed the extended chunk headers at next
					// loop
					return true;
				}
				m_state = STATE_CHUNK_BODY;
			// no break here - start at beggining of chunk
			// read the raw chunk data
			case STATE_CHUNK_BODY:
				while (m_chunkSize > 0)
				{
					if (!buffer.hasRemaining())
					{
						// this indicates a later continue to processRead
						return true;
					}
					// read at most the rest of this chunk
					int bytesRead = m_connection.read(buffer, m_chunkSize, result);
					if (bytesRead == 0)
					{
						// nothing to read:
						return false;
					}
					if (bytesRead == -1)
					{
						throw new EEvsIOException();
					}

					m_chunkSize -= bytesRead;
				}
				// now skip over the trailing CRLF
				String crlf = readLine(result);
				if (crlf == null)
				{
					return false; // try again later
				}
				m_state = STATE_CHUNK_HEADER;
				return true;
			case STATE_LAST_CHUNK:
				// handle the trailing header
				if (!readHeaders(result))
				{
					return false;
				}

				// all done!
				m_state = STATE_COMPLETE;
				return true;
			}
			return false;
		}

		final boolean isComplete()
		{
			return (m_state == STATE_COMPLETE);
		}
	}

}
