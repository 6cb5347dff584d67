package com.bradetec.net.http.soap;

import com.bradetec.net.http.HttpConstants;

import java.io.InputStream;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPMessage;

import org.apache.axis.Message;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.soap.SOAP12Constants;
import org.apache.axis.soap.SOAPConstants;

public class SonicSoapVerifier
{
	SOAPMessage			m_soapMessage = null;
	SOAPConstants		m_soapConstanst = null;
	String				m_versionString = "";
	
	/**
	 * 
	 * @param is  The input stream must contain HTTP headers and content.
	 * @param contentType Used to create the SOAP 1.1 or 1.2 envelope and must match the content
	 *                    type included in the input stream HTTP headers.
	 * @throws Exception if the SOAP message is invalid
	 */
	public SonicSoapVerifier(InputStream is, String contentType) throws Exception
	{
		// Parses the stream with the given content type. Any failure is thrown again as a plain
		// Exception, with UnknownHostException text cut short.
		try
		{
			MimeHeaders headers = new MimeHeaders();
			headers.setHeader("Content-Type", contentType);
			SOAPMessage sm = MessageFactory.newInstance().createMessage(headers, is);
			SOAPEnvelope soapEnvelope = (SOAPEnvelope) sm.getSOAPPart().getEnvelope();
			m_soapMessage = sm;
			m_soapConstanst = soapEnvelope.getSOAPConstants();
			
			// Any envelope that is not SOAP 1.2 is reported as SOAP 1.1.
			if ( m_soapConstanst instanceof SOAP12Constants )
				m_versionString = "SOAP 1.2";
			else
				m_versionString = "SOAP 1.1";			
			HttpConstants.DEBUG("InputStream contains valid SOAP, version = " + m_versionString, 0);
		}
		catch (Exception e)
		{
			String errMessage = processsErrMsg(e.getMessage());
			HttpConstants.DEBUG("InputStream contains invalid SOAP, reason: " +errMessage, 0);
			throw new Exception(errMessage);
		}
	}
	
	public final int getSoapMessageLength()
	{
		// Assumes the SAAJ factory returned an Axis Message. Lengths above Integer.MAX_VALUE wrap
		// when cast, and errors give 0.
		Message axisMsg = (Message) m_soapMessage;
		int msgLength = 0;
		
		try
		{
			long l = axisMsg.getContentLength();
			msgLength = (int) l;
		}
		catch (Exception e)
		{
			msgLength = 0;
		}
		
		return msgLength;
	}
	
	public SOAPMessage getSoapMessage()
	{
		return m_soapMessage;
	}
	
	public String getSoapVersionString()
	{
		return m_versionString;
	}
	
	public SOAPConstants getSoapConstants()
	{
		return m_soapConstanst;
	}
	
	private String processsErrMsg(String errMsg)
	{
		String resultMsg = errMsg;
		if ( errMsg == null )
			return resultMsg;
		// For example, "x java.net.UnknownHostException: h" is cut to "x
		// java.net.UnknownHostException", dropping the colon and the host. A null message is
		// returned as null.
		String hostString = "UnknownHostException:";
		int index = errMsg.indexOf(hostString);
		
		// cut the message off just before the colon after the exception name
		if ( index >= 0 )
			resultMsg = errMsg.substring(0,index+hostString.length()-1);
		
		return resultMsg;
	}
}
