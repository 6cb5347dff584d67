/*
 * Models one member of a connection tree as a node with member info, a parent link and a lazily
 * created child list. graftToParent swaps a detached node into a parent in place of the child that
 * carries the same member reference. Serialization writes each node's info and children
 * recursively but not the parent link. Reading rebuilds the child list and points each child back
 * at the node being read, so a subtree round-trips from its root.
 */
package com.bradetec.mq.common.runtime.impl;

import com.bradetec.mq.common.runtime.ConnectionTreeUpdateException;
import com.bradetec.mq.common.runtime.IConnectionMemberInfo;
import com.bradetec.mq.common.runtime.IConnectionTreeNode;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class ConnectionTreeNode implements IConnectionTreeNode, Serializable
{
    private static final long serialVersionUID = 0;
    private static final short CURRENT_VERSION = 0;
    
    IConnectionMemberInfo		m_info;
    IConnectionTreeNode			m_parent;
    /**
     * Stays null until the first addChild, so getChildren returns null for a leaf and callers must
     * check for it.
     */
    ArrayList<IConnectionTreeNode>	m_children;
    
    ConnectionTreeNode()
    {
        // for reserialization 
    }
    
    ConnectionTreeNode(IConnectionMemberInfo info, IConnectionTreeNode parent)
    {
        m_info = info;
        m_parent = parent;
    }
    
    public void setParent(IConnectionTreeNode parent)
    {
        m_parent = parent;
    }

    public void addChild(IConnectionTreeNode child)
    {
        if (m_children == null)
            m_children = new ArrayList<IConnectionTreeNode>();
        m_children.add(child);
    }
    
    public IConnectionMemberInfo getInfo()
    {
        return m_info;
    }
    
    public IConnectionTreeNode getParent()
    {
        return m_parent;
    }
    
    public ArrayList<IConnectionTreeNode> getChildren()
    {
        return m_children;    
    }

    public void graftToParent(IConnectionTreeNode parent) throws ConnectionTreeUpdateException
    {
        ArrayList<IConnectionTreeNode>     cOthers;
        long                        refThis;
        
        // A node may be grafted only once; any parent already set, including one restored while
        // deserializing a parent, makes this throw.
        if (m_parent != null)
        {
            throw new ConnectionTreeUpdateException("Connection tree node already " +
                    "associated with a parent node.");
        }
        // A null parent is accepted as a no-op and leaves the node unparented.
        if (parent == null)
            return;

        // The current connection member described by this node should be described by 
        // the appropriate member in the parent's list of children.  Find that child and
        // link the parent to this node.

        refThis = m_info.getRef().longValue();
        // The parent must be a ConnectionTreeNode, because its child list is read directly; the
        // cast fails otherwise.
        cOthers = ((ConnectionTreeNode) parent).m_children;
        
        if (cOthers != null)
        {
            Iterator<IConnectionTreeNode>	ittor;
            IConnectionTreeNode				child;
            
            ittor = cOthers.iterator();
            while (ittor.hasNext())
            {
                child = ittor.next();
                // Matching is by the numeric member reference, not by node identity. With parent
                // children holding refs 5, 7 and 9 and this node's ref 7, the entry at index 1 is
                // replaced by this node and the old one leaves the parent's list.
                if (child.getInfo().getRef().longValue() == refThis)
                {
                    cOthers.set(cOthers.indexOf(child), this);
                    setParent(parent);
                    return;
                }
            }
        }

        // Reached when the parent has no child list or no child with this node's reference.
        throw new ConnectionTreeUpdateException("Attempt to link a connection tree " +
                "node to a parent, but the connection member associated with the " +
                "node is not recognized by the parent");
    }

    private void writeObject(ObjectOutputStream out) throws IOException 
    {
        final int               cChildren;
        ConnectionTreeNode      node;
        		
        out.writeShort(CURRENT_VERSION);
        out.writeObject(m_info);
        
        // A null child list is written as a count of zero, so a leaf has the same layout whether
        // or not its list was ever created.
        cChildren = m_children == null ? 0 : m_children.size();
        out.writeInt(cChildren);

        for (int iChild = 0; iChild < cChildren; iChild += 1)
        {
            // Every child must be a ConnectionTreeNode; writing it through the stream serializes
            // its own subtree in turn.
            node = (ConnectionTreeNode) m_children.get(iChild);
            out.writeObject(node);
        }
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException 
    {
        final int               cChildren;
        ConnectionTreeNode      node;
        short                   version;
        
        version = in.readShort();
        switch (version)
        {
            case 0:
                m_info = (IConnectionMemberInfo) in.readObject();
                cChildren = in.readInt();
                for (int iChild = 0; iChild < cChildren; iChild += 1)
                {
                    node = (ConnectionTreeNode) in.readObject();
                    node.setParent(this);
                    // Children are appended in stream order, so the original order is kept. With a
                    // count of zero no list is created, so an empty list that was written out
                    // comes back as null.
                    addChild(node);
                }
                
                break;
            default:
                throw new InvalidObjectException("Unsupported Sonic management version - " 
                        + "class: " + getClass().getName() + ", version: " + version);
        }
    }    
}
