package com.bradetec.net.http;

public class UnsupportedJMSMessageTypeException extends Exception
{
}
