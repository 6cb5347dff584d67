package com.bradetec.net.http.direct;

import com.bradetec.net.http.HttpConstants;
import com.bradetec.net.http.HttpInResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import javax.servlet.http.HttpServletResponse;

import progress.message.msg.IMgram;

/**
 * The response to a direct HTTP inbound request.
 */
public class DirectHttpInResponse extends HttpInResponse
{
    public DirectHttpInResponse(HttpServletResponse res)
    {
        super(res);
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
        m_charset = charset;
        createContentResponse(mgram);
    }
}
