/*
 * Gates the Axis AddressingHandler by client or server side and by pivot, skipping it when
 * AddressingFromJMSHandler has marked WS-Addressing as suppressed or the message has no SOAP
 * envelope. On a server request it runs the superclass, then stores whether the reply address is
 * anonymous. On a server response that flag decides whether the WSDL output action is set before
 * the superclass builds the response, and the final action is recorded afterwards. Faults marked
 * as already processed have their prepared response routed, and a non-anonymous target, like any
 * forwarded message, is sent asynchronously through an RM sequence queue when one is known.
 */
package com.bradetec.ws.axis.handlers;

import com.bradetec.net.http.HttpLock;
import com.bradetec.ws.addressing.AddressingUtils;
import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.rm.common.RMManager;
import com.bradetec.ws.rm.common.RMSequenceSupport;
import com.bradetec.ws.rm.common.SequenceCapsule;
import com.bradetec.ws.rm.protocol.ReliableHeaders;
import com.bradetec.ws.rm.receiver.fsm.RequestAsynchronousSendEvent;
import com.bradetec.wsdl.WSDLContext;

import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.message.addressing.Action;
import org.apache.axis.message.addressing.AddressingHeaders;
import org.apache.axis.message.addressing.AttributedURI;
import org.apache.axis.message.addressing.EndpointReference;
import org.apache.axis.message.addressing.EndpointReferenceType;
import org.apache.axis.message.addressing.To;
import org.apache.axis.message.addressing.handler.AddressingHandler;
import org.apache.axis.types.URI;

import progress.message.util.StringUtil;

/**
 * Wraps the AddressingHandler so that addressing is skipped when WS-Addressing
 * is suppressed or the message has no SOAP envelope.
 * <p/>
 * On the server side it records whether the reply goes to an anonymous address,
 * sets the WSDL output action on synchronous responses and sends
 * non-anonymous responses asynchronously.
 */
public class AddressingHandlerWrapper extends AddressingHandler
{
    /**
     * @see org.apache.axis.handlers.BasicHandler#init()
     */
    public void init()
    {
        // Set ahead of super.init() so the option is already present when the superclass
        // initialisation runs.
        setOption("allowNonSpecificActions", "true");
        super.init();
    }

    /**
     * Every exception, including those from the superclass, is converted through
     * AxisFault.makeFault so the handler chain receives a fault.
     */
    public void invoke(MessageContext mc)
            throws AxisFault
    {

        try
        {
            if (suppressWSA(mc))
            {
                return;
            }

            Message m = (Message)mc.getMessage();
            // Messages without a SOAP envelope pass through unchanged in both directions.
            if (m == null || !HandlerUtils.hasSOAPEnvelope(m))
            {
                return;
            }

            if (mc.isClient())
            {

                if (!mc.getPastPivot())
                {
                    DebugObjects.getHandlerDebug().debug("AddressingHandlerWrapper:onClientRequest:" + mc.hashCode());
                    super.invoke(mc);
                }
                else
                {
                    // replies to a TerminateSequence that came back as HTTP 200/202 are not processed
                    DebugObjects.getHandlerDebug().debug("AddressingHandlerWrapper:onClientResponse:" + mc.hashCode());

                    mc.getResponseMessage();

                    Message request = mc.getRequestMessage();
                    // The original request is reparsed to see whether it was a TerminateSequence.
                    // A reply with HTTP status 200 or 202 is skipped, while a status such as 500
                    // still goes through super.invoke.
                    ReliableHeaders rh = new ReliableHeaders();
                    rh.fromSOAPEnvelope(request.getSOAPEnvelope());
                    HttpLock lock = (HttpLock)mc.getProperty("com.bradetec.net.http.HttpLock");
                    if (rh.getTerminateSequence() != null && lock != null && (lock.getErrorType() == HttpURLConnection.HTTP_OK || lock.getErrorType() == HttpURLConnection.HTTP_ACCEPTED))
                    {
                        DebugObjects.getHandlerDebug().debug("AddressingHandlerWrapper:onServerResponse:Ignoring Non SOAP TerminateSequenceReply" + mc.hashCode());
                    }
                    else
                    {
                        super.invoke(mc);
                    }
                }
            }
            else
            {
                if (!mc.getPastPivot())
                {
                    DebugObjects.getHandlerDebug().debug("AddressingHandlerWrapper:onServerRequest:" + mc.hashCode());

                    // The superclass stores the parsed request headers under REQUEST.HEADERS,
                    // which is read just below.
                    super.invoke(mc);

                    // the reply is anonymous unless the ReplyTo (or the From, when there
                    // is no ReplyTo) carries a non-anonymous address
                    boolean anonReplyTo = true;
                    AddressingHeaders headers = (AddressingHeaders)mc.getProperty("org.apache.axis.message.addressing.REQUEST.HEADERS");
                    if (headers != null)
                    {
                        if (headers.getReplyTo() == null)
                        {
                            if (headers.getFrom() == null)
                            {
                                // there is no reply to and no from at all.
                                anonReplyTo = true;
                            }
                            else
                            {
                                anonReplyTo = AddressingUtils.isAnonymousURI(headers.getFrom().getAddress().toString());
                            }
                        }
                        else
                        {
                        	EndpointReference replyToEndPointRef = headers.getReplyTo();
                        	if (replyToEndPointRef != null)
                        	{
	                            AttributedURI attrURI = replyToEndPointRef.getAddress();
	                            if (attrURI != null)
	                            {
	                            	String address = attrURI.toString();
	                            	if (address != null)
	                            	{
		                                anonReplyTo = AddressingUtils.isAnonymousURI(address);
	                            	}
	                            }
                        	}
                        }
                    }

                    // Read back in the server-response branch to decide whether the WSDL output
                    // action is applied.
                    mc.setProperty("COM_SONIC_WS_ANONYMOUS_REPLYTO", new Boolean(anonReplyTo));

                }
                else
                {
                    DebugObjects.getHandlerDebug().debug("AddressingHandlerWrapper:onServerResponse:" + mc.hashCode());

                    // The output action is set before super.invoke so the superclass builds the
                    // response with it. Replies to non-anonymous addresses keep whatever action
                    // the superclass chooses.
                    if (mc.isPropertyTrue("COM_SONIC_WS_ANONYMOUS_REPLYTO"))
                    {
                        Action outputAction = getOutputAction(mc);
                        if (outputAction != null)
                        {
                            AddressingHeaders respHeaders = org.apache.axis.message.addressing.util.AddressingUtils.getResponseHeaders(mc);
                            respHeaders.setAction(outputAction);
                        }
                    }

                    super.invoke(mc);

                    // Read after super.invoke so the recorded action reflects the response headers
                    // as finally built.
                    Action resAction = null;
                    AddressingHeaders resHeaders = org.apache.axis.message.addressing.util.AddressingUtils.getResponseHeaders(mc);
                    if (resHeaders != null)
                    {
                        resAction = resHeaders.getAction();
                    }
                    if (resAction != null)
                    {
                        mc.setProperty("addressing.responseAction", resAction.toString());
                    }
                }
            }
        }
        catch (Exception e)
        {
            // the handler chain will eventually catch this.
            throw AxisFault.makeFault(e);
        }
    }

    // options for parsing the addressing headers of a prepared response
    private static final String WSA_UNSPECIFIED_ACTOR_URI = null;
    private static final boolean WSA_DONT_PROCESS = false;
    private static final boolean WSA_DONT_REMOVE = false;
    private static final boolean WSA_MUST_UNDERSTAND = true;
    private static final List WSA_EMPTY_REFERENCE_PROPERTIES = null;

    /**
     * Parses the response headers without removing them. A To that is neither anonymous nor none
     * causes an asynchronous send and clears the response. The action is recorded only when a To
     * header exists.
     */
    private void routePreparedWSAResponse(MessageContext mc)
            throws Exception
    {
        AddressingHeaders rh = new AddressingHeaders(mc.getResponseMessage().getSOAPEnvelope(),
                                                     WSA_UNSPECIFIED_ACTOR_URI,
                                                     WSA_DONT_PROCESS,
                                                     WSA_DONT_REMOVE, // leave the header
                                                     WSA_MUST_UNDERSTAND,
                                                     WSA_EMPTY_REFERENCE_PROPERTIES);
        To to = rh.getTo();
        if (to != null)
        {
            String uri = to.toString();
            if (uri != null && !AddressingUtils.isAnonymousURI(uri) && !AddressingUtils.isNoneURI(uri))
            {
                respondAsync(mc);
                // keep Axis from also sending the response synchronously
                mc.setResponseMessage(null);
            }
            Action resAction = rh.getAction();
            if (resAction != null)
            {
                mc.setProperty("addressing.responseAction", resAction.toString());
            }
        }
    }

    /**
     * Wraps the context in a send event and queues it on the sequence for this exchange. The
     * envelope is taken from the current message before the response is cleared, because clearing
     * it first would lose the content being sent.
     */
    private void respondAsync(MessageContext mc)
            throws Exception
    {

        // need to handle this message as a sender event.
        RequestAsynchronousSendEvent evt = new RequestAsynchronousSendEvent();
        evt.setContext(mc);
        evt.setEnvelope(mc.getCurrentMessage().getSOAPEnvelope());

        // try to queue it against the send sequence, else the receive sequence.
        SequenceCapsule capsule = (SequenceCapsule)mc.getProperty("com.bradetec.ws.rm.common.SequenceCapsule");
        RMSequenceSupport support = null;
        if (capsule != null)
        {
            support = RMManager.getRMManager().getRMSendSequenceSupport(capsule.getId());
        }
        else
        {
            capsule = (SequenceCapsule)mc.getProperty("com.bradetec.ws.rm.common.RxSequenceCapsule");
            if (capsule != null)
            {
                support = RMManager.getRMManager().getRMReceiveSequenceSupport(capsule.getId());
            }
        }

        // The response is cleared in every case, so Axis does not also return it on the
        // synchronous channel.
        mc.setResponseMessage(null);
        if (support != null)
        {
            support.enqueue(evt, 12);
        }
        else
        {
            // no sequence: send directly
            evt.execute();
        }
    }

    /**
     * Reuses the response headers object from the context when there is one, so the new To and
     * reference data also appear in that shared object. The headers are written into the forwarded
     * message's envelope before it is sent.
     */
    protected void forwardMessage(EndpointReferenceType epr, Message msg)
            throws Exception
    {

        AttributedURI address = epr.getAddress();
        AddressingHeaders headers = null;
        MessageContext mc = msg.getMessageContext();
        if (mc != null)
        {
            headers = (AddressingHeaders)mc.getProperty("org.apache.axis.message.addressing.RESPONSE.HEADERS");
        }

        if (headers == null)
        {
            headers = new AddressingHeaders();
        }

        headers.setTo(address);
        headers.setReferenceProperties(epr.getProperties());
        headers.setReferenceParameters(epr.getParameters());

        headers.toEnvelope(msg.getSOAPEnvelope());

        // send the forwarded message asynchronously
        respondAsync(mc);
    }

    /**
     * On a server response fault that was already processed, the prepared
     * response is routed instead of handing the fault to the superclass.
     *
     * @param mc
     */
    public void onFault(MessageContext mc)
    {
        // When suppression is set, no fault processing takes place at all, which matches invoke.
        if (suppressWSA(mc))
        {
            return;
        }

        if (mc.isClient())
        {
            if (!mc.getPastPivot())
            {
                DebugObjects.getHandlerDebug().debug("AddressingHandlerWrapper:onClientRequestFault:" + mc.hashCode());
                super.onFault(mc);
            }
            else
            {
                DebugObjects.getHandlerDebug().debug("AddressingHandlerWrapper:onClientResponseFault:" + mc.hashCode());
                super.onFault(mc);
            }
        }
        else
        {
            if (!mc.getPastPivot())
            {
                DebugObjects.getHandlerDebug().debug("AddressingHandlerWrapper:onServerRequestFault:" + mc.hashCode());
                super.onFault(mc);
            }
            else
            {
                DebugObjects.getHandlerDebug().debug("AddressingHandlerWrapper:onServerResponseFault:" + mc.hashCode());
                // Any non-null value marks the fault as already processed. Errors while routing
                // the prepared response are swallowed, because no caller is left to report them
                // to.
                if (mc.getProperty("COM_SONIC_WS_AXISFAULT_PROCESSED") == null)
                {
                    // normal mode
                    super.onFault(mc);
                }
                else
                {
                    DebugObjects.getHandlerDebug().debug("AddressingHandlerWrapper:onServerResponseFault:DeliberateFaultIgnoring" + mc.hashCode());
                    try
                    {
                        routePreparedWSAResponse(mc);
                    }
                    catch (Exception e)
                    {
                        // just drop it, there is no place to report anymore
                    }
                }
            }
        }
    }

    private boolean suppressWSA(MessageContext mc)
    {
        // The property must be a String, and the comparison ignores case, so "TRUE" also
        // suppresses.
        String p = (String)mc.getProperty("COM_SONIC_WSA_SUPRESS");
        return p != null && p.equalsIgnoreCase("true");
    }

    /**
     * Returns null without a dispatch context. Otherwise it tries an Action attribute on the WSDL
     * output, then a default built from the WSDL names, and returns null if neither yields a valid
     * URI.
     */
    private Action getOutputAction(MessageContext mc)
    {
        // try to get it out of the WSDL Document

        WSDLContext.DispatchContext dispctx = (WSDLContext.DispatchContext)mc.getProperty("com.bradetec.wsdl.WSDLContext$DispatchContext");
        if (dispctx == null)
        {
            return null;
        }

        String wsdlOutAction = null;

        try
        {
            // Each attribute with local name Action overwrites the previous one, so when several
            // are present the last one iterated is kept.
            Set attribs = dispctx.getOperation().getOutput().getExtensionAttributes().entrySet();
            Iterator iter = attribs.iterator();
            while (iter.hasNext())
            {
                Map.Entry attrib = (Map.Entry)iter.next();
                QName name = (QName)attrib.getKey();
                if ("Action".equals(name.getLocalPart()))
                {
                    if (AddressingUtils.isAddressingWSDLNS(name.getNamespaceURI()))
                    {
                    }
                    // any attribute named Action is taken, whatever its namespace
                    wsdlOutAction = (String)attrib.getValue();
                }
            }
        }
        catch (Exception e)
        {
            if (DebugObjects.getHandlerDebug().getDebug())
            {
                DebugObjects.getHandlerDebug().debug("AddressingHandlerWrapper: exception caught while looking up output action: " + e);
                e.printStackTrace();
            }
        }

        // no Action attribute: build a default from target namespace, port type and output name
        if (wsdlOutAction == null)
        {
            try
            {
                WSDLContext wsdlctx = (WSDLContext)mc.getProperty("com.bradetec.wsdl.WSDLContext");
                String targetNameSpace = wsdlctx.getDefinition().getTargetNamespace();
                String portTypeName = dispctx.getPort().getBinding().getPortType().getQName().getLocalPart();
                String outputName = dispctx.getOperation().getOutput().getName();

                // URN namespaces use ':' as the delimiter and all others use '/'. For example,
                // namespace "urn:demo", port type "Quote" and output "QuoteOut" give
                // "urn:demo:Quote:QuoteOut".
                char delim = isURN(targetNameSpace) ? ':' : '/';

                // If any of the three parts is null or empty, no default is built and the method
                // returns null.
                if (!StringUtil.isNullOrEmpty(targetNameSpace) &&
                    !StringUtil.isNullOrEmpty(portTypeName) &&
                    !StringUtil.isNullOrEmpty(outputName))
                {
                    StringBuffer actionBuff = new StringBuffer();
                    actionBuff.append(targetNameSpace);
                    // A slash-delimited namespace that already ends in "/" gets no second slash; a
                    // URN namespace always receives its ':'.
                    if (delim == '/' && targetNameSpace.endsWith("/"))
                    {
                        // already ends with the delimiter
                    }
                    else
                    {
                        actionBuff.append(delim);
                    }
                    actionBuff.append(portTypeName).append(delim).append(outputName);
                    wsdlOutAction = actionBuff.toString();
                }
            }
            catch (Exception e)
            {
                if (DebugObjects.getHandlerDebug().getDebug())
                {
                    DebugObjects.getHandlerDebug().debug("AddressingHandlerWrapper: exception caught while building default output action: " + e);
                    e.printStackTrace();
                }
            }
        }
        try
        {
            if (wsdlOutAction == null)
            {
                return null;
            }
            else
            {
                // A string that fails URI parsing is logged when debugging is on, and then null is
                // returned.
                return new Action(new URI(wsdlOutAction));
            }
        }
        catch (Exception e)
        {
            if (DebugObjects.getHandlerDebug().getDebug())
            {
                DebugObjects.getHandlerDebug().debug("AddressingHandlerWrapper: invalid action uri: " + e);
                e.printStackTrace();
            }
            return null;
        }
    }

    private boolean isURN(String uri)
    {
        // Needs more than four characters, so "urn:" on its own gives false; the prefix check
        // ignores case.
        return (uri != null && uri.length() > 4) ? uri.substring(0, 4).equalsIgnoreCase("urn:") : false;
    }

}
