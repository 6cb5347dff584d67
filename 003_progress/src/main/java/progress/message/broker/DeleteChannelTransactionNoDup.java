/*
 * Handles a request that carries a transaction id and a channel id, read as two UTF strings in
 * that order. It deletes the matching channel record from the duplicate-detection database and
 * replies with a short status code. The database connection is opened on first use and kept in the
 * handler for later requests.
 */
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
 * Deletes a channel transaction record from the duplicate detection database.
 */
public final class DeleteChannelTransactionNoDup implements IMessageHandler {
    private AgentRegistrar m_reg;
    private NoDupDetectDbConnection       m_ndConnection   = null;
    public DeleteChannelTransactionNoDup(AgentRegistrar reg) {
        m_reg = reg;
    }

    /**
     * Handle incoming message
     *
     * @param sess session
     * @param env envelope
     */
    public void handleMessage(Session sess, Envelope env) {
        Message rep = new Message();
        Message req = env.getMessage();

        try {
            String transactionId = req.readUTF();
            String channelID = req.readUTF();
            try {
                if(NoDupDetectDb.isEnabled()) {
                    // The connection is opened on first use and kept in the handler.
                    if(m_ndConnection == null) {
                        m_ndConnection = NoDupDetectDb.getConnection();
                    }
                    int result = m_ndConnection.deleteChannelRecord(transactionId, channelID);
                    // A zero result means no record matched the pair.
                    if(result == 0) {
                        rep.writeShort(15); // transaction record not found
                    } else {
                        rep.writeShort(Config.TXN_SUCCESS); 
                    }
                } else {
                    rep.writeShort(Config.TXN_INDICES_NOT_SUPPORTED); // database not configured
                }
            } catch (EDatabaseException dbx) {
                rep.writeShort(Config.TXN_DATABASE_EXCEPTION); // error on local transaction database
            } catch (EInvalidConfiguration e) {
                rep.writeShort(Config.TXN_INDICES_NOT_SUPPORTED); // database not configured
            } catch (IllegalArgumentException e) {
                rep.writeShort(Config.TXN_INVALID_DATA); // invalid parameter
            } catch (EGeneralException eg) {
                rep.writeShort(Config.TXN_REQDATA_ERR); // internal error
            } catch (IOException ie) {
                rep.writeShort(Config.TXN_PARAM_ERR); // I/O error
            }
            // Each error the inner block catches still produces a status reply.
            sess.reply(rep, env);
        } catch (IOException ioe) {
            if(!Broker.isInShutdown()) {
                BrokerComponent.getComponentContext().logMessage(ioe,
                                    Config.WARNING);
            }
        }
    }
}
