package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;

import java.util.Iterator;
import java.util.Vector;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.gs.GSManager;

/**
 * Follows changes to the routing nodes of one global subscription rule. A NODES set given whole
 * replaces the rule's nodes; a change given as a delta adds the new nodes and removes the deleted
 * ones. The handler keeps the rule's current nodes, as they were when the rule was read.
 */
public class UpdateGSRuleChangeHandler implements IAttributeChangeHandler
{
    private String m_topic = null;
    private Vector m_nodes = null;

    public UpdateGSRuleChangeHandler(String topic, Vector nodes)
    {
        m_topic = topic;
        // The nodes are copied, so later changes to the caller's Vector do not alter this
        // handler's list. Null starts an empty list.
        m_nodes = (nodes == null) ? new Vector() : new Vector(nodes);
    }

    /**
     * Removal of the rule is handled by RemoveGSRuleChangeHandler.
     */
    public void itemDeleted()
    {
    }

    public void itemModified(Object newValue)
    {
        if (newValue == null || m_topic == null)
            return;

        IDeltaAttributeSet delta = (IDeltaAttributeSet) newValue;
        Object nodesValue = null;
        try
        {
            // NODES was not touched by this change, so the rule stays as it is.
            nodesValue = delta.getNewValue("NODES");
        }
        catch (NotModifiedAttException e)
        {
            return;
        }

        GSManager gm = AgentRegistrar.getAgentRegistrar().getGSManager();
        // The lock keeps each GSManager update and the matching change to m_nodes together, so two
        // changes to this rule cannot interleave.
        synchronized (this)
        {
            if (nodesValue instanceof IAttributeSet)
            {
                Vector nodes = new Vector();
                // Only the node values are taken, in the map's iteration order; their keys are
                // dropped.
                for (Iterator it = ((IAttributeSet) nodesValue).getAttributes().values().iterator(); it.hasNext();)
                    nodes.addElement(it.next());
                gm.setRule(m_topic, nodes);
                // The list is replaced only after setRule returns, so it is unchanged if setRule
                // throws.
                m_nodes = nodes;
            }
            else if (nodesValue instanceof IDeltaAttributeSet)
            {
                IDeltaAttributeSet nodesDelta = (IDeltaAttributeSet) nodesValue;
                Vector added = new Vector();
                String[] names = nodesDelta.getNewAttributesNames();
                for (int i = 0; i < names.length; i++)
                {
                    try
                    {
                        added.addElement(nodesDelta.getNewValue(names[i]));
                    }
                    catch (NotModifiedAttException e)
                    {}
                }
                Vector deleted = new Vector();
                names = nodesDelta.getDeletedAttributesNames();
                for (int i = 0; i < names.length; i++)
                {
                    // an entry is known here by its node name
                    if (m_nodes.contains(names[i]))
                        deleted.addElement(names[i]);
                }
                // With nothing to add or delete, GSManager is not called.
                if (added.isEmpty() && deleted.isEmpty())
                    return;
                gm.updateRule(m_topic, added, deleted);
                // Removing before adding keeps a node that one delta deletes and adds again. For
                // example, with deleted [A] and added [A], A stays in the list.
                m_nodes.removeAll(deleted);
                m_nodes.addAll(added);
            }
            else if (nodesValue == null)
            {
                // NODES deleted: the rule keeps no node
                gm.setRule(m_topic, new Vector());
                m_nodes = new Vector();
            }
        }
    }
}
