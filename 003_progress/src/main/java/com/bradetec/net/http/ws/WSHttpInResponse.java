package com.bradetec.net.http.ws;

import com.bradetec.net.http.soap.SoapHttpInResponse;

import javax.servlet.http.HttpServletResponse;

public class WSHttpInResponse extends SoapHttpInResponse
{
    public WSHttpInResponse(HttpServletResponse res)
    {
        super(res);
    }
}
