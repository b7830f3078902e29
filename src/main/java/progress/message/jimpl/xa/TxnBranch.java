/*
 * Tracks one XA transaction branch, identified by its Xid, over a zclient session, and maps the
 * broker's exceptions onto XAException codes. start, resume and join open or re-enter the global
 * transaction and associate the branch with the resource's JMS session. end and suspend
 * acknowledge the last async message, flush batched sends, then leave the transaction and
 * dissociate. prepare, commit, rollback and recover move m_status through PREPARED, COMMITED or
 * ROLLBACKED and reject out-of-order calls. Closing the JMS session while associated triggers end
 * through the registered event handler.
 */
package progress.message.jimpl.xa;

import java.util.EventObject;
import java.util.LinkedList;

import javax.jms.JMSException;
import javax.transaction.xa.XAException;

import progress.message.client.EAlreadyInTransaction;
import progress.message.client.EGeneralException;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotInTransaction;
import progress.message.client.EParameterIsNull;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ETransactionAlreadyPrepared;
import progress.message.client.ETransactionFailure;
import progress.message.client.ETransactionRollbackByBroker;
import progress.message.client.EUnknownTransaction;
import progress.message.client.EUnusableConnection;
import progress.message.client.EXADuplicateXidException;
import progress.message.client.EXAThereIsNoXidException;
import progress.message.jimpl.EventHandler;
import progress.message.jimpl.SessionCloseEvent;
import progress.message.jimpl.UnacknowledgedMessagesQueue;
import progress.message.util.DebugState;
import progress.message.xa.XidImpl;
import progress.message.zclient.DebugObject;
import progress.message.zclient.EFlowControlException;
import progress.message.zclient.Session;

/**
 * abstraction of a transaction branch
 */
class TxnBranch
extends DebugObject
implements EventHandler{

    /***  Branch status / flags of branch  **/
    public static final int NOT_ASSOCIATED = 0;
    /**
     * Values kept in m_status; each method checks them to reject calls made in the wrong order.
     */
    public static final int ASSOCIATED = 1;
    public static final int SUSPENDED = 2;
    public static final int PREPARED = 3;
    public static final int COMMITED = 4;
    public static final int ROLLBACKED = 5;
    
    private XidImpl m_xid;
    
    private int m_status;
    /**
     * Holds the last XA flag applied: TMNOFLAGS, TMRESUME, TMJOIN, TMSUCCESS, TMSUSPEND, TMFAIL,
     * or the flag given to recover.
     */
    private int m_flags;

    private Session m_zSession = null;
    /**
     * Set lazily by associateToSession and reused until it is found null or closing.
     */
    private progress.message.jimpl.Session m_jSession = null;
    /**
     * Created per branch; it is handed to the JMS session on association, emptied by commit, and
     * drained back into the session by rollback.
     */
    private UnacknowledgedMessagesQueue m_unackQueue = null;
    private XAResource m_xaRes = null;
    /**
     * Set only by fail, after its own rollback, so that any later rollback returns at once.
     */
    private boolean m_rollbackOnly = false;


    TxnBranch(
        XidImpl xid,
        int  flag,
        Session zSession,
        XAResource xaResource){
        // The debug name is passed only when global debugging is on.
        super(DebugState.GLOBAL_DEBUG_ON ? "TxnBranch": null);
        m_xid = xid;
        m_flags = flag; 
        m_zSession = zSession;
        m_xaRes = xaResource;
        m_unackQueue  = new UnacknowledgedMessagesQueue();
        m_status = NOT_ASSOCIATED;
    }



    void setFlag(int flag){
        m_flags = flag;
    }



    int getFlag(){
        return m_flags;
    }



    int getStatus(){
        return m_status;
    }



    Session getZsession(){
        return m_zSession;
    }

    

    UnacknowledgedMessagesQueue getUnacknowledgedMessagesQueue(){
        return m_unackQueue;
    }



    /**
     * Registered with the JMS session by associateToSession; only SessionCloseEvent is acted on.
     */
    public void handleEvent(EventObject evt){

        if(evt instanceof SessionCloseEvent){
            handleSessionCloseEvent((SessionCloseEvent)evt);
        }

    } // handleEvent




    /**
     * Ends the branch with TMSUCCESS through the XA resource only when still associated; a failure
     * there is printed only in debug mode and otherwise dropped.
     */
    private void handleSessionCloseEvent(SessionCloseEvent evt){

        if(m_status == ASSOCIATED){
            try{
                m_xaRes.end(m_xid, javax.transaction.xa.XAResource.TMSUCCESS);
            }catch(XAException e){
                if(DEBUG){
                    e.printStackTrace();
                }
            }
        }

        
    }

    

    /**
     * Checks the zclient session and Xid before contacting the broker. EXADuplicateXidException is
     * rethrown as-is for the caller, while the other broker failures become XAER_RMFAIL,
     * XAER_PROTO or XAER_RMERR.
     */
    void start()
        throws XAException, EXADuplicateXidException{

        if(DEBUG){
            XAResource.printXid(m_xid, "sonic");
        }

        if(m_zSession == null){
            throw new XAException(XAException.XAER_RMERR);
        }

        if(m_xid == null){
            throw new XAException(XAException.XAER_NOTA);
        }

        //begin a transaction
        try{
            m_zSession.beginGlobalTransaction(m_xid);
        }catch(EUnusableConnection e){
            throw new XAException(XAException.XAER_RMFAIL);
        }catch(EAlreadyInTransaction e){
            throw new XAException(XAException.XAER_PROTO);
        }catch(EXADuplicateXidException e){
            throw e;
        }catch(ETransactionFailure e){
            throw new XAException(XAException.XAER_RMERR);
        }catch(EFlowControlException fcE){
        	throw XAExceptionUtil.createXAException(XAException.XAER_RMERR, fcE);
        }catch(EGeneralException e) {
        	throw new XAException(XAException.XAER_RMERR);
        }

        // Association runs only after the broker accepted the transaction, so a failed begin
        // leaves the JMS session untouched.
        associateToSession();
        
        setFlag(javax.transaction.xa.XAResource.TMNOFLAGS);
        m_status = ASSOCIATED;
        
    } //start
    
    
    
    /**
     * Unlike start, this runs no null checks before calling the broker; EXAThereIsNoXidException
     * passes through unchanged.
     */
    void resume()
        throws XAException, EXAThereIsNoXidException{
        try{
            m_zSession.resumeGlobalTransaction(m_xid);
        }catch(EUnusableConnection e){
            throw new XAException(XAException.XAER_RMFAIL);
        }catch(EXAThereIsNoXidException e){
            throw e;
        }catch(ETransactionFailure e){
            throw new XAException(XAException.XAER_RMERR);
        }catch(EGeneralException e) {
        	throw new XAException(XAException.XAER_RMERR);
        }

        associateToSession();
        
        setFlag(javax.transaction.xa.XAResource.TMRESUME);
        
        m_status = ASSOCIATED;

    }//resume




    /**
     * Passes this branch's zclient session and unacknowledged-message queue to the JMS session,
     * and registers the branch for its events so a session close reaches handleSessionCloseEvent.
     */
    private void associateToSession()
        throws XAException{

        if((m_jSession == null)||(m_jSession.isClosing())){

            m_jSession = m_xaRes.getJsession();
        }

        m_jSession.associateToXAtxn(getZsession(), getUnacknowledgedMessagesQueue());
        
        m_jSession.addEventHandler(this);

    }// associateToSession




    /**
     * Same flow as resume, but calls joinGlobalTransaction and records TMJOIN.
     */
    void join()
        throws XAException, EXAThereIsNoXidException{
        try{
            m_zSession.joinGlobalTransaction(m_xid);
        }catch(EUnusableConnection e){
            throw new XAException(XAException.XAER_RMFAIL);
        }catch(EXAThereIsNoXidException e){
            throw e;
        }catch(ETransactionFailure e){
            throw new XAException(XAException.XAER_RMERR);
        }catch(EGeneralException e) {
        	throw new XAException(XAException.XAER_RMERR);
        }

        associateToSession();
        
         setFlag(javax.transaction.xa.XAResource.TMJOIN);
        
        m_status = ASSOCIATED;

    }//join();




    /**
     * The order matters: the last async message is acknowledged and batched sends are flushed
     * while the branch is still open, then the broker ends the transaction, and only then is the
     * session dissociated. A branch that is not associated skips the acknowledge and dissociate
     * steps.
     */
    void end()
        throws XAException, EXAThereIsNoXidException{

        if(m_zSession == null){
            throw new XAException(XAException.XAER_RMERR);
        }
        if(m_xid == null){
            throw new XAException(XAException.XAER_NOTA);
        }

        if(m_jSession == null){
            //if it happens, it means that close session occurs before xaResource.end
            throw new XAException("Session not exist");
        }
            
        if(m_status == ASSOCIATED){
            try{
                m_jSession.acknowledgeLastAsyncMsg();
            }catch(JMSException e){
                throw new XAException("error when acknowledge last asyncronus received message.");
            }
        }


        // Does nothing if the JMS session is closing; a send failure aborts end with XAER_RMERR
        // before the broker is contacted.
        sendJSessionBatchedMsgs();

        //end a transaction
        try{
            m_zSession.endGlobalTransaction(m_xid);
        }catch(EParameterIsNull e){
            throw new XAException(XAException.XAER_NOTA);
        }catch(EUnusableConnection e){
            throw new XAException(XAException.XAER_RMFAIL);
        }catch(ENetworkFailure e){
            throw new XAException(XAException.XAER_RMFAIL);
        }
        catch(EXAThereIsNoXidException e){
            throw e;
        }catch(ETransactionFailure e){
            throw new XAException(XAException.XAER_RMERR);
        }


        if(m_status == ASSOCIATED){
            dissociateToSession();
        }

        setFlag(javax.transaction.xa.XAResource.TMSUCCESS);
        
        // After end the branch can be prepared, committed with one phase, or resumed through start
        // again.
        m_status = NOT_ASSOCIATED;

    }//end





    /**
     * Suspends the transaction of this branch and dissociates it
     * from the JMS session.
     */
    void suspend()
        throws XAException, EXAThereIsNoXidException{
        
        if(m_zSession == null){
            throw new XAException(XAException.XAER_RMERR);
        }
        
        if(m_xid == null){
            throw new XAException(XAException.XAER_NOTA);
        }

        // Acknowledge, flush and the broker suspend share one try block, so a JMSException from
        // any JMS step becomes the same acknowledgement error.
        try{
            if(m_jSession == null){
                //if it happens, it means that close session occurs before xaResource.end
                throw new XAException("Session not exist");
            }
            m_jSession.acknowledgeLastAsyncMsg();

            sendJSessionBatchedMsgs();

            m_zSession.suspendGlobalTransaction(m_xid);
        }catch(EParameterIsNull e){
            throw new XAException(XAException.XAER_NOTA);
        }catch(EUnusableConnection e){
            throw new XAException(XAException.XAER_RMFAIL);
        }catch(ENetworkFailure e){
            throw new XAException(XAException.XAER_RMFAIL);
        }catch(EXAThereIsNoXidException e){
            throw e;
        }catch(ETransactionFailure e){
            throw new XAException(XAException.XAER_RMERR);
        } catch(JMSException e){
            throw new XAException("error when acknowledge last asyncronus received message.");
        }

        // Unlike end, dissociation here is unconditional.
        dissociateToSession();

        setFlag(javax.transaction.xa.XAResource.TMSUSPEND);
        
        m_status = SUSPENDED;
        
    }//suspend



    boolean isRollbackOnly(){
        return m_rollbackOnly;
    }


    /**
     * Leaves the branch rolled back and rollback-only, so a later rollback call returns
     * immediately instead of contacting the broker again.
     */
    void fail() throws XAException, EXAThereIsNoXidException{

        if(m_status == ASSOCIATED){
            dissociateToSession();
        }

        setFlag(javax.transaction.xa.XAResource.TMFAIL);

        m_status = NOT_ASSOCIATED;

        rollback();
        
        m_rollbackOnly = true;

    }//fail





    /**
     * ROLLBACKED is reported as XA_RBROLLBACK and a still-associated branch is refused, so end
     * must come first. Broker failures map to XA codes; a broker-side rollback also gives
     * XA_RBROLLBACK.
     */
    void prepare()
        throws XAException, EXAThereIsNoXidException{

        if(m_status == ROLLBACKED){
            throw new XAException(XAException.XA_RBROLLBACK);
        }
        
        if(m_status == ASSOCIATED){
            //start and end must be invoked before two phase prepare method.
            throw new XAException("XAResource.prepare is invoked before XAResource.end is invoked.");
        }

        if(m_zSession == null){
            throw new XAException(XAException.XAER_RMERR);
        }
        
        if(m_xid == null){
            throw new XAException(XAException.XAER_NOTA);
        }

        //prepare a transaction
        try{
            m_zSession.prepareWork(m_xid);
        }catch(EXAThereIsNoXidException e){
            throw e;
        }catch(ENotInTransaction e){
            throw new XAException(XAException.XAER_PROTO);
        }catch(ETransactionAlreadyPrepared e){
            throw new XAException(XAException.XAER_PROTO);
        }catch(ETransactionRollbackByBroker e){
            throw new XAException(XAException.XA_RBROLLBACK);
        }catch(EUnusableConnection e){
            throw new XAException(XAException.XAER_RMFAIL);
        }catch(ETransactionFailure e){
            throw new XAException(XAException.XAER_RMERR);
        }catch(ENetworkFailure e){
            throw new XAException(XAException.XAER_RMFAIL);
        }catch(ESecurityPolicyViolation e){
            throw new XAException(XAException.XAER_PROTO);
        }catch(EGeneralException e) {
        	throw new XAException(XAException.XAER_RMERR);
        }

        // Status becomes PREPARED only when prepareWork returns normally.
        m_status = PREPARED;

    }//prepare


    
    /**
     * Allowed cases: NOT_ASSOCIATED or SUSPENDED with onePhase true, and PREPARED with onePhase
     * false. For example, commit(true) after end goes ahead, while commit(true) after prepare
     * throws. A second commit on a COMMITED branch returns without error.
     */
    void commit(boolean onePhase)
        throws XAException, EXAThereIsNoXidException{
        if(m_xid == null){
            throw new XAException(XAException.XAER_NOTA);
        }

        // NOT_ASSOCIATED falls through to the SUSPENDED case, so both share the one-phase test.
        switch (m_status){
        case NOT_ASSOCIATED:
            // one resource optimization
        case SUSPENDED:
            if(onePhase){
                // one resource optimization
                // ok, we're good, continuing. 
                break;
            }else{
                // should not do two phase commit before prepare
                throw new XAException("Should not do two phase commit before prepare.");
            }
        case ASSOCIATED:
            throw new XAException("XAResource.commit should not be invoked after start method consecutively.");
        case PREPARED:
            if(onePhase){
                throw new XAException("Should not do one phase commit after prepare.");
            }
            // ok, we're good, continuing.
            break;
        case COMMITED:
            return;
        case ROLLBACKED:
            throw new XAException("transaction("+m_xid+") was already rolled back.");
        }

        if(m_zSession == null){
            throw new XAException(XAException.XAER_RMERR);
        }

        // Pending messages are dropped from the local queue before the broker commits; they are
        // not restored if commitWork then fails.
        m_unackQueue.removeAllMessages();
        
        try{
            m_zSession.commitWork(false, m_xid);
        }catch(EXAThereIsNoXidException e){
            throw e;
        }catch(ENotInTransaction e){
            throw new XAException(XAException.XAER_PROTO);
        }catch(EUnusableConnection e){
            throw new XAException(XAException.XAER_RMFAIL);
        }catch(EUnknownTransaction e){
            throw new XAException(XAException.XAER_PROTO);
        }catch(ETransactionRollbackByBroker e){
            throw new XAException(XAException.XA_RBROLLBACK);
        }catch(ETransactionFailure e){
            throw new XAException(XAException.XAER_RMERR);
        }catch(ENetworkFailure e){
            throw new XAException(XAException.XAER_RMFAIL);
        }catch(ESecurityPolicyViolation e){
            throw new XAException(XAException.XAER_PROTO);
        }catch(EGeneralException e) {
        	throw new XAException(XAException.XAER_RMERR);
        }

        m_status = COMMITED;

    }//commit




    /**
     * Rollback is refused after commit and is a no-op on an already rolled-back or rollback-only
     * branch. Every other status, including ASSOCIATED, goes ahead.
     */
    void rollback()
        throws XAException, EXAThereIsNoXidException{

        if(isRollbackOnly()){
            return;
        }

        if(m_xid == null){
            throw new XAException(XAException.XAER_NOTA);
        }

        switch(m_status){
        case COMMITED:
            //rollback is invoked after commit
            throw new XAException("transaction("+m_xid+") has been commited");
        case ROLLBACKED:
            return;
        }

        if(m_zSession == null){
            throw new XAException(XAException.XAER_RMERR);
        }

        // removed messages in unackQueue must be delivered firstly and in its origin order
        LinkedList ccMsgs = new LinkedList();
        // Messages are split into those delivered through a connection consumer and the rest, so
        // the session can requeue each kind on its own queue.
        LinkedList nonCCMsgs = new LinkedList();
        m_unackQueue.removeAllMessages(ccMsgs, nonCCMsgs);

        // Requeueing and discarding batched sends happen only while the JMS session is open;
        // otherwise the messages are simply dropped from the branch.
        if((m_jSession != null) && (!m_jSession.isClosing())) {
            //add these msgs back to the JSession message queues
            m_jSession.recoverReceivedMessageQueue(ccMsgs, nonCCMsgs);
            
            try {
                m_jSession.rollbackBatch();
            } catch (JMSException e) {
                throw new XAException(XAException.XAER_RMERR);
            }
        }
        
        // The broker rollback always runs, even when the JMS session was closed or missing.
        try{
            m_zSession.rollbackWork(false, m_xid);//TMONEPHASE alway false
        }catch(EXAThereIsNoXidException e){
            throw e;
        }catch(EUnusableConnection e){
            throw new XAException(XAException.XAER_RMFAIL);
        }catch(EUnknownTransaction e){
            throw new XAException(XAException.XAER_PROTO);
        }catch(ETransactionFailure e){
            throw new XAException(XAException.XAER_RMERR);
        }catch(ENetworkFailure e){
            throw new XAException(XAException.XAER_RMFAIL);
        }catch(ESecurityPolicyViolation e){
            throw new XAException(XAException.XAER_PROTO);
        }catch(EGeneralException e) {
        	throw new XAException(XAException.XAER_RMERR);
        }

        // Set last, so a broker failure leaves the previous status and rollback can be retried.
        m_status = ROLLBACKED;
        
    }//rollback


    
    /**
     * Used for branches rebuilt from recovered Xids; it marks them PREPARED locally without
     * calling the broker, so commit(false) or rollback can follow.
     */
    void recover(int flag) 
        throws XAException{

        setFlag(flag);
        
        m_status = PREPARED;

    }//recover



    
    /**
     * Only an associated branch is dissociated first. The zclient session is then closed and both
     * references cleared, so later calls that check m_zSession fail with XAER_RMERR.
     */
    void close(){
        switch(m_status){
        case NOT_ASSOCIATED:
        case PREPARED:
        case COMMITED:
        case ROLLBACKED:
        case SUSPENDED:
            break;

        case ASSOCIATED:
            //force dissociate
            dissociateToSession();
            break;
        }
            
        m_zSession.close();
        m_zSession = null;
        m_xaRes = null;
    }// close





    /**
     * A null JMS session is skipped, since it may already have been closed.
     */
    private void dissociateToSession(){
        if(m_jSession == null){
            //may be closed
            return;
        }
        m_jSession.dissociateToXAtxn();

        m_jSession.removeEventHandler(this);

    }//dissociateToSession



    /**
     * Sends any messages the JMS session has batched, unless the session is null or closing. A
     * failure is printed in debug mode and rethrown as XAER_RMERR carrying the cause.
     */
    private void sendJSessionBatchedMsgs() throws XAException{
        if((m_jSession != null) && (!(m_jSession.isClosing()))){
            try{
                m_jSession.sendJSessionBatchedMsgs();
            }catch(JMSException e){
                if(DEBUG){
                    e.printStackTrace();
                }
                throw XAExceptionUtil.createXAException(XAException.XAER_RMERR, e);
            }
        }
    }//sendJSessionBatchedMsgs

}// class end
