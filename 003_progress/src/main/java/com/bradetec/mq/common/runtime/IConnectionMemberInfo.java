package com.bradetec.mq.common.runtime;

import java.util.ArrayList;

/**
 * Identifies one member of a broker connection's tree: the connection itself, its sessions and
 * their consumers and credit streams. Members are linked by references (broker-wide ids).
 */
public interface IConnectionMemberInfo
{
    /**
     * Display name of the member.
     */
    public String getName();

    /**
     * Display type of the member: 0 unknown, 1 connection, 2 cluster connection, 3 routing link,
     * 4 session, 5 non-durable subscriber, 6 durable subscriber, 7 queue receiver, 8 queue
     * browser, 9 topic credit, 10 durable credit, 11 queue credit.
     */
    public short getType();

    /**
     * Readable form of getType().
     */
    public String getTypeString();

    /**
     * Reference of this member.
     */
    public Long getRef();

    /**
     * Reference of the member this one belongs to.
     */
    public Long getParentRef();

    /**
     * References (Long) of the members that belong to this one, or null when there are none.
     */
    public ArrayList getChildRefs();
}
