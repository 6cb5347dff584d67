/*
 * Lists the "RouteInfo" root hashtable in sorted key order. checkDb asserts a current session with
 * an open transaction, then dumps every route holder's key, global name and routing node, each
 * route's full string, and closing totals.
 */
package progress.message.dbsc.pse;

import com.odi.Database;
import com.odi.Session;
import com.odi.util.OSHashtable;

import java.util.Iterator;

import progress.message.dbsc.pse.pc.gr.PSERouteHolder;
import progress.message.dbsc.pse.pc.gr.PSERouteInfo;
import progress.message.ps.util.Sorter;
import progress.message.util.EAssertFailure;

public class DbSchemaCheckGr
{
	Database m_db;
	ILog m_logger;
	
	public DbSchemaCheckGr(Database db, ILog log)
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

		m_logger.logln("\nChecking Gr Schema...");
		
		dumpRoutingInfo();
		
		m_logger.logln("\nCompleted Checking Gr Schema.");
	}
	
	private void dumpRoutingInfo()
	{
		PSERouteHolder rh;
		PSERouteInfo pri;
		StringBuffer buf;
		String bn;
		int routeCt;
		int numDetail;
		
		OSHashtable ht = (OSHashtable) m_db.getRoot("RouteInfo");
		
		Iterator itk = ht.keySet().iterator();
		// Keys are copied into an array sized from the key set and then sorted, so holders print
		// in key order rather than hash order.
		String[] strkeys = new String[ht.keySet().size()];
		int j = 0;
		while (itk.hasNext())
		{
			strkeys[j] = (String) itk.next();
			j++;
		}

		m_logger.logln("Got array of keys; ct= " + strkeys.length);
		
		
		Sorter.sort(strkeys);
		
		ht.elements();

		routeCt = 0;
		numDetail = 0;

		for (int i = 0; i < strkeys.length; ++i)
		{
			rh = (PSERouteHolder) ht.get(strkeys[i]);
			
			// The total adds each holder's own getCountRoutes value; it does not count the routes
			// the loop below walks.
			routeCt += rh.getCountRoutes();
			
			buf = new StringBuffer();
			buf.append("key= " + strkeys[i]);
			buf.append(" GlobalName= " + rh.getGlobalName());
			
			buf.append(" rn= " + rh.getRoutingNodeName());
			
			buf.append(" Brokers= ");

			m_logger.logln(buf.toString());

			Iterator itr = rh.getRoutes();
			while (itr.hasNext())
			{
				pri = (PSERouteInfo) itr.next();
				
				bn = pri.getBrokerName();
				// A route with no broker name is shown as "<null>".
				if (pri.getBrokerName() == null) bn = "<null>";
				
				buf.append(bn);
				buf.append(", ");
				
				m_logger.logln(pri.toStringAll());
			}
		}
		
		m_logger.logln("count of RouteHolders= " + strkeys.length + " countRoutes= " + routeCt + " numDetail= " + numDetail);
	}
}
