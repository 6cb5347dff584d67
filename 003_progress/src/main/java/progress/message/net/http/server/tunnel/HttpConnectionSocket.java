/*
 * Presents a Socket to broker code whose bytes actually travel as HTTP request and response bodies
 * handled by a servlet. Client request bodies enter through clientWrite, are queued one stream per
 * request in a bounded queue, and are read back in order through getInputStream. Broker writes are
 * buffered, cut into chunks and queued as byte-array streams, which clientRead drains into a
 * servlet response, polling with growing sleeps when nothing is queued. An EmptyInputStream placed
 * in either queue marks the end of that direction, and the reader that meets it closes the
 * matching side. The last request time, shared under m_timeSync, drives the idle check in
 * isActive; clientRead turns it off while it waits and sets it again when it finishes.
 */
package progress.message.net.http.server.tunnel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Response;

import progress.message.net.ProgressInetAddress;
import progress.message.net.http.client.tunnel.SafeQueue;
import progress.message.net.http.server.SonicHttpServer;

/**
 * This class implements the Sonic Server side of HTTP connections to be used when HTTP connections
 * are handled internally.
 */

public class HttpConnectionSocket extends Socket {

	  /**
	   * Per-connection copy of the server debug flag, taken once in the constructor.
	   */
	  private boolean         DEBUG = false;
	  
	  /**
	   * Base step for clientRead polling: the n-th sleep lasts n times this value, so waits grow
	   * linearly.
	   */
	  static int POOLING_INTERVAL = 10; // polling interval ms
	  /**
	   * Caps the number of polling rounds in clientRead; it is the only limit when the computed
	   * total blocking time is negative.
	   */
	  static int POOLING_COUNT = 100; // re-try after poolig interval until non-zero data or up to client idle timeout
	  
	  // value from the server configuration for the max timeout a client may wait between requests
	  static int CLIENT_TIMEOUT = 10000; // client idle timeout ms
	  /**
	   * clientRead blocks for at most min(READ_TIMEOUT, CLIENT_TIMEOUT); with the defaults that is
	   * 10000 ms.
	   */
	  static int READ_TIMEOUT = 50500; // client read timeout ms
	  
	  /**
	   * Threshold for broker writes: buffered bytes are flushed once they reach it, and writes of
	   * at least this size are split into chunks of this size.
	   */
	  static int MAX_WRITE = 0x00010000;

	  public static int FAIL_STATUS = HttpServletResponse.SC_BAD_REQUEST;
	  public static int SUCCESS_STATUS = HttpServletResponse.SC_OK;
	  public static int NO_DATA_STATUS = HttpServletResponse.SC_NO_CONTENT;
	  /**
	   * Same code as FAIL_STATUS (400); the two differ only in which error path sends them.
	   */
	  public static int CLOSING_STATUS = HttpServletResponse.SC_BAD_REQUEST;
	  /**
	   * Header that carries messageId on each successful clientRead response.
	   */
	  public static String READ_SEQ_NUM = "SequenceNumber";
	  
	  private HttpServerSocketInputStream m_in = null;
	  private HttpServerSocketOutputStream m_out = null;
	  private ProgressInetAddress m_InetAddress = null;
	  /**
	   * -1 until the first update; 0 means idle monitoring is off; otherwise a currentTimeMillis
	   * value.
	   */
	  private long m_lastReqTime = -1;
	  
	  private Object m_timeSync = new Object(); // sync m_lastReqTime
	  
	  /**
	   * Guarded by lockObj so that the body of close() runs only once.
	   */
	  private Boolean m_isClosing = false;
	  private final Object lockObj = new Object();
	  /**
	   * Together with m_closedByClient, makes isActive return false only when both are set.
	   */
	  public boolean m_closedByBroker = false;
	  public boolean m_closedByClient = false;

	  protected int m_id = -1;

	  // value from the server configuration for the max timeout a client may wait between requests
	  public static void setClientIdleTimeout(int timeout) {
		  CLIENT_TIMEOUT = timeout;
	  }
	  
	  public static int getClientIdleTimeout(){
		  return CLIENT_TIMEOUT;
	  }
	  
	  public static void setClientReadTimeout(int timeout) {
		  READ_TIMEOUT = timeout;
	  }

	// Set the MAX allowed length to pass to the write function.
	public static void setMaxWriteSize(int size){
	  // sizes above 0x00010000 are ignored
	  if(size <= 0x00010000)
	    MAX_WRITE = size;
	}

	/**
	 * Uses -1 as the connection id in the debug output.
	 */
	public static void sendReplyCode(HttpServletResponse response,
			int returncode) {
		sendReplyCode(response, returncode, -1);

	}

	/**
	 * Always sends a one-byte zero body with Content-Length 1; any failure is swallowed and
	 * printed only in debug mode.
	 */
	public static void sendReplyCode(HttpServletResponse response,
			int returncode, int cid) {
		
		try{
			response.setIntHeader("Content-Length", 1);
			response.setStatus(returncode);
			response.getOutputStream().write(new byte[1]);
			response.getOutputStream().flush();
		}catch(Exception ex){
			if(SonicHttpServer.getDebug()){
				System.out.println("HTTP Connection "+cid+
						": error writing response "+returncode);
				ex.printStackTrace();
			}
		}
		
	}

	/**
	 * The IOException from the output stream constructor is ignored; that constructor's body does
	 * not throw it, so m_out is set.
	 */
	public HttpConnectionSocket(ProgressInetAddress inetAddress, int id){
		try{
			m_out = new HttpServerSocketOutputStream();
		} catch (IOException x) {}
		m_in = new HttpServerSocketInputStream();
		m_InetAddress = inetAddress;
		m_id = id;

		DEBUG = SonicHttpServer.getDebug();
	}
	
	/**
	 * Example: last request at t=1000 and CLIENT_TIMEOUT 10000; at t=11001 this returns false.
	 * While m_lastReqTime is 0, the idle check is skipped.
	 */
	public boolean isActive(){
		if(m_closedByBroker && m_closedByClient) {
			if(DEBUG&&m_closedByBroker) System.out.println("HTTP Connection "+m_id+": isActive() = closed by the broker");
			if(DEBUG&&m_closedByClient) System.out.println("HTTP Connection "+m_id+": isActive() = closed by the client");
			return false;
		}

		synchronized (m_timeSync) {
			if(m_lastReqTime!=0 && System.currentTimeMillis()-m_lastReqTime > CLIENT_TIMEOUT){
				if(DEBUG) {
					System.out.println("HTTP Connection "+m_id+":  isActive() = client idle timeout expired, last req time = "+ m_lastReqTime
							   +" and current time = " +System.currentTimeMillis() +" returning false.");
				}
				return false;
			}
		}
		return true;
	}
		  
	/**
	 * Older times are ignored so requests that finish out of order cannot move the time back.
	 * Example: with 5000 stored, a call with 4000 does nothing; 0 is always accepted, and after it
	 * any positive time is.
	 */
	public void setLastReqTime(long time) {
		synchronized (m_timeSync) {
			//Only a new time is set, or 0, which turns idle monitoring off
			if(time == 0 || time > m_lastReqTime){
				m_lastReqTime = time;
				if(DEBUG) {
					System.out.println("HTTP Connection "+m_id+": last req time = "+ new Date(m_lastReqTime)
							+", agent = " +Thread.currentThread());
				}
			}
		}
	}

	/**
	 * Refreshes the request time before queueing; the queue add may block until the broker
	 * consumes earlier bodies.
	 */
	public int clientWrite(InputStream in, int sequenceNumber) throws IOException {
		if (m_in==null)
			throw new IOException("InputStream is not available.");
		setLastReqTime(System.currentTimeMillis());
		 return m_in.clientWrite(in, sequenceNumber);
	}

	private Object m_readLock = new Object();

	/**
	 * Serialized on m_readLock, so only one HTTP request at a time drains the outgoing queue and
	 * advances messageId.
	 */
	public int clientRead(HttpServletResponse resp) throws IOException {
		if (m_out == null)
			throw new IOException("OutputStream is not available.");
		int clientRead =-1;
		// provide synchronized access to clientRead()
		synchronized (m_readLock) {
			clientRead = m_out.clientRead(resp);
		}
		return clientRead;
	}
	
	/**
	 * Broker-side close. m_in.cleanup must run before m_closedByBroker is set, because the
	 * stream's cleanup returns early once that flag is true.
	 */
	public void close() throws IOException {
		if(DEBUG) System.out.println("HTTP Connection "+m_id+": socket closed by " +Thread.currentThread());
		synchronized (lockObj) {
				if (m_isClosing == true) {
					return; // already closing, just return
				}
				else m_isClosing = true;
		}
		if (m_in != null) {
			try {
				m_in.cleanup();
			} catch (IOException x) {}
			m_in = null;
		}
		// brokerClose flushes pending bytes and queues the end marker, so the client's next
		// clientRead sees the close.
		if (m_out != null)
			m_out.brokerClose();
		m_closedByBroker=true;
	}
	
	/**
	 * mOutCleanup runs before m_closedByClient is set, because the output cleanup returns early
	 * once that flag is true. The marker queued on the input lets the broker read any bodies still
	 * queued, then get -1.
	 */
	public void clientClose() throws IOException {
		mOutCleanup();
		if (m_in!=null)
			m_in.clientClose();
		m_closedByClient=true; 
	}
	
	/**
	 * Closes both directions and sets both flags, so isActive reports false afterwards. Each
	 * stream's cleanup runs before the flag that would make it return early is set.
	 */
	public void cleanup() throws IOException {
	    mOutCleanup();
	    m_closedByClient=true;
	    if (m_in!=null)
	    try {
		m_in.cleanup();
	    } catch (IOException x) {}
	    m_in=null;
	    m_closedByBroker=true;
	}

	private void mOutCleanup() {
	   if (m_out!=null){
		try {
			m_out.cleanup();
		} catch (IOException x) {}
		m_out=null;
	   }
	}

	/**
	 * Only a broker close makes this throw; after a client close the stream still delivers queued
	 * data, then -1.
	 */
	public InputStream getInputStream() throws IOException {
		if(m_closedByBroker)
			throw new IOException("Socket has been closed.");
		return m_in;
	}

	public OutputStream getOutputStream() throws IOException {
		if (m_closedByBroker || m_closedByClient)
			throw new IOException("Socket has been closed.");
		return m_out;
	}

	public InetAddress getInetAddress() {
		return m_InetAddress.getDelegateInetAddress();
	}

	/*
	 * Optionally closes the client side, then replies with the given status.
	 */
	protected void handleError(HttpServletResponse response,
			boolean clientClose, int status) throws IOException {
		if (clientClose) {
			this.clientClose();
		}
		sendReplyCode(response, status, m_id);
	}

	/**
	 * Content-Length is the full size of the chunk that clientRead is about to copy.
	 */
	protected void prepareClientReadResponseHeader(HttpServletResponse response, int status, int mid, int len) throws IOException{
		response.setIntHeader(READ_SEQ_NUM, mid);
		response.setStatus(status);
		response.setIntHeader("Content-Length", len);
	}

	protected void sendNoDataResponse(HttpServletResponse resp) throws IOException {

		if(DEBUG) System.out.println("HTTP Connection "+m_id+": No data. Setting response: "+HttpConnectionSocket.NO_DATA_STATUS);

		sendReplyCode(resp, NO_DATA_STATUS, m_id);
	}

	/**
	 * Turns a sequence of per-request body streams into one continuous stream, dropping repeated
	 * request bodies by sequence number.
	 */
	class HttpServerSocketInputStream extends InputStream{

		private boolean bClosed = false;
		/**
		 * A limit of 1 lets up to two bodies wait before clientWrite blocks (see
		 * LimitedSafeQueue.add).
		 */
		private LimitedSafeQueue incomingData = new LimitedSafeQueue(1); //-1 == unlimited
		private InputStream currentInputStream = null;

		/**
		 * Starts at 0 and grows by one per accepted body, so the client numbering must start at 0.
		 */
		private int expectedSequenceNumber = 0;

		/**
		 * Example: with expected 4, a resent body numbered 3 is not queued, but its available
		 * count is returned as if it were accepted. The count is read before add because add may
		 * block.
		 */
		synchronized int clientWrite(InputStream in, final int sequenceNumber) {
			if(sequenceNumber!=expectedSequenceNumber) {
				if(DEBUG) System.out.println("HTTP Connection "+m_id+": Skip duplicate message "+sequenceNumber+", expected sequence number = "+expectedSequenceNumber);
				try {
					return in.available();
				} catch(IOException ex) {
					//We have "in" - should never get the exception
					return 0;
				}
			}
			try {
				int bWritten = in.available();
				incomingData.add(in);
				expectedSequenceNumber++;
				if(bWritten!=-1) return bWritten;
				if(DEBUG)  System.out.println("HTTP Connection "+m_id+": No data in the inputstream.");
			} catch(IOException ex) {
				if(DEBUG)  System.out.println("HTTP Connection "+m_id+": Caught IOException on available().");
			}
			return 0;
		}

		/**
		 * Single-byte read built on the array read; the mask maps the signed byte to 0..255.
		 */
		public int read() throws IOException {
			byte temp[] = new byte[1];
			switch (read(temp, 0, 1)) {
				case 1:
					return temp[0] & 0xFF;
				case -1:
				default:
					return -1;
			}
		}
		public int read(byte[] b) throws IOException {
			return read(b, 0, b.length);
		}

		/**
		 * Blocks until a queued body exists; returns -1 when interrupted or when the end marker
		 * arrives. When one body is exhausted, it is closed and the read recurses into the next
		 * one, so request boundaries are invisible to the broker.
		 */
		public int read(byte[] b, int off, int len) throws IOException {
			if (bClosed)
				throw new IOException("Unable to read from a closed input stream");
			if (getCurrentInputStream(true) == null){//blocking
				if(DEBUG){
					System.out.println("HTTP Connection "+m_id+": broker read " + -1 + " bytes from the input stream. CASE 1");
				}
				return -1;
			}
			
			int result=currentInputStream.read(b, off, len);	//blocking

			// current stream exhausted, move on to the next one
			if (result == -1) {
				if(DEBUG) {
					System.out.println("HTTP Connection "+m_id +": broker read " + -1 + " bytes from the input stream. CASE 2"); 
				}
				try {
				    currentInputStream.close();
				} catch (IOException x) {
					if(DEBUG) x.printStackTrace();
				} finally{
					currentInputStream=null;
				}
				return read(b, off, len);
			}
			if(DEBUG) {
				System.out.println("HTTP Connection "+m_id+": broker read " + result + " bytes from the input stream. CASE 3"); 
			}
			return result;
		}

		/**
		 * In non-blocking mode this never takes from the queue and returns only the current
		 * stream. Meeting the end marker closes the whole socket from the broker side, and a null
		 * entry is skipped by retrying.
		 */
		private InputStream getCurrentInputStream(boolean bWait) throws IOException {
			if (currentInputStream != null)
				return currentInputStream;
			if (bWait) {//blocking
				try {
				    currentInputStream = (InputStream) incomingData.remove();
				} catch (InterruptedException ie) {
					return null;
				}
				if (currentInputStream instanceof EmptyInputStream){
					HttpConnectionSocket.this.close();
					return null;
				}
				if (currentInputStream==null)
					return getCurrentInputStream(bWait);//re-try
				return currentInputStream;
			}
			return null;
		}

		/**
		 * Counts only the current body; bodies still queued behind it are not included, so this
		 * can return 0 while data is waiting.
		 */
		public int available() throws IOException {
			InputStream in = getCurrentInputStream(false);//non-blocking
			if (in == null)
				return 0;
			return in.available();
		}

		/**
		 * Only refuses later reads; queued bodies are left untouched.
		 */
		public void close() throws IOException {
			if (DEBUG) {
				System.out.println("HTTP Connection "+m_id+": Invoking close() on the input stream.");
			}
			this.bClosed = true;
		}

		/**
		 * Skipped once the broker has closed. Closes the current and all queued bodies, then
		 * queues the marker so a reader blocked in remove() wakes and returns -1.
		 */
		void cleanup() throws IOException {
			if (DEBUG) {
				System.out.println("HTTP Connection "+m_id+": Invoking cleanup() on the input stream.");
			}

			if (m_closedByBroker)
				return;
			this.bClosed = true;

			if (currentInputStream != null) currentInputStream.close();
			// empty the queue
			InputStream d = null;
			while ((d = (InputStream) incomingData.removeNonBlocking()) != null) {
				d.close();
			}
			// Flag the end of the incomingData reached
			incomingData.add(new EmptyInputStream());
		}

		/**
		 * The marker goes behind any queued bodies, so the broker reads them first; this add can
		 * block while the queue is full.
		 */
		void clientClose() throws IOException {
			if (DEBUG) {
				System.out.println("HTTP Connection "+m_id+": Invoking clientClose() on the input stream.");
			}
			incomingData.add(new EmptyInputStream());
		}
	}

  // marks the end of the data in a queue
  class EmptyInputStream extends InputStream{
		public EmptyInputStream() {}
		public int read() {return -1;}
	}

	/**
	 * SafeQueue with limited number of elements<br>
	 * add(Object o) will block if the size limit is reached<br>
	 */

	class LimitedSafeQueue extends SafeQueue{

		/**
		 * -1 means no limit; any other value is the element count above which add waits.
		 */
		private int size = -1;

		LimitedSafeQueue(int size) {
			this.size = size;
		}

		/**
		 * Bypasses the limit; used for end markers so that closing never blocks on a full queue.
		 */
		public void addNoWait(Object o) {
			// adds without waiting for free space
			super.add(o);
		}

		/**
		 * Waits while more than size elements are queued; with size 1, an add proceeds when zero
		 * or one element is present. Interrupts are ignored and the wait repeats.
		 */
		@Override
		public synchronized void add(Object o) {

			if (size==-1) {
				super.add(o);
				return;
			}

			while (getNElements() > size) { // wait until available
				if(DEBUG) System.out.println("HTTP Connection "+m_id+": " +Thread.currentThread()+"waiting to enqueue");
				try { wait(); }
				catch (InterruptedException e) {
				}
			}
			super.add(o);
		}

		/**
		 * notifyAll in finally wakes producers waiting in add after every removal attempt,
		 * including interrupted ones.
		 */
		@Override //to call notifyAll
		public synchronized Object remove() throws InterruptedException	{
			try { 
				Object o = super.remove(); return o;
			} catch (InterruptedException ie){
				throw ie;
			} finally {
			 notifyAll();
			}
		}
	}

	/**
	 * Collects broker writes in buf and hands them to clientRead as queued
	 * HttpByteArrayInputStream chunks.
	 */
	class HttpServerSocketOutputStream extends OutputStream {

		private LimitedSafeQueue outgoingData = null;
		private ByteArrayOutputStream buf = new ByteArrayOutputStream();
		private InputStream currentInputStream = null;
		private boolean bClosed = false;

		public HttpServerSocketOutputStream() throws IOException {
			outgoingData = new LimitedSafeQueue(1);// -1 == unlimited
		}

		/**
		 * Keeps the current chunk only while it has unread bytes; otherwise it is closed and the
		 * next one taken, possibly null in non-blocking mode. The end marker closes the client
		 * side and throws.
		 */
		private InputStream getCurrentInputStream(boolean wait) throws IOException {

			if (currentInputStream != null)
				if (currentInputStream.available() > 0)
					return currentInputStream;
				else {
					currentInputStream.close();
					currentInputStream = null;
				}

			if (wait){
				try {
					currentInputStream = (InputStream) outgoingData.remove();
				} catch (InterruptedException ie) {
					return null;
				}
			}
			else // non-blocking
				currentInputStream = (InputStream) outgoingData.removeNonBlocking();

			if (currentInputStream instanceof EmptyInputStream){
				HttpConnectionSocket.this.clientClose();
				throw new IOException("socket closed by the broker");
			}
			// return it in any case
			return currentInputStream;
		}

		/**
		 * Example with MAX_WRITE 65536: a 1000-byte write is only buffered, while a 100000-byte
		 * write queues 65536 bytes, then 34464. Bytes already buffered join the first chunk, so a
		 * queued chunk can exceed MAX_WRITE.
		 */
		public void write(byte[] b, int off, int len) throws IOException{
			if (DEBUG) {
				System.out.println("HTTP Connection "+m_id+": broker writing "+len+" bytes to the output stream.");
			}
			checkClosed();
			// buffer small writes, split large ones into MAX_WRITE chunks

			if (len < MAX_WRITE) {
			    buf.write(b, off, len);
			    if (buf.size() >= MAX_WRITE) {
				flush();
			    }
			} else {
			    int total = 0;
			    do {
				int size = Math.min(len - total, MAX_WRITE);
				buf.write(b, off+total , size);
				total += size;
				flush();
			    } while (len - total > 0);
			}
		}
		
		public void write(byte[] b) throws IOException {
		  checkClosed();//throws if closed
		  write(b,0,b.length);
		}
		
		/**
		 * Never flushes on its own; the byte waits in buf until the next flush.
		 */
		public void write(int b) throws IOException {
			checkClosed();
			buf.write(b);
		}

		/**
		 * Flushes what remains, then refuses writes; a second call throws from checkClosed.
		 */
		public void close() throws IOException {
			if (DEBUG) {
				System.out.println("HTTP Connection "+m_id+": Invoking close() on the output stream.");
			}
			checkClosed();
			flush();
			bClosed = true;
		}

		/**
		 * Queues the marker even after close(); addNoWait keeps this from blocking on a full
		 * queue.
		 */
		void brokerClose() throws IOException {
			if (DEBUG) {
				System.out.println("HTTP Connection "+m_id+": Invoking brokerClose() on the output stream.");
			}
			if (!bClosed) flush();
			outgoingData.addNoWait(new EmptyInputStream());//flag the end of the stream on HTTP client
		}

		/**
		 * Skipped once the client has closed. Closes the buffer, the current chunk and every
		 * queued entry.
		 */
		void cleanup() throws IOException {
		  if (DEBUG) {
				System.out.println("HTTP Connection "+m_id+": Invoking cleanup() on the output stream.");
			}
			if (m_closedByClient)
				return;
			bClosed = true;

			buf.close();
			outgoingData.addNoWait(new EmptyInputStream());//flag the end of the stream on HTTP client

			if (currentInputStream != null) currentInputStream.close();

			// empty the queue
			Object d = null;
			while ((d = outgoingData.removeNonBlocking()) != null) {
				((InputStream) d).close();
			}
		}

		/**
		 * The buffer is copied and reset under its lock, and the chunk is enqueued outside it, so
		 * a blocking add never holds buf. An empty buffer queues nothing.
		 */
		public void flush() throws IOException {

			checkClosed();

			byte[] data = null;

			// Synchronize buf to avoid simultaneous access to the ByteArrayOutputStream

			synchronized (buf) {
				if (buf.size() > 0) {
					data = buf.toByteArray();
					buf.reset();
				}
			}

			if (data != null) {
				outgoingData.add(new HttpByteArrayInputStream(data)); // add transmissions when they are ready
				if(DEBUG) System.out.println("HTTP Connection "+m_id+": adding "+data.length+" bytes to the queue, queue length= " +outgoingData.getNElements());
			}
		}

		private void checkClosed() throws IOException {
			if (bClosed)
				throw new IOException(progress.message.net.http.client.tunnel.prAccessor.getString("STR003"));
		}

		// Enable ByteArrayInputStream to accept mark() operation
		// so that it can be repositioned to 0
		class HttpByteArrayInputStream extends ByteArrayInputStream{
			HttpByteArrayInputStream(byte[] buf){
				super(buf);
			}
			public void mark(int pos) {
				this.mark = pos;
			}

			/**
			 * Also restores count, so after a reset the whole chunk can be read again.
			 */
			public void reset() {
				pos = mark;
			    // Reset count as it was at creation time.
			    count = buf.length;
			}
			public int available() {
			    return count - pos;
			}
		}

		/**
		 * Sequence number sent in READ_SEQ_NUM; it is incremented per successful response and
		 * rolled back when a send fails with SocketException.
		 */
		private int messageId = 0;
		/**
		 * Returns the number of bytes sent, 0 after a 204 no-data reply, or -1 on any error.
		 * Polling example with interval 10 and 10000 ms total: sleeps last 10, 20, ... 440 ms
		 * (9900 ms in all), then a last capped sleep of 100 ms reaches 10000. With a negative
		 * total, only POOLING_COUNT stops it, after 99 sleeps totalling 49500 ms.
		 */
		public int clientRead(HttpServletResponse response) throws IOException{
			int size = 0, retry=0;
			// Catch exceptions and send error codes back to the client

			long reqTime = System.currentTimeMillis();

			try {
				// Idle monitoring is off during the wait so isActive cannot expire a connection
				// whose poll is parked here; the finally block restores it with reqTime.
				HttpConnectionSocket.this.setLastReqTime(0);//turn off idle monitoring
				// poll for data
				if ((size = available()) <= 0){//throws IOException
					long blockedTime = 0;
					retry ++;
					long waitTime = retry*POOLING_INTERVAL;

					long totalBlockedTime = Math.min(READ_TIMEOUT, CLIENT_TIMEOUT);
					long startTime = System.currentTimeMillis();
					if(DEBUG)System.out.println("HTTP Connection "+m_id+": "+Thread.currentThread() 
								+ " starts blocking "+totalBlockedTime +" ms for data, " + new Date(startTime));
					
					while (true){
						Thread.sleep(waitTime);
						if ((size = available()) > 0){
							break;
						}
						if (totalBlockedTime < 0)
							{
								retry ++;
								waitTime = retry*POOLING_INTERVAL;
							}
						else 
							{
								blockedTime = blockedTime + waitTime;
                                if (blockedTime >= totalBlockedTime){
                                	break;
                                }
								retry ++;
                                waitTime = retry*POOLING_INTERVAL;
								// do not block past the total blocking time
								if (waitTime > totalBlockedTime - blockedTime){
								    waitTime = totalBlockedTime - blockedTime;
								}
							}
						if (retry < POOLING_COUNT){
							continue;
						}
						break;
					}
					if(DEBUG)System.out.println("HTTP Connection "+m_id+": "+Thread.currentThread() 
							+ " ends blocking "+(System.currentTimeMillis()-startTime) +" ms for data, " + new Date(System.currentTimeMillis()));
					
					// Nothing arrived within the blocking time, so the client gets 204.
					if (size<=0) {

						if(DEBUG)System.out.println("HTTP Connection "+m_id+": No data is "+
									"available for connection ");
						HttpConnectionSocket.this.sendNoDataResponse(response);
						reqTime = System.currentTimeMillis();
						return 0;
					}
				}
				prepareClientReadResponseHeader(response, SUCCESS_STATUS,++messageId, size);

				//Send the response body
				OutputStream out = response.getOutputStream();
				// The buffer holds the whole chunk. The first read returns size bytes and the next
				// returns -1, which ends the loop. mark(0) before each read lets a failed send
				// rewind to the start.
				byte[] buf = new byte[size];
				int bRead = 0 ,total = 0;

				// copy the current stream to the response
				while(bRead != -1) {
					if (currentInputStream.markSupported()) currentInputStream.mark(0); //non-blocking
					bRead = currentInputStream.read(buf, 0, size); //non-blocking
					if (bRead > 0) {
						out.write(buf, 0, bRead);
						total += bRead;
					}
				}
				out.flush();
				// For a Jetty Response, completeOutput completes the response at this point.
				if (response instanceof Response) {
					((Response)response).completeOutput();
				}
				reqTime = System.currentTimeMillis();
				// Dropping the sent chunk makes the next clientRead take a new one from the queue.
				currentInputStream.close(); //HttpByteArrayInputStream 
				currentInputStream = null; // next read takes a new stream from the queue
				return total;
			}// end of try
			catch (EOFException e){
				if (DEBUG){
					System.out.println("HTTP Connection "+m_id+ Thread.currentThread() + " caught " + e);
				}
				handleError(response, true, FAIL_STATUS);
			} 
			catch (SocketException e) {//log the exception
                 printData(e);
				if (currentInputStream != null){
					if (currentInputStream.markSupported()){
						if(DEBUG) System.out.println("HTTP Connection resetting currentInputStream");
						currentInputStream.reset();
						messageId--;//roll back
					}
				}		
			}
			catch (IOException e) {
				printData(e);
				handleError(response, false, CLOSING_STATUS);
			} 
			catch (Exception e) {
			    if(DEBUG) {
			    	System.out.println("HTTP Connection "+m_id+" : "+Thread.currentThread() + " caught " + e);
			    	if (e instanceof IOException) {
			    		System.out.println(e.getMessage());
			    	} else {
			    		e.printStackTrace();
			    	}
			    }
			    handleError(response, true, FAIL_STATUS);
			} finally {
				HttpConnectionSocket.this.setLastReqTime(reqTime);
			}
			return -1;
		}

		/**
		 * Logs a caught exception in debug mode.
		 */
		private <T0 extends IOException> void printData(T0 e) {
			if(DEBUG) {
				System.out.println("HTTP Connection "+m_id+": "+Thread.currentThread() + " caught " + e);
			}
		}

		/**
		 * Throws once the client has closed, which clientRead turns into a 400 reply.
		 */
		private int available() throws IOException {
			if (m_closedByClient)
				throw new IOException("Socket closed by the client.");
			InputStream in = getCurrentInputStream(false);
			if (in == null)
				return 0;
			return in.available();
		}
	}
}
