/*
 * Handles the BaseRetransmissionInterval token while an RM policy is processed, driven by the
 * action number in a shared RMProcessorContext. Action 1 runs one-time initialization, and action
 * 2 copies the assertion's Milliseconds attribute into the context's current RMPolicy.
 */
package com.bradetec.ws.rm.policy.processors;

import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.rm.policy.RMPolicy;
import com.bradetec.ws.rm.policy.RMPolicyToken;
import com.bradetec.ws.rm.policy.RMProcessorContext;
import com.bradetec.ws.rm.policy.WSRMPConstants;

public class BaseRetransmissionItervalProcessor {

	/**
	 * Makes initialization run only on the first action-1 call for this instance.
	 */
	private boolean initializedRetransmissionInterval = false;
	
	public void initializeRetranmissionIterval(RMPolicyToken spt) throws NoSuchMethodException{
		DebugObjects.getPolicyDebug().debug("RetransmissionIntervalProcessor:initializeRetransmissionInterval");
		initializedRetransmissionInterval = true;
	}
	
	/**
	 * Returns Boolean false only when initialization throws; every other action, including unknown
	 * ones, returns true.
	 */
	public Object doBaseRetransmissionInterval(RMProcessorContext rmpc){

		RMPolicyToken rmpt = rmpc.readCurrentPolicyToken();
		switch (rmpc.getAction())
		{
			case 1:
				if ( ! initializedRetransmissionInterval ) 
				{
					try
					{
						initializeRetranmissionIterval(rmpt);
					}
					catch(NoSuchMethodException e)
					{
						DebugObjects.getPolicyDebug().debug ("Exception in initializeRetransmissionInterval: " + e);
						return new Boolean(false); 
					}
				}
				break;
				
			case 2:				
				RMPolicy ped = rmpc.readCurrentRMPolicy();
				// For example, Milliseconds="3000" sets the interval to 3000; a missing attribute
				// leaves the policy unchanged, and non-numeric text throws NumberFormatException.
				String text = rmpc.getAssertion().getAttribute(WSRMPConstants.QN_MILLISECONDS);
				if(text != null)
					ped.setBaseRetransmissionInterval(Long.parseLong(text));
		}

		return new Boolean(true);
	}
}
