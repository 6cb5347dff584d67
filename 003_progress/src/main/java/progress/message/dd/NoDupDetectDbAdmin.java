/*
 * Runs the admin steps for the duplicate-detection schema on one `Db`. `init` starts the database,
 * creating it first if it does not exist, and builds the schema unless one seems configured
 * already. `drop` removes the schema only when the database exists and seems configured. `upgrade`
 * passes the version to the schema definition. Messages go to the component context once
 * `setContext` has supplied one, and to `OStream` otherwise.
 */
package progress.message.dd;

import com.bradetec.mf.common.IComponentContext;

import java.text.MessageFormat;

import progress.message.db.Db;
import progress.message.db.EBrokerNameTooLong;
import progress.message.db.EDatabaseException;
import progress.message.db.EDatabaseNotExists;
import progress.message.dbsc.ISchemaDef;
import progress.message.dbsc.IStatusListener;
import progress.message.util.DebugState;
import progress.message.util.server.OStream;
import progress.message.zclient.DebugObject;
import progress.message.broker.Config;

public final
class NoDupDetectDbAdmin extends DebugObject
{
    Db mDb;
    
    private IComponentContext m_context = null;

    NoDupDetectDbAdmin(Db db) {
        super(DebugState.GLOBAL_DEBUG_ON ? "NoDupDetectDbAdmin" : null);
    	if (DEBUG) debug("ctor");

        mDb = db;
    }

    /**
     * Synchronized, like `init` and `upgrade`, so only one admin step runs at a time on this
     * instance.
     */
    public synchronized 
    void drop() throws EDatabaseException {
        try {
			mDb.start();
		}
		catch (EDatabaseNotExists senf) {
			// A missing database has no schema to drop, so the method returns without error.
			return;
		}

		if (mDb.seemsConfiguredDD()) {
		    ISchemaDef sdef = mDb.getSchemaDef();
			sdef.dropDD();
		}
    }

    public synchronized 
    void init() throws EDatabaseException, EBrokerNameTooLong {
        // does anything needs to be done with an existing schema?
        // if yes, use upgradeDD
    	try {
			mDb.start();
		}
		catch (EDatabaseNotExists senf) {
			// The new database must be started before the schema check below.
			mDb.createNewDb();
			mDb.start();
		}

    	try {
			if (mDb.seemsConfiguredDD()) {
				// A schema that already seems configured is left as it is; only a message is
				// logged.
				log(prAccessor.getString("STR003"));
			} else {
			    ISchemaDef sdef = mDb.getSchemaDef();
		    
			    // The listener logs a step only when `done` is true, so start notices are ignored,
			    // and unknown types fall through to the default case silently.
			    sdef.setStatusListener( 
				    new IStatusListener() {
					    public void creatingSchemaObj(int type, String name, boolean done) {
					    	switch (type) {
					    	case IStatusListener.DB_SCHEMA_OBJ_TABLE: // table
								if (done) {
									Object[] parms = { name  };
									log(MessageFormat.format(prAccessor.getString("CREATING_TABLE"), parms));
								}
								break;
							case IStatusListener.DB_SCHEMA_OBJ_INDEX: // index
								if (done) {
									Object[] parms = { name  };
									log(MessageFormat.format(prAccessor.getString("CREATING_INDEX"), parms));
								}
								break;
							case IStatusListener.DB_SCHEMA_OBJ: // other database object
								if (done) {
									Object[] parms = { name  };
									log(MessageFormat.format(prAccessor.getString("CREATING_DBOBJECT"), parms));
								}
								break;
					    	default:
					    	}
					    }
					    // Upgrade notices are ignored here.
					    public void upgradingSchema(String tableName) {}
				    }
			    );

			    sdef.createDD();
			}
		}
		catch (EDatabaseException ex) {
			throw ex;
		}
	}
	
    public synchronized
    void upgrade(int dbvers) throws EDatabaseException {
	    ISchemaDef sdef = mDb.getSchemaDef();
        
	    sdef.upgradeDD(dbvers);

    }

   public void setContext(IComponentContext context) throws Exception {
        m_context = context;
    }
    
    /**
     * Logs at INFO level through the context when one is set, and prints to `OStream` otherwise.
     */
    private void log(String out) {
        if (m_context != null) {
            m_context.logMessage(out, Config.INFO);
        } 
        else {
            OStream.println(out);
        }

    }
    
}
