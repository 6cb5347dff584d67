package com.bradetec.ws.security.policy;

public class MessageParts
{
}
