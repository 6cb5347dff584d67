package progress.message.zclient;

import java.io.IOException;

import progress.message.msg.IMgram;

/**
 * Sends an mgram at once, past the flow control of the connection.
 */
public interface IDirectSender
{
    void sendDirect(IMgram m) throws IOException;
}
