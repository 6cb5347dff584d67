package com.bradetec.net.http;

public class MessageHandlingException extends Exception
{
}
