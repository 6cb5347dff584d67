/*
 * Configures the direct protocol dialog by copying the SSL flag from its parent acceptor dialog
 * and limiting the content map to one entry.
 */
package com.bradetec.mq.gui.config.acceptors.protocols;

import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.mq.gui.config.acceptors.JAcceptorsDirectDialog;
import com.bradetec.mx.config.IAttributeDescription;

/**
 * This is the dialog for direct protocols.
 * 
 */
public class JProtocolsDirectDialog extends JProtocolsInternalDialog
{
    public JProtocolsDirectDialog(JConfigDialog parent, IAttributeDescription modelMetaData) 
    {
        super(parent, "broker.acceptors.protocols.direct", modelMetaData, 
            7);
            
        // The parent must be a JAcceptorsDirectDialog; any other parent throws ClassCastException.
        m_sslEnabled = ((JAcceptorsDirectDialog) parent).isSSLEnabled();
        
        m_contentMap.setFilter(new String[] { "XML/Multipart Message" });
    }
}
