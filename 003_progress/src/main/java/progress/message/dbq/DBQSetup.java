package progress.message.dbq;

import progress.message.db.Db;
import progress.message.db.EDatabaseException;
import progress.message.db.jdbc.JDBCDatabase;
import progress.message.db.pse.PSEBrokerDb;
import progress.message.dbq.pse.DupDetectDBQImplPSE;
import progress.message.dbq.pse.InitDbDBQImplPSE;
import progress.message.dbq.pse.PtpDBQImplPSE;
import progress.message.dbq.pse.PubSubDBQImplPSE;
import progress.message.dbq.pse.RegDBQImplPSE;
import progress.message.dbq.pse.RoutingDBQImplPSE;
import progress.message.dbq.sql.DupDetectDBQImplSQL;
import progress.message.util.EAssertFailure;

/**
 * This class is used for initializing DBQ objects for a given database type;
 * it selects the DBQ implementation to use for each functional area
 * and ensures the returned DBQ object is properly initialized for use.<p>
 * 
 * Currently PSE is the only database type supported for most DBQ access;
 * duplicate detection also supports JDBC databases.
 * For any aspect of DB access that doesn't have DBQ support, an implementation
 * must perform the db access via the top-level interfaces defined in
 * the db package. 
 */
public class DBQSetup
{
    /**
     * Initialize a DBQ needed for registration
     */
    public static IRegDBQ initRegDBQ(Db db) throws EDatabaseException
    {
        // Each factory returns an instance on which init() has already run; an init failure
        // propagates as EDatabaseException and nothing is returned.
        IRegDBQ dbq = null;
        
        if (db instanceof PSEBrokerDb)
        {
            PSEBrokerDb psedb = (PSEBrokerDb)db;
            dbq = new RegDBQImplPSE(psedb);
            dbq.init();
        }
        else
        {
            // not yet implemented for other db types
            throw new EAssertFailure("Unsupported dbtype: "+db);
        }
        
        return dbq; 
    }
    
    
    /**
     * Initialize a DBQ needed for queues
     */
    public static IPtpDBQ initPtpDBQ(Db db) throws EDatabaseException
    {
        IPtpDBQ dbq = null;
        
        if (db instanceof PSEBrokerDb)
        {
            PSEBrokerDb psedb = (PSEBrokerDb)db;
            dbq = new PtpDBQImplPSE(psedb);
            dbq.init();
        }
        else
        {
            // not yet implemented for other db types
            throw new EAssertFailure("Unsupported dbtype: "+db);
        }
        
        return dbq; 
    }
    
    
    /**
     * Initialize a DBQ needed for non-persistent and persistent topics
     */
    public static IPubSubDBQ initPubSubDBQ(Db db) throws EDatabaseException
    {
        IPubSubDBQ dbq = null;
        
        if (db instanceof PSEBrokerDb)
        {
            PSEBrokerDb psedb = (PSEBrokerDb)db;
            dbq = new PubSubDBQImplPSE(psedb);
            dbq.init();
        }
        else
        {
            // not yet implemented for other db types
            throw new EAssertFailure("Unsupported dbtype: "+db);
        }
        
        return dbq; 
    }
    
    /**
     * Initialize a routing dbq required for routing transactions
     */
    public static IRoutingDBQ initRoutingDBQ(Db db) throws EDatabaseException
    {
        IRoutingDBQ dbq = null;
        
        if (db instanceof PSEBrokerDb)
        {
            PSEBrokerDb psedb = (PSEBrokerDb)db;
            dbq = new RoutingDBQImplPSE(psedb);
            dbq.init();
        }
        else
        {
            // not yet implemented for other db types
            throw new EAssertFailure("Unsupported dbtype: "+db);
        }
        
        return dbq; 
    }
    
    
    /**
     * Initialize a DBQ needed for JMS duplicate detection.
     * Returns null for unsupported database types.
     */
    public static IDupDetectDBQ initDupDetectDBQ(Db db) throws EDatabaseException
    {
        // Unlike the other factories, an unsupported db type yields null here, so callers must
        // check for it.
        IDupDetectDBQ dbq = null;
        // getDDName is called before the type check, so a null db throws here.
        String ddname = db.getDDName();
        
        // JDBC is tested first; a db matching both types gets the SQL implementation.
        if (db instanceof JDBCDatabase)
        {
            JDBCDatabase jdbcdb = (JDBCDatabase)db;
            dbq = new DupDetectDBQImplSQL(jdbcdb,ddname);
            dbq.init();
        }
        else if (db instanceof PSEBrokerDb)
        {
            PSEBrokerDb psedb = (PSEBrokerDb)db;
            dbq = new DupDetectDBQImplPSE(psedb, ddname);
            dbq.init();
        }
        
        return dbq;
     
    }
    
    /**
     * Initialize a DBQ needed for DB initialization processing.
     */
    public static IInitDbDBQ initDbInitDBQ(Db db) throws EDatabaseException
    {
        IInitDbDBQ dbq = null;
        
        if (db instanceof PSEBrokerDb)
        {
            PSEBrokerDb psedb = (PSEBrokerDb)db;
            dbq = new InitDbDBQImplPSE(psedb);
            dbq.init();
        }
        else
        {
            // not yet implemented for other db types
            throw new EAssertFailure("Unsupported dbtype: "+db);
        }
        
        return dbq; 
    }
}
