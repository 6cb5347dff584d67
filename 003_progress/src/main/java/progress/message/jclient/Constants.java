package progress.message.jclient;

/**
 * Constants of the client API: connection factory settings and the names of
 * the reasons for which a message is undelivered.
 */
public interface Constants
{
    /**
     * Monitor interval value telling the client to use the broker's setting
     * (see ConnectionFactory.setMonitorInterval).
     */
    public static final Integer MONITOR_INTERVAL_USE_BROKER_SETTING = Integer.valueOf(-1);

    /**
     * Asynchronous delivery mode: whether a non-transacted send waits for the
     * broker is decided by the message's delivery mode.
     */
    public static final Integer ASYNC_DELIVERY_MODE_DEFAULT = Integer.valueOf(0);

    /** Asynchronous delivery mode: sends do not wait for the broker. */
    public static final Integer ASYNC_DELIVERY_MODE_ENABLED = Integer.valueOf(1);

    /** Asynchronous delivery mode: sends wait for the broker. */
    public static final Integer ASYNC_DELIVERY_MODE_DISABLED = Integer.valueOf(2);

    /**
     * Names of the undelivered reason codes (the JMS_SonicMQ_undeliveredReasonCode
     * property of a dead message), indexed by the code.
     */
    public static final String[] UNDELIVERED_REASONS = {
        "UNDELIVERED_UNKNOWN",                               // 0
        "UNDELIVERED_TTL_EXPIRED",                           // 1
        "UNDELIVERED_HOST_UNREACHABLE",                      // 2
        "UNDELIVERED_ROUTE_INVALID_DESTINATION",             // 3
        "UNDELIVERED_ROUTE_NOT_FOUND",                       // 4
        "UNDELIVERED_HTTP_CONTENT_MISSING",                  // 5
        "UNDELIVERED_ROUTE_CONNECTION_LOST",                 // 6
        "UNDELIVERED_ROUTE_CONNECTION_AUTHENTICATION_FAILURE", // 7
        "UNDELIVERED_ROUTE_TIMEOUT",                         // 8
        "UNDELIVERED_MESSAGE_TOO_LARGE_FOR_QUEUE",           // 9
        "UNDELIVERED_ROUTE_INVALID_NODE",                    // 10
        "UNDELIVERED_ROUTE_NOT_AUTHORIZED",                  // 11
        "UNDELIVERED_HTTP_HOST_UNREACHABLE",                 // 12
        "UNDELIVERED_HTTP_AUTHENTICATION_FAILURE",           // 13
        "UNDELIVERED_HTTP_INVALID_URL",                      // 14
        "UNDELIVERED_HTTP_FAILURE",                          // 15
        "UNDELIVERED_HTTP_TIMEOUT",                          // 16
        "UNDELIVERED_HTTP_NOT_AUTHORIZED",                   // 17
        "UNDELIVERED_CLIENT_VERSION_TOO_OLD",                // 18
        "UNDELIVERED_DESTINATION_NOT_AVAILABLE",             // 19
        "UNDELIVERED_GLOBAL_QUEUE_UNAVAILABLE",              // 20
        "UNDELIVERED_ROUTE_FLOW_CONTROLLED",                 // 21
        "UNDELIVERED_REMOTE_QUEUE_FULL",                     // 22
        "UNDELIVERED_REMOTE_DURABLE_DELETED",                // 23
        "UNDELIVERED_ROUTE_LOOP",                            // 24
        "UNDELIVERED_DESTINATION_DELETED",                   // 25
        "UNDELIVERED_SECURITY_POLICY_VIOLATION",             // 26
        "UNDELIVERED_MULTI_TOPIC_NOT_SUPPORTED",             // 27
        "UNDELIVERED_MAX_DELIVERY_COUNT_EXCEEDED"            // 28
    };
}
