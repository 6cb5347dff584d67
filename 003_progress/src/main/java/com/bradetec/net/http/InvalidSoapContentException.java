package com.bradetec.net.http;

public class InvalidSoapContentException extends Exception
{
}
