package progress.message.jimpl;

import progress.message.zclient.Envelope;

/**
 * A connection consumer as the session sees it: messages a session recovers
 * are handed back to it for redelivery.
 */
public interface IConnectionConsumer
{
    /**
     * Takes back the envelope of a recovered message so it is delivered again.
     */
    public void redeliver(Envelope envelope);
}
