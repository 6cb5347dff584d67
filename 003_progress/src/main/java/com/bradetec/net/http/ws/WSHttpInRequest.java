package com.bradetec.net.http.ws;

import com.bradetec.net.http.soap.SoapHttpInRequest;

import javax.servlet.http.HttpServletRequest;

public class WSHttpInRequest extends SoapHttpInRequest
{
    public WSHttpInRequest(HttpServletRequest req)
    {
        super(req);
    }
}
