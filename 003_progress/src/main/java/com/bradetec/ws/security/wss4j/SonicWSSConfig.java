package com.bradetec.ws.security.wss4j;

public class SonicWSSConfig
{
}
