package com.bradetec.ws.security.policy;

public class MessagePartWSS4J
{
}
