/*
 * Compiles a fixed set of object-store queries over undelivered-message records once, then answers
 * each restore request by picking one, binding its parameters and returning an iterator over one
 * client's undelivered-message set. initQueries must run first: it keeps the database context and
 * fills every query field that the two getters later only read. Each getter picks a query by which
 * tracking and sequence positions are negative, treating negative as no position, and binds the
 * current time as parm_exp for the expiry test. It then optimizes the query against the set's
 * indexes and iterates with the bindings. Object-store errors go to the context's
 * handlePSEException, and if that call returns, the getter returns null.
 */
package progress.message.dbq.pse;

import com.zenvenix.ObjectStoreException;
import com.zenvenix.util.OSTreeSet;
import com.zenvenix.util.query.FreeVariableBindings;
import com.zenvenix.util.query.FreeVariables;
import com.zenvenix.util.query.Query;

import java.util.Iterator;

import progress.message.db.EDatabaseException;
import progress.message.db.pse.PSEDbContext;
import progress.message.dbsc.pse.pc.pubsub.IPSEClientUndelMsgs;
import progress.message.dbsc.pse.pc.pubsub.IPSEUndelMsg;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;

/**
 * Extends DebugObject, which provides the DEBUG switch, debugFlags and the debug() output used
 * throughout.
 */
public class RestoreQueries extends DebugObject
{
  
  /**
   * Package-visible and set only by initQueries, so the catch blocks in both getters depend on
   * initQueries having run.
   */
  PSEDbContext    m_dbCtx;
  /**
   * Each query is compiled once against IPSEUndelMsg and reused with fresh bindings per call.
   * Calling either getter before initQueries leaves these null and fails at query.optimize, except
   * for the no-position, no-expiry path that returns before any query is touched.
   */
  private Query   m_QgetUndelClientMsgs;
  private Query   m_QgetUndelClientMsgsGTTrkOrGTSeq;
  private Query   m_QgetUndelClientMsgsGTTrk;
  private Query   m_QgetUndelClientMsgsNoExp;
  private Query   m_QgetUndelClientMsgsGTTrkOrGTSeqNoExp;
  private Query   m_QgetUndelClientMsgsGTTrkAndLTEqTrkNoExp;
  private Query   m_QgetUndelClientMsgsGTTrkNoExp;
  private Query   m_QgetUndelClientRemoteMsgsforSMODurable;
  private Query   m_QgetUndelClientRemoteMsgsGTTrkforSMODurable;
  private Query   m_QgetUndelClientRemoteMsgsGTTrkOrGTSeqforSMODurable;
  private Query   m_QgetUndelClientRemoteGTTrkOrGTSeqLocalMsgsforSMODurable;
  private Query   m_QgetUndelClientRemoteGTTrkOrGTSeqLocalGTTrkMsgsforSMODurable;
  private Query   m_QgetUndelClientRemoteLocalGTTrkOrGTSeqMsgsforSMODurable;
  private Query   m_QgetUndelClientRemoteGTTrkLocalGTTrkOrGTSeqMsgsforSMODurable;
  private Query   m_QgetUndelClientRemoteGTTrkOrGTSeqLocalGTTrkOrGTSeqMsgsforSMODurable;
  
  private boolean DEBUG1 = false;
  
  public RestoreQueries() {
    if ( DebugState.GLOBAL_DEBUG_ON )
      debugName("RestoreQueries ");
    
    // Set when bit 0x40 of the inherited debugFlags is on; other bits leave it false.
    DEBUG1 = (debugFlags & 0x40) > 0;
  }
  
  /**
   * Must be called before either getter. Each Query is given a new FreeVariables holding only the
   * names its string uses, each declared as a primitive long.
   */
  void initQueries(PSEDbContext dbctx)
    throws EDatabaseException
  {
    m_dbCtx = dbctx;
    
    try {
      FreeVariables vars = new FreeVariables();
      String queryStr = null;
      // SMO query for durables
      queryStr =
        "getFromRemoteBroker() && !isExpired (parm_exp)";
      // parm_exp is passed to isExpired; every getter binds it to System.currentTimeMillis() at
      // the time of the call.
      vars.put ("parm_exp", Long.TYPE);
      m_QgetUndelClientRemoteMsgsforSMODurable = new Query(IPSEUndelMsg.class,queryStr, vars);
      
      // SMO query for durables
      vars = new FreeVariables();
      queryStr =
        "getFromRemoteBroker() && getMessageId() > parm_Rmid && !isExpired (parm_exp)";
      vars.put ("parm_Rmid", Long.TYPE);
      vars.put ("parm_exp", Long.TYPE);
      m_QgetUndelClientRemoteMsgsGTTrkforSMODurable =
        new Query(IPSEUndelMsg.class,queryStr, vars);
      
      // SMO query for durables
      vars = new FreeVariables();
      // Worked case for this test with parm_Rmid=100 and parm_Rseq=5: id 101 passes; id 90 with
      // sequence 7 passes; id 90 with sequence 3 fails; id 100 fails both branches because both
      // comparisons are strict.
      String mid_seq_expr =
        "getMessageId() > parm_Rmid || (getMessageId() <  parm_Rmid && getSequenceNumber() > parm_Rseq)";
      queryStr =
        "getFromRemoteBroker() && (" + mid_seq_expr + ") &&" +
        " !isExpired (parm_exp)";
      vars.put ("parm_Rmid", Long.TYPE);
      vars.put ("parm_Rseq", Long.TYPE);
      vars.put ("parm_exp", Long.TYPE);
      m_QgetUndelClientRemoteMsgsGTTrkOrGTSeqforSMODurable =
        new Query(IPSEUndelMsg.class,queryStr, vars);
      
      // SMO query for durables
      vars = new FreeVariables();
      mid_seq_expr =
        "getMessageId() > parm_Rmid || (getMessageId() <  parm_Rmid && getSequenceNumber() > parm_Rseq)";
      // Local records pass whatever their id; only remote records are held to the id/sequence
      // position. Both are still subject to the expiry test.
      queryStr =
        "(!getFromRemoteBroker() || " +
        "(getFromRemoteBroker() && (" + mid_seq_expr + ") )) && " +
        " !isExpired (parm_exp)";
      vars.put ("parm_Rmid", Long.TYPE);
      vars.put ("parm_Rseq", Long.TYPE);
      vars.put ("parm_exp", Long.TYPE);
      m_QgetUndelClientRemoteGTTrkOrGTSeqLocalMsgsforSMODurable =
        new Query(IPSEUndelMsg.class,queryStr, vars);
      
      // SMO query for durables
      vars = new FreeVariables();
      String mid_seq_exprL = 
        "getMessageId() > parm_Lmid";
      String mid_seq_exprR =
        "getMessageId() > parm_Rmid || (getMessageId() <  parm_Rmid && getSequenceNumber() > parm_Rseq)";
      // Local records need only an id above parm_Lmid, while remote records use the full
      // id-or-sequence test against parm_Rmid and parm_Rseq.
      queryStr =
        "((!getFromRemoteBroker() && " + mid_seq_exprL + ") || " +
        "(getFromRemoteBroker() && (" + mid_seq_exprR + ") )) && " +
        " !isExpired (parm_exp)";
      vars.put ("parm_Lmid", Long.TYPE);
      vars.put ("parm_Rmid", Long.TYPE);
      vars.put ("parm_Rseq", Long.TYPE);
      vars.put ("parm_exp", Long.TYPE);
      m_QgetUndelClientRemoteGTTrkOrGTSeqLocalGTTrkMsgsforSMODurable =
        new Query(IPSEUndelMsg.class,queryStr, vars);
      
      // SMO query for durables
      vars = new FreeVariables();
      mid_seq_expr =
        "getMessageId() > parm_Lmid || (getMessageId() <  parm_Lmid && getSequenceNumber() > parm_Lseq)";
      // Mirror of the query above: remote records all pass, and only local records must be past
      // the parm_Lmid/parm_Lseq position.
      queryStr =
        "(getFromRemoteBroker() || " +
        "(!getFromRemoteBroker() && (" + mid_seq_expr + ") )) && " +
        " !isExpired (parm_exp)";
      vars.put ("parm_Lmid", Long.TYPE);
      vars.put ("parm_Lseq", Long.TYPE);
      vars.put ("parm_exp", Long.TYPE);
      m_QgetUndelClientRemoteLocalGTTrkOrGTSeqMsgsforSMODurable =
        new Query(IPSEUndelMsg.class,queryStr, vars);
      
      // SMO query for durables
      vars = new FreeVariables();
      mid_seq_exprR =
        "getMessageId() > parm_Rmid";
      mid_seq_exprL =
        "getMessageId() > parm_Lmid || (getMessageId() <  parm_Lmid && getSequenceNumber() > parm_Lseq)";
      // Remote records need only an id above parm_Rmid, while local records use the full
      // id-or-sequence test against parm_Lmid and parm_Lseq.
      queryStr =
        "((getFromRemoteBroker() && " + mid_seq_exprR + ") || " +
        "(!getFromRemoteBroker() && (" + mid_seq_exprL + ") )) && " +
        " !isExpired (parm_exp)";
      vars.put ("parm_Rmid", Long.TYPE);
      vars.put ("parm_Lmid", Long.TYPE);
      vars.put ("parm_Lseq", Long.TYPE);
      vars.put ("parm_exp", Long.TYPE);
      m_QgetUndelClientRemoteGTTrkLocalGTTrkOrGTSeqMsgsforSMODurable =
        new Query(IPSEUndelMsg.class,queryStr, vars);
      
      // SMO query for durables
      vars = new FreeVariables();
      mid_seq_exprR =
        "getMessageId() > parm_Rmid || (getMessageId() <  parm_Rmid && getSequenceNumber() > parm_Rseq)";
      mid_seq_exprL =
        "getMessageId() > parm_Lmid || (getMessageId() <  parm_Lmid && getSequenceNumber() > parm_Lseq)";
      // Both sides use the id-or-sequence test, each with its own pair of bound positions.
      queryStr =
        "((getFromRemoteBroker() && (" + mid_seq_exprR + "))" +
        "|| (!getFromRemoteBroker() && (" + mid_seq_exprL + ") )) && " +
        " !isExpired (parm_exp)";
      vars.put ("parm_Rmid", Long.TYPE);
      vars.put ("parm_Rseq", Long.TYPE);
      vars.put ("parm_Lmid", Long.TYPE);
      vars.put ("parm_Lseq", Long.TYPE);
      vars.put ("parm_exp", Long.TYPE);
      m_QgetUndelClientRemoteGTTrkOrGTSeqLocalGTTrkOrGTSeqMsgsforSMODurable =
        new Query(IPSEUndelMsg.class,queryStr, vars);
      
      
      vars = new FreeVariables();
      // Matches every record that isExpired rejects for the bound time, with no position filter.
      queryStr = " !isExpired (parm_exp)";
      vars.put ("parm_exp", Long.TYPE);
      m_QgetUndelClientMsgs =
        new Query(IPSEUndelMsg.class,queryStr, vars);
      
      vars = new FreeVariables();
      // Same id-or-sequence test as the remote variants, with unprefixed parameters, so it applies
      // to local and remote records alike.
      mid_seq_expr = "getMessageId() > parm_mid || (getMessageId() <  parm_mid && getSequenceNumber() > parm_seq)";
      queryStr = "(" + mid_seq_expr + ")  && " + " !isExpired (parm_exp)";
      vars.put ("parm_mid", Long.TYPE);
      vars.put ("parm_seq", Long.TYPE);
      vars.put ("parm_exp", Long.TYPE);
      m_QgetUndelClientMsgsGTTrkOrGTSeq =
        new Query(IPSEUndelMsg.class,queryStr, vars);
      
      vars = new FreeVariables();
      queryStr = " getMessageId() > parm_mid &&  !isExpired (parm_exp)";
      vars.put ("parm_mid", Long.TYPE);
      vars.put ("parm_exp", Long.TYPE);
      m_QgetUndelClientMsgsGTTrk =
        new Query(IPSEUndelMsg.class,queryStr, vars);
      
      
      vars = new FreeVariables();
      // No expiry term, so expired records above the id are returned too.
      queryStr = " getMessageId() > parm_mid ";
      vars.put ("parm_mid", Long.TYPE);
      m_QgetUndelClientMsgsGTTrkNoExp =
        new Query(IPSEUndelMsg.class,queryStr, vars);
      
      
      vars = new FreeVariables();
      mid_seq_expr = "getMessageId() > parm_mid || (getMessageId() <  parm_mid && getSequenceNumber() > parm_seq)";
      queryStr = "" + mid_seq_expr;
      vars.put ("parm_mid", Long.TYPE);
      vars.put ("parm_seq", Long.TYPE);
      m_QgetUndelClientMsgsGTTrkOrGTSeqNoExp =
        new Query(IPSEUndelMsg.class,queryStr, vars);
      
      
     vars = new FreeVariables();
      // Half-open id range: with parm_mid1=10 and parm_mid2=20, ids 11 through 20 match and 10
      // does not.
      queryStr = "getMessageId() > parm_mid1 &&  getMessageId() <=  parm_mid2";
      vars.put ("parm_mid1", Long.TYPE);
      vars.put ("parm_mid2", Long.TYPE);
      m_QgetUndelClientMsgsGTTrkAndLTEqTrkNoExp =
        new Query(IPSEUndelMsg.class,queryStr, vars);
      
    } catch (ObjectStoreException ex) {
      // If handlePSEException returns instead of throwing, the queries that were not yet compiled
      // stay null.
      m_dbCtx.handlePSEException(ex);
    }
    
  }
  
  /**
   * A negative tracking means no prior position, and a negative seq means no sequence to compare.
   * includeExpiration decides whether parm_exp is bound and the expiry test is applied.
   */
  Iterator getRestoreIterator(IPSEClientUndelMsgs cmsgs,
                              long tracking,
                              long seq,
                              boolean includeExpiration)
    throws EDatabaseException
  {
    
    Iterator it = null;
    try {
      FreeVariableBindings bindings = new FreeVariableBindings();
      OSTreeSet ts = cmsgs.getAllUndel();
      Query query = null;
      
      // With no prior position, the sequence value is ignored whatever it is.
      if ( tracking < 0) {
        if ( ! includeExpiration ) {
          if ( DEBUG )
            debug("Using query m_QgetUndelClientMsgsNoExp");
          // Iterates the full undelivered set directly, skipping query optimization, because there
          // is nothing to filter.
          return cmsgs.getAllUndel().iterator();
        } else {
          if ( DEBUG )
            debug("Using query m_QgetUndelClientMsgs");
          query = m_QgetUndelClientMsgs;
          bindings.put ("parm_exp", new Long(System.currentTimeMillis()));
        }
      } else if ( includeExpiration ) {
        // Example: tracking=100, seq=5 chooses the id-or-sequence query; tracking=100, seq=-1
        // chooses the plain id>100 query.
        if ( seq >= 0 ) {
          if ( DEBUG )
            debug("Using query m_QgetUndelClientMsgsGTTrkOrGTSeq");
          query = m_QgetUndelClientMsgsGTTrkOrGTSeq;
          bindings.put ("parm_mid", new Long(tracking));
          bindings.put ("parm_seq", new Long(seq));
          bindings.put ("parm_exp", new Long(System.currentTimeMillis()));
        } else {
          if ( DEBUG )
            debug("Using query m_QgetUndelClientMsgsGTTrk");
          query = m_QgetUndelClientMsgsGTTrk;
          bindings.put ("parm_mid", new Long(tracking));
          bindings.put ("parm_exp", new Long(System.currentTimeMillis()));
        }
      } else {
        // Without expiration, the chosen queries have no isExpired term, so expired records past
        // the position are still returned.
        if ( seq >= 0 ) {
          if ( DEBUG )
            debug("Using query m_QgetUndelClientMsgsGTTrkOrGTSeqNoExp");
          query = m_QgetUndelClientMsgsGTTrkOrGTSeqNoExp;
          bindings.put ("parm_mid", new Long(tracking));
          bindings.put ("parm_seq", new Long(seq));
        } else {
          if ( DEBUG )
            debug("Using query m_QgetUndelClientMsgsGTTrkNoExp");
          query = m_QgetUndelClientMsgsGTTrkNoExp;
          bindings.put ("parm_mid", new Long(tracking));
        }
      }
      
      ts.getIndexes();
      // Optimization runs on every call, using the indexes of the set being searched, before the
      // iterator is created.
      query.optimize (ts.getIndexes());
      it = query.iterator(ts, bindings);
    } catch (ObjectStoreException ex) {
      m_dbCtx.handlePSEException(ex);
    }
    
    // Null only when an ObjectStoreException was caught and handlePSEException returned.
    return it;
  }
  
  /**
   * Remote and local records carry separate tracking and sequence positions, and a negative value
   * means no position. When remoteMsgsOnly is true, the local positions are ignored and only
   * records that pass getFromRemoteBroker() are considered.
   */
  Iterator getRestoreIteratorForSMODurable(IPSEClientUndelMsgs cmsgs,
                                           boolean remoteMsgsOnly,
                                           long localMsgTracking,
                                           long localMsgSeq,
                                           long remoteMsgTracking,
                                           long remoteMsgSeq)
    throws EDatabaseException
  {
    
    Iterator it = null;
    try {
      FreeVariableBindings bindings = new FreeVariableBindings();
      OSTreeSet ts = cmsgs.getAllUndel();
      Query query = null;
      // Read only for the debug output.
      long client_id = cmsgs.getClientId();
      
      // Same three-way choice as getRestoreIterator, applied to the remote position: none,
      // tracking only, or tracking plus sequence.
      if ( remoteMsgsOnly ) {
        if ( remoteMsgTracking < 0) {
          if ( DEBUG )
            debug("buildRestoreQueryForSMODurable SMO Query 1 client_id: " +
                  client_id + 
                  " using remote only query with no previous position");
          query = m_QgetUndelClientRemoteMsgsforSMODurable;
          bindings.put ("parm_exp", new Long(System.currentTimeMillis()));
        } else if ( remoteMsgSeq < 0) {
          if ( DEBUG )
            debug("buildRestoreQueryForSMODurable Query 2 client_id: " +
                  client_id +
                  " using remote only query with previous position" +
                  " remoteMsgTracking: " +remoteMsgTracking+ " remoteMsgSeq: " + remoteMsgSeq );
          query = m_QgetUndelClientRemoteMsgsGTTrkforSMODurable;
          bindings.put ("parm_Rmid", new Long(remoteMsgTracking));
          bindings.put ("parm_exp", new Long(System.currentTimeMillis()));
        } else {
          if ( DEBUG )
            debug("buildRestoreQueryForSMODurable Query 3 client_id: " +
                  client_id +
                  " using remote only query with previous position" +
                  " remoteMsgTracking: " +remoteMsgTracking+ " remoteMsgSeq: " + remoteMsgSeq );
          query = m_QgetUndelClientRemoteMsgsGTTrkOrGTSeqforSMODurable;
          bindings.put ("parm_Rmid", new Long(remoteMsgTracking));
          bindings.put ("parm_Rseq", new Long(remoteMsgSeq));
          bindings.put ("parm_exp", new Long(System.currentTimeMillis()));
        }
      } else {
        // With neither position known, every unexpired record, local or remote, is returned.
        if ( localMsgTracking < 0 && remoteMsgTracking < 0 ) {
          if ( DEBUG )
            debug("buildRestoreQueryForSMODurable Using NON-SMO Query 1  client_id: " +
                  client_id +
                  " using remote and local query" +
                  " with no previous remote or local position ");
          if ( DEBUG )
            debug("Using query m_QgetUndelClientMsgs");
          query = m_QgetUndelClientMsgs;
          bindings.put ("parm_exp", new Long(System.currentTimeMillis()));
        } else if ( localMsgTracking < 0 ) {
          // When only a remote position exists, its sequence must be non-negative, otherwise an
          // EAssertFailure is thrown before any query runs.
          if ( remoteMsgSeq < 0 )
            throw new EAssertFailure("remoteMsgTracking != null and remoteMsgSeq == null cannot occur if " +
                                     "localMsgTracking == null");
          else {
            if ( DEBUG )
              debug("buildRestoreQueryForSMODurable SMO Query 4 client_id: " +
                    client_id +
                    " using remote and local query" +
                    " with no previous local position." +
                    " remoteMsgTracking: " +remoteMsgTracking+ " remoteMsgSeq: " + remoteMsgSeq  );
            query = m_QgetUndelClientRemoteGTTrkOrGTSeqLocalMsgsforSMODurable;
            bindings.put ("parm_Rmid", new Long(remoteMsgTracking));
            bindings.put ("parm_Rseq", new Long(remoteMsgSeq));
            bindings.put ("parm_exp", new Long(System.currentTimeMillis()));
          }
        } else if ( remoteMsgTracking < 0 ) {
          // When only a local position exists, its sequence must be non-negative, otherwise an
          // EAssertFailure is thrown.
          if ( localMsgSeq < 0 )
            throw new EAssertFailure("localMsgTracking != null and localMsgSeq == null cannot occur if " +
                                     "remoteMsgTracking == null");
          else {
            if ( DEBUG )
              debug("buildRestoreQueryForSMODurable SMO Query 5 client_id: " +
                    client_id +
                    " using remote and local query" +
                    " with no previous remote position." +
                    " localMsgTracking: " +localMsgTracking + " localMsgSeq: " + localMsgSeq );
            query = m_QgetUndelClientRemoteLocalGTTrkOrGTSeqMsgsforSMODurable;
            bindings.put ("parm_Lmid", new Long(localMsgTracking));
            bindings.put ("parm_Lseq", new Long(localMsgSeq));
            bindings.put ("parm_exp", new Long(System.currentTimeMillis()));
          }
        } else if ( localMsgSeq < 0 && remoteMsgSeq < 0) {
          if ( DEBUG )
            debug("buildRestoreQueryForSMODurable using NON-SMO Query 3 client_id: " + client_id + 
                  " using remote and local query" +
                  " with localMsgTracking: " + localMsgTracking + 
                  " localMsgSeq: " + localMsgSeq +
                  " remoteMsgTracking: " + remoteMsgTracking + 
                  " remoteMsgSeq: " + remoteMsgSeq 
                  );
          // Only localMsgTracking is bound, so local and remote records alike are filtered by id
          // above the local position, and remoteMsgTracking takes no part in this case.
          query = m_QgetUndelClientMsgsGTTrk;
          bindings.put ("parm_mid", new Long(localMsgTracking));
          bindings.put ("parm_exp", new Long(System.currentTimeMillis()));
        } else if ( localMsgSeq < 0 ) {
          if ( DEBUG )
            debug("buildRestoreQueryForSMODurable using SMO Query 4a client_id: " + client_id + 
                  " using remote and local query" +
                  " with localMsgTracking: " + localMsgTracking + 
                  " localMsgSeq: " + localMsgSeq +
                  " remoteMsgTracking: " + remoteMsgTracking + 
                  " remoteMsgSeq: " + remoteMsgSeq
                  );
          // Local sequence absent: local records use id > parm_Lmid only, while remote records use
          // the full test with parm_Rmid and parm_Rseq.
          query = m_QgetUndelClientRemoteGTTrkOrGTSeqLocalGTTrkMsgsforSMODurable;
          bindings.put ("parm_Lmid", new Long(localMsgTracking));
          bindings.put ("parm_Rmid", new Long(remoteMsgTracking));
          bindings.put ("parm_Rseq", new Long(remoteMsgSeq));
          bindings.put ("parm_exp", new Long(System.currentTimeMillis()));
        } else if ( remoteMsgSeq < 0 ) {
          if ( DEBUG )
            debug("buildRestoreQueryForSMODurable SMO Query 5a client_id: " + client_id + 
                  " using remote and local query" +
                  " with localMsgTracking: " + localMsgTracking + 
                  " localMsgSeq: " + localMsgSeq +
                  " remoteMsgTracking: " + remoteMsgTracking + 
                  " remoteMsgSeq: " + remoteMsgSeq
                  );
          // Remote sequence absent: remote records use id > parm_Rmid only, while local records
          // use the full test with parm_Lmid and parm_Lseq.
          query = m_QgetUndelClientRemoteGTTrkLocalGTTrkOrGTSeqMsgsforSMODurable;
          bindings.put ("parm_Rmid", new Long(remoteMsgTracking));
          bindings.put ("parm_Lmid", new Long(localMsgTracking));
          bindings.put ("parm_Lseq", new Long(localMsgSeq));
          bindings.put ("parm_exp", new Long(System.currentTimeMillis()));
        } else {
          if ( DEBUG )
            debug("buildRestoreQueryForSMODurable SMO Query 6 client_id: " + client_id + 
                  " using remote and local query" +
                  " with localMsgTracking: " + localMsgTracking + 
                  " localMsgSeq: " + localMsgSeq +
                  " remoteMsgTracking: " + remoteMsgTracking + 
                  " remoteMsgSeq: " + remoteMsgSeq
                  );
          // All four positions are known, so both sides use the id-or-sequence test with their own
          // values.
          query = m_QgetUndelClientRemoteGTTrkOrGTSeqLocalGTTrkOrGTSeqMsgsforSMODurable;
          bindings.put ("parm_Lmid", new Long(localMsgTracking));
          bindings.put ("parm_Lseq", new Long(localMsgSeq));
          bindings.put ("parm_Rmid", new Long(remoteMsgTracking));
          bindings.put ("parm_Rseq", new Long(remoteMsgSeq));
          bindings.put ("parm_exp", new Long(System.currentTimeMillis()));
        }
      }
      ts.getIndexes();
      query.optimize (ts.getIndexes());
      // Every path that reaches here has assigned a query or thrown, so query is non-null when
      // initQueries has completed.
      it = query.iterator(ts, bindings);
    } catch (ObjectStoreException ex) {
      m_dbCtx.handlePSEException(ex);
    }
	   
    // Null only if an ObjectStoreException was caught and handlePSEException returned normally.
    return it;
  }
  
  
}
