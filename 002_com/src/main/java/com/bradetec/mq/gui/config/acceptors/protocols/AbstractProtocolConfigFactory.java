package com.bradetec.mq.gui.config.acceptors.protocols;

import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.mx.config.IConfigType;

/**
 * This is an abstract base class for all classes wanting to implement the factory interface
 * <code>IProtocolConfigFactory</code>.
 *
 * Just to make this simple - every protocol must have a name and a config type.
 * 
 */
public abstract class AbstractProtocolConfigFactory implements IProtocolConfigFactory 
{
    /**
     * Display name shown for the protocol choice.
     */
    public abstract String getName();
    
    public abstract String getType();

    /**
     * Each factory builds the dialog that edits its own protocol type.
     */
    public abstract JConfigDialog getDialog(JConfigDialog configParent, IConfigType protocolModel);
    
    public abstract String[] getContentMapFilter();
}
