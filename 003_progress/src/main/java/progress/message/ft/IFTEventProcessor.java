/*
 * Accepts state events either unlogged or with a long position; both calls may block.
 */
package progress.message.ft;

import progress.message.zclient.IStateEvent;

public interface IFTEventProcessor
{
    public void addEventNoLog(IStateEvent e) throws InterruptedException;

    public void addEvent(IStateEvent e, long pos) throws InterruptedException;
}
