package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeSet;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Holds the pieces of the broker's configuration that the change handlers need after start-up:
 * the top-level queue containers (clustered and not), each queue's attribute set by name, the
 * cluster peer and route containers, and the folders of the security domain's users, groups,
 * ACLs and QoP settings. ConfigPropertiesPopulator fills it while it reads the configuration.
 */
public class AttributesHolder
{
    private IAttributeSet m_clusteredTopLevelQueueAttributeSet;
    private IAttributeSet m_unclusteredTopLevelQueueAttributeSet;
    /**
     * Hashtable rejects null keys and values, so addQueueAttributeSet needs a non-null name and
     * set. Every call is synchronized on the table.
     */
    private final Hashtable m_queueAttributeSets = new Hashtable();
    private IAttributeSet m_topLevelClusterPeerAttributeSet;
    private IAttributeSet m_topLevelRouteAttributeSet;

    private String m_userDomainName;
    private String m_groupDomainName;
    private String m_aclDomainName;
    private String m_qopDomainName;

    public AttributesHolder()
    {
    }

    /**
     * Despite the name "add", only one set is held, and each call replaces the previous one.
     */
    public void addClusteredTopLevelQueueAttributeSet(IAttributeSet as)
    {
        m_clusteredTopLevelQueueAttributeSet = as;
    }

    public IAttributeSet getClusteredTopLevelQueueAttributeSet()
    {
        return m_clusteredTopLevelQueueAttributeSet;
    }

    /**
     * Like the clustered set, this holds a single set, and a later call replaces it.
     */
    public void addUnclusteredTopLevelQueueAttributeSet(IAttributeSet as)
    {
        m_unclusteredTopLevelQueueAttributeSet = as;
    }

    public IAttributeSet getUnclusteredTopLevelQueueAttributeSet()
    {
        return m_unclusteredTopLevelQueueAttributeSet;
    }

    /**
     * A later set for the same queue name replaces the earlier one.
     */
    public void addQueueAttributeSet(String queueName, IAttributeSet as)
    {
        m_queueAttributeSets.put(queueName, as);
    }

    public IAttributeSet getQueueAttributeSet(String queueName)
    {
        return (IAttributeSet) m_queueAttributeSets.get(queueName);
    }

    public void removeQueueAttributeSet(String queueName)
    {
        // Hashtable.remove throws on a null key, so a null name is ignored instead.
        if (queueName != null)
            m_queueAttributeSets.remove(queueName);
    }

    /**
     * The names of the queues held, or null when there are none.
     */
    public Enumeration getQueueNames()
    {
        // Callers must check for null before enumerating. An empty holder gives null, not an empty
        // enumeration.
        if (m_queueAttributeSets.isEmpty())
            return null;
        return m_queueAttributeSets.keys();
    }

    public void setTopLevelClusterPeerAttributeSet(IAttributeSet as)
    {
        m_topLevelClusterPeerAttributeSet = as;
    }

    public IAttributeSet getTopLevelClusterPeerAttributeSet()
    {
        return m_topLevelClusterPeerAttributeSet;
    }

    public void setTopLevelRouteAttributeSet(IAttributeSet as)
    {
        m_topLevelRouteAttributeSet = as;
    }

    public IAttributeSet getTopLevelRouteAttributeSet()
    {
        return m_topLevelRouteAttributeSet;
    }

    public void setUserDomainName(String name)
    {
        m_userDomainName = name;
    }

    public String getUserDomainName()
    {
        return m_userDomainName;
    }

    public void setGroupDomainName(String name)
    {
        m_groupDomainName = name;
    }

    public String getGroupDomainName()
    {
        return m_groupDomainName;
    }

    public void setACLDomainName(String name)
    {
        m_aclDomainName = name;
    }

    public String getACLDomainName()
    {
        return m_aclDomainName;
    }

    public void setQoPDomainName(String name)
    {
        m_qopDomainName = name;
    }

    public String getQoPDomainName()
    {
        return m_qopDomainName;
    }
}
