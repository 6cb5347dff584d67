/*
 * Records, from an Axis message context, whether the message travelled over HTTP or HTTPS and
 * which cipher suite the connection reported, then checks both against a transport-binding policy
 * action. The constructor reads the inbound handler URL first and falls back to the outbound
 * transport URL, throwing a PolicyException if neither is found. validate checks the action's
 * requirements in order (binding type, transport token, HTTPS token, protocol, then algorithm
 * suite) and stops at the first failure. It stores that failure's reason through setStatus so
 * callers can read it with getStatus.
 */
package com.bradetec.ws.security.processingresult;

import com.bradetec.net.http.HttpHelper;
import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.axis.handlers.HandlerUtils;
import com.bradetec.ws.security.action.TransportBindingAction;
import com.bradetec.ws.security.policy.WSSPConstants;
import com.bradetec.ws.security.policy.model.SonicAlgorithmSuiteUtils;
import com.bradetec.wsp.PolicyException;

import org.apache.axis.MessageContext;

public class TransportBindingResult
{
    /**
     * Holds either "https" or "http" once construction succeeds, because the constructor throws
     * rather than leave it null, so validate can call equalsIgnoreCase on it without a null check.
     */
    private String m_protocol = null;
    /**
     * Stays null when the context has no cipher-suite property, and validate then fails with an
     * "unable to verify" status whenever suite checking is enabled.
     */
    private String m_algorithmSuiteUsed_standardized = null;
    
    //-------------------------------------------
    public  TransportBindingResult(MessageContext msgCntxt) throws PolicyException
    //-------------------------------------------
    {
        DebugObjects.getHandlerDebug().debug("TransportBindingResult: checking message context for properties");
        // The inbound URL takes precedence, and the outbound transport URL is consulted only when
        // this returns null.
        String s = HandlerUtils.evaluateInboundHandlerURL(msgCntxt);
        if (s != null)
        {            
            if (HttpHelper.isHttps(s)){
                m_protocol = "https";
            }else{
                m_protocol = "http";
            }
        }
        else
        {
            s = HandlerUtils.evaluateOutboundTransportURL(msgCntxt);
             
            if (s != null)
            {
                if (HttpHelper.isHttps(s)) {
                    m_protocol = "https";
                }else{
                    m_protocol = "http";
                }
            } else {
                // No URL found anywhere to say if https or http
                throw new PolicyException("Unable to determine the actual protocol that the current message uses.");
            }
            
        }
        
        // if non-null hold onto the cipher suite that was used
        String suiteUsed = (String)msgCntxt.getProperty("X-HTTPS-WS-BindingCipherSuite");
        
        // Converts the reported suite to its WS algorithm-suite name so validate can compare it,
        // ignoring case, with the name derived from the policy's algorithm suite.
        if (suiteUsed != null){
            m_algorithmSuiteUsed_standardized = SonicAlgorithmSuiteUtils.getWSAlgorithmSuiteName(suiteUsed);
        }
    }
    

    //-------------------------------------------
    public boolean validate(TransportBindingAction action)
    //-------------------------------------------
    {
        // Becomes true only in the disabled-suite-check branch or on a suite match, and every
        // other outcome returns false with a status message.
        boolean rv = false;
        
        // A null action, or one whose token type is not the transport-binding QName, falls through
        // to the else branch below.
        if (action != null && action.getTokenType().equals(WSSPConstants.QN_TRANSPORT_BINDING))
        {
            try
            {
                if (action.getTransportToken() == null)
                {
                    setStatus("TransportBindingResult: TransportBinding to find associated TokenToken, policy not correctly defined.");
                    DebugObjects.getHandlerDebug().debug(getStatus());
                } 
                else if (action.getHttpsTokenToken() == null)
                {
                    setStatus("TransportBindingResult: TransportBinding to find associated HttpsToken");
                    DebugObjects.getHandlerDebug().debug(getStatus());
                }
                else if (!m_protocol.equalsIgnoreCase("https"))
                {
                    setStatus("TransportBindingResult: TransportBinding requires HTTPS, configuration trying to use HTTP instead");
                    DebugObjects.getHandlerDebug().debug(getStatus());
                }
                else if (!HttpHelper.ENABLE_TRANSPORTBINDING_SUITE_CHECKING)
                {
                    // suite checking is disabled, no need to check the suite
                    rv = true;
                }
                else
                {
                    // check the algorithm suite use
                    String expectedSuiteName = SonicAlgorithmSuiteUtils.getAlgorithmSuiteName(action.getAlgorithmSuite());
                    
                    // For example, a policy suite that resolves to a name but a context with no
                    // cipher-suite property gives used = null, so the check fails here rather than
                    // at the comparison.
                    if (m_algorithmSuiteUsed_standardized == null || expectedSuiteName == null )
                    {
                        // either one or the other wasn't known
                        setStatus("TransportBindingResult: TransportBinding unable to verify suite suite used = "+m_algorithmSuiteUsed_standardized+" suite expected = "+expectedSuiteName);
                        DebugObjects.getHandlerDebug().debug(getStatus());
                    }
                    else if (m_algorithmSuiteUsed_standardized.equalsIgnoreCase(expectedSuiteName))
                    {
                        rv = true;
                    }
                    else
                    {
                        setStatus("TransportBindingResult: TransportBinding AlgorithmSuite mismatch " +
                                          " suite used = "+m_algorithmSuiteUsed_standardized+
                                          " suite expected = "+expectedSuiteName);
                        DebugObjects.getHandlerDebug().debug(getStatus());
                    }
                }
            }
            catch (PolicyException pe)
            {
                // A PolicyException thrown by the action getters or the suite-name lookup becomes
                // the status message, and rv stays false.
                setStatus(pe.getMessage());
                DebugObjects.getHandlerDebug().debug(getStatus());
            }
        }
        else 
        {
            setStatus("TransportBindingResult: TransportBinding unable to validate undefined TransportBinding action");
            DebugObjects.getHandlerDebug().debug(getStatus());
        }
        
        return rv;
    }
    /**
     * Holds the reason for the most recent failed validate call, because the success paths never
     * set it.
     */
    private String m_status = null;
    public void setStatus(String status) { m_status = status; }
    public String getStatus() {return m_status; }
}
