package progress.message.client;

import progress.message.resources.prMessageFormat;

/**
 * The broker and the client versions do not match; unlike
 * EBrokerVersionMismatch the message does not suggest the use of ssl.
 */
public class EBrokerVersionMismatchNoSSL extends EConnectFailure
{
    /**
     * Shares id -16 with EBrokerVersionMismatch but is not its subclass, so a catch of one misses
     * the other.
     */
    private static final int ERROR_ID = -16;

    /**
     * @param prefix         text put before the standard message
     * @param brokerVersion  the version the broker speaks
     * @param clientVersion  the version the client speaks
     */
    public EBrokerVersionMismatchNoSSL(String prefix, int brokerVersion, int clientVersion)
    {
        // A null prefix becomes empty, and the versions go in as decimal strings.
        super(ERROR_ID, prMessageFormat.format(prAccessor.getString("CLIENT_BROKER_VERSION_MISMATCH"),
                                     prefix == null ? "" : prefix,
                                     String.valueOf(brokerVersion), String.valueOf(clientVersion)));
    }
}
