package com.bradetec.ws.security;

public class X509TrustManager
{
}
