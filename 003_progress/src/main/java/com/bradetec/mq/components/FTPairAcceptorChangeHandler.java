/*
 * Watches one broker's acceptor attributes in a fault-tolerant pair. When ACCEPTOR_NAME or
 * ACCEPTOR_URL is among the modified names, it refreshes peer information through
 * BackupBrokerChangeHandler and may notify clients. If this handler is for the primary and the
 * running broker is the backup, the stored primary element is the peer. If it is for the backup
 * and the running broker is not the backup, the peer is resolved from the primary's backup
 * reference. In the other two combinations no peer update is made, but the client notification
 * still runs.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.Reference;

import progress.message.broker.Broker;

/**
 * In order to keep up with broker pair transport connection information across
 * configuration changes, we implement this change handler.
 */
public class FTPairAcceptorChangeHandler implements IAttributeChangeHandler {
    /**
     * Tells whether the watched element is the pair's primary. It is combined with
     * BackupBrokerChangeHandler.isBackup() to choose the peer element.
     */
    private boolean                     m_primary = false;
    private String                      m_configElemName = "";

    private String                      m_bname;
    /**
     * The primary broker's config element, used directly as the peer or as the source of the
     * backup reference.
     */
    private IElement                    m_primarybce;
    private IComponentContext           m_context = null;

    /**
     * Creates a new instance of FTPairAcceptorChangeHandler
     */
    FTPairAcceptorChangeHandler(IComponentContext context, 
                IElement primarybce, String bname, boolean primary, String configElemName) {
        m_context = context;
        m_primarybce = primarybce;
        m_bname = bname;
        m_configElemName = configElemName;
        m_primary = primary;
    }

    public void itemDeleted() {
    }

    /**
     * Expects an IDeltaAttributeSet whose modified-names array is present; added and deleted
     * attributes are not examined.
     */
    public void itemModified(Object newValue) {

        IDeltaAttributeSet das = (IDeltaAttributeSet) newValue;
        String modifiedNames[] = das.getModifiedAttributesNames();
    
        for (int i = 0; i < modifiedNames.length; i++) {

            if (modifiedNames[i].equals("ACCEPTOR_NAME") ||
                modifiedNames[i].equals("ACCEPTOR_URL") ) {
                
                IElement peerBCE = null;
                if (m_primary && BackupBrokerChangeHandler.isBackup()) {
                    peerBCE = m_primarybce;
                } else if (!m_primary && !BackupBrokerChangeHandler.isBackup()) {
                    IAttributeSet primaryBCEAttSet = 
                        m_primarybce.getAttributes();
                    IAttributeSet primaryBCERefSet = 
                        (IAttributeSet) 
                        primaryBCEAttSet.getAttribute(
                            "CONFIG_ELEMENT_REFERENCES"
                        );
                    // The backup is found through a nested lookup: the CONFIG_ELEMENT_REFERENCES
                    // set, then BACKUP_CONFIG_ELEMENT_REF inside it. The referenced element name
                    // is then loaded from the context.
                    Reference peerBCERef = (Reference) 
                        primaryBCERefSet.getAttribute(
                            "BACKUP_CONFIG_ELEMENT_REF"
                        );    
                    String peerBCEId = peerBCERef.getElementName();
                    peerBCE = m_context.getConfiguration(peerBCEId, true);
                }

                if (peerBCE != null) {
                    BackupBrokerChangeHandler.updateFTPeerInfo(
                        m_context, peerBCE
                    );
                }
                
                BrokerComponent broker = 
                    BrokerComponent.getBrokerComponent();
                // Clients are notified only when the broker component's state value is 3, with
                // null as the argument.
                if (broker.getState().shortValue() == 3) {
                    Broker.getBroker().notifyClientsOfAcceptorsChange(null); 
                }

                // we can break now.  This handler is only interested in these
                // two attribute changing.
                break;
            }
        }
    }

}
