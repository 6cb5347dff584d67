package com.bradetec.security.ssl;

/**
 * Configuration of an SSL implementation (key and trust material, provider).
 */
public interface SSLConfig
{
}
