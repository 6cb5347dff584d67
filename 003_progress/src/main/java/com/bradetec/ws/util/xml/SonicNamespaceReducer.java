package com.bradetec.ws.util.xml;

public class SonicNamespaceReducer
{
}
