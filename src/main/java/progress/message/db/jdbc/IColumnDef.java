package progress.message.db.jdbc;

/**
 * A column of a table to be created, as made by JDBCDatabase.makeColumnDef.
 */
public interface IColumnDef
{
    /**
     * The name the column gets in the created table.
     */
    public String getColumnName();
}
