package com.bradetec.interceptor.impls.actional;

import com.actional.lg.interceptor.sdk.ClientInteraction;
import com.actional.lg.interceptor.sdk.ServerInteraction;
import com.bradetec.interceptor.pointcuts.JMSPointCut;

import progress.message.msg.IMgram;

/**
 * This JMSPointCut handles P2P messaging.
 * The topic methods in this class must never be invoked because the LGJMSServerInterceptor should
 * delegate the calls to the appropriate interceptor. Each of them
 * throws an AssertionError to signify this error condition.
 */
public class P2PInterceptor extends JMSPointCut
{
    /**
     * Stateless; one instance serves every queue callback routed by LGJMSServerInterceptor.
     */
    public P2PInterceptor()
    {
    }

    /**
     * Should never be invoked on this type of interceptor.  If it appears, the LGJMSServerInterceptor
     * did not properly delegate the call.  An AssertionError is thrown when this method is called.
     * @param context IJMSMessageContext
     */
    public void onTopicMessageSent(JMSPointCut.IJMSMessageContext context)
    {
        throw new AssertionError("Error invoking onTopicMessageSent() on the p2p interceptor.");
    }

    /**
     * Should never be invoked on this type of interceptor.  If it appears, the LGJMSServerInterceptor
     * did not properly delegate the call.  An AssertionError is thrown when this method is called.
     * @param context IJMSMessageContext
     */
    public void onTopicMessageReceived(JMSPointCut.IJMSMessageContext context)
    {
        throw new AssertionError("Error invoking onTopicMessageReceived() on the p2p interceptor.");
    }

    /**
     * Handles a queue message received by the broker.
     * @param context IJMSMessageContext
     */
    public void onQueueMessageReceived(JMSPointCut.IJMSMessageContext context)
    {
        //Unwrap the message extract the appropriate LGHeader upon which a
        //ServerInteraction is based.
        IMgram msg = (IMgram)context.getMessage();
        // Starts a new server interaction from the incoming message; null means none could be
        // built, and the message passes on untouched.
        ServerInteraction si = InteractionHelper.beginServerInteractionOnReceived(msg);

        if (si == null)
        {
            //We failed to obtain a ServerInteraction, so bail now.
            return;
        }

        //Populate the ServerInteraction with the messaging attributes we
        //obtained off of the message context.
        InteractionHelper
            .populateInteraction(si,
                                 (String)context.getProperty("PEER_ADDRESS_ATTR"),
                                 (String)context.getProperty("PEER_TYPE_ATTR"),
                                 (String)context.getProperty("SERVICE_URL_ATTR"),
                                 (String)context.getProperty("NGSO_GROUP_ATTR"),
                                 (String)context.getProperty("NGSO_SERVICE_ATTR"),
                                 null);

        //Look up the property that tells us what we're supposed to include as
        //part of our payload and generate that payload onto the ServerInteraction.
        String payloadType =
            (String)context.getProperty("PAYLOAD_CAPTURE_ATTR");
        // The capture mode comes from the per-message context property, not from
        // Config.LG_INCLUDE_PAYLOAD, so the two may differ.
        InteractionHelper.setPayload(si, msg, payloadType);

        //Trace the interaction before ending it.
        InteractionHelper.traceInteraction("onQueueMessageReceived", si);

        //Add any necessary message headers for correlation.
        InteractionHelper.addParentInteractionToMessage(si, msg);

        //End the ServerInteraction.
        si.end();
    }

    /**
     * Handles a queue message sent by the broker.
     * @param context IJMSMessageContext
     */
    public void onQueueMessageSent(JMSPointCut.IJMSMessageContext context)
    {
        //Unwrap the message extract the appropriate header upon which a
        //ServerInteraction is based.
        IMgram msg = (IMgram)context.getMessage();
        // On delivery only an interaction already carried by the message is resumed; a queue
        // message without one is not tracked outbound.
        ServerInteraction si = InteractionHelper.resumeServerInteractionOnDelivery(msg);

        if (si == null)
        {
            //We failed to obtain a ServerInteraction, so bail now.
            return;
        }

        //Trace the ServerInteraction.
        InteractionHelper.traceInteraction("onQueueMessageSent", si);

        //Generate a new ClientInteraction for this message passing along 
        //any information about the consuming client.
        ClientInteraction ci = ClientInteraction.begin();
        // Unlike the received side, the operation attribute is passed here for the consuming
        // client.
        InteractionHelper
            .populateInteraction(ci,
                                 (String)context.getProperty("PEER_ADDRESS_ATTR"),
                                 (String)context.getProperty("PEER_TYPE_ATTR"),
                                 (String)context.getProperty("SERVICE_URL_ATTR"),
                                 (String)context.getProperty("NGSO_GROUP_ATTR"),
                                 (String)context.getProperty("NGSO_SERVICE_ATTR"),
                                 (String)context.getProperty("NGSO_OPERATION_ATTR"));

        //Trace the interaction before ending it.
        InteractionHelper.traceInteraction("onQueueMessageSent", ci);

        //Add any necessary message headers for correlation.
        InteractionHelper.writeLGHeaderToMessage(ci, msg);

        //Look up the property that tells us what we're supposed to include as
        //part of our payload and generate that payload onto the ClientInteraction.
        String payloadType =
            (String)context.getProperty("PAYLOAD_CAPTURE_ATTR");
        // The LG header is written into the message before the payload is captured, so a header or
        // all-capture mode may include it.
        InteractionHelper.setPayload(ci, msg, payloadType);

        //Indicate that the requestAnalyze phase of the interaction is complete.
        ci.requestAnalyzed();

        //End the ClientInteraction and the ServerInteraction.
        ci.end();
        // The client interaction ends before the server interaction that encloses it.
        si.end();
    }
}
