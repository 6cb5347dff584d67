/*
 * Describes the SOAP protocol type to its caller: a display name, a type id, a
 * JProtocolsSOAPDialog editor built from the parent and config type, and a content map filter.
 */
package com.bradetec.mq.gui.config.acceptors.protocols;

import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.mx.config.IConfigType;

/**
 * factory to support SOAP protocol
 */
public class SOAPProtocolConfigFactory extends AbstractProtocolConfigFactory
{
	public String getName()
	{
        return "HTTP Direct for SOAP";
	}
	
	public String getType()
	{
		return "MQ_ACCEPTOR_DIRECT_PROTOCOL_SOAP";
	}

	public JConfigDialog getDialog(JConfigDialog parent, IConfigType type)
	{
		return new JProtocolsSOAPDialog(parent, type);
	}
	
	public String[] getContentMapFilter()
	{
		return new String[] { "BYTES" };		
	}	
}
