/*
 * Builds a handler that rejects the request with an error, passing along the properties held by
 * the HttpXProtocolHandlerFactory base so that HTTP_ERROR_CODE can be configured.
 */
package progress.message.net.http.server.direct;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import progress.message.net.http.server.HttpXProtocolHandlerFactory;
import progress.message.net.http.server.IHttpRequestHandler;
import progress.message.net.http.server.SonicHttpServer;

public class UnsupportedProtocolHandlerFactory extends HttpXProtocolHandlerFactory
{

  public UnsupportedProtocolHandlerFactory(java.util.Properties properties, HttpXProtocolHandlerFactory next)
	{
	super(properties,next);
	}
  
  /**
   * Ignores the request, response, server and socket, and each call returns a new handler.
   */
  public IHttpRequestHandler createHandler(HttpServletRequest req, HttpServletResponse resp, SonicHttpServer server, java.net.Socket s)
	{
	return new UnsupportedProtocolHandler(m_properties);
	}

}
