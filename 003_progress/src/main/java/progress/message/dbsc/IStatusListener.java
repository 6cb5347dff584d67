package progress.message.dbsc;

/**
 * This interface defines an object which is notified when certain database
 * schema operations are performed. This can be used to indicate the status of
 * the operation.
 * <P>
 * For example, a progress bar could be displayed to indicate that
 * creation/deletion/upgrade is in progress.
 *
 * @see ISchemaDef
 */
public interface IStatusListener
{
    // Allowable types passed into creatingSchemaObj
    public static final int DB_SCHEMA_OBJ = 1;
    /**
     * Passed by notifyTableCreate in SchemaDefBase; listeners tell tables from indexes and generic
     * objects only by this value.
     */
    public static final int DB_SCHEMA_OBJ_TABLE = 2;
    /**
     * Used for both created and not-created index notices; the isOn flag distinguishes the two.
     */
    public static final int DB_SCHEMA_OBJ_INDEX = 3;

    /** Receive a status change notification.
     * @param objType specifies the type of the database schema object (one of the DB_SCHEMA_OBJ constants).
     * @param objName specifies the name of the object
     * @param isOn indicates whether the object was created (true) or not (false).
     */
    public void creatingSchemaObj(int objType, String objName, boolean isOn);

    /** Indicate that database is being upgraded
     * @param schemaName specifies name of the objects(table, index) on which this operation is being performed
     */
    public void upgradingSchema(String schemaName);
}
