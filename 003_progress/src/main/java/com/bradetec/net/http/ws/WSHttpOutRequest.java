package com.bradetec.net.http.ws;

public class WSHttpOutRequest
{
}
