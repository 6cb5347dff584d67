/*
 * Carries a client connection over HTTP POST requests, where the URI under /SC/ selects the
 * action: open a connection or answer a ping, push client bytes to the broker, pull broker bytes
 * back, or close. Each tunnel is an HttpConnectionSocket held in a static table keyed by a random
 * integer id. The client receives that id in the ConnectionId header and sends it back on every
 * later request. One shared instance is built lazily through getTunnelHandler, and its constructor
 * starts a daemon thread that periodically removes and cleans up sockets reporting themselves
 * inactive. Status replies go through HttpConnectionSocket.sendReplyCode, and handle then flushes
 * the output and marks the Jetty request handled.
 */
package progress.message.net.http.server.tunnel;

import com.bradetec.mq.components.BrokerComponent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.server.Request;

import progress.message.net.ProgressInetAddress;
import progress.message.net.http.server.IHttpRequestHandler;
import progress.message.net.http.server.SonicHttpServer;
import progress.message.broker.Config;

public class HttpTunnelHandler implements IHttpRequestHandler
{
  /**
   * Sleep time of the cleaner thread in milliseconds; the default 60000 is one minute. The
   * constructor may overwrite it, and since it is static the new value also applies to the running
   * cleaner.
   */
  static int  CONNECTION_CLEANUP_INTERVAL = 60000;
  
  /**
   * Largest Content-length accepted on a client write: 1024 * 1024 = 1,048,576 bytes. A larger
   * value makes the write fail and closes the tunnel socket.
   */
  static int  CLIENT_WRITE_MAX_CONTENTLENGTH = 1024 * 1024;
  
  /**
   * Overwritten by SonicHttpServer.getDebug() when the single instance is constructed.
   */
  static boolean DEBUG = false;
  
  private static HttpTunnelHandler s_httpTunnelHandler = null;
  
  
  /**
   * Lock for the lazy creation of the single instance in getTunnelHandler.
   */
  private static Object _sync = new Object();

  /**
   * Live tunnels keyed by Integer id, shared by request threads and the cleaner thread; Hashtable
   * synchronizes each call, but not sequences of calls.
   */
  private static Hashtable m_connections  = new Hashtable();
  
  /**
   * Holds the id most recently produced; it is read and written only inside getNextConnectionId.
   */
  private static int m_nextConnectionId = 0;
  
  private static final SecureRandom s_connectionIdGenerator = new SecureRandom();
  
  /**
   * Runs only once, under _sync, from getTunnelHandler. A non-numeric interval property makes
   * Integer.parseInt throw NumberFormatException, so no instance is stored.
   */
  private HttpTunnelHandler(Properties props)
  {
	  // Check cleanup interval
	  if (props != null)
	  {
		  String cleanupInterval = props.getProperty("HTTP_CONNECTION_CLEANUP_INTERVAL");
		  
		  if (cleanupInterval != null)
			  CONNECTION_CLEANUP_INTERVAL = Integer.parseInt(cleanupInterval);
	  }
	  
	  DEBUG = SonicHttpServer.getDebug();
	  
	  startConnectionCleaner();
  }

  /**
   * Only the Properties passed on the first call take effect, because later calls return the
   * stored instance and ignore their argument.
   */
  public static HttpTunnelHandler getTunnelHandler(Properties props)
  {
	 synchronized(_sync)
	 {
		 if (s_httpTunnelHandler == null)
			 s_httpTunnelHandler = new HttpTunnelHandler(props);
	 
		 return s_httpTunnelHandler;
	 }
  }
  
  /**
   * Handler Dispatch Method. Dispatches on client command
   */
  @Override
  public void handle(HttpServletRequest request, HttpServletResponse response, SonicHttpServer server, Socket socket) throws IOException
  {
	  // Only handles Post Method
	  if (!HttpMethod.POST.asString().equals( request.getMethod()) )
		  return;
	  
	  String path = request.getRequestURI();
	  
	  if (DEBUG)
	  {
		  response.setHeader("AgentId", Thread.currentThread().getName());
		  // getIntHeader returns -1 when the header is absent, so the debug line then prints -1.
		  int id = request.getIntHeader("SequenceNumber");
		  System.out.println(Thread.currentThread() + " handling " + path + ", sequence number = " + id);
	  }
	  
      // Always disable browser caching and proxy caching
      response.setHeader ("Pragma", "no-cache");
      response.setHeader ("Cache-Control", "no-cache");		  
			  
	  if (path.equals("/SC/Exist"))
	  {// Existing connection
		  handleExistingConnection(request, response);
	  }
	  else if (path.equals("/SC/ReqData"))
	  {// Client Read : retrieving data from the broker
		  retrieveData(request, response);
	  }
	  else if (path.equals("/SC/New"))
	  {// Create new connection
		  handleNewConnection(request, response, server, socket);
	  }
	  else if (path.equals("/SC/Close"))
	  {// Close connection
		  closeConnection(request, response);
	  }
	  else
	  {
		// An unrecognized path under the tunnel prefix is treated as a close, removing whatever
		// connection its ConnectionId header names.
		closeConnection(request, response);
	  }
	  
	  // Pushes the status code or the read data to the client before the request is marked
	  // handled.
	  response.getOutputStream().flush();

      // setHandled tells Jetty the request is complete; this applies only when the request object
      // is Jetty's own Request.
      if (request instanceof Request)
        ((Request)request).setHandled(true);
  }

  /**
   * Client-to-broker path. It checks the ConnectionId and SequenceNumber headers, reads the body,
   * and passes it to clientWrite with the sequence number. SUCCESS is returned only when
   * clientWrite reports a non-negative byte count.
   */
  private void handleExistingConnection(HttpServletRequest request, 
          HttpServletResponse response) throws IOException
  {
	  try
	  {
		  // Obtain connection id
		  int id = request.getIntHeader("ConnectionId");
		  
		  // A missing header yields -1, which gets NO_DATA. A non-integer header makes
		  // getIntHeader throw, and the catch block turns that into FAIL.
		  if (id == -1)
		  {
			  if (DEBUG)
				  System.out.println("HTTP Connection " + id + ": Invalid ConnectionId received by broker. Setting response: " + HttpConnectionSocket.NO_DATA_STATUS);
				  
			  HttpConnectionSocket.sendReplyCode(response, HttpConnectionSocket.NO_DATA_STATUS);
			  
			  return;
		  }
		  
		  // Obtain the connection corresponding to this id
		  HttpConnectionSocket sSocket = (HttpConnectionSocket) m_connections.get(new Integer(id));
		  
		  // Only a client-side close is rejected here; a socket closed by the broker still reaches
		  // clientWrite.
		  if (sSocket == null || sSocket.m_closedByClient)
		  {
			  // no such connection
			  if (DEBUG)
				  System.out.println("HTTP Connection " + id + ": non-existent or inactive socket. Setting response: " + HttpConnectionSocket.FAIL_STATUS);
			  
			  HttpConnectionSocket.sendReplyCode(response, HttpConnectionSocket.FAIL_STATUS);
			  return;
		  }
		  
		  int sequenceNo = request.getIntHeader("SequenceNumber");

		  if (sequenceNo == -1)
		  {
			  if (DEBUG)
				  System.out.println("HTTP Connection " + id + ": invalid sequence number, timestamp = " + System.currentTimeMillis() + " Setting response: " + HttpConnectionSocket.FAIL_STATUS);

			  HttpConnectionSocket.sendReplyCode(response, HttpConnectionSocket.FAIL_STATUS);
			  return;
		  }

		  int bWritten = -1;

		  // Yields -1 when the header is absent, for example with a chunked body, and that selects
		  // the streaming branch below.
		  int contentLength = request.getIntHeader("Content-length");

		  if (DEBUG)
			  System.out.println("HTTP Connection " + id + ": content length " + contentLength);

		  /*
			* Content-Length:
			
	The Content-Length entity-header field indicates the size of the entity-body, in decimal number of OCTETs, sent to the recipient or, in the case of the HEAD method, the size of the entity-body that would have been sent had the request been a GET.

				Content-Length    = "Content-Length" ":" 1*DIGIT
				An example is

				Content-Length: 3495
			*/

		  if (contentLength == -1)
		  {
			  // assume content length is unknown, possibly using chunking
			  // stream data until Exception occurs
			  if (DEBUG)
				  System.out.println("HTTP Connection " + id + ": content length unknown.");

			  bWritten = sSocket.clientWrite(request.getInputStream(), sequenceNo);
		  }
		  else
		  {
			  // got a valid content length
			  // todo: check if possible to send data as stream instead of
			  // reading a byte array
			  if ((contentLength < 0) || (contentLength > CLIENT_WRITE_MAX_CONTENTLENGTH))
			  {
				  // illegal content length error
				  String msg = "HTTP Connection " + id + ": Content-Length header had an invalid size of " +
					  contentLength + " Setting response: " + HttpConnectionSocket.FAIL_STATUS;
				  // Logged at SEVERE even when DEBUG is off, since the tunnel is also closed.
				  BrokerComponent.getComponentContext().logMessage(msg, Config.SEVERE);

				  HttpConnectionSocket.sendReplyCode(response, HttpConnectionSocket.FAIL_STATUS);
				  // and close down the connection
				  sSocket.close();
				  return;
				}

				// Reads until the buffer is full or the stream ends. The loop stops once off reaches
				// contentLength, since read would then ask for 0 bytes and return 0, not -1.
				byte[]  buf = new byte[contentLength];
				int		len = 0;
				int		off = 0;

				while ((off < contentLength) && ((len = request.getInputStream().read(buf, off, contentLength - off)) >= 0))
					off += len;

				if (DEBUG)
					System.out.println("HTTP Connection " + id + ": size of data read " + off);

				// With contentLength 5000 delivered as reads of 4096 and 904, off ends at 5000 and
				// the full buffer is wrapped. With contentLength 0 the loop never runs and
				// clientWrite receives an empty stream.
				bWritten = sSocket.clientWrite(new ByteArrayInputStream(buf), sequenceNo);
		  }

		  // bWritten starts at -1, and a negative count from clientWrite means the write failed.
		  if (bWritten >= 0)
		  {
			  if (DEBUG)
				  System.out.println("HTTP Connection " + id + ": client written " + bWritten + " bytes to the broker. Setting response: " + HttpConnectionSocket.SUCCESS_STATUS);
				  
			  HttpConnectionSocket.sendReplyCode(response, HttpConnectionSocket.SUCCESS_STATUS);
		  }
		  else
		  {
			  if (DEBUG)
				  System.out.println("HTTP Connection " + id + ": error reading client data. Setting response: " + HttpConnectionSocket.FAIL_STATUS);
			  
			  HttpConnectionSocket.sendReplyCode(response, HttpConnectionSocket.FAIL_STATUS);
		  }
	  }
	  catch(Exception e)
	  {
		  if (DEBUG)
		  {
			  System.out.println("HTTP Connection error " + e.getMessage() + " Setting response: " + HttpConnectionSocket.FAIL_STATUS);
			  e.printStackTrace();
		  }
		  
		  // Any exception, including a malformed header or a failing clientWrite, is answered with
		  // FAIL instead of propagating out of handle.
		  HttpConnectionSocket.sendReplyCode(response, HttpConnectionSocket.FAIL_STATUS);
	  }
  }

  /**
   * /SC/New has two roles. With a SONIC_CLIENT_PING header carrying an id, it refreshes that
   * tunnel's last request time. Without that header, it allocates an id and registers a new tunnel
   * socket.
   */
  private void handleNewConnection(HttpServletRequest request, 
          HttpServletResponse response, SonicHttpServer server, 
      Socket socket) throws IOException
  {
	  int id = -1;
	  
	  /*
	   *  PING
	   */
	  if ((id = request.getIntHeader("SONIC_CLIENT_PING")) != -1)
	  {
		  if (DEBUG)
			  System.out.println("HTTP Connection " + id + " pinging at " + new Date(System.currentTimeMillis()));
		  
		  HttpConnectionSocket sSocket = null;
		  
		  sSocket = (HttpConnectionSocket) m_connections.get(new Integer(id));
		  
		  // Pings check only the broker-side close flag, unlike the read and write paths. CLOSING
		  // tells the client that the broker end is gone.
		  if (sSocket == null || sSocket.m_closedByBroker)
		  {
			  // no such connection
			  if (DEBUG)
				  System.out.println("HTTP Connection " + id + ": non-existent or socket closed by broker, response = " + HttpConnectionSocket.CLOSING_STATUS);
			  
			  HttpConnectionSocket.sendReplyCode(response, HttpConnectionSocket.CLOSING_STATUS);
			  return;
		  }
		  
		  else
		  {
			  // update last request time
			  sSocket.setLastReqTime(System.currentTimeMillis());
			  HttpConnectionSocket.sendReplyCode(response, HttpConnectionSocket.SUCCESS_STATUS);
		  }
	  }	  
	  else
	  {// New connection
		  // May throw IOException when every id is taken; that propagates out of handle.
		  id = getNextConnectionId();
		  
		  // Headers are set before sendReplyCode so that they travel with the reply. The client
		  // learns its id and how often to ping.
		  response.setIntHeader("ConnectionId", id);
		  
		  // configure ping interval
		  response.setIntHeader("SonicPingInterval", HttpConnectionSocket.getClientIdleTimeout());
		  
		  HttpConnectionSocket sSocket = null;
		  
	      ProgressInetAddress pinet = null;
		  
	      pinet = new ProgressInetAddress(socket.getInetAddress());

		  // The tunnel socket records the remote address of the HTTP socket that opened it.
		  sSocket = new HttpConnectionSocket(pinet, id);
				
		  // register request time
		  sSocket.setLastReqTime(System.currentTimeMillis());
		  
		  // Registered before addHttpConnection, so requests carrying this id can find the socket
		  // once the server begins processing it.
		  m_connections.put(new Integer(id), sSocket);
		  
		  if (DEBUG)
			  System.out.println("HTTP Connection " + id + ": created. Setting response: " + HttpConnectionSocket.SUCCESS_STATUS);
		  
		  // listen to http connections and process associate I/O
		  server.addHttpConnection(sSocket);
		  
		  HttpConnectionSocket.sendReplyCode(response, HttpConnectionSocket.SUCCESS_STATUS);
	  }
  }
  
  /**
   * Removes the entry first and then calls clientClose, so later requests for the id find nothing.
   * A missing header gives -1, and since generated ids are never negative the lookup fails and
   * FAIL is returned.
   */
  private void closeConnection(HttpServletRequest request, 
          HttpServletResponse response) throws IOException
  {
	  try
	  {
		  int id = request.getIntHeader("ConnectionId");
		  
		  HttpConnectionSocket sSocket = (HttpConnectionSocket) m_connections.remove(new Integer(id));
		  
		  if (sSocket == null)
		  {
			  // no such connection
			  if (DEBUG)
				  System.out.println("HTTP Connection " + id + ": non-existent socket. Setting response: " + HttpConnectionSocket.FAIL_STATUS);
			  
			  HttpConnectionSocket.sendReplyCode(response, HttpConnectionSocket.FAIL_STATUS);
		  }
		  else
		  {
			  sSocket.clientClose();
			  
			  if (DEBUG)
				  System.out.println("HTTP Connection " + id + ": closed by the client, timestamp = " + System.currentTimeMillis() + " Setting response: " + HttpConnectionSocket.SUCCESS_STATUS);
			  
			  HttpConnectionSocket.sendReplyCode(response, HttpConnectionSocket.SUCCESS_STATUS);
		  }
	  }
	  catch(Exception e)
	  {
		  if (DEBUG)
			  System.out.println("HTTP Connection error: " + e.getMessage() + " Setting response: " + HttpConnectionSocket.FAIL_STATUS);
		  
		  HttpConnectionSocket.sendReplyCode(response, HttpConnectionSocket.FAIL_STATUS);
	  }
  }

  /**
   * Broker-to-client path. On success clientRead writes the data into the response itself, so no
   * reply code is sent; reply codes are sent only for a missing id, an unknown or client-closed
   * tunnel, or an exception.
   */
  private void retrieveData(HttpServletRequest request, 
          HttpServletResponse response) throws IOException
  {
	  try
	  {
		  int id = request.getIntHeader("ConnectionId");
		  
		  if (id == -1)
		  {
			  if (DEBUG)
				  System.out.println("HTTP Connection error. Invalid ConnectionId received by broker. Setting response: " + HttpConnectionSocket.NO_DATA_STATUS);
				  
			  HttpConnectionSocket.sendReplyCode(response, HttpConnectionSocket.NO_DATA_STATUS);
			  
			  return;
		  }
		  
		  HttpConnectionSocket sSocket = null;
		  
		  sSocket = (HttpConnectionSocket) m_connections.get(new Integer(id));
		  
		  if (sSocket == null || sSocket.m_closedByClient)
		  {
			  // no such connection
			  if (DEBUG)
				  System.out.println("HTTP Connection " + id + ": non-existent or inactive socket. Setting response: " + HttpConnectionSocket.CLOSING_STATUS);
			  
			  HttpConnectionSocket.sendReplyCode(response, HttpConnectionSocket.CLOSING_STATUS);
		  }
		  else
		  {
			  // do not clear session when closed by broker
			  // client might have pending data to consume
			  int bRead = sSocket.clientRead(response);
			  
			  if (DEBUG)
				  System.out.println("HTTP Connection " + id + ": client read " + bRead + " bytes from the broker, agent = " + Thread.currentThread());
		  }
	  }
	  catch(Exception e)
	  {
		  if (DEBUG)
			  System.out.println("HTTP Connection error " + e.getMessage() + " Setting response: " + HttpConnectionSocket.FAIL_STATUS);	
		  
		  HttpConnectionSocket.sendReplyCode(response, HttpConnectionSocket.FAIL_STATUS);
	  }
  }
  
  /**
   * Starts at a random value in [0, Integer.MAX_VALUE) and probes upward until it finds an id
   * absent from the table, wrapping from MAX_VALUE to 0. For example, if 41 is drawn and taken but
   * 42 is free, 42 is returned. Ids therefore always lie between 0 and MAX_VALUE.
   */
  private synchronized int getNextConnectionId() throws IOException
  {
	  m_nextConnectionId = s_connectionIdGenerator.nextInt(Integer.MAX_VALUE);
	  
	  int save = m_nextConnectionId;
	  
	  while (m_connections.get(new Integer(m_nextConnectionId)) != null)
	  {
		  if (m_nextConnectionId == Integer.MAX_VALUE)
			  m_nextConnectionId = 0;
		  
		  else
		  	m_nextConnectionId++;
		  
		  // Getting back to the starting value means every id in the range was found in use.
		  if (m_nextConnectionId == save)
			  throw new IOException("Max connections exceeded.");
	  }
	  
	  return m_nextConnectionId;
  }

  /**
   * The loop never exits. An interrupt only cuts the current wait short before a sweep.
   */
  private void startConnectionCleaner()
  {
	  Thread connectionCleaner = null;
	  
	  Runnable runner = new Runnable()
	  {
		  @Override
		  public void run()
		  {
			  while (true)
			  {
				  try
				  {
					  // Reads the static interval on each pass, so a value set by the constructor
					  // applies from the next sleep.
					  Thread.sleep(CONNECTION_CLEANUP_INTERVAL);
				  }
				  
				  catch (InterruptedException e)
				  {
					  // no problem here, just start the clean up.
				  }
				  
				  if (DEBUG)
					  System.out.println(Thread.currentThread() + ": starts connection cleaning at " + new Date());

				  // Entries can be removed during the walk because Hashtable's keys() enumeration
				  // is not fail-fast and does not throw ConcurrentModificationException.
				  for (Enumeration conns = m_connections.keys(); conns.hasMoreElements(); )
				  {
					  Integer id = (Integer)conns.nextElement();
					  
					  // The entry may be null here if a close request removed it after the key was
					  // enumerated.
					  HttpConnectionSocket socket = (HttpConnectionSocket) m_connections.get(id);
					  
					  if (socket != null && !socket.isActive())
					  {
						  if (DEBUG)
							  System.out.println("HTTP Connection " + id + ": closing orphaned socket");
						  
						  // Removed before cleanup, so new requests for this id get FAIL or
						  // CLOSING instead of reaching a socket being torn down.
						  m_connections.remove(id);
						  
						  try
						  {
							  // An IOException here is ignored so one failing socket does not stop
							  // the rest of the sweep.
							  socket.cleanup();
						  }
						  
						  catch (IOException e)
						  {
							  // no problem here, just keep on cleaning
						  }
					  }
				  }
			  }
		  }
	  };
	  
	  connectionCleaner = new Thread(runner);
	  
      connectionCleaner.setName("HTTP connection cleaner");
	  
	  // As a daemon thread, the endless cleaner loop does not keep the JVM alive.
	  connectionCleaner.setDaemon(true);
	  
	  connectionCleaner.start();
  }
} // end of HttpTunnelHandler
