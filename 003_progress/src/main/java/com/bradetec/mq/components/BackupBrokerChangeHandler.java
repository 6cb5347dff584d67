package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.Reference;

import java.util.Properties;

import progress.message.broker.Config;
import progress.message.net.ESocketConfigException;

/**
 * Keeps the fault tolerant peer's acceptor information (the FTPEER_ACCEPTOR_HOLDER of the
 * broker's properties) up to date. Bound to the primary broker's configuration references, it
 * reloads the information when the primary gets a backup broker or another one; the acceptor
 * change handlers of the pair use updateFTPeerInfo when the peer's acceptors change.
 */
public class BackupBrokerChangeHandler implements IAttributeChangeHandler
{
    private IComponentContext m_context = null;
    private IElement m_primarybce;
    private String m_bname;

    BackupBrokerChangeHandler(IComponentContext context, IElement primarybce, String bname)
    {
        m_context = context;
        m_primarybce = primarybce;
        m_bname = bname;
    }

    /**
     * true if this broker is the backup of a fault tolerant pair (replicated and not the
     * primary).
     */
    public static boolean isBackup()
    {
        // A broker that is not replicated gives false, so a standalone broker takes the primary
        // side in updateFTPeerInfo.
        return Config.REPLICATED && !Config.PRIMARY;
    }

    /**
     * Reads the acceptors of the peer broker's configuration element into a new acceptor holder
     * and puts it in the broker's properties in place of the old one.
     *
     * @param context the component context the acceptor configurations are read through
     * @param peerBCE the configuration element of the other broker of the pair
     */
    public static void updateFTPeerInfo(IComponentContext context, IElement peerBCE)
    {
        BrokerComponent component = BrokerComponent.getBrokerComponent();
        // If there is no broker component yet, or no peer element, nothing is changed.
        if (component == null || peerBCE == null)
            return;
        Properties props = component.getProperties();
        IAttributeSet peerAttributes = peerBCE.getAttributes();
        try
        {
            // The backup reads the primary's acceptors, while a primary or standalone broker reads
            // the backup's. Both store the result in the same properties object.
            if (isBackup())
                ConfigPropertiesPopulator.getPrimaryPeerAcceptorConfig(context, peerAttributes, props, Config.ENABLE_INTERBROKER);
            else
                ConfigPropertiesPopulator.getBackupPeerAcceptorConfig(context, peerAttributes, props, Config.ENABLE_INTERBROKER);
        }
        catch (ESocketConfigException e)
        {
            // The failure is logged as a warning and not rethrown, so the configuration change
            // goes on.
            context.logMessage("Unable to update the fault tolerant peer acceptors, trace follows...", e, Config.WARNING);
        }
    }

    public void itemDeleted()
    {
    }

    /**
     * Only a primary acts, and only on a new or changed BACKUP_CONFIG_ELEMENT_REF; a removed
     * backup leaves the broker without peer acceptors.
     */
    public void itemModified(Object newValue)
    {
        // A backup never reloads here; it is updated through the acceptor handlers instead. The
        // value is assumed to be an IDeltaAttributeSet.
        if (newValue == null || isBackup())
            return;

        IDeltaAttributeSet delta = (IDeltaAttributeSet)newValue;
        // A new or changed reference takes precedence. The deletion branch runs only when the
        // reference appears in neither of these lists.
        if (contains(delta.getNewAttributesNames()) || contains(delta.getModifiedAttributesNames()))
        {
            IAttributeSet cers = (IAttributeSet)m_primarybce.getAttributes().getAttribute("CONFIG_ELEMENT_REFERENCES");
            Reference backupRef = (Reference)cers.getAttribute("BACKUP_CONFIG_ELEMENT_REF");
            // If the name is listed but the reference is gone, the current peer information is
            // kept.
            if (backupRef == null)
                return;
            IElement backupBCE = m_context.getConfiguration(backupRef.getElementName(), true);
            updateFTPeerInfo(m_context, backupBCE);
        }
        else if (contains(delta.getDeletedAttributesNames()))
        {
            BrokerComponent component = BrokerComponent.getBrokerComponent();
            if (component != null)
                component.getProperties().remove("FTPEER_ACCEPTOR_HOLDER");
        }
    }

    private static boolean contains(String[] names)
    {
        if (names == null)
            return false;
        for (int i = 0; i < names.length; i++)
        {
            // The match is exact and case-sensitive, and every entry must be non-null.
            if (names[i].equals("BACKUP_CONFIG_ELEMENT_REF"))
                return true;
        }
        return false;
    }
}
