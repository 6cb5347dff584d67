package progress.message.ft;

import progress.message.broker.BrokerStatus;

/**
 * The replication states of a fault tolerant broker (the values ReplicationManager
 * uses), their names, and their mapping from the broker states.
 */
public final class ReplicationState
{
    /**
     * The values double as indexes into s_replicationStateStrings and must match
     * DESCRIPTION_STRING. A new state needs all three changed.
     */
    public static final int STARTUP      = 0;
    public static final int WAITING      = 1;
    public static final int STANDALONE   = 2;
    public static final int ACTIVE       = 3;
    public static final int STANDBY      = 4;
    public static final int ACTIVE_SYNC  = 5;
    public static final int STANDBY_SYNC = 6;
    /** The state is not known (the broker is not running). */
    public static final int UNKNOWN      = 7;

    /** Names of the states, indexed by state. */
    public static final String[] s_replicationStateStrings =
    {
        "STARTUP", "WAITING", "STANDALONE", "ACTIVE", "STANDBY", "ACTIVE_SYNC", "STANDBY_SYNC", "UNKNOWN"
    };

    public static final String DESCRIPTION_STRING =
        "The replication state of the broker: 0=STARTUP, 1=WAITING, 2=STANDALONE, 3=ACTIVE, "
        + "4=STANDBY, 5=ACTIVE_SYNC, 6=STANDBY_SYNC, 7=UNKNOWN.";

    private ReplicationState()
    {
    }

    public static String getReplicationStateString(int state)
    {
        // A value out of range, such as -1 or 8, reads as UNKNOWN instead of throwing.
        return (state >= 0 && state < s_replicationStateStrings.length)
            ? s_replicationStateStrings[state] : s_replicationStateStrings[UNKNOWN];
    }

    /**
     * Whether the broker state (see BrokerStatus) is one of the replication states.
     */
    public static boolean isReplicationState(int brokerState)
    {
        // Treats the BrokerStatus values from STANDALONE to STARTUP as one contiguous range. It
        // depends on their numeric order in BrokerStatus, not on the values here.
        return brokerState >= BrokerStatus.STANDALONE && brokerState <= BrokerStatus.STARTUP;
    }

    /**
     * The replication state of a broker state (see BrokerStatus); UNKNOWN if it is
     * none.
     */
    public static int getReplicationStateFromBrokerState(int brokerState)
    {
        // Maps by name, not by number, so a BrokerStatus value is never used as a replication
        // state directly.
        switch (brokerState) {
            case BrokerStatus.ACTIVE_SYNC:  return ACTIVE_SYNC;
            case BrokerStatus.STANDALONE:   return STANDALONE;
            case BrokerStatus.ACTIVE:       return ACTIVE;
            case BrokerStatus.WAITING:      return WAITING;
            case BrokerStatus.STANDBY:      return STANDBY;
            case BrokerStatus.STANDBY_SYNC: return STANDBY_SYNC;
            case BrokerStatus.STARTUP:      return STARTUP;
            default:                        return UNKNOWN;
        }
    }
}
