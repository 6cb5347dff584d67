package progress.message.net.http.client.tunnel;

/**
 * The HTTP proxy a connection goes through.
 */
public interface IHttpProxyConfig
{
    /** "http" or "https". */
    String getProtocol();

    /**
     * HttpProxyConfig leaves this null when no proxy URL is given.
     */
    String getHost();

    /** The proxy's port, or -1 if none is given. */
    int getPort();

    String getUserName();

    String getUserPassword();
}
