/*
 * Defines the one table used for duplicate detection: a `CommitId` primary key, two timestamps, an
 * integer state and a channel id. The constructor resolves database-specific type names once
 * through `JDBCDatabase.makeType`. Each create or drop call builds a fresh inner `TableDefDD`,
 * which reads the outer table name, database and type strings. `createDD` creates the table and
 * then its index; `dropDD` drops both; `upgradeDD` passes the version on to `upgradeAll` in the
 * base class.
 */
package progress.message.dbsc.sql;

import java.sql.Types;
import java.util.Vector;

import progress.message.db.EBrokerNameTooLong;
import progress.message.db.EDatabaseException;
import progress.message.db.jdbc.JDBCDatabase;
import progress.message.dbsc.ISchemaDef;
import progress.message.dbsc.SchemaDefBase;

public class DbSchemaDD extends SchemaDefBase implements ISchemaDef {
	String m_tableName;
	JDBCDatabase m_db;
	public String intType;
	public String timeType;
	public String varchar64;
	public String varchar254;
	
	public DbSchemaDD(JDBCDatabase db, String tableName) {
		m_tableName=tableName;
		m_db=db;
		// The VARCHAR sizes 64 and 254 match `COMMIT_ID_LEN` and `CHANNEL_ID_LEN` in
		// `NoDupDetectDb`.
		timeType=m_db.makeType(Types.TIMESTAMP);
		intType=m_db.makeType(Types.INTEGER);
		varchar64=db.makeType(Types.VARCHAR,64);
		varchar254=db.makeType(Types.VARCHAR,254);
	}

	public  ITableDef getTableDef() throws EDatabaseException {
		return new TableDefDD();
	}
	
	/**
	 * The table is created before its index, because the index is built on the table's `CommitId`
	 * column.
	 */
	public void createAll() throws EDatabaseException, EBrokerNameTooLong {
		ITableDef td = new TableDefDD();
		td.createTable();
		td.createIndexes();
	}
	public void dropAll() {
		ITableDef td = new TableDefDD();
		td.drop();
	}
	public void createDD() throws EDatabaseException, EBrokerNameTooLong {
		createAll();
	}
	public void dropDD() {
		dropAll();
	}
	public void upgradeDD(int dbvers) throws EDatabaseException {
		upgradeAll(dbvers);
	}
	class TableDefDD implements ITableDef {
		public void createTable() throws EDatabaseException, EBrokerNameTooLong {
			// The listener is told before the table is created, so progress is reported even if
			// creation then throws.
			notifyTableCreate(m_tableName);
			m_db.createTable(m_tableName, getColumns());
		}
		public String getName() {
			return m_tableName;
		}
		public void drop() {
			m_db.dropTable(m_tableName);
			// The index name comes from the table name, e.g. a table "Txn" gets the index
			// "TxnIdx"; `createIndexes` uses the same rule.
			m_db.dropIndex(m_tableName + "Idx", m_tableName);
		}
		public void createIndexes() throws EDatabaseException {
			notifyIndexCreate(m_tableName + "Idx");
			String[] columns = new String[] {"CommitId"};
			boolean created = m_db.createIndex(m_tableName + "Idx", 	m_tableName, columns);
			// A false return is reported to the listener, not thrown, so schema creation goes on.
			if (!created) notifyIndexNotCreated(m_tableName + "Idx");
		}
		public Vector getColumns() {
			Vector v = new Vector();
			// name,			type,			options
			v.addElement(m_db.makeColumnDef("CommitId", varchar64, "not null primary key"));
			v.addElement(m_db.makeColumnDef("endOfLife", timeType, "not null"));
			v.addElement(m_db.makeColumnDef("CreationTime", timeType, "not null"));
			v.addElement(m_db.makeColumnDef("State", intType, "not null"));
			v.addElement(m_db.makeColumnDef("ChannelID", varchar254, "not null"));

			return v;
		}	
	}
}
