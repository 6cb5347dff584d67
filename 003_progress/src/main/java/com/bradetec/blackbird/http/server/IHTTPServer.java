package com.bradetec.blackbird.http.server;

/**
 * An HTTP server that dispatches requests to handlers by path.
 */
public interface IHTTPServer
{
    /**
     * Maps a request path to the handler that receives its requests.
     */
    public void registerHandler(String path, IHTTPRequestHandler handler);

    public void start();

    public void close();
}
