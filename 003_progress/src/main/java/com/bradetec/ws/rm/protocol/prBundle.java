package com.bradetec.ws.rm.protocol;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

public class prBundle extends ProgressResources
{
    public Object[][] getContents()
    {
        return contents;
    }

    /**
     * Fault codes and reasons of the WS-RM faults; the codes are SOAP fault code names and are
     * not translated.
     */
    private static final Object[][] contents =
    {
        {"CODE_SENDER",
                        new TranslatableString("Sender", "SequenceFault", 20.0f, "SOAP fault code", false)
                        },
        {"CODE_RECEIVER",
                        new TranslatableString("Receiver", "SequenceFault", 20.0f, "SOAP fault code", false)
                        },
        {"REASON_UNKNOWN_SEQUENCE",
                        new TranslatableString("The value of wsrm:Identifier is not a known Sequence identifier.", "SequenceFault", 120.0f, "", true)
                        },
        {"REASON_TERMINATED",
                        new TranslatableString("The Sequence has been terminated due to an unrecoverable error.", "SequenceFault", 120.0f, "", true)
                        },
        {"REASON_TERMINATE_REFUSED",
                        new TranslatableString("The Sequence cannot be terminated while messages are outstanding.", "RMManager", 120.0f, "", true)
                        },
        {"REASON_LAST_MESSAGE_NUMBER_EXCEEDED",
                        new TranslatableString("The value for wsrm:MessageNumber exceeds the value of the MessageNumber accompanying a LastMessage element in this Sequence.", "SequenceFault", 200.0f, "", true)
                        },
        {"REASON_SEQUENCE_REFUSED",
                        new TranslatableString("The Create Sequence request has been refused by the RM Destination.", "BaseReceiveState", 120.0f, "", true)
                        },
        {"REASON_RM_POLICY_NOT_MET",
                        new TranslatableString("The message does not carry the reliable messaging headers that the policy of this service requires.", "RMPolicyFault", 160.0f, "", true)
                        },
    };
}
