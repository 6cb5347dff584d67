package com.bradetec.security.ssl;

public class CipherSuiteUtil
{
}
