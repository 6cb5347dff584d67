package com.bradetec.mq.gui.config.acceptors.protocols;

import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.mx.config.IConfigType;

/**
 * This is an <code>IProtocolConfigFactory</code> impllementation for
 * a direct protocol 
 * 
 */
public class DirectProtocolConfigFactory extends AbstractProtocolConfigFactory
{
    /**
     * Constructor for DirectProtocolConfigFactory.
     */
    public DirectProtocolConfigFactory() 
    {
        super();
    }

	/** 
	 * @see IProtocolConfigFactory#getType()
	 */
	public String getType() 
	{
		// Config type name identifying this protocol; must match the type known to the config
		// server.
		return "MQ_ACCEPTOR_DIRECT_PROTOCOL";
	}

	/** 
	 * @see IProtocolConfigFactory#getDialog(JConfigDialog, IConfigType)
	 */
	public JConfigDialog getDialog(JConfigDialog configParent, IConfigType protocolModel)
	{
		return new JProtocolsDirectDialog(configParent, protocolModel);
	}

	/** 
	 * @see IProtocolConfigFactory#getContentMapFilter()
	 */
	public String[] getContentMapFilter()
	{
		// Content map rows are limited to this one content type for direct protocols.
		return new String[] { "XML/Multipart Message" };
	}

	/** 
	 * @see IProtocolConfigFactory#getName()
	 */
	public String getName()
	{
		// Display name, distinct from the JMS variant.
		return "HTTP Direct Basic";
	}
}
