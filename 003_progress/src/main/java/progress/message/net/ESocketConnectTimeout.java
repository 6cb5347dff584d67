package progress.message.net;

import java.io.InterruptedIOException;

/**
 * A socket connect did not complete within the configured connect timeout.
 */
public class ESocketConnectTimeout extends InterruptedIOException
{
    public ESocketConnectTimeout(String msg)
    {
        super(msg);
    }
}
