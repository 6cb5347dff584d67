package progress.message.dbsc;

import progress.message.db.EBrokerNameTooLong;
import progress.message.db.EDatabaseException;

/**
 * The ISchemaDef interface defines a common way to manipulate the schema of a
 * message database. There are several implementations of this
 * interface for the different database schema.
 */
public interface ISchemaDef {
	/**
	 * Per-row overhead, in bytes, for a row in the undelivered-messages table. The unit and use
	 * are set by implementers; the number is fixed here and shared by all schemas.
	 */
	public static final int UNDELMSGS_DBOVERHEAD = 87;
	/**
	 * Per-row overhead for a row in the messages table, kept beside UNDELMSGS_DBOVERHEAD so that
	 * size estimates for both tables come from one place.
	 */
	public static final int MESSAGES_DBOVERHEAD = 124;
	/**
	 * A listener is typically used to indicate the status of the database.
	 * An example of this behavior is that a progress bar could be displayed
	 * to indicate that database schema creation/deletion/upgrade is in
	 * progress.
	 * @see IStatusListener
	 * @param list the object to handle DB status notifications
	 */
	public void setStatusListener( IStatusListener list );

	/**
	 * Gets the current IStatusListener for this object.
	 * @see #setStatusListener
	 * @return the current IStatusListener object.
	 */
	public IStatusListener getStatusListener();

	/**
	 * Creates both the dynamic data (messages, transactions, connections and
	 * durable subscriber objects) and the semi-static data (users/groups,
	 * lcns, properties, statistics) database objects.
	 * <P>ATOMIC: If any errors occur all previously
	 * schema objects are deleted.
	 * @exception EBrokerNameTooLong thrown when broker name is too long
	 */
	public void createAll() throws EDatabaseException, EBrokerNameTooLong;

	/**
	 * Creates the dynamic data (messages, transactions, connections and
	 * durable subscriber objects). Database objects must not exist prior
	 * to calling this method.
	 * <P>ATOMIC: If any errors occur all previously
	 * schema objects are deleted.
	 * @exception EBrokerNameTooLong thrown when broker name is too long
	 */
	public void createDD() throws EDatabaseException, EBrokerNameTooLong;

	/**
	 * Drops the entire database schema after which the database can be
	 * physically deleted by the caller. Do not attempt to delete the database
	 * without first invoking this method or tables will remain in the database.
	 * <P>ATOMIC: If any errors occur all previously deleted
	 * schema objects are re-created.
	 */
	public void dropAll() throws EDatabaseException;

	/**
	 * Drops all dynamic data database schema objects.
	 * <P>ATOMIC: If any errors occur all previously deleted
	 * schema objects are re-created.
	 */
	public void dropDD() throws EDatabaseException;

        /**
	 * Upgrades both the dynamic data (messages, transactions, connections and
	 * durable subscriber objects) and the semi-static data (users/groups,
	 * lcns, properties, statistics) database objects from version dbVersion to
	 * the current version by adding and/or deleting database objects.
	 * <P>ATOMIC: If any errors occur restores the state to be as it
	 * was before the upgrade
	 * @param dbvers version number of the existing database
	 * @exception EDatabaseException thrown in case of database errors.
	 */
        public void upgradeAll(int dbvers) throws EDatabaseException;

        /**
	 * Upgrades the dynamic data (messages, transactions, connections and
	 * durable subscriber objects) database from version dbVersion to
	 * the current version by adding and/or deleting database objects.
	 * <P>ATOMIC: If any errors occur restores the state to be as it
	 * was before the upgrade
	 * @param dbvers version number of the existing database
	 * @exception EDatabaseException thrown in case of database errors.
	 */
        public void upgradeDD(int dbvers) throws EDatabaseException;

	/**
	 * compact DB
	 * @param workingDir working directory for log files during compaction
	 * @exception EDatabaseException thrown in case of database errors
	 */
	public void compact( String workingDir ) throws EDatabaseException;

	/**
	 * stop an in-progress compact
	 */
	public void stopCompact();

	/**
	 * set to whom to send log messages, setting to null disables logging
	 */
	public void setLogTarget(LogTarget logTarget);

	/**
	 * A LogTarget is used during various DB operations,
	 * a target for log messages.
	 */
	public interface LogTarget {
		/**
		 * Level strings passed as the first argument of log. Implementers compare against these
		 * constants, so changing a value changes what existing targets recognise.
		 */
		public static final String VERBOSE = "verbose";
		public static final String RESULT = "result";
		public static final String FATAL_ERROR = "fatal error";

		/**
		 * Called with one of the level constants above and a message. Callers holding a null
		 * target skip logging, as setLogTarget allows.
		 */
		void log(String level, String message);
	}
}
