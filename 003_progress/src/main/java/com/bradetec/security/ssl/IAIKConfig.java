package com.bradetec.security.ssl;

/**
 * Names the IAIK key store and SSL provider implementation classes as fully qualified strings, so
 * they can be loaded by name instead of being referenced at compile time.
 */
public interface IAIKConfig extends SSLConfig 
{
	// The IAIK key store implementation class.
	static final String KEY_STORE_CLASS_NAME = "progress.message.net.ssl.iaik.iaikKeyStore"; 
	
	// The IAIK SSL provider implementation class.
	static final String PROVIDER_CLASS_NAME = "progress.message.net.ssl.iaik.iaikSSLImpl"; 

}
