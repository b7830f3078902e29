/*
 * Manages one object database file together with its own session, a read/write/exclusive lock and
 * a current transaction. open or create starts and joins a session, opens or creates the database,
 * builds the lock and begins a transaction, then leaves the session so that other threads can join
 * it. Each successful commit or rollback ends the current transaction and begins a new one under
 * the exclusive lock, so a transaction stays active between calls. close aborts, closes and
 * terminates; destroy deletes the database file. Store failures are printed unless the context is
 * closed or the thread is shutting down, and are then rethrown as EDatabaseException.
 */
package progress.message.db.pse;

import com.zenvenix.Database;
import com.zenvenix.DatabaseNotFoundException;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Session;
import com.zenvenix.Transaction;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import progress.message.broker.Config;
import progress.message.db.EDatabaseException;
import progress.message.db.EDatabaseNotExists;
import progress.message.db.prAccessor;
import progress.message.db.pse.util.DbMetrics;
import progress.message.db.pse.util.ReentrantRWXLock;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;
import progress.message.zclient.DebugThread;

public class PSEDbContext extends DebugObject
{
    String m_dbName;
    Session m_session;
    Database m_database;
    IRWXLock m_dbLock;
    int m_ident;
    Transaction m_txn;
    /**
     * Volatile because close and the exception handlers read it without holding the lock.
     */
    volatile boolean m_closed;
    /**
     * Set in the constructor from one bit of the inherited debug flags; it enables the more
     * detailed tracing.
     */
    boolean DEBUG1  = false;
    /**
     * Metrics updated after each successful commit; at most one of this field and m_dbMetricsI is
     * set.
     */
    DbMetrics m_dbMetrics;
    DbMetrics m_dbMetricsI;
    
    /**
     * Only stores the name and id; open or create must run before any other method, because the
     * session and lock stay null until then.
     */
    PSEDbContext(int id, String dbname)
    {
        // The debug name is built only when global debugging is on, so no string is made
        // otherwise.
        super(DebugState.GLOBAL_DEBUG_ON ? "PSEDbContext " + id + ", " + dbname : null);
        DEBUG1 = (debugFlags & 0x40) > 0;
	m_dbName = dbname;
	m_ident = id;
        if(DEBUG) debug("Constructed ");
    }

    /**
     * Picks the metrics kind from debug switches named after the database file. For
     * "/data/broker.odb" the name is "broker", so "DbMetricsbroker" is checked first, and
     * "DbMetricsIbroker" only if that one is off. Any store or I/O failure leaves both fields
     * null, which turns metrics off.
     */
    private void initMetrics()
    {
	try
	{
	    File f = new File(m_dbName);
	    String shortDbName = f.getName();
	    // Drops the extension from the file name; a name without a dot is used whole.
	    int dot = shortDbName.indexOf(".");
	    if(dot >= 0) shortDbName = shortDbName.substring(0, dot);
	    String metricsDbg = "DbMetrics"+shortDbName;
	    if(DEBUG1) debug("shortDbName= " + shortDbName);
            if(DebugState.get(metricsDbg))
	    {
		if(DEBUG1) debug("initializing " + metricsDbg + " for " + shortDbName);
		m_dbMetrics = new DbMetrics(f.getCanonicalPath(),
					   shortDbName, DebugState.getDiagnosticFlags(metricsDbg));
	    }
	    else
	    {
		metricsDbg = "DbMetricsI"+shortDbName;
		if(DebugState.get(metricsDbg))
		{
		    if(DEBUG1) debug("initializing " + metricsDbg + " for " + shortDbName);
		    m_dbMetricsI = new DbMetrics(f.getCanonicalPath(),
					 shortDbName,(long)DebugState.getDiagnosticFlags(metricsDbg));
		    // Only this variant is bound to the session and lock, so initMetrics must run after
		    // open has set both.
		    m_dbMetricsI.init(m_session, m_dbLock);
		}
	    }
	}
	catch(ObjectStoreException ose)
	{
	    m_dbMetrics = null;
	    m_dbMetricsI = null;
	}
	catch(IOException ex)
	{
	    m_dbMetrics = null;
	    m_dbMetricsI = null;
	}
    }
    public int getIdent()
    {
	return m_ident;
    }
    
    // session is created and joined here
    public void open() throws EDatabaseException, EDatabaseNotExists
    {
	// Kept local until the database is open, so that a failed open can terminate a session that
	// was never stored in m_session.
	Session sess = null;
        if(DEBUG) debug("open: starting... ");
	try
	{
	    sess = PSEUtil.createSession(getSessionIdent());
	    sess.join();
	    HashMap dbOpenParams = new HashMap();
	    dbOpenParams.put("DO_FILE_SYNC", new Boolean(Config.DB_FORCE_SYNC));
	    try
	    {
		m_database = Database.open(m_dbName,
					   7,
					   dbOpenParams);
	    }
	    catch(DatabaseNotFoundException ex)
	    {
		if(sess != null) sess.terminate();
		throw(new EDatabaseNotExists(prAccessor.getString("DB_NOT_EXISTS")+m_dbName));
	    }
	    // The lock must exist before beginTrans, which acquires it.
	    m_dbLock = new ReentrantRWXLock();
	    m_session = sess;
	    beginTrans();
	    // The transaction stays active after leave; other threads join the session to work in it.
	    m_session.leave();
	    initMetrics();
	}
	catch(ObjectStoreException ex)
	{
	    if(sess != null)
	    {
		if(DEBUG) debug("open: terminating session ");
		sess.terminate();
	    }
	    // Always throws, so the closing debug line runs only on success.
	    handlePSEExceptionInternal(ex);
	}
        if(DEBUG) debug("open: completed... ");
    }
    private String getSessionIdent()
    {
	return "id= "+m_ident+" db= "+m_dbName;
    }

    // session is created and joined here
    public void create()  throws EDatabaseException, EDatabaseNotExists
    {
        if(DEBUG) debug("create: starting... ");
	try
	{
	    Session sess = PSEUtil.createSession(getSessionIdent());
	    sess.join();
	    HashMap dbOpenParams = new HashMap();
	    dbOpenParams.put("DO_FILE_SYNC", new Boolean(Config.DB_FORCE_SYNC));
	    // Opens the new database with the same file-sync setting that open uses.
	    m_database = Database.create(m_dbName, 0666, dbOpenParams);
	    m_dbLock = new ReentrantRWXLock();
	    m_session = sess;
	    beginTrans();
	    m_session.leave();
	}
	catch(ObjectStoreException ex)
	{
	    handlePSEExceptionInternal(ex);
	}
	
        if(DEBUG) debug("create: completed... ");
    }
    /**
     * Errors are swallowed. With an active session, any transaction is aborted and the open
     * database is destroyed; otherwise a temporary session opens the file by name just to destroy
     * it.
     */
    public void destroy()
    {
        if(DEBUG) debug("destroy: starting... ");
	try
	{
	    if(m_session.isActive())
	    {
		m_session.join();
		if(m_session.inTransaction()) m_session.currentTransaction().abort();
		if(m_database.isOpen()) m_database.destroy();
		m_session.terminate();
	    }
	    else
	    {
	    	Session sess = PSEUtil.createSession(getSessionIdent());
	    	sess.join();
    	     	Database db = Database.open(m_dbName, 0666);
	    	db.destroy();
	    	sess.terminate();
	    }
	}
	catch(ObjectStoreException ex)
	{
	    //ignore; nothing to do
	}
        if(DEBUG) debug("destroy: completed... ");
    }
    public void close()
    {
	// A second close returns at once.
	if(m_closed) { return; }
        if(DEBUG1) debug("close: starting... ");
	if(m_dbMetricsI != null) m_dbMetricsI.terminate();
	try 
	{
	    if(m_session.isActive())
	    {
		m_session.join();
		// Waits until no other holder of the lock is using the database before aborting.
		m_dbLock.acquireExclusiveLock();
		try 
		{
		    // Each step has its own catch, so a failed abort still closes the database and a
		    // failed close still terminates the session.
		    try
		    {
			if (m_session.inTransaction())
			{
			    m_session.currentTransaction().abort();
			}
		    }
		    catch(ObjectStoreException ose)
		    {
			// ignore
		    }
		    try
		    {
			if (m_database.isOpen())
			{
			    if(DEBUG1) debug("close: Calling m_database.close() ");
			    m_database.close();
			}
		    }
		    catch(ObjectStoreException ose)
		    {
			// ignore
		    }
		    m_session.terminate();
		}
		finally 
		{
		    // Set before the lock is released, so threads that were waiting on it see the context
		    // as closed and skip rollback and error printing.
		    m_closed = true;
		    m_dbLock.releaseExclusiveLock();
		}
	    }
	}
	catch(ObjectStoreException ex)
	{
	    // ignore
	}
	finally
	{
	    // Also marks the context closed when the session was inactive or join failed.
	    m_closed = true;
	}
        if(DEBUG1) debug("close: completed... ");
    }

    public Database getDatabase()
    {
        return m_database;
    }
    public IRWXLock getDbLock()
    {
	return m_dbLock;
    }
    public Session getSession()
    {
        return m_session;
    }
    /**
     * Replaces m_txn under the exclusive lock so that no other lock holder sees the swap half
     * done.
     */
    public void beginTrans() throws EDatabaseException
    {
	m_dbLock.acquireExclusiveLock();
	try
	{
	    m_txn = Transaction.begin(7);
	}
	catch(ObjectStoreException ex)
	{
	    handlePSEExceptionInternal(ex);
	}
	finally
	{
	    m_dbLock.releaseExclusiveLock();
	}
    }
    public void commit() throws EDatabaseException
    {
	m_dbLock.acquireExclusiveLock();
	try
	{
	    m_txn.commit(3);
	    // Counters are updated only after the commit succeeds.
	    if(m_dbMetrics != null) m_dbMetrics.updatectr(m_session);
			
	    // start a new transaction
	    m_txn = Transaction.begin(7);
	}
	catch(ObjectStoreException ose)
	{
	    if(DEBUG1) {ose.printStackTrace(); debug("Commit exception "+Thread.currentThread() +" " + ose.toString()); }
            try 
	    { 
                // Discards the failed transaction and starts a fresh one; an error here is dropped
                // so that the commit error is the one reported.
                rollbackInternal();
            }    
            catch(ObjectStoreException ose2)
            {
                //nothing 
            }
	    handlePSEExceptionInternal(ose);
	}
	finally
	{
	    m_dbLock.releaseExclusiveLock();
	}
    }
    /**
     * The caller must hold the exclusive lock. abort is skipped when the transaction is no longer
     * active, for example after a failed commit.
     */
    private void rollbackInternal() throws ObjectStoreException
    {
        if (m_txn.isActive()) m_txn.abort(2);
        // start a new transaction
        m_txn = Transaction.begin(7);
    }
    public void rollback() throws EDatabaseException
    {
        if(DEBUG1) {debug("Rollback called " +Thread.currentThread()); Thread.currentThread().dumpStack();}
	m_dbLock.acquireExclusiveLock();
	try
	{
            rollbackInternal();
	}
	catch(ObjectStoreException ex)
	{
	    handlePSEExceptionInternal(ex);
	}
	finally
	{
	    m_dbLock.releaseExclusiveLock();
	}
    }
    /**
     * Only a DebugThread can report shutdown; any other thread counts as running.
     */
    private boolean isThreadShuttingDown()
    {
	boolean threadShuttingDown = false;
	Thread thisThread = Thread.currentThread();

	if(thisThread instanceof DebugThread)
	    threadShuttingDown = ((DebugThread)thisThread).isShuttingDown();
	
	if (DEBUG) debug("threadShuttingDown= " + threadShuttingDown + " " + thisThread);
	
	return threadShuttingDown;
    }
    // reports the exception unless closed or shutting down, then always throws
    private void handlePSEExceptionInternal(ObjectStoreException ose) throws EDatabaseException
    {
        if(!m_closed && !isThreadShuttingDown())
	{
	    ose.printStackTrace();
	    System.err.println("PSEException: " + ose.toString());
	}
	// Callers get a bare EDatabaseException; the store's detail appears only on standard error.
	throw new EDatabaseException();
    }

    public void handlePSEException(ObjectStoreException ose) throws EDatabaseException
    {
       if(DEBUG1)
       {
            ose.printStackTrace(); 
            boolean activeSession = m_session != null && m_session.isActive(); 
            debug("PSE exception; activeSession= "+activeSession+" "+Thread.currentThread() +" " + ose.toString()); 
       }
		
       // Rolls back only when the caller holds the update lock on a live, open context, so the
       // next operation starts in a clean transaction.
       if(!m_closed && m_dbLock.hasUpdateLock() && m_session != null && m_session.isActive()) {
          // A rollback failure is dropped so that the original exception is the one reported.
          try { rollback(); } catch (EDatabaseException e) { /*nothing*/};
       }
       
       handlePSEExceptionInternal(ose);
    }

    public String toString()
    {
	return "PSEDbContext: id= "+m_ident+" db= "+m_dbName;
    }
}
