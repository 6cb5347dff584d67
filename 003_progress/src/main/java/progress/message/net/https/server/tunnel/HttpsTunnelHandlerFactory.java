/*
 * Returns the shared HttpsTunnelHandler for request URIs under /SC/ and null for any other path.
 * Before the lookup, it makes sure HTTP_CONNECTION_CLEANUP_INTERVAL is positive, replacing a
 * missing or non-positive value with the Config value, or dropping the key when that is unusable
 * too.
 */
package progress.message.net.https.server.tunnel;

import java.net.Socket;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import progress.message.broker.Config;
import progress.message.net.http.server.HttpXProtocolHandlerFactory;
import progress.message.net.http.server.IHttpRequestHandler;
import progress.message.net.http.server.SonicHttpServer;

/**
 * This class is the factory for creating the request handler for servicing
 * Tunnel https requests.
 *
 **/
public class HttpsTunnelHandlerFactory extends HttpXProtocolHandlerFactory
{
   /**
    * The trailing slash means that a bare /SC does not match.
    */
   String TUNNEL_PATH = "/SC/";
   public HttpsTunnelHandlerFactory( Properties properties ,
                                     HttpXProtocolHandlerFactory next)
    
   {
      super(properties, next);
   }
   
   /**
    * Create a Https Tunnel Handler instance.
    */ 
   public IHttpRequestHandler createHandler(HttpServletRequest request,
                                            HttpServletResponse response, 
                                            SonicHttpServer server,
                                            Socket socket) 
   {   	  
	   // Synchronized so that concurrent requests do not interleave their checks and rewrites of
	   // m_properties; for example, "0" with a Config value of "30000" becomes "30000", while a
	   // non-numeric value throws NumberFormatException out of createHandler.
	   synchronized (this)
	   {
	   if((m_properties == null) || 
		       ((m_properties.get("HTTP_CONNECTION_CLEANUP_INTERVAL") == null) ||
		       (Integer.parseInt((String)m_properties.get("HTTP_CONNECTION_CLEANUP_INTERVAL")) <= 0))) 
	   {
		   // Fall back to the broker configuration; other entries already held are kept
		   if (m_properties == null)
			   m_properties = new Properties(); 
		   String cleanupInterval = (Config.HTTP_CONNECTION_CLEANUP_INTERVAL);
		   if ((cleanupInterval == null) || (Integer.parseInt(cleanupInterval) <= 0)) {
			   m_properties.remove("HTTP_CONNECTION_CLEANUP_INTERVAL"); 
		   } else { 
			   m_properties.put("HTTP_CONNECTION_CLEANUP_INTERVAL", cleanupInterval);
		   }
	   }
	   }
	   
      
       IHttpRequestHandler handler = null;
       String path = request.getRequestURI();
       
       // The properties only take effect on the call that first creates the handler.
       if (path.startsWith(TUNNEL_PATH))
           handler = HttpsTunnelHandler.getTunnelHandler(m_properties);
       return handler;
   }  

}
