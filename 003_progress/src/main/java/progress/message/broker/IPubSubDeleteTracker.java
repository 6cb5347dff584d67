/*
 * Records pub/sub message deletions by message id, client id, destination type and shared flag,
 * with sync bracketing, recovery completion and reset.
 */
package progress.message.broker;

public interface IPubSubDeleteTracker
{
    public void msgDelete(long mid, long clid, boolean jupro,
                          short dtyp, boolean shared);

    public void syncBegin();

    public void syncEnd();

    public void completeRecovery();

    public void reset();
}
