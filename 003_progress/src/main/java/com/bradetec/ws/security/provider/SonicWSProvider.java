package com.bradetec.ws.security.provider;

public class SonicWSProvider
{
}
