package com.bradetec.security.ssl;

public interface JSSEConfig
{
}
