package com.bradetec.security.ssl;

public class X509KeyManagerClientImpl
{
}
