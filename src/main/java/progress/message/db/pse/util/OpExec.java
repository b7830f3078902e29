package progress.message.db.pse.util;

import com.zenvenix.Database;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Session;

import java.util.Vector;

import progress.message.db.EDatabaseException;
import progress.message.db.pse.PSEDbContext;
import progress.message.util.EAssertFailure;

/**
 * One operation on an embedded database, run by exec inside the context's session and lock: a
 * read under the read lock (uncommitted reads) or the update lock, an update under the update lock
 * and committed at its end, or rolled back when it fails.
 */
public abstract class OpExec
{
    public abstract Object doit(Database db, Vector parms) throws EDatabaseException;

    public Object exec(OpContext opctx, Vector parms) throws EDatabaseException
    {
        PSEDbContext ctx = opctx.m_dbCtx;
        // Only one session may be joined per thread, so a nested exec is refused.
        if (Session.getCurrent() != null)
            throw new EAssertFailure("Session is active in current thread " + Session.getCurrent().getName());
        // Only uncommitted reads take the read lock; committed reads and updates take the update
        // lock.
        boolean readLock = opctx.m_opType == OpContext.OPTYPE_READ
            && opctx.m_readType == OpContext.READ_UNCOMMITTED;
        // The session is left in the outer finally, even if taking the lock fails.
        ctx.getSession().join();
        try {
            if (readLock)
                ctx.getDbLock().acquireReadLock();
            else
                ctx.getDbLock().acquireUpdateLock();
            try {
                Object result = doit(ctx.getDatabase(), parms);
                // The commit happens while the lock is still held.
                if (opctx.m_opType == OpContext.OPTYPE_UPDATE)
                    ctx.commit();
                return result;
            } catch (ObjectStoreException ose) {
                // Store exceptions go to the context with no rollback here; if the handler
                // returns, the result is null.
                ctx.handlePSEException(ose);
                return null;
            } catch (EDatabaseException e) {
                // Only updates are rolled back before the exception is rethrown.
                if (opctx.m_opType == OpContext.OPTYPE_UPDATE)
                    ctx.rollback();
                throw e;
            } finally {
                if (readLock)
                    ctx.getDbLock().releaseReadLock();
                else
                    ctx.getDbLock().releaseUpdateLock();
            }
        } finally {
            Session.leave();
        }
    }
}
