package progress.message.dbsc;

import progress.message.db.EBrokerNameTooLong;
import progress.message.db.EDatabaseException;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

/**
 * An abstract base class for database schema objects.
 * Currently this contains the IStatusListener and the log target.
 */
public abstract class SchemaDefBase extends DebugObject {

    /** holds the current IStatusListener associated with this SchemaDef. */
    private IStatusListener m_statusListener;

    /** logging support*/
    protected ISchemaDef.LogTarget logTarget;

    /**
     * create a new SchemaDefBase object to manage the database schema.
     */
    public SchemaDefBase() {
        // A debug name is given only when global debugging is on; otherwise null is passed so no
        // name string is kept.
        super(DebugState.GLOBAL_DEBUG_ON ? "SchemaDefBase " : null);
    }

    /**
     * Sets the current IStatusListener for this object.
     */
    public void setStatusListener(IStatusListener list) {
        // Null is allowed and turns all notify calls into no-ops.
        m_statusListener = list;
    }

    /**
     * Gets the current IStatusListener for this object.
     */
    public IStatusListener getStatusListener() {
        return m_statusListener;
    }

    /**
     * Cause the Database schema to be created.
     * @throws EDatabaseException thrown in case of error communicating with the database.
     * @throws EBrokerNameTooLong thrown when the broker name is too long.
     */
    public abstract void createAll() throws EDatabaseException, EBrokerNameTooLong;

    /**
     * Drop the database schema objects.
     * @throws EDatabaseException thrown in case of error communicating with the database.
     */
    public abstract void dropAll() throws EDatabaseException;

    /**
     * Upgrade the database schema to match the current broker version
     * @param dbvers version of existing database
     * @throws EDatabaseException thrown in case of error communicating with the database.
     */
    public void upgradeAll(int dbvers) throws EDatabaseException {
	// default impl.
	return;
    }

    /**
     * notify the IStatusListener that a Table has been created
     */
    protected void notifyTableCreate(String tableName) {
        // Each notify helper checks for null, so subclasses may call them without knowing whether
        // a listener was set.
        if (m_statusListener != null)
            m_statusListener.creatingSchemaObj(IStatusListener.DB_SCHEMA_OBJ_TABLE, tableName, true);
    }

    /**
     * notify the IStatusListener that a Schema Object has been created
     */
    protected void notifyCreate(String objectName) {
        if (m_statusListener != null)
            m_statusListener.creatingSchemaObj(IStatusListener.DB_SCHEMA_OBJ, objectName, true);
    }

    /**
     * notify the IStatusListener that an Index has been created
     */
    protected void notifyIndexCreate(String indexName) {
        // Same type constant as notifyIndexNotCreated; only isOn=true differs.
        if (m_statusListener != null)
            m_statusListener.creatingSchemaObj(IStatusListener.DB_SCHEMA_OBJ_INDEX, indexName, true);
    }

    /**
     * notify the IStatusListener that an Index has not been created
     */
    protected void notifyIndexNotCreated(String indexName) {
        // Reports an index that was skipped rather than built, with isOn=false.
        if (m_statusListener != null)
            m_statusListener.creatingSchemaObj(IStatusListener.DB_SCHEMA_OBJ_INDEX, indexName, false);
    }

    /**
     * compact DB
     * @param workingDir working directory for log files during compaction
     * @throws EDatabaseException always, compaction is not implemented here.
     */
    public void compact( String workingDir ) throws EDatabaseException {
	// Default for schemas without compaction support: every call fails, so callers must catch it
	// rather than expect a no-op.
	throw new EDatabaseException("compaction not implemeneted");
    }

    /**
     * stop an in-progress compact
     */
    public void stopCompact() {
    }

    /**
     * set to whom to send log messages, setting to null disables logging
     */
    public void setLogTarget(ISchemaDef.LogTarget logTarget) {
    	// Stored as given; subclasses read the protected field and must check it for null before
    	// logging.
    	this.logTarget = logTarget;
    }
}
