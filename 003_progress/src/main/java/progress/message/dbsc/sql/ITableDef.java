package progress.message.dbsc.sql;

import java.util.Vector;

import progress.message.db.EBrokerNameTooLong;
import progress.message.db.EDatabaseException;

/**
 * Describes one table so a schema can create it, index it and drop it through a single object.
 */
public interface ITableDef {
	String getName(); // returns name
	void createTable() throws EDatabaseException, EBrokerNameTooLong; // creates table
	void createIndexes() throws EDatabaseException; // creates indexes
	Vector getColumns(); // returns a vector of the table's columns definitions
	void drop(); // drops the table
}
