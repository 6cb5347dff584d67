package com.bradetec.blackbird.http;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult;

import java.nio.ByteBuffer;

/**
 * An HTTP message (request or response): start line, headers and body, read
 * from or written to a connection.
 */
public interface IHTTPMessage
{
    public IHTTPConnection getHTTPConnection();

    /**
     * The version token as written in the start line, e.g. "HTTP/1.1".
     */
    public String getHTTPVersion();

    /**
     * The x of HTTP/1.x.
     */
    public short getHTTPMinorVersion();

    /** The value of the header (values of repeated headers comma separated), or null. */
    public String getHeaderValue(String headerName);

    /** The header's value as a number; -1 if missing or not a number. */
    public int getHeaderAsInt(String headerName);

    /** Sets (replaces) a header; before transport only. */
    public void setHeader(String header, String value);

    /** Adds a header value (comma separated to existing values); before transport only. */
    public void addHeader(String header, String value);

    /** The body length, -1 if not known. */
    public int getContentLength();

    /** The body bytes still to be read. */
    public long getRemainingBody();

    public void setBody(ByteBuffer data);

    public void setBody(ByteBuffer[] data);

    /** Reads body bytes into the buffer; true when the buffer is full or the body read. */
    public boolean readBody(ByteBuffer buffer, EvsNetworkLinkResult result) throws EEvsIOException;

    public void setAttachment(Object attachment);

    public Object getAttachment();

    /** Whether the message has been completely read or written. */
    public boolean isFinished();

    /**
     * HTTPClient.getResponse returns the same response until this is called, then skips any body
     * left unread.
     */
    public void setHandled();

    public boolean isHandled();
}
