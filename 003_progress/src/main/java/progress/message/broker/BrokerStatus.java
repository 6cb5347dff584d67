package progress.message.broker;

/**
 * The states of the broker as the state manager tracks them. A broker that is not replicated
 * goes from STARTUP to STANDALONE; a replicated (fault tolerant) broker moves between the
 * replication states.
 */
public interface BrokerStatus
{
    /**
     * Each value is the index of its name in State.NAMES. A new state needs a name at the same
     * position.
     */
    int UNKNOWN      = 0;
    /** active without a standby (every broker that is not replicated); the state the listeners
     * of the broker start their work in */
    int STANDALONE   = 1;
    /** active, replicating to its standby */
    int ACTIVE       = 2;
    /** active, synchronizing its standby */
    int ACTIVE_SYNC  = 3;
    /** waiting for its peer to decide the roles */
    int WAITING      = 4;
    /** standby, being synchronized by the active peer */
    int STANDBY_SYNC = 5;
    /** standby of the active peer */
    int STANDBY      = 6;
    /**
     * The state the registrar sets first, before the broker settles in STANDALONE or a replication
     * state.
     */
    int STARTUP      = 7;
    /** recovering from its own store and log to become active (the role resolved, or a direct activation) */
    int RECOVERY     = 8;

    /** Names of the states, for log messages. */
    final class State
    {
        private static final String[] NAMES = {
            "UNKNOWN", "STANDALONE", "ACTIVE", "ACTIVE_SYNC", "WAITING",
            "STANDBY_SYNC", "STANDBY", "STARTUP", "RECOVERY"
        };

        private State()
        {
        }

        public static String get(int state)
        {
            // Out-of-range values give a placeholder instead of throwing, for example 9 gives
            // "STATE(9)".
            return (state >= 0 && state < NAMES.length) ? NAMES[state] : ("STATE(" + state + ")");
        }
    }
}
