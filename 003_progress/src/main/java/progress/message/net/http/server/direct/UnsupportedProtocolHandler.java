/*
 * Answers a request this server cannot serve by sending an HTTP error with a localized message,
 * then marking the underlying Jetty request as handled. The status is 501 unless the
 * HTTP_ERROR_CODE property supplies another.
 */
package progress.message.net.http.server.direct;

import com.bradetec.net.http.HttpHelper;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import progress.message.net.http.server.IHttpRequestHandler;
import progress.message.net.http.server.SonicHttpServer;

public class UnsupportedProtocolHandler  implements IHttpRequestHandler 
{

  // HTTP Error 501 means "Not Implemented".
  public static final int DEFAULT_HTTP_ERROR_CODE = HttpServletResponse.SC_NOT_IMPLEMENTED;

  public int m_errorCode = DEFAULT_HTTP_ERROR_CODE;

  public UnsupportedProtocolHandler()
	{
	 m_errorCode = DEFAULT_HTTP_ERROR_CODE;
	}

  /**
   * A null properties object or a missing key leaves 501, while a value such as "404" gives 404. A
   * non-numeric value makes Integer.parseInt throw NumberFormatException.
   */
  public UnsupportedProtocolHandler(java.util.Properties props)
	{
	 m_errorCode = DEFAULT_HTTP_ERROR_CODE;
	 
	 if (props != null)
		{
		String val = props.getProperty("HTTP_ERROR_CODE");
		if (val != null)
		 m_errorCode = Integer.parseInt(val);
		}
	}
  
  public void handle(HttpServletRequest req, HttpServletResponse resp, SonicHttpServer server, java.net.Socket s) throws IOException 
  {
  	// The text comes from this package's prBundle, which prAccessor loads on first use.
  	String mesg = prAccessor.getString("HTTP_X_PROTOCOL_NOT_SUPPORTED");
  	resp.sendError(m_errorCode, mesg);
	HttpHelper.castToJettyRequest(req).setHandled(true);	
  }

}
