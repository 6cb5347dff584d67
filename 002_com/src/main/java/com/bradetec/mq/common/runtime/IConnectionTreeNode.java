package com.bradetec.mq.common.runtime;

import java.util.ArrayList;

/**
 * A node in the tree of a connection's members (connection, sessions, consumers ...).
 */
public interface IConnectionTreeNode
{
    /**
     * The member this node describes. graftToParent replaces the parent's child for the same
     * member.
     */
    public IConnectionMemberInfo getInfo();

    /**
     * The parent node, or null for the root or a node not linked yet.
     */
    public IConnectionTreeNode getParent();

    /**
     * The child nodes, or null for a leaf.
     */
    public ArrayList<IConnectionTreeNode> getChildren();

    public void setParent(IConnectionTreeNode parent);

    public void addChild(IConnectionTreeNode child);

    /**
     * Puts this node in place of the parent's child that describes the same member and links it
     * to the parent.
     */
    public void graftToParent(IConnectionTreeNode parent) throws ConnectionTreeUpdateException;
}
