package com.bradetec.mq.gui.config.acceptors.protocols;

import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.mx.config.IConfigType;

/**
 * Sample factory for a user-defined HTTP Direct protocol. It provides no
 * dialog and no content map filter.
 */
public class SampleProtocolConfigFactory extends AbstractProtocolConfigFactory
{
	public String getName()
	{
        return "HTTP Direct (User-Defined)";
	}
	
	public String getType()
	{
		return "MQ_ACCEPTOR_DIRECT_PROTOCOL_SAMPLE";
	}

	public JConfigDialog getDialog(JConfigDialog parent, IConfigType type)
	{
		// A null dialog means this protocol has no attribute editor.
		return null;
	}
	
	public String[] getContentMapFilter()
	{
		// A null filter means content maps are not restricted.
		return null;
	}	
}
