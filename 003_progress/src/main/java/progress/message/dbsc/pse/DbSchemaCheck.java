/*
 * A command-line tool that opens the embedded broker database and runs read-only schema checks
 * over up to four of its areas. main turns the flags into a map of string values and hands it to
 * doSchemaCheck. That method builds connection Properties, creates and starts a PSEBrokerDb, then
 * handles each enabled area in a fixed order: pubsub (3), global routing (2), ptp (4),
 * registration (1). For each area it joins that context's session, runs the matching checker,
 * leaves the session and closes the context. After all areas it calls the static shutdown.
 */
package progress.message.dbsc.pse;

import com.odi.ObjectStoreException;
import com.odi.Session;

import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import progress.message.db.DBFactory;
import progress.message.db.EDatabaseException;
import progress.message.db.pse.PSEBrokerDb;
import progress.message.db.pse.PSEDbContext;

public class DbSchemaCheck
{
	/**
	 * Keys shared by main, which fills the map, and doSchemaCheck, which reads it; every value
	 * stored under them is a String.
	 */
	private static String PARM_DBDIR = "DBDIR";
	private static String PARM_BROKER = "BROKER_NAME";
	private static String PARM_CHECK_ALL = "CHECK_ALL";
	private static String PARM_CHECK_PUBSUB = "CHECK_PUBSUB";
	private static String PARM_CHECK_PTP = "CHECK_PTP";
	private static String PARM_CHECK_REG = "CHECK_REG";
	private static String PARM_CHECK_GR = "CHECK_GR";

	
	String m_dbDir;
	PSEBrokerDb m_pseDb;
	HashMap m_parms;
	
	public DbSchemaCheck(HashMap parms)
	{
		m_parms = parms;
	}

	public void doSchemaCheck() throws EDatabaseException
	{
		Properties props = new Properties();
		props.put("BROKER_NAME", m_parms.get(PARM_BROKER));
		props.put("DATABASE_STORE_TYPE", "Embedded");
		props.put("MQSTORE_DB_CONNECT", m_parms.get(PARM_DBDIR));
		
		// The cast expects the factory to return a PSEBrokerDb for the Embedded store type; any
		// other result fails with ClassCastException.
		m_pseDb = (PSEBrokerDb) DBFactory.createBrokerDb(props);
		
		m_pseDb.start();
		
		boolean doPubSub = getBooleanValue(PARM_CHECK_PUBSUB);
		boolean doGr = getBooleanValue(PARM_CHECK_GR);
		boolean doPtp = getBooleanValue(PARM_CHECK_PTP);
		boolean doReg = getBooleanValue(PARM_CHECK_REG);
		// CHECK_ALL overrides the individual flags, so when it is true all four blocks below run.
		boolean doAll = getBooleanValue(PARM_CHECK_ALL);
		
		ILog logger = new Logger();
		PSEDbContext dbctx;

		if (doAll || doPubSub)
		{
			// pubsub database
			dbctx = m_pseDb.getCtx(3);
			
			// Only ObjectStoreException is caught and printed, so the next area still runs; any
			// other exception leaves the session in finally and then escapes, skipping close and
			// shutdown.
			try
			{
				DbSchemaCheckPubSub checker = new DbSchemaCheckPubSub(dbctx.getDatabase(), logger);
				
				logger.logln("" + new Date());
				logger.logln("Starting pubsub Schema Check; Db= " + dbctx);
				
				dbctx.getSession().join();
				checker.checkDb();
			}
			catch (ObjectStoreException ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				dbctx.getSession();
				Session.leave();
			}
			
			// Runs after the finally block, so the context is closed even when the checker's
			// ObjectStoreException was caught.
			m_pseDb.close(3);
		}

		if (doAll || doGr)
		{
			// global routing database
			dbctx = m_pseDb.getCtx(2);
			
			try
			{
				DbSchemaCheckGr checker = new DbSchemaCheckGr(dbctx.getDatabase(), logger);
				
				logger.logln("" + new Date());
				logger.logln("Starting gr Schema Check; Db= " + dbctx);
				
				dbctx.getSession().join();
				checker.checkDb();
			}
			catch (ObjectStoreException ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				dbctx.getSession();
				Session.leave();
			}
			
			m_pseDb.close(2);
		}

		if (doAll || doPtp)
		{
			// ptp database
			dbctx = m_pseDb.getCtx(4);
			
			try
			{
				DbSchemaCheckPtp checker = new DbSchemaCheckPtp(dbctx.getDatabase(), logger);
				
				logger.logln("" + new Date());
				logger.logln("Starting ptp Schema Check; Db= " + dbctx);
				
				dbctx.getSession().join();
				checker.checkDb();
			}
			catch (ObjectStoreException ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				dbctx.getSession();
				Session.leave();
			}
			
			m_pseDb.close(4);
		}

		if (doAll || doReg)
		{
			// registration database
			dbctx = m_pseDb.getCtx(1);
			
			try
			{
				DbSchemaCheckReg checker = new DbSchemaCheckReg(dbctx.getDatabase(), logger);
				
				logger.logln("" + new Date());
				logger.logln("Starting reg Schema Check; Db= " + dbctx);
				
				dbctx.getSession().join();
				checker.checkDb();
			}
			catch (ObjectStoreException ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				dbctx.getSession();
				Session.leave();
			}
			
			m_pseDb.close(1);
		}

		logger.logln("" + new Date() + "Db SchemaCheck exiting");

		// Reached only when every enabled block finished without an uncaught exception.
		PSEBrokerDb.shutdown();
	}


	/**
	 * A missing key gives false; otherwise the trimmed value goes through Boolean.valueOf, so "
	 * TRUE " gives true and "yes" or "1" give false.
	 */
	private boolean getBooleanValue(String parm)
	{
		boolean bval = false;
		String val;
		
		val = (String) m_parms.get(parm);
		if (val != null)
			bval = Boolean.valueOf(val.trim()).booleanValue();
		
		return bval;
	}

	
	public static void main(String [] args)
	{
		String dbDir = null;
		String broker = null;
		HashMap parms = new HashMap();
		boolean hasCheckParms = false;

		try
		{
			// Flags are matched case-insensitively; -dbDir and -brokerName take the next argument
			// through ++i, and a missing value raises ArrayIndexOutOfBoundsException, which the
			// catch below handles.
			for (int i = 0; i < args.length; ++i )
			{
				if ("-dbDir".equalsIgnoreCase(args[i]))
					dbDir = args[++i];
				else if ("-brokerName".equalsIgnoreCase(args[i]))
					broker = args[++i];
				else if ("-checkpubsub".equalsIgnoreCase(args[i]))
				{
					parms.put(PARM_CHECK_PUBSUB, "true");
					hasCheckParms = true;
				}
				else if ("-checkgr".equalsIgnoreCase(args[i]))
				{
					parms.put(PARM_CHECK_GR, "true");
					hasCheckParms = true;
				}
				else if ("-checkptp".equalsIgnoreCase(args[i]))
				{
					parms.put(PARM_CHECK_PTP, "true");
					hasCheckParms = true;
				}
				else if ("-checkreg".equalsIgnoreCase(args[i]))
				{
					parms.put(PARM_CHECK_REG, "true");
					hasCheckParms = true;
				}
				else if ("-checkall".equalsIgnoreCase(args[i]))
				{
					parms.put(PARM_CHECK_ALL, "true");
					hasCheckParms = true;
				}
				else throw new Exception("Unrecognized argument " + args[i]);
			}

			if (dbDir == null)
				throw new Exception("dbDir is null");
			// dbDir is required, but the broker name defaults to "Any".
			if (broker == null)	broker = "Any";

			parms.put(PARM_DBDIR, dbDir);
			parms.put(PARM_BROKER, broker);
			// With no check flag at all, every area is checked.
			if (!hasCheckParms)
				parms.put(PARM_CHECK_ALL, "true");

			
			DbSchemaCheck checker = new DbSchemaCheck(parms);
			checker.doSchemaCheck();
		}
		catch (Exception ex)
		{
			// Any failure, including an unrecognized argument, prints its stack trace and ends the
			// process with status 1.
			ex.printStackTrace();
			System.exit(1);
		}
	}

	private class Logger implements ILog
	{
		public void logln(String s) { System.out.println(s); }
	}

}
