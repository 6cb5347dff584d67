package progress.message.zclient.xonce;

import progress.message.client.EGeneralException;

/**
 * Something that has to settle what was in doubt when a connection failed
 * (messages sent but not acknowledged, requests without their reply) once
 * the connection is back; it tells its completion listener when it is done.
 */
public interface IDoubtResolver
{
    /**
     * Set this before initiateResolution: the adapters here report completion only to a listener
     * already set.
     */
    void setCompletionListener(IDoubtResolverCompletionListener listener);

    /** Starts settling the doubts; completion is reported to the listener. */
    void initiateResolution() throws EGeneralException;

    /** The connection failed again while the doubts were being settled. */
    void onDisconnectDuringResolution();
}
