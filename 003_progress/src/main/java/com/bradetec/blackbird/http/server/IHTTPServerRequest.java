package com.bradetec.blackbird.http.server;

import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult;
import com.bradetec.blackbird.http.IHTTPRequest;

/**
 * A request received by an HTTP server.
 */
public interface IHTTPServerRequest extends IHTTPRequest
{
    /** The response the server sends for this request. */
    public IHTTPServerResponse getHTTPServerResponse();

    /** A further response on the same connection (e.g. to abort with). */
    public IHTTPServerResponse buildNewResponse();

    /** Answers the request with the given response instead of the regular one. */
    public void abortRequest(IHTTPServerResponse response);

    /** Blocks until more body data can be read (see the result's blocking operations). */
    public void waitForReadReady(EvsNetworkLinkResult result) throws InterruptedException;

    /** Releases a thread waiting in waitForReadReady. */
    public void wakeupReadWait();

    /** When the server received the request (ms). */
    public long getTimeReceived();
}
