/*
 * Registers on this broker the subscriptions that a neighbor sends in a subscription-list message.
 * The payload starts with the neighbor id and a type short. Only type 1 is processed: its entries,
 * each a serialized subject followed by a label, are read back to back until the message runs out.
 * Each entry becomes a SubscribeEvt handed to the AgentRegistrar.
 */
package progress.message.interbroker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.EOFException;
import java.io.IOException;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.SubscribeEvt;
import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.TokenMgrError;
import progress.message.util.WrappedDataInputStream;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.ISubject;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.Session;
import progress.message.zclient.Subject;
import progress.message.broker.Config;

/**
 * handle the SUBSCRIPTION_LIST message
 */

class SubscriptionListXfer
implements IMessageHandler
{
    private AgentRegistrar m_reg;

    SubscriptionListXfer(AgentRegistrar reg)
    {
        m_reg = reg;
    }

    @Override
    public void handleMessage(Session s,
                              Envelope  env)
    {
        Message m;
        long    id;
        short   type;
        
        try {
            m    = env.getMessage();
            id   = m.readLong();
            type = m.readShort();
        
            if (type == 1) {
                // read subscriptions until the end of the message
                for (;;) {
                    // Each pass makes a fresh wrapper over the same message. The subject is read
                    // through the wrapper and the label straight from the message, so the two
                    // reads take consecutive bytes in order.
                    WrappedDataInputStream dis = new WrappedDataInputStream(m);
                    ISubject               subject = Subject.createFromStream(dis);
                    SubscribeEvt           evt;

                    evt = new SubscribeEvt(null, // no SubscribeFinish event
                                           id,
                                           subject,
                                           Label.unserialize(m));

                    // The loop has no exit test and ends only when a read or subscribe throws,
                    // normally with EOFException at the end of the message. An unregistered id
                    // stops it silently. Entries registered before any exception stay registered.
                    m_reg.subscribe(evt);
                }
            }
        }
        catch (EOFException e)
        {
            // no more messages...
        }
        catch (EClientNotRegistered EgnoreThis) {}
        catch (IOException e2) {
            // I/O and parse failures are logged as warnings, and any entries after the failing one
            // are not registered.
            BrokerComponent.getComponentContext().logMessage(e2, Config.WARNING);
        }
        catch (ParseException e3) {
            BrokerComponent.getComponentContext().logMessage(e3, Config.WARNING);
        }
        catch (TokenMgrError e4) {
            BrokerComponent.getComponentContext().logMessage(e4, Config.WARNING);
        }
    }
}
