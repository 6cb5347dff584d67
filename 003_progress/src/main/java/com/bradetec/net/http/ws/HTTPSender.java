/*
 * Sends the Axis request message held in a message context as an HTTP POST and stores the reply as
 * the context's response message. invoke reads its inputs from context properties (outbound
 * handler, request headers, mgram, URL, lock). It opens a connection through the outbound handler
 * when one is set, or directly from the URL otherwise, then writes headers and body and waits for
 * the response through TimedUrlConnection with a per-call timeout. Responses 503 and 408 and
 * IOExceptions are retried with one shared counter up to the handler's retry limit; other failures
 * become an AxisFault kept on the context. Trace logging and cleanup of a one-time response-thread
 * handle run in a finally block whatever the outcome.
 */
package com.bradetec.net.http.ws;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.net.http.HttpHelper;
import com.bradetec.net.http.HttpLock;
import com.bradetec.net.http.HttpOutboundHandler;
import com.bradetec.net.http.HttpResponseInfo;
import com.bradetec.net.http.TimedUrlConnection;
import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.security.policy.model.SonicAlgorithmSuiteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;

import progress.message.msg.IMgram;
import progress.message.net.https.client.HTTPSURLConnection;
import progress.message.broker.Config;

/** HTTPSender is a Handler which is responsible for actually sending an
 * HTTP request.
 * 
 * The URL is taken from the "transport.url" parameter, along with the
 * SOAP Action.  The message is sent, and the response (if any) is used
 *  to set the response in the outgoing message context.
 *
 */
public class HTTPSender extends BasicHandler {

    /**
     * Inside the send loop there are two exits: a normal return after a response has been set on
     * the context and its code and status text recorded on the HttpLock, or a thrown AxisFault.
     * Both kinds of retry use one count. With retry = 2, a 503, then an IOException, then another
     * 503 ends with that last 503 returned as the response, because count has reached 2.
     */
    public void invoke(MessageContext msgContext) throws AxisFault {

        /* default status if no response is received;
         * a received response replaces it in 'code' and 'responseInfo'
         */
        int code = 610;
        String message = null;
        Message outMsg = null;
        // Holds 610 until a response arrives, so a trace written after a failure with no response
        // reports code 610. After a retried 503, it keeps that 503 if a later attempt then fails.
        HttpResponseInfo responseInfo = new HttpResponseInfo(610);
        HttpOutboundHandler httpOutboundHandler = (HttpOutboundHandler)msgContext.getProperty("com.bradetec.net.http.HttpOutboundHandler");
        // When present, this is the Hashtable stored on the context itself, so the SOAPAction put
        // below changes the context's own request properties.
        Hashtable properties = (Hashtable)msgContext.getProperty("HTTP_OUT_REQUEST_PROPERTIES");
        String soapActionFromAxis = msgContext.getSOAPActionURI();
        
        /*
        * if no request properties are given, create new ones
        * with "Content-Type", "text/xml";
        * use the Axis provided SoapAction if none is set
        */
        if(properties == null) {
            // Only Content-Type is defaulted; a caller-supplied Hashtable is used as it is, even
            // without a Content-Type entry.
            properties = new Hashtable();
            properties.put("Content-Type", "text/xml");  
        }

        if (soapActionFromAxis != null) {
            String soapAction  = (String) properties.get("SOAPAction");
            // The Axis action only fills a missing, empty or bare "" SOAPAction; any other caller
            // value wins. If the key exists but is empty, the quoting step below still sends "".
            if(soapAction == null || soapAction.length() == 0 || soapAction.equals("\"\"")) {
                properties.put("SOAPAction", soapActionFromAxis);                
            }
        }
        
        IMgram mgram = (IMgram)msgContext.getProperty("progress.message.msg.IMgram");
        String url = (String)msgContext.getProperty("transport.url");
        HttpLock httpLock = (HttpLock)msgContext.getProperty("com.bradetec.net.http.HttpLock");

        // Without a routing handler the request goes straight to the URL, with no timeout and no
        // retries.
        int timeOutVal = 0;
        int retry = 0;
        int retryInterval = 0;
        // Each limit is asked for with the mgram, which is null when the context carries none.
        if (httpOutboundHandler != null) {
            timeOutVal = httpOutboundHandler.getHttpRequestTimeout(mgram);
            retry = httpOutboundHandler.getHttpRequestRetry(mgram);
            retryInterval = httpOutboundHandler.getHttpRetryInterval(mgram);
        }

        // do not retry a message that is a part of a RM sequence
        if (containsRMSequencedData(msgContext)) {
            retry = 0;
        }
        
        int count = 0;    // number of retries done so far
        URLConnection connection = null; 
        InputStream is = null;
        
        // either the current thread provides the handle,
        // or we create a one time use version for this call.
        TimedUrlConnection.ITimedUrlConnectionUserHandle callerHandler = null;
        boolean casualUse = false;
        // A thread that implements the handle interface supplies its own handle and is not
        // cancelled here. Any other thread gets a fresh handle whose response thread the finally
        // block cancels.
        if(Thread.currentThread() instanceof TimedUrlConnection.ITimedUrlConnectionUserHandle) {
            callerHandler = (TimedUrlConnection.ITimedUrlConnectionUserHandle)Thread.currentThread();
        } else {
            callerHandler = new TimedUrlConnectionOneTimeUserHandle();
            casualUse = true;
        }
        
        try {
            // outer loop retries after an IOException,
            // inner loop retries on a timeout or unavailable service response
            do  {
                try {
                    while (true) {
                        is = null;
                        connection = null;  

                        // An mgram takes precedence over the URL, which is used only when no mgram
                        // is on the context. A malformed URL throws MalformedURLException, an
                        // IOException, so it is retried like a network error.
                        if (mgram != null) {
                            connection = httpOutboundHandler.openConnection(mgram);
                        } else {
                            if (httpOutboundHandler != null) {
                                connection = httpOutboundHandler.openConnection(url);
                            } else {
                                URL urlFromMC = new URL(url);
                                connection = urlFromMC.openConnection();
                            }
                        }               
                        
                        // Output must be enabled before the request body can be written to
                        // getOutputStream.
                        connection.setDoOutput(true);
                        
                        /**
                         * If it is https then get the cipher suite used for binding 
                         * then update the http connection header before http post action
                         */
                        if (HttpHelper.ENABLE_TRANSPORTBINDING_SUITE_CHECKING && connection instanceof HTTPSURLConnection) {
                            // The binding cipher suite taken from the context is converted to an
                            // RSA suite name before it is set as a header on the HTTPS connection.
                            Object ciphersuite = msgContext.getProperty ("X-HTTPS-WS-BindingCipherSuite");
                            if (ciphersuite != null) {
                                if (DebugObjects.getHandlerDebug().getDebug()) {
                                    DebugObjects.getHandlerDebug().debug("HTTPSender: setting HTTPSURLConnection X-HTTPS-WS-BindingCipherSuite property to "
                                                                             + (String)ciphersuite);
                                }
                                ((HTTPSURLConnection)connection).setRequestProperty("X-HTTPS-WS-BindingCipherSuite", SonicAlgorithmSuiteUtils.getRSACipherSuiteName ((String)ciphersuite));
                            }
                        }
                        
                        
                        if(properties != null) {
                            String value = null;
                            String key = null;
                            Enumeration keyenum = properties.keys();
                            while(keyenum.hasMoreElements()) {
                                key = (String)keyenum.nextElement();
                                value = (String)properties.get(key);
                                
                                // send the SOAPAction value double quoted
                                if (key != null && key.equals("SOAPAction")) {
                                    // A value already starting with a quote is sent unchanged.
                                    // Otherwise urn:op, for example, becomes "urn:op", and an
                                    // empty value becomes the two-character "".
                                    if (value != null && value.length() != 0) {
                                        if (!value.startsWith("\"")) {
                                            value = '"' + value + '"';
                                        }
                                    }
                                    else {
                                        value = "\"\"";
                                    }
                                }                            
                                
                                connection.setRequestProperty(key, value);
                            }
                        }
        
                        // The message is serialised once into memory only to count its bytes for
                        // Content-Length, then serialised again onto the connection, so both
                        // writes must produce the same bytes.
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        msgContext.getRequestMessage().writeTo(baos);
                        baos.flush();
                        
                        connection.setRequestProperty("Content-Length",
                                                      Integer.toString(baos.size()));
                        
                        msgContext.getRequestMessage().writeTo(connection.getOutputStream());
                        connection.getOutputStream().flush();
        
                        // Closing the output stream ends the request body before the response is
                        // awaited.
                        connection.getOutputStream().close();

                        // send it
                        TimedUrlConnection timedUrlConnection = new TimedUrlConnection();
                        // Waits up to timeOutVal for the response, which is 0 when there is no
                        // handler, and passes callerHandler, whose response thread the finally
                        // block may cancel. Exceptions raised here fall into the catch below.
                        responseInfo = timedUrlConnection.getResponseInfoWithExceptions(connection, timeOutVal, callerHandler);                    
                        code = responseInfo.getResponseCode();
                        
                        // if retry case happens, keep on loop. otherwise try ends
                        if((code == HttpURLConnection.HTTP_UNAVAILABLE || code == HttpURLConnection.HTTP_CLIENT_TIMEOUT) && count < retry) {
                            if (DebugObjects.getHandlerDebug().getDebug()) {
                                DebugObjects.getHandlerDebug().debug("HTTPSender:Retrying after timeout or unavailable service, code=" 
                                               + code + ",count=" + count + ",retries=" + retry + ",retryInterval=" + retryInterval 
                                               + ",mc=" + msgContext.hashCode());
                            }
                            try {
                                // Sleeps retryInterval milliseconds; an interrupt only ends the
                                // wait early, and the resend still happens.
                                Thread.sleep(retryInterval);
                            } catch (InterruptedException ex) {
                                // ignore
                            }
                            count++;
                        } else {                         
                            message = responseInfo.getResponseMessage();
                            // error responses over plain http are read from the error stream
                            if (HttpOutboundHandler.isHttpErrorCode(code) && !HttpHelper.isHttps(connection)) {                        
                                is = ((HttpURLConnection)connection).getErrorStream();
                            } else {                                                  
                                is = connection.getInputStream();
                            }
                            // A missing stream gives an empty response message rather than none,
                            // so a response is always set on the context before the return.
                            if (is == null) {
                                outMsg = new Message(new byte[0]);
                            } else {
                                outMsg = new Message(is);
                            }

                            msgContext.setResponseMessage(outMsg);
                            // The HTTP code and status text are passed back through the HttpLock
                            // taken from the context.
                            httpLock.setError(code);
                            httpLock.setMessage(message);
                            return;
                        }
                    }
                } catch (Exception e) {
                    /* convert into AxisFault
                    */
                    AxisFault af = null;
                    // Only IOExceptions are retried here, counted against the same limit as
                    // status-code retries. The continue restarts the outer loop, which opens a
                    // fresh connection.
                    if (e instanceof IOException) {
                        if (count < retry) {
                            /* retry ...
                             */
                            try {
                                if (DebugObjects.getHandlerDebug().getDebug()) {
                                    
                                    DebugObjects.getHandlerDebug().debug("HTTPSender:Retrying after IOException count=" 
                                        + count + ",retries=" + retry + ",retryInterval=" + retryInterval + ",mc=" 
                                        + msgContext.hashCode());
                                }
                                
                                Thread.sleep(retryInterval);
                            } catch (InterruptedException ex) {
                                // ignore;
                            }
                            count++;
                            continue;
                        } else {
                            /* report the failure as a SocketException
                             */
                            SocketException se = null;
                            // Once retries run out, an IOException is reported as a
                            // SocketException carrying its message, and a SocketException is
                            // passed through as it is.
                            if (e instanceof SocketException) {
                                se = (SocketException)e;
                            } else {
                                se = new SocketException(e.getMessage());
                            }
            
                            af = AxisFault.makeFault(se);                                      
                        }
                    } else {
                        // Any other exception, such as a runtime failure while building the
                        // connection, becomes a fault at once with no retry.
                        af = AxisFault.makeFault(e);
                    }
                    
                    // keep the fault on the message context
                    msgContext.setProperty("COM_SONIC_WS_AXISFAULT",af);
                    throw af;            
                }
            } while (true);
        } finally {
            /**
             * If the trace flag is on, we need log each outbound message
             */
            BrokerComponent bc = BrokerComponent.getBrokerComponent();
            // Tracing runs whether the call succeeded or failed; connection is null if opening
            // failed before it was assigned, and makeTraceMessage then reports no URL.
            int traceMask = bc.getTraceMask();
            // Either of the two trace bits turns on logging of the destination, request and
            // response at FINEST.
            if ((traceMask & 0x20) > 0 ||
                (traceMask & 0x10) > 0) {
                String traceMsg = makeTraceMessage (msgContext.getRequestMessage(), connection, outMsg, responseInfo);
                BrokerComponent.getComponentContext().logMessage(traceMsg, Config.FINEST);
            }
            
            // cancel the response thread of a one time use handle
            if(casualUse && callerHandler.getResponseThread() != null) {
                callerHandler.getResponseThread().cancel();
            }
            
        }                
    }

    /**
     * check if the msgContext contains properties as sequenced data.
     */
    private boolean containsRMSequencedData(MessageContext msgContext) {
        // Only the presence of this property counts; its value is never read.
        String prop = "com.bradetec.ws.rm.common.SequenceCapsule";

        if (msgContext.containsProperty (prop)) {
            return true;
        } else {
            return false;
        }
    }
    
        
    // Handle used for a single request when the current thread does not provide one.
    class TimedUrlConnectionOneTimeUserHandle implements TimedUrlConnection.ITimedUrlConnectionUserHandle {
        
        /**
         * Keeps the response thread set on this handle for a single call, so invoke's finally
         * block can cancel it.
         */
        public TimedUrlConnection.ResponseInfoThread getResponseThread() {
            return m_rT;
        }
        public void setResponseThread(TimedUrlConnection.ResponseInfoThread rt) {
            m_rT = rt;
        }
        /**
         * Returns a fixed id of 0, because this handle belongs to no particular thread.
         */
        public int getThreadId() {
            return 0;
        }
        
        TimedUrlConnection.ResponseInfoThread m_rT = null;
    }
    
    /**
     * Builds the multi-line trace text. A missing or unprintable body is reported in its place, so
     * building the trace never throws AxisFault. For example, a failed call with no reply shows
     * "SOAP Contents cannot be displayed due to Response body is empty.".
     */
    private String makeTraceMessage(Message requestMsg, 
                                   URLConnection urlConnection,
                                   Message responseMsg,
                                   HttpResponseInfo responseInfo) {
        String urlString = null;
        StringBuffer traceMsg = new StringBuffer("Delivered WS Client Request outbound message, containing...");

        urlString = urlConnection != null ? urlConnection.getURL().toString() : null;
        traceMsg.append("\n\t").append("Destination URL = ").append(urlString);
        try {
            if (requestMsg == null) {
                throw new AxisFault("Request body is empty.");
            } else {
                traceMsg.append("\n\t").append("Request Message = \n").append(requestMsg.getSOAPPartAsString());
            }
            
        } catch (AxisFault e) {
            traceMsg.append("\n\t").append("Request Message = \n").append("SOAP Contents cannot be displayed due to " + e.getMessage());
        }

        // responseInfo is never null here because invoke initialises it, so a call that got no
        // response shows code 610.
        traceMsg.append("\n\t").append("Response Status Code = ").append(responseInfo.getResponseCode());
        traceMsg.append("\n\t").append("Response Status Message = \n").append(responseInfo.getResponseMessage());

        try {
            if (responseMsg == null) {
                throw new AxisFault("Response body is empty.");
            } else {
                traceMsg.append("\n\t").append("Response Message = \n").append(responseMsg.getSOAPPartAsString());
            }
            
        } catch (AxisFault e) {
            traceMsg.append("\n\t").append("Response Message = \n").append("SOAP Contents cannot be displayed due to "+e.getMessage());
        }
        
        return traceMsg.toString();
    }
    
}
