/*
 * Passes on an mgram, a state event or a tracking number; each call returns a boolean result.
 */
package progress.message.ft;

import progress.message.msg.IMgram;
import progress.message.zclient.IStateEvent;

public interface IReplicationConnection
{
    public boolean replicateMgram(IMgram mgm);

    public boolean replicateEvent(IStateEvent evt);

    public boolean acknowledge(long tracking);
}
