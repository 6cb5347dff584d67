package progress.message.net.https.server.tunnel;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Response;

import progress.message.net.ProgressInetAddress;
import progress.message.net.http.server.tunnel.HttpConnectionSocket;
import progress.message.net.https.IHttpsSocket;
import progress.message.net.https.server.SonicHttpsServer;
import progress.message.security.cert.X509Certificate;

/**
 *  This class implements the socket interface for the tunneling connections
 *  through the binary servlet http connection.
 *
 **/
 
public class HttpsConnectionSocket extends HttpConnectionSocket 
                                                 implements IHttpsSocket
{
   /**
    * Overload for callers with no connection id; the id -1 appears only in the debug output.
    */
   public static void sendReplyCode(HttpServletResponse response,
                                                     int returncode)
   {
      sendReplyCode(response, returncode, -1) ;
   }

   /* Commit Jetty response for posting into socket. */
   private static void commitResponse(HttpServletResponse response)
			throws IOException {
		// For a Jetty response, completeOutput is used so the short body is sent completely before
		// the handler returns. Any other response is only flushed.
		if (response instanceof Response) {
			((Response) response).completeOutput();
		} else {
			response.flushBuffer();
		}
   }
   
   public static void sendReplyCode(HttpServletResponse response,
                                         int returncode, int cid)
   {
      try
      {
      	// The one-byte body is a single zero byte, and the Content-Length of 1 matches it exactly.
      	byte[] buffer = new byte[1];
         response.setIntHeader("Content-Length", buffer.length);
         response.setStatus(returncode);
         // Headers and status must be set before this flush, because flushing commits the response
         // and later header changes are ignored.
         response.flushBuffer();
         response.getOutputStream().write(buffer);
         response.getOutputStream().flush();
         commitResponse(response);
      }
      catch (Exception ex)
      {
         // A failure is only printed, and only when debug is on. The caller is never told that the
         // reply was not delivered.
         if (SonicHttpsServer.getDebug())
         {
            System.out.println("HTTPS Connection " + cid +
                               ": error writing response " + returncode);
            ex.printStackTrace();
         }
      }
   }
   
   private X509Certificate m_clientCert = null;
   private String m_clientDN = null;

   /**
    * Every HTTPS tunnel socket caps writes at 20000 through setMaxWriteSize in the constructor.
    */
   private static int HTTPS_DEFAULT_WRITE_SIZE = 20000;

   public HttpsConnectionSocket(ProgressInetAddress addr, int id, 
                                X509Certificate cert) 
   {
      super(addr, id);
      setMaxWriteSize(HTTPS_DEFAULT_WRITE_SIZE);
      m_clientCert = cert;

      if (cert != null)
      {
         // The subject DN may come back as a Principal or as a String. With any other type,
         // m_clientDN stays null.
         Object o = cert.getSubjectDN();

         if (o instanceof java.security.Principal)
            m_clientDN = ((java.security.Principal) o).getName();
         else if (o instanceof String)
            m_clientDN = (String) o;
      }
   }

   public X509Certificate getPeerCertificate()
   {
      return m_clientCert;
   }

   /*
    *  Returns a chain holding only the client certificate.
    */
   public X509Certificate[] getPeerCertificateChain()
   {
      // The chain always has exactly one element, and that element is null when the connection had
      // no client certificate.
      X509Certificate[] chain = new X509Certificate[1];
      chain[0] = m_clientCert;
      
      return chain;
   }
   
   /**
    * With no stored certificate, any caller counts as the owner. Otherwise the subject DN names
    * are compared without regard to case, and a DN of any other type never matches.
    */
   public boolean isClient(X509Certificate cert)
   {
      if (m_clientCert == null)
         return true;  // by default

      String s = null;
      Object o = cert.getSubjectDN();

      if (o instanceof java.security.Principal)
         s = ((java.security.Principal) o).getName();
      else if (o instanceof String)
         s = (String) o;

      return (s != null ? s.equalsIgnoreCase(m_clientDN) : false);
   }

   public void handleError(HttpServletResponse response, 
                           boolean closeClient, int status)
         throws IOException
   {
      // When error occurs, the connection no longer exists on parent tunnel
      clientClose();
      // Prepare a message socket polling response with no pending message
      // in a legal form that client recognizes the connection is closed.
      response.setIntHeader("Content-Length", 4);
      response.setStatus(HttpServletResponse.SC_OK);
      response.flushBuffer();
      // A size of -1 in the 4-byte prefix tells the polling client that the connection is gone.
      // Content-Length 4 covers only that prefix.
      int size = -1;  // indicate connection closed
      writeData(response, size);
   }

   protected void prepareClientReadResponseHeader(HttpServletResponse response, 
                                                  int status, int mid, int size)
         throws IOException
   {
      response.setIntHeader(HttpConnectionSocket.READ_SEQ_NUM, mid);
      response.setStatus(status); 
      // Server extended response is a message socket polling response.
      // That extended response data includes a header of 4 bytes. 
      // The header indicates the data length needed to retrieve from the
      // HTTP socket connection which is in turn to write out via the 
      // HTTP request of client which keeps polling from server.
      response.setIntHeader("Content-Length", 4+size);
      response.flushBuffer();
      // Now data is available, retrieve it and write it.
      retrieveAndWrite(response, size);
   }

   protected void sendNoDataResponse(HttpServletResponse response)
         throws IOException
   {
      // A prefix of 0 means the poll found no pending data. Only the 4 header bytes are sent.
      int size = 0;  // indicate no data
      // There is no retrieving data for this case, but only write out the
      // socket polling response.
      response.setIntHeader("Content-Length", 4);
      response.setStatus(HttpServletResponse.SC_OK); 
      response.flushBuffer();
      writeData(response, size);
   }

   private void writeData(HttpServletResponse response, int size)
         throws IOException
   {
      // The response is committed here, so nothing may be written to it afterwards.
      OutputStream out = retrieveAndWrite(response, size);
      out.flush();
      commitResponse(response);
   }

   private OutputStream retrieveAndWrite(HttpServletResponse response, int size)
         throws IOException
   {
      OutputStream out = response.getOutputStream();
      // integer will be written in big-endian format
      out.write((byte)((size >>> 24) & 0xFF));
      out.write((byte)((size >>> 16) & 0xFF));
      out.write((byte)((size >>> 8) & 0xFF));
      out.write((byte)(size & 0xFF));
      return out;
   }
   
}
