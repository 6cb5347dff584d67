package com.bradetec.mq.gui.config.acceptors.protocols;

import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.mx.config.IConfigType;

/**
 * This is an interface for a class to implement in order to support a custom protocol 
 * dialog. A protocol has always a name and a type.
 * 
 */
public interface IProtocolConfigFactory 
{
	/**
	 * Label shown to the user when choosing a protocol.
	 */
	public String getName();
	
    public String getType();

    public JConfigDialog getDialog(JConfigDialog configParent, IConfigType protocolModel);
    
    /**
     * Allowed content types for the content map; returned fresh on each call.
     */
    public String[] getContentMapFilter();
}
