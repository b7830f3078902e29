package progress.message.jimpl.xa;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.JMSException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

import progress.message.client.ENetworkFailure;
import progress.message.client.ETransactionFailure;
import progress.message.client.EUnusableConnection;
import progress.message.client.EXADuplicateXidException;
import progress.message.client.EXAThereIsNoXidException;
import progress.message.jimpl.UnacknowledgedMessagesQueue;
import progress.message.util.DebugState;
import progress.message.xa.TxnInfo;
import progress.message.xa.XidImpl;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Session;

public class XAResource extends DebugObject
    implements javax.transaction.xa.XAResource
{
  /*============================================================================
   * private varaibles
   *============================================================================*/
  private volatile Boolean ALREADY_CLOSED = new Boolean(false);
  /**
   * Association states of this resource: T0 is idle, T1 is bound to a branch, T2 is bound but
   * suspended. start and end move between them.
   */
  private static final int T0_NOT_ASSOCIATED = 0;
  private static final int T1_ASSOCIATED = 1;
  private static final int T2_ASSOC_SUSPENDED = 2;

  private transient Hashtable m_transBranches = new Hashtable();
  
  private transient XASession m_xaSession = null;
  private transient progress.message.zclient.Session m_comSession = null;
  private int m_XAResourceTransactionState = T0_NOT_ASSOCIATED;
  private boolean m_recoveryScanStarted = false;
  
  /**
   * The Constructor
   */
  XAResource(XASession xaSession)
      throws javax.transaction.xa.XAException
  {
    super(DebugState.GLOBAL_DEBUG_ON ? "XAResource" : null);

    m_xaSession = xaSession;
    m_comSession = createZsession();
  }

  /**
   * The public methods in XAResource interface defined by JTS
   */
  public void start(Xid theXid, int flags)
	  throws XAException
  {
    if (DEBUG)
    {
      debug("start()");
      debugXid(theXid, "start()");
      debugFlag(flags);
    }

    // The lock is on the current Boolean instance. close() replaces that instance, so a thread
    // already waiting on the old one will read the old value.
    synchronized (ALREADY_CLOSED)
    {
      if (ALREADY_CLOSED.booleanValue())
      {
        throw new XAException(XAException.XAER_RMFAIL);
      }
    }

    XidImpl xid = new XidImpl(theXid);
    TxnBranch txnBranch = null;
    switch (flags)
    {
      case TMNOFLAGS:
      {
        // TMNOFLAGS and TMJOIN both need T0; TMRESUME needs T2. Any other state throws an
        // XAException with a message and no error code.
        if (m_XAResourceTransactionState != T0_NOT_ASSOCIATED)
        {
          throw new XAException("TMNOFLAGS: XAResource.start is invoked " +
            "on a connection that is currently associated with a different transaction. " +
            "XAResource Transaction State is T"+ m_XAResourceTransactionState);
        }
        if (hasXid(xid))
        {
          throw new XAException(XAException.XAER_DUPID);
        }

        // Every new branch gets its own session, separate from the one made in the constructor, so
        // the work done in each branch stays separate.
        Session zSession = createZsession();
        txnBranch = new TxnBranch(xid, TMNOFLAGS, zSession, this);
        try
        {
          txnBranch.start();
          registerTxnBranch(xid, txnBranch);
        }
        catch (EXADuplicateXidException dxe)
        {
          // If the broker reports the Xid as a duplicate, the branch is closed before it is
          // registered, so the registry keeps no trace of it.
          txnBranch.close();
          if (DEBUG)
          {
            dxe.printStackTrace();
          }
          throw new XAException(XAException.XAER_DUPID);
        }
        m_XAResourceTransactionState = T1_ASSOCIATED;
        break;
      }
      case TMJOIN:
      {
        if (m_XAResourceTransactionState != T0_NOT_ASSOCIATED)
        {
          throw new XAException("TMJOIN: XAResource.start is invoked on " +
              "a connection that is currently associated with a different transaction. " +
              "XAResource Transaction State is T"+ m_XAResourceTransactionState);
        }
        if (!hasXid(xid))
        {
          throw new XAException(XAException.XAER_NOTA);
        }

        txnBranch = getTxnBranch(xid);
        if (txnBranch == null)
        {
          throw new XAException(XAException.XAER_PROTO);
        }
        try
        {
          txnBranch.join();
        }
        catch (EXAThereIsNoXidException XATnXid)
        {
          // A branch the broker no longer knows is closed but stays in the registry.
          txnBranch.close();
          if (DEBUG)
          {
            XATnXid.printStackTrace();
          }
          throw new XAException(XAException.XAER_NOTA);
        }
        m_XAResourceTransactionState = T1_ASSOCIATED;
        break;
      }

      case TMRESUME:
      {
        if (m_XAResourceTransactionState != T2_ASSOC_SUSPENDED)
        {
          // This message says TMJOIN but it is thrown on the TMRESUME path.
          throw new XAException("TMJOIN: XAResource.start is not invoked " +
              "on a Suspended Association. " +
              "XAResource Transaction State is T"+ m_XAResourceTransactionState);
        }
        if (!hasXid(xid))
        {
          throw new XAException(XAException.XAER_NOTA);
        }

        txnBranch = getTxnBranch(xid);
        if (txnBranch == null)
        {
          throw new XAException(XAException.XAER_PROTO);
        }
        try
        {
          txnBranch.resume();
        }
        catch (EXAThereIsNoXidException XATnXid)
        {
          txnBranch.close();
          if (DEBUG)
          {
            XATnXid.printStackTrace();
          }
          throw new XAException(XAException.XAER_NOTA);
        }
        m_XAResourceTransactionState = T1_ASSOCIATED;
        break;
      }

      
      default:
      {
        throw new XAException(XAException.XAER_INVAL);
      }
    }
  }

  /**
   * Ends the work performed on behalf of a transaction branch. 
   * The resource manager disassociates the XA resource from the transaction branch 
   * specified and let the transaction be completed.
   * <p>
   * If TMSUSPEND is specified in the flags, the transaction branch 
   * is temporarily suspended in an incomplete state. 
   * The transaction context is in a suspended state and must be resumed 
   * via the start() method with TMRESUME specified.
   * <p>
   * If TMFAIL is specified, the portion of work has failed. 
   * The resource manager may mark the transaction as rollback-only
   * <p>
   * If TMSUCCESS is specified, the portion of work has completed successfully.
   *
   * @param theXid A global transaction identifier that is the same as what 
   * was used previously in the start() method.
   *
   * @param flags One of the following values specifying the manner in which the 
   * portion of work is completed. 
   * <ul>  
   * <li>{@link #TMSUCCESS}
   * <li>{@link #TMFAIL}
   * <li>{@link #TMSUSPEND}
   * </ul>
   * The flags is set to TMSUSPEND and to TMFAIL are mutually exclusive. It can 
   * also be set to TMSUCCESS.
   *
   * @exception XAException 
   *    <ul>  
   *    <li>XAER_RMFAIL    The resource manager is unavailable.
   *    <li>XAER_PROTO     The method was called in an inappropriate context
   *    <li>XAER_INVAL     Invalid arguments were specified.
   *    <li>XAER_NOTA      The XID specified is not known by the resource manager.
   *    </ul>
   * @see #start(Xid,int)
   */
  public void end(Xid theXid, int flags)
      throws XAException
  {
    if (DEBUG)
    {
      debug("end()");
      debugXid(theXid, "end()");
      debugFlag(flags);
    }

    synchronized (ALREADY_CLOSED)
    {
      if (ALREADY_CLOSED.booleanValue())
      {
        throw new XAException(XAException.XAER_RMFAIL);
      }
    }

    XidImpl xid = new XidImpl(theXid);

    if (!hasXid(xid))
    {
      throw new XAException(XAException.XAER_NOTA);
    }

    TxnBranch txnBranch = getTxnBranch(xid);
    if (txnBranch == null)
    {
      throw new XAException(XAException.XAER_PROTO);
    }
    try
    {
      switch (flags)
      {
        case TMSUSPEND:
        {
          // A suspend is allowed only from T1. TMSUCCESS and TMFAIL are allowed from either T1 or
          // T2 and always return to T0.
          if (m_XAResourceTransactionState != T1_ASSOCIATED)
          {
            throw new XAException("TMSUSPEND: XAResource.end is invoked " +
             "when transaction is not Associated or Association Suspended. " +
             "XAResource Transaction State is T"+ m_XAResourceTransactionState);
          }
          txnBranch.suspend();
          m_XAResourceTransactionState = T2_ASSOC_SUSPENDED;
          break;
        }

        case TMSUCCESS:
        {
          if (m_XAResourceTransactionState == T0_NOT_ASSOCIATED)
          {
            throw new XAException("TMSUCCESS: XAResource.end is invoked " +
             "when transaction is not Associated. " +
             "XAResource Transaction State is T0." );
          }
          txnBranch.end();
          m_XAResourceTransactionState = T0_NOT_ASSOCIATED;
          break;
        }

        case TMFAIL:
        {
          if (m_XAResourceTransactionState == T0_NOT_ASSOCIATED)
          {
            throw new XAException("TMFAIL: XAResource.end is invoked " +
             "when transaction is not Associated. " +
             "XAResource Transaction State is T0." );
          }
          txnBranch.fail();
          m_XAResourceTransactionState = T0_NOT_ASSOCIATED;
          break;
        }

        default:
        {
          throw new XAException(XAException.XAER_INVAL);
        }
      }
    }
    catch (EXAThereIsNoXidException XATnXid)
    {
      if (DEBUG)
      {
        XATnXid.printStackTrace();
      }
      throw new XAException(XAException.XAER_NOTA);
    }
  }

  /** 
   * Commits the global transaction specified by xid.
   *
   * @param theXid A global transaction identifier to be committed.
   *
   * @param onePhase The two-phase protocol.
   *
   * @exception XAException 
   *    <ul>
   *    <li>XA_RBROLLBACK   The commit operation failed and has rolled back the transaction.
   *    <li>XAER_RMFAIL     The resource manager is unavailable.
   *    <li>XAER_PROTO      Invoked in an improper context.
   *    <li>XAER_NOTA       The XID is not known.
   *    </ul>
   */
  public void commit(Xid theXid, boolean onePhase)
      throws XAException
  {
    if (DEBUG)
    {
      debug("commit() onePhase=" + onePhase);
      debugXid(theXid, "commit()");
    }

    synchronized (ALREADY_CLOSED)
    {
      if (ALREADY_CLOSED.booleanValue())
      {
        throw new XAException(XAException.XAER_RMFAIL);
      }
    }

    XidImpl xid = new XidImpl(theXid);

    if (!hasXid(xid))
    {
      throw new XAException(XAException.XAER_NOTA);
    }

    try
    {
      TxnBranch txnBranch = getTxnBranch(xid);
      if (txnBranch == null)
      {
        throw new XAException(XAException.XAER_PROTO);
      }
      txnBranch.commit(onePhase);
    }
    catch (EXAThereIsNoXidException XATnXid)
    {
      // When the broker reports no such Xid, the commit is taken as done, and the code falls
      // through to clean up.
      if (DEBUG)
      {
        XATnXid.printStackTrace();
      }
    }

    catch (XAException XAe)
    {
      switch (XAe.errorCode)
      {
        // XA_RDONLY breaks out of the switch and reaches the cleanup below, the same as a
        // successful commit.
        case XAException.XA_RDONLY:
        {
          // A read-only branch has nothing to commit; just do the cleanup.
          break;
        }
        case XAException.XA_RBROLLBACK:
        {
          // On a one phase commit the branch is cleaned up before rethrowing
          
          if (onePhase)
          {
            cleanupResources(xid);
            if (DEBUG)
            {
              XAe.printStackTrace();
            }
            throw XAe;
          }
          else
          {
            if (DEBUG)
            {
              XAe.printStackTrace();
            }
            throw XAe;
          }
        }
        default:
        {
          if (DEBUG)
          {
            XAe.printStackTrace();
          }
          throw XAe;
        }
      }
    }
    // Cleanup drops the branch and resets the state to T0 whatever state the resource was in.
    cleanupResources(xid);
  }

  /** 
   * Ask the resource manager to prepare for a transaction commit.
   * 
   * @param theXid A global transaction identifier.
   *
   * @return A value indicating the resource manager's vote on the outcome of the  
   *               transaction.
   * @exception XAException 
   *    <ul> 
   *    <li>XAER_RMFAIL    The resource manager is unavailable.
   *    <li>XAER_PROTO     The method was invoked in an improper context.
   *    <li>XAER_NOTA      The XID is not known.
   *    </ul>
   */
  public int prepare(Xid theXid)
      throws XAException
  {
    if (DEBUG)
    {
      debug("prepare()");
      debugXid(theXid, "prepare()");
    }

    synchronized (ALREADY_CLOSED)
    {
      if (ALREADY_CLOSED.booleanValue())
      {
        throw new XAException(XAException.XAER_RMFAIL);
      }
    }

    XidImpl xid = new XidImpl(theXid);

    if (!hasXid(xid))
    {
      throw new XAException(XAException.XAER_NOTA);
    }

    try
    {
      TxnBranch txnBranch = getTxnBranch(xid);
      if (txnBranch == null)
      {
        throw new XAException(XAException.XAER_PROTO);
      }
      txnBranch.prepare();
    }
    catch (EXAThereIsNoXidException XATnXid)
    {
      if (DEBUG)
      {
        XATnXid.printStackTrace();
      }
      throw new XAException(XAException.XAER_NOTA);
    }

    catch (XAException XAe)
    {
      if (DEBUG)
      {
        XAe.printStackTrace();
      }
      // A branch rolled back while being prepared is removed here and the rollback is reported
      // to the manager, so the whole transaction is rolled back.
      if (XAe.errorCode == XAException.XA_RBROLLBACK)
      {
        // The branch was rolled back: clean it up and report the rollback
        
        cleanupResources(xid);
        throw XAe;
      }
      else
      {
        throw XAe;
      }
    }
    // Only a successful prepare reaches this point and returns XA_OK.
    return javax.transaction.xa.XAResource.XA_OK;
  }

  /** 
   * Rollbacks the portion of work associated with the transaction branch
   *
   * @param theXid The global transaction identifier.
   *
   * @exception XAException  An error occurred in rolling back the transaction branch. 
   *    <ul> 
   *    <li>XAER_RMFAIL       The resource manager is unavailable.
   *    <li>XAER_PROTO        The method was invoked in an improper context.
   *    <li>XAER_NOTA         The XID is not known.
   *    </ul>
   */
  public void rollback(Xid theXid)
      throws XAException
  {
    if (DEBUG)
    {
      debug("rollback()");
      debugXid(theXid, "rollback()");
    }

    synchronized (ALREADY_CLOSED)
    {
      if (ALREADY_CLOSED.booleanValue())
      {
        throw new XAException(XAException.XAER_RMFAIL);
      }
    }

    XidImpl xid = new XidImpl(theXid);

    if (!hasXid(xid))
    {
      throw new XAException(XAException.XAER_NOTA);
    }

    TxnBranch txnBranch = getTxnBranch(xid);
    if (txnBranch == null)
    {
      throw new XAException(XAException.XAER_PROTO);
    }

    try
    {
      txnBranch.rollback();
    }
    catch (EXAThereIsNoXidException XATnXid)
    {
      if (DEBUG)
      {
        XATnXid.printStackTrace();
      }
    }

    catch (XAException XAe)
    {
      if (DEBUG)
      {
        XAe.printStackTrace();
      }
      switch (XAe.errorCode)
      {
        case XAException.XA_RDONLY:
        case XAException.XA_RBROLLBACK:
        {
          // No exception is thrown for these codes
          break; // break and just like return, the finally clause will cleanup 
        }
        default:
        {
          throw XAe;
        }
      }
    }
    finally
    {
      // Cleanup runs on every path, including when the error is rethrown, so a failed rollback
      // still removes the branch.
      cleanupResources(xid);
    }
  }

  /**
   * Forget a transaction branch. Not supported.
   *
   * @param theXid A global transaction identifier.
   *
   * @exception XAException always
   */
  public void forget(Xid theXid)
      throws XAException
  {
    synchronized (ALREADY_CLOSED)
    {
      if (ALREADY_CLOSED.booleanValue())
      {
        throw new XAException(XAException.XAER_RMFAIL);
      }
    }

    XidImpl xid = new XidImpl(theXid);

    // The Xid is checked for form and then dropped; forget always fails after the closed check.
    throw new XAException("forget() is not supported yet");
  }


  /**
   * Returns a list of all global transaction identifiers that are 
   * contained under m_comSession
   *
   * If TMSTARTRSCAN is specified, the recovery scan starts from the beginning 
   * and returns all resource recovery instances that are prepared or heuristically 
   * completed. 
   *
   * Otherwise it ends a recovery scan.     
   *
   * @param flags the flags may be set to TMSTARTRSCAN or TMENDRSCAN
   *
   * @return a list of eligible transactions.
   *
   * @exception XAException 
   *            An error has occurred.
   *
   * @see XAException 
   * @see javax.transaction.xa.Xid 
   * @see XidImpl 
   */
  public Xid[] recover(int flags)
      throws XAException
  {
    if (DEBUG)
    {
      debug("recover()");
      debugFlag(flags);
    }

    synchronized (ALREADY_CLOSED)
    {
      if (ALREADY_CLOSED.booleanValue())
      {
        throw new XAException(XAException.XAER_RMFAIL);
      }
    }

    // While a scan is in progress, TMNOFLAGS returns nothing and TMENDRSCAN ends the scan
    if (m_recoveryScanStarted && (flags == TMNOFLAGS))
      return new XidImpl[0];
    if (m_recoveryScanStarted && (flags == TMENDRSCAN)) {
      m_recoveryScanStarted = false;
      return new XidImpl[0];
    }

    Vector txnInfos;
    try
    {
      txnInfos = m_comSession.getPreparedGlobalTransactions();
    }
    catch (ETransactionFailure tf)
    {
      if (DEBUG)
      {
        tf.printStackTrace();
      }
      throw new XAException(XAException.XAER_RMERR);
    }
    catch (EUnusableConnection uc)
    {
      if (DEBUG)
      {
        uc.printStackTrace();
      }
      throw new XAException(XAException.XAER_RMFAIL);
    }
    catch (ENetworkFailure f)
      {
      if (DEBUG)
      {
        f.printStackTrace();
      }
      throw new XAException(XAException.XAER_RMFAIL);
      }
    XidImpl ret[] = null;
    if (txnInfos == null)
    {
      ret = new XidImpl[0];
    }
    else
    {
      int len = txnInfos.size();
      
      // Register recovered transactions: could also be previous transactions
      // and we don't want to lose them.
      TxnBranch txnBranch = null;
      // Called only for its checks: it throws XAER_OUTSIDE once the session has been let go. The
      // result is not used.
      getJsession();
      TxnInfo txnInfo = null;
      Session zSession =  null;
      for(int i = 0; i< len; i++)
      {
          txnInfo = (TxnInfo) txnInfos.elementAt(i);
          // Prepared transactions that are already registered are kept as they are; only unknown
          // ones get a new branch and session keyed by their transaction id.
          if(! hasXid(txnInfo))
          {
              zSession =  createZsession(txnInfo.getTid());
              txnBranch = new TxnBranch(txnInfo, flags, zSession, this);
              txnBranch.recover(flags);
              try{
                registerTxnBranch(txnInfo, txnBranch);
              }catch(EXADuplicateXidException dxe){
                txnBranch.close();
                if (DEBUG){
                  dxe.printStackTrace();
                }
                throw new XAException(XAException.XAER_DUPID);
              }
          }	
      }
      
      ret = new XidImpl[len];
      // Every Xid the broker returns is reported, whether it was just registered or was already
      // known; copyInto needs each element to be an XidImpl.
      txnInfos.copyInto(ret);
    }

    // A call with both flags starts and then ends the scan in one call, leaving no scan open.
    if(flags == TMSTARTRSCAN) {
        m_recoveryScanStarted = true;
    }
    if((flags & TMENDRSCAN) == TMENDRSCAN) {
        m_recoveryScanStarted = false;
    }
    return ret;
  }

    /**
     * Determines if the resource manager instance represented
     * by the target object is thesame as the resource manager instance
     *
     * @param xares
     * @return if xares is the same as the resource manager instance
     *
     * @throws XAException An error has occurred. 
     *			Possible exception value is XAER_RMFAIL.
     */
    public boolean isSameRM(javax.transaction.xa.XAResource xares)    
        throws XAException
    {
        synchronized (ALREADY_CLOSED)
      {
        if (ALREADY_CLOSED.booleanValue())
        {
          throw new XAException(XAException.XAER_RMFAIL);
        }
      }
        // Only the same instance counts as the same resource manager, because equals is not
        // overridden here.
        return (xares.equals(this));
      
    }


    /**
     * Setting an XAResource transaction timeout
     *
     * @param seconds
     * @return boolean of the setting is successful
     *
     * @throws XAException Various exceptions on an unsuccessful Set
     */
    public boolean setTransactionTimeout(int seconds)
        throws XAException
    {
        if (DEBUG)
        {
        debug("setTransactionTimeout() seconds=" + seconds);
        }
        synchronized (ALREADY_CLOSED)
      {
        if (ALREADY_CLOSED.booleanValue())
        {
          throw new XAException(XAException.XAER_RMFAIL);
        }
        // Always returns false, so the transaction timeout is never taken up;
        // getTransactionTimeout returns 0 to match.
        return false; // Always return false
      }
    }

  /**
   * Obtain timeout value setting
   *
   * @return int There is currently no obtainable timeout period.
   *
   * @throws XAException An error has occurred. 
   *			Possible exception value is XAER_RMFAIL.
   */
  public int getTransactionTimeout()   
      throws XAException
  {
    synchronized (ALREADY_CLOSED)
    {
      if (ALREADY_CLOSED.booleanValue())
      {
        throw new XAException(XAException.XAER_RMFAIL);
      }
    }

    return 0;   // that is true we have none ... 
  }

  /**
   * Close the XA resource and releases all the resources owned by an XAResource
   */
  void close()
  {
    synchronized (ALREADY_CLOSED)
    {
      // A new Boolean object is assigned instead of changing a value, so later checks lock on the
      // new object.
      ALREADY_CLOSED = new Boolean(true);
      closeTxnBranches();
    }
    // The shared session is only dropped; the branches were closed just above, under the lock.
    closeComSession();
    m_xaSession = null;
  }
  
  private void closeTxnBranches()
  {
    if (m_transBranches == null)return;
    synchronized (m_transBranches)
    {      
      Xid xid;
      Enumeration xids = m_transBranches.keys();
      while (xids.hasMoreElements())
      {
        xid = (Xid)xids.nextElement();
        ((TxnBranch)m_transBranches.get(xid)).close();
        // Removing from the Hashtable during keys() enumeration is allowed, because Hashtable
        // enumerations do not fail fast.
        m_transBranches.remove(xid);
      }
    }
  }
  
  private void closeComSession()
  {
    m_comSession = null;
  }
  
  /**
   * The private methods for XA Resource handling
   */
  progress.message.jimpl.Session getJsession()
      throws XAException
  {
    if (m_xaSession == null)
    {
      throw new XAException(XAException.XAER_OUTSIDE);
    }
    progress.message.jimpl.Session jSession = null;
    
    try
    {
      // The queue and topic checks come before the plain XASession check, because those subtypes
      // also match XASession.
      if (m_xaSession instanceof javax.jms.XAQueueSession)
      {
        jSession = (progress.message.jimpl.Session)((javax.jms.XAQueueSession)m_xaSession).getQueueSession();
      }
      else if (m_xaSession instanceof javax.jms.XATopicSession)
      {
        jSession = (progress.message.jimpl.Session)((javax.jms.XATopicSession)m_xaSession).getTopicSession();
      }
      else if (m_xaSession instanceof javax.jms.XASession)
      {
        jSession = (progress.message.jimpl.Session)m_xaSession.getSession();
      }
      else
      {
        // Should not happen
        throw new XAException("m_xaSession is a wrong type: " + m_xaSession.getClass().getName());
      }
    }
    catch(JMSException je){
	  // The JMSException cause is not attached; only the message text is left.
	  throw new XAException("fail to get jSession because of the JMSException");
	}
    return jSession;
  }

  private TxnBranch getTxnBranch(Xid xid)
  {
    return (TxnBranch)(m_transBranches.get(xid));
  }
  
  private boolean hasXid(XidImpl xid)
      throws XAException
  {
    synchronized (ALREADY_CLOSED)
    {
      if (ALREADY_CLOSED.booleanValue()) throw new XAException(XAException.XAER_RMFAIL);
      // Any call made after close() fails here with XAER_RMFAIL rather than reporting the Xid as
      // unknown.
      return m_transBranches.containsKey(xid);
    }
  }
  
  private void registerTxnBranch(XidImpl xid, TxnBranch txnBranch)
      throws EXADuplicateXidException
  {
	// There should not be a previous branch
	if(m_transBranches.containsKey(xid))
        throw new EXADuplicateXidException("registerTxnBranch: " + xid.toString());
    m_transBranches.put(xid, txnBranch);
    if (DEBUG)
      System.out.println("txnBranch registry: " + m_transBranches.toString());
  }

  private void unregisterTxnBranch(Xid xid)
  {
    // Close the branch and drop it from the registry
    getTxnBranch(xid).close();
    m_transBranches.remove(xid);
  }
  
  private int getFlag(XidImpl xid) throws XAException
  {
    TxnBranch txnBranch = getTxnBranch(xid);
    if (txnBranch == null)
      throw new XAException("null txnBranch for existing xid");
    return txnBranch.getFlag();
  }

  private UnacknowledgedMessagesQueue getUnacknowledgedMessagesQueue(Xid xid) throws XAException
  {
      TxnBranch txnBranch = getTxnBranch(xid);
      if (txnBranch == null)
          throw new XAException("null txnBranch for existing xid");
      return txnBranch.getUnacknowledgedMessagesQueue();
  }

  private progress.message.zclient.Session getZsession(Xid xid) throws XAException
  {
    TxnBranch txnBranch = getTxnBranch(xid);
    if (txnBranch == null)
      throw new XAException("null txnBranch for existing xid");
    return txnBranch.getZsession();
  }

  private progress.message.zclient.Session createZsession()
      throws XAException
  {
    try
    {
      return m_xaSession.createGTzsession();
    }
    catch (javax.jms.JMSException jme)
    {
      // Any failure to create the session is reported as XAER_RMERR, and the JMS cause is not
      // kept.
      throw new XAException(XAException.XAER_RMERR);
    }
  }

  private progress.message.zclient.Session createZsession(int tid)
      throws XAException
  {
    try
    {
      return m_xaSession.createGTzsession(tid);
    }
    catch (javax.jms.JMSException jme)
    {
      throw new XAException(XAException.XAER_RMERR);
    }
  }

  private void cleanupResources(XidImpl xid)
  {
    unregisterTxnBranch(xid);

    m_XAResourceTransactionState = T0_NOT_ASSOCIATED;
  }


/*----------------------------------------------------------------------------*
 *  Debug Print Methods
 *----------------------------------------------------------------------------*/
  String getObjectRefString()
  {
    return Integer.toHexString(hashCode());
  }
  
  void debugFlag(int flag)
  {
    debug(getFlagString(flag));
  }
  
  void debugXid(Xid theXid, String comment)
  {
    debug(comment + " Xid = " + getXidString(theXid));
  }
  
  public void debug(String s)
  {
    super.debug(getObjectRefString() + ": " + s);
  }

  static void printXid(Xid theXid, String comment)
  {
    System.out.println(comment + " Xid = " + getXidString(theXid));
  }
  
  static void printFlag(int flag)
  {
    System.out.println(getFlagString(flag));
  }
  
  static String getFlagString(int flag)
  {
    switch (flag)
    {
    case TMNOFLAGS:
      return "flag = TMNOFLAGS";
    case TMSTARTRSCAN:
      return "flag = TMSTARTRSCAN";
    case TMSUSPEND:
      return "flag = TMSUSPEND";
    case TMFAIL:
      return "flag = TMFAIL";
    case TMJOIN:
      return "flag = TMJOIN";
    case TMONEPHASE:
      return "flag = TMONEPHASE";
    case TMRESUME:
      return "flag = TMRESUME";
    case TMSUCCESS:
      return "flag = TMSUCCESS";
    }
    return "flag is unknown";
  }
  
  static String getXidString(Xid theXid)
  {
    // The id bytes are decoded with the default charset, only for debug output; the text may not
    // be readable.
    String gtString = new String(theXid.getGlobalTransactionId());
    int gtLen = theXid.getGlobalTransactionId().length;
    String brString = new String(theXid.getBranchQualifier());
    int brLen = theXid.getBranchQualifier().length;
    
    return "{Xid: " +
        "formatID=" + theXid.getFormatId() + ", " +
        "gtrid[" + gtLen + "] = " + gtString + ", " +
        "brid[" + brLen + "] = " + brString + "}";
  }
}
