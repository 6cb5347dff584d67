package progress.message.dbsc.data;

/**
 * Interface for database data object retrieved from database.
 * It does not have any own methods.
 * Just to keep all IDbData objects together.
 *
 */

public interface IDbData {
}
