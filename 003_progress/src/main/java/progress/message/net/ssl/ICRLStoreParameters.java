package progress.message.net.ssl;

/**
 * The connection settings of a server that CRLs are fetched from.
 */
public interface ICRLStoreParameters
{
    String getURL();

    String getProtocol();
}
