package com.bradetec.net.http;

public class HttpServiceException extends Exception
{
}
