package com.bradetec.security.ssl;

import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import progress.message.net.ssl.ISSLControl;

/**
 * Extends ISSLControl with a way to build an SSLContext from prepared managers.
 */
public interface JSSEControl extends ISSLControl
{
    //creates the SSL context from the given key and trust managers
    public SSLContext initialize(KeyManager[] keyManagerBase, TrustManager[] trustManagerBase,
                                 SecureRandom secureRandom);    
    
}
