package progress.message.db;

/**
 * Version of the broker tables as stored in a database; the fields are filled by the database
 * that reads them.
 */
public class DBVersionInfo
{
    public int m_major_version_in_database;
    public int m_minor_version_in_database;
    public int m_rel_tables_version_in_database;
    public int m_abs_tables_version_in_database;
    public int m_build_number_in_database;
    public String m_release_name_in_database;
    public String m_version_in_database;

    /**
     * Until a database fills them, the numbers are 0 and the strings null.
     */
    public DBVersionInfo()
    {
    }
}
