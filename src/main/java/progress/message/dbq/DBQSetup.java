package progress.message.dbq;

import progress.message.db.Db;
import progress.message.db.EDatabaseException;
import progress.message.db.jdbc.JDBCDatabase;
import progress.message.db.pse.PSEBrokerDb;
import progress.message.dbq.pse.DupDetectDBQImplPSE;
import progress.message.dbq.pse.InitDbDBQImplPSE;
import progress.message.dbq.pse.PtpDBQImplPSE;
import progress.message.dbq.pse.PubSubDBQImplPSE;
import progress.message.dbq.pse.RegDBQImplPSE;
import progress.message.dbq.pse.RoutingDBQImplPSE;
import progress.message.dbq.sql.DupDetectDBQImplSQL;

/**
 * Makes and initialises the query objects of a broker database. The broker areas exist only in
 * the embedded store; duplicate detection also in an external database.
 */
public final class DBQSetup
{
    private DBQSetup()
    {
    }

    private static PSEBrokerDb embedded(Db db) throws EDatabaseException
    {
        // Any other kind of Db, JDBC included, cannot hold the broker areas.
        if (!(db instanceof PSEBrokerDb))
            throw new EDatabaseException("Not an embedded broker database: " + db);
        return (PSEBrokerDb) db;
    }

    public static IRegDBQ initRegDBQ(Db db) throws EDatabaseException
    {
        RegDBQImplPSE dbq = new RegDBQImplPSE(embedded(db));
        // Each query object is initialised before it is returned. If init fails, the exception
        // propagates and the object is dropped.
        dbq.init();
        return dbq;
    }

    public static IPtpDBQ initPtpDBQ(Db db) throws EDatabaseException
    {
        PtpDBQImplPSE dbq = new PtpDBQImplPSE(embedded(db));
        dbq.init();
        return dbq;
    }

    public static IPubSubDBQ initPubSubDBQ(Db db) throws EDatabaseException
    {
        PubSubDBQImplPSE dbq = new PubSubDBQImplPSE(embedded(db));
        dbq.init();
        return dbq;
    }

    public static IRoutingDBQ initRoutingDBQ(Db db) throws EDatabaseException
    {
        RoutingDBQImplPSE dbq = new RoutingDBQImplPSE(embedded(db));
        dbq.init();
        return dbq;
    }

    public static IInitDbDBQ initDbInitDBQ(Db db) throws EDatabaseException
    {
        InitDbDBQImplPSE dbq = new InitDbDBQImplPSE(embedded(db));
        dbq.init();
        return dbq;
    }

    public static IDupDetectDBQ initDupDetectDBQ(Db db) throws EDatabaseException
    {
        IDupDetectDBQ dbq;
        // A JDBC database gets the SQL queries; anything else must be embedded or is rejected.
        if (db instanceof JDBCDatabase)
            dbq = new DupDetectDBQImplSQL((JDBCDatabase) db, db.getDDName());
        else
            dbq = new DupDetectDBQImplPSE(embedded(db), db.getDDName());
        dbq.init();
        return dbq;
    }
}
