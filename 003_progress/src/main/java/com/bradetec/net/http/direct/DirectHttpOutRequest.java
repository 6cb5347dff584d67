package com.bradetec.net.http.direct;

import com.bradetec.net.http.HttpOutRequest;
import com.bradetec.net.http.HttpOutboundHandler;
import com.bradetec.net.http.HttpRoutingInfo;
import com.bradetec.net.http.MessageHandlingException;

import progress.message.msg.IMgram;

/**
 * An outbound request of the direct HTTP protocol: the message's properties as
 * headers and its content as body, authenticated as the route's user.
 */
public class DirectHttpOutRequest extends HttpOutRequest
{
    public DirectHttpOutRequest()
    {
        super();
    }

    public void buildRequest(IMgram mgram, HttpOutboundHandler handler) throws MessageHandlingException
    {
        copyProperties(mgram);
        // GET only when isGetRequest says so; otherwise m_method stays as the base class set it.
        if (isGetRequest(mgram))
        {
            m_method = "GET";
        }
        HttpRoutingInfo routing = handler.getHttpRoutingInfo();
        // Credentials are sent only when there is routing info and a user name; the password is
        // passed as stored.
        if (routing != null && routing.getUsername() != null)
        {
            try
            {
                setAuthorization(routing.getUsername(), routing.getPassword());
            }
            catch (java.io.UnsupportedEncodingException e)
            {
                // the request goes without authentication, as a JMS request does
            }
        }
        // The content comes last, after the method, headers and authorization are set.
        handleContent(mgram);
    }
}
