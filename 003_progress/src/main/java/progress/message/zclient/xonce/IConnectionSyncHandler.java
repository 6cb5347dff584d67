package progress.message.zclient.xonce;

import java.io.IOException;

import progress.message.msg.IMgram;

/**
 * Takes the connection sync mgrams (the state of a channel the broker
 * sends to a reconnecting client).
 */
public interface IConnectionSyncHandler
{
    /**
     * Declared to throw IOException, so the caller handles I/O failures while the mgram is
     * processed.
     */
    void handleConnectionSync(IMgram m) throws IOException;
}
