package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.query.AttributeName;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import progress.message.broker.FTPairPeerInfoHolder;

public abstract class ConfigPropertiesPopulator
{
    
    private static void retriveBrokerSSLAttributesCheckingNull(Properties props, IAttributeSet spas)
    {
        // SSL attributes are copied only when the set is present; a null set leaves props
        // untouched.
        if (spas != null) getBrokerSSLAttributes(spas, props);
    }
    
    private static void getBackupDebugConfig(IAttributeSet bdas, Properties props)
    throws Exception
    {
        Object paramVal = null;
        // The backup broker reads BROKER_DEBUG_PARAMETERS while the primary reads
        // DEBUG_PARAMETERS; both copy the same keys.
        IAttributeSet bdbgas = (IAttributeSet)bdas.getAttribute("BROKER_DEBUG_PARAMETERS");
        if (bdbgas != null)
        {
            paramVal = bdbgas.getAttribute("DS_CONFIGURED");
            // Each put helper skips null values, since Properties, a Hashtable, rejects them; an
            // attribute absent from the set leaves any earlier value in props.
            putDsConfigured(paramVal, props);
            paramVal = bdbgas.getAttribute("DS_DEBUG");
            putDsDebug(paramVal, props);
            paramVal = bdbgas.getAttribute("BROKER_DEBUG");
            putBrokerDebugAttr(paramVal, props);
            paramVal = bdbgas.getAttribute("DEBUG");
            putDebug(paramVal, props);
            paramVal = bdbgas.getAttribute("DEBUG_CALLBACK");
            putDebugCallbackAttr(paramVal, props);
            paramVal = bdbgas.getAttribute("FLOW_DEBUG");
            putFlowDebugAttr(paramVal, props);
            paramVal = bdbgas.getAttribute("DEBUG_NAME");
            putDebugNameAttr(paramVal, props);
            paramVal = bdbgas.getAttribute("DEBUG_DIAGNOSTICS");
            putDebugDiagnosticsAttr(paramVal, props);
            paramVal = bdbgas.getAttribute("DEBUG_THREAD_NAME");
            putDebugThreadNameAttr(paramVal, props);
            paramVal = bdbgas.getAttribute("DEBUG_FT_CONNECTIONS");
            putFtconnectionsAttr(paramVal, props);
            paramVal = bdbgas.getAttribute("DEBUG_FILTERS");
            putDebugFiltersAttr(paramVal, props);
        }
    }
    
    private static void getPrimaryDebugConfig(IAttributeSet das, Properties props)
    throws Exception
    {
        Object paramVal = null;
        IAttributeSet dbgas = (IAttributeSet)das.getAttribute("DEBUG_PARAMETERS");
        if (dbgas != null)
        {
            paramVal = dbgas.getAttribute("DS_CONFIGURED");
            putDsConfigured(paramVal, props);
            paramVal = dbgas.getAttribute("DS_DEBUG");
            putDsDebug(paramVal, props);
            paramVal = dbgas.getAttribute("BROKER_DEBUG");
            putBrokerDebugAttr(paramVal, props);
            paramVal = dbgas.getAttribute("DEBUG");
            putDebug(paramVal, props);
            paramVal = dbgas.getAttribute("DEBUG_CALLBACK");
            putDebugCallbackAttr(paramVal, props);
            paramVal = dbgas.getAttribute("FLOW_DEBUG");
            putFlowDebugAttr(paramVal, props);
            paramVal = dbgas.getAttribute("DEBUG_NAME");
            putDebugNameAttr(paramVal, props);
            paramVal = dbgas.getAttribute("DEBUG_DIAGNOSTICS");
            putDebugDiagnosticsAttr(paramVal, props);
            paramVal = dbgas.getAttribute("DEBUG_THREAD_NAME");
            putDebugThreadNameAttr(paramVal, props);
            paramVal = dbgas.getAttribute("DEBUG_FT_CONNECTIONS");
            putFtconnectionsAttr(paramVal, props);
            paramVal = dbgas.getAttribute("DEBUG_FILTERS");
            putDebugFiltersAttr(paramVal, props);
        }
    }
    
    private static void putDsConfigured(Object paramVal, Properties props)
    {
        if (paramVal != null)
        {
            props.put("DS_CONFIGURED", paramVal);
        }
    }
    
    private static void putDsDebug(Object paramVal, Properties props)
    {
        if (paramVal != null)
        {
            props.put("DS_DEBUG", paramVal);
        }
    }
    
    private static void putBrokerDebugAttr(Object paramVal, Properties props)
    {
        if (paramVal != null)
        {
            props.put("BROKER_DEBUG", paramVal);
        }
    }
    
    private static void putDebug(Object paramVal, Properties props)
    {
        if (paramVal != null)
        {
            props.put("DEBUG", paramVal);
        }
    }
    
    private static void putDebugCallbackAttr(Object paramVal, Properties props)
    {
        if (paramVal != null)
        {
            props.put("DEBUG_CALLBACK", paramVal);
        }
    }
    
    private static void putFlowDebugAttr(Object paramVal, Properties props)
    {
        if (paramVal != null)
        {
            props.put("FLOW_DEBUG", paramVal);
        }
    }
    
    private static void putDebugNameAttr(Object paramVal, Properties props)
    {
        if (paramVal != null)
        {
            props.put("DEBUG_NAME", paramVal);
        }
    }
    
    private static void putDebugDiagnosticsAttr(Object paramVal, Properties props)
    {
        if (paramVal != null)
        {
            props.put("DEBUG_DIAGNOSTICS", paramVal);
        }
    }
    
    private static void putDebugThreadNameAttr(Object paramVal, Properties props)
    {
        if (paramVal != null)
        {
            props.put("DEBUG_THREAD_NAME", paramVal);
        }
    }
    
    private static void putFtconnectionsAttr(Object paramVal, Properties props)
    {
        if (paramVal != null)
        {
            props.put("DEBUG_FT_CONNECTIONS", paramVal);
        }
    }
    
    private static void putDebugFiltersAttr(Object paramVal, Properties props)
    {
        if (paramVal != null)
        {
            props.put("DEBUG_FILTERS", paramVal);
        }
    }
    
    
    private static void getExternalSecurityDomainInfo( String usersDir,
            IComponentContext context, Properties props, ConfigurationChangeBindHelper bindHelper)
    {
        // usersDir must contain a "/"; lastIndexOf returns -1 otherwise and substring then throws.
        int index = usersDir.lastIndexOf("/");
        String domainDir = usersDir.substring(0, index);
        // substring never returns null, so this check never returns early.
        if (domainDir == null) return;
        String descriptorName = domainDir + "/" + "_MFDomainDescriptor";
        IElement element = null;        
        try
        {
            // Any failure to load the domain descriptor is treated like a missing descriptor and
            // the method returns without setting props.
            element = context.getConfiguration(descriptorName, true);
        }catch (Exception e)
        {
            
        }
        if (element == null)
            return;
        ExternalDomainAuthSPIConfig authenticationSPIFactory = new ExternalDomainAuthSPIConfig();
        IAttributeSet authenticationDomainAttributeSet = element.getAttributes();
        AttributeName name = new AttributeName("EXTERNAL");
        Boolean flag = (Boolean) element.getAttribute(name);
        // A missing EXTERNAL flag counts as not external but, unlike an explicit false, processing
        // continues and the config is still stored in props.
        if ( flag != null )
        {
            authenticationSPIFactory.setExternalDomainFlag(flag);
            if (!flag.booleanValue()) return;
        }else
        {
            authenticationSPIFactory.setExternalDomainFlag(Boolean.FALSE);
        }
        name = new AttributeName("DOMAIN_NAME");
        String s = (String)element.getAttribute(name);
        if (s != null)
            authenticationSPIFactory.setExternalDomainName(s);
        name = new AttributeName("GROUP_MAP");
        IAttributeSet attributeSet = (IAttributeSet)element.getAttribute(name);
        if (attributeSet != null)
        {
            HashMap groupMap = attributeSet.getAttributes();
            if (groupMap != null)
            {
                Iterator iter = groupMap.keySet().iterator();
                while (iter.hasNext())
                {
                    String key = (String) iter.next();
                    if (key != null)
                    {
                        // Each entry is written back with its own value, leaving the group map
                        // contents unchanged.
                        String values = (String) groupMap.get(key);
                        groupMap.put(key, values);
                    }
                }
            }
            authenticationSPIFactory.setGroupMap(groupMap);
            bindHelper.bindExternalDomainGroupMapChangeHandler(attributeSet);
        }
        name  = new AttributeName( "AUTH_SPI" ); 
        Reference ref = (Reference)element.getAttribute(name);
        // With no AUTH_SPI reference, the SPI name, class name and classpath are left unset.
        s = ref == null ? null : ref.getElementName(); 
        if (s != null)
        {
            authenticationSPIFactory.setReferenceName(s);
            IElement e = context.getConfiguration(s, true);
            if (e != null)
            {
                attributeSet = e.getAttributes();
                if (attributeSet != null)
                {
                    name  = new AttributeName( "AUTH_SPI_NAME" ); 
                    s = (String) attributeSet.getAttribute(name);
                    if (s != null)
                        authenticationSPIFactory.setAuthSPIName(s);
                    name  = new AttributeName( "CLASS_NAME" ); 
                    s = (String) attributeSet.getAttribute(name);
                    if (s != null)
                        authenticationSPIFactory.setClassName(s);
                    name  = new AttributeName( "CLASSPATH" ); 
                    IAttributeList list = (IAttributeList) attributeSet.getAttribute(name);
                    if (list != null)
                        authenticationSPIFactory.setClasspath(list.getItems());
                    bindHelper.bindAuthSPIDefinationChangeHandler(attributeSet);
                }
            }
        }
        name  = new AttributeName( "AUTH_SPI_CONNECTION_PARAMETERS" ); 
        attributeSet = (IAttributeSet)element.getAttribute(name);
        if (attributeSet != null)
        {
            authenticationSPIFactory.setAttributeSettings(attributeSet.getAttributes());
            bindHelper.bindAuthSPIAttributeSettingsChangeHandler(attributeSet);
        }
        // The name change handler is bound to the whole descriptor attribute set whether or not an
        // SPI reference was found.
        bindHelper.bindExternalDomainAuthSPINameChangeHandler(authenticationDomainAttributeSet);
        props.put("ExternalDomainAuthSpiConfig", authenticationSPIFactory);

    }

    // getClusterPeerInfo - Fills peer info hash table if appropriate.
    private static void getClusterPeerInfo(IComponentContext context,
        IElement cce, Properties props, AttributesHolder attributesHolder, 
        ConfigurationChangeBindHelper bindHelper)
    {
        IAttributeSet das = cce.getAttributes();
        attributesHolder.setTopLevelClusterPeerAttributeSet(das);
        String clusterName = (String)das.getAttribute("CLUSTER_NAME");
        if (clusterName != null)
            props.put("CLUSTER_NAME", clusterName);
        String clusterRoutingNodeName = (String)das.getAttribute("ROUTING_NODE_NAME");
        String brokerName = (String)props.get("BROKER_NAME");
        String routingNodeName = (String)props.get("ROUTING_NODE_NAME");
        AttributeName an = new AttributeName("CLUSTER_MEMBERS");
        IAttributeSet peersAS = (IAttributeSet)das.getAttribute(an);
        Hashtable peerInfoTable = new Hashtable();
        if (peersAS != null)
        {
            Hashtable h = new Hashtable();
            Iterator it = peersAS.getAttributes().entrySet().iterator();
            HashMap brokerNameMap = new HashMap();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry)it.next();
                String attributeName = (String) entry.getKey();
                Reference peerBrokerRef = (Reference)entry.getValue();
                String buceStr = peerBrokerRef.getElementName();
                boolean needUpdates = true;
                // Configuration is requested with updates enabled so later changes to the peer
                // broker can reach the bound change handlers.
                IElement buce = context.getConfiguration(buceStr, needUpdates);
                IAttributeSet buas = buce.getAttributes();
                String peerBrokerName = (String)buas.getAttribute("BROKER_NAME");
                IAttributeSet peerRAS = (IAttributeSet)buas.getAttribute("BROKER_ROUTING_PARAMETERS");
                String peerRoutingNodeName = (String)peerRAS.getAttribute("ROUTING_NODE_NAME");
                // The routing node name check runs only when the cluster has no routing node name
                // of its own; a mismatch is logged, not rejected.
                if ( (clusterRoutingNodeName == null || clusterRoutingNodeName.length() == 0) &&
                        !peerRoutingNodeName.equals(routingNodeName))
                {
                    String conflict = MessageFormat.format(prAccessor.getString(
                    "CLUSTERED_ROUTING_NODE_NAME_MISMATCH"),    peerBrokerName, peerRoutingNodeName,
                    brokerName, routingNodeName, clusterName);
                    context.logMessage(conflict, 2);
                }
                // Maps the cluster member attribute name to the peer broker name so the peer
                // update handler can tell which broker a member entry refers to.
                brokerNameMap.put(attributeName, peerBrokerName);
                FTPairPeerInfoHolder holder = getFTPairPeerInfoHolder(context, peerBrokerName, buce);
                // Hashtable rejects null values
                if ( holder != null)
                    h.put(peerBrokerName, holder);
                // The same holder goes into two tables; only peerInfoTable is stored in props.
                if ( holder != null)
                    peerInfoTable.put(peerBrokerName, holder);
                bindHelper.bindBrokerAcceptorChangeDelegator(peerBrokerName, buce);
            }
            bindHelper.bindClusterPeerUpdateChangeHandler(clusterName, peersAS, brokerNameMap);
            // PEER_INFO_HASHTABLE is set only when the cluster has a member set; with no members
            // the key is left unset.
            props.put("PEER_INFO_HASHTABLE", peerInfoTable);
        }
    }

    // getPeerAcceptorInfo - collects the peer URLs per acceptor.
    // If peerDefaultRoutingURL is not empty, it is used for the peer
    // acceptors whose protocol matches it.
    private static void getPeerAcceptorInfo(IComponentContext context,
        IElement ace, String peerDefaultRoutingURL, Hashtable peerAcceptorTable, 
        String peerName, boolean isPeerPrimary,
        Hashtable peerProtocolsTable)
    {
        boolean hasPeerDefaultRoutingURL = false;
        //first save off the protocol used by the peer default URL
        String pdruProtocolType=null;
        // An empty default routing URL counts as absent, so null and "" both fall through to the
        // external or listening URL branches.
        if ( peerDefaultRoutingURL != null && !"".equals(peerDefaultRoutingURL))
        {
            hasPeerDefaultRoutingURL = true;
            if ( peerDefaultRoutingURL.startsWith("ssl://") ||
            peerDefaultRoutingURL.startsWith("SSL://"))
            {
                pdruProtocolType = "SSL";
            }
            else if ( peerDefaultRoutingURL.startsWith("http://") ||
            peerDefaultRoutingURL.startsWith("HTTP://"))
            {
                pdruProtocolType = "HTTP";
            }
            else if ( peerDefaultRoutingURL.startsWith("https://") ||
            peerDefaultRoutingURL.startsWith("HTTPS://"))
            {
                pdruProtocolType = "HTTPS";
            }
            else
            {
                pdruProtocolType = "TCP";
            }
        }
        Vector peerURLList = null;
        AttributeName an = new AttributeName("ACCEPTORS");
        IAttributeSet alas = (IAttributeSet)ace.getAttribute(an);
        Iterator iterator = alas.getAttributes().values().iterator();
        while (iterator.hasNext())
        {
            Reference ref = (Reference)iterator.next();
            String pbaCID = ref.getElementName();
            IElement pbaCE = context.getConfiguration(pbaCID, true);
            IAttributeSet pbadas = pbaCE.getAttributes();
            String acceptorName = (String) pbadas.getAttribute
            ("ACCEPTOR_NAME");
            String externalURL = (String) pbadas.getAttribute("ACCEPTOR_EXTERNAL_URL");
            //Among the publicized urls, one is selected in the following
            //priority order:
            //1) explicitly specified external routing URL
            //2) default routing url of the peer
            //3) actual listening url.
            if ( externalURL != null && externalURL.trim().length() != 0 )
            {
                peerURLList = createVectorAndAddTable(acceptorName, peerAcceptorTable);
                peerURLList.addElement(externalURL);
            }
            else if ( hasPeerDefaultRoutingURL )
            {
                //Peer has default routing URL, look for the listening protocol
                //matching the peer.
                peerURLList = (Vector)peerAcceptorTable.get(acceptorName);
                // With a default routing URL, only the first matching acceptor of a given name
                // gets an entry; later duplicates are skipped, but the protocol collection below
                // is also bypassed for them by this continue.
                if ( peerURLList != null ) continue;
                String acceptorType = (String) pbadas.getAttribute("ACCEPTOR_TYPE");
                if (acceptorType.equals("TCPS"))
                {
                    String acceptorURL = (String) pbadas.getAttribute("ACCEPTOR_URL");
                    if (acceptorURL.startsWith("ssl://") || acceptorURL.startsWith("SSL://"))
                        acceptorType = "SSL";
                    else
                        acceptorType = "TCP";
                }
                else if (acceptorType.equals("TUNNELING"))
                {
                    String acceptorURL = (String) pbadas.getAttribute("ACCEPTOR_URL");
                    if (acceptorURL.startsWith("https://") || acceptorURL.startsWith("HTTPS://"))
                        acceptorType = "HTTPS";
                    else
                        acceptorType = "HTTP";
                }
                // Only acceptors whose protocol matches the default routing URL are published; an
                // acceptor on any other protocol gets no URL entry at all in this branch.
                if ( acceptorType.equalsIgnoreCase(pdruProtocolType) )
                {
                    peerURLList = new Vector();
                    peerURLList.addElement(peerDefaultRoutingURL);
                    peerAcceptorTable.put(acceptorName, peerURLList);
                }
            }
            else
            {
                //Neither externalURL nor default routing is available,
                //use actual listening URL
                String acceptorURL = retrieveUpdateAcceptorUrl( pbadas );
                peerURLList = createVectorAndAddTable(acceptorName, peerAcceptorTable);
                peerURLList.addElement(acceptorURL);
            }
            // End of getting peer acceptor url information.
            // Get the protocols
            Hashtable peerProtocols = null;
            String type =(String) pbadas.getAttribute("ACCEPTOR_TYPE");
            // The type is read again here because the TCPS and TUNNELING branches above may have
            // rewritten acceptorType; DIRECT protocols are collected for every acceptor, including
            // ones skipped for URLs.
            if (type.equals("DIRECT"))
            {
                AttributeName protocolsAttr = new AttributeName("PROTOCOLS");
                IAttributeSet protocolsAttrSet = (IAttributeSet)pbadas.getAttribute(protocolsAttr);
                if ((protocolsAttrSet != null) &&
                    (protocolsAttrSet.getAttributes() != null) &&
                    (!protocolsAttrSet.getAttributes().isEmpty()))
                {
                    Iterator attribIter = protocolsAttrSet.getAttributes().values().iterator();
                    while ( attribIter.hasNext() )
                    {
                        ref = (Reference)attribIter.next();
                        String hdceCID = ref.getElementName();
                        IElement hdce = context.getConfiguration(hdceCID, true);
                        IAttributeSet das = hdce.getAttributes();
                        String handlerName = (String)das.getAttribute("DIRECT_NAME");
                        String handlerType = (String)das.getAttribute("DIRECT_TYPE");
                        if (peerProtocols==null) peerProtocols = new Hashtable();
                        peerProtocols.put(handlerName, handlerType);
                    }
                    // if the prot table has at least one handler
                    // add it to the table
                    if (!peerProtocols.isEmpty())
                        peerProtocolsTable.put(acceptorName, peerProtocols);
                }
            }
        }
    }

    /**
     * Returns the URL list stored for acceptorName, creating and storing an empty one on first
     * use, so callers append to the shared list in the table.
     */
    private static Vector createVectorAndAddTable(String acceptorName,
        Hashtable peerAcceptorTable)
    {
        Vector peerURLList = (Vector)peerAcceptorTable.get(acceptorName);
        if (peerURLList == null)
        {
            peerURLList = new Vector();
            peerAcceptorTable.put(acceptorName, peerURLList);
        }
        return peerURLList;
    }


}
