/*
 * Builds a message handler whose handleMessage discards every message; the constructor names it
 * and registers it through replaceHandler.
 */
package progress.message.ft;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Session;

/**
 * message handler that ignores every message it receives
 */
class TempMessageHandler extends MessageHandler implements IMessageHandler
{

    TempMessageHandler()
    {
        super(null);

        setName("ReplicationConnect msg handler");
        try
        {
            // An EGeneralException from replaceHandler is ignored, so construction still returns a
            // handler.
            replaceHandler(this);
        }
        catch (EGeneralException ege)
        {
        }
    }

    /**
     * ignore all messages
     */
    public void handleMessage(Session s, Envelope newMsg)
    {
        return;
    }

}
