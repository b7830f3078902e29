package progress.message.db;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Properties;

import progress.message.broker.Config;
import progress.message.db.jdbc.JDBCDatabase;
import progress.message.db.pse.PSEBrokerDb;
import progress.message.dbsc.sql.DbSchemaDD;

/**
 * Makes the broker's databases: the embedded store for the broker itself, and for duplicate
 * detection either the same store or, when a JDBC driver is set in the INDEXED_TXN_* settings, an
 * external database.
 */
public final class DBFactory
{
    private static final String DEFAULT_DD_NAME = "DupDetect";

    private DBFactory()
    {
    }

    /** The broker database from the loaded broker configuration. */
    public static Db createBrokerDb() throws EDatabaseException
    {
        // Works on a copy, so the overrides below leave the configuration's own properties
        // unchanged.
        Properties props = new Properties();
        if (Config.getProperties() != null)
            props.putAll(Config.getProperties());
        if (Config.DATABASE_STORE_TYPE != null)
            props.setProperty("DATABASE_STORE_TYPE", Config.DATABASE_STORE_TYPE);
        props.setProperty("MQSTORE_DB_CONNECT", Config.MQSTORE_DB_CONNECT);
        if (Config.BROKER_NAME != null)
            props.setProperty("BROKER_NAME", Config.BROKER_NAME);
        return createBrokerDb(props);
    }

    /**
     * The broker database from DATABASE_STORE_TYPE (only "Embedded"), MQSTORE_DB_CONNECT (the
     * store directory), BROKER_NAME and INDEXED_TXN_TABLE_NAME.
     */
    public static Db createBrokerDb(Properties props) throws EDatabaseException
    {
        // A missing type means embedded, and case is ignored; any other type is rejected.
        String type = props.getProperty("DATABASE_STORE_TYPE", Config.DATABASE_STORE_TYPE_EMBEDDED);
        if (!Config.DATABASE_STORE_TYPE_EMBEDDED.equalsIgnoreCase(type))
            throw new EDatabaseException(new EInvalidConfiguration("DATABASE_STORE_TYPE " + type));
        String dir = props.getProperty("MQSTORE_DB_CONNECT");
        String broker = props.getProperty("BROKER_NAME", "");
        return new PSEBrokerDb(dir, broker, ddName(props));
    }

    /**
     * The duplicate-detection database: the broker database itself unless INDEXED_TXN_JDBC_DRIVER
     * names a driver; then the table INDEXED_TXN_TABLE_NAME in INDEXED_TXN_DB_CONNECT.
     */
    public static Db createDupDetectDb(Properties props, Db brokerDb) throws EDatabaseException, EInvalidConfiguration
    {
        String driver = props.getProperty("INDEXED_TXN_JDBC_DRIVER");
        // If no driver is set or it is blank, duplicate detection shares the broker database.
        if (driver == null || driver.trim().length() == 0)
            return brokerDb;

        Properties connectInfo = new Properties();
        String user = props.getProperty("INDEXED_TXN_DB_USER");
        String pwd = props.getProperty("INDEXED_TXN_DB_PASSWORD");
        if (user != null)
            connectInfo.setProperty("user", user);
        if (pwd != null)
            connectInfo.setProperty("password", pwd);
        Properties dbprops = new Properties();
        String extra = props.getProperty("INDEXED_TXN_DB_PROPERTIES");
        if (extra != null) {
            try {
                // The pairs are separated by ';', so "a=1;b=2" loads a=1 and b=2. ISO-8859-1 is
                // the encoding Properties.load uses for a byte stream.
                dbprops.load(new ByteArrayInputStream(extra.replace(';', '\n').getBytes("ISO-8859-1")));
            } catch (IOException e) {
                throw new EInvalidConfiguration(e.toString());
            }
        }
        // The broker database's name takes precedence over the BROKER_NAME setting.
        String broker = brokerDb != null ? brokerDb.getBrokerName() : props.getProperty("BROKER_NAME", "");
        JDBCDatabase db = new JDBCDatabase(props.getProperty("INDEXED_TXN_DB_CONNECT"), broker,
                                           connectInfo, driver.trim(), dbprops);
        // The table name comes from the same rule as for the embedded store.
        db.setDupDetectTableName(ddName(props));
        db.setSchemaDef(new DbSchemaDD(db, ddName(props)));
        return db;
    }

    /**
     * A missing or blank name gives "DupDetect"; any other name is trimmed.
     */
    private static String ddName(Properties props)
    {
        String name = props.getProperty("INDEXED_TXN_TABLE_NAME");
        if (name == null || name.trim().length() == 0)
            return DEFAULT_DD_NAME;
        return name.trim();
    }
}
