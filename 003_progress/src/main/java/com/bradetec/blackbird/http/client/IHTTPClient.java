package com.bradetec.blackbird.http.client;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult;
import com.bradetec.blackbird.http.IHTTPConnection;
import com.bradetec.blackbird.http.IHTTPRequest;
import com.bradetec.blackbird.http.IHTTPResponse;

import java.nio.ByteBuffer;

/**
 * A non-blocking HTTP client on one (persistent, possibly pipelined) connection.
 * Requests are queued with {@link #addRequest}; responses come back in request
 * order from {@link #getResponse}. Each response must be read (or skipped) and
 * marked handled before the next one is returned.
 */
public interface IHTTPClient
{
    /** A new request for this client's server, with the standard headers. */
    public IHTTPRequest createRequest();

    /**
     * Only queued; nothing is sent until writeRequests or getResponse runs.
     */
    public void addRequest(IHTTPRequest request);

    /** Adds a header sent with every request created afterwards (replacing one of the same name). */
    public void addStandardHeader(String name, String value);

    /** Time in ms to wait for a response before the request is retried or fails. */
    public void setResponseTimeout(int millis);

    /** Writes the queued requests; true when all are written. */
    public boolean writeRequests(EvsNetworkLinkResult result) throws EEvsIOException;

    /** The response (header read) to the oldest unanswered request, or null if not there yet. */
    public IHTTPResponse getResponse(EvsNetworkLinkResult result) throws EEvsIOException;

    /** Reads body of the current response into the buffer; see IHTTPMessage.readBody. */
    public boolean readResponseBody(ByteBuffer buffer, EvsNetworkLinkResult result) throws EEvsIOException;

    /** Reads and drops the rest of the current response's body; true when done. */
    public boolean skipResponseBody(EvsNetworkLinkResult result) throws EEvsIOException;

    /**
     * Drops the connection and queues the unanswered requests again, to be resent on a
     * new connection. False (nothing done) when the retry attempts are used up, unless
     * forced.
     */
    public boolean resetRequestQueue(boolean force);

    /**
     * Drops all queued and unanswered requests; later writes throw, and a second close does
     * nothing.
     */
    public void close(EvsNetworkLinkResult result) throws EEvsIOException;

    /**
     * The same connection object across reconnects; only its link changes.
     */
    public IHTTPConnection getHTTPConnection();

    public boolean getPipelineEnabled();

    /** The most requests sent before their responses arrive. */
    public int getMaxPipelineLength();

    /** Bytes of HTTP framing the client adds in front of request data. */
    public int getRequestedHttpDataReserve();
}
