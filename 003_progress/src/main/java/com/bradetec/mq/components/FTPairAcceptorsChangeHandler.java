package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.Reference;

import progress.message.broker.Broker;

/**
 * In order to keep up with broker pair acceptor list information across
 * configuration changes, we implement this change handler.
 */
public class FTPairAcceptorsChangeHandler implements IAttributeChangeHandler {
    /**
     * Same role logic as FTPairAcceptorChangeHandler, triggered by the acceptor list attributes
     * instead of a single acceptor.
     */
    private boolean                     m_primary = false;
    // need to keep track of the configuration element this bce is named after
    private String                      m_configElemName = "";

    private String                      m_bname;
    private IElement                    m_primarybce;
    private IComponentContext           m_context = null;

    /**
     * Creates a new instance of FTPairAcceptorsChangeHandler.  
     */
    FTPairAcceptorsChangeHandler(IComponentContext context, 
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
     * Assumes an IDeltaAttributeSet with a non-null modified-names array; additions and deletions
     * of ACCEPTORS or DEFAULT_ACCEPTORS are not seen here.
     */
    public void itemModified(Object newValue) {

        IDeltaAttributeSet das = (IDeltaAttributeSet) newValue;
        String modifiedNames[] = das.getModifiedAttributesNames();
    
        for (int i = 0; i < modifiedNames.length; i++) {

            if (modifiedNames[i].equals("ACCEPTORS") ||
                modifiedNames[i].equals("DEFAULT_ACCEPTORS") ) {
                
                IElement peerBCE = null;
                // Primary acting as backup: the peer is the primary element itself. Backup acting
                // as primary: the peer is resolved through the primary's backup reference.
                // Otherwise no peer refresh.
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

                // need to just notify all clients if any acceptor list changes
                BrokerComponent broker = 
                    BrokerComponent.getBrokerComponent();
                // Notification is sent only in state 3, once per change, because the loop breaks
                // after the first matching name.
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
