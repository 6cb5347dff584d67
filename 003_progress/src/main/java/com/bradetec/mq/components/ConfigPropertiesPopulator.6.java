package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.Reference;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import progress.message.broker.Acceptor;
import progress.message.broker.AcceptorHolder;
import progress.message.broker.RemoteSubscriptionHolder;
import progress.message.net.ESocketConfigException;
import progress.message.security.SecurityCache;
import progress.message.util.EAssertFailure;
import progress.message.util.QueueUtil;
import progress.message.zclient.ProgressGroup;
import progress.message.zclient.ProgressPrincipal;
import progress.message.zclient.QOP;

/**
 * Populates broker properties from configuration elements, such as
 * quality-of-protection, global subscription, replication connection and
 * acceptor settings.
 */
public abstract class ConfigPropertiesPopulator
{   
    /**
     * Keyed by internal group name; each value is an ArrayList of Principals that
     * addExternalUsersToInternalGroups adds as members of that group. Synchronized because it is
     * static state shared by every caller.
     */
    private static Map m_externalUsersToInternalGroup = Collections.synchronizedMap(new HashMap());
    
    /**
     * Values are ProgressGroup instances that addExternalGroup registers in the security cache;
     * the keys are only used to look the values up.
     */
    private static Map m_externalGroupsToAdd = Collections.synchronizedMap(new HashMap());

    /**
     * The main broker properties; also used when acceptors are created at
     * runtime.
     */
    private static volatile Properties m_props;
    
    /**
     * Passed as the fault-tolerant peer flag when acceptors are created at
     * runtime.
     */
    private static boolean s_isBackup = false;

    /**
     * Construct and initialize quality of protection.
     */
    private static void getQoPs(
        IElement[] qopConfigElems,
        Map<String, Object> qops,
        ConfigurationChangeBindHelper bindHelper)
    {
        // Builds one QOP per configured resource, keyed by resource name (a security subject for
        // queues), and binds change handlers so later edits to that entry are tracked.
        String qopName = null;
        String resourceType = null;
        String resourceName = null;
        IElement qopConfigElem = null;
        IAttributeSet das = null;
        QOP qop = null;
        int qopType = 0;
        for(int i = 0; i < qopConfigElems.length; i++)
        {
            qopConfigElem = qopConfigElems[i];
            das = qopConfigElem.getAttributes();
            
            qopName = (String) das.getAttribute("QOP");
            
            resourceType = (String) das.getAttribute("RESOURCE_TYPE");

            resourceName = (String) das.getAttribute("RESOURCE_NAME");
            // resourceType and qopName are dereferenced without a null check, so every entry must
            // carry RESOURCE_TYPE and QOP or this throws NullPointerException.
            if(resourceType.equalsIgnoreCase("queue"))
            {
                // Queue names must be given without the "$Q." prefix, because
                // queueNameToSecSubject produces the subject form itself; a prefixed name is
                // rejected rather than converted twice.
                if(resourceName.startsWith("$Q."))
                {
                    throw new EAssertFailure("RESOURCE_NAME " +
                        resourceName +
                        " cannot have prefix " +
                        "$Q.");
                }
                
                resourceName = QueueUtil.queueNameToSecSubject(resourceName);
            }

            // qopType is declared outside the loop, so a QOP name other than NONE, INTEGRITY or
            // PRIVACY silently reuses the previous entry's type (0 for the first entry).
            if(qopName.equalsIgnoreCase("NONE"))
            {
                qopType = 0;
            }
            else if(qopName.equalsIgnoreCase("INTEGRITY"))
            {
                qopType = 1;
            }
            else if(qopName.equalsIgnoreCase("PRIVACY"))
            {
                qopType = 2;
            }

            qop = new QOP(qopType);
            // A later entry with the same resource name replaces the earlier QOP in the map.
            qops.put(resourceName, qop);
            
            bindHelper.bindRemoveQoPChangeHandler(resourceName, das);
            bindHelper.bindQoPTypeChangeHandler(resourceName, das);
        }
        
        //
        // translate $SonicMQ-Root-Subject QOP
        //      
        Object rootQop = qops.get("#");
        // The "#" entry is also stored under the root-subject name, so both keys map to the same
        // QOP object.
        if(rootQop != null)
        {
            qops.put("$SonicMQ-Root-Subject", rootQop);
        }
    }
    
    /**
     * Builds the global subscription list: one RemoteSubscriptionHolder per topic rule, holding
     * the rule's node names, stored under GLOBAL_SUBSCRIPTIONS_VECTOR.
     */
    private static void getGlobalSubscriptionConfig(
        IElement remoteSubConfigElem,
        Properties props,
        ConfigurationChangeBindHelper bindHelper)
    {
        RemoteSubscriptionHolder remoteSubHolder = null;
        Vector remoteSubs = new Vector();
        String topicName = null;
        String nodeName = null;
        
        IAttributeSet das = remoteSubConfigElem.getAttributes();
        if(das != null)
        {
            IAttributeSet gsas = (IAttributeSet) das.getAttribute("SUBSCRIPTIONS");
            if(gsas != null)
            {
                // The add-rule handler is bound even when no rules exist yet, so rules added later
                // are still picked up.
                bindHelper.bindAddNewGSRuleChangeHandler(gsas);
                IAttributeSet as = null;
                IAttributeSet attrs = null;
                HashMap map = gsas.getAttributes();
                Set set = map.entrySet();
                Iterator it = set.iterator();
                Map.Entry me = null;
                while(it.hasNext())
                {
                    me = (Map.Entry) it.next();
                    if(me == null)
                    {
                        continue;
                    }
                    attrs = (IAttributeSet) me.getValue();
                    if(attrs == null)
                    {
                        continue;                        
                    }
                    topicName = (String) attrs.getAttribute("TOPIC");
                    bindHelper.bindRemoveGSRuleChangeHandler(topicName,attrs);
                    remoteSubHolder = new RemoteSubscriptionHolder(topicName);
                    as = (IAttributeSet) attrs.getAttribute("NODES");
                    // A rule with no NODES set gets a remove handler but is not added to the
                    // vector and gets no update handler.
                    if(as != null)
                    {
                        for(Iterator iterator = as.getAttributes().values().iterator(); iterator.hasNext();) 
                        {
                            nodeName = (String)iterator.next();
                            remoteSubHolder.addNode(nodeName);
                        }
                        remoteSubs.addElement(remoteSubHolder);
                        
                        bindHelper.bindUpdateGSRuleChangeHandler(
                            topicName, 
                            remoteSubHolder.getNodes(), 
                            attrs);
                    }
                }
            }
        }
        // Always stored, even if empty, so readers of the property never see it missing.
        props.put("GLOBAL_SUBSCRIPTIONS_VECTOR", remoteSubs);    
    }
    
    /**
     * Missing attributes fall back to defaults: protocol TCP, both ports 22506 and weight 1. For
     * example, a connection with only PRIMARY_PORT 30000 gets backup port 22506 and weight 1.
     */
    public static ReplicationConnDef getReplicationConnDef(String name, IAttributeSet rcas)
    {        
        String protocol = (String) rcas.getAttribute("PROTOCOL");
        if(protocol == null)
        {
            protocol = "TCP";
        }
        String primaryAddr = (String) rcas.getAttribute("PRIMARY_ADDR");
        Integer boxedPrimaryPort = (Integer) rcas.getAttribute("PRIMARY_PORT");
        int primaryPort = (boxedPrimaryPort != null) ? boxedPrimaryPort.intValue() : 22506;
        
        String backupAddr = (String) rcas.getAttribute("BACKUP_ADDR");
        Integer boxedBackupPort = (Integer) rcas.getAttribute("BACKUP_PORT");
        int backupPort = (boxedBackupPort != null) ? boxedBackupPort.intValue() : 22506;
        
        Integer boxedWeight = (Integer) rcas.getAttribute("WEIGHT");
        int weight = (boxedWeight != null) ? boxedWeight.intValue() : 1;
        
        // Requires m_props to be set and to hold USE_DYNAMIC_HOST_BINDING as a Boolean;
        // auto-unboxing throws NullPointerException if it is absent.
        Boolean useDynamicHost = (Boolean) m_props.get("USE_DYNAMIC_HOST_BINDING");
        String privateHost = null;
        String publicHost = null;
        // With dynamic host binding on, the private host comes from the bradetec.mf.privateHost
        // system property and the public host is derived from it; otherwise both stay null.
        if (useDynamicHost) {
            privateHost = System.getProperty("bradetec.mf.privateHost");
            publicHost = getPublicHost(privateHost);
        }

        ReplicationConnDef conndef = new ReplicationConnDef(name,
                                                            protocol, 
                                                            primaryAddr, 
                                                            primaryPort, 
                                                            backupAddr, 
                                                            backupPort, 
                                                            weight, 
                                                            null,
                                                            rcas,
                                                            privateHost,
                                                            publicHost);
        
        return conndef;
    }
    
    private static void getReplicationConnectionConfig(
        IComponentContext context,
        IElement rcce, 
        Properties props,
        ConfigurationChangeBindHelper bindHelper)
            throws ESocketConfigException
    {
        // Every replication connection is keyed by its NAME attribute, not by its key in the list,
        // so two connections with the same NAME leave only the last one in the table.
        IAttributeSet clas = rcce.getAttributes();
        IAttributeSet clist = (IAttributeSet) clas.getAttribute(
            "REPLICATION_CONNECTIONS");
        
        // Bound before the loop so channels added later are tracked even when the list is empty.
        bindHelper.bindAddNewReplicationChannelChangeHandler(clist);
        
        Hashtable replicationConns = new Hashtable();
        
        for(Iterator keys = clist.getAttributes().keySet().iterator(); keys.hasNext();)
        {
            String key = (String) keys.next();
            IAttributeSet conn = (IAttributeSet) clist.getAttribute(key);
            String name = (String) conn.getAttribute("NAME");
            ReplicationConnDef conndef = getReplicationConnDef(name,conn);
            replicationConns.put(name, conndef);
        }
            
        props.put(
            "REPLCONNS_TABLE",
            replicationConns);
    }

    private static final void addExternalUsersToInternalGroups(SecurityCache cache)
    {
        // Early exit keeps the security cache untouched when there is nothing to map.
        if(m_externalUsersToInternalGroup.isEmpty())
        {
            return;
        }
        
        try
        {
            Iterator iter = m_externalUsersToInternalGroup.keySet().iterator();
            
            String internalGroupName = null;
            ArrayList externalUsers = null;
            ProgressPrincipal p = null;
            
            while(iter.hasNext())
            {
                internalGroupName = (String) iter.next();
                externalUsers = (ArrayList) m_externalUsersToInternalGroup.get(internalGroupName);
                
                p = cache.getPrincipal(internalGroupName);
                
                // Entries are skipped if the internal group is unknown or is a plain principal
                // rather than a group, or if they have no users.
                if(externalUsers == null || externalUsers.isEmpty() || !(p instanceof ProgressGroup))
                {
                    continue;
                }
                
                ProgressGroup g = (ProgressGroup) p;
                
                for(Iterator iterator = externalUsers.iterator(); iterator.hasNext();)
                {
                    g.addMember((Principal) iterator.next());
                }
            }
            
        }
        catch(Exception e)
        {
            // Any failure stops the remaining mappings and is logged as a warning, not rethrown,
            // so security setup continues.
            String s = progress.message.broker.prAccessor.getString("STR360");
            logMessageWarning(e, s);
        }
    }

    private static final void addExternalGroup(SecurityCache cache)
    {
        try {
            // Adds each pending external group to the cache. A failure stops the remaining
            // additions and is only logged.
            if(m_externalGroupsToAdd != null && !m_externalGroupsToAdd.isEmpty()) {
                
                Iterator iter = m_externalGroupsToAdd.keySet().iterator();

                while(iter.hasNext()) {
                    Object key = iter.next();
                    Object value = m_externalGroupsToAdd.get(key);
                    cache.addGroup((ProgressGroup) value);
                }
            }
        } catch(Exception e) {
            String s = progress.message.broker.prAccessor.getString("STR361");
            logMessageWarning(e, s);
        }
    }

    private static void logMessageWarning(Exception e, String s)
    {
        // Severity level 2 matches the other warning logs in this class.
        BrokerComponent.getComponentContext().logMessage(s, e, 2);
    }

    private static void getFTPeerAcceptorConfig(
            IComponentContext context,
            IElement ace,
            Properties props,
            boolean isClustered)
        throws ESocketConfigException
    { 
        getAcceptorConfig(context, ace, props, isClustered, "FTPEER_ACCEPTOR_HOLDER", true);
    }

    private static void getAcceptorConfig(
            IComponentContext context,
            IElement ace,
            Properties props,
            boolean isClustered)
        throws ESocketConfigException
    {   
        getAcceptorConfig(context, ace, props, isClustered, "ACCEPTOR_HOLDER", false);
    }

    private static void getAcceptorConfig(
            IComponentContext context,
            IElement ace,
            Properties props,
            boolean isClustered,
            String holderKey,
            boolean isFTPeer)
        throws ESocketConfigException
    {
        // Builds an AcceptorHolder from the acceptor configuration and stores it in props under
        // holderKey. The fault-tolerant peer variant skips the HTTP defaults and uses its own key,
        // so the two holders never overwrite each other.
        AcceptorHolder holder = new AcceptorHolder();
        
        IAttributeSet das = ace.getAttributes();
        
        IAttributeSet hpas =
            (IAttributeSet) das.getAttribute("HTTP_PARAMETERS");

        IAttributeSet daas = (IAttributeSet) das.getAttribute("DEFAULT_ACCEPTORS");
            
        IAttributeSet alas = (IAttributeSet) das.getAttribute("ACCEPTORS");
        
        if(hpas != null && !isFTPeer)
        {
            getDefaultHTTPAttributes(hpas, props);
        }

        // The PRIMARY_ACCEPTOR_REF reference must be present; the interbroker reference is
        // optional and falls back to the primary acceptor's ID.
        Reference primaryAcceptorRef = (Reference) daas.getAttribute("PRIMARY_ACCEPTOR_REF");
        String paCID = primaryAcceptorRef.getElementName();

        String iaCID = null;
        Reference interbrokerAcceptorRef = (Reference) daas.getAttribute("INTERBROKER_ACCEPTOR_REF");
        if(interbrokerAcceptorRef != null)
        {
            iaCID = interbrokerAcceptorRef.getElementName();
        }
        else
        {
            iaCID = paCID;
        }
        
        String defaultRoutingURL = (String) daas.getAttribute("DEFAULT_ROUTING_URL");

        // paCID and iaCID tell processAcceptor which configured acceptors to assign as primary and
        // interbroker.
        processAcceptorsSet(context, holder, alas, props, paCID, iaCID, isFTPeer);

        // If there wasn't an explicitly defined interbroker acceptor, then
        // just point the interbroker acceptor to the same one as the primary
        if (isClustered)
        {
            // In a cluster the holder must always have an interbroker acceptor; it falls back to
            // the primary one if processing did not set it, for example because that acceptor
            // failed and was skipped.
            Acceptor ia = holder.getInterbrokerAcceptor();
            if (ia == null)
            {
                Acceptor pa = holder.getPrimaryAcceptor();
                holder.setInterbrokerAcceptor(pa);
            }
        }
        
        // set a configured, non-empty default routing URL on the holder
        if( defaultRoutingURL != null && !"".equals(defaultRoutingURL) ){
        	holder.setDefaultRoutingURL(defaultRoutingURL);
        }
        
        props.put(holderKey, holder);    
    }

    /**
     * Iterates over the set of Acceptors configured in the main broker
     * configuration.  Collects resulting Acceptors into the AcceptorHolder.
     * Acceptors that fail to configure are logged and skipped.
     *
     * @param context The component context to read configurations from
     * @param holder The current Acceptor set.  New instances are added here
     * @param alas The attributeset for Acceptor configurations
     *
     * @throws ESocketConfigException
     */
    private static void processAcceptorsSet(IComponentContext context,
        AcceptorHolder holder,
        IAttributeSet alas,
        Properties mainProps,
        String paCID,
        String iaCID,
        boolean isFTPeer)
            throws ESocketConfigException
    {
        // Each entry is a Reference to a separate acceptor configuration element that is loaded
        // and processed on its own.
        for(Iterator iterator = alas.getAttributes().values().iterator();
            iterator.hasNext();)
        {
            Reference ref = (Reference)iterator.next();
            String adceCID = ref.getElementName();
            IElement adce = context.getConfiguration(adceCID, true);
            try
            {
                processAcceptor(context, holder, adce, mainProps, paCID, iaCID, isFTPeer);
            }
            catch(ESocketConfigException e)
            {
                context.logMessage(
                    "Acceptor configuration failure, trace follows...",
                    e, 2);
            }
        }
    }
    

    /**
     * Used to construct a new Acceptor at runtime which makes reference to
     * the specified Acceptor config element id.  The primary and interbroker
     * acceptors are read from the primary broker's acceptor configuration.
     *
     * @param context to get config from
     * @param configID - the configElement id for a Acceptor
     * @param primayBrokerConfig - the full primary broker element config
     * @return Acceptor object or null if the config element cannot be found
     * or is an HTTP tunneling acceptor.
     * @throws ESocketConfigException
     */
    static Acceptor newAcceptor(IComponentContext context,
                                AcceptorHolder holder,
                                String configID,
                                IElement primayBrokerConfig)
        throws ESocketConfigException
    {
        // The primary and interbroker IDs are read again from the live broker configuration, not
        // from m_props, so runtime additions are classified the same way as acceptors created at
        // startup.
        IElement acceptorConfig = context.getConfiguration(configID, true);
        if (acceptorConfig == null) {
            return null;
        }

        // If we are trying to load an HTTP acceptor, warn the user and return
        // null without throwing an exception
        if ("MQ_ACCEPTOR_TUNNELING".equals(acceptorConfig.getIdentity().getType())) {
            IAttributeSet das = acceptorConfig.getAttributes();
            String acceptorName = (String)das.getAttribute("ACCEPTOR_NAME"); 
            String acceptorURL =(String)das.getAttribute("ACCEPTOR_URL");
            context.logMessage(
                acceptorName + ": dynamic configuration of HTTP acceptor on " + acceptorURL + " not supported, reload required", 
                2);
            return null;
        }

        // Drill out the acceptor DCE definition from the primary broker's
        // configuration.
        IAttributeSet das = BrokerComponent.getComponentContext().getConfiguration(true).getAttributes();
        IAttributeSet cers =
            (IAttributeSet) das.getAttribute("CONFIG_ELEMENT_REFERENCES");
        Reference aref =
            (Reference) cers.getAttribute("ACCEPTOR_CONFIG_ELEMENT_REF");
        das = context.getConfiguration(aref.getElementName(), true).getAttributes();
        IAttributeSet daas = (IAttributeSet)
            das.getAttribute("DEFAULT_ACCEPTORS");
        Reference primaryAcceptorRef =
            (Reference) daas.getAttribute("PRIMARY_ACCEPTOR_REF");
        String paCID = primaryAcceptorRef.getElementName();
        String iaCID = null;
        Reference interbrokerAcceptorRef =
            (Reference) daas.getAttribute("INTERBROKER_ACCEPTOR_REF");
        if (interbrokerAcceptorRef != null) {
            iaCID = interbrokerAcceptorRef.getElementName();
        } else {
            iaCID = paCID;
        }

        // Uses the stored main properties and the s_isBackup flag, because this path has no
        // properties or peer flag passed in by a caller.
        return processAcceptor(context,
                               holder,
                               acceptorConfig, m_props,
                               paCID,
                               iaCID,
                               s_isBackup);
    }

}
