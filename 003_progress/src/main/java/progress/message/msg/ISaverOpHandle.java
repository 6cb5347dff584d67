package progress.message.msg;

import progress.message.zclient.ISaverOp;

/**
 * An mgram that carries a message store operation being replicated to the standby broker.
 */
public interface ISaverOpHandle
{
    /** the operation carried */
    ISaverOp getSaverOp();
}
