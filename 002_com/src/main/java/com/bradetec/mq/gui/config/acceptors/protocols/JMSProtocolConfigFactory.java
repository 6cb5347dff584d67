package com.bradetec.mq.gui.config.acceptors.protocols;

import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.mx.config.IConfigType;

/**
 * This is an <code>IProtocolConfigFactory</code> implementation for
 * a direct protocol for JMS
 * 
 */
public class JMSProtocolConfigFactory extends AbstractProtocolConfigFactory 
{
    /**
     * Constructor for JMSProtocolConfigFactory.
     */
    public JMSProtocolConfigFactory() 
    {
        super();
    }

	/** 
	 * @see IProtocolConfigFactory#getType()
	 */
	public String getType() 
	{
		// Config type name for the JMS direct protocol; must match the type known to the config
		// server.
		return "MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS";
	}

	/** 
	 * @see IProtocolConfigFactory#getDialog(JConfigDialog, IConfigType)
	 */
	public JConfigDialog getDialog(JConfigDialog configParent, IConfigType protocolModel)
	{
		return new JProtocolsJMSDialog(configParent, protocolModel);
	}

	/** 
	 * @see IProtocolConfigFactory#getContentMapFilter()
	 */
	public String[] getContentMapFilter()
	{
		// Same single content type as the basic direct protocol.
		return new String[] { "XML/Multipart Message" };
	}
	
	/** 
	 * @see IProtocolConfigFactory#getName()
	 */
	public String getName()
	{
		// Display name, distinct from the basic direct variant.
		return "HTTP Direct for JMS";
	}

}
