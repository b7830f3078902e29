package com.zenvenix.imp;

import com.zenvenix.AbortException;
import com.zenvenix.FatalException;
import com.zenvenix.NoTransactionInProgressException;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Session;
import com.zenvenix.TransactionInProgressException;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

/**
 * Transaction base for one session's ObjectManager, with a subclass per storage implementation. An
 * ObjectManager has at most one current transaction, held in om.tx.
 */
public abstract class Transaction extends com.zenvenix.Transaction {

  // Deprecated types

  private final static int OLD_READONLY = 1;
  private final static int OLD_UPDATE =   2;

  /**
   * These are commit phases: ONEPHASE commits in one step, while PREPAREPHASE and FINALPHASE split
   * a two-phase commit.
   */
  protected final static int ONEPHASE = 0;
  protected final static int PREPAREPHASE = 1;
  protected final static int FINALPHASE = 2;

  public int type;
  boolean aborted = false;
  private boolean abortInProgress = false;
  boolean commitOrCheckpointInProgress = false;
  protected boolean prepared = false;

  protected ObjectManager om;

  int foo;

  /**
   * Begins a transaction.
   *
   * @param  type  the type of transaction to begin.
   *
   * @return  the <code>Transaction</code> object that represents the
   * transaction that was started
   *
   * @exception com.zenvenix.TransactionInProgressException
   * there is a transaction already in progress
   *
   * @exception java.lang.IllegalArgumentException
   * type is not a valid transaction type
   *
   */
  public static com.zenvenix.Transaction begin(int type) {
    Transaction tx;
    ObjectManager om;

    // Old type codes 1 and 2 map to 6 and 7 before validation, so callers using them still pass
    // the check.
    if (type == OLD_READONLY) {
      type = 6;
    } else if (type == OLD_UPDATE) {
      type = 7;
    }

    om = ObjectManager.assureCurrent();

    // Holding the session lock makes the check that no transaction is running and the begin atomic
    // for this session.
    synchronized (om) {
      om.assureActive("begin transaction in");
      if (om.tx != null) {
        throw new TransactionInProgressException(om.tx);
      }
      checkTransactionType(type);

      tx = om.sv.makeTransaction(type);

      // This is the actual beginning of the transaction at the
      // storage implementation level

      tx.beginInternal();
    }
    return tx;
  }

  private static void checkTransactionType(int type) {
    switch (type) {
    case 4:
    case 5:
    case 6:
    case 7:
      break;
    default:
      throw new IllegalArgumentException("Invalid transaction type: " + type);
    }
  }

  /**
   * If a storage-level failure happens after om.begin has set om.tx, the server side is aborted
   * and om.tx is cleared so that a new begin is possible. The exception is then rethrown.
   */
  public void beginInternal() {
    try {
      serverBegin();

      om.begin(this, !om.sv.leaveBarriersDownAcrossTransactions());

      serverAfterBegin();
    }
    catch (ObjectStoreException e) {
      if (om.tx != null) {
        serverAbort();
        om.tx = null;
      }
      throw e;
    }
  }

  /**
   * Gets the current transaction for the current session.
   *
   * @return  the <code>Transaction</code> object that represents the
   * current transaction.
   *
   * @exception com.zenvenix.NoTransactionInProgressException
   * there is no transaction in progress in the current session
   *
   */
  public static com.zenvenix.Transaction current() {
    Transaction result = ObjectManager.assureCurrent().tx;
    if (result == null) {
      throw new NoTransactionInProgressException();
    }
    return result;
  }

  /**
   * Determines whether there is a transaction in progress for the current
   * session.
   *
   * @return  <code>true</code> if there is a transaction in progress;
   * <code>false</code> otherwise.
   *
   */
  public static boolean inTransaction() {
    // Checks the session first so that having no session gives false rather than an exception from
    // assureCurrent.
    return ((Session.getCurrent() != null)
        && (ObjectManager.assureCurrent().tx != null));
  }

  /**
   * Commits the current transaction in the
   * current session.
   *
   * @exception com.zenvenix.NoTransactionInProgressException
   * there is no transaction in progress
   *
   */
  public void commit() {
    commitInternal(om.defaultCommitRetain);
  }

  /**
   * Commits the current transaction in the
   * current session, using the given retain option for the objects
   * cached in the session.
   *
   * @param retain the retain option
   *
   * @exception com.zenvenix.NoTransactionInProgressException
   * there is no transaction in progress
   *
   */
  public void commit(int retain) {
    om.checkRetain(retain, true, true);
    commitInternal(retain);
  }

  void commitInternal(int retain) {
    doCommitOrCheckpoint(retain, false, ONEPHASE);
  }

  /**
   * Under the session lock, this either checkpoints, which commits and then continues the same
   * transaction, or commits by phase. The exceptions FatalException and AbortException, along with
   * the XA internal exception, pass through unchanged. Every other exception becomes an
   * AbortException that carries the original stack trace in its message.
   */
  protected void doCommitOrCheckpoint(int retain, boolean checkpoint, int phase) {

    synchronized (this.om.checkCurrent()) {
      assureThisTransaction();
      foo = 0;
      try {
        // Mark that a commit or checkpoint is in progress.

        commitOrCheckpointInProgress = true;
        if (checkpoint) {
          om.commit(retain);
          serverCheckpoint();
          om.finalizeCommit(retain);
          om.callAfterCompletionHandlers(true);

          // Continue the transaction after the checkpoint.

          om.begin(this, 
                   (retain == 3) ?
                   false :
                   (!om.sv.leaveBarriersDownAcrossTransactions()));
          serverAfterCheckpoint();
        } else {
          doPhasedCommit(retain, phase);
          om.callAfterCompletionHandlers(true);
        }
      } catch (FatalException e) {
        throw e;
      } catch (AbortException e) {
        throw e;
      } catch (Exception e) {
        // The class is matched by name so that this class need not depend on the XA package.
        if (e.getClass().getName().equalsIgnoreCase("com.zenvenix.xa.imp.InternalXAException")) {
          throw (RuntimeException)e;
        } else {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          PrintWriter pw = new PrintWriter(baos);
          e.printStackTrace(pw);
          pw.flush();
          throw new AbortException(
              "An exception occurred during a " +
              (checkpoint?"checkpoint.\n":"commit.\n") +
              "Stack trace at point of original failure:\n" +
              "*****************************************\n" +
              baos +
              "*****************************************\n", e);
        }
      } finally {
        // After a prepare, the transaction stays marked prepared with the commit still in
        // progress, even on failure, until a final or one-phase call resets both flags.
        if (phase == PREPAREPHASE) {
          this.prepared = true;
        } else {
          this.prepared = false;
          commitOrCheckpointInProgress = false;
        }
      }
    }
  }

  /**
   * The prepare phase finalizes only when serverPrepare returns true. The final phase skips
   * om.commit because prepare already did it.
   */
  private void doPhasedCommit(int retain, int phase) {
    // Do commit phases depending upon flags
    boolean forgetOption = false;
    boolean okToProceed = false;
  
    // The forget option is a special case: commit with retain 4 and
    // then forget the objects.
    forgetOption = (retain == 5);
    // Retain 5 means commit with 4 and then forget all cached objects.
    if (forgetOption) {
      retain = 4;
    }
  
    // The final phase skips this; the objects were committed
    // during the prepare phase.
    if (phase != FINALPHASE) {
      om.commit(retain);
    }
    if (phase == PREPAREPHASE) {
      okToProceed = serverPrepare();
    } else {
      serverCommit(phase == ONEPHASE);
    }
  
    // Finalize unless this is a prepare phase that returned false.
    if (phase != PREPAREPHASE || okToProceed) {
      om.finalizeCommit(retain);
  
      // Special actuation (implementation) of the forget option
      if (forgetOption) {
        om.forgetObjectsInDatabase(null, false, true);
      }
    }
  }

  /**
   * Aborts the current transaction in the
   * current session.
   *
   * @exception com.zenvenix.NoTransactionInProgressException
   * there is no transaction in progress
   *
   */
  public void abort() {
    abort(om.defaultAbortRetain);
  }

  /**
   * Aborts the current transaction in the
   * current session, using the given retain option for the objects
   * cached in the session.
   *
   * @param retain the retain option
   *
   * @exception com.zenvenix.NoTransactionInProgressException
   * there is no transaction in progress
   *
   */
  public void abort(int retain) {
    // A reentrant abort, for example one started from an after-completion handler, returns at once
    // instead of aborting twice.
    if (abortInProgress) return;

    om.checkRetain(retain, true, true);
    synchronized (this.om.checkCurrent()) {
      assureThisTransaction();
      try {
        abortInProgress = true;

        // The server side is aborted before the in-memory state is rolled back.
        serverAbort();

        boolean forgetOption = (retain == 5);
        if (forgetOption) {
         retain = 4;
        }
        om.abort(retain);

        // Special actuation (implementation) of the forget option
        if (forgetOption) {
          om.forgetObjectsInDatabase(null, false, true);
        }
      } finally {
        // Handlers run and the transaction is marked aborted even when the abort itself throws.
        om.callAfterCompletionHandlers(false);
        abortInProgress = false;
        aborted = true;
      }
    }
  }

  /**
   * Checkpoints the current transaction in the current session.
   *
   * @exception com.zenvenix.NoTransactionInProgressException
   * there is no transaction in progress
   *
   */
  public void checkpoint() {
    checkpoint(om.defaultCommitRetain);
  }

  /**
   * Checkpoints the current transaction in the current session,
   * using the given retain option for the objects cached in the session.
   *
   * @param retain the retain option
   *
   * @exception com.zenvenix.NoTransactionInProgressException
   * there is no transaction in progress
   *
   */
  public void checkpoint(int retain) {
    // Only retain values 1 to 5 are accepted. Values 4 and 5 become 2, and 3 becomes 2 in product
    // 3 unless com.zenvenix.checkpointREADONLY is true.
    switch (retain) {

    case 1:
    case 2:
      break;

    case 3:
      // Controlled by the com.zenvenix.checkpointREADONLY property
      if (ObjectManager.whichProduct() == 3
          && !Boolean.valueOf(om.getProperty("com.zenvenix.checkpointREADONLY", "false"))) {
        retain = 2;
      }
      break;

    case 4:
    case 5:
      retain = 2;
      break;

    default:
      throw new IllegalArgumentException(
              "Invalid retain argument to Transaction.checkpoint(): " +
              om.retainTypeName(retain));
    }

    doCommitOrCheckpoint(retain, true, ONEPHASE);
  }

  /**
   * Sets the default retain options used by <code>abort</code> and
   * <code>commit</code>
   *
   * @param val the retain option
   *
   * @exception com.zenvenix.NoSessionInProgressException
   * there is no session in progress
   *
   */
  public static void setDefaultRetain(int val) {
    ObjectManager om = ObjectManager.assureCurrent();
    synchronized (om) {
      om.checkRetain(val, true, true);
      om.defaultAbortRetain = val;
      om.defaultCommitRetain = val;
    }
  }

  /**
   * Sets the retain option used by <code>abort</code> when there
   * are no arguments.
   *
   * @param val the retain option
   *
   * @exception com.zenvenix.NoSessionInProgressException
   * there is no session in progress
   *
   */
  public static void setDefaultAbortRetain(int val) {
    ObjectManager om = ObjectManager.assureCurrent();
    synchronized (om) {
      om.checkRetain(val, true, true);
      om.defaultAbortRetain = val;
    }
  }

  /**
   * Sets the retain option used by default by <code>commit</code>
   *
   * @param val the retain option
   *
   * @exception com.zenvenix.NoSessionInProgressException
   * there is no session in progress
   *
   */
  public static void setDefaultCommitRetain(int val) {
    ObjectManager om = ObjectManager.assureCurrent();
    synchronized (om) {
      om.checkRetain(val, true, true);
      om.defaultCommitRetain = val;
    }
  }

  /**
   * Gets the type of this transaction.
   *
   * @return  the type of this transaction.
   *
   * @exception com.zenvenix.NoTransactionInProgressException
   * this is not the current transaction.
   *
   */
  public int getType() {
    synchronized (this.om.checkCurrent()) {
      assureThisTransaction();
      return type;
    }
  }

  protected int getTypeInternal() {
    return type;
  }

  /**
   * Returns whether the server reports lock contention for the
   * current transaction.
   * @exception com.zenvenix.NoTransactionInProgressException
   *              if there is no transaction in progress
   *
   */
  public static boolean hasLockContention() {
    ObjectManager om = ObjectManager.assureCurrent();
    synchronized (om) {
      assureTransaction();
      return om.tx.serverHasLockContention();
    }
  }

  /**
   * Gets the priority for the transaction
   * @see com.zenvenix.Transaction#getPriority()
   *
   */
  public static int getPriority() {
    ObjectManager om = ObjectManager.assureCurrent();
    synchronized (om) {
      return om.sv.serverGetTransactionPriority();
    }
  }

  /**
   * Sets the priority for the transaction
   * @param priority
   * A number between 0 and 65535.
   *
   * @see com.zenvenix.Transaction#setPriority(int)
   *
   */
  public static void setPriority(int priority) {
    // The accepted range is 0 to 65535 inclusive. Anything outside it throws before any session is
    // needed.
    if ((priority >=0) && (priority <= 0xffff)) {
      ObjectManager om = ObjectManager.assureCurrent();
      synchronized (om) {
        om.sv.serverSetTransactionPriority(priority);
      }
    } else {
      throw new IllegalArgumentException(
        "Illegal priority argument to Transaction.setPriority: " + priority);
    }
  }


  /**
   * Gets the session for this transaction
   *
   * @see           com.zenvenix.Session
   */
  public Session getSession() {
    // A session that is no longer active yields null.
    synchronized (om) {
      if (om.isActive()) {
        return om;
      } else {
        return null;
      }
    }
  }

  public abstract long getCurrentTransactionId();

  static void assureNoTransaction() {
    ObjectManager om = ObjectManager.assureCurrent();
    if (om.tx != null) {
      throw new TransactionInProgressException(om.tx);
    }
  }

  static void assureTransaction() {
    ObjectManager om = ObjectManager.assureCurrent();
    if (om.tx == null) {
      throw new NoTransactionInProgressException();
    }
  }

  /**
   * Passes only when this object is the session's current transaction. A finished or foreign
   * transaction is rejected.
   */
  void assureThisTransaction() {
    ObjectManager om = ObjectManager.assureCurrent();
    if (om.tx != this) {
      throw new NoTransactionInProgressException();
    }
  }

  /**
   * Creates a <code>Transaction</code> object.
   *
   * @param  type  the type of the transaction
   *
   * @param  om  the session associated with this transaction
   */
  public Transaction(int type, ObjectManager om) {
    this.type = type;
    this.om = om;
  }

  /**
   * Indicates whether this transaction has been aborted.
   *
   */
  public boolean isAborted() {
    return aborted;
  }

  public boolean isActive() {
    return om.tx == this;
  }

  public boolean isPreparedButNotCommitted() {
    return prepared;
  }

  public abstract void serverBegin();

  public void serverAfterBegin() {}

  public abstract boolean serverPrepare();

  public abstract void serverCommit(boolean onePhase);

  public abstract void serverAbort();

  public abstract void serverCheckpoint();

  public void serverAfterCheckpoint() {}

  public abstract boolean serverHasLockContention();

}
