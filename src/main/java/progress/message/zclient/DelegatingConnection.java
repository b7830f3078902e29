/*
 * Wraps an inner Connection, built in the constructor, and forwards most job, setting and
 * broker-query calls to it while keeping its own client address, principal and channel slot.
 * Connecting goes through a ConnectionManager: the host-based connect methods create one around
 * the inner connection, while the parent-based ones borrow the parent's manager and open a tunnel
 * over it. Reconnect and ping settings are stored here and copied into the manager only when it is
 * first created. Several low-level ack, flow-control and QoP operations throw RuntimeException,
 * and subclasses must supply the four send methods.
 */
package progress.message.zclient;

import java.applet.Applet;
import java.security.Principal;
import java.util.Hashtable;

import progress.message.client.EDefaultHandlerNotSet;
import progress.message.client.EGeneralException;
import progress.message.client.EInterrupted;
import progress.message.client.EInvalidApplicationId;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.EInvalidUserId;
import progress.message.client.ENetworkFailure;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.msg.IMgram;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;

/**
 * a <code>DelegatingConnection</code> instance is either just
 * like a generic <code>Connection</code>, and built on a single channel, or it
 * is attached to a parent connection and built on its channels.
 * Which is determined by the methods used to connect.
 */
public abstract class DelegatingConnection extends Connection
{
  /**
   * Inner connection that receives the forwarded calls; it is assigned once in the constructor and
   * never reassigned, so it is non-null after construction.
   */
  private Connection _delegate = null;
  /**
   * Null until the first connect; the host-based connects create it, and the parent-based connects
   * replace it with the parent's shared manager.
   */
  private ConnectionManager _delegateConnectionManager = null;
  /**
   * Default of 30000 ms; it is copied into the manager only when the manager is created, so
   * changing it afterwards does not reach an existing manager.
   */
  private long _reconnectInterval = 30000L;
  /**
   * Default of 0; it is handed to the manager the same way as the reconnect interval, only at
   * creation.
   */
  private long _reconnectTimeout = 0L;
  /**
   * Registered with the manager on every connect, and called by DelegateMessageHandler when the
   * broker-connection-dropped subject arrives.
   */
  private ConnectionListener _listener = null;
  /**
   * Set by assignAddresses from the principal name and application id; getClientId falls back to
   * it while the inner connection still reports 0.
   */
  private long _clientId = 0L;
  /**
   * A value of -1 means not requested; because each ping setter resets the other field to -1, at
   * most one of the two is non-negative at a time.
   */
  private long _desiredSyncPingInterval = -1L;
  private long _desiredAsyncPingInterval = -1L;


  public void setDelegateConnectionListener(ConnectionListener l){
    _listener = l;
  }


  public ConnectionListener getDelegateConnectionListener(){
    return _listener;
  }


  public boolean delegateConnected(){
    // Returns true only when the inner connection exists and reports itself connected.
    return (_delegate != null && _delegate.isConnected())?true:false;
  }


  public Connection getDelegate(){
    return _delegate;
  }


  public ConnectionManager getDelegateManager(){
    return _delegateConnectionManager;
  }


  /**
   * Affects only a manager created by a later connect; one that already exists keeps its old
   * value.
   */
  public void setReconnectInterval(long ms){
    _reconnectInterval = ms;
  }


  public long getReconnectInterval(){
    return _reconnectInterval;
  }


  public void setReconnectTimeout(long ms){
    _reconnectTimeout = ms;
  }


  public long getReconnectTimeout(){
    return _reconnectTimeout;
  }


// ==================  OVERRIDDEN METHODS FOR DELEGATION ================


  public long genPubTrackingNum(){
    // Tracking numbers and jobs live in the inner connection, so a job added here is the one that
    // replyInternal later finds through getJob.
    return _delegate.genPubTrackingNum();
  }


  public void addJob(long jid, Job j){
    _delegate.addJob(jid,j);
  }


  public Job getJob(long jid){
    return _delegate.getJob(jid);
  }


  public Job removeJob(long jid){
    return _delegate.removeJob(jid);
  }


  Object removeJobClass(long jid, Class c){
    return _delegate.removeJobClass(jid, c);
  }


  public void terminateJob(long tracking, int status){
    _delegate.terminateJob(tracking, status);
  }


  void terminateSyncOps(int i)
  {
    _delegate.terminateSyncOps(i);
  }


  public void resolveJob(Job j){
    _delegate.resolveJob(j);
  }


  public int addRequest(Job j){
    return _delegate.addRequest(j);
  }


  /**
   * Throws on every call, whatever the connection state is.
   */
  public synchronized Solicitation[] getSolicitations()
    throws ENetworkFailure, ESecurityPolicyViolation, EGeneralException{
    throw new RuntimeException("DelegatingConnection.getSolicitations(): unsupported");
  }


  public Solicitation getSolicitation(Envelope e){
    throw new RuntimeException("DelegatingConnection.getSolicitation(): unsupported");
  }


  /**
   * Served from this object's own superclass state rather than from the inner connection.
   */
  public Subscription[] getBrokerSubscriptions()
    throws EInvalidSubjectSyntax, ENetworkFailure, ESecurityPolicyViolation, EGeneralException{
    // pass through
    return super.getBrokerSubscriptions();
  }


  void removeSubscription(ISubject subject){
    // pass through
    super.removeSubscription(subject);
  }


  Subscription addSubscription(ISubject subject){
    // pass through
    return super.addSubscription(subject);
  }


  public void setApplet(Applet applet){
    _delegate.setApplet(applet);
  }


  public void setProperties(Hashtable props){
    _delegate.setProperties(props);
  }


  public boolean isAppletConnection(){
    return _delegate.isAppletConnection();
  }


  /**
   * Clears the sync setting so that connect replays only this async value; when no manager exists
   * yet, the value is only stored until connect creates one.
   */
  public synchronized void setAsyncPingInterval(long interval){
    _desiredAsyncPingInterval = interval;
    _desiredSyncPingInterval  = -1L;
    if (_delegateConnectionManager != null){
      _delegateConnectionManager.requestSetAsyncPingInterval(interval);
    }
  }


  /**
   * Mirror of setAsyncPingInterval: it stores the sync value, clears the async one, and forwards
   * only if a manager already exists.
   */
  public synchronized void setSyncPingInterval(long interval){
      _desiredSyncPingInterval = interval;
      _desiredAsyncPingInterval = -1L;
      if (_delegateConnectionManager != null){
          _delegateConnectionManager.requestSetSyncPingInterval(interval);
      }

  }


  public void setClientData(ClientData c){
    _delegate.setClientData(c);
  }


  ClientData getClientData(){
    return _delegate.getClientData();
  }


  public void setEnableLoadBalancing(boolean t){
    _delegate.setEnableLoadBalancing(t);
  }


  boolean isLoadBalancingEnabled(){
    return _delegate.isLoadBalancingEnabled();
  }


  public void setEnableFaultTolerance(boolean t){
    _delegate.setEnableFaultTolerance(t);
  }


  public boolean isFaultToleranceEnabled(){
    return _delegate.isFaultToleranceEnabled();
  }


  public void setFailoverReconnectTimeout(long l){
    _delegate.setFailoverReconnectTimeout(l);
  }


  long getFailoverReconnectTimeout(){
    return _delegate.getFailoverReconnectTimeout();
  }


  public void setInitialConnectTimeout(long timeout){
    _delegate.setInitialConnectTimeout(timeout);
  }


  long getInitialConnectTimeout(){
    return _delegate.getInitialConnectTimeout();
  }


  public void setTxBufferSize(long l){
    _delegate.setTxBufferSize(l);
  }


  long getTxBufferSize(){
    return _delegate.getTxBufferSize();
  }


  public long getNegotiatedTxBufferSize(){
    return _delegate.getNegotiatedTxBufferSize();
  }


  /**
   * Kept in this object's own field, so the inner connection's setting stays unchanged.
   */
  protected void setStandbyBrokerConnectAllowed(boolean t){
    // do not forward
    m_standbyBrokerConnectAllowed = t;
  }


  boolean standbyBrokerConnectAllowed(){
    // do not forward
    return m_standbyBrokerConnectAllowed;
  }


  public void setLastSocketId(long lastSocketId){
    _delegate.setLastSocketId(lastSocketId);
  }


  public long getLastSocketId(){
    return _delegate.getLastSocketId();
  }


  void setRedirectedHost(String nh){
    throw new RuntimeException("DelegatingConnection.setRedirectedHost(): unsupported");
  }


  public void setDisableConnectException(boolean b){
    throw new RuntimeException("DelegatingConnection.setDisableConnectException(): unsupported");
  }


  public void setFollowRedirect(boolean b){
    _delegate.setFollowRedirect(b);
  }


  public boolean getFollowRedirect(){
    return _delegate.getFollowRedirect();
  }


  public byte getBrokerSessionVer(){
    return _delegate.getBrokerSessionVer();
  }


  public String getBrokerURL(){
    return _delegate.getBrokerURL();
  }


  public String[] getStandbyBrokerURLs(){
    return _delegate.getStandbyBrokerURLs();
  }


  public String[] getLocalBrokerURLs(){
    return _delegate.getLocalBrokerURLs();
  }


  public String getHost(){
    return _delegate.getHost();
  }


  public int getPort(){
    return _delegate.getPort();
  }


  public String getPrefix(){
    return _delegate.getPrefix();
  }


  /**
   * Only enabling is forwarded; a request to disable throws before the inner connection is
   * touched.
   */
  public void setFlowControlDisabled(boolean disabled){
    if (disabled)
      throw new RuntimeException("setFlowControlDisabled: cannot disable");
    else
      _delegate.setFlowControlDisabled(disabled);
  }


  public boolean isFlowControlDisabled(){
    return _delegate.isFlowControlDisabled();
  }


  public short getAckMode(){
    return _delegate.getAckMode();
  }


  public void setAckMode(short ackMode){
    _delegate.setAckMode(ackMode);
  }


// =============================================================


  // constructor
  public DelegatingConnection(String appId, Principal principal, MessageHandler h)
    throws EGeneralException, EDefaultHandlerNotSet, EInvalidApplicationId, EInvalidUserId{

    // The superclass keeps the local client address and id state that assignAddresses and
    // getClientAddrSubject rely on.
    super(appId, principal, h); // local stuff for client addr/id

    DelegateMessageHandler delegateHandler = new DelegateMessageHandler();
    // The inner connection delivers its messages through this proxy, so DelegateMessageHandler
    // sees what the inner connection receives.
    MessageHandler proxy = new MessageHandler(delegateHandler, true, true);
    _delegate = new Connection(appId, principal, proxy);
  }


  /**
   * Cleans up only the inner connection; this object's superclass state is not cleaned here.
   */
  public synchronized void cleanUp()
  {
    _delegate.cleanUp();
  }


  /**
   * Intentionally empty, so delivery on the inner connection is not started from here.
   */
  public void startDelivery()
    throws EGeneralException
  {
    // do not forward
  }


  public void stopDelivery()
    throws EGeneralException
  {
    // do not forward
  }


  /**
   * Prefers the inner connection's id; for example, if the inner connection reports 0 before it
   * has an id, the value computed by assignAddresses is returned, and if both are 0 the result is
   * 0.
   */
  public long getClientId(){
    long cid = _delegate.getClientId();
    if (cid == 0)
      cid = _clientId;
    return cid;
  }


  public String getClientAddrSubject(){
    // A null or empty subject from the inner connection falls back to the one set locally by
    // assignAddresses.
    String addrSubj = _delegate.getClientAddrSubject();
    if (addrSubj == null || addrSubj.length() == 0)
      addrSubj = super.getClientAddrSubject();
    return addrSubj;
  }


  public String getApplicationId(){
    return _delegate.getApplicationId();
  }


  public int getChannel(){
    return _delegate.getChannel();
  }


  //-------------------------------------------------------------------------
  // Method:      assignChannelAddresses
  //-------------------------------------------------------------------------
  /**
   * used during channelling
   */
  //-------------------------------------------------------------------------
  protected void assignChannelAddresses(Connection parent)
  {
    // The parent must be a DelegatingConnection or the cast throws ClassCastException; the
    // addresses come from the parent's inner connection, not from the parent itself.
    Connection parentdelegate = ((DelegatingConnection)parent).getDelegate();
    _delegate.assignChannelAddresses(parentdelegate);
  }


  public Session getInternalSession(){
    return super.getInternalSession();
  }


  public Session getDefaultSession(){
    return super.getDefaultSession();
  }


  /**
   * Always reports false, whatever the inner connection uses.
   */
  public boolean isSecure(){
    return false;
  }


// ====================  OVERRIDDEN METHODS FOR VARIOUS FUNCTIONS =============


  public void connect(String[] hosts, boolean enableLoadBalancing,
                      boolean enableRandomize, int randomFactors[],
                      ClientData clientdata, IHttpProxyConfig pConfig,
                      boolean useConnectThread)
    throws EGeneralException {

    // On the first connect the manager is built around the inner connection and receives the
    // stored reconnect settings; the sync ping is checked first, although the setters leave at
    // most one of the two set.
    if (_delegateConnectionManager == null){ // not defined yet
      _delegateConnectionManager = new ConnectionManager(getDelegate());
      _delegateConnectionManager.setReconnectInterval(_reconnectInterval);
      _delegateConnectionManager.setReconnectTimeout(_reconnectTimeout);
      if (_desiredSyncPingInterval >= 0){
        _delegateConnectionManager.requestSetSyncPingInterval(_desiredSyncPingInterval);
      }
      else if (_desiredAsyncPingInterval >= 0){
        _delegateConnectionManager.requestSetAsyncPingInterval(_desiredAsyncPingInterval);
      }
    }
    // The listener is registered again on each connect, so one set after an earlier connect still
    // takes effect.
    if (_listener != null){
      _delegateConnectionManager.setConnectionListener(_listener, getDelegate());
    }
    _delegateConnectionManager.requestConnect(hosts, enableLoadBalancing,
                                              enableRandomize, randomFactors,
                                              clientdata, pConfig, useConnectThread);

    // Runs after requestConnect returns, filling in the client id and reply subject from the
    // principal.
    assignAddresses(); // set client addr info

    // A host-connected instance occupies channel zero in the shared brethren vector; disconnect
    // later clears the same slot.
    m_brethren.setElementAt(this, 0);  // assign to self (channel zero) only

  }


  //-------------------------------------------------------------------------
  // Method:      connect
  //-------------------------------------------------------------------------
  /**
   * explicitly connect this connection to a broker
   * <p>
   *
   * @param host          the url to a running broker
   * @exception           EGeneralException
   *                          If a connection error occurs with the broker
   */
  //-------------------------------------------------------------------------
  public boolean connect(String host, boolean useConnectThread)
    throws EGeneralException {
    // Same setup as the multi-host connect; it always returns true once requestConnect returns,
    // and failures surface as EGeneralException.
    if (_delegateConnectionManager == null){ // not defined yet
      _delegateConnectionManager = new ConnectionManager(getDelegate());
      _delegateConnectionManager.setReconnectInterval(_reconnectInterval);
      _delegateConnectionManager.setReconnectTimeout(_reconnectTimeout);
      if (_desiredSyncPingInterval >= 0){
        _delegateConnectionManager.requestSetSyncPingInterval(_desiredSyncPingInterval);
      }
      else if (_desiredAsyncPingInterval >= 0){
        _delegateConnectionManager.requestSetAsyncPingInterval(_desiredAsyncPingInterval);
      }
    }
    if (_listener != null){
      _delegateConnectionManager.setConnectionListener(_listener, getDelegate());
    }
    _delegateConnectionManager.requestConnect(host, useConnectThread);

    assignAddresses(); // set client addr info

    m_brethren.setElementAt(this, 0);  // assign to self (channel zero) only

    return true;
  }


  //-------------------------------------------------------------------------
  // Method:      connect
  //-------------------------------------------------------------------------
  /**
   * explicitly connect this connection to parent channel  (to a broker)
   */
  //-------------------------------------------------------------------------
  public void connect(Connection parent)
    throws EGeneralException
  {
    // Shares the parent's manager, so the parent must already have connected through a host-based
    // connect; otherwise this is null and the following calls fail.
    _delegateConnectionManager = ((DelegatingConnection)parent).getDelegateManager();
    if (_listener != null)
      _delegateConnectionManager.setConnectionListener(_listener, getDelegate());
    // The principal is copied before assignAddresses so that the client id and reply subject are
    // derived from the parent's user.
    m_principal = parent.getPrincipal();

    // tunnel to superior broker
    _delegateConnectionManager.requestTunnel(_delegate);

    // Shares the parent's brethren vector; super.assignChannelAddresses is the superclass version,
    // not this class's override, which forwards to the inner connections.
    m_brethren = parent.m_brethren;
    super.assignChannelAddresses(parent);

    assignAddresses();
  }


  //-------------------------------------------------------------------------
  // Method:      connect
  //-------------------------------------------------------------------------
  /**
   * explicitly connect this connection to parent channel  (to a broker)
   */
  //-------------------------------------------------------------------------
  public void connect(Connection parent, long parentID)
    throws EGeneralException
  {
    // Same sequence as connect(parent), except that parentID is passed to requestTunnel.
    _delegateConnectionManager = ((DelegatingConnection)parent).getDelegateManager();
    if (_listener != null)
        _delegateConnectionManager.setConnectionListener(_listener, getDelegate());
    m_principal = parent.getPrincipal();

    // tunnel to superior broker
    _delegateConnectionManager.requestTunnel(_delegate, parentID);

    m_brethren = parent.m_brethren;
    super.assignChannelAddresses(parent);

    assignAddresses();
  }


  //------------------------------------------------------------------------
  // Method:      disconnect
  //-------------------------------------------------------------------------
  /**
   * disconnects from the broker.
   * <p>
   * @param forced      boolean, if true, force connection closed immediately
   */
  //--------------------------------------------------------------------------
  public void disconnect(boolean forced) throws EGeneralException {
    try{
      // A channel-zero instance disconnects the whole manager; a channel instance closes only its
      // own tunnel.
      if (_delegate != null && super.getChannel() == 0){ // channel zero only
         _delegateConnectionManager.requestDisconnect(forced);
      }
      else{ // tunnel
        _delegateConnectionManager.requestTunnelClosed(_delegate, forced);
      }
    }
    finally{
      // de-register
      m_brethren.setElementAt(null, super.getChannel());
      // The finally block clears the channel slot and removes the listener even when the
      // disconnect request throws.
      _delegateConnectionManager.removeConnectionListener(_delegate);
    }
  }


  //---------------------------------------------------------------------------
  //Method:       assignAddresses
  //---------------------------------------------------------------------------
  private void assignAddresses(){

    // Does nothing when there is no principal; otherwise the id and reply subject use the
    // superclass application id, not the inner connection's.
    Principal principal = getPrincipal();
    String uid = null;
    if (principal != null){
      uid = principal.getName();
      _clientId = SessionConfig.stringToClientId(uid,
                                                 super.getApplicationId());
      // Reply subject who gets reply messages for this connection:
      m_clientAddrSubject =
        SessionConfig.getDirectedSubject(uid, super.getApplicationId(),
                                         LightweightAddrUtil.m_collective,
                                         uid, "reply");
    }
  }


  /**
   * Sends an envelope.
   *
   * @param env the Envelope to publish
   */
  //--------------------------------------------------------------------------
  public abstract void send(Envelope env)
    throws ENetworkFailure, EInterrupted, EFlowControlException;


  /**
   * Sends an envelope.
   *
   * @param env the Envelope to publish
   * @param callback the callback to be invoked with the outcome of this
   * send
   */
  //---------------------------------------------------------------------------
  public abstract void send(Envelope env, IMgramEnqueuedToSendListener callback)
    throws ENetworkFailure, EInterrupted, EFlowControlException;


  /**
   * Sends an mgram.
   *
   * @param mgram the mgram to submit for delivery
   * @param callback the callback to be invoked with the outcome of this
   * send
   */
  //---------------------------------------------------------------------------
  public abstract void send(IMgram mgram, IMgramEnqueuedToSendListener callback);


  /**
   * Sends an mgram.
   *
   * @param mgram the mgram to submit for delivery
   */
  //---------------------------------------------------------------------------
  public abstract void send(IMgram mgram);

  /**
   * This and the ack, flow-control, QoP and socket-id operations below throw RuntimeException on
   * every call.
   */
  public void flowControlMgramReceived(IMgram m)
  {
    throw new RuntimeException("DelegatingConnection.flowControlMgramReceived(): unsupported");
  }


  IMgram sendAck(long tracking)
  {
    throw new RuntimeException("DelegatingConnection.sendAck(): unsupported");
  }


  IMgram sendAck(long tracking, boolean onTxn, int txnId, long clientID)
  {
    throw new RuntimeException("DelegatingConnection.sendAck(): unsupported");
  }


  void sendQAck(long tracking, boolean onTxn, int txnId, long clientID)
  {
    throw new RuntimeException("DelegatingConnection.sendQAck(): unsupported");
  }


  void sendSynchronousAck(long tracking, boolean onTxn, int txnId)
    throws ENetworkFailure, ESecurityPolicyViolation, EGeneralException
  {
    throw new RuntimeException("DelegatingConnection.sendSynchronousAck(): unsupported");
  }


  void sendSynchronousQAck(long tracking, boolean onTxn, int txnId)
    throws ENetworkFailure, ESecurityPolicyViolation, EGeneralException
  {
    throw new RuntimeException("DelegatingConnection.sendSynchronousQAck(): unsupported");
  }


  void sendSynchronousQAck(long tracking, boolean onTxn, int txnId, long clientId)
    throws ENetworkFailure, ESecurityPolicyViolation, EGeneralException
  {
    throw new RuntimeException("DelegatingConnection.sendSynchronousQAck(): unsupported");
  }


  void sendFlowControlMgram(int priority)
  {
    throw new RuntimeException("DelegatingConnection.sendFlowControlMgram(): unsupported");
  }


  void sendIntegrityFailure(long tracking)
  {
    throw new RuntimeException("DelegatingConnection.sendIntegrityFailure(): unsupported");
  }


  public byte getInternalQop(int[] subject, String identifier)
  {
    throw new RuntimeException("DelegatingConnection.getInternalQop(): unsupported");
  }


  public ClientQopCache getQopCache()
  {
    throw new RuntimeException("DelegatingConnection.getQopCache(): unsupported");
  }


  protected void createQopCache()
  {
    throw new RuntimeException("DelegatingConnection.createQopCache(): unsupported");
  }


  public void setSocketId(long id)
  {
    throw new RuntimeException("DelegatingConnection.setSocketId(): unsupported");
  }


  /**
   * hands the reply to the request job registered under the reply's
   * tracking number
   */
  protected void replyInternal(Envelope reply)
    throws ENoTrackingNum
  {

    // The int reply tracking is widened and masked to its low 32 bits as unsigned; for example, a
    // tracking of -1 becomes jid 4294967295 rather than -1.
    int replyTracking = reply.getReplyTracking();
    long jid = replyTracking & 0xFFFFFFFFL;
    // Looks the job up in the inner connection, and the cast below requires it to be a Request.
    Job j = getJob(jid); // get it straight from the superior connection

    ((Request)j).setReply(reply);
  }


  // replyInternal with the job passed in the call
  protected void replyInternal(Job j, Envelope reply)
    throws ENoTrackingNum
  {
    ((Request)j).setReply(reply);
  }


  protected void dispatchLocalEnv(Envelope e)
  {
    // Dispatches through this object's own message sorter rather than the inner connection.
    m_msgSorter.dispatchLocalEnv(e);
  }


  // ------------------------------------------------------------------------------
  class DelegateMessageHandler implements IMessageHandler
  {
    /**
     * Reacts to one system subject only; any other message reaching the inner connection is
     * ignored here.
     */
    public void handleMessage(Session s, Envelope env)
    {
      if (env.getMessage().getSubject().getSubjectString().equals("$SYS.client.brokerConnectionDropped") &&
          _listener != null){
        // Reports the inner connection, not this object, with the reason text and code -5.
        _listener.disconnected(_delegate, "connection dropped", -5);
      }
    }
  } // end class DelegateMessageHandler


} // end class DelegatingConnection
