package progress.message.dbsc.data;

/**
 * Marker interface for a reference to a record in the database.
 *
 */

public interface IDbRef
{
    // no methods, no members
}
