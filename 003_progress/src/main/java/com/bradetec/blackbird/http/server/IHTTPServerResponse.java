package com.bradetec.blackbird.http.server;

import com.bradetec.blackbird.http.IHTTPResponse;

import java.nio.ByteBuffer;

/**
 * A response sent by an HTTP server.
 */
public interface IHTTPServerResponse extends IHTTPResponse
{
    /** A copy of the body buffers, positioned at their start. */
    public ByteBuffer[] getResetBodyCopy();
}
