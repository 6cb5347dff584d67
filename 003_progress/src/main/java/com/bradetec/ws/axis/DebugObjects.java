/*
 * Creates one DebugObject for each area of web-services processing, each under a fixed name, once
 * when the class loads. Static getters hand out those same instances, so every caller that asks
 * for an area shares one object.
 */
package com.bradetec.ws.axis;

import progress.message.zclient.DebugObject;

public class DebugObjects
{
    /**
     * These fields are not final, but nothing in this class reassigns them, so each getter keeps
     * returning the instance created at class load.
     */
    private static DebugObject s_handlerDebug = new DebugObject("WebServicesHandlers");
    private static DebugObject s_senderFSMDebug = new DebugObject("WebServicesSenderFSM");
    private static DebugObject s_receiverFSMDebug = new DebugObject("WebServicesReceiverFSM");
    private static DebugObject s_protocolDebug = new DebugObject("WebServicesProtocol");
    private static DebugObject s_deliveryDebug = new DebugObject("WebServicesDelivery");
    private static DebugObject s_policyDebug = new DebugObject("WebServicesPolicy");
    private static DebugObject s_secureConversationDebug = new DebugObject("WebServicesSecureConversation");

    public static DebugObject getPolicyDebug()
    {
        return s_policyDebug;
    }

    public static DebugObject getSenderFSMDebug()
    {
        return s_senderFSMDebug;
    }

    public static DebugObject getReceiverFSMDebug()
    {
        return s_receiverFSMDebug;
    }

    public static DebugObject getHandlerDebug()
    {
        return s_handlerDebug;
    }

    public static DebugObject getProtocolDebug()
    {
        return s_protocolDebug;
    }

    public static DebugObject getDeliveryDebug()
    {
        return s_deliveryDebug;
    }

    public static DebugObject getSecureConversationDebug()
    {
        return s_secureConversationDebug;
    }
}
