package com.bradetec.ws.rm.common;

public class OfferContext
{
}
