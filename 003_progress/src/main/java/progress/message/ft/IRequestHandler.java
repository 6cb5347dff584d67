/*
 * Callback given an incoming request mgram; the solicitator registers two with ReplicationManager.
 */
package progress.message.ft;

import progress.message.msg.IMgram;

public interface IRequestHandler
{
    public void handleRequest(IMgram request);
}
