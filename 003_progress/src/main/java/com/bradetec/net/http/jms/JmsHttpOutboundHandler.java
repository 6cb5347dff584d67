/*
 * Outbound handler for the JMS-over-HTTP route. The superclass does the sending, while this
 * subclass supplies a new JmsHttpOutRequest and JmsHttpOutResponse for each message and leaves the
 * remote server's answer unprocessed.
 */
package com.bradetec.net.http.jms;

import com.bradetec.net.http.ConfigurationException;
import com.bradetec.net.http.HttpConfigInfo;
import com.bradetec.net.http.HttpLock;
import com.bradetec.net.http.HttpOutRequest;
import com.bradetec.net.http.HttpOutResponse;
import com.bradetec.net.http.HttpOutboundHandler;
import com.bradetec.net.http.HttpServiceException;

import java.net.URLConnection;

import progress.message.broker.RoutingConnectionInfo;
import progress.message.msg.IMgram;

public class JmsHttpOutboundHandler extends HttpOutboundHandler
{
    /**
     * @param connectInfo Routing connection information.
     * @param parameters HTTP configuration.
     */
    public JmsHttpOutboundHandler(
        RoutingConnectionInfo      connectInfo,
        HttpConfigInfo parameters)
        throws ConfigurationException, HttpServiceException {
        super(connectInfo, parameters);
    }

    /**
     * @see com.bradetec.net.http.HttpOutboundHandler#getHttpOutRequest(IMgram)
     */
    @Override
    public HttpOutRequest getHttpOutRequest(IMgram mgram) {
        // A fresh object on each call, so no request headers carry over from one message to the
        // next.
        return new JmsHttpOutRequest();
    }

    /**
     * @see com.bradetec.net.http.HttpOutboundHandler#getHttpOutResponse(IMgram)
     */
    @Override
    public HttpOutResponse getHttpOutResponse(IMgram mgram) {
        return new JmsHttpOutResponse();
    }

    /**
     * Left empty, so this handler takes no action on the reply to an outbound request.
     */
    @Override
    protected void handleResponse(HttpLock lock, IMgram mgram, URLConnection conn, HttpOutResponse response) {
        // the response is ignored
        return;
    }

}
