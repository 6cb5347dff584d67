/*
 * Static helper for inspecting and clearing the subscriptions that other brokers hold. Summary and
 * topic queries go straight to the broker's GSManager. Delete and reconcile requests are instead
 * encoded as small binary messages and published on the internal admin session, one message per
 * remote node. A static component context is set once by init, which throws if it is already set,
 * and cleared by destroy.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.MFException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.broker.gs.GSManager;
import progress.message.zclient.Envelope;
import progress.message.zclient.Message;

public final class RemoteSubscriptionHelper
{
		
    private static IComponentContext m_mfContext;
    /**
     * Written as the first byte of every request body built below.
     */
    private static final byte CURRENT_VERSION = 0;

	/**
	 * Initialization of the component
	 */
    static synchronized void init(IComponentContext mfContext) {
    	if (m_mfContext != null) throw new IllegalStateException("Context already set");
        m_mfContext = mfContext;
    }

    /** Forgets the context, so that a reloaded broker component can set its own. */
    static synchronized void destroy() {
        m_mfContext = null;
    }

    
	public static ArrayList getRemoteSubscriptionSummary(String nodePrefix) {
		GSManager gsman = AgentRegistrar.getAgentRegistrar().getGSManager();
		return gsman.getRemoteSubscriptionSummary(nodePrefix);
	}

	/**
	 * getAllNodes is unboxed, so passing null throws NullPointerException.
	 */
	public static ArrayList getRemoteSubscriptionSummary(String nodePrefix, Boolean getAllNodes) {
		GSManager gsman = AgentRegistrar.getAgentRegistrar().getGSManager();
		return gsman.getRemoteSubscriptionSummary(nodePrefix, getAllNodes.booleanValue());
	}

	public static ArrayList getRemoteSubscriptionTopics(String node, String pattern) {
		GSManager gsman = AgentRegistrar.getAgentRegistrar().getGSManager();
		return gsman.getRemoteSubscriptionTopics(node, pattern);
	}

	/**
	 * Elements must be String node names. Each name gets its own delete request, and the first
	 * failure stops the loop, so later nodes get no request.
	 */
	public static void deleteRemoteSubscriptions(ArrayList remoteNodes) throws MFException {
        for (Iterator iterator = remoteNodes.iterator(); iterator.hasNext();) 
        {
            String rn = (String) iterator.next();
            deleteRemoteSubscriptions(rn);
        }		
	}

	// request a deletion of subscriptions to other brokers
	private static void deleteRemoteSubscriptions(String subscriptionHomeNode) throws MFException 
	{
		try 
		{
			// Body layout: a version byte, then this broker's name as modified UTF-8 with a
			// two-byte length, then a four-byte int 0, then the home node name.
			Message request =
				new Message("$ISYS.GSA.globalAdminDelete");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutput out = new DataOutputStream(baos);

			out.writeByte(CURRENT_VERSION);
			out.writeUTF(Config.BROKER_NAME);
			out.writeInt(0);
			out.writeUTF(subscriptionHomeNode);

			baos.close();
			request.setBody(baos.toByteArray());
			Envelope env = new Envelope(request);
            AgentRegistrar.getAgentRegistrar().getAdminSession().publishInternal(env, 0, false, true);
		} catch (Exception e) 
		{
			// Any failure, including I/O while building the body, is rethrown as MFException
			// carrying only the original message text.
			throw new MFException(e.getMessage());
		}
	}
	
	
	/**
	 * Same per-node loop as deleteRemoteSubscriptions: list order, and the loop stops at the first
	 * failure.
	 */
	public static void reconcileRemoteSubscriptions(ArrayList remoteNodes) throws MFException {
        for (Iterator iterator = remoteNodes.iterator(); iterator.hasNext();) 
        {
            String rn = (String) iterator.next();
            reconcileRemoteSubscriptions(rn);
        }		
	}


	// request a reconciliation to other brokers
	private static void reconcileRemoteSubscriptions(String remoteNode) throws MFException
	{
		try 
		{
			// The reconcile body has no int field, unlike the delete body: it holds only the
			// version byte, the broker name and the remote node name.
			Message request =
				new Message("$ISYS.GSA.globalAdminReconcile");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutput out = new DataOutputStream(baos);

			out.writeByte(CURRENT_VERSION);
			out.writeUTF(Config.BROKER_NAME);
			out.writeUTF(remoteNode);

			baos.close();
			request.setBody(baos.toByteArray());
			Envelope env = new Envelope(request);
            AgentRegistrar.getAgentRegistrar().getAdminSession().publishInternal(env, 0, false, true);
		} catch (Exception e) 
		{
			throw new MFException(e.getMessage());
		}
	}	
	

}
