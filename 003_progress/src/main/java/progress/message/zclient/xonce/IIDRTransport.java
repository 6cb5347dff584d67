package progress.message.zclient.xonce;

import java.io.IOException;

import progress.message.msg.IMgram;

/**
 * Carries the in-doubt resolution exchange of a connection: takes the IDR
 * mgrams the peer sends.
 */
public interface IIDRTransport
{
    /**
     * Takes each IDR mgram the peer sends; I/O failures propagate to the caller.
     */
    void handleIDR(IMgram m) throws IOException;
}
