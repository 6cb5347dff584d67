package com.bradetec.net.http.ws;

import com.bradetec.net.http.HttpOutResponse;
import com.bradetec.net.http.HttpOutboundHandler;
import com.bradetec.net.http.HttpServiceException;
import com.bradetec.net.http.soap.SoapHttpOutResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLConnection;
import java.util.Hashtable;

import org.apache.axis.Message;

/**
 * The response to an outbound web-service request. When the handler chain has produced an Axis
 * response message (the service's reply after security and WS-RM processing, or a fault made
 * locally), the JMS reply is built from that message; otherwise from the HTTP connection, as for
 * plain SOAP.
 */
public class WSHttpOutResponse extends SoapHttpOutResponse
{
    private Message m_axisResponse = null;

    public void setAxisResponse(Message response)
    {
        m_axisResponse = response;
    }

    public Message getAxisResponse()
    {
        return m_axisResponse;
    }

    public void buildResponse(HttpOutResponse response, URLConnection connection, HttpOutboundHandler handler)
        throws HttpServiceException
    {
        // The Axis response is read from the response passed in, not from this object. Any other
        // response type, or no Axis response, falls back to plain SOAP handling.
        Message axis = (response instanceof WSHttpOutResponse) ? ((WSHttpOutResponse)response).getAxisResponse() : null;
        if (axis == null)
        {
            super.buildResponse(response, connection, handler);
            return;
        }
        try
        {
            // The whole message is written to memory so that Content-Length is known before the
            // content is handled.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            axis.writeTo(out);
            byte[] content = out.toByteArray();
            // The content type is taken from the envelope's own SOAP version.
            response.setProperty("Content-Type", axis.getContentType(axis.getSOAPEnvelope().getSOAPConstants()));
            response.setProperty("Content-Length", Integer.toString(content.length));
            response.createMessage(handler.getContentMappings());
            response.handleContent(new ByteArrayInputStream(content), content.length);
        }
        catch (Exception e)
        {
            throw new HttpServiceException(e);
        }
    }

    /** keeps the headers of the request that could not be sent, for the reply */
    public void saveUndeliveredHeaders(Hashtable headers)
    {
        super.saveUndeliveredHeaders(headers);
    }
}
