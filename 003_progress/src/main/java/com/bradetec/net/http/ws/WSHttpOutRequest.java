package com.bradetec.net.http.ws;

import com.bradetec.net.http.soap.SoapHttpOutRequest;

public class WSHttpOutRequest extends SoapHttpOutRequest
{
}
