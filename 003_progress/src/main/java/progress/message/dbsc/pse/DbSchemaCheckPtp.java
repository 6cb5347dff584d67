/*
 * Reports the sizes of the "QMessages" and "Queues" roots, then per queue the number of messages
 * split into persistent and non-persistent. checkDb asserts a current session inside a transaction
 * and commits that transaction after the dump, so the caller's transaction ends here.
 */
package progress.message.dbsc.pse;

import com.odi.Database;
import com.odi.Session;
import com.odi.util.OSTreeSet;

import java.util.Iterator;

import progress.message.dbsc.pse.pc.ptp.PSEQMessage;
import progress.message.dbsc.pse.pc.ptp.PSEQueue;
import progress.message.util.EAssertFailure;

public class DbSchemaCheckPtp
{
	Database m_db;
	ILog m_logger;
	
	public DbSchemaCheckPtp(Database db, ILog log)
	{
		m_db = db;
		m_logger = log;
	}
	
	public void checkDb()
	{
		Session sess = Session.getCurrent();
		
		if (sess == null)		throw new EAssertFailure("No current Session");
		if (!sess.inTransaction())
			throw new EAssertFailure("No current Transaction");

		m_logger.logln("\nChecking Ptp Schema...");
		
		dumpPtpInfo();

		sess.currentTransaction().commit();

		m_logger.logln("\nCompleted Checking Ptp Schema.");
	}
	
	private void dumpPtpInfo()
	{
		PSEQueue q;
		
		OSTreeSet qm = null;
		qm = (OSTreeSet) m_db.getRoot("QMessages");
		m_logger.logln("Number of ptp messages= " + qm.size());

		OSTreeSet ts = null;
		ts = (OSTreeSet) m_db.getRoot("Queues");
		m_logger.logln("Number of queues= " + ts.size());
		
		// Queues are visited in the set's primary index order.
		Iterator qit = ts.primaryIndexIterator();
		while (qit.hasNext())
		{
			q = (PSEQueue) qit.next();
			
			String qn = q.getQueueName();

			Iterator mit;
			PSEQMessage m;

			long ct = 0;
			mit = q.getMessageIterator();
			
			int idsPerLine = 0;
			
			long pers = 0;
			long nonpers = 0;
			
			while (mit.hasNext())
			{
				++ct;
				
				
				m = (PSEQMessage) mit.next();
				
				// Each message lands in exactly one counter, so ct always equals pers plus
				// nonpers.
				if (m.getPersistent())
					++pers;
				else
					++nonpers;

				m.getMessageId();
			}
			
			m_logger.logln("\nQueue= " + qn + " count= " + ct + " pers= " + pers + " nonpers= " + nonpers);
		}
	}
}
