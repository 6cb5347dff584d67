package com.bradetec.net.http.jms;

import com.bradetec.net.http.HttpOutResponse;
import com.bradetec.net.http.HttpOutboundHandler;
import com.bradetec.net.http.HttpServiceException;
import com.bradetec.net.http.PropertyBadValueException;
import com.bradetec.net.http.PropertyMissingException;

import java.net.URLConnection;

/**
 * Response to an outbound JMS request; the reply body is never turned into a message.
 */
public class JmsHttpOutResponse extends HttpOutResponse
{

    /***************************************************************
        Returns confirm code,
        @param required Flag whether value is required or optional header.
    ***************************************************************/
    public Boolean getConfirm(boolean required)
        throws PropertyMissingException, PropertyBadValueException
    {
        return getPropertyBoolean("X-JMS-Confirm", required);
    }


    /***************************************************************
        Returns reference id.
        @param required Flag whether value is required or optional header.
    ***************************************************************/
    public long getReferenceID(boolean required)
        throws PropertyMissingException, PropertyBadValueException
    {
        // Reads the header that handleReferenceID sets on confirm requests.
        return getPropertyLong("X-JMS-SonicMQ_ReferenceUniqueID", required);
    }
    
    
    /**
     * @see com.bradetec.net.http.HttpOutResponse#buildResponse(HttpOutResponse, URLConnection, HttpOutboundHandler)
     */
    @Override
    public void buildResponse(
        HttpOutResponse            response,
        URLConnection       conn,
        HttpOutboundHandler  httphandler)
        throws HttpServiceException {
        // the response is ignored
        return;
    }

}
