package com.bradetec.pso.pass.jndi;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;

/**
 * Socket factory for LDAPS usage which delegates to the socket factory
 * of a default SSL context that has to be set first.
 */
public final class SslSocketFactory extends SocketFactory {

    /**
     * Static and unsynchronized: one context is shared by all instances, and a later setDefault
     * affects only factories created afterwards.
     */
    private static SSLContext defaultContext_;
    private final SocketFactory factory_;
    
    /**
     * Set before creating connections.
     */
    public static void setDefault(final SSLContext _context) {
        defaultContext_ = _context;
    }
    
    private SslSocketFactory(final SSLContext _context) {
        // The delegate factory is captured once, so each instance keeps the context current at
        // creation.
        factory_ = _context.getSocketFactory();
    }
    
    /*
     * @see javax.net.SocketFactory#getDefault()
     */
    public static SocketFactory getDefault() {
        if (null == defaultContext_) {
            throw new IllegalStateException("The SslSocketFactory needs to be initialized with a default SSL Context first.");
        } else {
            return new SslSocketFactory(defaultContext_);
        }
    }
    
    /*
     * @see javax.net.SocketFactory#createSocket(java.lang.String, int)
     */
    @Override
    public Socket createSocket(final String _host, final int _port) throws IOException {
        return factory_.createSocket(_host, _port);
    }

    /*
     * @see javax.net.SocketFactory#createSocket(java.net.InetAddress, int)
     */
    @Override
    public Socket createSocket(InetAddress _host, int _port) throws IOException {
        return factory_.createSocket(_host, _port);
    }

    /*
     * @see javax.net.SocketFactory#createSocket(java.lang.String, int, java.net.InetAddress, int)
     */
    @Override
    public Socket createSocket(String _host, int _port, InetAddress _localHost, int _localPort) throws IOException {
        return factory_.createSocket(_host, _port, _localHost, _localPort);
    }

    /*
     * @see javax.net.SocketFactory#createSocket(java.net.InetAddress, int, java.net.InetAddress, int)
     */
    @Override
    public Socket createSocket(InetAddress _address, int _port, InetAddress _localAdress, int _localPort) throws IOException {
        return factory_.createSocket(_address, _port, _localAdress, _localPort);
    }

}
