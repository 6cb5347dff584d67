package com.bradetec.ws.rm.protocol;

public class Identifier
{
}
