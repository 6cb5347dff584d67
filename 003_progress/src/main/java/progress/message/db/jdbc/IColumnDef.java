/*
 * Declares one accessor that returns a column definition's name.
 */
package progress.message.db.jdbc;

public interface IColumnDef {

	public abstract String getColumnName();
}
