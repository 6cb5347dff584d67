package progress.message.msg;

import progress.message.zclient.IStateEvent;

/**
 * An mgram that carries a replicated state event.
 */
public interface IStateEventHandle
{
    /**
     * The replicated state event carried inside this mgram.
     */
    IStateEvent getStateEvent();
}
