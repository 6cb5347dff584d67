package com.bradetec.net.http;

public class WSDLLookupException extends Exception
{
}
