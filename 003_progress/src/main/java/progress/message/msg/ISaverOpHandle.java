package progress.message.msg;

/**
 * An mgram that carries a message store operation being replicated to the standby broker.
 */
public interface ISaverOpHandle
{
    /** the operation carried */
    Object getSaverOp();
}
