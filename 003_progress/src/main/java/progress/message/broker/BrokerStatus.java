package progress.message.broker;

/**
 * The states of the broker as the state manager tracks them. A broker that is not replicated
 * goes from STARTUP to ACTIVE; a replicated (fault tolerant) broker moves between the
 * replication states.
 */
public interface BrokerStatus
{
    int UNKNOWN      = 0;
    /** active (serving clients); the state the listeners of the broker start their work in */
    int ACTIVE       = 1;
    /** active, without a standby */
    int STANDALONE   = 2;
    /** active, synchronizing its standby */
    int ACTIVE_SYNC  = 3;
    /** waiting for its peer to decide the roles */
    int WAITING      = 4;
    /** standby of the active peer */
    int STANDBY      = 5;
    /** standby, being synchronized by the active peer */
    int STANDBY_SYNC = 6;
    int STARTUP      = 7;
    /** stopped after a failure */
    int FAILED       = 8;

    /** Names of the states, for log messages. */
    final class State
    {
        private static final String[] NAMES = {
            "UNKNOWN", "ACTIVE", "STANDALONE", "ACTIVE_SYNC", "WAITING",
            "STANDBY", "STANDBY_SYNC", "STARTUP", "FAILED"
        };

        private State()
        {
        }

        public static String get(int state)
        {
            return (state >= 0 && state < NAMES.length) ? NAMES[state] : ("STATE(" + state + ")");
        }
    }
}
