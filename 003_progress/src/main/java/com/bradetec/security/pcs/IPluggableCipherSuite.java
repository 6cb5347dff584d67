package com.bradetec.security.pcs;

public interface IPluggableCipherSuite
{
}
