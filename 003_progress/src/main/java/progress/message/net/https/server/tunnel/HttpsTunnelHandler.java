/*
 * Runs an HTTPS tunnel through one shared handler that accepts only POST requests and routes each
 * by its exact request URI. The routes create, ping, feed, poll or close HttpsConnectionSocket
 * entries, which are kept in a Hashtable keyed by Integer connection id. A new connection gets the
 * next free id, and the client receives it as a 4-byte big-endian body. Later requests name that
 * id in a ConnectionId header, and data, poll and close requests must present a peer certificate
 * whose subject matches the one the socket was created with. A daemon thread wakes once per
 * cleanup interval and removes and cleans up every socket that reports itself inactive.
 */
package progress.message.net.https.server.tunnel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.io.Connection;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;

import progress.message.net.http.server.IHttpRequestHandler;
import progress.message.net.http.server.SonicHttpServer;
import progress.message.net.https.server.SonicHttpsConnection;
import progress.message.net.https.server.SonicHttpsServer;

public class HttpsTunnelHandler implements IHttpRequestHandler 
{
   /**
    * The single instance, created lazily under _sync by getTunnelHandler and kept even after
    * shutdown.
    */
   private static HttpsTunnelHandler s_httpsTunnelHandler = null;

   /**
    * Maps Integer id to HttpsConnectionSocket and is shared by request threads and the cleaner
    * thread; only the cleaner removes entries.
    */
   private Hashtable m_connections = new Hashtable();
   /**
    * Last id handed out; it is changed only inside synchronized getNextConnectionId, so the first
    * id issued is 1.
    */
   private int m_nextConnectionId = 0;

   // connection cleanup thread and its interval
   private Thread m_connectionCleaner = null;
   /**
    * Sleep between cleanup passes in milliseconds; it is static, so the properties of the one
    * constructed handler set it for the whole process.
    */
   static int CONNECTION_CLEANUP_INTERVAL = 60000;
   static boolean DEBUG = false;
   /**
    * Guards creation of the singleton and stopping of its cleaner.
    */
   static Object _sync = new Object();
   
   private HttpsTunnelHandler(Properties props) {
      if (props != null)
      {
         // A non-numeric value makes parseInt throw out of the constructor and out of
         // getTunnelHandler, leaving the singleton null; a value that came through
         // HttpsTunnelHandlerFactory has already been checked to be positive.
         String cleanupInterval = (String)props.getProperty("HTTP_CONNECTION_CLEANUP_INTERVAL");
         
         if (cleanupInterval != null)
            CONNECTION_CLEANUP_INTERVAL = Integer.parseInt(cleanupInterval);
      }

      // The debug flag is read once here, so later changes to the server flag are not seen by this
      // handler.
      DEBUG = SonicHttpsServer.getDebug();

      // The cleaner starts as soon as the instance exists, before any connection is registered.
      startConnectionCleaner();
   }         

   /**
    * Properties are consulted only by the call that creates the instance; later calls ignore their
    * argument and return the same handler.
    */
   public static HttpsTunnelHandler getTunnelHandler(Properties props)
   {
      synchronized(_sync)
      {
         if (s_httpsTunnelHandler == null)
            s_httpsTunnelHandler = new HttpsTunnelHandler(props);

         return s_httpsTunnelHandler;
      }
   }

   /**
    * Stops the cleaner thread only; the instance and its connections stay, and a later
    * getTunnelHandler returns this handler with no cleaner running.
    */
   public static void shutdown()
   {
	   synchronized(_sync)
      {
         if (s_httpsTunnelHandler != null)
            s_httpsTunnelHandler.stopConnectionCleaner();
      }
   }

   public void handle(HttpServletRequest request,
		   			  HttpServletResponse response, 
                      SonicHttpServer server, Socket socket)
         throws IOException
   {
   	  // Only POST requests are accepted.
   	  if ( HttpMethod.POST.asString().equals(request.getMethod().trim()) == false ) 
   	  {
   		if (DEBUG)
	         {
   			System.out.println("Return 400 - Method " + request.getMethod() + " is not supported.");
	         }
         // This reply returns before the request is marked handled at the end of handle.
         HttpsConnectionSocket.sendReplyCode(response, HttpsConnectionSocket.FAIL_STATUS);
         return;
      }
	    
      
      String path = request.getRequestURI();

      // No-cache headers are set before routing, so every routed reply below, including error
      // replies, carries them.
      response.setHeader("Pragma", "no-cache");
      response.setHeader("Cache-Control", "no-cache");

      if (DEBUG)
         System.out.println(Thread.currentThread() + " handling " + path);
         
      // /SC/Exist passes the request body to the socket, /SC/ReqData lets the socket write broker
      // data into the response, /SC/New opens or pings, and /SC/Close closes.
      if (path.equals("/SC/Exist")) 
      {
         handleExistingConnection(request, response);
      }
      else if (path.equals("/SC/ReqData"))
      {
         retrieveData(request, response);
      }
      else if (path.equals("/SC/New"))
      {
         handleNewConnection(request, response);
      }
      else if (path.equals("/SC/Close")) 
      {
         closeConnection(request, response);
      }
  	  else 
  	  {
  	     // Any other path that reaches this handler is treated as a close request.
  	     closeConnection(request, response);
  	  }
      
      // Marks the Jetty request handled; a request that is not a Jetty Request throws
      // IllegalArgumentException here, after the reply has been written.
      castToJettyRequest(request).setHandled(true);
   }
   
   private Request castToJettyRequest(HttpServletRequest request)
   {
      if (request instanceof Request)
      {
         return (Request) request;
      }
      else
      {
         throw new IllegalArgumentException("No org.eclipse.jetty.server.Request");
      }
   }
   
   /**
    * Reaches the underlying Jetty connection for the client certificate and address, and throws
    * IllegalArgumentException unless the request and its connection have the expected types.
    */
   private SonicHttpsConnection castToSonicHttpsConnection(HttpServletRequest request)
   {
      if (request instanceof Request)
      {
         Connection connection = ((Request) request).getHttpChannel().getConnection();

         if (connection instanceof SonicHttpsConnection)
         {
            return (SonicHttpsConnection) connection;
         }
         else
         {
            throw new IllegalArgumentException("No SonicHttpsConnection");
         }
      }
      else
      {
         throw new IllegalArgumentException("No org.eclipse.jetty.server.Request");
      }
   }
   
   private void handleExistingConnection(HttpServletRequest request,
                                         HttpServletResponse response) 
         throws IOException
   {
      try {
         // getIntHeader returns -1 for a missing header, and getNextConnectionId never issues a
         // negative id, so a missing header ends in the null check; a non-integer header throws
         // and is caught below.
         int id = request.getIntHeader("ConnectionId");
         HttpsConnectionSocket tSocket = 
               (HttpsConnectionSocket) m_connections.get(new Integer(id));

         // A socket closed from either side gets CLOSING_STATUS rather than FAIL_STATUS, so the
         // client can tell that the connection has ended.
         if ((tSocket == null) || tSocket.m_closedByBroker ||
             tSocket.m_closedByClient)  // non-existent, inactive socket
         {
            if (DEBUG)
               System.out.println("Return 400 - HTTP Connection " + id + ": " +
                                  "handleExistingConnection() non-existent or inactive socket.");
            HttpsConnectionSocket.sendReplyCode(response, 
                                                HttpsConnectionSocket.CLOSING_STATUS);
            return;
         }
      
         // The subject DN must match the creator's, ignoring case; a socket created without a
         // certificate accepts any caller, and a missing certificate on a certified socket throws
         // and ends in FAIL_STATUS.
         if (!tSocket.isClient(castToSonicHttpsConnection(request).getPeerCertificate()))
         {
            if (DEBUG)
               System.out.println("Return 400 - Connection " + id + ": " +
                                  "handleExistingConnection() not owner.");
            HttpsConnectionSocket.sendReplyCode(response,
                                                HttpsConnectionSocket.FAIL_STATUS);
            return;
         }
      
         int sequenceNo = request.getIntHeader("SequenceNumber");

         // A missing SequenceNumber header reads as -1 and is rejected, because the number is
         // passed on to clientWrite with the body.
         if (sequenceNo == -1)
         {
            if (DEBUG)
               System.out.println("Return 400 - HTTP Connection " + id + 
                                  ": handleExistingConnection() " + 
                                  "invalid sequence number, timestamp = " + 
                                  System.currentTimeMillis());            
            HttpsConnectionSocket.sendReplyCode(response, 
                                                HttpsConnectionSocket.FAIL_STATUS);
            return;
         }
      
         int bWritten; // byte written to the connection 
         // Servlet header lookup ignores case, so this matches Content-Length.
         int contentLength = request.getIntHeader("Content-length");

         if (contentLength == -1) {
            // Without a content length, pass the request stream on directly.
            bWritten = tSocket.clientWrite(request.getInputStream(), sequenceNo);
         }
         else {
            // Read the whole body first, then pass it on.
            if (contentLength < 0)
               throw new IOException("Invalid content length " + contentLength);
            // The body is read in chunks of up to 4096 bytes until contentLength bytes have
            // arrived or the stream ends; for example, 10000 is read as 4096, 4096 and 1808. A
            // stream that ends early passes on only the bytes it received.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            InputStream in = request.getInputStream();
            int remaining = contentLength, len = 0;
            while (remaining > 0
                   && (len = in.read(chunk, 0, Math.min(chunk.length, remaining))) >= 0) {
               body.write(chunk, 0, len);
               remaining -= len;
            }  
            bWritten = tSocket.clientWrite(new ByteArrayInputStream(body.toByteArray()),sequenceNo);
         }
         // now check how many bytes were written.
         if (bWritten >= 0) 
         {
            if (DEBUG)
               System.out.println("HTTP Connection " + id + 
                                  ": client written " + bWritten + 
                                  " bytes to the broker.");
            // A non-negative count from clientWrite, including zero, is answered with
            // SUCCESS_STATUS.
            HttpsConnectionSocket.sendReplyCode(response, 
                                                HttpsConnectionSocket.SUCCESS_STATUS);
         }
         else
         {
            if (DEBUG)
               System.out.println("Return 400 - HTTP Connection " + id + ": " +
                                  "handleExistingConnection() " +
                                  "error reading client data.");
            HttpsConnectionSocket.sendReplyCode(response,
                                                HttpsConnectionSocket.FAIL_STATUS);
         }
      }
      catch (Exception e) 
      {
         if (DEBUG)
            e.printStackTrace();
         // Exceptions from malformed headers, the casts or the certificate check all end in
         // FAIL_STATUS.
         HttpsConnectionSocket.sendReplyCode(response, HttpsConnectionSocket.FAIL_STATUS);
      }

   }


   private void handleNewConnection(HttpServletRequest request,
                                    HttpServletResponse response)
         throws IOException
   {
      int id = -1;
      HttpsConnectionSocket tSocket = null;

      // A SONIC_CLIENT_PING header turns /SC/New into a ping that creates nothing; only a
      // broker-side close is answered with CLOSING_STATUS, and the certificate is not checked.
      if ((id = request.getIntHeader("SONIC_CLIENT_PING")) != -1)
      {  // pinging a client for a HttpsConnectionSocket mapped with the id
         if (DEBUG)
            System.out.println("HTTP Connection " + id + " pinging at " + 
                               new Date(System.currentTimeMillis()));
         tSocket = (HttpsConnectionSocket) m_connections.get(new Integer(id));
         if (tSocket == null || tSocket.m_closedByBroker)
         {
            if (DEBUG)
               System.out.println("HTTP Connection " + id + ": " +
                     "non-existent or socket closed by broker, response = " + 
                     HttpsConnectionSocket.CLOSING_STATUS);
            HttpsConnectionSocket.sendReplyCode(response, 
                     HttpsConnectionSocket.CLOSING_STATUS);
         }
         else
         {
            // Records the ping time on the existing socket.
            tSocket.setLastReqTime(System.currentTimeMillis());
            HttpsConnectionSocket.sendReplyCode(response, 
                     HttpsConnectionSocket.SUCCESS_STATUS);
         }
         return ;
      }
      
      // Throws IOException when every non-negative id is in use, and this propagates out of handle
      // uncaught.
      id = getNextConnectionId();
      SonicHttpsConnection conn = castToSonicHttpsConnection(request);
      
      // The certificate stored here is what isClient later compares against on every data, poll
      // and close request.
      tSocket = new HttpsConnectionSocket(conn.getInetAddress(), 
                                          id, conn.getPeerCertificate());
      tSocket.setLastReqTime(System.currentTimeMillis());
      // Registered before the id is sent back, so the client's first request with that id finds
      // the socket.
      m_connections.put(new Integer(id), tSocket);

      if (DEBUG)
         System.out.println("HTTP Connection " + id + ": created.");

      conn.getSonnicHttpsServerServer().addHttpsConnection(tSocket);

      response.setIntHeader("SonicPingInterval", 
                            HttpsConnectionSocket.getClientIdleTimeout());
      // The buffer only sizes Content-Length at 4; its contents are never written.
      byte[] buffer = new byte[4];
      response.setIntHeader("Content-Length", 
                             buffer.length);
      response.setStatus(HttpServletResponse.SC_OK);
      response.flushBuffer();
      
      // The id is written most significant byte first; for example, id 258 (0x00000102) is sent as
      // 0, 0, 1, 2.
      OutputStream out = response.getOutputStream();
      // integer will be written in big-endian format
      out.write((byte)((id >>> 24) & 0xFF));
      out.write((byte)((id >>> 16) & 0xFF));
      out.write((byte)((id >>> 8) & 0xFF));
      out.write((byte)(id & 0xFF));
      out.flush();
      // Finishing the response here makes the 4 id bytes reach the client now rather than when the
      // request ends.
      commitResponse(response);
   }

   /* Commit Jetty response for posting into socket. */
   private static void commitResponse(HttpServletResponse response)
			throws IOException {
		// A Jetty Response has its output completed; any other response type can only be flushed.
		if (response instanceof Response) {
			((Response) response).completeOutput();
		} else {
			response.flushBuffer();
		}
   }

   private void closeConnection(HttpServletRequest request,
                                HttpServletResponse response)
         throws IOException
   {
      try {
         int id = request.getIntHeader("ConnectionId");
         HttpsConnectionSocket tSocket = 
               (HttpsConnectionSocket) m_connections.get(new Integer(id));

         // Unlike /SC/Exist, an unknown id gets FAIL_STATUS here, and a socket that is already
         // closed still goes through clientClose.
         if (tSocket == null)
         {
            if (DEBUG)
               System.out.println("Return 400 - HTTP Connection " + id + ": " + 
                                  "closeConnection() non-existent socket.");
            HttpsConnectionSocket.sendReplyCode(response, 
                                                HttpsConnectionSocket.FAIL_STATUS);
            return;
         }
         
         SonicHttpsConnection conn = castToSonicHttpsConnection(request);

         if (!tSocket.isClient(conn.getPeerCertificate()))
         {
            if (DEBUG)
               System.out.println("Return 400 - Connection " + id + ": " + 
                                  "closeConnection() not owner.");
            HttpsConnectionSocket.sendReplyCode(response,
                                                HttpsConnectionSocket.FAIL_STATUS);
            return;
         }

         // clientClose does not remove the id from m_connections; only the cleaner thread removes
         // entries.
         tSocket.clientClose();
         HttpsConnectionSocket.sendReplyCode(response,
                                             HttpsConnectionSocket.SUCCESS_STATUS);

         if (DEBUG)
            System.out.println("HTTP Connection " + id + 
                               ": closed by the client, timestamp = " + 
                               System.currentTimeMillis());
      }
      catch (Exception e) 
      {
         // Failures are answered without any debug output.
         HttpsConnectionSocket.sendReplyCode(response, 
                                             HttpsConnectionSocket.FAIL_STATUS);
      }
   }


   private void retrieveData(HttpServletRequest request,
                             HttpServletResponse response)
   {
      try {
         int id = request.getIntHeader("ConnectionId");
         // A missing ConnectionId is answered with NO_DATA_STATUS rather than FAIL_STATUS.
         if (id == -1) 
         {
            if (DEBUG)
               System.out.println("Invalid ConnectionId. Sending response : " +
  			              HttpsConnectionSocket.NO_DATA_STATUS);
            HttpsConnectionSocket.sendReplyCode(response,
                                            HttpsConnectionSocket.NO_DATA_STATUS);
            return;
         }

         HttpsConnectionSocket tSocket = null;

         tSocket = (HttpsConnectionSocket) m_connections.get(new Integer(id));

         if (tSocket == null)  // invalid connection
         {
            if (DEBUG)
               System.out.println("HTTP Connection " + id + ": " + 
                                  "retrieveData() invalid connection.");
            HttpsConnectionSocket.sendReplyCode(response, 
                                                HttpsConnectionSocket.FAIL_STATUS);
            return;
         }

         if (tSocket.m_closedByClient) // connection already closed by client
         {
            if (DEBUG)
               System.out.println("HTTP Connection " + id + ": " + 
                                  "retrieveData() connection already closed by client.");
            // handleError calls clientClose and answers 200 with a 4-byte body of -1, the form a
            // poll uses to report a closed connection.
            tSocket.handleError(response, false, HttpsConnectionSocket.SUCCESS_STATUS);
            return;
         }

         SonicHttpsConnection conn = castToSonicHttpsConnection(request);
         
         if (!tSocket.isClient(conn.getPeerCertificate()))
         {
            if (DEBUG)
               System.out.println("Connection " + id + ": " + 
                                  "retrieveData() not owner.");
            // A caller with a non-matching certificate gets the same closed reply, and because
            // handleError calls clientClose, the socket is closed for its owner too.
            tSocket.handleError(response, false, HttpsConnectionSocket.SUCCESS_STATUS);
            return;
         }

         // clientRead writes the reply into the response itself.
         int bRead = tSocket.clientRead(response);
         
         if (DEBUG)
            System.out.println("HTTP Connection " + id +
                               ": client read " + bRead + 
                               " bytes from the broker.");
      }
      catch (Exception e) 
      {
         if (DEBUG)
           System.out.println("400 - Exception retrieving data: " + e.getMessage());
         // sendReplyCode swallows its own write errors, so a reply that cannot be written here is
         // only visible in debug output.
         HttpsConnectionSocket.sendReplyCode(response, HttpsConnectionSocket.FAIL_STATUS);
      }

   }

   /**
    *  return a locally unique connection id to use
    */
   private synchronized int getNextConnectionId() throws IOException
   {
      // Ids run upward to Integer.MAX_VALUE and then wrap to 0, skipping ids still in the map; for
      // example, with last id 4 and id 5 taken, the call returns 6.
      if (m_nextConnectionId == Integer.MAX_VALUE)
         m_nextConnectionId = 0;
      else
         m_nextConnectionId++;

      // The first candidate is saved so the loop can detect that it has wrapped all the way
      // around.
      int save = m_nextConnectionId;

      while (m_connections.get(new Integer(m_nextConnectionId)) != null)
      {
         if (m_nextConnectionId == Integer.MAX_VALUE)
            m_nextConnectionId = 0;
         else
            m_nextConnectionId++;

         if (m_nextConnectionId == save)
            throw new java.io.IOException("Max connections exceeded.");
      }

      return m_nextConnectionId;
   }                           

private void stopConnectionCleaner()
{
   if (m_connectionCleaner != null)
   {
      // The field is cleared before the interrupt so the cleaner finds itself no longer current
      // and returns, whether it wakes from sleep or reaches its next loop check.
      Thread t = m_connectionCleaner;
      m_connectionCleaner = null;
      t.interrupt();
   }
}

   /**
    *  The following code is to start a connection cleanup thread.  This thread
    *  will scan through connections and remove those that are no longer active.
    *  It will then call cleanup on the connection.
    */
private void startConnectionCleaner()
{
    // Cleared so that no earlier cleaner thread still matches the field.
    m_connectionCleaner = null;

    Runnable runner = new Runnable() {
    public void run()
    {
       while (true)
       {
          try {
              // Each thread runs only while it is the one stored in m_connectionCleaner.
              if (Thread.currentThread() != m_connectionCleaner)
                 return;

              Thread.sleep(CONNECTION_CLEANUP_INTERVAL);

          } catch (InterruptedException e) {
             // An interrupt from anywhere other than stopConnectionCleaner leaves the thread
             // running and only starts a cleanup pass early.
             if (Thread.currentThread() != m_connectionCleaner) {
                if (DEBUG)
                   System.out.println("Shutting down connection cleanup thread " +
                                      Thread.currentThread());
                return;
             }
          }
          
          if (DEBUG)
             System.out.println(Thread.currentThread() + ": starts connection cleanuping at " +
                           new Date());

          // The Enumeration from Hashtable.keys is not fail-fast, so removing entries during the
          // scan does not throw.
          for (Enumeration conns = m_connections.keys(); conns.hasMoreElements(); )
          {
              Integer id = (Integer) conns.nextElement();
              HttpsConnectionSocket socket = 
                    (HttpsConnectionSocket) m_connections.get(id);
              //
              // Clean up orphaned client socket connection
              // An orphan is a socket that is no longer active
              //
              if (!socket.isActive())
              {
                 if (DEBUG)
                    System.out.println("HTTPS Connection " + id + 
                                       ": closing orphaned socket");
                 // The socket is removed before cleanup so new lookups no longer find it; an
                 // IOException from cleanup is ignored so the scan goes on.
                 m_connections.remove(id);
                 try {
                    socket.cleanup();
                 } catch (IOException e) {}
              }
           }
        }            
    }
    };

    // The thread is stored before start so its first identity check passes; as a daemon it does
    // not keep the JVM alive.
    m_connectionCleaner = new Thread(runner);
    m_connectionCleaner.setName("HTTPS connection cleaner");
    m_connectionCleaner.setDaemon(true);
    m_connectionCleaner.start();
}

}
