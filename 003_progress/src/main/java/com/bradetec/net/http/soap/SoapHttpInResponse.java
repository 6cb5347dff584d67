/*
 * Writes the HTTP reply to a SOAP client as a SOAP envelope. Status codes below 300 produce a
 * success envelope with an empty nullResponse element. Higher codes, and Throwables, produce fault
 * envelopes. buildResponse then sets the status, the content type for the stored version and the
 * length, and writes the message. setSoapVersion should be called before any create method;
 * otherwise SOAP 1.1 is used.
 */
package com.bradetec.net.http.soap;

import com.bradetec.net.http.HttpInResponse;
import com.bradetec.net.http.MessageHandlingException;
import com.bradetec.net.http.UnsupportedJMSMessageTypeException;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.SOAPException;

import org.apache.axis.Message;
import org.apache.axis.soap.SOAPConstants;

import progress.message.jclient.Constants;
import progress.message.msg.IMgram;

public class SoapHttpInResponse extends HttpInResponse
{
    protected Message m_axisMessage = null;

    public SoapHttpInResponse(HttpServletResponse res)
    {
        super(res);
    }

    public void createOKResponse()
    {
        buildSuccessResponse(HttpServletResponse.SC_OK);
    }

    public void buildSuccessResponse(int statusCode)
    {
        try {
            m_axisMessage = SOAPUtils.buildSuccessMessage(getSoapVersion());
            buildResponse(m_axisMessage, statusCode);

        } catch (Exception e) {
            // A failure is only printed; no body is written and the caller is not told.
            System.out.println("Failed to create response " + e.toString());
        }
    }

    public void createResponse(int code, String message)
    {
    	// For example, code 404 with message m gives fault code "Server", fault string m and
    	// status 500. Code 401 gives "Server." followed by UNDELIVERED_REASONS[13], a localized
    	// string, and status 401.
    	if(code >= 300)
    	{
    		String faultCode		=	SoapHttpConstants.SOAP_FAULT_CODE_SERVER;
			String faultString		=	message;
    		int status 				= 	SoapHttpConstants.SOAP_FAULT_CODE;
    		
    		if( code == HttpServletResponse.SC_UNAUTHORIZED )
			{
				faultCode			=	faultCode + "." + Constants.UNDELIVERED_REASONS[13];
	        	faultString			=	prAccessor.getString("HTTP_SOAP_AUTHEN_FAIL_MESSAGE");
	        	status				= 	code;
			}	
			
            try {

                m_axisMessage = SOAPUtils.buildFaultMessage(getSoapVersion(), faultCode, faultString);
                buildResponse(m_axisMessage, status);

            } 
            catch (Exception e) {
					   System.out.println("Failed to create response " + e.toString());
 			}
        }
        else
            buildSuccessResponse(code);
    }

 public void createResponse(Throwable th)
 {
     try {
         m_axisMessage = SOAPUtils.buildFaultMessage(getSoapVersion(), th);
         // Throwables always produce status 500 and the fault code Server.Exception.
         buildResponse(m_axisMessage, SoapHttpConstants.SOAP_FAULT_CODE);

     } catch (Exception e) {
         System.out.println("Failed to create response " + e.toString());
     }
 }

 public void createContentResponse(IMgram mgram)
 throws MessageHandlingException, Exception
 {
     // Unsupported JMS types are rejected before the parent class builds the content reply.
     String msgType = getMessageType(mgram);
     if (msgType == null)
         throw new UnsupportedJMSMessageTypeException(
             "Unsupported JMS message type in the content reply.");
     super.createContentResponse(mgram);
 }

 protected  void buildResponse(Message msg, int status)
     throws IOException, MessagingException, SOAPException
 {
     setCode(status);
     if(msg != null)
     {
         // Changes are saved before the content length is read, so the length matches what writeTo
         // sends.
         msg.saveChanges();
         // This is an exact, case-sensitive comparison; any other value gets the SOAP 1.1 content
         // type.
         if(getSoapVersion().equals(SoapHttpConstants.SOAP_VERSION_12))
         {
             setContentType( SOAPConstants.SOAP12_CONSTANTS.getContentType()+"; charset=utf-8");
         }
         else{
             setContentType( SOAPConstants.SOAP11_CONSTANTS.getContentType()+"; charset=utf-8");
         }
         // The length is narrowed to int.
         setContentLength( (int) msg.getContentLength() );

         msg.writeTo(getOutputStream());
     }
 }
 private String m_soapVersion = SoapHttpConstants.SOAP_VERSION_11;
 public void setSoapVersion(String version)
 {
     if(version != null)
         m_soapVersion = version;
 }
 public String getSoapVersion()
 {
     return m_soapVersion;
 }
}
