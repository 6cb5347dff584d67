package com.bradetec.ws.axis.handlers;

import com.bradetec.ws.axis.DebugObjects;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;

/**
 * A base class for "Universal" handlers. These are 
 * the handlers that are part of both client and server
 * chains, for requests and responses. This class implements
 * the actual work of finding out which phase we are executing in.
 */

public abstract class UniversalHandler extends BasicHandler
{
    
    /**
     * Invoke at the start of our chain. We find out which phase we are 
     * executing in, and dispatch accordingly.
     */
    public void invoke(MessageContext msgContext) throws AxisFault
    {
        MessageContext mc = msgContext;

        // isClient and getPastPivot together select one of four phases; past the pivot means the
        // message is a response.
        if (mc.isClient()) {
            if (!mc.getPastPivot()) {
                handleClientRequest(mc);
            } else {
                handleClientResponse(mc);
            }
        }
        else {
            if (!msgContext.getPastPivot()) {
                handleServerRequest(mc);
            } else {
                handleServerResponse(mc);
            }
        }
    }

    /**
     * If a fault is thrown, we find out where we are
     * and dispatch to one of 4 other methods...
     */
    public void onFault(MessageContext msgContext)
    {
        MessageContext mc = msgContext;

        // Fault dispatch uses the same four-way split as invoke, so each phase has its own fault
        // callback.
        if (mc.isClient()) {
            if (!mc.getPastPivot()) {
                onClientRequestFault(mc);
            } else {
                onClientResponseFault(mc);
            }
        }
        else {
            if (!msgContext.getPastPivot()) {
                onServerRequestFault(mc);
            } else {
                onServerResponseFault(mc);
            }
        }
    }

    /**
     * Client-side processing of an outgoing request message
     */
    public abstract void handleClientRequest(MessageContext mc) throws AxisFault;

    /**
     * Client-side processing of an incoming response message
     */
    public abstract void handleClientResponse(MessageContext mc) throws AxisFault;

    /**
     * Server-side processing of an incoming request message
     */
    public abstract void handleServerRequest(MessageContext mc) throws AxisFault;

    /**
     * Server-side processing of an outgoing response message
     */
    public abstract void handleServerResponse(MessageContext mc) throws AxisFault;

    /**
     * A fault occurred on the client-side while processing the
     * outgoing request.
     */
    public void onClientRequestFault(MessageContext msgContext)
    {
    }

    /**
     * A fault occurred on the client-side while processing the
     * incoming response.
     */
    public void onClientResponseFault(MessageContext msgContext)
    {
    }

    /**
     * A fault occurred on the server-side while processing the
     * incoming request.
     */
    public void onServerRequestFault(MessageContext msgContext)
    {
    }

    /**
     * A fault occurred on the server side while processing the
     * outgoing response.
     */
    public void onServerResponseFault(MessageContext msgContext)
    {
    }
    
    /**
     * The transport URL is appended only when that property is set.
     */
    public void debug(String s, MessageContext mc) {
    	debug(s + ":" + mc.hashCode() + 
    			(mc.getProperty(MessageContext.TRANS_URL) != null ? 
    					":" + mc.getProperty(MessageContext.TRANS_URL) : ""));
    }
    
    public void debug(String s) {
    	DebugObjects.getHandlerDebug().debug(s);
    }    
}
