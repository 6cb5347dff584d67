/*
 * Carries the version values a Db writes and reads back; checkDBVersion compares only the absolute
 * tables version.
 */
package progress.message.db;

public class DBVersionInfo
{
    // version of db
    public int m_major_version_in_database;
    public int m_minor_version_in_database;
    public int m_rel_tables_version_in_database;
    public int m_abs_tables_version_in_database;
    public int m_build_number_in_database;
    public String m_release_name_in_database;
    public String m_version_in_database;
}
