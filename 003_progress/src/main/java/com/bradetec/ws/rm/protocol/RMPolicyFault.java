package com.bradetec.ws.rm.protocol;

import org.apache.axis.AxisFault;

/**
 * The fault returned when a message arrives without WS-RM headers at a service whose policy
 * requires reliable messaging.
 */
public class RMPolicyFault
{
    /**
     * This class has no instances; only the static factory is used.
     */
    private RMPolicyFault()
    {
    }

    public static AxisFault makeRMPolicyFault(Constants constants)
    {
        // The fault subcode is RMPolicyNotMet.
        return SequenceFault.makeFault(constants, prAccessor.getString("CODE_SENDER"), "RMPolicyNotMet",
                                       prAccessor.getString("REASON_RM_POLICY_NOT_MET"), null);
    }
}
