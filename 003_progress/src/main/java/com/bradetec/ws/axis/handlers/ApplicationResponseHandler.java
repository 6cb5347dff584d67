/*
 * Decides how the result of an outbound HTTP exchange is passed back, using the broker message,
 * HTTP handler, lock, request and response objects read from the message context. A lock status
 * other than 200 or 202 is handed straight to onResponse. On success, an exchange with no
 * send-side sequence capsule is passed to ackOrDmq. A response is then handed on unless a custom
 * RM response action consumed it. Finally, a received RM message is committed in its receive
 * sequence. A set remove flag ends processing before the handoff and the commit.
 */
package com.bradetec.ws.axis.handlers;

import java.net.HttpURLConnection;

import com.bradetec.net.http.HttpLock;
import com.bradetec.net.http.ws.WSHttpOutRequest;
import com.bradetec.net.http.ws.WSHttpOutResponse;
import com.bradetec.net.http.ws.WSHttpOutboundHandler;
import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.rm.common.RMManager;
import com.bradetec.ws.rm.common.RMUtils;
import com.bradetec.ws.rm.common.SequenceCapsule;
import com.bradetec.ws.rm.receiver.fsm.RMReceiveSequence;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;
import org.apache.axis.message.addressing.AddressingHeaders;
import org.apache.axis.message.addressing.util.AddressingUtils;

import progress.message.msg.IMgram;

public class ApplicationResponseHandler extends BasicHandler {

    public ApplicationResponseHandler() {
    }

    public void invoke(MessageContext mc) throws AxisFault {

        DebugObjects.getHandlerDebug().debug("ApplicationResponseHandler:" + mc.hashCode());

        IMgram m = (IMgram) mc.getProperty("progress.message.msg.IMgram");
        WSHttpOutboundHandler handler = (WSHttpOutboundHandler) mc.getProperty("com.bradetec.net.http.HttpOutboundHandler");
        HttpLock lock = (HttpLock) mc.getProperty("com.bradetec.net.http.HttpLock");
        WSHttpOutRequest req = (WSHttpOutRequest) mc.getProperty("com.bradetec.net.http.HttpOutRequest");
        WSHttpOutResponse response = (WSHttpOutResponse) mc.getProperty("com.bradetec.net.http.HttpOutResponse");
        Message resp = mc.getResponseMessage();

        // Only 200 and 202 count as success; for example, a lock error type of 500 takes this
        // branch and nothing below runs, including the RM commit.
        if(lock.getErrorType() != HttpURLConnection.HTTP_OK && lock.getErrorType() != HttpURLConnection.HTTP_ACCEPTED) {
            // Error status: send the response back as is
            response.setAxisResponse(resp);
            response.setResponseCode(lock.getErrorType());
            response.setResponseMessage(lock.getMessage());
            handler.onResponse(lock, m, req, response);
        }
        else {
            SequenceCapsule txcapsule = (SequenceCapsule)mc.getProperty("com.bradetec.ws.rm.common.SequenceCapsule");
            // A send-side sequence capsule marks an RM data send response; its presence changes
            // both the ackOrDmq step and the anonymous reply test below.
            boolean rmDataSendResponse = (txcapsule != null);

            if(!rmDataSendResponse) {
                // This isn't an RM response.  Just do the basic post
                response.setAxisResponse(resp);
                response.setResponseCode(lock.getErrorType());
                response.setResponseMessage(lock.getMessage());
                handler.ackOrDmq(lock, m);
            }
            // For a non-RM exchange ackOrDmq has already run at this point; the early return only
            // skips the response handoff and the receive-side commit.
            Boolean removeMessage = (Boolean)mc.getProperty("COM_SONIC_RM_REMOVE_MESSAGE");
            if((removeMessage != null) && (removeMessage == true)){
                return; // skip leaving the message on the queue or sending anything
            }

            if(!RMUtils.hasConsumedRMResponseAction(mc)) {
                // we haven't got a custom response action
                if(isAnonymousReplyTo(mc) && !rmDataSendResponse || HandlerUtils.hasSOAPEnvelope(mc.getResponseMessage())) {
                    response.setAxisResponse(resp);
                    response.setResponseCode(lock.getErrorType());
                    response.setResponseMessage(lock.getMessage());
                    response.saveUndeliveredHeaders(req.getInvalidHeaders());
                    handler.handleResponse(lock, m, null, response);
                } 
            }

            SequenceCapsule rxcapsule = (SequenceCapsule) mc.getProperty("com.bradetec.ws.rm.common.RxSequenceCapsule");

            if (rxcapsule == null)
                return;

            // The receive sequence is looked up by the capsule id; if none is found, the commit is
            // skipped without error.
            RMReceiveSequence rss = RMManager.getRMManager().getRMReceiveSequenceSupport(rxcapsule.getId());

            if (rss != null) {
                rss.getSequenceState().commitReceivedMessage(rxcapsule);
            }
        }
	}

    public void onFault(MessageContext mc) {
        DebugObjects.getHandlerDebug().debug("ApplicationResponseHandler:onFault:" + mc.hashCode());
    }

    /**
     * Returns true with no request addressing headers, or with neither ReplyTo nor From. Otherwise
     * it tests the ReplyTo address, falling back to From; for example, a non-anonymous ReplyTo
     * gives false even if From is anonymous.
     */
    boolean isAnonymousReplyTo(MessageContext mc) throws AxisFault {
        AddressingHeaders rh = AddressingUtils.getRequestHeaders(mc);
        if (rh == null) return true; // no addressing headers

        if (rh.getReplyTo() != null) { // there is a replyto
            return com.bradetec.ws.addressing.AddressingUtils.isAnonymousURI(rh.getReplyTo().getAddress().toString());
        }

        if (rh.getFrom() == null) return true; // no one to reply to

        return com.bradetec.ws.addressing.AddressingUtils.isAnonymousURI(rh.getFrom().getAddress().toString()); // there is a 'from'
    }


}
