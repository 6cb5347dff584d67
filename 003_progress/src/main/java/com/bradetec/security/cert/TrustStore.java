package com.bradetec.security.cert;

public interface TrustStore
{
}
