package com.bradetec.blackbird.http.server;

/**
 * Handles the requests an HTTP server receives for the paths it is registered for.
 */
public interface IHTTPRequestHandler
{
    /**
     * Handles (or starts handling) a request.
     * @return the handler that finishes the request (usually this one)
     */
    public IHTTPRequestHandler handleRequest(IHTTPServerRequest request);
}
