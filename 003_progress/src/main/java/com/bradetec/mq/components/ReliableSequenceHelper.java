/*
 * Static helper that reaches the broker's reliable-messaging sequence manager through
 * AgentRegistrar. It lists receive and send sequences and cancels sequences by identifier. The
 * component context is held statically; init sets it once and throws if it is already set, so
 * destroy must run before a later init.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.MFException;
import com.bradetec.ws.rm.common.RMManager;

import java.util.ArrayList;
import java.util.Iterator;

import progress.message.broker.AgentRegistrar;

public final class ReliableSequenceHelper
{
		
    /**
     * Shared by every caller and guarded by the class lock in init and destroy.
     */
    private static IComponentContext m_mfContext;
 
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
    
	public static ArrayList getReliableReceiveSequences() {
		RMManager rmman = AgentRegistrar.getAgentRegistrar().getReliableSequenceMgr();
		return rmman.getReliableReceiveSequences();
	}

	public static ArrayList getReliableSendSequences() {
		RMManager rmman = AgentRegistrar.getAgentRegistrar().getReliableSequenceMgr();
		return rmman.getReliableSendSequences();
	}

	/**
	 * Each element must be a String identifier. Identifiers are cancelled in list order, and an
	 * exception from one cancel stops the loop, leaving the later identifiers uncancelled.
	 */
	public static void cancelReliableSequences(ArrayList sequenceIdentifiers) throws MFException {
		RMManager rmman = AgentRegistrar.getAgentRegistrar().getReliableSequenceMgr();
        for (Iterator iterator = sequenceIdentifiers.iterator(); iterator.hasNext();) 
        {
            String sn = (String) iterator.next();
            rmman.cancelReliableSequence(sn);
        }		
	}

	

}
