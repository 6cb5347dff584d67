package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.MFException;
import com.bradetec.mq.common.runtime.IConnectionMemberDetails;
import com.bradetec.mq.common.runtime.IConnectionMemberInfo;
import com.bradetec.mq.common.runtime.IConnectionTreeNode;
import com.bradetec.mq.common.runtime.IDestination;
import com.bradetec.mq.common.runtime.impl.ConnectionTreeNode;
import com.bradetec.mq.common.runtime.impl.Destination;
import com.bradetec.mq.common.runtime.impl.RuntimeDataFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerSubscription;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.IClientContext;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.ISubject;

/**
 * Helper class for the Broker MFrame connection operations facility.
 */
public class ConnectionOperationsHelper
{
    /**
     * Requests deeper than this are clamped in buildConnectionTree, so a subtree holds at most six
     * levels: the member plus five levels of children.
     */
    private static final int MAX_CONNECTION_TREE_DEPTH = 5;      // upper bound for the tree depth
    private static IComponentContext s_mfContext;
    private static BrokerComponent s_component;

    /**
     * Must run before any public method, since they all dereference s_component and would throw
     * NullPointerException while it is still null.
     */
    static synchronized void init(IComponentContext mfContext)
    {
        s_component = BrokerComponent.getBrokerComponent();
        s_mfContext = mfContext;
    }  

    /**
    * Forms the connection tree info for the array of connection members specified.
    * Any members in the result array argument will be null if they are not a connection tree node.
    * @param nodes array of member references for full connection tree retrieval, <code>null</code> specifies
    *              the ROOT tree node
    * @param depth target Depth
    *
    * @returns array of connection member subtrees of depth specified
    */
    public static ArrayList getConnectionTree(ArrayList nodes, Integer depth) throws MFException
    {
        // The state checks run before argument checks, so a broker in the wrong state fails first
        // even when the arguments are also bad.
        s_component.validateState((short) 3);
        s_component.validateBrokerActive();
        // A null depth means no limit here, but buildConnectionTree clamps it to
        // MAX_CONNECTION_TREE_DEPTH anyway. Zero is accepted despite the message; only negatives
        // are rejected.
        int depthAsInt = (depth == null) ? Integer.MAX_VALUE : depth.intValue();
        if (depthAsInt < 0)
        {
            throw new IllegalArgumentException("'depth' parameter must be positive");
        }
        ArrayList result = new ArrayList();
        // A null list yields one synthetic root with null info and no parent. Every connection
        // client hangs below it, one level down, hence depth-1. With depth 0 that is -1, so the
        // root comes back with no children.
        if (nodes == null)
        {
            IConnectionTreeNode resultNode = RuntimeDataFactory.createConnectionTreeNode(null, null);
            Set connections = AgentRegistrar.getAgentRegistrar().getAllConnectionClients(true);
            Iterator iter = connections.iterator();
            while (iter.hasNext())
            {
                IClientContext cc = (IClientContext) iter.next(); 
                IConnectionTreeNode connNode = buildConnectionTree(resultNode, cc.getId(), depthAsInt-1);
               // Clients that are no longer registered, or have no security context, yield null
               // and are left out.
               addChild(connNode, resultNode);                              // ok to add null child
            }
            result.add(resultNode);
        }
        else
        {
            Iterator iter = nodes.iterator();
            while (iter.hasNext())
            {
                // Each element must be a Long or this throws ClassCastException. A null entry adds
                // null at the same index, keeping the result aligned with the input.
                Long ref = (Long) iter.next();
                IConnectionTreeNode memberNode = null;
                if (ref != null)
                {
                    // No parent, so the member becomes the root of its own subtree.
                    memberNode = buildConnectionTree(null, ref, depthAsInt);
                }
                result.add(memberNode);
            }
        }
        
        return result;
    }

    /**
    * Get the connection tree representation for the connection member specified filtered to depth nodes.
    * @param parent parent for result tree (can be NULL) 
    * @param memberRef member reference for full connection tree retrieval
    * @param depthParam target Depth (positive integer)
    * 
    * @returns connection member subtree of depth+1 nodes
    */
    private static IConnectionTreeNode buildConnectionTree(IConnectionTreeNode parent, long memberRef,
        int depthParam)
    {
        int depth = depthParam;
        // A negative depth is how the recursion stops: the node is left out entirely.
        if(depth < 0) { return null; }        
        depth = (depth > MAX_CONNECTION_TREE_DEPTH) ? MAX_CONNECTION_TREE_DEPTH : depth;
        IClientContext cc;
        try 
        { 
            cc = AgentRegistrar.getAgentRegistrar().getClient(memberRef); 
        } 
        catch(EClientNotRegistered e) 
        {
            // A member that is not registered yields null rather than an exception.
            return null;
        }
        IConnectionMemberInfo info = buildConnectionMemberInfo(cc);
        if(info == null) { return null; }
        
        IConnectionTreeNode thisNode = RuntimeDataFactory.createConnectionTreeNode(info, parent);
        ArrayList childRefs = info.getChildRefs();
        // At depth 0 the node is returned without children. childRefs is null, never empty, when
        // there are no children.
        if(depth > 0 && childRefs != null)
        {
            Iterator iter = childRefs.iterator();
            while(iter.hasNext())
            {
                Long childRef = (Long)iter.next();
                if(childRef != null) 
                {
                    // Each level passes depth-1. For example, depth 2 gives the node, its children
                    // at 1 and grandchildren at 0, which carry no children: depth d gives d+1
                    // levels.
                    IConnectionTreeNode childNode = buildConnectionTree(thisNode, childRef, depth-1);
                    addChild(childNode, thisNode);
                }
            }
        }

        return thisNode;
    }

    /**
     * Null children are silently dropped. thisNode must be a ConnectionTreeNode or the cast throws
     * ClassCastException.
     */
    private static void addChild(IConnectionTreeNode childNode, IConnectionTreeNode thisNode)
    {
        if(childNode != null) 
        { 
            ((ConnectionTreeNode)thisNode).addChild(childNode); 
        }
    }

    /**
    * Gets the ConnectionMemberDetails instance for the connection member specified
    * @param ref connection member reference
    * 
    * @returns the instance for the connection member specified, null may be returned for invalid ref
    */    
    public static IConnectionMemberDetails getConnectionMemberDetails(Long ref) throws MFException
    {
        s_component.validateState((short) 3);
        s_component.validateBrokerActive();
        // Unlike the list variant, a null ref here is an error rather than a null result.
        if (ref == null)
        {
            throw new IllegalArgumentException("'ref' parameter is null");
        }
        // May be null when the ref is not registered or has no security context.
        return buildConnectionMemberDetails(ref);
    }
        
    /**
    * Gets the ConnectionMemberDetails instances for the connection members specified
    * @param refs array of connection member refs
    * 
    * @returns array of ConnectionMemberDetails instances for the connection members specified in the
    *          refs array argument.  Any array item in the result will be NULL if the corresponding ref does
    *          not identify a connection member.
    */    
    public static ArrayList getConnectionMemberDetails(ArrayList refs) throws MFException
    {
        s_component.validateState((short) 3);
        s_component.validateBrokerActive();
        if (refs == null)
        {
            throw new IllegalArgumentException("'refs' parameter is null");
        }
        ArrayList result = new ArrayList();
        Iterator iter = refs.iterator();
        while (iter.hasNext())
        {
            // A null ref keeps its slot as null, so result indexes match refs.
            Long ref = (Long) iter.next();
            IConnectionMemberDetails memberDetails = null;
            if (ref != null)
            {
                memberDetails = buildConnectionMemberDetails(ref);
            }
            result.add(memberDetails);
        }
        return result;
    }
    
    /**
     * Returns null for an unregistered member or one without a security context.
     */
    private static IConnectionMemberDetails buildConnectionMemberDetails(long memberRef)
    {       
        IClientContext cc;
        try 
        { 
            cc = AgentRegistrar.getAgentRegistrar().getClient(memberRef); 
        } 
        catch(EClientNotRegistered e) 
        {
            return null;
        }
        IConnectionMemberInfo info = buildConnectionMemberInfo(cc);
        if(info == null) { return null; }
        
        IDestination destination = null;
        short type = info.getType();
        // member types 5 through 11 carry a user subscription destination
        if(type == 5  ||
           type == 6  ||
           type == 7  ||
           type == 8  ||
           type == 9  ||
           type == 10 ||
           type == 11)
        {
            // A missing subscription or subject leaves the destination null; the details are still
            // built.
            BrokerSubscription subscription = cc.getSubscriptions().getUserSubscription();
            ISubject subject = (subscription == null) ? null : subscription.getSubject();
            if(subject != null)
            {
                destination = new Destination(null, subject.toByteArray());
            }
        }
        
        IConnectionMemberDetails details = RuntimeDataFactory.createConnectionMemberDetails(
            info, cc.getState(), cc.getCreationTime(), cc.getLastStateChangeTime(), destination);
        // Connection-specific properties are added after creation, into the details' own property
        // set.
        cc.appendConnectionMemberProperties(details.getProperties());
        
        return details;
    }
    
    /**
     * Returns null when there is no client context or no security context. Without display info,
     * type is 0 and the name falls back to the app id.
     */
    private static IConnectionMemberInfo buildConnectionMemberInfo(IClientContext cc)
    {
        if(cc == null) { return null; }
        ClientSecurityContext csc = cc.getCSC();
        if (csc == null) { return null; }
        
        short type;
        String name;
        ClientSecurityContext.ISecurityContextDisplayInfo displayInfo = csc.getDisplayInfo();
        if(displayInfo == null)
        {
            type = 0;
            name = csc.getAppid();
        }
        else
        {
            type = displayInfo.getType();
            name = displayInfo.getName();
        }

        Long ref = new Long(cc.getId());
        Long parentRef = new Long(csc.getParentId());
        ArrayList childRefs = null;
        Set childIds = csc.getChildIds();
        // An empty child set becomes null, so callers only need a null check. The list order
        // follows the set's iteration order.
        if(childIds != null && !childIds.isEmpty())
        {
            childRefs = new ArrayList(childIds);
        }
        
        return RuntimeDataFactory.createConnectionMemberInfo(name, type, ref, parentRef, childRefs);
    }
} // end of class ConnectionOperationsHelper
