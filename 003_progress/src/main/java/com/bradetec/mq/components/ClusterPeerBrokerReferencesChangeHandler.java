/*
 * Rebuilds a broker's peer information when its BACKUP_CONFIG_ELEMENT_REF attribute is added,
 * changed or removed. It also exposes refreshPeerInfo, which the acceptor handlers share.
 * refreshPeerInfo recomputes the holder from configuration and replaces the broker's entry in the
 * component's peer table. When the interbroker hook is set, it also passes the holder to the
 * interbroker configuration bean.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IElement;

import java.io.IOException;
import java.util.Hashtable;

import progress.message.broker.FTPairPeerInfoHolder;
import progress.message.broker.InterbrokerHook;
import progress.message.db.EDatabaseException;
import progress.message.interbroker.IBConfigBean;
import progress.message.interbroker.Interbroker;

public class ClusterPeerBrokerReferencesChangeHandler implements IAttributeChangeHandler
{
    private String m_bname;

    private IElement m_primarybce;

    private IComponentContext m_context = null;
	private BrokerComponent m_component = null;

    public ClusterPeerBrokerReferencesChangeHandler(IComponentContext context, IElement primarybce, String bname)
    {
        m_context = context;
        m_primarybce = primarybce;
		m_bname = bname;
		m_component = BrokerComponent.getBrokerComponent();
    }

    @Override
    public void itemDeleted()
    {
    }


	@Override
	public void itemModified(Object newValue)
    {
        IDeltaAttributeSet delta = (IDeltaAttributeSet) newValue;

        String[] newAttributes = delta.getNewAttributesNames();
        String[] modifiedAttributes = delta.getModifiedAttributesNames();
        String[] deletedAttributes = delta.getDeletedAttributesNames();

        // A match in any of the three lists triggers one refresh and returns, because
        // refreshPeerInfo recomputes from current configuration rather than from the delta.
        for (int i = 0; i < newAttributes.length; i++)
        {
            if (newAttributes[i].equals("BACKUP_CONFIG_ELEMENT_REF"))
            {
                // just refresh the state on MQ package
                refreshPeerInfo(m_component, m_context, m_primarybce, m_bname);
                return;
            }
        }

        for (int i = 0; i < modifiedAttributes.length; i++)
        {
            if (modifiedAttributes[i].equals("BACKUP_CONFIG_ELEMENT_REF"))
            {
                // just refresh the state on MQ package
                refreshPeerInfo(m_component, m_context, m_primarybce, m_bname);
                return;
            }
        }

        for (int i = 0; i < deletedAttributes.length; i++)
        {
            if (deletedAttributes[i].equals("BACKUP_CONFIG_ELEMENT_REF"))
            {
                // just refresh the state on MQ package
                refreshPeerInfo(m_component, m_context, m_primarybce, m_bname);
                return;
            }
        }
    }

	public static void refreshPeerInfo(BrokerComponent component, IComponentContext context,
									   IElement primarybce, String bname)
	{
		FTPairPeerInfoHolder holder = ConfigPropertiesPopulator.getFTPairPeerInfoHolder(
			context, bname, primarybce);

		// The old entry is removed before the new one is added, so a null holder leaves the broker
		// with no entry at all rather than a stale one.
		Hashtable peerInfoTable = component.getPeerInfoTable();
		if (peerInfoTable != null)
		{
			peerInfoTable.remove(bname);
		}


		if (holder != null)
		{
			// The table is created only when needed and registered on the component, so later
			// calls see the same instance.
			if (peerInfoTable == null)
			{
				peerInfoTable = new Hashtable();
				component.setPeerInfoTable(peerInfoTable);
			}

			peerInfoTable.put(bname, holder);
		}

		try
		{
			// The bean receives the holder even when it is null. Database and I/O failures from
			// this step are swallowed, and the local table stays updated regardless.
			if (InterbrokerHook.isSet())
			{
				IBConfigBean configBean = Interbroker.getInterbroker().getConfigConnectionMgr().getConfigBean();
				configBean.newBroker(bname, holder);
			}
		}
		catch (EDatabaseException e)
		{
		}
		catch (IOException e)
		{
		}
	}
}
