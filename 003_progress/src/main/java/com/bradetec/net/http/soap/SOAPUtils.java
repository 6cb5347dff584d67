/*
 * Builds Axis SOAP envelopes for success replies and faults, and turns fault envelopes into
 * strings. Every builder starts from createEmptyMessage, using the constants that getSoapConstants
 * picks from a version string. It then adds either an empty nullResponse body element or a fault
 * element. The writeFaultResponse overloads default to SOAP 1.1, build a fault through
 * buildFaultMessage and serialize it with writeFaultStr. Any failure along the way is rethrown as
 * an IOException.
 */
package com.bradetec.net.http.soap;

import com.bradetec.net.http.HttpConstants;

import java.io.IOException;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPFault;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.server.AxisServer;
import org.apache.axis.soap.SOAPConstants;

public class SOAPUtils
{
    /**
     * Uses SOAP 1.1 and the fault code Server.Exception, with the throwable's message as the fault
     * string.
     */
    public static String writeFaultResponse(Throwable th)
     throws IOException
    {
        return writeFaultResponse(th, SoapHttpConstants.SOAP_VERSION_11);
    }

     /**
      * Differs from the Throwable overload only in the fault code: it uses the plain "Server"
      * code.
      */
     public static String writeFaultResponse(String message)
     throws IOException
    {
        return writeFaultResponse(message, SoapHttpConstants.SOAP_VERSION_11);
    }
     
     public static String writeFaultResponse(String message, String soapVersion)
     throws IOException
    {
        try {
            Message axisMessage = buildFaultMessage(soapVersion, SoapHttpConstants.SOAP_FAULT_CODE_SERVER, message);
            return writeFaultStr(axisMessage);
        } catch(Exception e) {
            // Only the message text of the failure is kept, because the cause is not attached to
            // the IOException.
            throw new IOException(e.getMessage());
        }
     }      

    public static String writeFaultResponse(Throwable th, String soapVersion)
     throws IOException
    {
        try {
            Message axisMessage = buildFaultMessage(soapVersion, SoapHttpConstants.SOAP_FAULT_CODE_EXCEPTION, th.getMessage());
            return writeFaultStr(axisMessage);
        } catch(Exception e) {
            throw new IOException(e.getMessage());
        }
    }
    

    /**
     * Serializes the whole envelope with toString rather than writeTo, and logs the result at
     * debug level 0 before returning it.
     */
    private static String writeFaultStr(Message axisMessage)
    throws AxisFault
    {
        SOAPEnvelope env = axisMessage.getSOAPEnvelope();
        String faultStr = env.toString();
        HttpConstants.DEBUG("SOAPUTIL.writeFaultResponse \n"+faultStr, 0);
        return faultStr;
    }

    
    /**
     * Each call creates a new MessageContext over a new AxisServer. The same SOAPConstants go to
     * both the context and the envelope, so the two agree on the SOAP version.
     */
    public static Message createEmptyMessage(SOAPConstants soapConstants)
    {
        MessageContext msgContext = new MessageContext( new AxisServer());
        msgContext.setSOAPConstants(soapConstants);
        SOAPEnvelope env = new SOAPEnvelope(soapConstants);
        Message axisMessage = new Message(env);
        axisMessage.setMessageContext(msgContext);
        return axisMessage;
    }


    public static Message buildSuccessMessage(String soapVersion)
        throws Exception
    {
        Message axisMessage = createEmptyMessage(getSoapConstants(soapVersion));
        SOAPBody body = axisMessage.getSOAPBody();
        // The body element is created under the plain name nullResponse, which gives the client an
        // empty but well-formed reply body.
        Name bodyName = SOAPFactory.newInstance().createName(SoapHttpConstants.SOAP_NULL_RESPONSE_NAME);
        body.addBodyElement(bodyName);
        return axisMessage;
    }

    public static Message buildFaultMessage(String soapVersion, String faultCode, String faultString)
        throws SOAPException
    {
        Message axisMessage = createEmptyMessage(getSoapConstants(soapVersion));
        SOAPBody body = axisMessage.getSOAPBody();
        SOAPFault fault = body.addFault();
        fault.setFaultCode(faultCode);
        fault.setFaultString(faultString);
        return axisMessage;
    }

    /**
     * Gives the same result as the three-argument overload called with Server.Exception and
     * th.getMessage(), so a null message yields a fault with no fault string.
     */
    public static Message buildFaultMessage(String soapVersion, Throwable th)
        throws Exception
    {
        Message axisMessage = createEmptyMessage(getSoapConstants(soapVersion));
        SOAPBody body = axisMessage.getSOAPBody();
        SOAPFault fault = body.addFault();
        fault.setFaultCode(SoapHttpConstants.SOAP_FAULT_CODE_EXCEPTION);
        fault.setFaultString(th.getMessage());
        return axisMessage;
    }

    /**
     * Only a case-insensitive match on "SOAP 1.2" selects 1.2. For example, "soap 1.2" gives SOAP
     * 1.2, while null, "SOAP 1.1" and "1.2" all give SOAP 1.1.
     */
    public static SOAPConstants getSoapConstants(String soapVersion)
    {
        SOAPConstants sc = SOAPConstants.SOAP11_CONSTANTS;
        if(soapVersion != null){
            if(soapVersion.compareToIgnoreCase(SoapHttpConstants.SOAP_VERSION_12)==0)
                sc = SOAPConstants.SOAP12_CONSTANTS;
        }
        return sc;
    }

    public static String getSOAP12ContentType()
    {
        SOAPConstants sc = SOAPConstants.SOAP12_CONSTANTS;
        return sc.getContentType();
    }
    
    /**
     * The cast to Axis's own SOAPFault is needed because setFault(AxisFault), which copies the
     * fault's contents from af, exists only on that class.
     */
    public static Message buildFaultMessage(AxisFault af, String soapVersion)
        throws Exception
    {
        Message axisMessage = createEmptyMessage(getSoapConstants(soapVersion));
        SOAPBody body = axisMessage.getSOAPBody();
        org.apache.axis.message.SOAPFault fault = (org.apache.axis.message.SOAPFault) body.addFault();
        fault.setFault(af);
        return axisMessage;
    }
}
