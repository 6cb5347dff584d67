package com.bradetec.security.pcs;

public class SonicCipherSuite
{
}
