package com.bradetec.net.http.ws;

import com.bradetec.net.http.ConfigurationException;
import com.bradetec.net.http.HttpConfigInfo;
import com.bradetec.net.http.HttpServiceException;
import com.bradetec.net.http.soap.SoapHttpOutboundHandler;

import progress.message.broker.RoutingConnectionInfo;

public class WSHttpOutboundHandler extends SoapHttpOutboundHandler
{
    public WSHttpOutboundHandler(RoutingConnectionInfo connectInfo, HttpConfigInfo config)
        throws ConfigurationException, HttpServiceException
    {
        super(connectInfo, config, true);
    }
}
