package com.bradetec.ws.rm.common;

public interface IRMAckListener
{
}
