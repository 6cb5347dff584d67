package com.bradetec.ws.security;

public class TokenReferenceException extends Exception
{
}
