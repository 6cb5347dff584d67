package com.bradetec.net.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import progress.message.msg.IMgram;

/**
 * The response to an inbound HTTP request, written to the servlet response:
 * status, headers (properties) and content.
 */
public class HttpInResponse extends Mgram2Http
{
    protected final HttpServletResponse m_response;

    public HttpInResponse(HttpServletResponse res)
    {
        super();
        m_response = res;
    }

    public HttpServletResponse getResponse()
    {
        return m_response;
    }

    public void setProperty(String name, String value)
    {
        // A null name or value is dropped rather than sent as an empty header.
        if (name != null && value != null)
        {
            // setHeader replaces any earlier value of the same header.
            m_response.setHeader(name, value);
        }
    }

    public void setProperty(String name, boolean value)
    {
        setProperty(name, String.valueOf(value));
    }

    public void setProperty(String name, long value)
    {
        setProperty(name, String.valueOf(value));
    }

    public void setProperty(String name, int value)
    {
        setProperty(name, String.valueOf(value));
    }

    public void setContentType(String type)
    {
        // Recorded even when null; a null type leaves the servlet response's type unchanged.
        m_contentType = type;
        if (type != null)
        {
            m_response.setContentType(type);
        }
    }

    public void setContentLength(int length)
    {
        m_response.setContentLength(length);
    }

    public void setCode(int code)
    {
        m_response.setStatus(code);
    }

    /** Sets the status; the reason goes to the X-HTTP-Reason header. */
    public void setStatusWithReason(int code, String reason)
    {
        m_response.setStatus(code);
        if (reason != null)
        {
            // CR and LF become spaces so the reason cannot end the header line early or add header
            // lines.
            setProperty("X-HTTP-Reason", reason.replace('\r', ' ').replace('\n', ' '));
        }
    }

    public OutputStream getOutputStream() throws IOException
    {
        return m_response.getOutputStream();
    }

    /** A response with the status code only, sent at once. */
    public void createResponse(int code) throws IOException
    {
        setCode(code);
        setContentLength(0);
        // Flushing commits the status and headers, which cannot be changed afterwards.
        m_response.flushBuffer();
    }

    /** A response with the status code and a plain text description as body. */
    public void createResponse(int code, String message)
    {
        setStatusWithReason(code, message);
        // A 204 carries no body, so its text is sent only in the X-HTTP-Reason header.
        if (message == null || code == HttpURLConnection.HTTP_NO_CONTENT)
        {
            setContentLength(0);
            return;
        }
        writeText(message);
    }

    private void writeText(String text)
    {
        try
        {
            // The length counts encoded bytes, not characters: "é" is 1 character but 2 bytes.
            byte[] body = text.getBytes("UTF-8");
            setContentType("text/plain; charset=UTF-8");
            setContentLength(body.length);
            OutputStream out = getOutputStream();
            out.write(body);
            out.flush();
        }
        catch (IOException e)
        {
            // Write failures are only traced, never thrown.
            HttpConstants.DEBUG(e, 1);
        }
    }

    public void create404FileNotFoundResponse(String message)
    {
        createResponse(HttpURLConnection.HTTP_NOT_FOUND, message == null ? "Not Found" : message);
    }

    public void create413MessageTooLargeResponse()
    {
        createResponse(HttpURLConnection.HTTP_ENTITY_TOO_LARGE, "Message too large.");
    }

    public void create500InternalErrorResponse(String message)
    {
        createResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, message == null ? "Internal Server Error" : message);
    }

    public void create501NotSupportedResponse(String message)
    {
        createResponse(HttpURLConnection.HTTP_NOT_IMPLEMENTED, message == null ? "Not Implemented" : message);
    }

    /**
     * A 200 response carrying the message: its properties as headers and its content as body.
     */
    public void createContentResponse(IMgram mgram) throws MessageHandlingException, Exception
    {
        setCode(HttpURLConnection.HTTP_OK);
        Hashtable props = mgram.getSidebandData().getProperties();
        if (props != null)
        {
            for (Iterator i = props.entrySet().iterator(); i.hasNext();)
            {
                Map.Entry e = (Map.Entry) i.next();
                String key = String.valueOf(e.getKey());
                if (!isIgnoredJMSProperty(key) && e.getValue() != null)
                {
                    // CR and LF are replaced so that one property cannot add extra header lines.
                    setProperty(key, String.valueOf(e.getValue()).replace('\r', ' ').replace('\n', ' '));
                }
            }
        }
        handleContent(mgram);
        // All headers are set before any body is written, because they cannot change once the body
        // commits the response.
        contentToStream(getOutputStream());
    }

    /** A 200 response with the bytes as body. */
    public void createByteArrayContentResponse(byte[] content, String contentType)
    {
        setCode(HttpURLConnection.HTTP_OK);
        setContentType(contentType);
        setContentLength(content.length);
        try
        {
            OutputStream out = getOutputStream();
            out.write(content);
            out.flush();
        }
        catch (IOException e)
        {
            HttpConstants.DEBUG(e, 1);
        }
    }

    /** A 200 response carrying the message, its text content encoded in the charset. */
    public void createEncodedContentResponse(IMgram mgram, String charset) throws Exception
    {
        // The charset is set before createContentResponse so that handleContent encodes with it.
        m_charset = charset;
        createContentResponse(mgram);
    }
}
