package com.bradetec.net.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * A data source over bytes in memory (e.g. a multipart body).
 */
public class ByteArrayDataSource implements DataSource
{
    private final byte[] m_data;
    private final String m_contentType;

    public ByteArrayDataSource(byte[] data, String contentType)
    {
        // A null array becomes an empty body, so getInputStream always has an array to wrap.
        m_data = data == null ? new byte[0] : data;
        m_contentType = contentType;
    }

    /** Reads the whole stream. */
    public ByteArrayDataSource(InputStream in, String contentType) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // Stops at end of stream; the caller still owns and closes the stream.
        while ((n = in.read(buf)) > 0)
        {
            out.write(buf, 0, n);
        }
        m_data = out.toByteArray();
        m_contentType = contentType;
    }

    public InputStream getInputStream()
    {
        // Each call returns a fresh stream positioned at the start of the same array.
        return new ByteArrayInputStream(m_data);
    }

    public OutputStream getOutputStream() throws IOException
    {
        throw new IOException("ByteArrayDataSource is read-only");
    }

    public String getContentType()
    {
        return m_contentType == null ? "application/octet-stream" : m_contentType;
    }

    public String getName()
    {
        return "ByteArrayDataSource";
    }
}
