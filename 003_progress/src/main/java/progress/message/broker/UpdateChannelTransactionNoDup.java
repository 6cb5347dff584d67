package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.client.EGeneralException;
import progress.message.db.EDatabaseException;
import progress.message.db.EInvalidConfiguration;
import progress.message.dd.NoDupDetectDb;
import progress.message.dd.NoDupDetectDbConnection;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

/**
 * This class handles the operations of the UPDATE_NODUP_CHANNEL admin message.
 *
 * <br><br>Description of the UPDATE_NODUP_CHANNEL message body<br>
 * The message body will consist of the following fields, in order:
 * <ul>
 *   <li>the transaction id</li>
 *   <li>the lifespan of the transaction id</li>
 *   <li>the channel state</li>
 *   <li>the channel id</li>
 * </ul>
 *
 * <br>This handler replies with a short status code describing the outcome.
 */
public final class UpdateChannelTransactionNoDup implements IMessageHandler
{
    /**
     * The agent registrar
     */
    private AgentRegistrar m_reg;

    /**
     * The no dup detect transaction database connection
     */
    private NoDupDetectDbConnection m_ndConnection = null;

    /**
     * The handler constructor
     * @param reg the agent registrar
     */
    public UpdateChannelTransactionNoDup(AgentRegistrar reg)
    {
        m_reg = reg;            
    }

    /**
     * The implementation of IMessageHandler::handleMessage
     * 
     * @param s the session that received the message
     * @param env the message envelope
     */
    public void handleMessage(Session s, Envelope env)
    {
        Message rep = new Message();
        Message req = env.getMessage();
        
        try
        {
            // Fields must be read in the order the request writes them. A short or malformed body
            // throws IOException, which the outer catch logs, and no reply is sent.
            String transactionId = req.readUTF();
            long lifespan = req.readLong();
            int channelState = req.readInt();
            String channelID = req.readUTF();

            // Each failure below becomes a status code in the reply instead of propagating. Codes
            // are: database 8, configuration 10 (the same as disabled), bad argument 9, general 5,
            // I/O 1.
            try
            {
                if (NoDupDetectDb.isEnabled())
                {
                    // The connection is opened on the first enabled request and reused for all
                    // later ones.
                    if (m_ndConnection == null)
                    {
                        m_ndConnection = NoDupDetectDb.getConnection();
                    }

                    int result = m_ndConnection.updateChannelRecord(transactionId, lifespan, channelState, channelID);

                    // A zero result from the update is reported as status 15. Any other result is
                    // reported as 0.
                    if (result == 0)
                    {
                        rep.writeShort(15);
                    }
                    else
                    {
                        rep.writeShort(Config.TXN_SUCCESS);
                    }
                }
                else
                {
                    // distinguish the case when the no duplicates is not enabled
                    // from all of the other error cases
                    rep.writeShort(Config.TXN_INDICES_NOT_SUPPORTED);
                }
            }
            catch (EDatabaseException e)
            {
                rep.writeShort(Config.TXN_DATABASE_EXCEPTION);
            }
            catch (EInvalidConfiguration e)
            {
                rep.writeShort(Config.TXN_INDICES_NOT_SUPPORTED);
            }
            catch (IllegalArgumentException ex)
            {
                rep.writeShort(Config.TXN_INVALID_DATA);
            }
            catch (EGeneralException e)
            {
                rep.writeShort(Config.TXN_REQDATA_ERR);
            }
            catch (IOException e)
            {
                rep.writeShort(Config.TXN_PARAM_ERR);
            }

            // The reply is sent whatever the outcome. A failure to send is handled by the outer
            // catch.
            s.reply(rep, env);
        }
        catch (IOException e)
        {
            // We get an IOException when we're trying to shut down the Broker.
            if (!Broker.isInShutdown())
            {
                BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);    
            }
            return;
        }	
    }
}
