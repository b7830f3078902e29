/*
 * Defines the duplicate-detection table for a JDBC database. The constructor resolves the
 * database's type strings once. The inner TableDefDD combines them with the outer table name and
 * database to create or drop the table and its index. createAll builds the table and then its
 * index, dropAll removes both, and the DD methods delegate to these.
 */
package progress.message.dbsc.sql;

import java.sql.Types;
import java.util.Vector;

import progress.message.db.EBrokerNameTooLong;
import progress.message.db.EDatabaseException;
import progress.message.db.jdbc.JDBCDatabase;
import progress.message.dbsc.ISchemaDef;
import progress.message.dbsc.SchemaDefBase;

/**
 * This is the Database Schema class
 */
public class DbSchemaDD extends SchemaDefBase implements ISchemaDef
{

    String m_tableName = null;
    JDBCDatabase m_db = null;

    public String intType = null;
    public String timeType = null;
    public String varchar64 = null;
    public String varchar254 = null;

    /**
     * Constructor
     */
    public DbSchemaDD(JDBCDatabase db, String tableName) {
        // makeType turns each java.sql.Types code into this database's own type string, so the
        // column definitions match the database in use.
        m_tableName = tableName;
        m_db = db;
	// setup the data types.
        timeType = m_db.makeType(Types.TIMESTAMP);
        intType = m_db.makeType(Types.INTEGER);
        varchar64 = db.makeType(Types.VARCHAR, 64);
        varchar254 = db.makeType(Types.VARCHAR, 254);
    }

    /**
     * Returns a fresh TableDefDD on each call; all instances share the outer table name and
     * database.
     */
    public ITableDef getTableDef() throws EDatabaseException {
        return ( new TableDefDD());
    }

    /**
     * create all Schema objects.
     */
    @Override
    public void createAll() throws EDatabaseException, EBrokerNameTooLong
    {
        // The table must exist before createIndexes builds the index on its CommitId column.
        ITableDef td = new TableDefDD();
        td.createTable();
        td.createIndexes();
    }

    /**
     * drop all Schema objects.
     */
    @Override
    public void dropAll() {
        ITableDef td = new TableDefDD();
        td.drop();
    }

    /**
     * Creates the Duplicate Detection table and its index.
     * 
     * @throws EDatabaseException
     * @throws EBrokerNameTooLong
     */
    public void createDD() throws EDatabaseException, EBrokerNameTooLong
    {
        createAll();
    }
    public void dropDD()
    {
        dropAll();
    }

    /**
     * Upgrades the Duplicate Detection schema from the given version.
     */
    public void upgradeDD(int fromVersion) throws EDatabaseException {
        upgradeAll(fromVersion) ;
    }


    
    class TableDefDD implements ITableDef {

        /**
         * Create the table
         */
        public void createTable() throws EDatabaseException, EBrokerNameTooLong
        {
            notifyTableCreate(m_tableName);
            m_db.createTable(m_tableName, getColumns());
        }

        public String getName() {
            return (m_tableName);
        }

        /**
         *  Drop this database object
         */
        public void drop() {
            m_db.dropTable(m_tableName);
            // The index name is the table name plus "Idx", matching createIndexes; for a table
            // named TXN the index is TXNIdx.
            m_db.dropIndex(m_tableName + "Idx", m_tableName);
        }

        /**
         *  Create all indexes
         */
        public void createIndexes() throws EDatabaseException {
            notifyIndexCreate(m_tableName + "Idx");
            String[] columns = {"CommitId" };
            // A false result is only reported through notifyIndexNotCreated; no exception is
            // thrown, so createAll still completes.
            boolean rv = m_db.createIndex(m_tableName + "Idx", m_tableName, columns);
            if (rv == false) {
                notifyIndexNotCreated(m_tableName + "Idx" );
            }
        }

        public Vector getColumns() {
            Vector columns = new Vector();
            // CommitId is the primary key and is 64 characters wide, matching
            // NoDupDetectDb.COMMIT_ID_LEN; ChannelID uses 254, matching CHANNEL_ID_LEN. All five
            // columns are not null.
            columns.addElement(m_db.makeColumnDef("CommitId",
                varchar64, "not null primary key"));
            columns.addElement(m_db.makeColumnDef("endOfLife",
                timeType, "not null"));
            columns.addElement(m_db.makeColumnDef("CreationTime",
                timeType, "not null"));
            columns.addElement(m_db.makeColumnDef("State",
                intType, "not null"));
            columns.addElement(m_db.makeColumnDef("ChannelID",
                varchar254, "not null"));
            return (columns);
        }
    }
}
