package progress.message.dd;

import progress.message.broker.Broker;
import progress.message.client.EGeneralException;
import progress.message.db.EDatabaseException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

/**
 * Handles the admin request to clear the duplicate detection table
 */
public final
class ClearAdminHandler
	implements IMessageHandler
{
	/* (non-Javadoc)
	 * @see progress.message.zclient.IMessageHandler#handleMessage(progress.message.zclient.Session, progress.message.zclient.Envelope)
	 */
	public void handleMessage(Session session, Envelope env)
	{
		try {
			// When detection is disabled, nothing is deleted and no reply is sent.
			if (!NoDupDetectDb.isEnabled()) {
				// nothing is required on the server
				return;
			}
			
			NoDupDetectDbConnection conn = NoDupDetectDb.getConnection();
			conn.deleteAll();		
		    // The empty reply goes out only after the delete returns.
		    session.reply( new Message(), env );
		    
		} catch (EDatabaseException de) {
			de.printStackTrace();
		}
		catch (EGeneralException ge) {
			// If busy shutting down, just ignore gracefully
			if (Broker.isInShutdown()) {
				return;
			}
			// Outside broker shutdown the failure is printed, and no reply is sent.
			ge.printStackTrace();
		}
	}
}
