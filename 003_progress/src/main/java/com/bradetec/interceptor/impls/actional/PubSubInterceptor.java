package com.bradetec.interceptor.impls.actional;

import com.actional.lg.interceptor.sdk.ClientInteraction;
import com.actional.lg.interceptor.sdk.ServerInteraction;
import com.bradetec.interceptor.pointcuts.JMSPointCut;

import progress.message.msg.IMgram;

/**
 * This JMSPointCut handles PubSub messaging.
 *
 * The queue methods in this class must never be invoked because the LGJMSServerInterceptor should
 * delegate the calls to the appropriate interceptor. Each of them
 * throws an AssertionError to signify this error condition.
 */
public class PubSubInterceptor extends JMSPointCut
{
    /**
     * Stateless; one instance serves every topic callback routed by LGJMSServerInterceptor.
     */
    public PubSubInterceptor()
    {
    }

    /**
     * Should never be invoked on this type of interceptor.  If it appears, the LGJMSServerInterceptor
     * did not properly delegate the call.  An AssertionError is thrown when this method is called.
     * @param context IJMSMessageContext
     */
    public void onQueueMessageSent(JMSPointCut.IJMSMessageContext context)
    {
        throw new AssertionError("Error invoking onQueueMessageSent() on the pub/sub interceptor.");
    }

    /**
     * Should never be invoked on this type of interceptor.  If it appears, the LGJMSServerInterceptor
     * did not properly delegate the call.  An AssertionError is thrown when this method is called.
     * @param context IJMSMessageContext
     */
    public void onQueueMessageReceived(JMSPointCut.IJMSMessageContext context)
    {
        throw new AssertionError("Error invoking onQueueMessageReceived() on the pub/sub interceptor.");
    }

    /**
     * Handles a topic message received by the broker.
     * @param context IJMSMessageContext
     */
    public void onTopicMessageReceived(JMSPointCut.IJMSMessageContext context)
    {
        //Unwrap the message extract the appropriate header upon which a
        //ServerInteraction is based.
        IMgram msg = (IMgram)context.getMessage();

        //Resume the ServerInteraction flowing with this message if there is one.
        ServerInteraction si = InteractionHelper.resumeServerInteractionOnDelivery(msg);
        // Unlike the queue path, a received topic message first tries to resume an existing
        // interaction and only then starts a new one.
        if (si == null)
        {
            //Because we failed to successfully resume a ServerInteraction based upon
            //any existing interaction, we start a new interaction.
            si = InteractionHelper.beginServerInteractionOnReceived(msg);
        }

        // Both attempts failed; the message is left untouched.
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
        // The capture mode comes from the message context, not from Config.
        InteractionHelper.setPayload(si, msg, payloadType);

        //Add any necessary message headers for correlation.
        InteractionHelper.addParentInteractionToMessage(si, msg);

        //Trace the interaction before ending it.
        InteractionHelper.traceInteraction("onTopicMessageReceived", si);

        //End the ServerInteraction.
        si.end();
    }

    /**
     * Handles a topic message sent by the broker.
     * @param context IJMSMessageContext
     */
    public void onTopicMessageSent(JMSPointCut.IJMSMessageContext context)
    {
        //Unwrap the message extract the appropriate header upon which a
        //ServerInteraction is based.
        IMgram msg = (IMgram)context.getMessage();

        //A message being pushed out is only handled as part of an
        //existing ServerInteraction.
        ServerInteraction si = InteractionHelper.resumeServerInteractionOnDelivery(msg);
        // Outbound topic messages with no interaction to resume are not tracked.
        if (si == null)
        {
            //We failed to obtain a valid ServerInteraction, so we bail here.
            return;
        }

        //Trace the interaction before ending it.
        InteractionHelper.traceInteraction("onTopicMessageSent", si);

        //Generate a new ClientInteraction for this message passing along 
        //any information about the consuming client.
        ClientInteraction ci = ClientInteraction.begin();
        // Each subscriber delivery gets its own client interaction under the resumed server
        // interaction.
        InteractionHelper
            .populateInteraction(ci,
                                 (String)context.getProperty("PEER_ADDRESS_ATTR"),
                                 (String)context.getProperty("PEER_TYPE_ATTR"),
                                 (String)context.getProperty("SERVICE_URL_ATTR"),
                                 (String)context.getProperty("NGSO_GROUP_ATTR"),
                                 (String)context.getProperty("NGSO_SERVICE_ATTR"),
                                 (String)context.getProperty("NGSO_OPERATION_ATTR"));

        //Trace the interaction before ending it.
        InteractionHelper.traceInteraction("onTopicMessageSent", ci);

        //Add any necessary message headers for correlation.
        InteractionHelper.writeLGHeaderToMessage(ci, msg);

        //Look up the property that tells us what we're supposed to include as
        //part of our payload and generate that payload onto the ClientInteraction.
        String payloadType =
            (String)context.getProperty("PAYLOAD_CAPTURE_ATTR");
        // Runs after the header write, so captured header content may include the LG header.
        InteractionHelper.setPayload(ci, msg, payloadType);

        //Indicate that the requestAnalyze phase of the interaction is complete.
        ci.requestAnalyzed();

        //End the ClientInteraction and the ServerInteraction.
        ci.end();
        // Ended last; it encloses the client interaction ended just above.
        si.end();
    }
}
