package com.bradetec.security.pcs;

public class AbstractCipherSuite
{
}
