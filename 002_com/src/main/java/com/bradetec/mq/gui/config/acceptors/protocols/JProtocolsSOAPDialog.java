/*
 * Configures the SOAP protocol of a direct acceptor. It reuses the internal protocol dialog with
 * mask 7, takes the SSL flag from the parent (which must be a JAcceptorsDirectDialog) and hides
 * the BYTES content type.
 */
package com.bradetec.mq.gui.config.acceptors.protocols;

import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.mq.gui.config.acceptors.JAcceptorsDirectDialog;
import com.bradetec.mx.config.IAttributeDescription;

public class JProtocolsSOAPDialog extends JProtocolsInternalDialog {

    public JProtocolsSOAPDialog(JConfigDialog parent, IAttributeDescription attributeDescription) {
        super(parent, "broker.acceptors.protocols.soap", attributeDescription, 7);

        m_sslEnabled = ((JAcceptorsDirectDialog) parent).isSSLEnabled();
        
        // HACK: disable some config types.
        m_contentMap.setFilter(
            new String[] {
                "BYTES"
            });
    }
}
