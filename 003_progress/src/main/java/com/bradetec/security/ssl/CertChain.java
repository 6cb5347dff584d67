package com.bradetec.security.ssl;

public class CertChain
{
}
