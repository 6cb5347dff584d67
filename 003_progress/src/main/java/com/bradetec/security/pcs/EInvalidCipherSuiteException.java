package com.bradetec.security.pcs;

public class EInvalidCipherSuiteException extends Exception
{
}
