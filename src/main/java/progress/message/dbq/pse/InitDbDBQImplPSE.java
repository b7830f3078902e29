/*
 * Persists four named singleton roots of broker startup state: security mode, sync point, log time
 * and last broker state. Each method takes the update lock and fetches its root by name. A missing
 * root is created and registered; an existing one is updated in place. The method then commits and
 * releases the lock in a finally block. init must run first, because it selects context 1 and
 * builds the update op context these methods lock with.
 */
package progress.message.dbq.pse;

import com.zenvenix.ObjectStoreException;

import progress.message.db.EDatabaseException;
import progress.message.db.pse.PSEBrokerDb;
import progress.message.db.pse.util.OpContext;
import progress.message.dbq.IInitDbDBQ;
import progress.message.dbsc.pse.pc.reg.PSEBrokerMode;
import progress.message.dbsc.pse.pc.reg.PSEBrokerState;
import progress.message.dbsc.pse.pc.reg.PSELogTime;
import progress.message.dbsc.pse.pc.reg.PSESyncPoint;

/******************************************************************
 **
 **  This  class will  isolate the representation and management
 **  broker state information i.e. current security/syncPoint state
 ** operate on any direct  persistence technology such as pse, jdbc, xml.
 **
 **
 ******************************************************************/
public class InitDbDBQImplPSE extends DBQPSEBase implements IInitDbDBQ
{
  private PSEBrokerDb m_pseDb;
  boolean DEBUG1 = ((debugFlags & 0x40) > 0);

  public InitDbDBQImplPSE(PSEBrokerDb db) {
      super("InitDbDBQImplPSE ");
    m_pseDb = db;
  }

  public       void            init()
    throws       EDatabaseException
  {
    // The context is fetched only when unset, so a repeated init keeps the same context and only
    // replaces m_opCtxUpdate.
    if (m_dbCtx == null)
       m_dbCtx = m_pseDb.getCtx(1);
    m_opCtxUpdate =  new OpContext(OpContext.OPTYPE_UPDATE, m_dbCtx);
  }

  // Set the broker security mode, creating the root if it does not exist.
  public void initializeSecurityMode(byte mode) throws EDatabaseException
  {
      if (DEBUG) debug("initializeSecurityMode ");
      acquireLock(m_opCtxUpdate);

      try {
          // The same rootName result is used for getRoot and setRoot, so later calls find the root
          // created here.
          PSEBrokerMode bmode =  (PSEBrokerMode)m_dbCtx.getDatabase().getRoot(m_pseDb.rootName("BrokerMode"));

          if (bmode == null) {
              bmode = new PSEBrokerMode(mode);
              m_dbCtx.getDatabase().setRoot(m_pseDb.rootName("BrokerMode"), bmode);
          }
          else
              bmode.setSecurityMode(mode);

          // Commit comes before the finally release; when the store throws, the commit is skipped
          // and the exception goes to the context's handler.
          m_dbCtx.commit();
      } catch (ObjectStoreException e) {
          m_dbCtx.handlePSEException(e);
      } finally {
          releaseLock(m_opCtxUpdate);
      }

      if (DEBUG) debug("initializeSecurityMode completed");
  }

  // Reset the broker sync point, creating the root if it does not exist.
  public void initializeSyncPoint  () throws EDatabaseException
  {
      if (DEBUG) debug("initializeSyncPoint ");
      acquireLock(m_opCtxUpdate);

      try {
          PSESyncPoint sp =  (PSESyncPoint)m_dbCtx.getDatabase().getRoot(m_pseDb.rootName("SyncPoint"));

          if (sp == null) {
              // A new root and a reset existing root both end with file number -1 and position 0,
              // so either path stores the same values.
              sp = new PSESyncPoint(-1, 0L);
              m_dbCtx.getDatabase().setRoot(m_pseDb.rootName("SyncPoint"), sp);
          }
          else {
              sp.setFileNumber(-1);
              sp.setPos(0L);
          }
          m_dbCtx.commit();
      } catch (ObjectStoreException e) {
          m_dbCtx.handlePSEException(e);
      } finally {
          releaseLock(m_opCtxUpdate);
      }

      if (DEBUG) debug("initializeSyncPoint completed");
  }

  // Set the broker logtime, creating the root if it does not exist.
  public void initializeLogTime (long time)
          throws EDatabaseException {
      if (DEBUG) debug("initializeLogTime ");
	acquireLock(m_opCtxUpdate);

	try {
	    // Same create-or-update pattern; an existing root keeps its identity and only its time
	    // changes.
	    PSELogTime logtm = (PSELogTime)m_dbCtx.getDatabase().getRoot(m_pseDb.rootName("LogTime"));

	    if (logtm == null) {
		logtm = new PSELogTime(time);
		m_dbCtx.getDatabase().setRoot(m_pseDb.rootName("LogTime"), logtm);
	    }
	    else
		logtm.setLogTime(time);

	    // Commit runs while the update lock is still held, before the finally releases it.
	    m_dbCtx.commit();
        } catch (ObjectStoreException e) {
            m_dbCtx.handlePSEException(e);
        } finally {
            releaseLock(m_opCtxUpdate);
        }

	if (DEBUG) debug("initializeLogTime completed");
    }

  public void initializeBrokerState(int state)
    throws EDatabaseException
  {
      if (DEBUG) debug("initializeBrokerState ");
      acquireLock(m_opCtxUpdate);

      try {
          // The root named BrokerState is created with the given state when missing; otherwise its
          // last broker state is overwritten.
          PSEBrokerState bstate =  (PSEBrokerState)m_dbCtx.getDatabase().getRoot(m_pseDb.rootName("BrokerState"));
          if (bstate == null) {
              bstate = new PSEBrokerState(state);
              m_dbCtx.getDatabase().setRoot(m_pseDb.rootName("BrokerState"),bstate);
          }
          else
              bstate.setLastBrokerState(state);

          // Committed under the lock like the other three roots, so each call is one transaction.
          m_dbCtx.commit();
      } catch (ObjectStoreException e) {
          m_dbCtx.handlePSEException(e);
      } finally {
          releaseLock(m_opCtxUpdate);
      }

      if (DEBUG) debug("initializeBrokerState completed");
  }
}
