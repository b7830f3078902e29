package progress.message.dbsc.pse;

import com.zenvenix.Database;
import com.zenvenix.util.OSHashtable;

import java.io.File;
import java.util.Vector;

import progress.message.db.EBrokerNameTooLong;
import progress.message.db.EDatabaseException;
import progress.message.db.pse.PSEBrokerDb;
import progress.message.db.pse.PSEDbContext;
import progress.message.db.pse.PSEUtil;
import progress.message.db.pse.util.OpContext;
import progress.message.db.pse.util.OpExec;
import progress.message.dbsc.SchemaDefBase;
import progress.message.dbsc.pse.pc.dd.PSEDupDetectInfo;
import progress.message.dbsc.pse.pc.gr.PSERemoteBroker;
import progress.message.dbsc.pse.pc.ptp.PSEQMessage;
import progress.message.dbsc.pse.pc.ptp.PSEQueue;
import progress.message.dbsc.pse.pc.pubsub.IPSEClientUndelMsgs;
import progress.message.dbsc.pse.pc.pubsub.v2.PSEMessages2;
import progress.message.dbsc.pse.pc.reg.PSEClient;

/**
 * The schema of the embedded broker store: one database file for each area (reg, gr, pubsub,
 * ptp, and dd for duplicate detection), each in its own sub-directory of the store, with the
 * roots the broker's queries look up. Roots holding one object are made empty; the queries fill
 * them on first use.
 */
public class DbSchemaPSE extends SchemaDefBase
{
    /**
     * BrokerName is not in this list, because createAll fills it with the broker's name.
     */
    private static final String[] REG_EMPTY_ROOTS = { "BrokerDBVer", "BrokerMode", "SyncPoint", "LogTime",
                                                      "BrokerState", "BrokerInfo", "BrokerQoPCipher" };

    /**
     * Used when no log target is set, so DBCompact always has one to write to.
     */
    private static final LogTarget QUIET = new LogTarget() {
        public void log(String type, String message)
        {
        }
    };

    private final PSEBrokerDb m_db;
    /**
     * Volatile so that stopCompact, called while compact runs, sees the current compactor, and
     * compact sees the stop flag.
     */
    private volatile DBCompact m_compactor;
    private volatile boolean m_stopCompact;

    public DbSchemaPSE(PSEBrokerDb db)
    {
        m_db = db;
    }

    private PSEDbContext open(int ident, String subdir, String file) throws EDatabaseException
    {
        // false opens an existing file; create passes true to make it.
        return m_db.createNewContext(ident, PSEUtil.buildDirName(m_db.getDbDir(), subdir), file, false);
    }

    private PSEDbContext create(int ident, String subdir, String file) throws EDatabaseException
    {
        // The sub-directory is made before the context that makes the file inside it.
        PSEUtil.createNewDbSubDir(m_db.getDbDir(), subdir);
        notifyDbObjectCreate(subdir + File.separator + file);
        return m_db.createNewContext(ident, PSEUtil.buildDirName(m_db.getDbDir(), subdir), file, true);
    }

    public PSEDbContext openReg() throws EDatabaseException
    {
        return open(PSEBrokerDb.REG_CTX_IDENT, PSEBrokerDb.REG_DIR, PSEBrokerDb.REG_FILENAME);
    }

    public PSEDbContext openGR() throws EDatabaseException
    {
        return open(PSEBrokerDb.GR_CTX_IDENT, PSEBrokerDb.GR_DIR, PSEBrokerDb.GR_FILENAME);
    }

    public PSEDbContext openPubSub() throws EDatabaseException
    {
        return open(PSEBrokerDb.PUBSUB_CTX_IDENT, PSEBrokerDb.PUBSUB_DIR, PSEBrokerDb.PUBSUB_FILENAME);
    }

    public PSEDbContext openPtp() throws EDatabaseException
    {
        return open(PSEBrokerDb.PTP_CTX_IDENT, PSEBrokerDb.PTP_DIR, PSEBrokerDb.PTP_FILENAME);
    }

    public PSEDbContext openDD() throws EDatabaseException
    {
        return open(PSEBrokerDb.DD_CTX_IDENT, PSEBrokerDb.DD_DIR, PSEBrokerDb.DD_FILENAME);
    }

    private void root(PSEDbContext ctx, String name, Object value) throws EDatabaseException, EBrokerNameTooLong
    {
        // The notice goes out before the root is made, so it is sent even if createRoot throws.
        notifyTableCreate(name);
        m_db.createRoot(ctx, name, value);
    }

    /**
     * A root holding a new persistent collection, made inside the database's session and
     * transaction: the pub/sub message set, or else a hash table.
     */
    private void newRoot(PSEDbContext ctx, final String name, final boolean messages) throws EDatabaseException
    {
        notifyTableCreate(name);
        OpExec op = new OpExec() {
            public Object doit(Database db, Vector parms)
            {
                // The (Object) cast gives both arms of the conditional one type for createRoot.
                db.createRoot(name, messages ? (Object) new PSEMessages2(db) : new OSHashtable());
                return null;
            }
        };
        // Runs as an update in the context's session and transaction; the empty Vector passes no
        // parameters.
        op.exec(new OpContext(OpContext.OPTYPE_UPDATE, ctx), new Vector());
    }

    private void set(PSEDbContext ctx, String name, Class type, String key) throws EDatabaseException, EBrokerNameTooLong
    {
        notifyTableCreate(name);
        m_db.createRootTreeSet(ctx, name, type, key);
        // The index notice names set and key, for example "Clients.getClientId()".
        notifyIndexCreate(name + "." + key);
    }

    /** Makes the four broker areas with their roots; the store directory must exist. */
    public void createAll() throws EDatabaseException, EBrokerNameTooLong
    {
        // Areas are made in sequence, so a failure part way leaves the earlier areas in place.
        PSEDbContext reg = create(PSEBrokerDb.REG_CTX_IDENT, PSEBrokerDb.REG_DIR, PSEBrokerDb.REG_FILENAME);
        root(reg, "BrokerName", m_db.getBrokerName());
        for (int i = 0; i < REG_EMPTY_ROOTS.length; i++)
            root(reg, REG_EMPTY_ROOTS[i], null);
        set(reg, "Clients", PSEClient.class, "getClientId()");

        PSEDbContext gr = create(PSEBrokerDb.GR_CTX_IDENT, PSEBrokerDb.GR_DIR, PSEBrokerDb.GR_FILENAME);
        set(gr, "RBRegistry", PSERemoteBroker.class, "getClientId()");
        newRoot(gr, "RouteInfo", false);

        PSEDbContext pubsub = create(PSEBrokerDb.PUBSUB_CTX_IDENT, PSEBrokerDb.PUBSUB_DIR, PSEBrokerDb.PUBSUB_FILENAME);
        root(pubsub, "Counters", null);
        newRoot(pubsub, "Messages", true);
        set(pubsub, "ClientUndelMsgs", IPSEClientUndelMsgs.class, "getClientId()");

        PSEDbContext ptp = create(PSEBrokerDb.PTP_CTX_IDENT, PSEBrokerDb.PTP_DIR, PSEBrokerDb.PTP_FILENAME);
        set(ptp, "Queues", PSEQueue.class, "getQueueName()");
        set(ptp, "QMessages", PSEQMessage.class, "getMessageId()");
        root(ptp, "QCounters", null);
    }

    /** Makes the duplicate-detection area with its record set, named by the broker's dd name. */
    public void createDD() throws EDatabaseException, EBrokerNameTooLong
    {
        PSEDbContext dd = create(PSEBrokerDb.DD_CTX_IDENT, PSEBrokerDb.DD_DIR, PSEBrokerDb.DD_FILENAME);
        set(dd, m_db.getDDName(), PSEDupDetectInfo.class, "getCommitID()");
    }

    private void drop(int ident, String subdir)
    {
        // Closed before its directory is deleted.
        m_db.close(ident);
        deleteTree(new File(m_db.getDbDir(), subdir));
    }

    private static void deleteTree(File f)
    {
        // listFiles gives null for a plain file or an unreadable directory; the entry itself is
        // still deleted.
        File[] children = f.listFiles();
        if (children != null)
            for (int i = 0; i < children.length; i++)
                deleteTree(children[i]);
        // Deleted last, since File.delete removes a directory only when it is empty.
        f.delete();
    }

    /** Deletes the four broker areas. */
    public void dropAll()
    {
        drop(PSEBrokerDb.REG_CTX_IDENT, PSEBrokerDb.REG_DIR);
        drop(PSEBrokerDb.GR_CTX_IDENT, PSEBrokerDb.GR_DIR);
        drop(PSEBrokerDb.PUBSUB_CTX_IDENT, PSEBrokerDb.PUBSUB_DIR);
        drop(PSEBrokerDb.PTP_CTX_IDENT, PSEBrokerDb.PTP_DIR);
    }

    public void dropDD()
    {
        drop(PSEBrokerDb.DD_CTX_IDENT, PSEBrokerDb.DD_DIR);
    }

    public void upgradeDD(int fromVersion) throws EDatabaseException
    {
        // dd has no upgrade steps of its own; only the base notice is sent.
        upgradeAll(fromVersion);
    }

    /**
     * Compacts each area file that exists, one after the other, through DBCompact in workingDir.
     * The areas must not be open: the broker database is closed first.
     */
    public void compact(String workingDir) throws EDatabaseException
    {
        // Reset so that a stop from an earlier run does not cancel this one.
        m_stopCompact = false;
        // All areas are closed first, since their files must not be open while compacted.
        m_db.close();
        String[][] areas = { { PSEBrokerDb.REG_DIR, PSEBrokerDb.REG_FILENAME },
                             { PSEBrokerDb.GR_DIR, PSEBrokerDb.GR_FILENAME },
                             { PSEBrokerDb.PUBSUB_DIR, PSEBrokerDb.PUBSUB_FILENAME },
                             { PSEBrokerDb.PTP_DIR, PSEBrokerDb.PTP_FILENAME },
                             { PSEBrokerDb.DD_DIR, PSEBrokerDb.DD_FILENAME } };
        Vector done = new Vector();
        // The stop flag is checked between areas; an area already started is ended through
        // DBCompact.stop.
        for (int i = 0; i < areas.length && !m_stopCompact; i++) {
            // Areas whose file does not exist, such as dd when never created, are skipped.
            if (!PSEUtil.existsPSEDbFile(m_db.getDbDir(), areas[i][0], areas[i][1]))
                continue;
            // A file name F becomes "F.odb".
            String file = areas[i][1] + ".odb";
            String path = PSEUtil.buildDirName(PSEUtil.buildDirName(m_db.getDbDir(), areas[i][0]), file);
            // A new compactor for each area, published in m_compactor so that stopCompact reaches
            // the one running.
            m_compactor = new DBCompact(workingDir, m_logTarget != null ? m_logTarget : QUIET);
            m_compactor.compact(path, file);
            done.addElement(file);
        }
        // Cleared so that a later stopCompact finds nothing to stop.
        m_compactor = null;
        // After a stop, lists only the files already compacted.
        if (m_logTarget != null)
            m_logTarget.log("result", "compacted " + done);
    }

    public void stopCompact()
    {
        m_stopCompact = true;
        // Read once into a local, because compact may set the field to null between the check and
        // the call.
        DBCompact c = m_compactor;
        if (c != null)
            c.stop();
    }
}
