package progress.message.dbsc.data;

/**
 * Interface for a dup detect record in the database.
 *
 */

public interface IDbDupDetectData extends IDbData
{
    /**
     * Times are plain longs; the unit is set by whoever builds the record.
     */
    long getCreationTime();
    long getEndOfLife();
    String getCommitID();
    String getChannelID();
    int getStatus();
}
