/*
 * Implements the client-context interface by forwarding nearly every call to the next object in a
 * chain, so wrappers can be stacked over a bottom client context and later spliced out. m_delegate
 * points one step down the chain, and m_delegator points at the outermost wrapper. The
 * constructor, setDelegator and removeFromDelegationTree keep these two links consistent.
 * Forwarded calls go straight to m_delegate; only the two shorter sendAck overloads re-enter at
 * m_delegator, so the outermost wrapper's three-argument sendAck runs first. The static initClass
 * must run before anything reads s_reg or s_initRestoreFC, which every wrapper instance shares.
 */
package progress.message.broker;

import java.security.Principal;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import progress.message.broker.fc.CCFlowControlTracker;
import progress.message.client.EConnectFailure;
import progress.message.client.EConnectionNotResumable;
import progress.message.msg.IMgram;
import progress.message.util.EAssertFailure;
import progress.message.util.EDuplicateKey;
import progress.message.util.LongHashTable;
import progress.message.zclient.ClientConnectParms;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.FastVector;
import progress.message.zclient.IFlowControllableOutputQueue;
import progress.message.zclient.IPTPFlowControlHandler;
import progress.message.zclient.IResumeCredentials;
import progress.message.zclient.ISubject;
import progress.message.zclient.Label;
import progress.message.zclient.xonce.IMsgTracker;
import progress.message.zclient.xonce.IXOnceHandle;

/**
 * This class is used to implement <code>IClientContext</code> delegation in a
 * simple, automatic manner. This class has one field which is of type
 * <code>IClientContext</code> and performs delegation both forwards by passing
 * along calls, and backwards by informing the object that it is a delegator.
 * This allows classes to be created and dynamically inserted/removed without
 * affecting much if any of the underlying&nbsp;implementation.
 */
public abstract class BaseClientContextWrapper extends DebugObject
  implements IClientContextWrapper {

  /**
   * A delegate that handles non-overridden methods.
   */
  public IClientContext m_delegate;

  /**
   * A delegate to the 'root' IClientContextWrapper that gets passed to the
   * m_delegate object. In the case where no other delegation takes place,
   * this object is, itself, the IClientContextWrapper.
   */
  protected IClientContextWrapper m_delegator;

  /**
   * Static, so shared by all wrapper instances; in this class it is assigned only by initClass and
   * stays null until that has run.
   */
  protected static AgentRegistrar s_reg;
  /**
   * Taken from the registrar in the same initClass call as s_reg, so the two static fields are set
   * together.
   */
  protected static InitRestoreFlowController s_initRestoreFC;

  /**
   * Lets the wrapper grab references from the agent registrar.
   */
  static void initClass(AgentRegistrar reg) {

    // s_reg is stored before the registrar is queried, so a null registrar leaves s_reg null and
    // then fails with NullPointerException on the next statement without setting s_initRestoreFC.
    s_reg = reg;
    // A second call to initClass replaces both values for every existing wrapper at once, because
    // they are static rather than per instance.
    s_initRestoreFC = reg.getInitRestoreFC();
  }

  /**
   * Wraps the given delegate. If no delegator is given, this wrapper
   * becomes the delegator of the delegate.
   */
  protected BaseClientContextWrapper(IClientContext delegate,
                                     IClientContextWrapper delegator) {

    // The delegate is stored first because the null-delegator branch below calls it immediately;
    // the delegate must therefore be non-null whenever delegator is null.
    m_delegate = delegate;

    // A null delegator marks this wrapper as the outermost one: it records itself as root and
    // tells the delegate, so back-references from the delegate lead here. With a non-null
    // delegator this constructor does not inform the delegate at all, and the delegate's own
    // delegator link stays as it was until some setDelegator call updates it.
    if (delegator == null) {

      m_delegator = this;

      // Set the delegator in the bottom object.
      m_delegate.setDelegator(m_delegator);
    }
    else {

      // The delegator will be done elsewhere.
      m_delegator = delegator;
    }
  }

  /**
   * {@inheritDoc}
   */
  public final void setDelegate(IClientContext cc) {
    // Changes only the forward link; the new delegate's own delegator is not touched. That is what
    // lets removeFromDelegationTree skip a wrapper while the root reference held further down
    // stays valid.
    m_delegate = cc;
  }

  /**
   * {@inheritDoc}
   */
  public final IClientContext getDelegate() {
    return m_delegate;
  }

  /**
   * {@inheritDoc}
   */
  public final void setDelegator(IClientContextWrapper ccw) {

    // A non-null root is pushed down before being stored. When the delegate is itself a
    // BaseClientContextWrapper, its setDelegator does the same, so the root reference walks the
    // chain to its bottom. Example: with A over B over C, A.setDelegator(A) calls
    // B.setDelegator(A), which calls C.setDelegator(A) and then sets B's field.
    if (ccw != null) {
      m_delegate.setDelegator(ccw);
      m_delegator = ccw;
    }
    else {
      // Null is not propagated: only this wrapper forgets its root, and the delegate keeps its
      // previous delegator. The two shorter sendAck overloads dereference m_delegator, so they
      // need a root set again before use.
      m_delegator = null;
    }
  }

  /**
   * {@inheritDoc}
   */
  public final IClientContextWrapper getDelegator() {
    return m_delegator;
  }

  /**
   * {@inheritDoc}
   */
  public IClientContextWrapper getParentDelegator(IClientContext child) {

    // Searches downward, by reference identity, for the wrapper whose direct delegate is child.
    // Each wrapper checks its own delegate and then recurses into it if that delegate is a
    // wrapper; the first non-wrapper delegate ends the search with null. Example: with A over B
    // over C, A.getParentDelegator(C) sees that A's delegate is B, recurses, and B returns itself.
    // Asking about the root yields null, since nothing above it is searched.
    if (m_delegate == child) {
      return this;
    }
    else if (m_delegate instanceof IClientContextWrapper) {

      return ((IClientContextWrapper) m_delegate).getParentDelegator(child);
    }

    return null;
  }

  /**
   * {@inheritDoc}
   */
  public final IClientContext removeFromDelegationTree(IClientContextWrapper delegator) {

    // Case one: this wrapper is the root. It clears the delegate's back-reference and returns the
    // delegate, which becomes the new top of the chain; this wrapper's own m_delegate still points
    // at it afterwards.
    if (delegator == this) {

      if (DEBUG) {
        debug("Removing " + this + " from delegation tree for: " + delegator + " and returning: " + m_delegate);
      }
      m_delegate.setDelegator(null);
      return m_delegate;
    }
    else {

      // Case two: this wrapper sits below the root. The root is searched for the wrapper directly
      // above this one, and that parent is re-pointed at this wrapper's delegate. Example: with A
      // over B over C, B.removeFromDelegationTree(A) finds A, calls A.setDelegate(C) and returns
      // A, leaving A over C. The root is unchanged, so it is returned as the top.
      IClientContextWrapper parentDelegator = delegator.getParentDelegator(this);

      if (parentDelegator != null) {

        if (DEBUG) { debug("Removing " + this + " from delegation tree for: " + delegator + "..."); }
        parentDelegator.setDelegate(m_delegate);
        if (DEBUG) { debug("... and returning: " + m_delegator); }
        return delegator;
      }
      else {

        // When this wrapper is not reachable from delegator, nothing changes and delegator is
        // returned. That is the same value a successful below-root splice returns, so the result
        // alone does not tell the two cases apart.
        if (DEBUG) { debug(this + " is not in delegation tree for: " + delegator); }
        return delegator;
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  public void setDisconnectAfterFinalRemoteRestore(boolean flag) {
    // From here on, members pass their arguments to m_delegate and return its result unchanged.
    // Because none of these forwarders call one another, a subclass override intercepts only the
    // exact method it overrides.
    m_delegate.setDisconnectAfterFinalRemoteRestore(flag);
  }

  /**
   * {@inheritDoc}
   */
  public boolean getDisconnectAfterFinalRemoteRestore() {
    return m_delegate.getDisconnectAfterFinalRemoteRestore();
  }

  /**
   * {@inheritDoc}
   */
  public void updateExpiredMsgsPending(int expiredMsgsPending) {
    m_delegate.updateExpiredMsgsPending(expiredMsgsPending);
  }

  public BrokerSubscription getSelectorSubscription() {
    return m_delegate.getSelectorSubscription();
  }


  public SubscriptionsTable getSubscriptions() {
    return m_delegate.getSubscriptions();
  }


  /**
   * isConnected, isActivelyConnected and isStarted are separate forwards; the wrapper keeps no
   * connection state, so all three reflect the delegate's answers at the moment of the call.
   */
  public boolean isConnected() {
    return m_delegate.isConnected();
  }

  /**
   * {@inheritDoc}
   */
  public boolean isActivelyConnected() {
    return m_delegate.isActivelyConnected();
  }

  /**
   * {@inheritDoc}
   */
  public void recoveryComplete() {
    m_delegate.recoveryComplete();
  }

  /**
   * Final, so no subclass can report a state different from the delegate's; setState and
   * onStateChanged further down remain overridable.
   */
  public final int getState() {
    return m_delegate.getState();
  }

  public boolean isStarted() {
    return m_delegate.isStarted();
  }

  /**
   * {@inheritDoc}
   */
  public final PublishLimiter getPublishLimiter() {
    // The getter is final but setPublishLimiter is not, so a subclass may intercept writes while
    // reads always come from the delegate.
    return m_delegate.getPublishLimiter();
  }

  /**
   * {@inheritDoc}
   */
  public void setPublishLimiter(PublishLimiter pubLimiter) {
    m_delegate.setPublishLimiter(pubLimiter);
  }


  /**
   * Interbroker and remote-broker flags are read and written through the delegate only; setting
   * them via one wrapper is seen by any other path that reaches the same delegate.
   */
  public boolean isInterbroker() {
    return m_delegate.isInterbroker();
  }

  public void setInterbroker(boolean val) {
    m_delegate.setInterbroker(val);
  }

  public boolean isRemoteBroker() {
    return m_delegate.isRemoteBroker();
  }

  public void setRemoteBroker() {
    m_delegate.setRemoteBroker();
  }


  public boolean isJMSConnection() {
    return m_delegate.isJMSConnection();
  }

  public boolean isJMSSession() {
    return m_delegate.isJMSSession();
  }


  public boolean isDurable() {
    return m_delegate.isDurable();
  }


  public boolean isHTTPDirect() {
    return m_delegate.isHTTPDirect();
  }


  public boolean isQueueBrowser() {
    return m_delegate.isQueueBrowser();
  }


  public boolean isQueueReceiver() {
    return m_delegate.isQueueReceiver();
  }


  /**
   * Returns whatever connection object the delegate holds; the wrapper never stores its own
   * reference, so after a reconnect handled below, this getter reflects the change.
   */
  public AgentConnection getConnection() {
    return m_delegate.getConnection();
  }

  /**
   * {@inheritDoc}
   */
  public boolean isDirty() {
    return m_delegate.isDirty();
  }

  /**
   * {@inheritDoc}
   */
  public void setDirty(boolean d) {
    m_delegate.setDirty(d);
  }

  /**
   * {@inheritDoc}
   */
  public Principal getPrincipal() {
    return m_delegate.getPrincipal();
  }

  /**
   * {@inheritDoc}
   */
  public ClientSecurityContext getCSC() {
    // Security context get and set both go to the delegate, so a context installed through a
    // wrapper is the same one the bottom context uses.
    return m_delegate.getCSC();
  }

  /**
   * {@inheritDoc}
   */
  public void setCSC(ClientSecurityContext csc) {
    m_delegate.setCSC(csc);
  }

  /**
   * {@inheritDoc}
   */
  public IFlowController getFlowController() {
    return m_delegate.getFlowController();
  }

  /**
   * {@inheritDoc}
   */
  public void setUnregistered() {
    m_delegate.setUnregistered();
  }

  public void setRegistered() {
    m_delegate.setRegistered();
  }

  public boolean isUnregistered() {
    return m_delegate.isUnregistered();
  }

  public boolean isDisconnected() {
    return m_delegate.isDisconnected();
  }

  public void setDisconnecting(boolean val) {
    m_delegate.setDisconnecting(val);
  }

  public void setMsgsInDb(boolean msgsInDb) {
    m_delegate.setMsgsInDb(msgsInDb);
  }

  public boolean hasMsgsInDb() {
    return m_delegate.hasMsgsInDb();
  }

  public boolean isDisconnecting() {
    return m_delegate.isDisconnecting();
  }

  /**
   * {@inheritDoc}
   */
  public int getSavesInProgress() {
    return m_delegate.getSavesInProgress();
  }

  public String getUid() {
    return m_delegate.getUid();
  }

  public String getAppid() {
    return m_delegate.getAppid();
  }

  public long getId() {
    return m_delegate.getId();
  }

  public int getDisconnectReason() {
    return m_delegate.getDisconnectReason();
  }

  public void setDisconnectReason(int disconnectReason) {
    m_delegate.setDisconnectReason(disconnectReason);
  }

  public void closeAgentConnection() {
    m_delegate.closeAgentConnection();
  }

  public void killAgentConnection() {
    m_delegate.killAgentConnection();
  }

  /**
   * {@inheritDoc}
   */
  public String toString() {
    // When the delegate is another wrapper that keeps this toString, the prefix repeats once per
    // level, so the string shows how many wrappers sit above the bottom context.
    return "BaseClientContextWrapper for: " + m_delegate.toString();
  }



  /**
   * Both notifyPubDispatch overloads are forwarded separately; overriding the no-argument form
   * does not catch calls that pass an mgram count.
   */
  public void notifyPubDispatch() {
    m_delegate.notifyPubDispatch();
  }


  public void notifyPubDispatch(int mgrams) {
    m_delegate.notifyPubDispatch(mgrams);
  }


  public void undoPubDispatch() {
    m_delegate.undoPubDispatch();
  }


  public void waitForPubDispatches() {
    m_delegate.waitForPubDispatches();
  }


  /**
   * Final, so every wrapper hands out whatever object the delegate returns rather than a lock of
   * its own.
   */
  public final Object getSyncObj() {
    return m_delegate.getSyncObj();
  }


  /**
   * lock, unlock and tryLock each forward independently, so all three reach the delegate's locking
   * unless a subclass overrides them.
   */
  public void lock() {
    m_delegate.lock();
  }

  public void unlock() {
    m_delegate.unlock();
  }

  public boolean tryLock() {
    return m_delegate.tryLock();
  }




  /**
   * {@inheritDoc}
   */
  public int xOnceQSend(IMgram msg, Label opts, boolean isTempQueue) {
    // The int result is the delegate's, passed up unchanged, as with send, batch and canBeSent
    // below; the wrapper interprets no return codes itself.
    return m_delegate.xOnceQSend(msg, opts, isTempQueue);
  }

  public boolean hasRoomForMgram(IMgram msg) {
    return m_delegate.hasRoomForMgram(msg);
  }

  public int xOnceQSendFromLog(IMgram mg, Label opts) {
    return m_delegate.xOnceQSendFromLog(mg, opts);
  }

  /**
   * The two send overloads are forwarded separately and do not call each other here, so overriding
   * the two-argument form misses callers that pass a PublishLimiter.
   */
  public int send(IMgram mg, Label opts) {
    return m_delegate.send(mg, opts);
  }

  public int send(IMgram mg, Label opts, PublishLimiter pubLimiter) {
    return m_delegate.send(mg, opts, pubLimiter);
  }

  public int batch(IMgram m, Label opts, PublishLimiter pubLimiter) {
    return m_delegate.batch(m, opts, pubLimiter);
  }

  public IClientContext.MsgInfo retrieveBatch(long batchId) {
    return m_delegate.retrieveBatch(batchId);
  }

  public int canBeSent(IMgram m, Label opts, PublishLimiter pubLimiter) {
    return m_delegate.canBeSent(m, opts, pubLimiter);
  }

  /**
   * Offloaded-message enqueue, dequeue, restore completion and the restoring flag all go to the
   * same delegate, so the offloaded queue they operate on is the delegate's, not the wrapper's.
   */
  public int enqueueOffloaded(IMgram message, long msgSaverOpIndx) {
    return m_delegate.enqueueOffloaded(message, msgSaverOpIndx);
  }

  public OffloadedPubSubMessage dequeueOffloaded() {
    return m_delegate.dequeueOffloaded();
  }

  public boolean okToOffloadMessages()
  {
    return m_delegate.okToOffloadMessages();
  }

  public int completeOffloadedMessageRestore(OffloadedPubSubMessage offloadedMsg) {
    return m_delegate.completeOffloadedMessageRestore(offloadedMsg);
  }

  public void setRestoringOffloaded(boolean restoringOffloaded) {
    m_delegate.setRestoringOffloaded(restoringOffloaded);
  }

  public boolean getRestoringOffloaded() {
    return m_delegate.getRestoringOffloaded();
  }

  /**
   * InterruptedException from the delegate propagates unchanged; this wrapper adds no cleanup or
   * retry around any of its blocking forwards.
   */
  public void processExpiredMsgs() throws InterruptedException {
    m_delegate.processExpiredMsgs();
  }

  public boolean okToUnregister()
  {
    return m_delegate.okToUnregister();
  }

  public int msgSaveDone(IMgram message, boolean postponedSave) {
    return m_delegate.msgSaveDone(message, postponedSave);
  }

  /**
   * Wait until message restore can start.
   *
   * @exception InterruptedException
   */
  public void waitToStartRestore() throws InterruptedException
  {
    // The three waitToStart methods are independent forwards; whatever order among them is
    // required is enforced by the delegate, since nothing here sequences them.
    m_delegate.waitToStartRestore();
  }

  /**
   * Wait until final remote restore can start.
   *
   * @exception InterruptedException
   */
  public void waitToStartFinalRemoteRestore() throws InterruptedException
  {
    m_delegate.waitToStartFinalRemoteRestore();
  }

  /**
   * Wait until final restore can start.
   *
   * @exception InterruptedException
   */
  public void waitToStartFinalRestore() throws InterruptedException
  {
    m_delegate.waitToStartFinalRestore();
  }

  public void deletingAllMsgs(long maxMessageId) {

    m_delegate.deletingAllMsgs(maxMessageId);
  }

  public long maxDeletedMsgId()
  {
    return m_delegate.maxDeletedMsgId();
  }

  public boolean preparedToSend(long dispatchId) {
    return m_delegate.preparedToSend(dispatchId);
  }

  public boolean prepareToSend(IMgram mg, Label label,
                            boolean targeted, long dispatchId,
                            ISubject matchSubject) {
    return m_delegate.prepareToSend(mg, label, targeted, dispatchId, matchSubject);
  }

  public BaseClientContext.MergeScratchPad getMergeScratchPad(long dispatchId) {
    return m_delegate.getMergeScratchPad(dispatchId);
  }

  public boolean addRestoredMgram(IMgram msg, boolean durableSMORestore, boolean fromRemoteBroker)
    throws EDuplicateKey, InterruptedException {

    // EDuplicateKey and InterruptedException raised by the delegate pass straight to the caller;
    // the wrapper catches nothing.
    return m_delegate.addRestoredMgram(msg, durableSMORestore, fromRemoteBroker);
  }

  /**
   * Cancels the restore of messages.
   */
  public void cancelMsgRestore()
  {
    m_delegate.cancelMsgRestore();
  }

  /**
   * Returns true if the restore of messages has been cancelled.
   */
  public boolean isMsgRestoreCancelled()
  {
    return m_delegate.isMsgRestoreCancelled();
  }

  /**
   * {@inheritDoc}
   */
  public void createMsgRestorerAndStart(boolean durableSMO,
                                        boolean doRemoteRestorePhases,
                                        boolean isRestoringBroker) {

    m_delegate.createMsgRestorerAndStart(durableSMO, doRemoteRestorePhases, isRestoringBroker);
  }


  public final void acknowledge(IMgram ack)
    throws InterruptedException {

    // Final, and forwarded to m_delegate rather than routed through m_delegator, so no wrapper can
    // intercept this single-argument acknowledge; the four-argument form below is overridable.
    m_delegate.acknowledge(ack);
  }

  /**
   * Passes on an acknowledgement.
   *
   * @param txnCommit true if the ack is part of a transaction commit
   */
  public void acknowledge(long trackNum,
                          boolean txnCommit,
                          IMgram ackMsg,
                          IMgram msg)
    throws InterruptedException {

    m_delegate.acknowledge(trackNum, txnCommit, ackMsg, msg);
  }

  /**
   * Common processing logic for handling acks.
   *
   * @param trackNum tracking number for ack
   * @param txnCommit true if the ack is part of a transaction commit
   * @param ackMsg is the acknowledgement message
   * @param correspondingMgram is the mgram being acked, it could be null
   */
  public void handleNormalAck(long trackNum, boolean txnCommit, IMgram ackMsg, IMgram correspondingMgram) {

    m_delegate.handleNormalAck(trackNum, txnCommit, ackMsg, correspondingMgram);
  }

  public ClientContextMgramQueue getOutQueue() {
    return m_delegate.getOutQueue();
  }

  public IMgram getPendingGuar(long trackNum) {
    return m_delegate.getPendingGuar(trackNum);
  }

  public IMgram getPendingQMessage(long ackTracking) {
    return m_delegate.getPendingQMessage(ackTracking);
  }

  public IClientContext redirectAckForward(long clientID) {
    return m_delegate.redirectAckForward(clientID);
  }

  public void txnAcknowledge(long trackNum, IMgram correspondingMgram)
    throws InterruptedException {

    m_delegate.txnAcknowledge(trackNum, correspondingMgram);
  }

  /**
   * Acknowledges a queue message.
   *
   * @param trackNum   tracking number for ack
   * @param commit   true if the ack is part of a transaction commit
   * @param ack   the acknowledgement message
   * @return IMgram the acknowledged queue msg
   */
  public IMgram acknowledgeQueue(long trackNum, boolean commit, IMgram ack)
    throws InterruptedException {

    // Returns the queue message the delegate reports as acknowledged, unchanged, with any
    // InterruptedException passing through.
    return m_delegate.acknowledgeQueue(trackNum, commit, ack);
  }

  public void sendSecurityError(int errNo) {
    m_delegate.sendSecurityError(errNo);
  }

  public boolean isAdminGroup()
  {
    return m_delegate.isAdminGroup();
  }

  /**
   * Pings the client if it has been idle.
   *
   * @param preemptingRootId
   *           id of the root attempting to join the CC
   * @throws InterruptedException
   */
  public void pingIfIdle(long preemptingRootId) throws InterruptedException
  {
    m_delegate.pingIfIdle(preemptingRootId);
  }

  /**
   * Called when a ping reply has been received.
   */
  public void pingReplyRcvd() {
    m_delegate.pingReplyRcvd();
  }

  /**
   * {@inheritDoc}
   */
  public void connect(AgentConnection conn, boolean connectedInterbroker, short initialAckMode) throws EConnectFailure {
    // EConnectFailure raised by the delegate reaches the caller unchanged.
    m_delegate.connect(conn, connectedInterbroker, initialAckMode);
  }

  public void resume(AgentConnection conn, boolean inter, short ackMode)
    throws EAssertFailure,
           InterruptedException,
           EConnectionNotResumable {
    // All three declared exceptions of resume come from the delegate and are rethrown without
    // handling.
    m_delegate.resume(conn, inter, ackMode);
  }


  public void resumePreempted() {
    m_delegate.resumePreempted();
  }


  public ClientConnectParms getClientConnectParms() {
    return m_delegate.getClientConnectParms();
  }

  public void setClientConnectParms(ClientConnectParms parms) {
    m_delegate.setClientConnectParms(parms);
  }

  public boolean startDelivery(Envelope req) {
    return m_delegate.startDelivery(req);
  }

  public void stopDelivery() {
    m_delegate.stopDelivery();
  }

  public void joinInDoubtTxns() throws InterruptedException {
    m_delegate.joinInDoubtTxns();
  }

  public void waitForRemoteRestoreDone() throws InterruptedException {
    m_delegate.waitForRemoteRestoreDone();
  }

  public void waitForStart() throws InterruptedException {
    m_delegate.waitForStart();
  }

  public long getPostponedMessageSaves()
  {
    return m_delegate.getPostponedMessageSaves();
  }

  public void initialRemoteRestoreComplete(MsgRestorePos restorePos) throws InterruptedException {
    m_delegate.initialRemoteRestoreComplete(restorePos);
  }

  public boolean finalRemoteRestoreComplete(MsgRestorePos restorePos) throws InterruptedException {
    return m_delegate.finalRemoteRestoreComplete(restorePos);
  }

  public void initialRestoreComplete(MsgRestorePos restorePos) {
    m_delegate.initialRestoreComplete(restorePos);
  }

  public void restoreComplete(MsgRestorePos restorePos) {
    m_delegate.restoreComplete(restorePos);
  }

  public void releaseWaitQueue()
  {
    m_delegate.releaseWaitQueue();
  }

  public void restoreUnsentQMsgs(boolean sync)
  {
    m_delegate.restoreUnsentQMsgs(sync);
  }

  /**
   * Waits for any existing queue message saves to be done.
   */
  public void waitForLogQMsgFlush() {
    m_delegate.waitForLogQMsgFlush();
  }

  /**
   * {@inheritDoc}
   */
  public void disconnect(boolean sync) {
    // sync is passed through untouched, so whether disconnect blocks is decided entirely by the
    // delegate.
    m_delegate.disconnect(sync);
  }

  /**
   * Indicate that disconnect is pending but is being postponed.
   *
   * @return true if postponed, false if disconnect queued
   */
  public boolean postponeDisconnect()
  {
    return m_delegate.postponeDisconnect();
  }

  /**
   * Determine if a disconnect is pending.
   */
  public boolean isDisconnectPending()
  {
    return m_delegate.isDisconnectPending();
  }

  /**
   * Returns true if this CC is a pending reconnect.
   */
  public boolean isPendingReconnect()
  {
    return m_delegate.isPendingReconnect();
  }

  /**
   * Determines if connection associated with this client context
   * can resume after being disconnected.
   */
  public boolean isResumable()
  {
    return m_delegate.isResumable();
  }

  public long getTimerId() {
    return m_delegate.getTimerId();
  }

  /**
   * EClientNotRegistered from the delegate is not caught, so callers of a wrapped context must
   * handle it exactly as for the bare one.
   */
  public long getRootId() throws EClientNotRegistered {
    return m_delegate.getRootId();
  }

  public boolean okToDispatchQueueMsgs(IMinEnqueuePriorityListener listener) {
    return m_delegate.okToDispatchQueueMsgs(listener);
  }

  public boolean okToDispatch(IMinEnqueuePriorityListener iMinEnqueueListener) {
    return m_delegate.okToDispatch(iMinEnqueueListener);
  }

  /**
   * Determine if remote message delivery can proceed.
   */
  public boolean okToDispatchRemote()
  {
    return m_delegate.okToDispatchRemote();
  }

  public boolean isMgramQueueEmpty() {
    return m_delegate.isMgramQueueEmpty();
  }

  public IMgram getNextMgram() {
    return m_delegate.getNextMgram();
  }

  public Object waitNextMgram() throws InterruptedException {
    return m_delegate.waitNextMgram();
  }

  public int getMinSendPriority(PublishLimiterNotify notifyLimiter) {
    return m_delegate.getMinSendPriority(notifyLimiter);
  }

  public void clearExpiredMsgs() throws InterruptedException {
    m_delegate.clearExpiredMsgs();
  }

  /**
   * The Vector is handed over as the same object, so any change the delegate makes to it is
   * visible to the caller afterwards.
   */
  public void handleExpiredMsgs(Vector expiredMsgs) throws InterruptedException {
    m_delegate.handleExpiredMsgs(expiredMsgs);
  }

  public void clearDbExpiredMsg(long msgId) {
    m_delegate.clearDbExpiredMsg(msgId);
  }

  public void handleNewPreviousBrokerNotification(long senderID) throws InterruptedException {
    m_delegate.handleNewPreviousBrokerNotification(senderID);
  }

  public void handleRemoteRestoreDone() throws InterruptedException {
    m_delegate.handleRemoteRestoreDone();
  }

  public void addAcknowledgment(long trackNum)
  {
    m_delegate.addAcknowledgment(trackNum);
  }

  /**
   * Returns the connection channel for this connection.
   *
   * @return connection channel
   */
  public int getChannel()
  {
    return m_delegate.getChannel();
  }

  public byte getClientSessionVer() {
    return m_delegate.getClientSessionVer();
  }

  public void prepareDisconnect(int disc_code) {
    m_delegate.prepareDisconnect(disc_code);
  }

  public void sendPriorityPush(IMgram m, int saved_priority, int pushPriority) {
    m_delegate.sendPriorityPush(m, saved_priority, pushPriority);
  }

  public void sendThrough(IMgram mg) {
    m_delegate.sendThrough(mg);
  }

  /**
   * This method is called when we want to set the min send priority.
   */
  public void setMinSendPriority(int newPriority) {
    m_delegate.setMinSendPriority(newPriority);
  }

  /**
   * Makes a recovered group DNR pending for later completion.
   *
   * @param msg DNR to be sent
   */
  public boolean setRecoveredGroupDNRPending(IMgram msg) {
    return m_delegate.setRecoveredGroupDNRPending(msg);
  }

  /**
   * onStateChanged and setState are overridable, unlike getState; a subclass intercepting them
   * still reports the delegate's state through getState.
   */
  public boolean onStateChanged(int newState) {
    return m_delegate.onStateChanged(newState);
  }

  public boolean setState(int currentState) {
    return m_delegate.setState(currentState);
  }

  public boolean needsGuarAck() {
    return m_delegate.needsGuarAck();
  }

  public void rcvdGuarQMsg(long trkId, IMsgTracker xOnceTracker) {
    m_delegate.rcvdGuarQMsg(trkId, xOnceTracker);
  }

  public void rcvdGuarMsg(long trkId, IMsgTracker xOnceTracker) {
    m_delegate.rcvdGuarMsg(trkId, xOnceTracker);
  }

  public List getGuarQMsgTrkNums() {
    return m_delegate.getGuarQMsgTrkNums();
  }

  public int getPendingQCount() {
    return m_delegate.getPendingQCount();
  }

  public int getPendingGuarCount() {
      return m_delegate.getPendingGuarCount();
  }

  public List getGuarMsgTrkNums() {
    return m_delegate.getGuarMsgTrkNums();
  }

  public void sendQAck(long trk, IMgram mgram) {
    m_delegate.sendQAck(trk, mgram);
  }

  public void setQAckPendingConfirm(long oldTrk, long backTrk) {
    m_delegate.setQAckPendingConfirm(oldTrk, backTrk);
  }

  public List getUnconfirmedGuarQAcks() {
    return m_delegate.getUnconfirmedGuarQAcks();
  }

  /**
   * Re-enters the chain at the root: the tracking number is the message's guaranteed tracking
   * number and the redirect target comes from its broker handle. The root's three-argument sendAck
   * then runs, so an outer wrapper's override sees the ack before it travels down. Requires a
   * non-null m_delegator and a message with a broker handle.
   */
  public final void sendAck(IMgram msg) {

    // Use delegator to send ACK.
    m_delegator.sendAck(msg.getGuarenteedTrackingNum(), msg, msg.getBrokerHandle().getRedirectAckTarget());
  }

  /**
   * Same route through the root, but the caller supplies the tracking number instead of using the
   * message's guaranteed one; the redirect target still comes from the message's broker handle.
   */
  public final void sendAck(long trk, IMgram msg) {
    m_delegator.sendAck(trk, msg, msg.getBrokerHandle().getRedirectAckTarget());
  }

  /**
   * Unlike the shorter sendAck overloads, error acks go straight to m_delegate, so outer wrappers
   * do not see them unless the error ack is called on them directly.
   */
  public void sendErrorAck(IMgram mgram, short errorCode, boolean isQueueMsg) {
    m_delegate.sendErrorAck(mgram, errorCode, isQueueMsg);
  }

  /**
   * Overridable end point for both shorter overloads. This base version forwards down, so in a
   * chain with no override the ack passes through each wrapper's copy of this method until it
   * reaches the bottom context.
   */
  public void sendAck(long trk, IMgram msg, long redirectClient) {
    m_delegate.sendAck(trk, msg, redirectClient);
  }

  public void setGuarAckPendingConfirm(long oldTrk, long backTrk) {
    m_delegate.setGuarAckPendingConfirm(oldTrk, backTrk);
  }

  public List getUnconfirmedGuarAcks() {
    return m_delegate.getUnconfirmedGuarAcks();
  }

  public boolean handleGuarQAckAck(long trk) {
      return m_delegate.handleGuarQAckAck(trk);
  }

  public boolean handleGuarAckAck(long trk) {
      return m_delegate.handleGuarAckAck(trk);
  }

  /**
   * The tracking-number lists are handed to the delegate as the same objects; the wrapper neither
   * copies nor inspects them.
   */
  public void guarQAcksDone(List trks) {
    m_delegate.guarQAcksDone(trks);
  }

  public void guarAcksDone(List trks) {
    m_delegate.guarAcksDone(trks);
  }

  public void notifyRequestsPendingReply(List trkTbl)
  {
    m_delegate.notifyRequestsPendingReply(trkTbl);
  }

  public void rcvdXORequest(long tracking, IMgram mgram)
  {
    m_delegate.rcvdXORequest(tracking, mgram);
  }

  public void prepareXOReply(long tracking, IMgram mgram)
  {
    m_delegate.prepareXOReply(tracking, mgram);
  }

  public void sendReply(int reqId, IMgram mgram)
  {
    m_delegate.sendReply(reqId, mgram);
  }

  public boolean handleXOReplyAck(long trk)
  {
    return m_delegate.handleXOReplyAck(trk);
  }

  public List getPendingReplies()
  {
    return m_delegate.getPendingReplies();
  }

  public boolean isXOnce()
  {
    return m_delegate.isXOnce();
  }

  public IMgram removeQMsgPendingAck(long trk)
  {
    return m_delegate.removeQMsgPendingAck(trk);
  }

  public IMgram removeMsgPendingAck(long trk)
  {
    return m_delegate.removeMsgPendingAck(trk);
  }

  public void inDoubtQMsgAcked(long trk)
  {
    m_delegate.inDoubtQMsgAcked(trk);
  }

  public void inDoubtMsgAcked(long trk)
  {
    m_delegate.inDoubtMsgAcked(trk);
  }

  /**
   * All three lists are passed as the same objects, so any entries the delegate removes or adds
   * are seen by the caller after return.
   */
  public void allInDoubtMsgsAcked(List leavePendingQ, List leavePendingGuar, List leavePendingRsp) {

    m_delegate.allInDoubtMsgsAcked(leavePendingQ, leavePendingGuar, leavePendingRsp);
  }

  public void expireInDoubt()
  {
    m_delegate.expireInDoubt();
  }

  public boolean hasInDoubtState()
  {
    return m_delegate.hasInDoubtState();
  }

  public void setInDoubtTime() {
    m_delegate.setInDoubtTime();
  }

  public long getInDoubtTime() {
    return m_delegate.getInDoubtTime();
  }

  public void sendAckAck(IMgram corrMgram)
  {
    m_delegate.sendAckAck(corrMgram);
  }


  public List getPendingRequests()
  {
    return m_delegate.getPendingRequests();
  }


  /**
   * The CWADS active, previous and restoring broker getters and setters keep no copy in the
   * wrapper; each getter returns what the delegate reports at call time.
   */
  public void setCWADSActiveBroker(IClientContext brokercc, boolean SMOtoNonSMODowngrade)
  {
    m_delegate.setCWADSActiveBroker(brokercc, SMOtoNonSMODowngrade);
  }


  public IClientContext getCWADSActiveBroker() {
    return m_delegate.getCWADSActiveBroker();
  }


  public IClientContext getCWADSPreviousBroker() {
    return m_delegate.getCWADSPreviousBroker();
  }


  public void setCWADSPreviousBroker(IClientContext previousBroker)
  {
    m_delegate.setCWADSPreviousBroker(previousBroker);
  }


  public IClientContext getCWADSRestoringBroker()
  {
    return m_delegate.getCWADSRestoringBroker();
  }


  public void setDurableBrokerSubscription(BrokerSubscription durSub) {
    m_delegate.setDurableBrokerSubscription(durSub);
  }


  public BrokerSubscription getDurableBrokerSubscription() {
    return m_delegate.getDurableBrokerSubscription();
  }


  public void setCWADSRestoringBroker(IClientContext restoringBroker)
  {
    m_delegate.setCWADSRestoringBroker(restoringBroker);
  }

  /**
   * Puts a publisher under initial restore flow control.
   */
  public void initRestoreFlowControlPublisher(PublishLimiter pubLimiter)
  {
    m_delegate.initRestoreFlowControlPublisher(pubLimiter);
  }

  /**
   * Releases any publishers blocked during initial restore.
   */
  public void releaseInitRestoreBlockedPublishers()
  {
    m_delegate.releaseInitRestoreBlockedPublishers();
  }

  /**
   * Gets the special group subscription if one was created.
   */
  public BrokerSubscription getSpecialGroupSubscription()
  {
    return m_delegate.getSpecialGroupSubscription();
  }

  /**
   * Checks the special group subscription of this CC.
   */
  public void checkSpecialGroupSubscription()
  {
    m_delegate.checkSpecialGroupSubscription();
  }

  /**
   * Received a single target message so it can be checked for special
   * group processing.
   */
  public void rcvdSingleTargetMsg(IMgram msg)
  {
    m_delegate.rcvdSingleTargetMsg(msg);
  }

  public boolean isRemoteNode() {
    return m_delegate.isRemoteNode();
  }

  public String getRemoteNode() {
    return m_delegate.getRemoteNode();
  }

  public void setRemoteNode(String nodeName) {
    m_delegate.setRemoteNode(nodeName);
  }

  public String getTargetNodeName() {
    return m_delegate.getTargetNodeName();
  }

  public String getNodeNameForRemoteBroker() {
    return m_delegate.getNodeNameForRemoteBroker();
  }

  public IAgentQueue getLocalQueue() {
    return m_delegate.getLocalQueue();
  }

  public String getLocalQueueName() {
    return m_delegate.getLocalQueueName();
  }

  public void notifySave(IMgram message, boolean postponedSave) {
    m_delegate.notifySave(message, postponedSave);
  }

  public long getLastConnectedTime() {
    return m_delegate.getLastConnectedTime();
  }

  public void setLastConnectedTime(long lastConnectedTime) {
    m_delegate.setLastConnectedTime(lastConnectedTime);

  }

  public IProxyHandle getProxyHandle() {
    return m_delegate.getProxyHandle();
  }

  public IProxyingHandle getProxyingHandle() {
    return m_delegate.getProxyingHandle();
  }

  public short getAckMode() {
    return m_delegate.getAckMode();
  }

  public void setAckMode(short ackMode) {
    m_delegate.setAckMode(ackMode);
  }

  public IWindowAckManager getWindowAckManager() {
    return m_delegate.getWindowAckManager();
  }

  public IXOnceHandle getXOnceHandle() {
    return m_delegate.getXOnceHandle();
  }

  public void releasePendingReconnectGuars(boolean onlyFromRemote) {
    m_delegate.releasePendingReconnectGuars(onlyFromRemote);
  }

  public ICCGuarDoubtManager getGuarDoubtManager() {
    return m_delegate.getGuarDoubtManager();
  }

  /**
   * sync is passed through, and InterruptedException from the delegate propagates unchanged.
   */
  public void reconnectTimeOutExpired(boolean sync) throws InterruptedException {
    m_delegate.reconnectTimeOutExpired(sync);

  }

  public void waitForPendingResumeAttempt() throws InterruptedException {
    m_delegate.waitForPendingResumeAttempt();

  }

  public void setAttemptingResume(boolean attemptingResume) {
    m_delegate.setAttemptingResume(attemptingResume);

  }

  public boolean isResumeAttemptInProgress() {
    return m_delegate.isResumeAttemptInProgress();
  }

  public boolean goodResumeCredentials(IResumeCredentials credentials) {
    return m_delegate.goodResumeCredentials(credentials);
  }

  /**
   * timeout goes to the delegate untouched; its unit and the meaning of the boolean result belong
   * to the delegate.
   */
  public boolean waitForOffloadedMsgs(int timeout) throws InterruptedException
  {
    return m_delegate.waitForOffloadedMsgs(timeout);
  }

  public int getFlowToDisk()
  {
    return m_delegate.getFlowToDisk();
  }

  public void setFlowToDisk(int flag)
  {
    m_delegate.setFlowToDisk(flag);
  }

  public void releasePublishersBlockedOnDbSpace()
  {
    m_delegate.releasePublishersBlockedOnDbSpace();
  }

  /**
   * Both flow-control checks return the delegate's boolean; the wrapper neither blocks nor
   * releases publishers itself.
   */
  public boolean dbSpaceFlowControlPublisher(PublishLimiter pubLimiter)
  {
    return m_delegate.dbSpaceFlowControlPublisher(pubLimiter);
  }

  public boolean flowToDiskFlowControlPublisher(PublishLimiter pubLimiter)
  {
    return m_delegate.flowToDiskFlowControlPublisher(pubLimiter);
  }

  public boolean useFlowToDisk()
  {
    return m_delegate.useFlowToDisk();
  }

  public IActivityMonitorHandle getActivityMonitorHandle()
  {
    return m_delegate.getActivityMonitorHandle();
  }

  public boolean hasStoppedPublishers()
  {
    return m_delegate.hasStoppedPublishers();
  }

  public boolean checkRestoringState()
  {
    return m_delegate.checkRestoringState();
  }

  public boolean isWaitingForRestoreSpace()
  {
    return m_delegate.isWaitingForRestoreSpace();
  }

  public void setGroupSubscriptionCC(GroupSubscriptionClientContext gscc)
  {
    m_delegate.setGroupSubscriptionCC(gscc);
  }


  public GroupSubscriptionClientContext getGroupSubscriptionCC() {
    return m_delegate.getGroupSubscriptionCC();
  }

  public boolean isGroupSubscriptionMember() {
    return m_delegate.isGroupSubscriptionMember();
  }

  public boolean isGroupSubscription() {
    return m_delegate.isGroupSubscription();
  }

  public void processGroupMemberMgram(IMgram msg,
                                      PublishLimiter pubLimiter,
                                      IClientContext cc,
                                      boolean jms_redelivery,
                                      boolean inDoubt,
                                      boolean setSuccessorBit)
  {
    m_delegate.processGroupMemberMgram(msg, pubLimiter, cc,
                                       jms_redelivery, inDoubt, setSuccessorBit);
  }

  /**
   * Unlike its neighbours this never consults m_delegate, so a caller reaching the context through
   * a wrapper gets null even if the bare delegate would return a tracker.
   */
  public DurableCCTracker getDurableCCTracker() {
    // No tracker by default; subclasses may override.
    return null;
  }

  /**
   * In this point-to-point flow-control group every member is final except notifyPTPResumed, so
   * subclasses can hook only the resume notification.
   */
  public final IPTPFlowControlHandler getPTPFlowControlHandler() {
    return m_delegate.getPTPFlowControlHandler();
  }

  public final IFlowControllableOutputQueue getFlowControllableOutputQueue() {
    return m_delegate.getFlowControllableOutputQueue();
  }

  public final void notifyMsgEnqueued() {
    m_delegate.notifyMsgEnqueued();
  }

  public final void notifyPTPFlowControlRelease() {
    m_delegate.notifyPTPFlowControlRelease();
  }

  /**
   * Returns the delegate's client session version, the same value getClientSessionVer gives; no
   * separate peer value is consulted.
   */
  public final byte getPeerSessionVer() {
    return m_delegate.getClientSessionVer();
  }

  public void notifyPTPResumed(String destPattern) {
    m_delegate.notifyPTPResumed(destPattern);
  }

  /**
   * Adding and replacing legacy mappings can be overridden, but convertLegacySubjectAck and
   * getSubjectFilterId are final and always reach the delegate.
   */
  public void addLegacySubjectAckMapping(long newTracking, long mgramTracking)
  {
    m_delegate.addLegacySubjectAckMapping(newTracking, mgramTracking);
  }
  public void setLegacySubjectAckMappings(LongHashTable legacySubMsgIds)
  {
    // The LongHashTable is handed to the delegate as the same object; later changes the caller
    // makes to it are not isolated from the delegate.
    m_delegate.setLegacySubjectAckMappings(legacySubMsgIds);
  }

  public final void convertLegacySubjectAck(IMgram ack)
    throws InterruptedException
  {
    m_delegate.convertLegacySubjectAck(ack);
  }

  public final long getSubjectFilterId()
  {
    return m_delegate.getSubjectFilterId();
  }

  public boolean recheckRestoredMgram(IMgram msg)
  {
    return m_delegate.recheckRestoredMgram(msg);
  }

  /**
   * Final, so rechecking pending reconnect guarantees always runs the delegate's logic, while
   * recheckRestoredMgram just above stays overridable.
   */
  public final void recheckPendingReconnectGuars()
  {
    m_delegate.recheckPendingReconnectGuars();
  }

  public boolean waitForRegistryUpdate() throws InterruptedException
  {
    return m_delegate.waitForRegistryUpdate();
  }

  /**
   * beginRegistryUpdate and endRegistryUpdate forward separately; pairing a begin with its end is
   * left to the caller and the delegate.
   */
  public boolean beginRegistryUpdate()
  {
    return m_delegate.beginRegistryUpdate();
  }

  public void endRegistryUpdate()
  {
    m_delegate.endRegistryUpdate();
  }

  public boolean waitForRestoreSpace(IMgram msg) throws InterruptedException
  {
    return m_delegate.waitForRestoreSpace(msg);
  }

  public ICCSizeTracker getCCSizeTracker()
  {
    return m_delegate.getCCSizeTracker();
  }

  public long getCreationTime()
  {
    return m_delegate.getCreationTime();
  }

  public long getLastStateChangeTime()
  {
    return m_delegate.getLastStateChangeTime();
  }

  /**
   * The caller's map is passed through as the same object, so any entries the delegate puts into
   * it are visible to the caller afterwards.
   */
  public void appendConnectionMemberProperties(Map map) {
    m_delegate.appendConnectionMemberProperties(map);
  }

  public CCFlowControlTracker getCCFlowControlTracker()
  {
    return m_delegate.getCCFlowControlTracker();
  }

  public void setCCFlowControlTracker(CCFlowControlTracker ccfct) {
    m_delegate.setCCFlowControlTracker(ccfct);
  }

  public void msgDeleteDone(long trk) {
    m_delegate.msgDeleteDone(trk);
  }

  /**
   * The FastVector of group members is passed as the same object; adding and removing LBS info are
   * separate forwards keyed only by the tracking number.
   */
  public void addLBSWrapperInfo(long guarTrackNum, FastVector groupMembers) {
    m_delegate.addLBSWrapperInfo(guarTrackNum, groupMembers);
  }

  public void removeLBSWrapperInfo(long guarTrackNum) {
    m_delegate.removeLBSWrapperInfo(guarTrackNum);
  }

  /**
   * Group send and its release forward separately, and the caller's GroupMsgAllocationEvt object
   * reaches the delegate unchanged in both calls.
   */
  public int xOnceGroupSend(IMgram msg,
                            PublishLimiter pubLimiter,
                            Label opts,
                            GroupMsgAllocationEvt gmae)
  {
    return m_delegate.xOnceGroupSend(msg, pubLimiter, opts, gmae);
  }

  public void xOnceGroupSendRelease(GroupMsgAllocationEvt gmae)
  {
    m_delegate.xOnceGroupSendRelease(gmae);
  }

  public void addInDoubtXOGroupSend(GroupXOnceMsgAllocationTracker.GroupMsgAllocation gma,
                                    GroupSubscriptionClientContext gscc)
  {
    m_delegate.addInDoubtXOGroupSend(gma, gscc);
  }

  public ClientContextMgramQueue.InDoubtXOGroupSend removeInDoubtXOnceGroupSend(long trk) {
    return m_delegate.removeInDoubtXOnceGroupSend(trk);
  }

  public void onInDoubtXOGroupSendsResolved() {
    m_delegate.onInDoubtXOGroupSendsResolved();
  }

  /**
   * All four overflow-check members forward to the same delegate; the wrapper holds no
   * overflow-check state of its own.
   */
  public int getDbOverflowChecks()
  {
    return m_delegate.getDbOverflowChecks();
  }

  public void setDbOverflowChecks(int checks)
  {
    m_delegate.setDbOverflowChecks(checks);
  }

  public boolean performDbOverflowChecks()
  {
    return m_delegate.performDbOverflowChecks();
  }

  public void stopDbOverflowChecks()
  {
    m_delegate.stopDbOverflowChecks();
  }

  public void checkFTDNotifyEventRequired(boolean starting)
  {
    m_delegate.checkFTDNotifyEventRequired(starting);
  }
}
