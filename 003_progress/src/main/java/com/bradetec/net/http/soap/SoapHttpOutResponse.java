/*
 * Builds the JMS reply from the HTTP response that a SOAP endpoint returned. For a real
 * connection, it copies the headers into the response and fills in a missing Content-Type or
 * Content-Length from the connection. Content-Type falls back to text/xml. The message is created
 * with the handler's content mappings, and then the body source is chosen. An internal error uses
 * the internal fault stream. An HTTP error uses the error stream, or the internal fault when there
 * is none. Any other response uses the connection's input stream. assignInternalFault stores the
 * fault text that these branches read.
 */
package com.bradetec.net.http.soap;

import com.bradetec.net.http.HttpConstants;
import com.bradetec.net.http.HttpHelper;
import com.bradetec.net.http.HttpOutResponse;
import com.bradetec.net.http.HttpOutboundHandler;
import com.bradetec.net.http.HttpServiceException;
import com.bradetec.net.http.direct.DirectHttpOutResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

public class SoapHttpOutResponse extends DirectHttpOutResponse
{
  public void buildResponse(HttpOutResponse response, URLConnection connection, HttpOutboundHandler handler)
    throws HttpServiceException
  {
    int responseCode = response.getResponseCode();
    if ((connection != null) && (!response.isInternal()))
    {
      String key = null; String value = null;
      // Headers are read from index 1 until the first null key or value. For HttpURLConnection,
      // index 0 is the status line, which has no key.
      int i = 1;
      while (true) {
        key = connection.getHeaderFieldKey(i);
        value = connection.getHeaderField(i);
        if ((key == null) || (value == null)) {
          break;
        }
        // A Content-Type or Content-Length the response already has is kept; every other header
        // overwrites any existing value.
        if ("Content-Type".equalsIgnoreCase(key)) {
          if (response.getContentType() == null)
            response.setProperty("Content-Type", value);
        }
        else if ("Content-Length".equalsIgnoreCase(key)) {
          if (response.getContentLength() < 0)
            response.setProperty("Content-Length", value);
        }
        else
        {
          response.setProperty(key, value);
        }
        ++i;
      }
      int len = response.getContentLength();
      // Falls back to the connection's length, which URLConnection reports as -1 when unknown.
      if (len < 0) {
        len = connection.getContentLength();
        response.setProperty("Content-Length", Integer.toString(len));
      }
      
      String contentType = response.getContentType();
      if (contentType == null) {
        contentType = connection.getContentType();
        if (contentType != null) {
          response.setProperty("Content-Type", contentType);
        }
      }
    }
    
    if (response.getContentType()==null)
    {
    	response.setProperty("Content-Type", "text/xml");
    }
    
    response.createMessage(handler.getContentMappings());

    // For an internal error with a non-empty fault stream, the body is that fault text with length
    // -1, and the method returns early.
    if ((HttpOutboundHandler.isHttpErrorCode(responseCode)) && (response.isInternal())) {
      InputStream is;
      try {
        is = ((SoapHttpOutResponse)response).getInternalFaultStream();
        if ((is != null) && (is.available() > 0)) {
          response.handleContent(is, -1);
          HttpConstants.DEBUG("Outbound handler responding a local fault ", 1);
          return;
        }
      } catch (Exception e) {
        throw new HttpServiceException(e);
      }
    }
    // Without a connection there is no remote body to read.
    if (connection == null) return;

    try {
      InputStream is = null;
      if (HttpOutboundHandler.isHttpErrorCode(responseCode)) {
        is = HttpHelper.isHttps(connection) ? connection.getInputStream() : ((HttpURLConnection)connection).getErrorStream();

        if (is != null)
        {
          int fault_length = -1;
          // The error body is read with length -1 instead of the header's length.
          response.setProperty("Content-Length", Integer.toString(fault_length));
          HttpConstants.DEBUG("Outbound handler responding an error stream of the connection", 1);
        }
        else {
          is = ((SoapHttpOutResponse)response).getInternalFaultStream();
          if (is != null) {
            response.handleContent(is, -1);
            return;
          }
        }
      }
      else {
        is = connection.getInputStream();
        HttpConstants.DEBUG("Outbound handler build Response for OK, use connection InputStream", 1);
      }

      response.handleContent(is, response.getContentLength());
    } catch (Exception e) {
      throw new HttpServiceException(e);
    }
  }

  private InputStream m_faultStream;

  public InputStream getInternalFaultStream()
  {
    return this.m_faultStream;
  }
  private void setInternalFaultStream(InputStream is) {
    this.m_faultStream = is;
  }

  protected void assignInternalFault(String msg)
  {
    // The text is encoded with the platform default charset.
    setInternalFaultStream(new ByteArrayInputStream(msg.getBytes()));
  }
}
