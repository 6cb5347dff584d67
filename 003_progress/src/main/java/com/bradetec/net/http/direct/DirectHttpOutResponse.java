package com.bradetec.net.http.direct;

import com.bradetec.net.http.HttpHelper;
import com.bradetec.net.http.HttpOutResponse;
import com.bradetec.net.http.HttpOutboundHandler;
import com.bradetec.net.http.HttpServiceException;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * Specialized http outbound response handler. Extends HttpOutResponse to allow
 * HttpOutboundHandler to act as generic handler.
 * 
 */
public class DirectHttpOutResponse extends HttpOutResponse
{
    /**
     * Management of the response object from the http service.
     *
     * @param response The http response from the remote broker.
     * @param connection The http connection object to the remote broker.
     * @param handler The handler that's managing this response.
     * @throws HttpServiceException Indicates something unexpected happened.
     */
    public void buildResponse(HttpOutResponse response, URLConnection connection, HttpOutboundHandler handler)
        throws HttpServiceException
    {
        // This is a straight pass through http handler, it doesn't do anything but set up
        // the http response with the sideband info from the HTTP reply.

        // Pick up status code.
        int responseCode = response.getResponseCode();

        // With no connection, only the status code is kept and no headers or payload are read; the
        // message is still created below.
        if (connection != null)
        {
            // The loop starts at index 1 because URLConnection reports the status line at index 0
            // with a null key.
            String key = null;
            String value = null;

            // Pick up http header information.

            for (int i = 1; (key = connection.getHeaderFieldKey(i)) != null && (value = connection.getHeaderField(i)) != null; i++)
            {
                // Call setProperty so that getProperty works for all headers.
                if ("Content-Type".equalsIgnoreCase(key))
                {
                    // Content-Type and Content-Length are stored under their canonical spelling so
                    // the typed getters find them whatever case the server sent.
                    response.setProperty("Content-Type", value);
                }
                else if("Content-Length".equalsIgnoreCase(key))
                {
                    response.setProperty("Content-Length", value);
                }
                else
                    response.setProperty(key, value);
            }

            // If no Content-Length header was copied, fall back to the connection's value; that
            // can itself be -1, which is then stored as the string "-1".
            int len = response.getContentLength();
            if(len < 0)
            {
                len=connection.getContentLength();
                response.setProperty("Content-Length", Integer.toString(len));
            }

            // Only a missing header triggers the fallback, and a null from the connection leaves
            // the property unset.
            String contentType = response.getContentType();
            if(contentType == null)
            {
                contentType=connection.getContentType();
                if(contentType != null)
                {
                    response.setProperty("Content-Type", contentType);
                }
            }
        }

        // Create the message for the payload.
        response.createMessage(handler.getContentMappings());

        // The message must exist before returning, so a null connection still yields an empty
        // message rather than none.
        if(connection == null)
            return;

        try
        {
            // Handle the payload in the response object.
            InputStream is = null;

            // Error bodies are read from getErrorStream, since getInputStream throws for 4xx and
            // 5xx codes; over HTTPS the input stream is used instead.
            if (HttpOutboundHandler.isHttpErrorCode(responseCode) && ! HttpHelper.isHttps(connection))
            {
                is = ((HttpURLConnection) connection).getErrorStream();
                // Content length could be -1 for an error response.
                response.handleContent(is, response.getContentLength());
            }
            else
            {
                is = connection.getInputStream();
                response.handleContent(is, response.getContentLength());
            }
        } 
        catch (Exception e)
        {
            // Repackage for generic handler.
            throw new HttpServiceException(e);
        }
    }
}
