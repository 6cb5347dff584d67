package progress.message.dd;

import java.text.MessageFormat;
import java.util.Properties;

import progress.message.client.EGeneralException;
import progress.message.db.DBFactory;
import progress.message.db.Db;
import progress.message.db.EDatabaseException;
import progress.message.db.EInvalidConfiguration;
import progress.message.util.DebugState;
import progress.message.util.server.OStream;
import progress.message.zclient.DebugObject;

/**
 * Static holder for the duplicate-detection settings, the lazily created Db, and the shared admin,
 * connection and cleaner objects.
 */
public final
class NoDupDetectDb extends DebugObject
{
    public final static int COMMIT_ID_LEN = 64;
    public final static int CHANNEL_ID_LEN = 254;

    private static NoDupDetectDbAdmin mAdmin;	// the admin object, used only for admin work
    private static volatile NoDupDetectDbConnection mConnection;	// The connection object for the actual non-admin work

    private static Db mDb;	// the Db object
    private static Db mBrokerDb;	// the Broker db object
    private static boolean mInitialized = false;
    private static Properties mDbConfigProperties;
    
    private static long mDefaultLifeSpan = 24 * 3600L;  // default life span in second
    private static long mCleanupInterval = 24 * 3600L;  // delete old in every such second
    private static boolean mEnabled = false;
    private static volatile Cleaner mCleaner;  // cleaner periodically deletes expired transactions
    private static boolean mFTShared = false;

    // needs to be called each time properties might have changed, particularly each time getAdmin might be called
    public static synchronized void init(Properties props, Db brokerDb) throws EInvalidConfiguration 
    {
    	if (DebugState.GLOBAL_DEBUG_ON) {
    		class_debug("NoDupDetectDb", "Starting");
    	}	

        // Every call resets all state, so the next getAdmin or getConnection builds a new Db from
        // these properties.
        mInitialized = true;
        mAdmin = null;
        mConnection = null;
        mDb = null;   // not created here, creation is delayed until needed
        mCleaner = null;  // the cleaner object
	    mBrokerDb = brokerDb;
        mDbConfigProperties = props;
        mEnabled = false;
        
        // Entries are read with get, not getProperty, so this one must be a Boolean object. The
        // two lifespan entries must be Long objects, and a String value fails the cast.
        Boolean b = (Boolean)props.get("INDEXED_TXN");
        if (b != null) mEnabled = b.booleanValue();
        
        if (DebugState.GLOBAL_DEBUG_ON) {
    		class_debug("NoDupDetectDb", "Enabled= " + mEnabled);
    	}	

        
        // default life span property
        mDefaultLifeSpan = 86400L;
        Long l = (Long)props.get("INDEXED_TXN_DEFAULT_LIFESPAN");
        if (l != null) 
        	try {
	            // The lifespan is in seconds. Zero or a negative value is rejected, and the
	            // default of 86400 is one day.
	            mDefaultLifeSpan = l.longValue();
	            if (mDefaultLifeSpan <= 0) throw new EInvalidConfiguration("");
	            
	        } catch (NumberFormatException e) {
	            OStream.println(prAccessor.getString("STR001"));
	            throw new EInvalidConfiguration("");
	        }

    	if (DebugState.GLOBAL_DEBUG_ON) {
    		class_debug("NoDupDetectDb", "mDefaultLifeSpan= " + mDefaultLifeSpan);
    	}	
    	
        // cleanup interval property
        mCleanupInterval = 86400L;
        l = (Long)props.get("INDEXED_TXN_CLEANUP_INTERVAL");
        if (l != null)
        	try {
	            mCleanupInterval = l.longValue();
	            // Zero falls back to one day, which is 86400 seconds.
	            if (mCleanupInterval == 0) {
	            	mCleanupInterval = 86400L;
	            }     
	        } catch (NumberFormatException e) {
	            OStream.println(prAccessor.getString("STR002"));
	            throw e;
	        }

    	if (DebugState.GLOBAL_DEBUG_ON) {
    		class_debug("NoDupDetectDb", "mCleanupInterval= " + mCleanupInterval);
    	}	

        String txnTableName = (String) props.getProperty("INDEXED_TXN_TABLE_NAME");
    	if (DebugState.GLOBAL_DEBUG_ON) {
    		class_debug("NoDupDetectDb", "txnTableName= " + txnTableName);
    	}	

        // perform basic table name validation
        if (txnTableName != null && !txnTableName.trim().equals("")) {
        	if (txnTableName.length() > Db.getMaxNameLength()) {
        		Object[] parms = { txnTableName };
        		String msg = MessageFormat.format(prAccessor.getString("STR004"), parms);
                OStream.println(msg);
                throw new EInvalidConfiguration(msg);
        	}
        }

        mFTShared = false;
        b = (Boolean)props.get("INDEXED_TXN_DB_SHARED");
        if (b != null) mFTShared = b.booleanValue();
    	if (DebugState.GLOBAL_DEBUG_ON) {
    		class_debug("NoDupDetectDb", "mFTShared= " + mFTShared);
    	}
    }

    // returns a NoDupDetectDbAdmin object
    // this method calls init() to ensure props have been reset before given to Db ctor
    public static synchronized NoDupDetectDbAdmin getAdmin(Properties props, Db brokerDb) 
    		throws IllegalStateException, EDatabaseException, EGeneralException 
    {
    	if (DebugState.GLOBAL_DEBUG_ON) {
    		class_debug("NoDupDetectDb", "getAdmin starting");
    	}
		// This reset clears any earlier connection and Db, so admin work always uses the current
		// properties.
		init(props, brokerDb);
		checkState();  // throws IllegalStateException if not initialized

		if (mAdmin == null) {
	        if (mDb == null) {
	        	createDb();
	        	// If the factory returned a Db other than the broker's, the broker Db is closed.
	        	// If it returned the same object, it stays open.
	        	if (mBrokerDb != mDb) {
		            mBrokerDb.close();
		        }
	        	if (DebugState.GLOBAL_DEBUG_ON) {
		    		class_debug("NoDupDetectDb", "getAdmin createdDb; txnTableName= " + mDb.getDDName());
		    	}
	        }
	
	        mAdmin = new NoDupDetectDbAdmin(mDb);
	    }
			
        return mAdmin;		
	}
    
    // returns a NoDupDetectDbConnection object, the Db class instance used by the Broker
    // if the Db class instance underlying database is not initialized yet, it is initialized.
    public static 
    NoDupDetectDbConnection getConnection() 
    	throws IllegalStateException, EDatabaseException, EGeneralException 
    {
        checkState();

		// mConnection is volatile, so the unlocked read sees either null or a fully built
		// connection. The second check under the lock stops two threads from both building one.
		if (mConnection == null) {
			synchronized (NoDupDetectDb.class) {
				if (mConnection == null) {
					if (DebugState.GLOBAL_DEBUG_ON) {
			    		class_debug("NoDupDetectDb", "getConnection: initializing NoDupDetectDbConnection ");
			    	}
			    	
					// the first time getConnection is called, it is a sort of configuration time
					// it might take some amount of time to create the underlying db
			    	if (mDb == null) {
		        		createDb();
			    		// Only this path starts the Db. getAdmin leaves starting it to
			    		// NoDupDetectDbAdmin.
			    		mDb.start();
						if (DebugState.GLOBAL_DEBUG_ON) {
				    		class_debug("NoDupDetectDb", "getConnection: created Db ");
				    	}
			    	}
					// The schema must already exist. getConnection never creates it.
					if (!mDb.seemsConfiguredDD()) {
						if (DebugState.GLOBAL_DEBUG_ON) {
				    		class_debug("NoDupDetectDb", "getConnection: Db not configured for DD; throwing exception");
				    	}
						// should not happen
						throw new EDatabaseException(prAccessor.getString("STR005"));
					}
		
					// keep a local reference to the connection object rather than using
					// mConnection
					NoDupDetectDbConnection mNdConnection = new NoDupDetectDbConnection(mDb);
					// The field is assigned only after construction finishes, so other threads
					// never see a partly built connection.
					mConnection = mNdConnection;
					if (DebugState.GLOBAL_DEBUG_ON) {
			    		class_debug("NoDupDetectDb", "getConnection: initialized NoDupDetectDbConnection ");
			    	}
				}
			}
		}
		if (DebugState.GLOBAL_DEBUG_ON) {
    		class_debug("NoDupDetectDb", "getConnection:  returning NoDupDetectDbConnection ");
    	}
		return mConnection;
	}

    // runs in another thread
    // the cleanup task periodically deletes the expired entries from the message id table
    public static
    void startCleaner() throws IllegalStateException, EDatabaseException, EGeneralException {
    	if (DebugState.GLOBAL_DEBUG_ON) {
    		class_debug("NoDupDetectDb", "startCleaner: creating Cleaner ");
    	}
    	checkState();

    	// The cleaner thread starts at once, and its first sweep runs before any interval passes.
    	mCleaner = new Cleaner(mCleanupInterval);
    }
    
	public static void stopCleaner() {
		// startCleaner must have run since the last init, because init sets mCleaner to null.
		mCleaner.finish();
	}

    private static 
    void checkState() throws IllegalStateException {
    	if (!mInitialized) {
    		throw new IllegalStateException("NoDupDetectDb class instance must be initialized before used!");
    	}
    }

    // does not create schema
    private static synchronized 
    void createDb() throws EDatabaseException, EGeneralException {
    	mDb = DBFactory.createDupDetectDb(mDbConfigProperties, mBrokerDb);
    }

    public static boolean isEnabled() {
		return mEnabled;
	}
	
	// return default life span to millisecond
	public static long getDefaultLifeSpan() {
		// Converts seconds to milliseconds, so 86400 becomes 86400000.
		return mDefaultLifeSpan*1000;
	}

	public static boolean isFTShared() {
		return mFTShared;
	}
	
	public static void clearTransactionTable() throws EGeneralException {
    	if (DebugState.GLOBAL_DEBUG_ON) {
    		class_debug("NoDupDetectDb", "clearTransactionTable starting");
    	}
    	// This does nothing when detection is disabled. Otherwise the first call may create and
    	// start the Db.
    	if (isEnabled()) 
			getConnection().deleteAll();
    	if (DebugState.GLOBAL_DEBUG_ON) {
    		class_debug("NoDupDetectDb", "clearTransactionTable completed");
    	}
    }
    
}
