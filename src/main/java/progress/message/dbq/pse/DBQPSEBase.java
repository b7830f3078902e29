/*
 * Brackets database work on a shared context with a per-thread session join and a read or update
 * lock, for subclasses that store data through it. Subclasses set m_dbCtx and the OpContext fields
 * in their own init. acquireLock joins the context's session to the current thread and takes the
 * lock the OpContext selects. releaseLock drops the matching lock and leaves the session. commit
 * and rollback need a session on the current thread, so they belong between acquireLock and
 * releaseLock.
 */
package progress.message.dbq.pse;

import com.zenvenix.ObjectStoreException;
import com.zenvenix.Session;

import progress.message.db.EDatabaseException;
import progress.message.db.pse.PSEDbContext;
import progress.message.db.pse.util.OpContext;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;

public class DBQPSEBase extends DebugObject
{   
    /**
     * Left null by this class and set by a subclass's init; every method here dereferences it, so
     * none may run before init.
     */
    protected PSEDbContext m_dbCtx;
        
    /**
     * Op context behind the public acquireLock and releaseLock; it selects the update lock.
     */
    protected OpContext m_opCtxUpdate;
    
    protected OpContext m_opCtxRead;
    protected OpContext m_opCtxDirtyRead;
            
    public DBQPSEBase(String name) {
        if (DebugState.GLOBAL_DEBUG_ON)
          debugName(name);
    }

    /**
     * commit a transaction  and make all the updates persistent.
     */
    public void commit() throws EDatabaseException {
        // A null current session means this thread never joined through acquireLock, so committing
        // is refused rather than passed to the context.
        Session sess = Session.getCurrent();
        if (sess == null)
            throw new EDatabaseException("No active pse session; acquireLock must be called before commit");
        m_dbCtx.commit();
    }
    
    /**
     * rollback all updates and end a transaction.
     */
    public void rollback() throws EDatabaseException {
        Session sess = Session.getCurrent();
        if (sess == null)
            throw new EDatabaseException("No active pse session; acquireLock must be called before rollback");
        m_dbCtx.rollback();
    }
    
    /**
     * Methods that join a caller's transaction call this instead of locking, so the caller must
     * already hold the update lock from acquireLock.
     */
    public void checkUpdateLock() {
        if (!m_dbCtx.getDbLock().hasUpdateLock())
            throw new EAssertFailure("Caller does not have updateLock on " + m_dbCtx); 
    }
                    
    /**
     * Acquires database update lock using the default pse opContext. Caller should release lock using releaseLock method.
     * @throws EDatabaseException
     */
    public void acquireLock() throws EDatabaseException {
          acquireLock(m_opCtxUpdate);
     }
    
   /**
    * Releases database update lock acquired via acquireLock method 
    */
    public void releaseLock() {
         releaseLock(m_opCtxUpdate);
      }
    
    
    /**
     * The same test as in acquireLock picks which lock to drop, so the opctx passed here must be
     * the one used to acquire; otherwise the other lock would be released.
     */
    protected void releaseLock(OpContext opctx)
    {
    	Session sess = null;
    	
    	sess = Session.getCurrent();
    	
    	// op type 1 with read type 1 holds the read lock, everything else the update lock
    	if (opctx.m_opType == 1 &&
    			opctx.m_readType == 1)
    		m_dbCtx.getDbLock().releaseReadLock();
    	else
    		m_dbCtx.getDbLock().releaseUpdateLock();
    	
    	if (sess != null)
        {
            Session.leave();
        }
    }
    
    /**
     * Delegates with interruptible set to false; an InterruptedException from the delegate is
     * caught here and not rethrown.
     */
    protected void acquireLock(OpContext opctx) throws EDatabaseException {
        try {
            acquireLock(opctx, false);
        } catch (InterruptedException ex) {}
    }
    
    protected void acquireLock(OpContext opctx, boolean interruptible) 
    throws EDatabaseException, InterruptedException {
        // A thread may have one joined session at a time, so an already active session is an
        // assertion failure; acquireLock calls therefore cannot nest on one thread.
        Session sess = Session.getCurrent();
        if (sess != null)
            throw new EAssertFailure("Session is active in current thread " + sess.getName());
        sess = m_dbCtx.getSession();

        try {
            sess.join();
	    
            if (opctx.m_opType == 1 &&
                opctx.m_readType == 1)
                m_dbCtx.getDbLock().acquireReadLock(interruptible);
            else
                m_dbCtx.getDbLock().acquireUpdateLock(interruptible);
        } catch(InterruptedException ie) {
            if (checkDebugFlags(64)) {
                debug("acquireLock: interrupted;  opctx= " + opctx + 
                 " " + Thread.currentThread());
            }
            
            // The session is left before rethrowing so the thread is not left attached; the
            // current session is looked up again because the failure may come before or after
            // join.
            if (( sess = Session.getCurrent()) != null)
                Session.leave();
            
            throw ie;
        } catch (com.zenvenix.ObjectStoreException ex){
            if (( sess = Session.getCurrent()) != null)
                Session.leave();

            // The store exception reaches the context's handler only after the session has been
            // left.
            m_dbCtx.handlePSEException(ex);
        }
    }
}
