/*
 * Returns the shared tunnel handler for request URIs starting with /SC/ and null for any other
 * URI. Before choosing, it makes sure the stored properties hold a positive
 * HTTP_CONNECTION_CLEANUP_INTERVAL. It falls back to Config's value, or removes the entry so the
 * handler keeps its default. Because the handler is built once, only the properties present at the
 * first tunnel request set its interval.
 */
package progress.message.net.http.server.tunnel;

import java.net.Socket;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import progress.message.broker.Config;
import progress.message.net.http.server.HttpXProtocolHandlerFactory;
import progress.message.net.http.server.IHttpRequestHandler;
import progress.message.net.http.server.SonicHttpServer;

public class HttpTunnelHandlerFactory extends HttpXProtocolHandlerFactory
{
  String TUNNEL_PATH = "/SC/";

  public HttpTunnelHandlerFactory(Properties properties, HttpXProtocolHandlerFactory next)
  {
    super(properties, next);
  }

  @Override
  public IHttpRequestHandler createHandler(HttpServletRequest request, 
          HttpServletResponse response, SonicHttpServer server, Socket socket)
  {
    String interval = null;

    // Make sure this property is set to something positive
    synchronized (this)
    {
    // Repairs the entry when the properties object is null, the key is missing, or its value is 0
    // or below; a non-numeric value makes parseInt throw out of createHandler. With "0" and a
    // positive Config value, Config's value is stored.
    if ( m_properties == null
    || ((interval = (String)m_properties.get("HTTP_CONNECTION_CLEANUP_INTERVAL")) == null) || (Integer.parseInt(interval) <= 0))
    {
       // Only a missing properties object is replaced, so other entries it holds are kept for later
       // calls.
       if (m_properties == null)
           m_properties = new Properties();
       
       interval = Config.HTTP_CONNECTION_CLEANUP_INTERVAL;
       
       if (interval != null && Integer.parseInt(interval) > 0)
    	   m_properties.put ("HTTP_CONNECTION_CLEANUP_INTERVAL", interval);
       else
    	   m_properties.remove("HTTP_CONNECTION_CLEANUP_INTERVAL");
    }
    }
	  
	IHttpRequestHandler handler = null;
	String path = request.getRequestURI();

	 // A null return means this factory does not handle the request.
	 if (path.startsWith(TUNNEL_PATH))
	 {
		 handler = HttpTunnelHandler.getTunnelHandler(m_properties);
	 }

	 return handler;
  }
}
