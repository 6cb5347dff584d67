package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

/**
 * <p>
 * Handler to read a page of the broker's log file (the file System.out and
 * System.err are redirected to).</p>
 * <p>
 * Request: int hash of the file last read (0 to start), long offset to read
 * from, int number of lines. Reply: int hash of the file, long offset of the
 * next page, boolean true if more follows, then the lines read (a
 * serialized String). A file that was reset since the hash was taken is read
 * from its start.</p>
 */
public final class GetBrokerLog implements IMessageHandler
{
    private AgentRegistrar m_reg;

    GetBrokerLog(AgentRegistrar reg)
    {
        m_reg = reg;
    }

    public void handleMessage(Session s, Envelope env)
    {
        try
        {
            // Read in the order hash, offset, lines; this order must match what the requester
            // writes.
            Message req = env.getMessage();
            int hash = req.readInt();
            long offset = req.readLong();
            int lines = req.readInt();

            Message rep = new Message();
            // Read the static field once, so the null check and the use see the same object.
            Redirector redirector = Redirector.redirector;
            if (redirector == null)
            {
                // no log file: an empty last page
                rep.writeInt(0);
                rep.writeLong(0);
                // false tells the requester there are no more pages to ask for.
                rep.writeBoolean(false);
                rep.writeObject("");
            }
            else
            {
                Redirector.LogExtract extract = redirector.getLogExtract(hash, offset, lines);
                // Written in the same order the requester reads them: hash, offset, more, lines.
                rep.writeInt(extract.hash);
                rep.writeLong(extract.offset);
                rep.writeBoolean(extract.more);
                rep.writeObject(extract.extract);
            }
            s.reply(rep, env);
        }
        catch (IOException e)
        {
            if (!Broker.isInShutdown())
                BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        }
    }
}
