package com.bradetec.ws.rm.protocol;

public interface IElement
{
}
