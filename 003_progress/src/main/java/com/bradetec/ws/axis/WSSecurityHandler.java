package com.bradetec.ws.axis;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;

/**
 * Security processing hook with one method for each direction on client and server. Each method
 * works on the given message context and reports failure by throwing AxisFault.
 */
public interface WSSecurityHandler
{
    /**
     * 
     * Process the messagecontext on the server, for apply security and validation of
     * the incoming request
     * 
     */
    public void handleServerRequest(MessageContext mc) throws AxisFault;
    
    /**
     * 
     * Process the messagecontext on the server, for apply security and validation of
     * the outgoing response
     * 
     */
    public void handleServerResponse(MessageContext mc) throws AxisFault;
    
    /**
     * 
     * Process the messagecontext on the client, for apply security and validation of
     * the outgoing request
     * 
     */
    public void handleClientRequest(MessageContext mc) throws AxisFault;
    
    /**
     * 
     * Process the messagecontext on the client, for apply security and validation of
     * the incoming response
     * 
     */
    public void handleClientResponse(MessageContext mc) throws AxisFault;
    
}
