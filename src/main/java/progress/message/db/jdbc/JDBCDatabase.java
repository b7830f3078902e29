/*
 * Implements the broker's database layer over plain JDBC. It loads a driver, opens one internal
 * connection guarded by a lock, and runs DDL and version-table statements through that connection,
 * choosing the SQL dialect from substrings of the DB_NAME property and from the driver class name.
 * The constructor reads per-database settings and SQL-state codes from a Properties set, sets
 * driver-specific system or connection properties, and loads the driver class. start() must run
 * before the table and index methods, because they work on the internal connection it opens. Each
 * of those methods takes the lock with acquireInternalConnection and releases it in a finally
 * block, and most of them turn SQLExceptions into EDatabaseException through handleSQLException.
 */
package progress.message.db.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import progress.message.broker.Config;
import progress.message.db.DBVersionInfo;
import progress.message.db.Db;
import progress.message.db.EBrokerNameTooLong;
import progress.message.db.EDatabaseException;
import progress.message.db.EDatabaseNotExists;
import progress.message.db.prAccessor;
import progress.message.dbsc.ISchemaDef;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;

/**
 * Db implementation backed by a JDBC driver. Database specific
 * behaviour is selected from the driver class name and the DB_NAME
 * property.
 */
public class JDBCDatabase extends Db
{
    /* constants **************************************************************/

    /** Oracle error code when creating a duplicate index */
    private static final int ORACLE_ALREADY_INDEXED = 1408;


    /**
     * Every connection opened by newConnection, stored with itself as both key and value so that
     * close() can enumerate and close them all. The internal connection is one of them.
     */
    Hashtable m_jdbcConns = new Hashtable();
    /**
     * The single connection used by the DDL and version methods. It is set in start() with
     * auto-commit on, and callers reach it only through acquireInternalConnection, so one thread
     * at a time uses it.
     */
    private Connection m_internalConn;
    /**
     * Guards m_internalConn. Each acquireInternalConnection must be paired with a
     * releaseInternalConnection, and the methods below do the release in a finally block.
     */
    private SyncLock m_connLock = new SyncLock();
    public String m_url;
    public String m_driver;
    /**
     * The caller's own Properties object, passed to DriverManager on every connect. The
     * constructor adds driver-specific keys directly to this same object.
     */
    public Properties m_connectInfo;
    /**
     * These settings come straight from the dbprops passed to the constructor. DB_NAME is matched
     * by substring to choose SQL dialects. The error strings are compared with SQLState values or,
     * when DB_NAME contains JDataStore, searched for in exception messages.
     */
    public String DB_NAME;
    public String DB_DATE;
    public String DB_TIME;
    public Boolean DB_SETBYTES;
    public String DB_TABLE_NOT_FOUND;
    public String DB_UNIQUE_CONSTRAINT_ERROR;
    public String DB_DUPLICATE_KEY_ERROR;
    public Boolean DB_SET_EMPTYSTRING;

    /**
     * Suffixes, not full names: table() adds the broker prefix at each use. When the version table
     * name is null, seemsConfigured returns false and the version and ping methods fail with
     * EAssertFailure.
     */
    private String m_versionTableName;
    private String m_dupDetectTableName;
    private ISchemaDef m_schemaDef;
    /**
     * Prepared once by initPingDatabase on the internal connection and reused by every
     * pingDatabase call.
     */
    private PreparedStatement m_pingDatabase;

    //this syncobj and the shutdown switches below are shared by all instances.
    //Keep record of cloudscape/db2j to run a shutdown on stop of broker
    private static Object m_syncObj = new Object();

    private static boolean m_initializedPB = false;

    //actual shutdown switches
    private static boolean m_cloudscapeShutdownRequired = false;
    /**
     * Set in the constructor when the matching embedded driver is configured, and cleared in
     * onShutdown, so the engine shutdown request is sent at most once until a new instance sets
     * the flag again.
     */
    private static boolean m_db2jShutdownRequired = false;

    /**
     * True from a successful start() until close(). start() does nothing while it is set, and
     * existsTable refuses to run while it is clear.
     */
    boolean m_started = false;

    /**
     * Built from dbprops in the constructor; makeType looks up column type names in it.
     */
    private TypeMapping m_types;

    /**
     * Volatile, so a close() on one thread is seen at once by handleSQLException on other threads.
     * Once it is set, SQL errors are still thrown but no longer printed.
     */
    private volatile boolean m_closed = false;

    /**
     * Per-database flags. The constructor sets m_dbsetbytes from DB_SETBYTES and
     * m_dbsetEmptyString from DB_SET_EMPTYSTRING when that is given, and clears m_dbsettstamp and
     * m_dbsetnull for Sybase 11 and MS SQL Server.
     */
    public boolean m_dbsetbytes = true;
    public boolean m_dbsettstamp = true;
    public boolean m_dbsetnull = true;
    public boolean m_dbdatenull = true;
    public boolean m_dbsetEmptyString = true;

    /**
     * A fixed sentinel timestamp and date, built by the constructor only when m_dbdatenull is
     * false; otherwise both stay null.
     */
    public Timestamp m_null_timestamp = null;
    public java.sql.Date m_null_date = null;

    /**
     * Detailed tracing of driver, URL and property values, switched on when bit 0x40 of the
     * inherited debugFlags is set.
     */
    boolean DEBUG1 = false;

    /**
     * Validates the URL and driver, copies the database settings from dbprops, derives the
     * per-database flags, applies driver-specific tuning and loads the driver class. dbprops must
     * supply DB_NAME, because indexOf is called on it with no null check. A class that cannot be
     * found, instantiated or accessed is rethrown as EDatabaseException.
     */
    public JDBCDatabase(String url, String brokerInstance, Properties connectInfo,
                        String driver, Properties dbprops)
        throws EDatabaseException
    {
        super(brokerInstance);
        if (DebugState.GLOBAL_DEBUG_ON)
        {
            debugName("JDBCDatabase " + driver);
        }
        DEBUG1 = (debugFlags & 0x40) > 0 ;
        if (DEBUG1)debug("driver is: " + driver);
        if (DEBUG1)debug("url is: " + url);
        m_url = url;
        m_connectInfo = connectInfo;
        m_driver = driver;
        // The URL is trimmed before the empty check; the driver name is compared as given.
        if (((m_url == null) || (m_url.trim().equals(""))) || ((m_driver == null) || (m_driver.equals(""))))
            throw new EDatabaseException(prAccessor.getString("INVALID_DB_PARAMS"));

        DB_DATE = dbprops.getProperty("DB_DATE");
        DB_TIME = dbprops.getProperty("DB_TIME");
        DB_NAME = dbprops.getProperty("DB_NAME");
        // new Boolean yields true only for the text "true" in any letter case, so a missing or
        // other value gives false, which is then copied into m_dbsetbytes below.
        DB_SETBYTES = new Boolean(dbprops.getProperty("DB_SETBYTES"));
        DB_TABLE_NOT_FOUND = dbprops.getProperty("DB_TABLE_NOT_FOUND");
        DB_UNIQUE_CONSTRAINT_ERROR =
            dbprops.getProperty("DB_UNIQUE_CONSTRAINT_ERROR");
        DB_DUPLICATE_KEY_ERROR = dbprops.getProperty("DB_DUPLICATE_KEY_ERROR");
        if (dbprops.getProperty("DB_SET_EMPTYSTRING") != null)
            DB_SET_EMPTYSTRING =
            new Boolean(dbprops.getProperty("DB_SET_EMPTYSTRING"));


        if (DEBUG1)
        {
            debug("DB_DATE is: " + DB_DATE);
            debug("DB_TIME is: " + DB_TIME);
            debug("DB_NAME is: " + DB_NAME);
            debug("DB_SETBYTES is: " + DB_SETBYTES);
            debug("DB_TABLE_NOT_FOUND is: " + DB_TABLE_NOT_FOUND);
            debug("DB_UNIQUE_CONSTRAINT_ERROR is: " +
                DB_UNIQUE_CONSTRAINT_ERROR);
            debug("DB_DUPLICATE_KEY_ERROR is: " + DB_DUPLICATE_KEY_ERROR);
            debug("DB_SET_EMPTYSTRING is: " + DB_SET_EMPTYSTRING);
        }


        // DB_SET_EMPTYSTRING is optional; keep the default when it is absent
        if (DB_SET_EMPTYSTRING != null)
            m_dbsetEmptyString = DB_SET_EMPTYSTRING;
        // Auto-unboxing is safe here because DB_SETBYTES is always built above and is never null.
        m_dbsetbytes = DB_SETBYTES;


        // TypeMapping reads the java.sql.Types codes, as decimal strings, from the same dbprops. A
        // type missing there maps to a null name.
        m_types = new TypeMapping(dbprops);
        // Sybase 11 turns off both the timestamp flag and the null flag; MS SQL Server turns off
        // only the null flag. A DB_NAME that matches neither keeps every default of true.
        if (DB_NAME.indexOf("Sybase 11") != -1)
        {
            m_dbsettstamp = false;
            m_dbsetnull = false;
        }

        if (DB_NAME.indexOf("MS SQL Server") != -1)
        {
            m_dbsetnull = false;
        }
        if (! m_dbdatenull)
        {
            m_null_timestamp = new Timestamp(1101, 11, 31, 0, 0, 0, 0);
            m_null_date = new java.sql.Date(1101, 11, 31);

            if (DEBUG1)
                debug("m_null_timestamp is: " + m_null_timestamp
                           + " and m_null_date is: " + m_null_date);
        }

        try
        {
            synchronized (m_syncObj)
            {
            }
            //set driver specific properties, then load the driver
            if (m_driver.equals("COM.cloudscape.core.JDBCDriver"))
            {
                Properties p = System.getProperties();
                p.put("cloudscape.database.forceDatabaseLock", "true");
                p.put("cloudscape.language.statementCacheSize", "0");
                m_cloudscapeShutdownRequired = true;
            }
            if (m_driver.equals("com.ibm.db2j.jdbc.DB2jDriver"))
            {
                Properties p = System.getProperties();
                p.put("db2j.database.forceDatabaseLock", "true");
                p.put("db2j.language.statementCacheSize", "0");
                p.put("db2j.language.bulkFetchDefault", "100");
                p.put("db2j.storage.pageSize", "16384");
                p.put("db2j.infolog.append", "true");
                m_db2jShutdownRequired = true;
            }
            if (m_driver.equals("com.borland.datastore.jdbc.DataStoreDriver"))
            {
                // Set the lockWaitTime to 5 minutes.
                //
                m_connectInfo.put("lockWaitTime", "300000");

                // Size maxRowLocks from PTP_DB_QUEUE_SIZE, PS_DB_QUEUE_SIZE
                // and DB_COMMIT_BATCH_SIZE, doubled and at least 1024.
                //
                int maxLocks = 0;
                // Example: a PTP_DB_QUEUE_SIZE of 100000 gives 100000/2/100 = 500, and a
                // PS_DB_QUEUE_SIZE of 40000 gives 200, so the first max is 500. A
                // DB_COMMIT_BATCH_SIZE of 50 leaves it at 500. Doubling gives 1000, which the
                // floor raises to 1024. Integer division truncates at each step.
                maxLocks = Math.max((Config.PTP_DB_QUEUE_SIZE / 2) / 100,
                                    (Config.PS_DB_QUEUE_SIZE / 2) / 100);
                maxLocks = Math.max(maxLocks, Config.DB_COMMIT_BATCH_SIZE);
                maxLocks = Math.max(maxLocks * 2, 1024);
                m_connectInfo.put("maxRowLocks", String.valueOf(maxLocks));

                if (DEBUG1)
                    debug("maxRowLocks=" + maxLocks);
            }
            // Always use the "cursor" SelectMethod for the MS SQL driver.
            //
            if (m_driver.equals("com.microsoft.jdbc.sqlserver.SQLServerDriver"))
            { 	
                m_connectInfo.put("SelectMethod", "cursor");
            }

            //execute driver class loading code
            Class.forName(m_driver).newInstance();
            if (DEBUG)
                debug("Constructed");
        }
        catch (java.lang.ClassNotFoundException e)
        {
            throw new EDatabaseException(e);
        }
        catch (java.lang.InstantiationException ie)
        {
            throw new EDatabaseException(ie);
        }
        catch (java.lang.IllegalAccessException iae)
        {
            throw new EDatabaseException(iae);
        }
    }

    /**
     * Must be set before seemsConfigured, getDBVersionInfo, setDBVersionInfo or initPingDatabase
     * is called; each of them treats a null name as unconfigured or fails.
     */
    public void setVersionTableName(String name)
    {
        m_versionTableName = name;
    }

    /**
     * Read here only by seemsConfiguredDD, and returned by getDDName.
     */
    public void setDupDetectTableName(String name)
    {
        m_dupDetectTableName = name;
    }

    public String getDDName()
    {
        return m_dupDetectTableName;
    }

    public void setSchemaDef(ISchemaDef sch)
    {
        m_schemaDef = sch;
    }

    public ISchemaDef getSchemaDef()
    {
        return m_schemaDef;
    }

    /**
     * Opens the internal connection once; a second call while started does nothing. A connect
     * failure becomes EDatabaseException, and m_started stays false, so a later call tries again.
     */
    public void start() throws EDatabaseException, EDatabaseNotExists
    {
        if (!m_started)
        {
            try
            {
                m_internalConn = newConnection();
                // With auto-commit on, each DDL or version statement run on this connection
                // commits by itself; none of the methods here commit explicitly.
                m_internalConn.setAutoCommit(true);
                m_started = true;

                if (DEBUG1)
                {
                    DatabaseMetaData dbinfo = m_internalConn.getMetaData();
                    debug("Database Product Name= " +
                               dbinfo.getDatabaseProductName());
                    debug("Database Product Version= " +
                               dbinfo.getDatabaseProductVersion());
                    debug("Driver Name= " +
                               dbinfo.getDriverName());
                    debug("Driver Version= " +
                               dbinfo.getDriverVersion());
                }
            }
            catch (java.sql.SQLException e)
            {
                handleSQLException(e);
            }
        }
    }

    public void createNewDb() throws EDatabaseException
    {
    }

    /**
     * Marks the database closed first, so errors raised afterwards are not printed. It then closes
     * every connection in m_jdbcConns and ignores the error from each one, so the rest still get
     * closed. m_started is reset, so a later start() opens a fresh internal connection.
     */
    public void close() throws EDatabaseException
    {
        m_closed = true;
        for (Enumeration conns = m_jdbcConns.elements();
             conns.hasMoreElements(); )
        {
            Connection conn = (Connection) conns.nextElement();
            try
            {
                conn.close();
            }
            catch (SQLException e)
            {
            }
        }
        m_started = false;
        if (DEBUG)
            debug("Close completed");
    }

    //shuts down the embedded engine;
    //only relevant for cloudscape and db2j.
    public void onShutdown()
    {
        // Runs under the shared lock so that two instances cannot both act on the same flag. A
        // flag is cleared even when this instance uses the other driver, so the shutdown URL is
        // sent only by an instance configured with the matching driver. Any SQLException from the
        // request is ignored.
        synchronized (m_syncObj)
        {
            if (m_cloudscapeShutdownRequired)
            {
                try
                {
                    if (m_driver.equals("COM.cloudscape.core.JDBCDriver"))
                        DriverManager.getConnection("jdbc:cloudscape:;shutdown=true");
                }
                catch (SQLException e)
                {
                }
                m_cloudscapeShutdownRequired = false;
            }
            if (m_db2jShutdownRequired)
            {
                try
                {
                    if (m_driver.equals("com.ibm.db2j.jdbc.DB2jDriver"))
                        DriverManager.getConnection("jdbc:db2j:;shutdown=true");
                }
                catch (SQLException e)
                {
                }
                m_db2jShutdownRequired = false;
            }
        }

    }
    /**
     * tablename is the suffix of the table's name. The real table name is
     * constructed by prepending a prefix that identifies the broker.
     * The columns are listed in order, and should reflect the order that they
     * will be stored in the table. This lets the impl-specific type
     * information be factored out.
     */
    public void createTable(String tableNameSuffix, Vector columns)
        throws EBrokerNameTooLong, EDatabaseException
    {
        // Example: columns (id, integer, "not null") and (name, varchar(24), null) build "create
        // table <prefixed name> (id integer not null, name varchar(24))"; a null m_extra adds
        // nothing. The name length check runs before any SQL text is built.
        checkDBObjNameLength(tableNameSuffix);
        StringBuffer stmt = new StringBuffer("create table " +
            table(tableNameSuffix));
        stmt.append(" (");
        for (int i = 0; i < columns.size(); i++)
        {
            if (i > 0)
            {
                stmt.append(", ");
            }
            ColumnDef col = (ColumnDef) columns.elementAt(i);
            stmt.append(col.m_name);
            stmt.append(' ');
            stmt.append(col.m_type);
            if (col.m_extra != null)
            {
                stmt.append(' ');
                stmt.append(col.m_extra);
            }
        }
        stmt.append(')');
        // The lock is taken only after the statement text is complete, which keeps the locked
        // section short; the finally below always releases it.
        Connection con = acquireInternalConnection();
        try
        {
            Statement s = con.createStatement();
            if (DEBUG)
            {
                debug("stmt.toString() is: " + stmt.toString());
            }
            s.executeUpdate(stmt.toString());
            s.close();

        }
        catch (java.sql.SQLException e)
        {
            handleSQLException(e);
        }
        finally
        {
            releaseInternalConnection();
        }

    }

    /**
     * tablename is the suffix of the table's name. The real table name is
     * constructed by prepending a prefix that identifies the broker.
     */
    public void dropTable(String tableNameSuffix)
    {
        // Any SQLException is swallowed, not only one for a missing table, so callers cannot tell
        // from this method whether the drop happened.
        Connection con = acquireInternalConnection();
        try
        {
            String dropStmt = "drop table " + table(tableNameSuffix);
            Statement s = con.createStatement();
            if (DEBUG)
            {
                debug("dropTable stmt is: " + dropStmt);
            }
            s.executeUpdate(dropStmt);
            s.close();
        }
        //if it isn't there, then ignore.
        catch (java.sql.SQLException e)
        {
            if (DEBUG)
                showSQLExceptions(e);
        }
        finally
        {
            releaseInternalConnection();
        }
    }

    /**
     * @param mods non-null; contains either ColumnDef(s), ColumnMod(s)
     * or ColumnDrop(s) Objects
     */
    public void alterTable(String tableNameSuffix, Vector mods)
        throws EDatabaseException
    {
        // Runs one ALTER TABLE statement per element of mods, in order, on the internal
        // connection. An SQLException stops the loop, and since auto-commit is on, the earlier
        // changes stay applied. An unsupported DB_NAME throws EAssertFailure while the lock is
        // held, and the finally still releases it.
        Connection con = acquireInternalConnection();
        try
        {
            for (int i = 0; i < mods.size(); i++)
            {
                Object mod = mods.elementAt(i);
                String stmt = null;
                String pkName = null;
                String colname = null;
                // Applies only to a ColumnMod with m_primaryKey set on MS SQL Server. colname is
                // kept next to pkName because re-adding the key after the alter needs both. If no
                // constraint covers the column, pkName stays null and nothing is re-added.
                if (mod instanceof ColumnMod)
                {
                    if (DB_NAME.indexOf("MS SQL Server") != -1)
                    {
                        ColumnMod colmod = ((ColumnMod) mod);
                        if (colmod.m_primaryKey)
                        {
                            //  first drop primary key constraint and save constraint name
		            //	    because it will need to be later recreated
                            pkName = dropPKConstraintMSSQLSrv(table(tableNameSuffix), colmod.m_name);
                            colname = colmod.m_name;
                        }
                    }
                }
                // Dialect dispatch by DB_NAME substring. The checks run in this order, so a name
                // that contains Cloudscape is handled as Cloudscape even if it also matches a
                // later product.
                if (DB_NAME.indexOf("Cloudscape") != -1)
                {
                    stmt = constructAlterTableStmtCloudscape(table(tableNameSuffix), mod);
                }
                else if (DB_NAME.indexOf("MS SQL Server") != -1)
                {
                    stmt = constructAlterTableStmtMSSQLSrv(table(tableNameSuffix), mod);
                }
                else if (DB_NAME.indexOf("Oracle") != -1)
                {
                	    stmt = constructAlterTableStmtOracle(table(tableNameSuffix), mod);
                }
                else
                {
                    throw new EAssertFailure("alterTable not implemented for " +
                        DB_NAME);
                }
                Statement s = con.createStatement();
                if (DEBUG)
                    debug("alterTable: stmt is: " + stmt);
                s.executeUpdate(stmt);
                s.close();
                if (DB_NAME.indexOf("MS SQL Server") != -1)
                {
                    if (pkName != null)
                    {
                        //  because a primary key was dropped above, it needs to be recreated
                        addPKConstraintMSSQLSrv(table(tableNameSuffix), colname, pkName);
                    }
                }
            }
        }
        catch (java.sql.SQLException e)
        {
            handleSQLException(e);
        }
        finally
        {
            releaseInternalConnection();
        }
    }

    /**
     * tableNameSuffix - the suffix of the table's name. The real table name is
     * constructed by prepending a prefix that identifies the broker.
     */
    public boolean existsTable(String tableNameSuffix)
        throws EDatabaseException
    {
        // Probes the table with a count query. Success means the table exists; an error that
        // matches the configured table-not-found code means it does not; any other error is
        // rethrown as EDatabaseException. No rows are fetched, because the query only has to
        // compile and run.
        if (!m_started)
        {
            throw new EAssertFailure(
                "Database has not been started " + m_url);
        }
        String query = "select count(*) from " + table(tableNameSuffix);
        boolean result = false;
        Connection con = acquireInternalConnection();
        try
        {
            Statement s = con.createStatement();
            ResultSet r = s.executeQuery(query);
            r.close();
            s.close();
            result = true;
        }
        catch (java.sql.SQLException e)
        {
            if (DEBUG)
            {
                showSQLExceptions(e);
                debug("DB_TABLE_NOT_FOUND = " + DB_TABLE_NOT_FOUND +
                           " sqlState= " + e.getSQLState());
            }
            if (isTableNotFoundException(e))
            {
                result = false;
            }
            else
            {
                handleSQLException(e);
            }
        }
        finally
        {
            releaseInternalConnection();
        }
        if (DEBUG)
            debug("existsTable " + tableNameSuffix + " returning " + result);
        return result;
    }

    public boolean seemsConfigured() throws EDatabaseException
    {
        // A null name counts as unconfigured, giving false rather than an error, unlike
        // getDBVersionInfo, which asserts.
        if (m_versionTableName == null)
            return false;
        return existsTable(m_versionTableName);
    }

    public boolean seemsConfiguredDD() throws EDatabaseException
    {
        if (m_dupDetectTableName == null)
            return false;
        return existsTable(m_dupDetectTableName);
    }

    /**
     * An empty columnName2 gives a one-column index. columnName2 must not be null, since equals is
     * called on it. This overload never creates a unique index.
     */
    public boolean createIndex(String indexNameSuffix,
                               String tableNameSuffix,
                               String columnName1,
                               String columnName2) throws EDatabaseException
    {
        String cols[] = null;

        if (columnName2.equals(""))
        {
            cols = new String[1];
            cols[0] = columnName1;
        }
        else
        {
            cols = new String[2];
            cols[0] = columnName1;
            cols[1] = columnName2;
        }

        return createIndex(indexNameSuffix, tableNameSuffix, cols, false);
    }

    /**
     * Non-unique index over all the given columns, in array order.
     */
    public boolean createIndex(String indexNameSuffix,
                               String tableNameSuffix,
                               String[] columnNames) throws EDatabaseException
    {
        return createIndex(indexNameSuffix, tableNameSuffix, columnNames, false);
    }

    /**
     * @param indexNameSuffix where the real index name is
     * formed by prepending a prefix that identifies the broker
     */
    public boolean createIndex(String indexNameSuffix,
                               String tableNameSuffix,
                               String[] columnNames,
                               boolean unique) throws EDatabaseException
    {
        // Example: suffix idx1 on table t1 with columns {a, b} and unique set builds "create
        // unique index <prefixed idx1> on <prefixed t1> (a, b)". Without unique, the text reads
        // "create  index" with two spaces, which SQL tolerates. Returns true only when the
        // statement ran. If an Oracle driver reports that the columns are already indexed, the
        // method returns false without throwing.
        String stmt = null;
        StringBuffer indexComps = new StringBuffer();
        String s_unique = " ";

        if (unique)
            s_unique = "unique ";

        boolean created = false;

        for (int i = 0; i < columnNames.length; i++)
        {
            if (i > 0)
                indexComps.append(", ");
            indexComps.append(columnNames[i]);
        }

        stmt =
            "create " + s_unique + "index " + table(indexNameSuffix) + " on " +
            table(tableNameSuffix) + " (" + indexComps.toString() + ")";

        if (DEBUG)
            debug("createIndex stmt is: " + stmt);
        Connection con = acquireInternalConnection();
        try
        {
            Statement s = con.createStatement();
            s.executeUpdate(stmt);
            s.close();
            created = true;
        }
        catch (SQLException e)
        {
            // Matched case-sensitively against the driver class name, not against DB_NAME.
            if (m_driver.indexOf("oracle") != -1)
            {
                if (e.getErrorCode()==ORACLE_ALREADY_INDEXED)
                {
                    // the columns are already indexed; ignore
                }
                else
                {
                    handleSQLException(e);
                }
            }
            else
            {
                handleSQLException(e);
            }
        }
        finally
        {
            releaseInternalConnection();
        }
        return created;
    }

    /**
     * MS SQL Server names the index through its table as table.index; other databases use the
     * index name alone. Any error, such as a missing index, is swallowed, as in dropTable.
     */
    public void dropIndex(String indexSuffix, String tableSuffix)
    {
        String indexName = table(indexSuffix);
        String stmt = null;

        if (DB_NAME.indexOf("MS SQL Server") != -1)
        {
            stmt = "drop index " + table(tableSuffix) + "." + indexName;
        }
        else
        {
            stmt = "drop index " + indexName;
        }
        if (DEBUG)
            debug("dropIndex stmt is: " + stmt);
        Connection con = acquireInternalConnection();
        try
        {
            Statement s = con.createStatement();
            s.executeUpdate(stmt);
            s.close();
        }
        catch (java.sql.SQLException e)
        {
            if (DEBUG)
                showSQLExceptions(e);
        }
        finally
        {
            releaseInternalConnection();
        }
    }

    /**
     * Unlike seemsConfigured, a null version table name here is an assertion failure, not a false
     * result.
     */
    protected DBVersionInfo getDBVersionInfo() throws EDatabaseException
    {
        if (m_versionTableName == null)
            throw new EAssertFailure(
                "getDBVersionInfo: No version table configured for Db");
        return getDBVersionInfo(m_versionTableName);
    }

    /**
     * @return the version info read from the table; its version string is
     *         "NONE" if the table doesn't exist or has no rows
     */
    private DBVersionInfo getDBVersionInfo(String tablename)
        throws EDatabaseException
    {
        DBVersionInfo versObj = new DBVersionInfo();
        versObj.m_version_in_database = prAccessor.getString("NONE");
        Connection con = acquireInternalConnection();
        try
        {
            // pre20005 records which table layout answered the query. colNum is shared by both
            // layouts, so AbsDBVersion is read as column 4 in the old layout and as column 1 in
            // the new one.
            boolean pre20005 = false;
            int colNum = 0;
            // When the table is missing, no query runs and versObj is returned with only the
            // "NONE" version string set.
            if (existsTable(tablename))
            {
                Statement stmt = con.createStatement();
                ResultSet rs = null;
                try
                {
                    //try the query for the current version table layout
                    rs =
                        stmt.executeQuery("select AbsDBVersion, BuildNumber, ReleaseName, MajorVersion, " +
                                          "MinorVersion, RelDBVersion from " +
                                          table(tablename));

                } catch (java.sql.SQLException e)
                {
                    // fall back to the older layout below
                    pre20005 = true;
                }

                // If the old-layout query also fails, its SQLException leaves through the outer
                // catch and becomes EDatabaseException.
                if (pre20005)
                {
                   //try the query for the older version table layout
                   rs =
                        stmt.executeQuery("select MajorVersion, MinorVersion, RelDBVersion, " +
                                          "AbsDBVersion from " +
                                          table(tablename));
                }

                if (rs.next())
                {
                    // Code will need to be updated when/if the version table changes
                    colNum = 1;
                    // In the old layout the version string is assembled here; for example, major
                    // 5, minor 2 and rel 3 give "5.2.3".
                    if (pre20005)
                    {   
                        versObj.m_major_version_in_database = rs.getInt(colNum++);
                        versObj.m_minor_version_in_database = rs.getInt(colNum++);
                        versObj.m_rel_tables_version_in_database = rs.getInt(colNum++);
                        versObj.m_version_in_database = versObj.m_major_version_in_database + "." +
                                                        versObj.m_minor_version_in_database + "." +
                                                        versObj.m_rel_tables_version_in_database;
                    }

                    versObj.m_abs_tables_version_in_database = rs.getInt(colNum++);
                    // In the new layout the version string comes from Db.buildDbVersionString over
                    // the release name and build number, not from the three numbers.
                    if (! pre20005)
                    {
                        versObj.m_build_number_in_database = rs.getInt(colNum++);
                        versObj.m_release_name_in_database = rs.getString(colNum++);
                        versObj.m_major_version_in_database = rs.getInt(colNum++);
                        versObj.m_minor_version_in_database = rs.getInt(colNum++);
                        versObj.m_rel_tables_version_in_database = rs.getInt(colNum++);
                        versObj.m_version_in_database = Db.buildDbVersionString(versObj.m_release_name_in_database,
                                                                                versObj.m_build_number_in_database);
                    }

                    if (DEBUG)
                        debug("Absolute version of " +
                                   tablename +
                                   " in database is " +
                                   versObj.m_abs_tables_version_in_database);
                }
                // Only the first row is read; if the table holds several rows, the values come
                // from whichever row the database returns first.
                rs.close();
                stmt.close();
            }
        }
        catch (SQLException e)
        {
            handleSQLException(e);
        }
        finally
        {
            releaseInternalConnection();
        }
        return versObj;
    }

    protected void setDBVersionInfo(DBVersionInfo vers)
        throws EDatabaseException
    {
        // Replaces the table contents with one row: every existing row is deleted, then a single
        // row is inserted. With auto-commit on, the delete and the insert each commit on their
        // own.
        if (m_versionTableName == null)
            throw new EAssertFailure(
                "setDBVersionInfo: No version table configured for Db");
        Connection con = acquireInternalConnection();
        try
        {
            PreparedStatement pstmt =
                con.prepareStatement("delete from " +
                                     table(m_versionTableName));
            pstmt.executeUpdate();
            pstmt.close();
            // The insert is positional, so it depends on the table's columns being ordered major,
            // minor, relative, absolute, build number, release name. getDBVersionInfo reads by
            // column name and does not depend on that order.
            pstmt =
                    con.prepareStatement("insert into " +
                                         table(m_versionTableName) +
                                         " values(?, ?, ?, ?, ?, ?)");
            // Code will need to be updated when/if the version table changes
	    pstmt.setInt(1, vers.m_major_version_in_database);
            pstmt.setInt(2, vers.m_minor_version_in_database);
            pstmt.setInt(3, vers.m_rel_tables_version_in_database);
            pstmt.setInt(4, vers.m_abs_tables_version_in_database);
            pstmt.setInt(5, vers.m_build_number_in_database);
            pstmt.setString(6, vers.m_release_name_in_database);
            pstmt.executeUpdate();
            pstmt.close();
        }
        catch (SQLException e)
        {
            handleSQLException(e);
        }
        finally
        {
            releaseInternalConnection();
        }
    }

    public int getLatestSupportedDbVersion()
    {
        return 700000;
    }

    /**
     * Accepts exactly 600001 and nothing else; every other value, including the one returned by
     * getLatestSupportedDbVersion, yields false.
     */
    public boolean isUpgradable(int vOut)
    {
        // upgrade to 7.0.0.0
        if (vOut == 600001)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private String dropPKConstraintMSSQLSrv(String tableName, String columnName) throws EDatabaseException
    {
        // Looks up the primary key of tableName through DatabaseMetaData with null catalog and
        // schema. It drops the first constraint that covers columnName, compared without regard to
        // case, and returns that constraint's name. When no row matches, nothing is altered and
        // null is returned.
        Connection conn = acquireInternalConnection();
	String pkName = null;

        try
        {
            DatabaseMetaData dbmd = conn.getMetaData();
            ResultSet rs = dbmd.getPrimaryKeys(null, null, tableName);

            while (rs.next())
            {
                String colName = rs.getString("COLUMN_NAME");
                if ((colName != null) && (colName.equalsIgnoreCase(columnName)))
                {
		    pkName = rs.getString("PK_NAME");
		    if ((pkName != null) && (pkName.length() != 0))
		    {
		        String statement = "alter table " + tableName + " drop constraint " + pkName;
            		if (DEBUG)
	    		    debug(statement);
                	Statement s = conn.createStatement();
                	s.executeUpdate(statement);
                	s.close();
			break;
		    }
                }
            }
	    return pkName;
        }
        catch (java.sql.SQLException e)
        {
            handleSQLException(e);
        }
        finally
        {
            releaseInternalConnection();
        }

	return pkName;
    }

    public void initPingDatabase() throws EDatabaseException
    {
        // Must run after start() and before pingDatabase. The statement is prepared on the
        // internal connection and belongs to it.
        if (m_versionTableName == null)
            throw new EAssertFailure("initPingDatabase: No version table configured for Db");

        if (DEBUG)
        debug("initPingDatabase called");

        Connection con = acquireInternalConnection();
        try
        {
            m_pingDatabase =
                con.prepareStatement("select count(*) from " + table(m_versionTableName));
        }
        catch (java.sql.SQLException sqle)
        {
            handleSQLException(sqle);
        }
        finally
        {
            releaseInternalConnection();
        }
    }

    public void pingDatabase() throws EDatabaseException
    {
        if (m_pingDatabase == null)
            throw new EAssertFailure("Ping statement not prepared");

        // The returned connection is not needed here, but holding the lock keeps other threads off
        // the internal connection while the prepared statement runs on it.
        acquireInternalConnection();
        try
        {
            ResultSet result = null;

            if (DEBUG)
            debug("pingDatabase called");

            // A successful count query shows that the connection and the version table are
            // reachable; its result is discarded.
            result = m_pingDatabase.executeQuery();

            result.close();
        }
        catch (java.sql.SQLException sqle)
        {
            handleSQLException(sqle);
        }
        finally
        {
            releaseInternalConnection(); 
        }
    }

    public boolean isRemoteDb()
    {
        // Reports local only for the two embedded drivers and for a URL containing
        // "jdbc:borland:dslocal"; every other driver or URL counts as remote.
        if (m_driver.equals("COM.cloudscape.core.JDBCDriver"))
        {
            // not a remote instance
            return false;
        }

        if (m_driver.equals("com.ibm.db2j.jdbc.DB2jDriver"))
        {
            // not a remote instance
            return false;
        }

        if (m_url.indexOf("jdbc:borland:dslocal") != -1)
        {
            return false;
        }

        // well assume remote instance
        return true;
    }

    private void addPKConstraintMSSQLSrv(String tableName, String columnName, String pkName) throws EDatabaseException
    {
        // Recreates a primary key on a single column under the saved constraint name; alterTable
        // calls this after an MS SQL Server column change.
        Connection conn = acquireInternalConnection();
        try
        {
            String statement = "alter table " + tableName + " add constraint " + pkName +
                " PRIMARY KEY (" + columnName + ")";
            if (DEBUG)
                debug(statement);
            Statement s = conn.createStatement();
            s.executeUpdate(statement);
            s.close();
        }
        catch (java.sql.SQLException e)
        {
            handleSQLException(e);
        }
        finally
        {
            releaseInternalConnection();
        }
    }

    public Connection newConnection() throws EDatabaseException
    {
        // Opens a new connection with m_connectInfo, sets READ_COMMITTED isolation, and registers
        // it in m_jdbcConns so close() will close it. The clearer Cloudscape message needs
        // SQLState XJ040 with a chained XSDB9. Any other failure goes through handleSQLException,
        // which throws, so a null conn is never returned.
        if (DEBUG1)
            debug("Creating a database connection ...  to " + DB_NAME +
                       " " + m_url);
        java.sql.Connection conn = null;

        try
        {
            String localUrl = null;

            // The Progress driver gets a workaround flag appended to the url
            if (m_driver.equals("com.galletro.sql.jdbc.JdbcProgressDriver"))
                localUrl = m_url+";Workarounds=536870912";
            else
                localUrl = m_url;

            conn = DriverManager.getConnection(localUrl, m_connectInfo);
            conn.setTransactionIsolation(java.sql.Connection.TRANSACTION_READ_COMMITTED);
            m_jdbcConns.put(conn, conn);
        }
        catch (java.sql.SQLException e)
        {
            // Trap this Cloudscape connect failure and give an
            // easier to understand exception
            if ((DB_NAME.indexOf("Cloudscape") != -1) &&
                (e.getSQLState().equals("XJ040")))
            {
                SQLException next_e = e.getNextException();

                if ((next_e.getSQLState().equals("XSDB9")))
                {
                    throw new EDatabaseException(prAccessor.getString("STR002"));
                }
            }

            handleSQLException(e);
        }
        if (DEBUG)
            debug("Database connection created to " + DB_NAME);
        return conn;
    }

    public boolean isUniqueConstraintException(SQLException e)
    {
        // A null SQLState returns false at once, which also skips the JDataStore message search
        // below. Example with the default settings: SQLState "23000" matches both configured codes
        // and returns true. "S0002" returns false unless DB_NAME contains JDataStore and the
        // message text contains one of the codes.
        if (e.getSQLState() == null)
            return false;

        boolean result = false;

        if (e.getSQLState().equals(DB_UNIQUE_CONSTRAINT_ERROR) ||
            e.getSQLState().equals(DB_DUPLICATE_KEY_ERROR))
        {
            result = true;
        }
        else if (DB_NAME.indexOf("JDataStore") != -1)
        {
            String err = e.getMessage();

            if ((err != null) &&
                (err.indexOf(DB_UNIQUE_CONSTRAINT_ERROR) != -1 ||
                 err.indexOf(DB_DUPLICATE_KEY_ERROR) != -1))
            {
                // For JDataStore check the exception message for the value
                result = true;
            }
        }

        return result;
    }

    public boolean isTableNotFoundException(SQLException e)
    {
        // Follows the same pattern as isUniqueConstraintException, except that a null SQLState
        // still falls through to the JDataStore message check. existsTable uses this to turn a
        // failed probe into false.
        boolean result = false;
        String sqlState = e.getSQLState();

        if (sqlState != null && sqlState.equals(DB_TABLE_NOT_FOUND))
        {
            result = true;
        }
        else if (DB_NAME.indexOf("JDataStore") != -1)
        {
            String err = e.getMessage();

            if (err != null &&
                err.indexOf(DB_TABLE_NOT_FOUND) != -1)
            {
                // For JDataStore check the exception message for the value
                result = true;
            }
        }

        return result;
    }

    public void handleSQLException(SQLException se) throws EDatabaseException
    {
        // Always throws, and callers rely on that: code after a call, such as newConnection's
        // return, runs only on success. Before close(), it also prints the stack trace and the
        // whole SQLException chain to standard error.
        if (!m_closed)
        {
            se.printStackTrace();
            showSQLExceptions(se);
        }
        throw new EDatabaseException(se);
    }

    public void showSQLExceptions(SQLException se)
    {
        // Walks the getNextException chain and prints the SQLState, vendor error code and message
        // of each link to standard error; a null argument prints nothing.
        while (se != null)
        {
            System.err.println("SQLException(SQLState=" + se.getSQLState() +
                               ", errorCode=" + se.getErrorCode() + "): " +
                               se.getMessage());
            se = se.getNextException();
        }
    }

    public Connection acquireInternalConnection()
    {
        // Takes m_connLock and returns the internal connection, which is null before start().
        // Every call needs a matching releaseInternalConnection, even when the returned value goes
        // unused.
        m_connLock.acquire();
        return m_internalConn;
    }

    public void releaseInternalConnection()
    {
        m_connLock.release();
    }

    private String constructAlterTableStmtMSSQLSrv(String tableName, Object mod)
    {
        // MS SQL Server dialect: "add" without COLUMN, "alter column" with type and extras for
        // changes, and "drop column". Example: ColumnMod(qty, integer, "not null") gives "alter
        // table <t> alter column qty integer not null". An object of any other class leaves just
        // "alter table <t>".
        StringBuffer stmt = new StringBuffer("alter table " + tableName);
        if (mod instanceof ColumnDef)
        {
            stmt.append(" add ");
            ColumnDef coldef = (ColumnDef) mod;
            stmt.append(coldef.m_name);
            stmt.append(' ');
            stmt.append(coldef.m_type);
            if (coldef.m_extra != null)
            {
                stmt.append(' ');
                stmt.append(coldef.m_extra);
            }
        }
        else if (mod instanceof ColumnMod)
        {
            stmt.append(" alter column ");
            ColumnMod colmod = (ColumnMod) mod;
            stmt.append(colmod.m_name);
            stmt.append(' ');
            stmt.append(colmod.m_type);
            if (colmod.m_extra != null)
            {
                stmt.append(' ');
                stmt.append(colmod.m_extra);
            }
        }
        else if (mod instanceof ColumnDrop)
        {
            stmt.append(" drop column ");
            ColumnDrop coldrop = (ColumnDrop) mod;
            stmt.append(coldrop.m_name);
        }
        return (stmt.toString());
    }

    private String constructAlterTableStmtCloudscape(String tableName,
        Object mod)
    {
        // Uses "add column" and "modify". A change ignores m_extra here, so only the name and type
        // are sent.
        StringBuffer stmt = new StringBuffer("alter table " + tableName);
        if (mod instanceof ColumnDef)
        {
            stmt.append(" add column ");
            ColumnDef coldef = (ColumnDef) mod;
            stmt.append(coldef.m_name);
            stmt.append(' ');
            stmt.append(coldef.m_type);
            if (coldef.m_extra != null)
            {
                stmt.append(' ');
                stmt.append(coldef.m_extra);
            }
        }
        else if (mod instanceof ColumnMod)
        {
            stmt.append(" modify ");
            ColumnMod colmod = (ColumnMod) mod;
            stmt.append(colmod.m_name);
            stmt.append(' ');
            stmt.append(colmod.m_type);
        }
        else if (mod instanceof ColumnDrop)
        {
            stmt.append(" drop column ");
            ColumnDrop coldrop = (ColumnDrop) mod;
            stmt.append(coldrop.m_name);
        }
        return (stmt.toString());
    }

    private String constructAlterTableStmtOracle(String tableName,
            Object mod)
    {
        // Wraps each column clause in parentheses; for example, ColumnDef(note, varchar(80)) gives
        // "alter table <t> add (note varchar(80)) ". Changes use "modify (name type) " and drops
        // use "drop ( name) ".
        StringBuffer stmt = new StringBuffer("alter table " + tableName);
        if (mod instanceof ColumnDef)
        {
            stmt.append(" add (");
            ColumnDef coldef = (ColumnDef) mod;
            stmt.append(coldef.m_name);
            stmt.append(' ');
            stmt.append(coldef.m_type);
            if (coldef.m_extra != null)
            {
                stmt.append(' ');
                stmt.append(coldef.m_extra);
            }
            stmt.append(") ");
        }
        else if (mod instanceof ColumnMod)
        {
            stmt.append(" modify (");
            ColumnMod colmod = (ColumnMod) mod;
            // NOTE : no column m_extra used
            stmt.append(colmod.m_name);
            stmt.append(' ');
            stmt.append(colmod.m_type);
            stmt.append(") ");
        }
        else if (mod instanceof ColumnDrop)
        {
            stmt.append(" drop ( ");
            ColumnDrop coldrop = (ColumnDrop) mod;
            stmt.append(coldrop.m_name);
            stmt.append(") ");
        }
        return (stmt.toString());
    }

    /**
     * @param original_string must be no longer than 24 chars.
     * @return the string padded on the left with 0's so that it is 24 chars long.
     */
    public String convertTrackingString(String original_string)
    {

        // Example: "12345" gives nineteen zeros followed by "12345", 24 characters in all, and an
        // empty string gives 24 zeros. For input longer than 24 characters, the count passed to
        // the String constructor is negative, and it throws StringIndexOutOfBoundsException.
        StringBuffer sb;
        sb =
                new StringBuffer(new String(zero_array_24, 0,
                                            (24 - original_string.length())) +
                                 original_string.substring(0,
                                                           original_string.
                                                           length()));
        return (sb.toString()).substring(0, 24);

    } //end of convertTrackingString method

    /**
     * Source of the padding zeros; its length of 24 bounds how much convertTrackingString can pad.
     */
    private char zero_array_24[] =
    { '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0',
        '0', '0', '0', '0', '0', '0', '0', '0', '0', '0' };

    /**
     * Returns the name configured for a java.sql.Types code, or null for a code TypeMapping does
     * not hold or whose property was absent.
     */
    public String makeType(int typeValue)
    {
        return m_types.getTypeName(typeValue);
    }

    public String makeType(int typeValue, int parameter)
    {
        // Appends a size in parentheses; for example, VARCHAR with 255 gives "varchar(255)" under
        // the default settings.
        String rawType = makeType(typeValue);
        return rawType + "(" + parameter + ")";
    }

    public Properties getDefaultSettings()
    {
        // Builds a complete settings set with every key the constructor and TypeMapping read: the
        // java.sql.Types codes as decimal strings mapped to type names, plus the DB_* keys.
        // Passing this as dbprops makes DB_NAME "Oracle 7.x", so the Oracle dialect is chosen, and
        // both unique-violation codes become "23000".
        Properties defaultSettings = new Properties();
        defaultSettings.put(new Integer(java.sql.Types.BIT).toString(),
                            "char(1)");
        defaultSettings.put(new Integer(java.sql.Types.BIGINT).toString(),
                            "varchar(24)");
        defaultSettings.put(new Integer(java.sql.Types.LONGVARBINARY).toString(),
                            "LONG RAW");
        defaultSettings.put(new Integer(java.sql.Types.LONGVARCHAR).toString(),
                            "LONG");
        defaultSettings.put(new Integer(java.sql.Types.VARBINARY).toString(),
                            "RAW");
        defaultSettings.put(new Integer(java.sql.Types.BINARY).toString(),
                            "binary");
        defaultSettings.put(new Integer(java.sql.Types.INTEGER).toString(),
                            "integer");
        defaultSettings.put(new Integer(java.sql.Types.VARCHAR).toString(),
                            "varchar");
        defaultSettings.put(new Integer(java.sql.Types.TIMESTAMP).toString(),
                            "DATE");
        defaultSettings.put(new String("DB_DATE"), new String("DATE"));
        defaultSettings.put(new String("DB_TIME"),
                            new String("{ fn curtime() }"));
        defaultSettings.put(new String("DB_NAME"),
                            new String("Oracle 7.x"));
        defaultSettings.put(new String("DB_SETBYTES"), new String("true"));
        defaultSettings.put(new String("DB_TABLE_NOT_FOUND"),
                            new String("S0002"));
        defaultSettings.put(new String("DB_UNIQUE_CONSTRAINT_ERROR"),
                            new String("23000"));
        defaultSettings.put(new String("DB_DUPLICATE_KEY_ERROR"),
                            new String("23000"));
        defaultSettings.put(new String("DB_SET_EMPTYSTRING"), new String("true"));
        return defaultSettings;
    }

    public Object makeColumnDef(String colName, String colType, String extras)
    {
        // These factories return Object. createTable casts its elements to ColumnDef, and
        // alterTable tells the three descriptor kinds apart with instanceof.
        return new ColumnDef(colName, colType, extras);
    }

    public Object makeColumnDef(String colName, String colType)
    {
        return new ColumnDef(colName, colType);
    }

    public Object makeColumnMod(String colName, String colType, String extras)
    {
        return new ColumnMod(colName, colType, extras);
    }

    public Object makeColumnMod(String colName, String colType)
    {
        return new ColumnMod(colName, colType);
    }

    public Object makeColumnMod(String colName, String colType, String extras,
                                boolean primaryKey)
    {
        // The only factory that can mark a change as touching a primary-key column, which
        // alterTable acts on only for MS SQL Server.
        return new ColumnMod(colName, colType, extras, primaryKey);
    }

    public Object makeColumnDrop(String colName)
    {
        return new ColumnDrop(colName);
    }


    public String toString()
    {
        return "JDBCDatabase for " + m_driver + "; " + m_url;
    }

    /**
     * A column to add, or a column of a new table: the name, the SQL type text, and an optional
     * clause appended after the type. A null m_extra means no clause.
     */
    class ColumnDef implements IColumnDef
    {
        public String m_name;
        public String m_type;
        public String m_extra;

        ColumnDef(String name, String type, String extra)
        {
            m_name = name;
            m_type = type;
            m_extra = extra;
        }

        ColumnDef(String name, String type)
        {
            m_name = name;
            m_type = type;
            m_extra = null;
        }

        public String getColumnName()
        {
            return m_name;
        }
    }

    /**
     * A column type change. m_primaryKey is read only by alterTable's MS SQL Server path, which
     * drops the key before the change and re-adds it afterwards.
     */
    class ColumnMod
    {
        public String m_name;
        public String m_type;
        public String m_extra;
        public boolean m_primaryKey;

        ColumnMod(String name, String type, String extra)
        {
            m_name = name;
            m_type = type;
            m_extra = extra;
            m_primaryKey = false;
        }

        ColumnMod(String name, String type, String extra, boolean pkey)
        {
            m_name = name;
            m_type = type;
            m_extra = extra;
            m_primaryKey = pkey;
        }

        ColumnMod(String name, String type)
        {
            m_name = name;
            m_type = type;
            m_extra = null;
            m_primaryKey = false;
        }
    }

    /**
     * A column to remove, identified by name only.
     */
    class ColumnDrop
    {
        public String m_name;

        ColumnDrop(String name)
        {
            m_name = name;
        }
    }

    /**
     * Maps a fixed set of nine java.sql.Types codes to type names read from the properties, keyed
     * by the code as a decimal string. Codes outside this set are never added.
     */
    class TypeMapping extends DebugObject
    {
        /**
         * Initial capacity of 20 for nine entries. Lookup is a linear scan, and since each code is
         * inserted once, insertion order does not affect results.
         */
        private Vector m_types = new Vector(20);

        TypeMapping(Properties p)
        {
            super(DebugState.GLOBAL_DEBUG_ON? "TypeMapping" : null);

            String type_name =
                p.getProperty(Integer.toString(java.sql.Types.BIT));
            TypeMap map = new TypeMap(java.sql.Types.BIT, type_name);
            insert(map);

            type_name = p.getProperty(Integer.toString(java.sql.Types.BIGINT));
            map = new TypeMap(java.sql.Types.BIGINT, type_name);
            insert(map);

            type_name =
                p.getProperty(Integer.toString(java.sql.Types.LONGVARBINARY));
            map = new TypeMap(java.sql.Types.LONGVARBINARY, type_name);
            insert(map);

            type_name =
                p.getProperty(Integer.toString(java.sql.Types.LONGVARCHAR));
            map = new TypeMap(java.sql.Types.LONGVARCHAR, type_name);
            insert(map);

            type_name =
                p.getProperty(Integer.toString(java.sql.Types.VARBINARY));
            map = new TypeMap(java.sql.Types.VARBINARY, type_name);
            insert(map);

            type_name = p.getProperty(Integer.toString(java.sql.Types.BINARY));
            map = new TypeMap(java.sql.Types.BINARY, type_name);
            insert(map);

            type_name =
                p.getProperty(Integer.toString(java.sql.Types.INTEGER));
            map = new TypeMap(java.sql.Types.INTEGER, type_name);
            insert(map);

            type_name =
                p.getProperty(Integer.toString(java.sql.Types.VARCHAR));
            map = new TypeMap(java.sql.Types.VARCHAR, type_name);
            insert(map);

            type_name =
                p.getProperty(Integer.toString(java.sql.Types.TIMESTAMP));
            map = new TypeMap(java.sql.Types.TIMESTAMP, type_name);
            insert(map);

        }

        private void insert(TypeMap map)
        {
            m_types.addElement(map);
        }

        /**
         * Scans linearly and returns the name of the first entry with the given code, or null when
         * none matches.
         */
        String getTypeName(int typeValue)
        {
            if (DEBUG)
                debug("typeValue is: " + typeValue);
            for (int i = 0; i < m_types.size(); i++)
            {
                TypeMap map = (TypeMap) m_types.elementAt(i);
                if (map.m_typeValue == typeValue)
                {
                    if (DEBUG)
                        debug("Match: map.m_typeName is: " + map.m_typeName);
                    return map.m_typeName;
                }
                else
                {
                    if (DEBUG)
                        debug("NOMATCH: map.m_typeName is: " + map.m_typeName +
                                   "&& map.m_typeValue is: " +
                                   map.m_typeValue);
                }
            }
            return null;
        }

    }

    /**
     * One code-to-name pair; m_typeName is null when the matching property was missing.
     */
    class TypeMap
    {
        public int m_typeValue;
        public String m_typeName;

        TypeMap(int typeValue,
                String typeName)
        {
            m_typeValue = typeValue;
            m_typeName = typeName;
        }
    }

}
