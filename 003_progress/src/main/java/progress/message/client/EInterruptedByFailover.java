package progress.message.client;

/**
 * The wait was interrupted because the connection failed over.
 */
public class EInterruptedByFailover extends EInterrupted
{
    /**
     * Id 114 comes from EInterrupted; only the class tells a failover interrupt apart.
     */
    public EInterruptedByFailover()
    {
        super(prAccessor.getString("STR006"));
    }

    public EInterruptedByFailover(String msg)
    {
        super(msg);
    }
}
