package com.bradetec.security.ssl;

public class CertUtil
{
}
