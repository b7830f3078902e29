package progress.message.jimpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.ServerSession;
import javax.jms.TransactionRolledBackException;

import org.w3c.dom.Document;

import progress.message.client.EAlreadyConnected;
import progress.message.client.EAlreadyInTransaction;
import progress.message.client.EAnonymousConnectionDisallowed;
import progress.message.client.EChannelTransactionFailure;
import progress.message.client.EClientNotRegistered;
import progress.message.client.EConnectionLimitExceeded;
import progress.message.client.EDefaultHandlerNotSet;
import progress.message.client.EGeneralException;
import progress.message.client.EInterrupted;
import progress.message.client.EInvalidApplicationId;
import progress.message.client.EInvalidUserId;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENoSubscribersFound;
import progress.message.client.ENotConnected;
import progress.message.client.ENotInTransaction;
import progress.message.client.EParameterIsNull;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ESubjectNotSet;
import progress.message.client.ETimeout;
import progress.message.client.ETransactionFailure;
import progress.message.client.ETransactionRollbackByBroker;
import progress.message.client.EUnauthorizedHttpNode;
import progress.message.client.EUnauthorizedOverrideDestination;
import progress.message.client.EUnknownTransaction;
import progress.message.client.EUnusableConnection;
import progress.message.client.EUserAlreadyConnected;
import progress.message.client.prAccessor;
import progress.message.jclient.ChannelActiveException;
import progress.message.jclient.Constants;
import progress.message.jclient.DestinationFactory;
import progress.message.jclient.JMSAsynchronousDeliveryException;
import progress.message.jclient.JMSSendTimeoutException;
import progress.message.jclient.MultiDestination;
import progress.message.jclient.MultipartMessage;
import progress.message.jclient.XMLMessage;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.util.Lock;
import progress.message.zclient.DebugObject;
import progress.message.zclient.EConnectionClosing;
import progress.message.zclient.EFlowControlException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IJobCompletionListener;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.IRejectionListener;
import progress.message.zclient.Job;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.RejectionTracker;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subscription;

public class Session extends DebugObject implements progress.message.jclient.Session, IJobCompletionListener, IRejectionListener
{
  private static final String XMESSAGE_FACTORY_CLASS = "progress.message.jimpl.xmessage.XMessageFactory";

  private static final int SEND_TIMEOUT_MINIMUM = 100;  // minimum allowable send timeout (ms)

  Connection m_jconnection = null;
  progress.message.zclient.Connection m_zconnection = null;
  MessageHandler m_zmessageHandler = null;
  private IMessageHandler m_defaultIHandler = null;

  int m_deliveryMode = 0;
  SessionThread m_thread = null;
  String m_name = null;
  Vector m_consumers = new Vector();
  Vector m_producers = new Vector();
  Vector m_browsers = new Vector();
  Hashtable m_durableSubscribers = new Hashtable();
  private boolean m_deliveryStarted = false; //Set to true only by startImpl(); set back to false only by stopImpl();
  String m_clientId;

  final static int DONTKNOW = 0;
  final static int SYNC = 1;
  final static int ASYNC = 2;
  final static int ASYNC_CC = 3;

  int m_ackMode;
  int m_ackMode_original;
  boolean m_transacted;
  boolean m_transacted_original; //Transacted setting saved at construction


  protected volatile boolean m_internalClose = false;
  // CloseType is used to indicate how a session's close() method was called
  protected static final class CloseType
  {
    public static final CloseType CLOSE_EXTERNAL     = new CloseType();
    public static final CloseType CLOSE_INTERNAL     = new CloseType();
    public static final CloseType CLOSE_TXN_TIMEOUT  = new CloseType();

    private CloseType() { }
  }

  /* Session used for acknowledgements; replaced by the XA transaction's session
   * while the session is associated with a global transaction */
  protected progress.message.zclient.Session m_ackSession = null;
  private boolean m_defaultToPersistentDelivery = false;

  int m_rxMsgCnt=0;
  int numCalls=0, numWaits=0;
  private volatile boolean m_closing = false;
  private volatile boolean m_closed = false;

  private volatile boolean m_stopped = false;

  private final Object m_msgCntLock = new Object();

  //Replaced by the XA transaction's unacknowledged queue when associateToXAtxn is called
  private UnacknowledgedMessagesQueue m_ackQueue = new UnacknowledgedMessagesQueue();

  //The original unacknowledged queue, assigned once at construction
  private UnacknowledgedMessagesQueue m_ackQueue_original = m_ackQueue;

  //The original ack session, assigned once in the constructor
  private progress.message.zclient.Session m_ackSession_original = null;

  private boolean associatedToGT = false;
  private Vector eventHandlerList = null;
  private boolean m_getFromXASession = false;
  private boolean asyncAckNotPermittedForDeliveredMsg = false;

  private final Object m_closeSyncObject = new Object();
  private boolean m_deliveringMessage = false;
  private boolean m_sendingMessage = false;

  private final Lock m_stateLock = new Lock(m_closeSyncObject);

  Message deliveredMsg = null;
  private ClientAcknowledgedMessageHolder m_clientAckdMsg =
    new ClientAcknowledgedMessageHolder();

  MessageListener m_jlistener = null;
  ServerSession m_serverSession = null;

  IBeforeDeliveryListener m_beforeDeliveryListener = null;
  IAfterDeliveryListener  m_afterDeliveryListener = null;
  boolean m_useInternalThreadForCCDelivery = false;

  IServerSessionReleaseListener m_serverSessionReleaseListener = null;

  IConnectionConsumer m_cc = null;
  IConnectionConsumer m_lastcc = null;

  //the thread currently delivering a connection consumer message
  Thread m_ccThread = null;

  /**
   * m_threadExited will be set to true when the session thread exits
   */
  private boolean m_threadExited = false;

  /**
   * Set while close waits for the delivery thread to stop
   */
  protected boolean m_waitingForDeliveryThread = false;

  private int m_txnBatchSize = 0;     // batch transaction limit in bytes
  private HashMap m_batchTable;       // pending batched transactions
  private int m_batchSize = 0;        // pending transaction payload size
  private int m_batchCount = 0;       // pending transaction count
  private boolean m_batchTableHasMultiTopic = false;

  private boolean m_AckListEnabled = true;  // enable ack reporting by default

  /**
   * used to store and process send acknowledgement control messages
   * received from the Broker
   */
  private SessionAcknowledgeProcessor m_sap = null;
  private SessionAcknowledgeQueue m_acknowledgeQueue = null;

  /**
   * Session level setting for ordering messages across all durable
   * subscribers of this session; when not set, the connection's
   * setting is used.
   */
  private boolean m_sessionDurableMessageOrder    = false;
  private boolean m_useDurableMessageOrderSetting = false;

  // Temporary topic prefix.
  private static String TEMP_TOPIC_PREFIX = SessionConfig.getDirectedSubjectPrefix("TemporaryTopics");

  private int m_flowToDisk = 0;
  private int m_sendTimeoutMs = 0;         // send timeout setting (milliseconds)
  private boolean m_splitMultiTopicDelivery;
  private boolean m_rethrowCCRuntimeExceptions;
  private final int m_asyncDeliveryMode;
  private final int m_deliveryDoubtWindow;
  private final boolean m_trackDeliveryDoubt;
  private final HashSet m_inDoubtDeliveries;
  private final long m_deliveryCloseTimeout;
  private final boolean m_rejectableSupported;

  public Session(Connection connection, boolean transacted, int acknowledgeMode, String sessionName) throws JMSException {
    super(DebugState.GLOBAL_DEBUG_ON ? "jimpl.Session" : null);
    if (transacted == true) {
      connection.checkPersistence("Transacted Session");
    }

    m_transacted = transacted;
    m_ackMode = acknowledgeMode;
    m_jconnection = connection ;

    // Set the transient persistence flag on the session so we can create
    // producers later with the correct transient persistent setting.
    m_defaultToPersistentDelivery = connection.isDefaultToPersistentDelivery();

    // Rejectable publications need broker session version 30 or later; older brokers get an ack
    // request instead.
    m_rejectableSupported = m_jconnection.getBrokerSessionVer() >= 30;
    m_clientId = m_jconnection.getClientID();

    m_asyncDeliveryMode = m_jconnection.getAsyncDeliveryMode();
    m_deliveryCloseTimeout = m_jconnection.getDeliveryCloseTimeout();
    m_deliveryDoubtWindow = m_jconnection.getDeliveryDoubtWindow();

    // Delivery doubt tracking applies only to non-transacted sessions with a positive window.
    if (m_deliveryDoubtWindow > 0 && !transacted)
    {
      m_trackDeliveryDoubt = true;
      m_inDoubtDeliveries = new HashSet();
    }
    else
    {
      m_inDoubtDeliveries = null;
      m_trackDeliveryDoubt = false;
    }

    // A transacted session always uses auto acknowledge internally, whatever ack mode was passed
    // in.
    if(m_transacted) {
      m_ackMode = Session.AUTO_ACKNOWLEDGE;

      setTxnBatchSize(m_jconnection.getDefaultTxnBatchSize());

    } else if(m_ackMode != Session.AUTO_ACKNOWLEDGE &&
              m_ackMode != Session.CLIENT_ACKNOWLEDGE &&
              m_ackMode != Session.DUPS_OK_ACKNOWLEDGE &&
              m_ackMode != 1004 )
      throw JMSExceptionUtil.createJMSException(prAccessor.getString("INVALID_ACKMODE"), null);

    setFlowToDisk(m_jconnection.getFlowToDisk());

    setSplitMultiTopicDelivery(m_jconnection.getSplitMultiTopicDelivery());

    m_rethrowCCRuntimeExceptions = m_jconnection.getRethrowCCRuntimeExceptions();

    // Save the original setting for later. m_ackMode and m_transacted may be changed
    // while associated with an XA transaction; dissociateToXAtxn resets them
    // to the original setting
    m_ackMode_original = m_ackMode;
    m_transacted_original = m_transacted;

    try {
        m_defaultIHandler = new DefaultIHandler();

        // create the zmessagehandler and name it
        if (!(m_transacted)) {
            m_zmessageHandler = new MessageHandler(m_defaultIHandler, true, true); // multithread
        } else {
            m_zmessageHandler = new MessageHandler(m_defaultIHandler, true, false); // nomultithread
        }
        m_zmessageHandler.setName("Session default handler");
        m_zmessageHandler.setGuaranteed(true);

        // validate the given session name. If it is null, use the default session name
        String callerName = null;  // temp var used to create full application id with caller name in it
        // A null name takes the configured default; an empty name means an anonymous session.
        sessionName = (sessionName == null) ?
            SessionConfig.JMS_SESSION_NAME_DEFAULT : sessionName;
        if (sessionName != null && sessionName.length() == 0)
        {
            sessionName = null;
        }
        // These characters are rejected in session names; the name becomes part of the application
        // id built below.
        if (sessionName != null && (sessionName.indexOf("#") != -1 || sessionName.indexOf("*") != -1
                                    || sessionName.indexOf("$") != -1 || sessionName.indexOf(".") != -1))
        {
            throw JMSExceptionUtil.createJMSException(prAccessor.getString("SESS_INVALID_NAME") + sessionName, null);
        }
        else
        {
            m_name = sessionName;
            // Example: session name "orders" gives caller name "$SESSION$orders$"; an anonymous
            // session gives "$SESSION$".
            callerName = (m_name == null) ? "$SESSION$" : "$SESSION$"+m_name+'$';
        }

      // create the zconnection and connect to the broker.
      m_zconnection = m_jconnection.getZConnectionFactory().createZConnection(
        callerName, null, m_zmessageHandler, true, m_jconnection.getRejectionProcessor());
      m_zconnection.setAckMode(j2zAckMode(m_ackMode, m_transacted));
      m_zconnection.setRejectionListener(this);

      m_zconnection.setDeliveryCloseTimeout(m_deliveryCloseTimeout);

      // Return db limit exceptions if error occurs when wrting to our temporary dest table.
      m_zconnection.setReturnDbLimitExceptions(2);

      // Register the zconnection with the connection so it can be cleaned up later;
      // it is removed again in closeImpl().
      m_jconnection.addZConnection(m_zconnection);

      long parentID = m_jconnection.m_zconnection.getClientId();

      // Connects as a child of the parent connection's zconnection using its client id.
      m_zconnection.connect(m_jconnection.m_zconnection, parentID);

      m_ackSession = m_zmessageHandler.getSession();
      m_ackSession_original = m_ackSession;
      connection.addJMSSession(this);

      // Start a transaction if this is a transacted session.
      if(m_transacted)
          m_ackSession.beginWork();
    }
    catch(EUnusableConnection euc)
    {
      if (m_zconnection != null) m_zconnection.cleanUp();
      throw JMSExceptionUtil.createJMSException(euc);
    }
    catch(EParameterIsNull epin)
    {
      if (m_zconnection != null) m_zconnection.cleanUp();
      throw JMSExceptionUtil.createJMSException(epin);
    }
    catch(EAlreadyConnected e)
    {
      if (m_zconnection != null) m_zconnection.cleanUp();
      throw JMSExceptionUtil.createJMSException(e);
    }
    catch(EAnonymousConnectionDisallowed e)
    {
      if (m_zconnection != null) m_zconnection.cleanUp();
      throw JMSExceptionUtil.createJMSException(e);
    }
    catch(EConnectionLimitExceeded e)
    {
      if (m_zconnection != null) m_zconnection.cleanUp();
      throw JMSExceptionUtil.createJMSException(e.getMessage(), "-26", e);
    }
    catch(EUserAlreadyConnected e)
    {
      if (m_zconnection != null) m_zconnection.cleanUp();
      throw JMSExceptionUtil.createJMSException(e);
    }
    catch(ESecurityPolicyViolation e)
    {
      if (m_zconnection != null) m_zconnection.cleanUp();
      throw JMSExceptionUtil.createJMSException(e);
    }
    catch(ENoSubscribersFound e)
    {
      if (m_zconnection != null) m_zconnection.cleanUp();
      throw JMSExceptionUtil.createJMSException(e);
    }
    catch(ENetworkFailure e)
    {
      if (m_zconnection != null) m_zconnection.cleanUp();
      throw JMSExceptionUtil.createJMSException(e);
    }
    catch(EGeneralException ege)
    {
      if (m_zconnection != null) m_zconnection.cleanUp();
      throw JMSExceptionUtil.createJMSException(ege);
    }
  }


  /**
   * Transacted sessions map to 6 whatever the JMS mode; an unknown JMS mode maps to 0.
   */
  static short j2zAckMode(int jmode, boolean transacted)
  {
    // For non-transacted sessions, the ack mode is converted from JMS to ZClient.
    // For transacted sessions, the ack mode is always transacted regardless of what the JMS ack mode is.
    if (transacted)
      return 6;

    short zmode = 0;
    switch (jmode)
    {
      case AUTO_ACKNOWLEDGE:     zmode = 2;  break;
      case DUPS_OK_ACKNOWLEDGE:  zmode = 3;  break;
      case 1004:                 zmode = 5;  break;
      case CLIENT_ACKNOWLEDGE:   zmode = 4;  break;
    }

    return zmode;
  }


  public short getZAckMode() { return m_zconnection.getAckMode(); }


  public void setBeforeDeliveryListener(IBeforeDeliveryListener ibdl){
    m_beforeDeliveryListener = ibdl;
  }

  public IBeforeDeliveryListener getBeforeDeliveryListener(){
    return m_beforeDeliveryListener;
  }

  public void setAfterDeliveryListener(IAfterDeliveryListener iadl){
    m_afterDeliveryListener = iadl;
  }

  public IAfterDeliveryListener getAfterDeliveryListener(){
    return m_afterDeliveryListener;
  }

  public void setServerSessionReleaseListener(IServerSessionReleaseListener isrl) {
    m_serverSessionReleaseListener = isrl;
  }

  public IServerSessionReleaseListener getServerSessionReleaseListener() {
    return m_serverSessionReleaseListener;
  }

  public void setUseInternalThreadForCCDelivery(boolean value){
    m_useInternalThreadForCCDelivery = value;
  }

  public boolean getUseInternalThreadForCCDelivery(){
    return m_useInternalThreadForCCDelivery;
  }


  protected Session(Connection connection, boolean transacted, int acknowledgeMode, boolean fromXASession, String sessionName) throws JMSException
  {
    this(connection, transacted, acknowledgeMode, sessionName);
    m_getFromXASession = fromXASession;
  }


  public void setFromXASession(boolean fromXASession)
  {
    m_getFromXASession = fromXASession;
  }


  boolean isGetFromXASession()
  {
    return m_getFromXASession;
  }


  public javax.jms.BytesMessage createBytesMessage() throws JMSException
  {
    if (isClosing())
    {
      throw getJMSObjectClosedException();
    }

    return new BytesMessage();
  }


  public javax.jms.MapMessage createMapMessage() throws JMSException
  {
    if (isClosing())
    {
      throw getJMSObjectClosedException();
    }

    return new MapMessage();
  }


  public javax.jms.Message createMessage() throws JMSException
  {
    if (isClosing())
    {
      throw getJMSObjectClosedException();
    }

    return new Message();
  }

  public javax.jms.ObjectMessage createObjectMessage() throws JMSException
  {
    if (isClosing())
    {
      throw getJMSObjectClosedException();
    }

    return new ObjectMessage();
  }


  public javax.jms.ObjectMessage createObjectMessage(Serializable object) throws JMSException
  {
    if (isClosing())
    {
      throw getJMSObjectClosedException();
    }

    ObjectMessage msg = new ObjectMessage();
    msg.setObject(object);
    return msg;
  }


  public javax.jms.StreamMessage createStreamMessage() throws JMSException
  {
    if (isClosing())
    {
      throw getJMSObjectClosedException();
    }

    return new StreamMessage();
  }


  public javax.jms.TextMessage createTextMessage() throws JMSException
  {
    if (isClosing())
    {
      throw getJMSObjectClosedException();
    }

    return new TextMessage();
  }


  public javax.jms.TextMessage createTextMessage(String text) throws JMSException
  {
    if (isClosing())
    {
      throw getJMSObjectClosedException();
    }

    TextMessage msg = new TextMessage();
    msg.setText(text) ;
    return msg ;
  }


  /**
   * Create an empty XMLMessage
   *
   * @exception JMSException if an internal error occurs
   * @return a new XMLMessage
   */
  public XMLMessage createXMLMessage() throws JMSException {
      IXMessageFactory factory = null;

      try {
          Class c = Class.forName(XMESSAGE_FACTORY_CLASS);
          factory = (IXMessageFactory)c.newInstance();

      } catch (Exception e) {
          throw JMSExceptionUtil.createJMSException(prAccessor.getString("LOAD_CLASS_FAILED") + XMESSAGE_FACTORY_CLASS, e);
      }

      if (factory == null) {
          return null;
      } else {
          return factory.createXMLMessage();
      }
  }


  /**
   * Create an XMLMessage initialized with the given String
   *
   * @param str message body as a text string
   * @exception JMSException if an internal error occurs
   * @return a new XMLMessage
   */
  public XMLMessage createXMLMessage(String str) throws JMSException {
      XMLMessage msg = createXMLMessage();
      msg.setText(str);
      return msg;
  }


  /**
   * Create an XMLMessage initialized with the given document
   *
   * @param aDocument message body in the form of a DOM document
   * @exception JMSException if an internal error occurs
   * @return a new XMLMessage
   */
  public XMLMessage createXMLMessage(Document aDocument) throws JMSException {
      XMLMessage msg = createXMLMessage();
      msg.setDocument(aDocument);
      return msg;
  }


  /**
   * Create an empty MultipartMessage
   *
   * @exception JMSException if an internal error occurs
   * @return a new MultipartMessage
   */
  public MultipartMessage createMultipartMessage() throws JMSException {
      IXMessageFactory factory = null;

      try {
          Class c = Class.forName(XMESSAGE_FACTORY_CLASS);
          factory = (IXMessageFactory)c.newInstance();

      } catch (Exception e) {
          throw JMSExceptionUtil.createJMSException(prAccessor.getString("LOAD_CLASS_FAILED") + XMESSAGE_FACTORY_CLASS, e);
      }

      if (factory == null) {
          return null;
      } else {
          return factory.createMultipartMessage();
      }
  }

  /**
   * Set the transacted status of the session. Valid values are true (transacted) and false (non-transacted).
   * This function should be called before publishing any messages.
   *
   * @param  transacted            transacted status for the session (true = transacted)
   */
  public void setTransacted(boolean transacted) {
    // Unlike the constructor, this does not validate the ack mode or re-map it for the
    // zconnection.
    m_transacted = transacted;
    if(m_transacted) {
      m_ackMode = Session.AUTO_ACKNOWLEDGE;
      m_txnBatchSize = m_jconnection.getDefaultTxnBatchSize();
    }

  }

  public boolean getTransacted() throws JMSException
  {
    if (isClosing())
    {
      throw getJMSObjectClosedException();
    }

    return getTransactedFlag();
  }

  public boolean getTransactedFlag()
  {
    return m_transacted;
  }


  public synchronized void commit() throws JMSException
  {
    commit(null, 0);
  }


  public synchronized void commit(String transactionId) throws JMSException
  {
    commit(transactionId, 0);
  }


  public synchronized void commit(String transactionId, long lifespan) throws JMSException
  {
    commit(transactionId, lifespan, false, 14, "");
  }


  public synchronized void commit(
    String transactionId, long lifespan, boolean isChannel, int channelStatus, String channelID) throws JMSException
  {
    if (!m_transacted)
    {
      throw new javax.jms.IllegalStateException(prAccessor.getString("NON_TRANSACTED"));
    }

    if (isClosing())
    {
      throw getJMSObjectClosedException();
    }

    // With a transaction id and transaction batching, the transaction manager is used
    if (transactionId != null && isTxnBatchable())
      getAckSession().setTxnMgrUsed(true);

    try {
        // make sure we complete any in-progress message ack before committing
        acknowledgeLastAsyncMsg();

        boolean allAcksAreReady = true;

        // If batching never used the transaction manager, the batch publish already completed the
        // transaction, so no separate commit is sent.
        if (isTxnBatchable())
        {
          // send any batched messages
          sendBatch();
          if (!getAckSession().isTxnMgrUsed())
            return;
        }

        sendBatchedAcks();

        // clear the original unacknowledged queue
        this.getOriginalUnacknowledgedMessagesQueue().removeAllMessages();

        // use the original ack session here
        this.getOriginalAckSession().commitWork(allAcksAreReady, transactionId,
                                        lifespan, isChannel, channelStatus, channelID);
    }
    catch(EAlreadyInTransaction e) {
      throw JMSExceptionUtil.createJMSException(e);
    }
    catch(EUnknownTransaction e) {
      throw JMSExceptionUtil.createJMSException(e);
    }
    catch(ENotInTransaction e) {
      throw JMSExceptionUtil.createJMSException(e);
    }
    catch(ESecurityPolicyViolation e) {
      throw JMSExceptionUtil.createJMSException(e);
    }
    catch(EUnusableConnection e) {
      throw JMSExceptionUtil.createJMSException(e);
    }
    catch(EConnectionClosing ecc)
    {
      if (wasClosedInternally())
      {
        throw JMSExceptionUtil.createJMSException(prAccessor.getString("SESSION_CLOSED_TXN_TIMEOUT"), "-23", null);
      }

      throw mapJMSException(ecc, null);
    }
    catch(ENetworkFailure e)
    {
      throw mapJMSException(e, null);
    }
    catch(ETransactionRollbackByBroker e)
    {
      TransactionRolledBackException exc = new TransactionRolledBackException(e.getMessage());
      exc.setLinkedException(e);
      throw exc;
    }
    catch(EChannelTransactionFailure e)
    {
      ChannelActiveException exc = new ChannelActiveException(e.getMessage(), e.getTime());
      exc.setLinkedException(e);
      throw exc;
    }
    catch(ETransactionFailure e)
    {
        JMSException exc = null;

        switch (e.getErrorId())
        {
            case 7:
                exc = new TransactionRolledBackException(
                            e.getMessage(), new Integer(-18).toString()); break;
            case 8:
                exc = new TransactionRolledBackException(
                            e.getMessage(), new Integer(-19).toString()); break;
            case 9:
                exc = new TransactionRolledBackException(
                            e.getMessage(), new Integer(-20).toString()); break;
            case 10:
                exc = new TransactionRolledBackException(
                            e.getMessage(), new Integer(-21).toString()); break;
            default:
                exc = JMSExceptionUtil.createJMSException(e); break;
        }

        exc.setLinkedException(e);
        throw exc;
    }
    catch(EFlowControlException fcE)
    {
      try
      {
          rollback();
      }
      catch (javax.jms.JMSException rbE)
      {
          rbE.setLinkedException(fcE);
          throw JMSExceptionUtil.createJMSException("Rollback caused by flow control is failed.", rbE);
      }

      TransactionRolledBackException trbE = new TransactionRolledBackException(
          fcE.getMessage(), String.valueOf(-16));
      trbE.setLinkedException(fcE);

      throw trbE;
    }
    catch(EGeneralException e)
    {
      throw mapJMSException(e,null);
    }
    finally {
        // set it false to return to default state - local, single TXN
        setTxnMgrUsed(false);
    }
  }


  public int getAcknowledgeMode() {
      return m_ackMode;
  }


  public void setTxnMgrUsed(boolean txnMgrUsed)
  {
    getAckSession().setTxnMgrUsed(txnMgrUsed);
  }

  public void setTxnBatchSize(int size) throws javax.jms.IllegalStateException, JMSException
  {
      if (!m_transacted)
      {
          throw new javax.jms.IllegalStateException(prAccessor.getString("NON_TRANSACTED"));
      }

      if (isClosing())
      {
          throw getJMSObjectClosedException();
      }

      try
      {
          // A batch pending under the old limit is flushed before the new limit applies; the limit
          // is set even if the flush fails.
          if (isTxnBatchable() && m_batchCount > 0)
          {
              setTxnMgrUsed(true);
              sendBatch();
          }
      }
      catch (EFlowControlException fcE)
      {
          throw JMSExceptionUtil.createJMSException(fcE.getMessage(), String.valueOf(-16), (Exception)fcE);
      }
      finally
      {
          m_txnBatchSize = size;
      }
  }

  public int getTxnBatchSize() throws JMSException
  {
      return m_txnBatchSize;
  }

  /**
   * Acknowledges the message held back from the last async delivery, but only on the delivery
   * thread, an XA-created session or a connection consumer, and only while its ack was not moved
   * to an XA queue.
   */
  public void acknowledgeLastAsyncMsg() throws JMSException
  {
    // if there is a previous outstanding message needing ack, do it here
    if (  ((getDeliveryMode() == ASYNC ) && (m_thread == Thread.currentThread()) && !asyncAckNotPermittedForDeliveredMsg) ||
          ((getDeliveryMode() == ASYNC ) && (isGetFromXASession()) && !asyncAckNotPermittedForDeliveredMsg) ||
          ((getDeliveryMode() == ASYNC_CC) && !asyncAckNotPermittedForDeliveredMsg)
        ){
      if (deliveredMsg != null){
        deliveredMsg.getConsumer().acknowledge(deliveredMsg.m_zenvelope);
      }
      deliveredMsg = null;
      asyncAckNotPermittedForDeliveredMsg = false;
    }
  }

  public synchronized void associateToXAtxn(progress.message.zclient.Session zSession, UnacknowledgedMessagesQueue unackQueue)
  {
    if (getEnforceLocallyTransactedOnXAEnlistment())
    {
        m_transacted = true;
        m_ackMode = Session.AUTO_ACKNOWLEDGE;
    }

    //If a message is delivered asynchronously,
    //we should remove the message from the original unack queue,
    //and put it in the new unack queue
    if ( deliveredMsg != null && (
          ((getDeliveryMode() == ASYNC ) && (m_thread == Thread.currentThread()) ) ||
          ((getDeliveryMode() == ASYNC ) && (isGetFromXASession()) ) ||
          (isGetFromXASession() && isDeferredAckInXATxn()) ||
          ((getDeliveryMode() == ASYNC_CC) )
         )
      )
    {
      try
      {
          if (this.getOriginalUnacknowledgedMessagesQueue().dequeueFromEnd(deliveredMsg) != null)
          {
              unackQueue.enqueue(deliveredMsg);
              asyncAckNotPermittedForDeliveredMsg = false;
          }
          else
          {
              asyncAckNotPermittedForDeliveredMsg = true;
          }
      }
      catch(NoSuchElementException e)
      {
          asyncAckNotPermittedForDeliveredMsg = true;
      }
    }

    // From here acknowledgements and unacknowledged messages go to the global transaction's
    // session and queue until dissociateToXAtxn restores the originals.
    m_ackSession = zSession;
    m_ackQueue = unackQueue;
    associatedToGT = true;

    //If Batchable, the txnMgrUsed should be set to true;
    if(isTxnBatchable())
        setTxnMgrUsed(true);
  }

    private boolean m_AckDelayedInXATxn = false;
    public void   setDeferredAckInXATxn(boolean value){ m_AckDelayedInXATxn = value; }
    public boolean isDeferredAckInXATxn(){ return m_AckDelayedInXATxn; }


    public synchronized void dissociateToXAtxn()
  {
    if(isGetFromXASession() && isDeferredAckInXATxn()){
        try {
            setDelayedAcknowledgeMessage(null);
        } catch (JMSException jmse) { jmse.printStackTrace(); }
    }


    // Restores the ack session, queue, transacted flag and ack mode saved at construction, undoing
    // any change made by associateToXAtxn.
    m_ackSession = this.getOriginalAckSession();
    m_ackQueue = this.getOriginalUnacknowledgedMessagesQueue();

    m_transacted = m_transacted_original;
    m_ackMode = m_ackMode_original;

    associatedToGT = false;
  }

  protected boolean isAssociatedToGT(){ return associatedToGT; }
  protected progress.message.zclient.Session getOriginalAckSession(){ return this.m_ackSession_original; }
  private UnacknowledgedMessagesQueue getOriginalUnacknowledgedMessagesQueue(){ return this.m_ackQueue_original; }
  protected progress.message.zclient.Connection getZconnection(){ return m_zconnection; }


  public void addEventHandler(EventHandler handler)
  {
    if (eventHandlerList == null)
      eventHandlerList = new Vector();

    synchronized(eventHandlerList)
    {
      if(!eventHandlerList.contains(handler))
        eventHandlerList.addElement(handler);
    }
  }

  public void removeEventHandler(EventHandler handler)
  {
    if (eventHandlerList == null)
      return;

    synchronized(eventHandlerList)
    {
      eventHandlerList.removeElement(handler);
    }
  }


  protected void processEvent(EventObject evt)
  {
    if (eventHandlerList == null)
      return;

    // Handlers are called on a copy so they may add or remove handlers while the event is being
    // dispatched.
    Vector evtlist = (Vector)(eventHandlerList.clone());

    if (evtlist == null)
      return;

    for(int i=0; i < evtlist.size(); i++)
    {
      EventHandler handler = (EventHandler)evtlist.elementAt(i);
      handler.handleEvent(evt);
    }
  }

  public void sendJSessionBatchedMsgs() throws JMSException
  {
    //Send all batched messages
    if (isTxnBatchable())
    {
        sendBatchInternal();
    }

    //send all batched acks
    sendBatchedAcks();
  }

  boolean hasUnackedMessages(MessageConsumer consumer)
  {
      return m_ackQueue.contains(consumer);
  }

  progress.message.zclient.Session getAckSession()
  {
    return m_ackSession;
  }


  public synchronized void rollback() throws JMSException
  {
    if (!m_transacted)
    {
      throw new javax.jms.IllegalStateException(prAccessor.getString("NON_TRANSACTED"));
    }

    if (isClosing())
    {
      throw getJMSObjectClosedException();
    }

    try
    {
        // A message being delivered on this thread is dropped from the async ack slot so rollback
        // does not acknowledge it.
        if (((getDeliveryMode() == ASYNC) && (m_thread == Thread.currentThread())) || (getDeliveryMode() == ASYNC_CC))
        {
          deliveredMsg = null;
          asyncAckNotPermittedForDeliveredMsg = false;
        }

        // recover the messages from the original unacknowledged queue
        recoverInternal();

        // True means only a local batch existed and was discarded, so nothing needs rolling back
        // at the broker.
        if (rollbackBatch() == true) {
            return;
        }

        // get the original ack session in place of m_ackSession
        this.getOriginalAckSession().rollbackWork(true);
    }
    catch(EAlreadyInTransaction e)
    {
      throw JMSExceptionUtil.createJMSException(e);
    }
    catch(EUnknownTransaction e)
    {
      throw JMSExceptionUtil.createJMSException(e);
    }
    catch(ENotInTransaction e)
    {
      throw JMSExceptionUtil.createJMSException(e);
    }
    catch(ESecurityPolicyViolation e)
    {
      throw JMSExceptionUtil.createJMSException(e);
    }
    catch(EUnusableConnection e)
    {
      throw JMSExceptionUtil.createJMSException(e);
    }
    catch(EConnectionClosing ecc)
    {
      if (wasClosedInternally())
      {
        throw JMSExceptionUtil.createJMSException(prAccessor.getString("SESSION_CLOSED_TXN_TIMEOUT"), "-23", null);
      }
      throw mapJMSException(ecc, null);
    }
    catch(ENetworkFailure e)
    {
      throw JMSExceptionUtil.createJMSException(e);
    }
    catch(ETransactionFailure e)
    {
        throw JMSExceptionUtil.createJMSException(e);
    }
    catch(EGeneralException e)
    {
      throw JMSExceptionUtil.createJMSException(e);
    }
    finally
    {
        // set it false to return to default state - local, single TXN
        setTxnMgrUsed(false);
    }
  }

  private void closeImpl(CloseType type) throws JMSException {
    JMSException exc = null;

    // if this isn't an internal close, wait for any delivering messages
    // to finish delivery...
    if (type != CloseType.CLOSE_TXN_TIMEOUT)
    {
      waitForDeliveringMessage();
    }

    // It is important to do this before anything else
    if (isAssociatedToGT()) {
        try {
            sendJSessionBatchedMsgs();
        } catch (javax.jms.JMSException jmse) { exc = jmse; }
    }

    // The delivery thread is stopped before any consumer closes so no message is handed to a
    // consumer that is being torn down.
    if (m_deliveryStarted){
      // make sure the delivery thread is stopped before we start closing consumers
      try{
          m_waitingForDeliveryThread = true;
          stopImpl();
      }catch(JMSException e){
          exc = e;	//later we may throw the exception out;
      } finally {
          m_waitingForDeliveryThread = false;
      }
    }

    // close consumers
    Enumeration consumers = ((Vector) m_consumers.clone()).elements();
    while (consumers.hasMoreElements()){
      MessageConsumer consumer = (MessageConsumer)consumers.nextElement();
      try{
        consumer.closeInternal();
      }catch(JMSException e){
        if (exc == null){
          exc = e;
        }
      }
    }

    // close durable subscribers
    Enumeration dsubs = ((Hashtable) m_durableSubscribers.clone()).elements();
    while (dsubs.hasMoreElements()){
      DurableSubscriber dsub = (DurableSubscriber)dsubs.nextElement();
      try{
        dsub.closeInternal();
      }catch(JMSException e){
        if (exc == null){
        exc = e;
        }
      }
    }

    // close browsers
    Enumeration browsers = ((Vector) m_browsers.clone()).elements();
    while (browsers.hasMoreElements()) {
      QueueBrowser browser = (QueueBrowser)browsers.nextElement();
      try{
        browser.close();
      }catch(JMSException e){
        if (exc == null){
          exc = e;
        }
      }
    }

    Enumeration producers = ((Vector) m_producers.clone()).elements();
    while (producers.hasMoreElements()){
      MessageProducer producer = (MessageProducer)producers.nextElement();
      try{
        producer.close();
      }catch(JMSException e){
        if (exc == null){
        exc = e;
        }
      }
    }


      // Need to rollback any uncommited transactions we hava and disconnect regardless.
      if (getOriginalAckSession().getConnection().hierarchicallyConnected() && m_transacted_original)
      {
          try
          {
              // If closing and a send is in progress, give the send a little time to complete
              // before issuing the rollbackWork.
              if (isSendingMessage())
              {
                  Thread.sleep(200); // milliseconds
              }

              getOriginalAckSession().rollbackWork(false, false, null);
          }
          catch(ENotConnected e){
            // do nothing
          }catch(EGeneralException e){
              if (exc == null)
              exc = JMSExceptionUtil.createJMSException(e);
          }
          catch(InterruptedException ie)
          {
            if (exc == null)
              exc = JMSExceptionUtil.createJMSException(ie.getMessage(), new Integer(-24).toString(), ie);
          }
      }

    // fire close event
    SessionCloseEvent closeEvt = new SessionCloseEvent(this);
    processEvent(closeEvt);

    try{
      m_zconnection.disconnect(true);
    }catch(ENotConnected e){
      // If not connected ignore
    }catch(EGeneralException e){
      if (exc == null)
        exc = JMSExceptionUtil.createJMSException(e);
    }
    // Marked closed before deregistration; any collected error is thrown only after the session
    // has left the connection.
    m_closed = true;

    m_jconnection.removeZConnection(m_zconnection);
    m_jconnection.removeJMSSession(this);
    if (exc != null){
      throw exc;
    }
  }

    public void close() throws JMSException
    {
        close(CloseType.CLOSE_EXTERNAL);
    }

    public void closeInternal() throws JMSException
    {
        close(CloseType.CLOSE_INTERNAL);
    }

    protected void close(CloseType type) throws JMSException
    {
        boolean close = false;

        // don't let any other thread access the session
        // while it's closing
        beginWaitForSession();
        try {
            synchronized(m_closeSyncObject) {
                m_stateLock.lock();

                // A second close, or a close after close, does nothing and also skips postClose.
                if ((!m_closing) && (!m_closed)) {
                    // Only a transaction idle timeout marks the close as internal; that flag later
                    // makes closed-session errors report code -23.
                    m_internalClose = type == CloseType.CLOSE_TXN_TIMEOUT;
                    m_closing = true;
                    close = true;

                    closeImpl(type);
                }
            }
        } finally {
            try {
                if (close) {
                    postClose(type);
                }
            } finally {
                m_stateLock.unlock();
                endWaitForSession();
            }
        }
    }

    /**
     * Runs outside the close lock: woken senders and the rejection wait need the lock or threads
     * that take it.
     */
    private void postClose(CloseType type) {
        // do this outside of the synchronized block!

        if (type != CloseType.CLOSE_TXN_TIMEOUT) {
            if(m_sap != null) {
                m_sap.interrupt();  // interrupt the ACK thread to handle close operations
            }

            if(m_acknowledgeQueue != null) m_acknowledgeQueue = null;  // nullify the ack queue
        }

        // Wakes senders blocked on the doubt window so they see the closed state and throw.
        if (m_trackDeliveryDoubt) {
            synchronized (m_inDoubtDeliveries) {
                m_inDoubtDeliveries.notifyAll();
            }
        }

        // Only a user close waits for pending rejections; internal closes may run on threads that
        // rejection processing itself needs.
        if (type == CloseType.CLOSE_EXTERNAL) {
            // wait for rejection processing outside of the close lock
            m_jconnection.getRejectionProcessor().waitForRejectionProcessing();
        }
    }


  private boolean isXASession()
  {
    String className = this.getClass().getName();
    return (className.indexOf("XASession") >= 0 ||
            className.indexOf("XAQueueSession") >= 0 ||
            className.indexOf("XATopicSession") >= 0);
  }


  public void recover() throws JMSException
  {
    if (isClosing())
    {
      throw getJMSObjectClosedException();
    }

    if (m_transacted)
    {
      throw new javax.jms.IllegalStateException(prAccessor.getString("TRANSACTED"));
    }

    // In modes with automatic ack, the message being delivered is put back into the unacknowledged
    // queue so recover redelivers it too.
    if ((((getDeliveryMode() == ASYNC) && (m_thread == Thread.currentThread())) || (getDeliveryMode() == ASYNC_CC)) && (m_ackMode != Session.CLIENT_ACKNOWLEDGE) && (m_ackMode != 1004))
    {
      getUnacknowledgedMessagesQueue().addMessage((Message)deliveredMsg.clone());
      deliveredMsg = null;
      asyncAckNotPermittedForDeliveredMsg = false;
    }

    // acknowledge any held message before recovering
    setDelayedAcknowledgeMessage(null);
    recoverInternal();
  }


  void recoverInternal() throws JMSException
  {
    // we have to recover from the original Unack Q here
    UnacknowledgedMessagesQueue q = this.getOriginalUnacknowledgedMessagesQueue() ;
    LinkedList ccMsgs = new LinkedList();
    LinkedList nonCCMsgs = new LinkedList();

    q.removeAllMessages(ccMsgs,nonCCMsgs);
    recoverReceivedMessageQueue(ccMsgs,nonCCMsgs);
  }


  /**
   * Used for Recovering/Rolling Back Messages on receiving side
   *
   * @param  ccMsgs    - messages delivered through a connection consumer;
   *                     returned to their connection consumer for redelivery
   * @param  nonCCMsgs - messages delivered through message consumers;
   *                     put back into their consumers' queues in reverse order
   */
   public void recoverReceivedMessageQueue(LinkedList ccMsgs, LinkedList nonCCMsgs) {

     // Connection consumer messages go back to their connection consumer; their order is kept.
     if (ccMsgs.size() > 0) {
          // Return those messages to the ConnectionConsumer.
       ListIterator iter = ccMsgs.listIterator();
      while (iter.hasNext()) {
        Message m = (Message)iter.next();
          m.incrementReenqueue();
          ((IConnectionConsumer)m.getConnectionConsumer()).redeliver(m.getEnvelope());
    }
   }

     // Other messages are pushed back to the front of each consumer queue from last to first, so
     // they are redelivered in the original order, and each one counts as a received message
     // again.
     if (nonCCMsgs.size() > 0) {
          ListIterator iter = nonCCMsgs.listIterator(nonCCMsgs.size());
          while (iter.hasPrevious()) {
              Message m = (Message)iter.previous();
              m.incrementReenqueue();
              m.getConsumer().getReceivedMessagesQueue().putMessageBack(m);
              this.incrementReceivedMessageCount();
            }
    }
  }


  public MessageListener getMessageListener() throws JMSException
  {
    if (isClosing())
    {
      throw getJMSObjectClosedException();
    }

    return m_jlistener;
  }


  public final void setMessageListener(MessageListener listener) throws JMSException
  {
    if (isClosing() || m_jconnection.isClosing())
    {
      throw getJMSObjectClosedException();
    }

    m_jconnection.checkPersistence("setMessageListener");
    checkDeliveryMode(ASYNC_CC);
    m_jlistener = listener;
  }


  public final void start() throws JMSException
  {
      synchronized (m_closeSyncObject)
      {
          m_stateLock.lock();

          try {
              if (!m_closed)
              {
                  startImpl();
              }
          } finally {
              m_stateLock.unlock();
          }
      }
  }


  private void startImpl() throws JMSException {
    JMSException msg = null;

    try{
      m_zconnection.startDelivery();
      m_deliveryStarted = true;
    }catch(EUnusableConnection e){
      msg = JMSExceptionUtil.createJMSException(e); ;
    }catch(ENetworkFailure e){
      msg = JMSExceptionUtil.createJMSException(e); ;
    }catch(ESecurityPolicyViolation e){
      msg = JMSExceptionUtil.createJMSSecurityException(e);
    }catch(EGeneralException e){
      msg = JMSExceptionUtil.createJMSException(e); ;
    }

    // start consumers
    Enumeration consumers = ((Vector)m_consumers.clone()).elements();
    while (consumers.hasMoreElements()){
      MessageConsumer consumer = (MessageConsumer)consumers.nextElement();
      try{
        consumer.start();
      }catch(JMSException e){
        if (msg == null){
          msg = e;
        }
      }
    }

    // start durable subscribers
    Enumeration dsubs = ((Hashtable)m_durableSubscribers.clone()).elements();
    while (dsubs.hasMoreElements()){
      DurableSubscriber dsub = (DurableSubscriber)dsubs.nextElement();
      try{
        dsub.start();
      }catch(JMSException e){
        if (msg == null){
          msg = e;
        }
      }
    }

    // start browsers
    Enumeration browsers = ((Vector)m_browsers.clone()).elements();
    while (browsers.hasMoreElements()){
      QueueBrowser browser = (QueueBrowser)browsers.nextElement();
      try{
        browser.start();
      }catch(JMSException e){
        if (msg == null){
          msg = e;
        }
      }
    }

    if (m_deliveryMode == ASYNC){
      startDeliveryThread();
    }

    if (msg != null){
      throw msg;
    }
  }


  public void stop() throws JMSException
  {
      // don't let any other thread access the session
      // while it's stopping
      beginWaitForSession();
      try {
          synchronized (m_closeSyncObject)
          {
              m_stateLock.lock();
              try {
                  if (m_deliveryStarted)
                  {
                      stopImpl();
                  }
              } finally {
                  m_stateLock.unlock();
              }
          }
      } finally {
          endWaitForSession();
      }
  }


  private void stopImpl() throws JMSException {
    JMSException msg = null;

    // If there is a previous outstanding message needing ack, do it here.
    try{
      setDelayedAcknowledgeMessage(null);
    }catch(JMSException e){
      Exception ex = e.getLinkedException();
      if (ex == null || !(ex instanceof ENotConnected)){
        throw e;
      }
    }

    if (m_deliveryMode == ASYNC){
      stopDeliveryThread();
    }

    try{
      m_zconnection.stopDelivery();
      m_deliveryStarted = false;
    }catch(EUnusableConnection e){
      msg = JMSExceptionUtil.createJMSException(e); ;
    }catch(ENetworkFailure e){
      msg = JMSExceptionUtil.createJMSException(e); ;
    }catch(ESecurityPolicyViolation e){
      msg = JMSExceptionUtil.createJMSSecurityException(e);
    }catch(EGeneralException e){
      msg = JMSExceptionUtil.createJMSException(e); ;
    }

    // stop consumers
    Enumeration consumers = ((Vector)m_consumers.clone()).elements();
    while (consumers.hasMoreElements()){
      MessageConsumer consumer = (MessageConsumer)consumers.nextElement();
      try{
        if (!consumer.isClosing())
        {
          consumer.stop();
        }
      }catch(JMSException e){
        if (msg == null){
          msg = e;
        }
      }
    }

    // stop durable subscribers
    Enumeration dsubs = ((Hashtable)m_durableSubscribers.clone()).elements();
    while (dsubs.hasMoreElements()){
      DurableSubscriber dsub = (DurableSubscriber)dsubs.nextElement();
      try{
        if (!dsub.isClosing())
        {
          dsub.stop();
        }
      }catch(JMSException e){
        if (msg == null){
          msg = e;
        }
      }
    }

    // stop browsers
    Enumeration browsers = ((Vector)m_browsers.clone()).elements();
    while (browsers.hasMoreElements()){
      QueueBrowser browser = (QueueBrowser)browsers.nextElement();
      try{
        browser.stop();
      }catch(JMSException e){
        if (msg == null){
          msg = e;
        }
      }
    }

    if (msg != null){
      throw msg;
    }
  }


  public final void run(){
    // A connection consumer session delivers the single message loaded by loadMsgFromCC and
    // returns.
    if (m_deliveryMode == ASYNC_CC)
    {
      if (deliveredMsg != null && !isClosing())
        deliver(deliveredMsg.getConsumer());
      return;
    }

    // The loop ends once stopped or once this thread is no longer the session's delivery thread,
    // so a replaced thread exits.
    while (!isStopped() && (m_thread == Thread.currentThread())) {

      try{
        // wait to receive a msg
        waitForReceivedMessages();
        if (isStopped()){
          return;
        }

        // get messages from all consumers
        Enumeration consumers = m_consumers.elements();
        while (consumers.hasMoreElements() && !isStopped()){
          MessageConsumer consumer = (MessageConsumer)consumers.nextElement();
          deliver(consumer);
          if (isStopped()){
            return;
          }
          if (consumer instanceof QueueReceiver) {
              synchronized (m_closeSyncObject)
              {
                  if (!consumer.isClosing())
                  {
                      ((QueueReceiver)consumer).makeGetRequest();
                  }
              }
          }
        }

        // get messages from all durable subscribers
        Enumeration dsubs = m_durableSubscribers.elements();
        while (dsubs.hasMoreElements() && !isStopped()){
          DurableSubscriber dsub = (DurableSubscriber)dsubs.nextElement();
          deliver(dsub);
        }
      } catch(InterruptedException e) {
          //this would occur when the Session has been closed
          break;
      } catch(Throwable e) {
          e.printStackTrace();
      }
    }
  }


  boolean isAcknowledged(Message msg) throws JMSException {
    return !getUnacknowledgedMessagesQueue().contains(msg);
  }


  /**
   * In client-ack mode a single acknowledge covers every unacknowledged message in the session;
   * ack mode 1004 acknowledges only the given message; other modes do nothing.
   */
  void acknowledge(Message msg) throws JMSException
  {
    switch (m_ackMode)
    {
      case CLIENT_ACKNOWLEDGE:
      {
        ArrayList msgs = new ArrayList();

        if(getUnacknowledgedMessagesQueue().removeAllMessages(msgs))
        {
          HashMap consumerMap = new HashMap();
          Iterator msgsToAck = msgs.iterator();

          while (msgsToAck.hasNext())
          {
            Message aMsg = (Message)msgsToAck.next();
            MessageConsumer consumer = aMsg.getConsumer();

            if(consumer != null)
            {
            	// acknowledge the message(s)
              consumer.batchAck(aMsg.m_zenvelope);
              // The map removes duplicate consumers so each consumer sends its batched acks once.
              consumerMap.put(consumer, consumer);
            }
          }

          //send the batched ack(s) per consumer
          Iterator consumerIter = consumerMap.values().iterator();
          while (consumerIter.hasNext())
          {
              MessageConsumer consumer = (MessageConsumer)consumerIter.next();
              consumer.sendBatch(m_ackMode == DUPS_OK_ACKNOWLEDGE);

              // if this consumer is marked for closing & has already delivered all its messages, close it
              if (consumer.isClosing() && consumer.isClosePending())
              {
                  consumer.close();
              }
          }

          //mark all acked messages as user acknowledged
          msgsToAck = msgs.iterator();
          while(msgsToAck.hasNext())
          {
              ((Message)msgsToAck.next()).m_zenvelope.setUserAcked();
          }

          return;
        }

        // nothing removed in bulk; acknowledge the single message below
        break;
      }
      case 1004:
        break;

      default:
        return;
    }

    if(getUnacknowledgedMessagesQueue().removeSingleMessage(msg))
    {
      MessageConsumer consumer = msg.getConsumer();

      if(consumer != null)
      {
        // acknowledge the message
          consumer.acknowledge(msg.m_zenvelope);
          msg.m_zenvelope.setUserAcked();

        // if this consumer is marked for closing & has already delivered all its messages, close it
        if (consumer.isClosing() && consumer.isClosePending())
        {
            consumer.close();
        }
      }
    }
  }


  protected boolean isStopped(){
    return m_stopped;
  }


  private void setStopped() {
    m_stopped = true;
    synchronized (m_msgCntLock) {
      m_msgCntLock.notifyAll();
    }
  }


  void stopDeliveryThread()
  {
    // we must block Session close here
    // because delivery thread should be stopped first, then consumers should be closed,
    synchronized (m_closeSyncObject)
    {
      if(m_thread != null && !m_thread.isStopped())
      {
        SessionThread deliveryThread = m_thread;

        deliveryThread.setStopped();

        // Waiting for the delivery thread to exit isn't instantaneous, so we
        // wait on the close lock until it is gone. If we're running on the
        // delivery thread itself, don't wait, or we'd block the thread we
        // are trying to stop.

        if(Thread.currentThread() != deliveryThread)
        {
          try
          {
            // Waits in 60 s steps until the delivery thread has exited, unless the session closed
            // internally or the delivery thread is itself waiting for this session, which would
            // deadlock.
            while (deliveryThread.isAlive() && !wasClosedInternally() && !m_threadExited && !isWaitingForSession(deliveryThread))
            {
              m_closeSyncObject.wait(60000);
            }
          }
          catch(InterruptedException e)
          {
          }
        }
      }
    }
  }


  boolean isDeliveryThreadStarted(){
    return (m_thread == null) ? false : true;
  }


  public void startDeliveryThread(){
    // A new thread is created only when none exists or the old one was stopped; stopped state is
    // cleared before it starts so its loop runs.
    if ((m_thread == null) || (m_thread.isStopped())){
      m_thread = new SessionThread();
      m_thread.setDaemon(true);
      m_stopped = false;
      addDispatcher(m_thread);
      m_thread.start();
      m_threadExited = false;
    }
  }

  boolean wasClosedInternally()
  {
    return m_internalClose;
  }


  /**
   * The first call fixes the delivery mode for the session's lifetime; any later call asking for
   * another mode throws.
   */
  void checkDeliveryMode(int mode) throws JMSException
  {
    if (m_deliveryMode == DONTKNOW){
      m_deliveryMode = mode;
      // An async mode chosen after start must launch the delivery thread now, since startImpl has
      // already run.
      if (mode == ASYNC){
        synchronized(m_closeSyncObject) {
          if (m_deliveryStarted)
            startDeliveryThread();
        }
      }
      return; // OK
    }

    if (m_deliveryMode == mode){
      return; // OK
    }

    if (m_deliveryMode == SYNC){
      throw JMSExceptionUtil.createJMSException(prAccessor.getString("SESSION_IS_SYNC"), null);
    }else if (m_deliveryMode == ASYNC){
      throw JMSExceptionUtil.createJMSException(prAccessor.getString("SESSION_IS_ASYNC"), null);
    }else{ // m_deliveryMode == ASYNC_CC
      throw JMSExceptionUtil.createJMSException(prAccessor.getString("SESSION_IS_CC"), null);
    }
  }


  int getDeliveryMode(){
    return m_deliveryMode;
  }


  /**
   * Determine if it is okay to close the consumer based on the consumer's unacked messages,
   * the session's ack mode, and if the session itself is closing.
   *
   * @return true if the consumer is okay to close, false otherwise (i.e. CLIENT_ACKNOWLEDGE or
   * ack mode 1004 with unacked messages in the consumer and the session is not closing/closed)
   */
  boolean okToCloseConsumer(MessageConsumer consumer)
  {
    boolean result = true;

    if(!this.isClosing()) // don't need to do anything if we're closing anyway...
    {
        //Is this session in a client ack mode and does it still have acks on the queue?
        if((m_ackMode == Session.CLIENT_ACKNOWLEDGE ||
           m_ackMode == 1004 ) && this.hasUnackedMessages(consumer))
        {
          result = false;
        }
    }

    return result;
  }


  private static final class ListenerMessageBinding
  {
    MessageListener m_listener;
    Message         m_message;

    ListenerMessageBinding(MessageListener listener, Message message)
    {
      m_listener = listener;
      m_message = message;
    }
  }


  private final class SessionThread extends Thread
  {
    SessionThread()
    {
      super("JMS Session Delivery Thread" +
            ((m_zconnection == null) ? "" :
             " - "+m_zconnection.getApplicationId()+':'+m_zconnection.getClientId()));
    }

    //the thread provides a first level protection against unexpected exceptions
    public void run()
    {
      try
      {
        Session.this.run();
      }
      finally
      {
        Session.this.removeDispatcher(Thread.currentThread());
        synchronized (m_closeSyncObject)
        {
          m_threadExited = true;

          // Don't null out a reference to the thread if the session
          // was closed internally.
          // Otherwise, we're exiting and we should nullify the
          // m_thread field so that it won't linger around.
          if (!wasClosedInternally())
            Session.this.m_thread = null;

          m_closeSyncObject.notifyAll();
        }
      }
    }

    public void setStopped()
    {
      Session.this.setStopped();
    }

    public boolean isStopped()
    {
      return Session.this.isStopped();
    }
  }


  private class DummyHandler extends MessageHandler{
    public void handleMessage(progress.message.zclient.Session s, Envelope env){
    }
  }


    /* inner classes */

    private class DefaultIHandler implements IMessageHandler
    {
        public void handleMessage(progress.message.zclient.Session session,
                Envelope envelope) {

            // Handle a transaction idle timeout message:
            // close the Session and report the exception
            // to the connection.
            if (envelope.getSubject().getSubjectString().
                equals("$SYS.TRANSACTION.IDLE_TIMEOUT"))
            {
                try
                {
                    close(CloseType.CLOSE_TXN_TIMEOUT);
                    m_jconnection.onException(
                        JMSExceptionUtil.createJMSException(
                        prAccessor.getString("SESSION_CLOSED_TXN_TIMEOUT"),
                        "-23", null));
                }
                catch (JMSException jmse)
                {
                    if (SessionConfig.DEBUG)
                    {
                        jmse.printStackTrace();
                    }
                }
            }

            envelope.handlerDone(m_zmessageHandler.isGuaranteed(), false);
        }
    }

    void deliver(MessageConsumer consumer)
    {
        Message msg = null;
        Message clientMsg = null;

        // Decided once on entry; a connection consumer delivery uses the preloaded message and the
        // session listener instead of the consumer's queue and listener.
        boolean isCC = (m_cc != null); // current session delivery from ConnectionConsumer

        MessageListener msgListener = null;

        // Block the session/consumer close method from being invoked;
        synchronized (m_closeSyncObject){

        if (consumer.isClosing())
        {
            return;
        }

        if (isClosing())
        {
            return;
        }

        m_deliveringMessage = true;

        if (isCC)
        {
            m_ccThread = Thread.currentThread();
            addDispatcher(m_ccThread);
        }
        }

    try {
        if (isCC)
        {
            msg = deliveredMsg;
            if (msg == null)
                return;
        }
        else
        {
            try
            {
                msg = getNextMessage(consumer);
            }
            catch (javax.jms.JMSException jms_e)
            {
                handleJMSExceptionOnDelivery(jms_e,isCC);
            }
            if (msg == null)
                return;
            msg.setConsumer(consumer);
            deliveredMsg = msg;
            asyncAckNotPermittedForDeliveredMsg = false;
        }

        // The listener gets a protected clone; the original stays in the unacknowledged queue and
        // is what gets acknowledged.
        clientMsg = (Message)(msg.protectedClone());
        clientMsg.setConsumer(consumer);

        if (m_beforeDeliveryListener != null){
            m_beforeDeliveryListener.beforeDelivery(this,clientMsg);
        }

        // Client-ack, ack mode 1004 and transacted sessions keep the message in the unacknowledged
        // queue until acknowledge, commit or recover.
        if ((m_ackMode == Session.CLIENT_ACKNOWLEDGE) ||
            (m_ackMode == 1004) ||
            (m_transacted == true))
        {
            clientMsg.unprotectSuccessor();
            getUnacknowledgedMessagesQueue().addMessage(msg);
        }

      try
      {
        try
        {
            // inform listener
            msgListener = ( isCC? getMessageListener() : consumer.getMessageListener() );
            msgListener.onMessage(clientMsg);
        }
        catch(RuntimeException e)
        {
            // In auto and dups-ok modes a listener RuntimeException causes immediate redelivery,
            // repeated until checkUndeliverable returns null, the consumer or session closes, or a
            // retry succeeds.
            if ((m_transacted != true) &&
                ((m_ackMode == Session.AUTO_ACKNOWLEDGE) || (m_ackMode == Session.DUPS_OK_ACKNOWLEDGE)))
            { // redeliver for auto and dups-ok acknowledge
                while (true)
                {
                    try
                    {
                        msg.incrementReenqueue();
                        if (consumer.checkUndeliverable(msg) == null)
                        {
                            break;
                        }
                    }
                    catch(javax.jms.JMSException jms_e)
                    {
                        handleJMSExceptionOnDelivery(jms_e,isCC);
                    }
                    synchronized (m_closeSyncObject)
                    {
                        if (consumer.isClosing() || isClosing())
                            break;
                    }
                    try
                    {
                        // recreate message
                        clientMsg = (Message)(msg.protectedClone());
                        clientMsg.setConsumer(consumer);

                        // The redelivered flag is set on the new clone only, never on the original
                        // message.
                        clientMsg.setJMSRedelivered(true, true);
                        msgListener.onMessage(clientMsg);
                        break; // success, stop further attempts
                    }
                    catch(Exception e1)
                    {
                        e1.printStackTrace(System.err);
                    }
                }
            }

            // For connection consumers the exception can be rethrown to the caller instead of
            // being reported to the connection listener.
            if (isCC && m_rethrowCCRuntimeExceptions)
                throw e;
            e.printStackTrace(System.err);

            JMSException exc = JMSExceptionUtil.createJMSException(
                prAccessor.getString("SSN_EXCEPT_IN_MSG_LSTNR") + e.getMessage(), String.valueOf(-15), e);
            m_jconnection.onException(exc);
        }
        catch(JMSException e)
        {
            m_jconnection.onException(e);
        }
      }
      catch(Throwable e)
      {
        synchronized (m_closeSyncObject)
        {
          if (consumer.isClosing())
          {
            return;
          }

          if (isClosing())
          {
            return;
          }
        }

        if ((m_ackMode != Session.CLIENT_ACKNOWLEDGE) && (m_ackMode != 1004))
        {
          try
          {
            if(deliveredMsg != null) consumer.acknowledge(msg.getEnvelope());
          }
          catch(javax.jms.JMSException jms_e)
          {
            handleJMSExceptionOnDelivery(jms_e,isCC);
          }
        }

        consumer.release(msg);

        if (m_afterDeliveryListener != null){
          m_afterDeliveryListener.afterDelivery(this, clientMsg);
        }

        if (isCC)
        {
          if(m_serverSessionReleaseListener != null)
            m_serverSessionReleaseListener.okToClose(this);

          // A connection consumer delivery is single-shot: the thread and connection consumer
          // references are cleared for the next load.
          m_thread = null;
          m_cc = null;
        }

        throw e;
      }

      synchronized (m_closeSyncObject)
      {
        if (consumer.isClosing())
        {
          return;
        }

        if (isClosing())
        {
          return;
        }
      }

      if ((m_ackMode != Session.CLIENT_ACKNOWLEDGE) && (m_ackMode != 1004))
      {
        try
        {
          if(deliveredMsg != null) consumer.acknowledge(msg.getEnvelope());
        }
        catch(javax.jms.JMSException jms_e)
        {
          handleJMSExceptionOnDelivery(jms_e,isCC);
        }
      }

      consumer.release(msg);

      if (m_afterDeliveryListener != null){
        m_afterDeliveryListener.afterDelivery(this, clientMsg);
      }

      if (isCC)
      {
        if(m_serverSessionReleaseListener != null)
          m_serverSessionReleaseListener.okToClose(this);

        m_thread = null;
        m_cc = null;
      }

    } finally {
        if (isCC) {
            removeDispatcher(m_ccThread);
        }
        synchronized (m_closeSyncObject) {
            m_deliveringMessage = false;
            m_ccThread = null;
            m_closeSyncObject.notifyAll();
        }
    }
  }


  void incrementReceivedMessageCount(){
    synchronized (m_msgCntLock) {
      m_rxMsgCnt++;
      m_msgCntLock.notifyAll();
    }
  }


  void decrementReceivedMessageCount(){
    synchronized (m_msgCntLock) {
      m_rxMsgCnt--;
    }
  }


  void waitForReceivedMessages() throws InterruptedException {
    synchronized (m_msgCntLock) {
      // Waits until at least one message is counted or the session is stopped; setStopped wakes
      // it.
      while (m_rxMsgCnt <= 0 && !isStopped()) {
        m_msgCntLock.wait();
      }
    }
  }


  /**
   * Sets the message to be acknowledged on the next action.
   *
   * @param  msg         Message implementation        (null = Nothing to be acknowledged)
   * @exception JMSException  if an exception occurs
   */
  protected final void setDelayedAcknowledgeMessage(Message msg) throws JMSException
  {
    // Acknowledges the previously held message before replacing it; passing null just acknowledges
    // and clears.
    synchronized (m_clientAckdMsg)
    {
        Message heldMsg = m_clientAckdMsg.getMessage();

        if(heldMsg != null)
        {
            MessageConsumer consumer = heldMsg.getConsumer();

            if(consumer != null)
            {
                consumer.acknowledge(heldMsg.m_zenvelope);
            }
        }

        m_clientAckdMsg.setMessage(msg);
    }
  }


  UnacknowledgedMessagesQueue getUnacknowledgedMessagesQueue(){
    return m_ackQueue;
  }


  JMSException getJMSObjectClosedException()
  {
    // A session closed by transaction idle timeout reports code -23; otherwise -5 when the
    // connection dropped, else -22.
    if (wasClosedInternally())
    {
      return new javax.jms.IllegalStateException(prAccessor.getString("SESSION_CLOSED_TXN_TIMEOUT"), String.valueOf(-23));
    }

    int errorCode = -22;

    // getConnectionDropped selects between the two closed codes.
    if (this.m_zconnection.getConnectionDropped())
    {
      errorCode = -5;
    }

    return new javax.jms.IllegalStateException(prAccessor.getString("SESSION_CLOSED"), String.valueOf(errorCode));
  }


  public boolean isClosing()
  {
    return m_closing || m_closed;
  }


  public synchronized void loadMsgFromCC(Message msg) throws JMSException
  {
    if (isClosing())
    {
      throw getJMSObjectClosedException();
    }

    deliveredMsg = msg;
    m_lastcc = (IConnectionConsumer)(deliveredMsg.getConnectionConsumer());
    m_cc = m_lastcc;
  }


  public void setServerSession(ServerSession serverSession){
    m_serverSession = serverSession;
  }


  public ServerSession getServerSession(){
    return m_serverSession;
  }


  public Connection getJconnection(){
    return m_jconnection;
  }


  private class ClientAcknowledgedMessageHolder
  {
    Message heldMessage = null;

    ClientAcknowledgedMessageHolder()
    {
    }

    Message getMessage()
    {
      return heldMessage;
    }

    void setMessage(Message msg)
    {
      heldMessage = msg;
    }
  }


    public Object getCloseLock()
    {
        return m_closeSyncObject;
    }

    /**
     * @return true if a message is being delivered or is within a message listener
     */
    public boolean isDeliveringMessage()
    {
        return m_deliveringMessage;
    }

    /**
     * @return true if a message is being sent.
     */
    public boolean isSendingMessage()
    {
        return m_sendingMessage;
    }

    public void waitForDeliveringMessage()
    {
        Thread deliveryThread = (m_cc == null) ? m_thread : m_ccThread;
        // if that the thread has finished doing whatever, just return
        if((deliveryThread == null) || (deliveryThread == Thread.currentThread()))
        {
            return;
        }

        //wait till message delivery finished
        boolean interrupted = false;
        while(isDeliveringMessage() && !isWaitingForSession(deliveryThread))
        {
            try
            {
                m_closeSyncObject.wait(60000);
            }
            catch(InterruptedException ie)
            {
                interrupted = true;
            }
        }

        if(interrupted)
        {
            Thread.currentThread().interrupt();
        }
    }


    public boolean isDefaultToPersistentDelivery()
  {
    return m_defaultToPersistentDelivery;
  }


    /**
     * This flag is used to force the XA session to run in transacted
     * elevated mode when it's initially enlisted into the transaction manager.
     */
    private boolean m_enforceLocallyTransactedOnXAEnlistment = false;


    public void setEnforceLocallyTransactedOnXAEnlistment(boolean b)
    {
        m_enforceLocallyTransactedOnXAEnlistment = b;
    }


    public boolean getEnforceLocallyTransactedOnXAEnlistment()
    {
        return m_enforceLocallyTransactedOnXAEnlistment;
    }



    void batch(javax.jms.Destination dest, Envelope env) throws JMSException
    {
        if(m_batchTable == null)
        {
            m_batchTable = new HashMap();
        }

        int messageSize = env.getMessage().getRawBodyLength();

        //If the batch has already exceeded its limit, send it now.
        if(m_batchSize > m_txnBatchSize)
        {
            sendBatchInternal();
        }

        //Check if there is an existing envelope/publish for this dest.
        Envelope e = (Envelope)m_batchTable.get(dest);

        //Don't batch envelopes with different non-persistent replicated settings together
        if(e != null && e.isNonPersistentReplicated()!=env.isNonPersistentReplicated())
        {
            sendBatchInternal();
            e = null;
        }

        //Don't batch envelopes with different X-HTTP-DestinationURL settings together
        if(e != null)
        {
            String existingOverride = (String)this.getProperty(getFirstSubMgram(e), "X-HTTP-DestinationURL");
            String newOverride = (String)env.getProperty("X-HTTP-DestinationURL");

            // A null override and a set one count as different, so the batch is flushed whenever
            // the two disagree in either direction.
            if((newOverride == null && existingOverride != null) ||
               (newOverride != null && !newOverride.equals(existingOverride)))
            {
                sendBatchInternal();
                e = null;
            }
        }

        //A MultiTopic is never batched together with other destinations:
        //flush the batch when a new destination is added and either it or
        //the current batch contains a MultiTopic.
        boolean isMultiTopic = dest instanceof MultiTopic;
        // A MultiTopic never shares a batch with another destination: when a new destination would
        // be added and either it or the pending batch holds a MultiTopic, the batch is flushed
        // first.
        if(e == null &&
           m_batchTable.size() > 0 &&
          (isMultiTopic || m_batchTableHasMultiTopic))
        {
            sendBatchInternal();
            e = null;
        }


        // Must run before the envelope is cloned or added so the batched copy carries the current
        // envelope state.
        env.syncEnvelopeBatch();

        //Take the envelope completely out of the current context
        //as we may batch it together with others.
        if( e==null )
        {
            // The clone is what is stored, so later changes the caller makes to the original
            // message do not affect the pending batch.
            Envelope envClone = (Envelope)env.protectedClone();
            envClone.setTxnBatchable(this.getAckSession().getTid());  //Set this envelope Txn-batchable

            // more than one destination in the batch: use the transaction manager
            if(m_batchTable.size() > 0)
            {
                 this.setTxnMgrUsed(true);
            }

            m_batchTable.put(dest, envClone);
            if(isMultiTopic)
            {
                m_batchTableHasMultiTopic = true;
            }
        }
        else
        {
            if(isMultiTopic)
            {
                m_batchTableHasMultiTopic = true;
            }

            //add the mgram to the existing Envelope, just build a batch
            e.addToBatch(env);
        }

        //Increment the size of the batch.
        m_batchSize += messageSize;
        m_batchCount += 1;
    }

    private void sendBatchInternal() throws  JMSException
    {
      // We know we're sending a batch for this session at once
      this.setTxnMgrUsed(true);
      try {
        sendBatch();
      } catch(EFlowControlException fcE) {
        throw JMSExceptionUtil.createJMSException(fcE.getMessage(), String.valueOf(-16), (Exception)fcE);
      }
    }


    private static IMgram getFirstSubMgram(Envelope e){
      return ((IMgram)e.getMgram().getBatchHandle().getBatchIterator().next());
    }


    private static Object getProperty(IMgram mgram, String property){
      // sideband data must be first created explicitly
      // otherwise, it it created as a side-effect of decoding,
      // and since the decoding is lazy this method is worthless.
      mgram.createSidebandDataIfNeeded();
      return mgram.getSidebandDataReadOnly().getProperty(property);
    }


  final void send(javax.jms.Destination d, Message msg, boolean sync, boolean needsAck) throws JMSException
  {
      Envelope env = msg.getEnvelope();

      env.setAsyncDelivery(!sync);

      // JMS_SonicMQ_perMessageEncryption setting
      // Avoid performance hit: only need to check this if we are secure.
      if (m_jconnection.isSecure())
      {
          boolean perMsgEnc = false;
          Boolean value = (Boolean)(env.getProperties().get("JMS_SonicMQ_perMessageEncryption"));
          if(value != null) {
            perMsgEnc = value.booleanValue();
          }
          env.setPerMsgEncrypted(perMsgEnc);
      }

      // The closing check and the sending flag are set under the close lock so closeImpl can see a
      // send in progress before it rolls back.
      synchronized (m_closeSyncObject)
      {
          if (isClosing())
          {
              throw getJMSObjectClosedException();
          }

          m_sendingMessage = true;
      }

      try
      {
          if (isTxnBatchable())
          {
              batch(d, env);
              return;
          }

          // track in doubt publications if send is async, the user has the
          // delivery doubt feature enabled, and this is not a discardable
          // message
          boolean trackDeliveryDoubt = !sync && m_trackDeliveryDoubt &&
            !env.isDiscardable();

          // if we are tracking delivery doubt and the window size is 1
          // then simply do a synchronous send. this eliminates the need
          // to request an ack from the broker each time.
          if (trackDeliveryDoubt)
          {
              // With a window of one, every send would have to wait anyway, so a plain synchronous
              // send is used and no broker ack is requested.
              if (m_deliveryDoubtWindow == 1)
              {
                  // switch to a synchronous send
                  sync = true;
                  env.setAsyncDelivery(false);

                  // IMPORTANT: set this so the ack request isn't needed
                  trackDeliveryDoubt = false;
              }
              else
              {
                  // tracking deliveries requires an ack from the broker
                  needsAck = true;
              }
          }

          // enable rejection tracking if send is async, async delivery mode is
          // enabled, a rejection listener is set, and this is not a discardable
          // message. if the broker doesn't support rejectable publications,
          // request an ACK.
          if (!sync && m_asyncDeliveryMode == Constants.ASYNC_DELIVERY_MODE_ENABLED.intValue() &&
            m_jconnection.getRejectionProcessor().hasRejectionListener() &&
            !env.isDiscardable())
          {
              env.setRejectionTracker(new RejectionTracker(this, env));

              if (!m_rejectableSupported)
                  needsAck = true;
          }

          try
          {
              // Sync sends use the configured timeout, or -1 when none is set; async sends pass 0.
              int timeoutValue = sync ? (m_sendTimeoutMs > 0 ?
                m_sendTimeoutMs : -1) : 0;

              Job j = m_ackSession.publishMs(env, timeoutValue, needsAck);

              if (trackDeliveryDoubt)
              {
                  // The set's lock is taken before the job's, the same order onJobComplete relies
                  // on, so a job that completes between publish and registration is not left in
                  // the set forever: isRunning is checked under the job's lock.
                  synchronized (m_inDoubtDeliveries)
                  {
                      synchronized (j)
                      {
                          if (j.isRunning())
                          {
                              j.setJobCompletionListener(this);

                              if (DEBUG && checkDebugFlags(128))
                              {
                                  debug("ADDED IN DOUBT PUBLICATION: " + j);
                              }

                              m_inDoubtDeliveries.add(j);
                          }
                      }

                      // Blocks the sending thread while the number of unconfirmed async
                      // publications is at or above the doubt window, for example a window of 10
                      // lets at most 10 jobs be outstanding. onJobComplete and postClose wake it;
                      // a close in progress ends the wait with a closed exception.
                      while (m_inDoubtDeliveries.size() >= m_deliveryDoubtWindow)
                      {
                          if (isClosing())
                          {
                              throw getJMSObjectClosedException();
                          }

                          try
                          {
                              m_inDoubtDeliveries.wait();
                          }
                          catch (InterruptedException ie)
                          {
                              throw JMSExceptionUtil.createJMSException(
                                ie.getMessage(),
                                new Integer(-24).toString(), ie);
                          }
                      }
                  }
              }
          }
          catch(EGeneralException ege)
          {
              // Cancel the rejection tracker; if it has already been
              // triggered the rejection is reported asynchronously.
              RejectionTracker rt = env.getRejectionTracker();
              // The error is reported here only when no rejection tracker was set or it could
              // still be cancelled; otherwise the rejection has already been routed to the
              // rejection processor and throwing would report it twice.
              if(rt == null || rt.cancel())
              {
                  if (ege instanceof ETimeout)
                  {
                      throw new JMSSendTimeoutException(
                            prAccessor.getString("SEND_TIMEOUT"), "-60", ege);
                  }
                  else
                  {
                      throw mapJMSException(ege, msg);
                  }
              }
          }
      }
      finally
      {
          // Always clears the sending flag and wakes waiters on the close lock, even when the send
          // failed or was batched.
          synchronized (m_closeSyncObject)
          {
              m_sendingMessage = false;
              m_closeSyncObject.notifyAll();
          }
      }
  }

    public final void onJobComplete(Job job)
    {
        if (m_trackDeliveryDoubt)
        {
            synchronized (m_inDoubtDeliveries)
            {
                if (m_inDoubtDeliveries.remove(job))
                {
                    if (DEBUG && checkDebugFlags(128))
                    {
                        debug("PUBLICATION COMPLETE: " + job);
                    }

                    m_inDoubtDeliveries.notifyAll();
                }
            }
        }
    }

    private void handleJMSExceptionOnDelivery(JMSException jms_e, boolean isCC)
    {
      boolean raiseException = true;
      if (isStopped()) {
        Exception el = jms_e.getLinkedException();
        if (!isCC && el != null && el instanceof ENetworkFailure) {
          raiseException = false;
        }
        if (el != null && el instanceof EInterrupted) {
          raiseException = false;
        }
      }
      if (raiseException) {
        m_jconnection.onException(jms_e);
      }
    }

  void beginWaitForSession()
  {
    m_jconnection.beginWaitForSession(this);
  }

  void endWaitForSession()
  {
    m_jconnection.endWaitForSession(this);
  }

  private boolean isWaitingForSession(Thread thread)
  {
    return m_jconnection.isWaitingForSession(thread, this);
  }

  private void addDispatcher(Thread dispatcher){
    m_jconnection.addDispatcher(dispatcher, this);
  }

  private void removeDispatcher(Thread dispatcher){
    m_jconnection.removeDispatcher(dispatcher);
  }


  public void sendBatch() throws JMSException, EFlowControlException
  {
      try
      {
          // Nothing is published and the table is not touched when the batch is empty; the table
          // may still be null then.
          if(m_batchCount > 0)
          {
              Iterator iter = m_batchTable.values().iterator();
              while(iter.hasNext())
              {
                  Envelope e = (Envelope)iter.next();
                  this.getAckSession().publish(e, -1, false, this.getAckSession().isTxnMgrUsed());
                  if (CALLBACK)
                      callback("Batch Sent", 0, new Object[]{e.getMgram().getSubject().getSubjectString()});
              }

              // Counters and the MultiTopic flag are reset only after every envelope was
              // published; a failure part-way keeps the whole table.
              m_batchTable.clear();
              m_batchSize = 0;
              m_batchCount = 0;
              m_batchTableHasMultiTopic = false;
          }
      }
      catch(EConnectionClosing ecc)
      {
          if (wasClosedInternally())
          {
              throw JMSExceptionUtil.createJMSException(prAccessor.getString("SESSION_CLOSED_TXN_TIMEOUT"), "-23", null);
          }

          throw mapJMSException(ecc, null);
      }
      catch(ENetworkFailure e)
      {
          throw mapJMSException(e, null);
      }
      catch(ETransactionFailure e)
      {
          throw JMSExceptionUtil.createJMSException(e);
      }
      catch(ESecurityPolicyViolation e)
      {
          throw JMSExceptionUtil.createJMSSecurityException(e);
      }
      catch(EFlowControlException fcE)
      {
          throw fcE;
      }
      catch(EGeneralException e)
      {
          throw mapJMSException(e,null);
      }
  }

  public boolean rollbackBatch() throws JMSException
  {
      // while associated with a global transaction, send the batched
      // messages and acks first
      if (isAssociatedToGT()) {
        sendJSessionBatchedMsgs();
      }

      if (isTxnBatchable())
      {
          if(m_batchCount > 0)
          {
              m_batchTable.clear();
              m_batchSize = 0;
              m_batchCount = 0;
              m_batchTableHasMultiTopic = false;
          }

          // Returns true when only a local batch existed, so the caller skips the broker rollback
          // because nothing reached the broker.
          if (!this.getAckSession().isTxnMgrUsed())
              return true;
      }

      // discard any batched acks; they are being rolled back anyway.
      this.getAckSession().discardBatchedAcks();

      return false;
  }

  /**
   * Batching is active whenever the batch size limit is positive; zero or less turns it off.
   */
  public final boolean isTxnBatchable()
  {
      return (m_txnBatchSize > 0);
  }

  protected void sendBatchedCCAcks() throws JMSException
  {
    // if a connection consumer has delivered to this session,
    // send its batched acks
    if(m_lastcc != null)
    {
          try
          {
                this.getAckSession().sendBatchedAcks(m_ackMode == DUPS_OK_ACKNOWLEDGE);
          }
          catch(EGeneralException ege)
          {
                throw JMSExceptionUtil.createJMSException(ege);
          }
    }
  }

  void sendBatchedAcks() throws JMSException
  {
    // First the CCs ack
    sendBatchedCCAcks();

    // Next regular consumers
    Enumeration consumers = ((Vector) m_consumers.clone()).elements();
    while (consumers.hasMoreElements()){
      MessageConsumer consumer = (MessageConsumer)consumers.nextElement();
      consumer.sendBatch(m_ackMode == DUPS_OK_ACKNOWLEDGE);
    }

    // Next durable subs
    Enumeration dsubs = ((Hashtable) m_durableSubscribers.clone()).elements();
    while (dsubs.hasMoreElements()){
      DurableSubscriber dsub = (DurableSubscriber)dsubs.nextElement();
      dsub.sendBatch(m_ackMode == DUPS_OK_ACKNOWLEDGE);
    }
  }

  public void setAckBatchingEnabled(boolean enabled) throws javax.jms.IllegalStateException, JMSException
  {
      if (!m_transacted)
      {
          throw new javax.jms.IllegalStateException(prAccessor.getString("NON_TRANSACTED"));
      }

      if (isClosing())
      {
          throw getJMSObjectClosedException();
      }

      m_AckListEnabled = enabled;
  }

  boolean getAckListEnabled(){
    return m_AckListEnabled;
  }


  // Called from addQueueReceiver/addTopicSubscriber.
  private void addConsumer(MessageConsumer consumer)
  {
    m_consumers.addElement(consumer);
  }

  void addQueueReceiver(QueueReceiver receiver) throws JMSException
  {
    addConsumer(receiver);
    synchronized(m_closeSyncObject)
    {
        if (m_deliveryStarted)
            receiver.start(false);
    }
  }

  void addTopicSubscriber(TopicSubscriber subscriber) throws JMSException
  {
    addConsumer(subscriber);
    synchronized(m_closeSyncObject)
    {
        if (m_deliveryStarted)
          subscriber.start();
    }
  }

  //Should be called when MessageConsumer closed;
  final void removeConsumer(MessageConsumer consumer)
  {
    m_consumers.removeElement(consumer);
  }

  final void addProducer(MessageProducer producer)
  {
    m_producers.addElement(producer);
  }

  final void removeProducer(MessageProducer producer)
  {
    m_producers.removeElement(producer);
  }

  final void addBrowser(QueueBrowser browser)
  {
    m_browsers.addElement(browser);
  }

  final void removeBrowser(QueueBrowser browser)
  {
    m_browsers.removeElement(browser);
  }

  public final javax.jms.QueueBrowser createBrowser(javax.jms.Queue queue) throws JMSException
  {
    if (this instanceof TopicSession)
      throw new javax.jms.IllegalStateException("Cannot create QueueBrowser from a TopicSession");
      if (this.isClosing())
      {
          throw getJMSObjectClosedException();
      }
      m_jconnection.checkPersistence("createBrowser");
    return new QueueBrowser(this, queue);
  }


  /** Create a QueueBrowser. @param   queue             destination queue @param   messageSelector   message selector @return QueueBrowser instance @exception JMSException general JMS error */
  public final javax.jms.QueueBrowser createBrowser(javax.jms.Queue queue, String messageSelector) throws JMSException
  {
    if (this instanceof TopicSession)
      throw new javax.jms.IllegalStateException("Cannot create QueueBrowser from a TopicSession");
    if (this.isClosing())
    {
        throw getJMSObjectClosedException();
    }
    m_jconnection.checkPersistence("createBrowser");
    return new QueueBrowser(this, queue, messageSelector);
  }


  public final javax.jms.MessageConsumer createConsumer(javax.jms.Destination destination) throws JMSException{
    javax.jms.MessageConsumer consumer = null;

    if (this.isClosing())
    {
        throw getJMSObjectClosedException();
    }

    m_jconnection.checkPersistence("createConsumer");

    Destination d = validateConsumerDestination(destination);

    if (d.isQueue()){
      consumer = new QueueReceiver(this, (javax.jms.Queue)destination);
    }else if (d.isTopic()){
      consumer = new TopicSubscriber(this, (javax.jms.Topic)destination);
    }

    return consumer;
  }


  public final javax.jms.MessageConsumer createConsumer(javax.jms.Destination destination, String messageSelector) throws JMSException{
    javax.jms.MessageConsumer consumer = null;


    if (this.isClosing())
    {
        throw getJMSObjectClosedException();
    }

    m_jconnection.checkPersistence("createConsumer");

    Destination d = validateConsumerDestination(destination);

    if (d.isQueue()) {
      consumer = new QueueReceiver(this, (javax.jms.Queue)destination, messageSelector);
    } else if (d.isTopic()) {
      consumer = new TopicSubscriber(this, (javax.jms.Topic)destination, messageSelector, false);
    }

    return consumer;
  }


  /** Create a MessageConsumer. @param   destination       Destination instance @param   messageSelector   message selector @param   ihr               message handler @return  provider specific MessageConsumer instance @exception JMSException general JMS error */
  public MessageConsumer createConsumer(javax.jms.Destination destination, String messageSelector, IMessageHandler ihr) throws JMSException
  {
    MessageConsumer consumer = null;


    if (this.isClosing())
    {
        throw getJMSObjectClosedException();
    }

    m_jconnection.checkPersistence("createConsumer");

    Destination d = validateConsumerDestination(destination);

    if (d.isQueue())
    {
      consumer = new QueueReceiver(m_jconnection, this, (javax.jms.Queue)destination, messageSelector, ihr);
    }
    else if (d.isTopic())
    {
      consumer = new TopicSubscriber(m_jconnection, this, (javax.jms.Topic)destination, messageSelector, ihr);
    }

    return consumer;
  }


  public javax.jms.MessageProducer createProducer(javax.jms.Destination destination) throws JMSException
  {
      javax.jms.MessageProducer producer = null;

      if (this.isClosing())
      {
          throw getJMSObjectClosedException();
      }

      if (destination instanceof javax.jms.Queue) {
          producer = new QueueSender(this, (javax.jms.Queue)destination);
      } else if (destination instanceof javax.jms.Topic) {
          producer = new TopicPublisher(this, (javax.jms.Topic)destination);
      } else {
          producer = new MessageProducer(this, destination);
      }

    // Set to default delivery
    if ( isDefaultToPersistentDelivery() ) {
      producer.setDeliveryMode(javax.jms.DeliveryMode.PERSISTENT);
    }

    return producer;
  }


  /** Create a MessageConsumer. @param   destination       Destination instance @param   messageSelector   message selector @param   NoLocal           set noLocal flag @return  provider specific MessageConsumer instance @exception JMSException general JMS error */
  public final javax.jms.MessageConsumer createConsumer(javax.jms.Destination destination, String messageSelector, boolean NoLocal) throws JMSException
  {
    javax.jms.MessageConsumer consumer = null;


    if (this.isClosing())
    {
        throw getJMSObjectClosedException();
    }

    m_jconnection.checkPersistence("createConsumer");

    Destination d = validateConsumerDestination(destination);

    if (d.isQueue())
    {
      consumer = new QueueReceiver(this, (javax.jms.Queue)destination, messageSelector);
    }
    else if (d.isTopic())
    {
      consumer = new TopicSubscriber(this, (javax.jms.Topic)destination, messageSelector, NoLocal);
    }

    return consumer;
  }


  /**
   * create a temporary Topic, which will last for the duration of the connection only.
   *
   * @return                       a new TemporaryTopic
   * @exception JMSException       general JMS error
   */
  public final javax.jms.TemporaryTopic createTemporaryTopic() throws JMSException
  {
      if (this instanceof QueueSession)
      {
          throw new javax.jms.IllegalStateException("Cannot create TemporaryTopic from a QueueSession");
      }

      if (this.isClosing())
      {
          throw getJMSObjectClosedException();
      }

      m_jconnection.checkPersistence("createTemporaryTopic");

      return new TemporaryTopic(this);
  }


  public final javax.jms.Topic createTopic(String topicName) throws JMSException
  {
      if (this instanceof QueueSession)
      {
          throw new javax.jms.IllegalStateException("Cannot create Topic from a QueueSession");
      }

    if (this.isClosing())
    {
        throw getJMSObjectClosedException();
    }

    return DestinationFactory.createTopic(topicName);
  }


  /** Used to create a Queue. @param   queueName           name to be assigned to the queue @return  the Queue @exception JMSException   general JMS error */
  public final javax.jms.Queue createQueue(String queueName) throws JMSException
  {
      if (this instanceof TopicSession)
      {
          throw new javax.jms.IllegalStateException("Cannot create Queue from a TopicSession");
      }

    if (this.isClosing())
    {
        throw getJMSObjectClosedException();
    }

    return DestinationFactory.createQueue(queueName);
  }


  /** Used to create a MultiTopic. @return  a new MultiTopic @exception JMSException general JMS error */
  public final progress.message.jclient.MultiTopic createMultiTopic() throws JMSException
  {
      if(this instanceof QueueSession)
      {
          throw new javax.jms.IllegalStateException("Cannot create MultiTopic from a QueueSession");
      }

      if(this.isClosing())
      {
        throw getJMSObjectClosedException();
      }

    return DestinationFactory.createMultiTopic();
  }


  /** Create a TemporaryQueue, which will last for the duration of the connection only. @return  a new TemporaryQueue @exception JMSException general JMS error */
  public javax.jms.TemporaryQueue createTemporaryQueue() throws JMSException
  {
      return createTemporaryQueue("");
  }


  public javax.jms.TemporaryQueue createTemporaryQueue(String customID) throws JMSException
  {
      if (this instanceof TopicSession)
      {
          throw new javax.jms.IllegalStateException("Cannot create TemporaryQueue from a TopicSession");
      }

      if (this.isClosing())
      {
          throw getJMSObjectClosedException();
      }

      m_jconnection.checkPersistence("createTemporaryQueue");

      long connectID = m_jconnection.getConnectionID();
      long brokerID = m_jconnection.getBrokerID();
      String routingNodeName = m_jconnection.getRoutingNodeName();

      // Example: custom id "a", connection 12, broker 3, node "N" give unique id "a123N".
      String uniqueID = customID + connectID + brokerID + routingNodeName;
      TemporaryQueue queue = new TemporaryQueue(this, true, uniqueID);

      return queue;
  }


  public final javax.jms.TemporaryQueue createGlobalTemporaryQueue(String uniqueId) throws JMSException
  {
      if (this.isClosing())
      {
          throw getJMSObjectClosedException();
      }

      m_jconnection.checkPersistence("createGlobalTemporaryQueue");

      TemporaryQueue queue = new TemporaryQueue(this, true, uniqueId);

      return queue;
  }


  final void addDurableSubscriber(String name, DurableSubscriber subscriber) throws JMSException
  {
    // A new subscriber under an existing name replaces the old one, which is unsubscribed.
    DurableSubscriber previousSubscriber = (DurableSubscriber)m_durableSubscribers.put(name, subscriber);
    if (previousSubscriber != null){
      unsubscribe(previousSubscriber);
    }

    synchronized(m_closeSyncObject)
    {
        if (m_deliveryStarted)
        {
            subscriber.start();
        }
    }
  }


  final void removeDurableSubscriber(String name)
  {
    m_durableSubscribers.remove(name);
  }


  private final void unsubscribe(DurableSubscriber sub) throws JMSException {
    try{
      sub.unsubscribe();
    }catch(ENotConnected e){
      throw JMSExceptionUtil.createJMSException(e);
    }catch(ENetworkFailure e){
      throw JMSExceptionUtil.createJMSException(e);
    }catch(ESecurityPolicyViolation e){
      throw JMSExceptionUtil.createJMSException(e);
    }catch(EGeneralException e){
      throw JMSExceptionUtil.createJMSException(e);
    }
  }


  /**
   * Start the SessionAcknowledgeProcessor thread and create its
   * acknowledge queue, if not already done.
   */
  final void startSAP()
  {
    if(m_acknowledgeQueue == null)
    {
      m_acknowledgeQueue = new SessionAcknowledgeQueue(this);
    }

    if(m_sap == null)
    {
      m_sap = new SessionAcknowledgeProcessor(this);
      m_sap.setDaemon(true);
      m_sap.start();
    }
  }


  final SessionAcknowledgeQueue getAcknowledgeQueue()
  {
    return m_acknowledgeQueue;
  }


  public final void unsubscribe(String name) throws JMSException {
      if (this instanceof QueueSession)
      {
          throw new javax.jms.IllegalStateException("Cannot unsubscribe a DurableSubscriber from a QueueSession");
      }

      if (this.isClosing())
      {
          throw getJMSObjectClosedException();
      }

      progress.message.zclient.Connection tmp_zconnection = null;
      String appId = null;

      try {
          // Broker session version 28 and later unsubscribe directly; older brokers need a
          // temporary connection under the durable subscriber's application id.
          if (m_zconnection.getBrokerSessionVer() >= 28)
          {
            // The broker supports unsubscribing the durable subscription directly
            m_zconnection.getInternalSession().unsubscribeDurable(name, m_clientId);

            return;
          }

          // Connect with the durable subscriber's application id
          appId = SessionConfig.createDurableAppid(m_clientId, name, false);
          tmp_zconnection = new progress.message.zclient.Connection(appId, null, new DummyHandler());
          long parentID = m_zconnection.getClientId();
          tmp_zconnection.connect(m_jconnection.m_zconnection, parentID);

          // ZConnection command to get subscribers using appId
          Subscription[] subs = tmp_zconnection.getBrokerSubscriptions();

          // Cancel the subscription for this subscriber
          if (subs.length == 1)
            subs[0].cancel();

          tmp_zconnection.disconnect(false);

          // When no subscription is found the alternate application id is tried; none found with
          // either means the durable subscription does not exist.
          if (subs.length == 0)
          {
              // Try again with the alternate durable application id
              appId = SessionConfig.createDurableAppid(m_clientId, name, true);
              tmp_zconnection = new progress.message.zclient.Connection(appId, null, new DummyHandler());
              parentID = m_zconnection.getClientId();
              tmp_zconnection.connect(m_jconnection.m_zconnection, parentID);
              subs = tmp_zconnection.getBrokerSubscriptions();
              if (subs.length == 1)
                subs[0].cancel();
              tmp_zconnection.disconnect(false);

              if (subs.length == 0)
              {
                  // No luck, this is an exception
                  throw new EClientNotRegistered();
              }
          }
      }
      catch (EClientNotRegistered ensf) {
          if (tmp_zconnection != null) tmp_zconnection.cleanUp();

          throw new InvalidDestinationException(prAccessor.getString("DUR_SUB_DOES_NOT_EXIST"));
      }
      catch (EUserAlreadyConnected e) {
          if (tmp_zconnection != null) tmp_zconnection.cleanUp();
          throw JMSExceptionUtil.createJMSException(prAccessor.getString("DUR_SUB_ALREADY_ACTIVE"), e);
      }
      catch (EInvalidApplicationId e) {
          if (tmp_zconnection != null) tmp_zconnection.cleanUp();
          throw JMSExceptionUtil.createJMSException(e);
      }
      catch (EDefaultHandlerNotSet e) {
          if (tmp_zconnection != null) tmp_zconnection.cleanUp();
          throw JMSExceptionUtil.createJMSException(e);
      }
      catch (EInvalidUserId e) {
          if (tmp_zconnection != null) tmp_zconnection.cleanUp();
          throw JMSExceptionUtil.createJMSException(e);
      }
      catch (ENoSubscribersFound e) {
          if (tmp_zconnection != null) tmp_zconnection.cleanUp();
          throw JMSExceptionUtil.createJMSException(e);
      }
      catch (EGeneralException e) {
          if (tmp_zconnection != null) tmp_zconnection.cleanUp();
          throw JMSExceptionUtil.createJMSException(e);
      }
  }


  public final javax.jms.TopicSubscriber createDurableSubscriber(javax.jms.Topic topic, String name) throws JMSException
    {
        if (this instanceof QueueSession)
        {
            throw new javax.jms.IllegalStateException("Cannot create DurableSubscriber from a QueueSession");
        }

        if (this.isClosing())
        {
            throw getJMSObjectClosedException();
        }

        if (topic == null)
        {
            throw new InvalidDestinationException(prAccessor.getString("DEST_T_NULL"));
        }
        m_jconnection.checkPersistence("createDurableSubscriber");

        return new DurableSubscriber(m_jconnection, this, name, topic);
    }


  public final javax.jms.TopicSubscriber createDurableSubscriber(javax.jms.Topic topic, String name, long timeToLive) throws JMSException
  {
      if (this instanceof QueueSession)
      {
          throw new javax.jms.IllegalStateException("Cannot create DurableSubscriber from a QueueSession");
      }

      if (this.isClosing())
      {
          throw getJMSObjectClosedException();
      }

      m_jconnection.checkPersistence("createDurableSubscriber");

      return new DurableSubscriber(m_jconnection, this, name, topic, timeToLive);
  }


  public final javax.jms.TopicSubscriber createDurableSubscriber(javax.jms.Topic topic, String name, String messageSelector, boolean noLocal) throws JMSException
  {
      if (this instanceof QueueSession)
      {
          throw new javax.jms.IllegalStateException("Cannot create DurableSubscriber from a QueueSession");
      }

      if (this.isClosing())
      {
          throw getJMSObjectClosedException();
      }

      m_jconnection.checkPersistence("createDurableSubscriber");

      return new DurableSubscriber(m_jconnection, this, name, topic, messageSelector, noLocal);
  }


  public final javax.jms.TopicSubscriber createDurableSubscriber(javax.jms.Topic topic, String name, String messageSelector, boolean noLocal, long timeToLive) throws JMSException
  {
      if (this instanceof QueueSession)
      {
          throw new javax.jms.IllegalStateException("Cannot create DurableSubscriber from a QueueSession");
      }

      if (this.isClosing())
      {
          throw getJMSObjectClosedException();
      }

      m_jconnection.checkPersistence("createDurableSubscriber");

      return new DurableSubscriber(m_jconnection, this, name, topic, messageSelector, noLocal, timeToLive);
  }


  public void setFlowControlDisabled(boolean disabled)
  {
      m_zconnection.setFlowControlDisabled(disabled);
  }

  public boolean isFlowControlDisabled()
  {
      return m_zconnection.isFlowControlDisabled();
  }


  /*
   * Sets the session level durable message order setting,
   * which then overrides the connection's setting.
   */
  public final void setDurableMessageOrder(boolean durableSubscriberMessageOrder)
  {
    m_sessionDurableMessageOrder    = durableSubscriberMessageOrder;
    m_useDurableMessageOrderSetting = true;
  }


  /*
   * Get method, will return the durable message delivery order:
   * the session setting if set, otherwise the connection's setting.
   */
  public final boolean getDurableMessageOrder()
  {
    if (m_useDurableMessageOrderSetting) return m_sessionDurableMessageOrder;
    //else
    return m_jconnection.isDurableMessageOrderEnabled();
  }


  /*
   * Let the caller know if this session is using its own setting
   * or that of the connection.
   */
  public final boolean useTopicSessionDurableMessageOrder()
  {
    return m_useDurableMessageOrderSetting;
  }


  /**
   * Sets the Flow To Disk setting for this session.
   *
   */
  public void setFlowToDisk(int setting)
  {
    // Settings above the maximum are ignored
    if(setting <= 2)
    {
      m_flowToDisk = setting;
    }
  }

  /**
   * Set the publish send timeout interval in milliseconds.
   * @param milliseconds The timeout interval.
   * Zero implies no timeout.
   * @throws JMSException If the timeout value is not supported.
   */
  public void setSendTimeout(int milliseconds) throws JMSException
  {
      if (milliseconds > 0)
      {
          if(m_transacted)
          {
              throw new JMSException("Send timeout not supported for transacted sessions.");
          }

          if (m_jconnection.getZConnectionFactory().isPersistenceEnabled())
          {
              throw new JMSException("Send timeout not supported with Client Persistence.");
          }

          // Positive timeouts below 100 ms are raised to 100; zero or negative means no timeout.
          m_sendTimeoutMs = (milliseconds < SEND_TIMEOUT_MINIMUM ? SEND_TIMEOUT_MINIMUM : milliseconds);
      }
      else
      {
          m_sendTimeoutMs = 0;
      }
  }


  /**
   * Get the publish send timeout interval in milliseconds.
   */
  public int getSendTimeout()
  {
      return m_sendTimeoutMs;
  }


  /**
   * If 'value' is true then Multi Topics will be broken up and delivered as
   * individual topic publishes.
   */
  public void setSplitMultiTopicDelivery(boolean value)
  {
      m_splitMultiTopicDelivery = value;
  }


  public boolean getSplitMultiTopicDelivery()
  {
      return m_splitMultiTopicDelivery;
  }

  final int getAsyncDeliveryMode()
  {
    return m_asyncDeliveryMode;
  }

  final int getDeliveryDoubtWindow()
  {
    return m_deliveryDoubtWindow;
  }

  final long getDeliveryCloseTimeout()
  {
    return m_deliveryCloseTimeout;
  }

  /**
   * Get the Flow To Disk setting of this session.
   */
  public int getFlowToDisk()
  {
      return m_flowToDisk;
  }


    /**
     * Returns the session name, or null for an anonymous session.
     */
    public String getSessionName()
    {
        return m_name;
    }


  /**
   * throws JMSException if there are any consumers or browsers of this session using 'dest'
   */
  protected void assertTempDestIsDeletable(javax.jms.Destination dest) throws JMSException
  {
      String destName = null;

      // Nothing is checked for a null destination or a closing session.
      if((dest == null) || this.isClosing())
      {
          return;
      }

      if(dest instanceof javax.jms.Queue)
      {
          destName = ((javax.jms.Queue)dest).getQueueName();
      }
      else //This is a TemporaryTopic
      {
          destName = ((javax.jms.Topic)dest).getTopicName();
      }

      //Check if any of the Session's consumers are receiving from this destination
      Enumeration consumers = ((Vector) m_consumers.clone()).elements();
      while (consumers.hasMoreElements())
      {
          MessageConsumer consumer = (MessageConsumer)consumers.nextElement();

          if(consumer.isClosing()) continue;

          if(consumer instanceof QueueReceiver)
          {
              try
              {
                  if(destName.equals(((QueueReceiver)consumer).getQueue().getQueueName())) throw new JMSException("A MessageConsumer is still active for " + destName);
              }
              catch(javax.jms.IllegalStateException e){ continue; }
          }
          else if(consumer instanceof TopicSubscriber)
          {
              //Look inside MultiTopics to see if this Temporary Topic is
              //a part of the MultiTopic for this group. That way you can't
              //delete the temporary topic while it's pubsub group is active.
              Destination d = (Destination)DestinationFactory.createSonicDestination(((TopicSubscriber)consumer).getTopic());
              // A temporary topic that is part of a subscriber's MultiTopic counts as in use.
              if((d.isMultiDestination() && ((MultiDestination)d).contains(dest)))
              {
                  throw new JMSException("A MessageConsumer is still active for " + destName);
              }
              else if(destName.equals(d.getDestinationName()))
              {
                  throw new JMSException("A MessageConsumer is still active for " + destName);
              }
          }
      }

      //Check if any of the Session's DurableSubscribers are receiving from this destination
      Enumeration dsubs = ((Hashtable) m_durableSubscribers.clone()).elements();
      while (dsubs.hasMoreElements())
      {
          DurableSubscriber consumer = (DurableSubscriber)dsubs.nextElement();

          if(consumer.isClosing()) continue;

          //Look inside MultiTopics to see if this Temporary Topic is
          //a part of the MultiTopic for this group. That way you can't
          //delete the temporary topic while it's pubsub group is active.
          Destination d = (Destination)DestinationFactory.createSonicDestination(consumer.getTopic());
          if((d.isMultiDestination() && ((MultiDestination)d).contains(dest)))
          {
              throw new JMSException("A DurableSubscriber is still active for " + destName);
          }
          else if(destName.equals(d.getDestinationName()))
          {
              throw new JMSException("A DurableSubscriber is still active for " + destName);
          }
      }

      //Check if any of the Session's browsers are browsing this Queue
      Enumeration browsers = ((Vector) m_browsers.clone()).elements();
      while (browsers.hasMoreElements())
      {
          QueueBrowser browser = (QueueBrowser)browsers.nextElement();

          if(browser.isClosing()) continue;

          if(destName.equals(browser.getQueue().getQueueName())) throw new JMSException("A QueueBrowser is still active for " + destName);
      }
  }


  private final Destination validateConsumerDestination(javax.jms.Destination destination) throws JMSException
  {
    if (destination == null)
    {
      throw new InvalidDestinationException(prAccessor.getString("DEST_NULL"));
    }

    Destination d = (Destination)DestinationFactory.createSonicDestination(destination);
    d.validateForConsume(m_jconnection);

    return d;
  }


  Message getNextMessage(MessageConsumer consumer)
    throws JMSException
  {
    Message msg = null;

    while (true)
    {
      msg = consumer.getReceivedMessagesQueue().nextMessageIfAny();

      if (msg == null)
      {
        break;
      }

      // Messages found undeliverable are skipped; for a queue receiver a new get request is issued
      // so another message can arrive.
      msg = consumer.checkUndeliverable(msg);

      if (msg != null)
      {
        break;
      }

      synchronized (m_closeSyncObject)
      {
        if (consumer.isClosing())
        {
          break;
        }

        if (isClosing())
        {
          break;
        }

        if (consumer instanceof QueueReceiver) {
          try {
            ((QueueReceiver)consumer).makeGetRequest();
          } catch (EGeneralException ex) {
            ex.printStackTrace();
          }
        }

      }

    }

    return msg;
  }


    final JMSException mapJMSException(Exception error, Message msg)
    {
        if(error instanceof EUnauthorizedOverrideDestination)
        {
            String url = "???";
            try
            {
                if(msg != null)
                    url = msg.getStringProperty("X-HTTP-DestinationURL");
            }
            catch (JMSException jmse)
            {
                if (DEBUG && checkDebugFlags(8192))
                {
                    debug("Error maping JMSException: " + error.toString() + " because Message property access generated: " + jmse);
                    jmse.printStackTrace();
                    error.printStackTrace();
                }
            }
            return JMSExceptionUtil.createJMSSecurityException(prAccessor.getString("NOT_AUTH_DEST") + url, error);
        }

        if(error instanceof EUnauthorizedHttpNode)
        {
            String routing = "???";
            try
            {
                if(msg != null)
                    routing = DestUtil.getRoutingName(msg.getJMSDestination());
            }
            catch (JMSException jmse)
            {
                if (DEBUG && checkDebugFlags(8192))
                {
                    debug("Error maping JMSException: " + error.toString() + " because Message property access generated: " + jmse);
                    jmse.printStackTrace();
                    error.printStackTrace();
                }
            }

            return JMSExceptionUtil.createJMSSecurityException(prAccessor.getString("NOT_AUTH_HTTP_NODE_URL") + routing, error);
        }

        if(error instanceof ESecurityPolicyViolation)
        {
            String dest = "???";

            boolean topic = true;

            try
            {
                if(msg != null)
                {
                    Destination d = (Destination)DestinationFactory.createSonicDestination(msg.getJMSDestination());
                    dest = d.getDestinationName();
                    if(d.isQueue()) topic = false;
                }
            }
            catch (JMSException jmse)
            {
                if (DEBUG && checkDebugFlags(8192))
                {
                    debug("Error maping JMSException: " + error.toString() + " because Message property access generated: " + jmse);
                    jmse.printStackTrace();
                    error.printStackTrace();
                }
            }
            if(topic)
            {
                return JMSExceptionUtil.createJMSSecurityException(prAccessor.getString("NOT_AUTH_PUBLISH") + dest, error);
            }
            return JMSExceptionUtil.createJMSSecurityException(prAccessor.getString("NOT_AUTH_SEND") + dest, error);
        }

        if(error instanceof ESubjectNotSet)
        {
            return new InvalidDestinationException(error.getMessage());
        }

        if (error instanceof EConnectionClosing && wasClosedInternally())
        {
            return JMSExceptionUtil.createJMSException(prAccessor.getString("SESSION_CLOSED_TXN_TIMEOUT"), "-23", null);
        }

        if (error instanceof EFlowControlException)
        {
            return JMSExceptionUtil.createJMSException(
                    error.getMessage(), new Integer(-16).toString(), error);
        }

        if (error instanceof EInterrupted)
        {
            return JMSExceptionUtil.createJMSException(
                    error.getMessage(), new Integer(-24).toString(), error);
        }

        if(error instanceof EGeneralException)
        {
        	EGeneralException ege = (EGeneralException)error;
         	int errorid = ege.getErrorId();

            // map broker error ids to JMS exceptions and error codes
            switch(errorid)
            {
            case 3005:
      			return new InvalidDestinationException(ege.getMessage());
            case 3006:
      			return JMSExceptionUtil.createJMSException(ege.getMessage(), new Integer(-29).toString(), ege);

            case 2500:
                return JMSExceptionUtil.createJMSException(ege.getMessage(), new Integer(-4002).toString(), ege);
            case 2501:
                return JMSExceptionUtil.createJMSException(ege.getMessage(), new Integer(-4000).toString(), ege);
            case 2505:
                return new InvalidDestinationException(ege.getMessage());
              case 200:
                  return JMSExceptionUtil.createJMSException(ege.getMessage(), new Integer(-22).toString(), ege);
              case 202:
                  // Delivery timeout for close
                  return JMSExceptionUtil.createJMSException(prAccessor.getString("DELIVERY_TIMEOUT_ON_CLOSE"), new Integer(-28).toString(), ege);
              case 3004:
                  return JMSExceptionUtil.createJMSException(ege.getMessage(), new Integer(-17).toString(), ege);
              // Like getJMSObjectClosedException: -5 when the connection dropped, otherwise -22.
              case 106:
                  int errorCode = -22;

                  if (this.m_zconnection.getConnectionDropped())
                  {
                      errorCode = -5;
                  }

                  return JMSExceptionUtil.createJMSException(ege.getMessage(), "" + errorCode, ege);
                 default:
                     // Default
                     return JMSExceptionUtil.createJMSException(ege);
            }
        }

        return JMSExceptionUtil.createJMSException(error);

    }

    /**
     * Receives async send rejection notification.
     *
     * @param  env       - deliver envelope
     * @param  error     - rejection exception
     */
    public final void onRejection(Envelope env, Exception error)
    {
        Message msg = null;
        // Create a Message wrapper from the Envelope so we can manipulate
        try
        {
            // If the message cannot be rebuilt, the rejection is still reported with a null
            // message.
            msg = Message.createMessage(env);
        }
        catch(JMSException je)
        {
            SessionConfig.logMessage(prAccessor.getString("MESSAGE_CREATION_ERROR"), je, SessionConfig.SEVERE);
        }

        JMSException jmse = mapJMSException(error, msg);

        JMSAsynchronousDeliveryException jade = new JMSAsynchronousDeliveryException(jmse, null, null);

        m_jconnection.getRejectionProcessor().handleRejection(jade, msg, false);
    }

}
