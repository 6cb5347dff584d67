package progress.message.net;

import java.io.IOException;

/**
 * A socket could not be created because of its configuration (SSL provider,
 * certificates, cipher suites, proxy settings, ...). Retrying will not help.
 */
public class ESocketConfigException extends IOException
{
    /**
     * As an IOException it can be thrown wherever socket creation declares IOException.
     */
    public ESocketConfigException(String msg)
    {
        super(msg);
    }

    public ESocketConfigException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
