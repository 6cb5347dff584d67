/*
 * Logs every message it receives on a collective connection during conversion. A
 * broker-connection-dropped notice is logged as a warning that names the peer, and any other
 * message is logged at info level with its text.
 */
package progress.message.interbroker;

import com.bradetec.mq.components.BrokerComponent;

import java.text.MessageFormat;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Session;
import progress.message.broker.Config;

/**
 * Temporary message handler for a collective connection; it logs
 * $SYS.client.brokerConnectionDropped messages and any other
 * message it receives.
 *
 */
class TempMessageHandler
extends MessageHandler
implements IMessageHandler
{
    final String m_name;

    TempMessageHandler(String name)
    {
        // No delegate handler is passed; replaceHandler below installs this object itself.
        super(null);

        m_name = name;

        setName("CollectiveConnect msg handler for: " + m_name);

        try {
            // Installs this object as the message handler; an EGeneralException from the call is
            // ignored.
            replaceHandler(this);
        }
        catch (EGeneralException shouldNeverHappen) {}
    }

    @Override
    public void handleMessage(Session s, Envelope envelope)
    {
        // This is an exact, case-sensitive subject match; the peer name fills {0} of the
        // CONN_DROP_CONVERT text.
        if (envelope.getMessage().getSubject().getSubjectString().equals(
            "$SYS.client.brokerConnectionDropped")) {
            BrokerComponent.getComponentContext().logMessage(
                        MessageFormat.format(prAccessor.getString("CONN_DROP_CONVERT"),
                                             new Object[] { m_name }),
                        Config.WARNING);
        }
        else {
            BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR001") + envelope.getMessage().toString(),
                Config.INFO);
        }
    }
}
