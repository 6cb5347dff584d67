package com.bradetec.net.http.ws;

import com.bradetec.net.http.soap.SoapHttpInResponse;

import javax.servlet.http.HttpServletResponse;

/**
 * The response to a web-service request: a SOAP response or fault, or the service's WSDL.
 */
public class WSHttpInResponse extends SoapHttpInResponse
{
    /**
     * Only passes the servlet response to SoapHttpInResponse.
     */
    public WSHttpInResponse(HttpServletResponse res)
    {
        super(res);
    }
}
