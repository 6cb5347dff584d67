/*
 * Handles replies to in-doubt transaction queries. Each reply's tracking number is used to remove
 * the matching transaction from the TransactionMgr, and its pending request is cancelled. The
 * reply's boolean then commits or aborts that transaction id. Errors are logged as warnings, not
 * thrown.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import progress.message.client.EGeneralException;
import progress.message.zclient.ENoTrackingNum;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Session;

class InDoubtTxnReplyHandler extends MessageHandler implements IMessageHandler
{
    private TransactionMgr m_txnmgr;

    InDoubtTxnReplyHandler (TransactionMgr tmgr)
    {
	super (null);
	m_txnmgr = tmgr;

	try {
	    // Installs this handler for incoming messages; any EGeneralException is swallowed, so
	    // construction still finishes without the handler in place.
	    replaceHandler (this);
	    }
	catch (EGeneralException exEGE) {
	    };

	return;
    }

    public void handleMessage (Session ses, Envelope env)
	{
	try {
	    Message rep = env.getMessage();
	    Transaction t = m_txnmgr.removeInDoubtTxn (env.getReplyTracking());
	    // Null means no in-doubt transaction matched this tracking number, so the reply is dropped
	    // without logging.
	    if (t != null) {
		t.cancelInDoubtReq();
		boolean txnStatus;
		try {
		    txnStatus = rep.readBoolean();
          if (txnStatus) {
	      m_txnmgr.commit(t.getTid());
              if (m_txnmgr.DEBUG_RECOVERY) {
                  m_txnmgr.debug ("Committed inDoubt txn " +
                                        t.getTid());
              }
		    }
          else {
		      m_txnmgr.abort(t.getTid());
                  if (m_txnmgr.DEBUG_RECOVERY) {
                      m_txnmgr.debug ("Aborted inDoubt txn " +
                                            t.getTid());
                  }
		    }
		    } catch (Exception e) {
              // Commit or abort failures log two warnings, the second naming the transaction id;
              // the transaction is already removed from the in-doubt set.
              BrokerComponent.getComponentContext().logMessage (prAccessor.getString("STR264"),e,Config.WARNING);
              BrokerComponent.getComponentContext().logMessage (prAccessor.getString("STR265")+  t.getTid()+ ": " + e.getMessage(),e,Config.WARNING);
		    }
		}
		}
	    catch (ENoTrackingNum exENTN) {
          // A reply without a tracking number cannot be matched to a transaction, so it only
          // produces a warning.
          BrokerComponent.getComponentContext().logMessage (prAccessor.getString("STR266"),exENTN,Config.WARNING);
		};

	    return;
	    }
    }
