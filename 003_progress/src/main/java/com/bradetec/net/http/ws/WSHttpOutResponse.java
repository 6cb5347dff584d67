package com.bradetec.net.http.ws;

import com.bradetec.net.http.soap.SoapHttpOutResponse;

public class WSHttpOutResponse extends SoapHttpOutResponse
{
}
