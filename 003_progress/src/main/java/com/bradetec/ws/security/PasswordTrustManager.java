package com.bradetec.ws.security;

public class PasswordTrustManager
{
}
