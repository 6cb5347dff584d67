package progress.message.client;

import progress.message.resources.prMessageFormat;

/**
 * The broker and the client speak protocol versions that do not match.
 */
public class EBrokerVersionMismatch extends EConnectFailure
{
    private static final int ERROR_ID = -16;

    public EBrokerVersionMismatch(String msg)
    {
        super(ERROR_ID, msg);
    }

    /**
     * @param brokerVersion  the version the broker speaks
     * @param clientVersion  the version the client speaks
     */
    public EBrokerVersionMismatch(int brokerVersion, int clientVersion)
    {
        // An empty prefix means the message is the standard STR003 text alone.
        this("", brokerVersion, clientVersion);
    }

    /**
     * @param prefix         text put before the standard message
     * @param brokerVersion  the version the broker speaks
     * @param clientVersion  the version the client speaks
     */
    public EBrokerVersionMismatch(String prefix, int brokerVersion, int clientVersion)
    {
        // A null prefix is formatted as empty, and both versions go in as decimal strings, e.g. 5
        // becomes "5".
        super(ERROR_ID, prMessageFormat.format(prAccessor.getString("STR003"),
                                               prefix == null ? "" : prefix,
                                               String.valueOf(brokerVersion), String.valueOf(clientVersion)));
    }

    /**
     * msg is used as given, without the STR003 formatting.
     */
    protected EBrokerVersionMismatch(String msg, boolean formatted)
    {
        super(ERROR_ID, msg);
    }
}
