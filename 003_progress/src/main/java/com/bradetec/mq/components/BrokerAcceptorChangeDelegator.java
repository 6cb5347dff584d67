package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.NotModifiedAttException;
import com.bradetec.mf.common.config.Reference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import progress.message.broker.Acceptor;
import progress.message.broker.AcceptorHolder;
import progress.message.broker.Broker;
import progress.message.net.ESocketConfigException;
import progress.message.broker.Config;

/**
 * Watches the acceptor configuration of one broker: bound to the configuration references of the
 * broker's (primary) configuration element, it binds change handlers to the broker's acceptors
 * element and to each of its acceptors, and to those of its backup broker if it has one. Which
 * handlers are bound comes from a delegate factory: for this broker itself the fault tolerant
 * pair handlers, which keep the pair's peer information and the clients' acceptor lists up to
 * date; for another broker of the cluster the cluster peer handlers, which refresh the peer
 * information of that broker. Changes of the references themselves go to the references
 * delegates and rebind the acceptor handlers. Acceptors added to or removed from this broker's
 * own acceptor list are created and started, or shut down.
 */
public class BrokerAcceptorChangeDelegator implements IAttributeChangeHandler
{
    private IComponentContext m_context;
    private IElement m_primarybce;
    private String m_bname;
    private boolean m_local;
    /**
     * true when this component runs the backup broker of a fault tolerant pair.
     */
    private boolean m_runningAsBackup;

    private IBrokerAcceptorChangeHandlerDelegateFactory m_factory;

    /**
     * Handlers that get the changes of the configuration references.
     */
    private List m_referencesDelegates;

    /**
     * Attribute sets this delegator bound handlers to, by configuration element name.
     */
    private HashMap m_boundSets = new HashMap();

    private boolean m_unbound = false;

    BrokerAcceptorChangeDelegator(IComponentContext context, IElement primarybce, String bname)
    {
        m_context = context;
        m_primarybce = primarybce;
        m_bname = bname;

        BrokerComponent component = BrokerComponent.getBrokerComponent();
        // If bname is null, or there is no broker component, the broker counts as a cluster peer
        // rather than the local broker.
        m_local = component != null && bname != null && bname.equals(component.getBrokerName());
        // This type comes from the context's own configuration, not from primarybce. It tells
        // which half of the pair this component runs as.
        m_runningAsBackup = BrokerComponent.BACKUP_CONFIG_TYPE.equals(context.getConfiguration(false).getIdentity().getType());
        // The choice of factory is fixed for the delegator's lifetime.
        m_factory = m_local ? (IBrokerAcceptorChangeHandlerDelegateFactory)new FTPairDelegateFactory()
                            : (IBrokerAcceptorChangeHandlerDelegateFactory)new ClusterPeerDelegateFactory();

        // The reference delegates are made once and never rebuilt. Only the acceptor handlers are
        // rebound later.
        m_referencesDelegates = m_factory.createBrokerReferencesChangeHandlerDelegates(context, primarybce, bname);
        bindAcceptorHandlers();
    }

    /**
     * Called before the delegator is dropped: the handlers it bound are removed and later
     * changes are ignored.
     */
    synchronized void prepareToUnbind()
    {
        // The flag is set before the handlers are removed. AcceptorListChangeHandler checks the
        // same flag, so a late list change is ignored.
        m_unbound = true;
        unbindAcceptorHandlers();
    }

    public void itemDeleted()
    {
    }

    public synchronized void itemModified(Object newValue)
    {
        if (m_unbound || newValue == null)
            return;

        // The delegates see every delta before any rebinding, and they see it even if no acceptor
        // reference changed.
        for (Iterator it = m_referencesDelegates.iterator(); it.hasNext();)
        {
            ((IAttributeChangeHandler)it.next()).itemModified(newValue);
        }

        // Another acceptors element or another backup broker: the acceptor handlers follow.
        IDeltaAttributeSet delta = (IDeltaAttributeSet)newValue;
        // If either reference is new, modified or deleted, all acceptor handlers are rebuilt,
        // including those that did not change.
        if (refersToAcceptors(delta.getNewAttributesNames())
            || refersToAcceptors(delta.getModifiedAttributesNames())
            || refersToAcceptors(delta.getDeletedAttributesNames()))
        {
            // Unbinding first clears m_boundSets. Without that, bindAcceptorHandler would skip
            // every acceptor that is already listed.
            unbindAcceptorHandlers();
            bindAcceptorHandlers();
        }
    }

    private static boolean refersToAcceptors(String[] names)
    {
        if (names == null)
            return false;
        for (int i = 0; i < names.length; i++)
        {
            if (names[i].equals("ACCEPTOR_CONFIG_ELEMENT_REF") || names[i].equals("BACKUP_CONFIG_ELEMENT_REF"))
                return true;
        }
        return false;
    }

    /**
     * Binds the handlers of the primary's acceptors and, if the broker has a backup, of the
     * backup's acceptors.
     */
    private void bindAcceptorHandlers()
    {
        IAttributeSet cers = (IAttributeSet)m_primarybce.getAttributes().getAttribute("CONFIG_ELEMENT_REFERENCES");
        // The primary is bound first with primary=true, so an acceptor shared with the backup
        // keeps its primary handlers.
        bindAcceptorHandlers(m_primarybce, true);

        Reference backupRef = (Reference)cers.getAttribute("BACKUP_CONFIG_ELEMENT_REF");
        // Without a backup reference, or if its element is missing, only the primary is bound.
        if (backupRef != null)
        {
            IElement backupbce = m_context.getConfiguration(backupRef.getElementName(), true);
            if (backupbce != null)
                bindAcceptorHandlers(backupbce, false);
        }
    }

    private void bindAcceptorHandlers(IElement bce, boolean primary)
    {
        // This is the broker element's name, which is passed to the delegates. The acceptors
        // element is registered under its own name below.
        String configElemName = bce.getIdentity().getName();
        IAttributeSet cers = (IAttributeSet)bce.getAttributes().getAttribute("CONFIG_ELEMENT_REFERENCES");
        Reference aref = (cers == null) ? null : (Reference)cers.getAttribute("ACCEPTOR_CONFIG_ELEMENT_REF");
        // An element with no acceptors reference, or whose acceptors element cannot be found,
        // binds nothing.
        if (aref == null)
            return;
        IElement ace = m_context.getConfiguration(aref.getElementName(), true);
        if (ace == null)
            return;
        IAttributeSet aas = ace.getAttributes();

        // The factories return mutable lists because the list handler may be added here. That
        // handler is added only for the element of the broker this component runs as: the primary
        // element on a primary, the backup element on a backup. For example, a backup binding the
        // primary element gives true != true, which is false.
        List delegates = m_factory.createAcceptorsChangeHandlerDelegates(m_context, m_primarybce, m_bname, primary, configElemName);
        // The broker this component runs as also creates and removes acceptors as its list
        // changes.
        if (m_local && primary != m_runningAsBackup)
            delegates.add(new AcceptorListChangeHandler(aas, primary, configElemName));
        register(ace.getIdentity().getName(), aas, delegates);

        IAttributeSet alas = (IAttributeSet)aas.getAttribute("ACCEPTORS");
        if (alas == null)
            return;
        // Only Reference values are bound; all other entries in ACCEPTORS are skipped.
        for (Iterator it = alas.getAttributes().values().iterator(); it.hasNext();)
        {
            Object ref = it.next();
            if (ref instanceof Reference)
                bindAcceptorHandler(((Reference)ref).getElementName(), primary, configElemName);
        }
    }

    private void bindAcceptorHandler(String acceptorCID, boolean primary, String configElemName)
    {
        // An acceptor that is already bound gets no second set of handlers, whether the element is
        // shared or it was re-added through the list handler.
        if (m_boundSets.containsKey(acceptorCID))
            return;
        IElement adce = m_context.getConfiguration(acceptorCID, true);
        if (adce == null)
            return;
        register(acceptorCID, adce.getAttributes(),
                 m_factory.createAcceptorChangeHandlerDelegates(m_context, m_primarybce, m_bname, primary, configElemName));
    }

    private void register(String configID, IAttributeSet as, List handlers)
    {
        for (Iterator it = handlers.iterator(); it.hasNext();)
        {
            as.registerAttributeChangeHandler(m_context, (IAttributeChangeHandler)it.next());
        }
        // There is one entry per configuration ID. The sets recorded here are the only ones
        // unbindAcceptorHandlers reaches.
        m_boundSets.put(configID, as);
    }

    private void unbindAcceptorHandlers()
    {
        for (Iterator it = m_boundSets.values().iterator(); it.hasNext();)
        {
            ((IAttributeSet)it.next()).unregisterAttributeChangeHandler(m_context);
        }
        // After clearing, every acceptor counts as unbound again for bindAcceptorHandler.
        m_boundSets.clear();
    }

    /**
     * Follows the acceptor list of the broker this component runs as: an acceptor added to the
     * list is created and, while the broker is online, started; a removed one is shut down. New
     * acceptors get their change handlers too.
     */
    private class AcceptorListChangeHandler implements IAttributeChangeHandler
    {
        private boolean m_primary;
        private String m_configElemName;
        /**
         * acceptor attribute name in the ACCEPTORS set -> acceptor configuration element name
         */
        private HashMap m_acceptorIDs = new HashMap();

        /**
         * The map is a snapshot taken at bind time. A deleted entry's delta carries only its
         * attribute name, and this map turns that name back into the acceptor's element name.
         */
        AcceptorListChangeHandler(IAttributeSet aas, boolean primary, String configElemName)
        {
            m_primary = primary;
            m_configElemName = configElemName;
            IAttributeSet alas = (IAttributeSet)aas.getAttribute("ACCEPTORS");
            if (alas != null)
            {
                for (Iterator it = alas.getAttributes().entrySet().iterator(); it.hasNext();)
                {
                    Map.Entry e = (Map.Entry)it.next();
                    if (e.getValue() instanceof Reference)
                        m_acceptorIDs.put(e.getKey(), ((Reference)e.getValue()).getElementName());
                }
            }
        }

        public void itemDeleted()
        {
        }

        public void itemModified(Object newValue)
        {
            // This reads the outer delegator's flag, so unbinding also silences this handler.
            if (m_unbound || newValue == null)
                return;
            IDeltaAttributeSet delta = (IDeltaAttributeSet)newValue;
            String[] modified = delta.getModifiedAttributesNames();
            for (int i = 0; i < modified.length; i++)
            {
                // Only changes to ACCEPTORS matter; other attributes in the same delta are
                // ignored.
                if (!modified[i].equals("ACCEPTORS"))
                    continue;
                try
                {
                    Object list = delta.getNewValue(modified[i]);
                    // Only a nested delta is handled. A replacement value that is not a delta is
                    // ignored.
                    if (list instanceof IDeltaAttributeSet)
                        acceptorsChanged((IDeltaAttributeSet)list);
                }
                catch (NotModifiedAttException e)
                {
                    // ignored
                }
            }
        }

        private void acceptorsChanged(IDeltaAttributeSet list)
        {
            BrokerComponent component = BrokerComponent.getBrokerComponent();
            // Without an acceptor holder, nothing is applied, and m_acceptorIDs is not updated
            // either.
            AcceptorHolder holder = (AcceptorHolder)component.getProperties().get("ACCEPTOR_HOLDER");
            if (holder == null)
                return;
            // Acceptors are started only when the component state is 3. In any other state they
            // are created but not started.
            boolean online = component.getState().shortValue() == 3;

            String[] added = list.getNewAttributesNames();
            for (int i = 0; i < added.length; i++)
            {
                try
                {
                    Object ref = list.getNewValue(added[i]);
                    if (!(ref instanceof Reference))
                        continue;
                    String acceptorCID = ((Reference)ref).getElementName();
                    // The ID is recorded before the acceptor is created, so a later deletion finds
                    // it even if creation fails.
                    m_acceptorIDs.put(added[i], acceptorCID);
                    Acceptor acceptor = ConfigPropertiesPopulator.newAcceptor(m_context, holder, acceptorCID, m_primarybce);
                    // If newAcceptor returns null, nothing is started, but the handlers below are
                    // still bound.
                    if (acceptor != null && online)
                        acceptor.start();
                    bindAcceptorHandler(acceptorCID, m_primary, m_configElemName);
                }
                catch (NotModifiedAttException e)
                {
                    // ignored
                }
                catch (ESocketConfigException e)
                {
                    // A failing acceptor is logged, and the rest of the added names are still
                    // processed.
                    m_context.logMessage("Acceptor configuration failure, trace follows...", e, Config.WARNING);
                }
            }

            String[] deleted = list.getDeletedAttributesNames();
            for (int i = 0; i < deleted.length; i++)
            {
                // Names missing from the snapshot are skipped without any error.
                String acceptorCID = (String)m_acceptorIDs.remove(deleted[i]);
                if (acceptorCID == null)
                    continue;
                // The set is dropped from the bound sets, so a later unbind does not reach it, and
                // re-adding the acceptor binds it again.
                m_boundSets.remove(acceptorCID);
                Acceptor acceptor = holder.getAcceptor(acceptorCID);
                if (acceptor != null)
                {
                    // The acceptor is taken out of the holder before it is shut down.
                    holder.removeAcceptor(acceptorCID);
                    acceptor.shutdown();
                }
            }

            // Clients are notified once per delta, and only when something was added or removed
            // while the state is 3.
            if ((added.length > 0 || deleted.length > 0) && online && Broker.getBroker() != null)
                Broker.getBroker().notifyClientsOfAcceptorsChange(null);
        }
    }

    /**
     * The handlers of the broker this component runs as and of its fault tolerant peer.
     */
    private static class FTPairDelegateFactory implements IBrokerAcceptorChangeHandlerDelegateFactory
    {
        /**
         * The local broker gets exactly one handler per level: the references, the acceptors
         * element and each acceptor.
         */
        public List createBrokerReferencesChangeHandlerDelegates(IComponentContext context, IElement primarybce, String bname)
        {
            List result = new ArrayList();
            result.add(new BackupBrokerChangeHandler(context, primarybce, bname));
            return result;
        }

        public List createAcceptorsChangeHandlerDelegates(IComponentContext context, IElement primarybce, String bname,
                                                          boolean primary, String configElemName)
        {
            List result = new ArrayList();
            result.add(new FTPairAcceptorsChangeHandler(context, primarybce, bname, primary, configElemName));
            return result;
        }

        public List createAcceptorChangeHandlerDelegates(IComponentContext context, IElement primarybce, String bname,
                                                         boolean primary, String configElemName)
        {
            List result = new ArrayList();
            result.add(new FTPairAcceptorChangeHandler(context, primarybce, bname, primary, configElemName));
            return result;
        }
    }

    /**
     * The handlers of another broker of the cluster.
     */
    private static class ClusterPeerDelegateFactory implements IBrokerAcceptorChangeHandlerDelegateFactory
    {
        /**
         * Another cluster broker also gets one handler per level, and it never gets the acceptor
         * list handler.
         */
        public List createBrokerReferencesChangeHandlerDelegates(IComponentContext context, IElement primarybce, String bname)
        {
            List result = new ArrayList();
            result.add(new ClusterPeerBrokerReferencesChangeHandler(context, primarybce, bname));
            return result;
        }

        public List createAcceptorsChangeHandlerDelegates(IComponentContext context, IElement primarybce, String bname,
                                                          boolean primary, String configElemName)
        {
            List result = new ArrayList();
            result.add(new ClusterPeerAcceptorsChangeHandler(context, primarybce, bname, primary, configElemName));
            return result;
        }

        public List createAcceptorChangeHandlerDelegates(IComponentContext context, IElement primarybce, String bname,
                                                         boolean primary, String configElemName)
        {
            List result = new ArrayList();
            result.add(new ClusterPeerAcceptorChangeHandler(context, primarybce, bname, primary, configElemName));
            return result;
        }
    }
}
