package progress.message.zclient;

import java.io.IOException;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import progress.message.client.EAlreadyInTransaction;
import progress.message.client.EChannelTransactionFailure;
import progress.message.client.EClientNotRegistered;
import progress.message.client.EEmptyEnvelope;
import progress.message.client.EEnvelopeIsNotRequest;
import progress.message.client.EGeneralException;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.EInterrupted;
import progress.message.client.EInvalidApplicationId;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.EInvalidTTLException;
import progress.message.client.EMessageTypeMismatch;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENoSubscribersFound;
import progress.message.client.ENotConnected;
import progress.message.client.ENotImplemented;
import progress.message.client.ENotInTransaction;
import progress.message.client.EParameterIsNull;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ESubjectNotSet;
import progress.message.client.ETimeout;
import progress.message.client.ETransactionAlreadyPrepared;
import progress.message.client.ETransactionFailure;
import progress.message.client.ETransactionRollbackByBroker;
import progress.message.client.EUnknownTransaction;
import progress.message.client.EUnusableConnection;
import progress.message.client.EUsage;
import progress.message.client.EUserAlreadyConnected;
import progress.message.client.EXADuplicateXidException;
import progress.message.client.EXAThereIsNoXidException;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.resources.prMessageFormat;
import progress.message.util.ArrayUtil;
import progress.message.util.LongHashTable;
import progress.message.util.WrappedDataOutputStream;
import progress.message.xa.XidImpl;
import progress.message.zclient.xonce.AAFJobResolver;
import progress.message.zclient.xonce.UndelJobResolver;

public class Session
{
  private final static short NO_TXN = 0;
  private final static short LOCAL = 1;
  private final static short AGENT = 2;
  private final static short LOCAL_PREPARED = 3;
  private final static short PREPARED = 4;
  protected Connection m_parent = null;
  private short m_txnstate;
  private int m_tid;
  private Vector m_txnSols;
  private FastVector m_txnAcks;
  private FastVector m_txnClients;
  private boolean m_xaTxn = false;
  private LongHashTable m_envelopeAckTable;
  private boolean m_isTxnMgrUsed = false;
  private java.util.ArrayList m_txnMsgsPendingStorageAck = null;
  private PrioQueueLimiter m_txnMsgsLimiter = null;
  private boolean m_isClosing = false;




  /**
   * Session constructor. Used to create non-transacted and transacted Sessions.
   * @param parent The Connection that owns this Session.
   * @exception EGeneralException General Exception.
   * @exception EParameterIsNull A null parameter was supplied.
   * @exception EUnusableConnection Connection is not usable.
   */
  public Session(final Connection parent)
    throws EGeneralException,
           EParameterIsNull,
           EUnusableConnection
  {
    if (parent == null)
      throw new EParameterIsNull("parent");
    if (parent.unusable()) throw new EUnusableConnection();

    m_parent = parent;
    m_txnstate = NO_TXN;
    m_txnSols = new Vector();
    m_txnAcks = new FastVector();
    m_txnClients = new FastVector();

    m_envelopeAckTable = new LongHashTable();
    parent.addSession(this);
  }

  private int m_minTxnEnqueuePriority = 0;
  public static final int ASYNC = 0;
  public static final int SYNC  = -1;

  /**
   * Sets the minimum priority for enqueueing transaction messages and wakes
   * up the threads waiting on the pending storage ack list.
   */
  void
   setMinTxnEnqueuePriority(int prio){
     // The prio field is changed while holding the pending-list monitor, and waiters are woken so
     // they re-check it. The list must already exist, since the code synchronizes on it directly.
     synchronized(m_txnMsgsPendingStorageAck){
       m_minTxnEnqueuePriority = prio;
       m_txnMsgsPendingStorageAck.notifyAll();
     }
   }



  /**
   * Session constructor. Used to create non-transacted and transacted Sessions.
   * @param parent The Connection that owns this Session.
   * @param xaTxn boolean isXATxn.
   * @exception EGeneralException General Exception.
   * @exception EParameterIsNull A null parameter was supplied.
   * @exception EUnusableConnection Connection is not usable.
   */
  public Session(final Connection parent, final boolean xaTxn)
    throws EGeneralException,
           EParameterIsNull,
           EUnusableConnection
  {
    this(parent);
    m_xaTxn = xaTxn;
  }

  /**
   * Session constructor for an XA session bound to a prepared transaction.
   * @param parent The Connection that owns this Session.
   * @param tid Global transaction id.
   * @exception EGeneralException General Exception.
   * @exception EParameterIsNull A null parameter was supplied.
   * @exception EUnusableConnection Connection is not usable.
   */
  public Session(final Connection parent, final int tid)
    throws EGeneralException,
	   EParameterIsNull,
	   EUnusableConnection
  {
    this(parent, true);
    m_tid = tid;
    m_txnstate = PREPARED;
    // -1 marks a session with no tid, so nothing is registered with the connection for it.
    if ( tid != -1 )
      parent.addSessionTid(this, tid);
  }

  public boolean isXATxn(){
    return m_xaTxn;
  }


  /**
   * Remove it from the list of Session in Connection and about the
   * tid, if it's a global txn.
   */
  public void close(){
    m_parent.removeSession(this);
    // close unregisters the tid only when one was set, matching the -1 convention used elsewhere.
    if ( m_tid != -1 )
      m_parent.removeSessionTid(m_tid);
    m_isClosing = true;
  }

  public boolean isClosing(){
    return m_isClosing;
  }

  /**
   * Returns the connection associated with the session
   * @return Connection
   */
  public Connection getConnection(){
    return m_parent;
  }

  /**
   * Publish a message on a subject, waiting without a timeout for the
   * publication to complete.
   * @param msg The user message to be published.
   * @throws EParameterIsNull parameter is null.
   * @throws ESubjectNotSet Subject is not set.
   * @throws ENetworkFailure Network failure.
   * @throws ESecurityPolicyViolation Security policy is violated.
   * @throws ETransactionFailure Transaction failure.
   * @throws EGeneralException Superclass exception.
   * @see Session#publish(Envelope)
   */
public void publish(final IMessage msg)
  throws EParameterIsNull,
	 ESubjectNotSet,
	 ENetworkFailure,
	 ESecurityPolicyViolation,
	 ETransactionFailure,
	 EGeneralException
{
  publish(msg, -1, false);
}

/**
   * Publish an Envelope on a subject, waiting without a timeout for the
   * publication to complete.
   * @param envelope The Envelope message to be published.
   * @throws EParameterIsNull parameter is null.
   * @throws EEmptyEnvelope Envelope contains no message.
   * @throws ESubjectNotSet Subject is not set.
   * @throws ENetworkFailure Network failure.
   * @throws ESecurityPolicyViolation Security policy is violated.
   * @throws ETransactionFailure Transaction failure.
   * @throws EGeneralException Superclass exception.
   * @see Session#publish(IMessage)
   */
  public void publish(final Envelope envelope)
    throws EParameterIsNull,
	   EEmptyEnvelope,
	   ESubjectNotSet,
	   ENetworkFailure,
	   ESecurityPolicyViolation,
	   ETransactionFailure,
	   EGeneralException
  {
    publish(envelope, -1, false);
  }

  /**
   * Sends a request message with the default label and waits for the reply.
   * @param userRequest The users message to send.
   * @throws ESubjectNotSet Subject is not set.
   * @throws ENoSubscribersFound No subscribers found.
   * @throws ENetworkFailure Network failure.
   * @throws ESecurityPolicyViolation Security policy is violated.
   * @throws EMessageTypeMismatch Did not get desired reply.
   * @throws EGeneralException Superclass exception.
   * @see Session#request(IMessage, int, IJobResolver)
   * @see Session#request(Envelope, int, IJobResolver)
   * @see Session#request(Envelope)
   */
public Message request(final IMessage userRequest)
  throws ESubjectNotSet,
	 ENoSubscribersFound,
	 ENetworkFailure,
	 ESecurityPolicyViolation,
	 EMessageTypeMismatch,
	 EGeneralException
{
  return request(userRequest, null);
}

/**
 * Sends a request message with the default label and waits for the reply.
 * If the resolver is not null, it is used to resolve the reply.
 * @param userRequest The users message to send.
 * @param resolver A JobResolver.
 * @throws ESubjectNotSet Subject is not set.
 * @throws ENoSubscribersFound No subscribers found.
 * @throws ENetworkFailure Network failure.
 * @throws ESecurityPolicyViolation Security policy is violated.
 * @throws EMessageTypeMismatch Did not get desired reply.
 * @throws EGeneralException Superclass exception.
 * @see Session#request(IMessage)
 * @see Session#request(Envelope)
 */
private final Message request(final IMessage userRequest,
    final IJobResolver resolver)
  throws ESubjectNotSet,
	 ENoSubscribersFound,
	 ENetworkFailure,
	 ESecurityPolicyViolation,
	 EMessageTypeMismatch,
	 EGeneralException
{
  return request(userRequest, -1, resolver);
}

/**
 * Sends a request message with the default label and returns the reply
 * wrapped in an envelope.
 * @param userRequest The users message to send.
 * @throws ESubjectNotSet Subject is not set.
 * @throws ENoSubscribersFound No subscribers found.
 * @throws ENetworkFailure Network failure.
 * @throws ESecurityPolicyViolation Security policy is violated.
 * @throws EGeneralException Superclass exception.
 * @see Session#requestEnvelope(IMessage, IJobResolver)
 * @see Session#request(IMessage)
 * @see Session#request(Envelope)
 */
public Envelope requestEnvelope(final IMessage userRequest)
  throws ESubjectNotSet,
	 ENoSubscribersFound,
	 ENetworkFailure,
	 ESecurityPolicyViolation,
	 EGeneralException
{
  return requestEnvelope(userRequest, null);
}

/**
 * Sends a request message with the default label and returns the reply
 * wrapped in an envelope.
 * @param userRequest The users message to send.
 * @param resolver A JobResolver.
 * @throws ESubjectNotSet Subject is not set.
 * @throws ENoSubscribersFound No subscribers found.
 * @throws ENetworkFailure Network failure.
 * @throws ESecurityPolicyViolation Security policy is violated.
 * @throws EGeneralException Superclass exception.
 * @see Session#requestEnvelope(IMessage)
 * @see Session#request(IMessage)
 * @see Session#request(Envelope)
 */
private Envelope requestEnvelope(final IMessage userRequest, final IJobResolver resolver)
  throws ESubjectNotSet,
	 ENoSubscribersFound,
	 ENetworkFailure,
	 ESecurityPolicyViolation,
	 EGeneralException
{
  return requestEnvelope(userRequest, -1, resolver);
}

/**
 * Sends a request envelope and waits for the reply.
 * @param userRequest The users envelope to send.
 * @throws EEmptyEnvelope Envelope contains no message.
 * @throws ESubjectNotSet Subject is not set.
 * @throws ENoSubscribersFound No subscribers found.
 * @throws ENetworkFailure Network failure.
 * @throws ESecurityPolicyViolation Security policy is violated.
 * @throws EMessageTypeMismatch Type of response message is invalid.
 * @throws EGeneralException Superclass exception.
 * @see Session#request(IMessage)
 * @see Session#request(Envelope, int, IJobResolver)
 */
public Message request(final Envelope userRequest)
  throws EEmptyEnvelope,
	 ESubjectNotSet,
	 ENoSubscribersFound,
	 ENetworkFailure,
	 ESecurityPolicyViolation,
	 EMessageTypeMismatch,
	 EGeneralException
{
  return request(userRequest, null);
}

/**
 * Sends a request envelope and waits for the reply.
 * @param userRequest The users envelope to send.
 * @param resolver A JobResolver.
 * @throws EEmptyEnvelope Envelope contains no message.
 * @throws ESubjectNotSet Subject is not set.
 * @throws ENoSubscribersFound No subscribers found.
 * @throws ENetworkFailure Network failure.
 * @throws ESecurityPolicyViolation Security policy is violated.
 * @throws EMessageTypeMismatch Type of response message is invalid.
 * @throws EGeneralException Superclass exception.
 * @see Session#request(IMessage, IJobResolver)
 * @see Session#request(Envelope)
 * @see Session#request(IMessage)
 */
private final Message request(final Envelope userRequest, final IJobResolver resolver)
  throws EEmptyEnvelope,
	 ESubjectNotSet,
	 ENoSubscribersFound,
	 ENetworkFailure,
	 ESecurityPolicyViolation,
	 EMessageTypeMismatch,
	 EGeneralException
{
  return request(userRequest, -1, resolver);
}

/**
 * Solicits replies to a message sent with the default label.
 * @see Session#solicit(Envelope, MessageHandler)
 */
public Solicitation solicit(final IMessage userRequest,
			    final MessageHandler msgHandler)
  throws ESubjectNotSet,
	 ENoSubscribersFound,
	 ENetworkFailure,
	 ESecurityPolicyViolation,
	 ETransactionFailure,
	 EGeneralException
{
  if (!m_parent.hierarchicallyConnected())
    throw new ENotConnected();
  if (!userRequest.isSubjectSet())
    throw new ESubjectNotSet();
  return solicitInternal(buildDefaultEnvelope(userRequest),
			 msgHandler,
			 -1);
}

/**
 * Replies to a request envelope with a user message. The label from the
 * request is cloned and used for the response.
 * @param responseMsg The reply message to send.
 * @param request The request that the reply message is answering.
 * @throws EParameterIsNull A parameter was null.
 * @throws EEnvelopeIsNotRequest Envelope is not a request.
 * @throws ENetworkFailure Network failure.
 * @throws ESecurityPolicyViolation Security policy is violated.
 * @throws ETransactionFailure Transaction failure.
 * @throws EGeneralException Superclass exception.
 * @see Session#reply(Envelope, Envelope)
 */
public void reply(final IMessage responseMsg,
		  final Envelope request)
  throws EParameterIsNull,
	 EEnvelopeIsNotRequest,
	 ENetworkFailure,
	 ESecurityPolicyViolation,
	 ETransactionFailure,
	 EGeneralException
{
  if (!m_parent.hierarchicallyConnected())
    throw new ENotConnected();
  if (!request.isRequest())
    throw new EEnvelopeIsNotRequest();
  if (responseMsg == null)
    throw new EParameterIsNull("reply.responseMessage");
  final Envelope renv = new Envelope(responseMsg,
				     (Label)request.getLabel().clone());
  replyInternal(renv, request, -1, false);
}

/**
 * Replies to a request envelope with a copy of the given response envelope.
 * @param response The reply envelope to send.
 * @param request The request that the reply message is answering.
 * @throws EEmptyEnvelope Envelope contains no message.
 * @throws EEnvelopeIsNotRequest Envelope is not a request.
 * @throws ENetworkFailure Network failure.
 * @throws ESecurityPolicyViolation Security policy is violated.
 * @throws ETransactionFailure Transaction failure.
 * @throws EGeneralException Superclass exception.
 * @see Session#reply(IMessage, Envelope)
 */
public void reply(final Envelope response,
		  final Envelope request)
  throws EEmptyEnvelope,
	 EEnvelopeIsNotRequest,
	 ENetworkFailure,
	 ESecurityPolicyViolation,
	 ETransactionFailure,
	 EGeneralException
{
  if (!m_parent.hierarchicallyConnected())
    throw new ENotConnected();
  if (response.getMessage() == null)
    throw new EEmptyEnvelope();
  response.setTimestamp(System.currentTimeMillis());
  final Envelope env = (Envelope)response.clone();
  if(response.getLabel() != null)
    env.setLabel((Label)response.getLabel().clone());

  replyInternal(env, request, -1, false);
}

/**
 * Simple subscribe with a default label.
 * @param subject The subject expression to subscribe.
 * @throws EInvalidSubjectSyntax Invalid subject expression.
 * @throws ENetworkFailure Network failure.
 * @throws ESecurityPolicyViolation Security policy is violated.
 * @throws EGeneralException Superclass exception.
 * @see Session#subscribe(String, String, boolean, int)
 * @see Session#submitJMSSubscription(ISubject, Label, String, boolean, boolean, int, boolean)
 */
public Subscription subscribe(final String subject)
  throws EInvalidSubjectSyntax,
	 ENetworkFailure,
	 ESecurityPolicyViolation,
	 EGeneralException
{
  return subscribe(subject, null, false, 0);
}

/**
 * Subscribe method with a default label.
 * @param subject The subject expression to subscribe.
 * @param messageSelector For JMS client to specify an attribute criterion
 * to listen.
 * @throws EInvalidSubjectSyntax Invalid subject expression.
 * @throws ENetworkFailure Network failure.
 * @throws ESecurityPolicyViolation Security policy is violated.
 * @throws EGeneralException Superclass exception.
 * @see Session#subscribe(String)
 * @see Session#submitJMSSubscription(ISubject, Label, String, boolean, boolean, int, boolean)
 */
public Subscription subscribe(final String subject,
			      final String messageSelector,
			      final boolean isSelectorAtBroker,
			      final int flowToDisk)
  throws EInvalidSubjectSyntax,
	 ENetworkFailure,
	 ESecurityPolicyViolation,
	 EGeneralException
{
  if (subject == null || subject.equals(""))
    throw new EInvalidSubjectSyntax(prAccessor.getString("STR128"));

  if (!m_parent.hierarchicallyConnected())
    throw new ENotConnected();
  return subscribeInternal(new Subject(subject),
			   new Label(),
			   messageSelector,
			   isSelectorAtBroker,
			   false,
			   flowToDisk,
			   false
			   );
}

/**
 * Same as simple subscribe method, but with an explicit delivery label.
 * @param subjectExp The string specifying this subscription's subject expression.
 * @param deliveryLabel This label is attached to each message matching this
 * subscription.
 * @return Subscription unique subscription object reference
 * @throws EInvalidSubjectSyntax Invalid subject expression.
 * @throws ENetworkFailure Network failure.
 * @throws ESecurityPolicyViolation Security policy is violated.
 * @throws EGeneralException Superclass exception.
 * @see Session#submitJMSSubscription(ISubject, Label, String, boolean, boolean, int, boolean)
 */
public Subscription submitSubscription(final String subjectExp, final Label deliveryLabel)
  throws EInvalidSubjectSyntax,
	 ENetworkFailure,
	 ESecurityPolicyViolation,
	 EGeneralException
{
  return subscribeInternal(new Subject(subjectExp),
			   deliveryLabel,
			   null,
			   false,
			   false,
			   0,
			   false
			   );
}

  /**
   * Subscription for JMS usage. Takes an ISubject instead of a string.
   * @param subject The Subject instance for this subscription.
   * @param deliveryLabel This label is attached to each message matching this subscription.
   * @param messageSelector For JMS client to specify an attribute criterion to listen.
   * @param enforceDurableMessageOrder For JMS durable messages. Specifies whether this
   * session should deliver durable messages matching this subscription in order.
   * @param JMSDurable non-zonic durable
   * @return Subscription unique subscription object reference
   * @throws EInvalidSubjectSyntax Invalid subject expression.
   * @throws ENetworkFailure Network failure.
   * @throws ESecurityPolicyViolation Security policy is violated.
   * @throws EGeneralException Superclass exception.
   * @see Session#subscribe(String)
   */
  public Subscription submitJMSSubscription(final ISubject subject, final Label deliveryLabel,
                                            final String messageSelector, final boolean isSelectorAtBroker,
                                            final boolean enforceDurableMessageOrder, final int flowToDisk,
                                            final boolean JMSDurable)
      throws EInvalidSubjectSyntax,
             ENetworkFailure,
             ESecurityPolicyViolation,
             EGeneralException
  {
    if (!m_parent.hierarchicallyConnected())
      throw new ENotConnected();

    return subscribeInternal(subject, deliveryLabel,
        messageSelector, isSelectorAtBroker, enforceDurableMessageOrder, flowToDisk, JMSDurable);
  }





/**
 * Unsubscribe all.
 * @throws EParameterIsNull parameter is null.
 * @throws ENetworkFailure Network failure.
 * @throws ESecurityPolicyViolation Security policy is violated.
 * @throws EGeneralException Superclass exception.
 * @see Session#subscribe(String)
 * @see Session#submitJMSSubscription(ISubject, Label, String, boolean, boolean, int, boolean)
 */
public void unsubscribeAll()
  throws EParameterIsNull,
	 ENetworkFailure,
	 ESecurityPolicyViolation,
	 EGeneralException
{
  // Broker session versions 28 and up clear all subscriptions with one admin request; older
  // brokers cancel each subscription separately.
  if (m_parent.getBrokerSessionVer() >= 28) {
    if (!m_parent.hierarchicallyConnected()) {
      // When not connected, the local table is cleared all the same before ENotConnected is
      // thrown.
      synchronized (m_parent.getSubscriptionMutex()) {
        m_parent.getLocalSubscriptionTable().clear();
      }
      throw new ENotConnected();
    }
    final Message req = new Message(
        SessionConfig.getAdminPrefix(m_parent.getEffectiveUid(), m_parent.getApplicationId())
        + ".unsubscribeAll");
    final IJobResolver resolver = (IJobResolver)m_parent;
    // The admin request runs while the subscription mutex is held, so the local table is cleared
    // only after the broker has replied and no subscription can be added in between.
    synchronized (m_parent.getSubscriptionMutex()){
      requestAdmin(req, -1, resolver);

      // the broker has cleared our subscriptions, clear the local table too
      m_parent.getLocalSubscriptionTable().clear();
    }
  } else {
    if (!m_parent.hierarchicallyConnected()) {
      synchronized (m_parent.getSubscriptionMutex()){
        final Subscription[] subscriptions = m_parent.getBrokerSubscriptions();
        // We need to cleanup subscriptions on exit.
        for (int i = 0; i < subscriptions.length; i++)
          m_parent.removeSubscription(subscriptions[i].getSubject());
        throw new ENotConnected();
      }
    }

    synchronized (m_parent.getSubscriptionMutex()) {
      final Subscription subscriptions[] = m_parent.getBrokerSubscriptions();

      // We need to cleanup subscriptions on exit.
      for (int i = 0; i < subscriptions.length; i++)
        subscriptions[i].cancel(true);
    }
  }
}

/**
 * Unsubscribes a durable subscription.
 * @param name the unique name for this client's subscription.
 * @param clientId identifies the client the unsubscription is done for;
 * null is sent as an empty string
 * @throws EInvalidApplicationId invalid subscription name.
 * @throws EUserAlreadyConnected this subscription still has an open consumer.
 * @throws ENoSubscribersFound No subscribers found.
 * @throws EClientNotRegistered Client failure.
 * @throws ESubjectNotSet Subject is not set.
 * @throws ENetworkFailure Network failure.
 * @throws ESecurityPolicyViolation Security policy is violated.
 * @throws EMessageTypeMismatch Likely broker-side exception due to invalid
 * parameters.
 * @throws EGeneralException Superclass exception.
 * @see Session#submitJMSSubscription(ISubject, Label, String, boolean, boolean, int, boolean)
 * @see Session#subscribe(String)
 */
public void unsubscribeDurable(final String name, String clientId)
  throws EInvalidApplicationId,
	 EUserAlreadyConnected,
	 ENoSubscribersFound,
	 EClientNotRegistered,
	 ESubjectNotSet,
	 ENetworkFailure,
	 ESecurityPolicyViolation,
	 EMessageTypeMismatch,
	 EGeneralException
{
  Message req = new Message();
  try{
    req.writeUTF(name);
    if(clientId == null)
      clientId = "";
    req.writeUTF(clientId);
  }catch(IOException ioe){
    throw new EInvalidApplicationId();
  }

  // 104 is the fallback code if the reply cannot be read; that read failure is not rethrown.
  int errorCode = 104;

  //
  // with fault tolerance, first check with the broker whether the durable
  // subscription may be unregistered; only then send the actual request
  //
  if (m_parent.isFaultToleranceEnabled()) {
    req.setSubject(SessionConfig.getAdminPrefix(m_parent.getEffectiveUid(),
	m_parent.getApplicationId())
	+ ".checkUnsubscribeDurable");
    Message rep = requestAdmin(req, -1, m_parent);
    try{
      errorCode = rep.readInt();
    }catch(IOException ioe){
      EGeneralException ege = new EGeneralException(errorCode);
      ege.initCause(ioe);
    }

    switch (errorCode) {
      case 129:
        throw new EUserAlreadyConnected(name);
      case 157:
        throw new EClientNotRegistered();
      case 109:
        throw new EInvalidApplicationId();
      // Code 0 means the broker allows the unsubscribe, so the actual request is sent next.
      case 0: /*intentional*/
        break;
      case -40:
      	throw new EGeneralException(1408,
      		prAccessor.getString("ERROR_BROKER_EXCEPTION"));
      default:
        throw new EGeneralException(errorCode);
    }
  }

  // request "actual" unsubscribe op at broker...
  req.setSubject(SessionConfig.getAdminPrefix(m_parent.getEffectiveUid(),
        m_parent.getApplicationId())
      + ".unsubscribeDurable");

  Message rep = requestAdmin(req, -1, m_parent);

  errorCode = 104;
  try{
    errorCode = rep.readInt();
  }catch(IOException ioe){
    EGeneralException ege = new EGeneralException(errorCode);
    ege.initCause(ioe);
  }
  switch (errorCode) {
    case 129:
      throw new EUserAlreadyConnected(name);
    case 157:
      if (!m_parent.isFaultToleranceEnabled ()) {
        throw new EClientNotRegistered();
      }
      // with fault tolerance the request may have been sent repeatedly,
      // so a "not registered" reply is accepted
      return;
    case 109:
      throw new EInvalidApplicationId();
    case 0:
      break;
    case -40:
    	throw new EGeneralException(1408,
    		prAccessor.getString("ERROR_BROKER_EXCEPTION"));
    default:
      throw new EGeneralException(errorCode);
  }
}

/**
 * This method acknowledges the given queue message envelope.
 * @param envelope The envelope to acknowledge.
 * @param clientId the client the acknowledgement is sent for
 * @param consumerConnection the connection of the original consumer
 * @throws ENetworkFailure Network failure.
 * @throws ESecurityPolicyViolation Security policy is violated.
 * @throws ETransactionFailure Transaction failure.
 * @throws EGeneralException Superclass exception.
 * @see Session#acknowledge(Envelope, boolean)
 * @see Session#acknowledge(Envelope, boolean, long)
 */
public void acknowledgeQmsg(Envelope envelope, final long clientId, Connection consumerConnection)
    throws ENetworkFailure,
           ESecurityPolicyViolation,
           ETransactionFailure,
           EGeneralException
{
  // Non-guaranteed, already acked or forward-acknowledged envelopes need no queue ack, so this
  // returns quietly before the connection is even checked.
  if (!envelope.isGuaranteed() ||
      envelope.isAcked() ||
      envelope.forwardAcknowledged())
    return;

  // Make sure we are connected otherwise we can only check guaranteed
  // messages for acknowledgement.
  if (!m_parent.hierarchicallyConnected())
    throw new ENotConnected();

  setTxnMgrUsed(true);
  switch (m_txnstate) {
  case NO_TXN:
    final long guarTrackingNum = envelope.getGuarTracking();
    // The reference is dropped after its tracking number is read; only the number is needed for
    // the synchronous ack.
    envelope = null;

    m_parent.sendSynchronousQAck(guarTrackingNum, false, 0, clientId, consumerConnection);
    break;
  // Falls through to AGENT on purpose: the first ack in a local transaction starts the agent
  // transaction once, and later acks find the state already AGENT.
  case LOCAL: /// only need to do this once
    startAgentTransaction();
  case AGENT:
    final long tracking = envelope.getGuarTracking();
    // The envelope and its client id are added together under the m_txnAcks lock so the two lists
    // stay aligned by index.
    synchronized (m_txnAcks){
      m_txnAcks.addElement(envelope);
      m_txnClients.addElement(new Long(clientId));
    }
    m_parent.sendQAck(tracking, true, m_tid, clientId);
    break;
  case LOCAL_PREPARED:
  case PREPARED:
    throw new ETransactionAlreadyPrepared("");
  }
}

/**
 * Acknowledges the given envelope, duplicates not allowed.
 * @see Session#acknowledge(Envelope, boolean, long)
 */
public final void acknowledge (final Envelope envelope)
  throws ENetworkFailure,
	 ESecurityPolicyViolation,
	 ETransactionFailure,
	 EGeneralException
{
  acknowledge(envelope, false);
}

/**
 * This method acknowledges the given envelope. If the acknowledgement
 * is part of a transaction, dupsOK is overridden.
 * @param envelope The envelope to acknowledge.
 * @param dupsOK If true, duplicates are acceptable.
 * @throws ENetworkFailure Network failure.
 * @throws ESecurityPolicyViolation Security policy is violated.
 * @throws ETransactionFailure Transaction failure.
 * @throws EGeneralException Superclass exception.
 * @see Session#acknowledge(Envelope)
 * @see Session#acknowledge(Envelope, boolean, long)
 */
public final void acknowledge(final Envelope envelope,
           final boolean dupsOK)
  throws ENetworkFailure,
	 ESecurityPolicyViolation,
	 ETransactionFailure,
	 EGeneralException
{
  acknowledge(envelope, dupsOK, -1L);
}

/**
 * Adds the envelope to the batched ack list of the given client.
 * Non-guaranteed envelopes are acknowledged at once.
 * @param e The envelope to acknowledge.
 * @param clientId The client the ack belongs to.
 * @throws ENetworkFailure Network failure.
 * @throws EGeneralException Superclass exception.
 * @see Session#sendBatchedAcks(boolean)
 */
public void batchAck(final Envelope e, final long clientId)
    throws ENetworkFailure,
           EGeneralException
{
  if (e.isAcked())
    return;
  setTxnMgrUsed(true);
  if (!e.isGuaranteed()) {
    e.acknowledge(m_parent, false, false);
    return;
  }

  EnvelopeAckList envelopeAckList = null;
  // One ack list is kept per client id; a list is created on the first ack for that client.
  envelopeAckList = (EnvelopeAckList)m_envelopeAckTable.get(clientId);
  if (envelopeAckList == null) {
    envelopeAckList = new EnvelopeAckList();
    m_envelopeAckTable.put(clientId, envelopeAckList);
  }
  envelopeAckList.addAck(e);
}

/**
 * This method removes all acks that were put in the batched ack list. This will not release
 * any messages that were delivered to the client that were not acknowledged. It simply removes
 * them from the client outgoing ack batched list and will not send the acks to the broker.
 */
  public void discardBatchedAcks() {
        synchronized (m_envelopeAckTable) {
            //discard
            m_envelopeAckTable.clear();
        }
  }


/**
 * This method sends the batched acks asynchronously for transactions.
 * @see Session#batchAck(Envelope, long)
 */
public void sendBatchedAcks(final boolean dupsOK)
    throws ENetworkFailure,
           ESecurityPolicyViolation,
           ETransactionFailure,
           EGeneralException
{
  sendBatchedAcks(dupsOK, false/*txn*/);
}



/**
 * This method sends the batched acks and clears the batch.
 */
public void sendBatchedAcks(final boolean dupsOK, boolean txn)
    throws ENetworkFailure,
           ESecurityPolicyViolation,
           ETransactionFailure,
           EGeneralException
{
    // The table is cleared in finally, so a send that fails still drops the batch; the acks are
    // not kept for a retry.
    synchronized (m_envelopeAckTable) {
        //send
        try {
            sendBatchedAcks(m_envelopeAckTable, dupsOK, txn);
        }
        finally {
            m_envelopeAckTable.clear();
        }
    }
}


private void sendBatchedAcks(LongHashTable envelopeMap, boolean dupsOK, boolean txnSync)
 throws ENetworkFailure,
        ESecurityPolicyViolation,
        ETransactionFailure,
        EGeneralException
{
	  if (!m_parent.hierarchicallyConnected())
	    throw new ENotConnected();

	  // No mgram is built or sent for an empty table, but a missing connection is reported before
	  // even that check.
	  if (envelopeMap == null || envelopeMap.size() <= 0)
		  return;

  IMgram ackListMgram = null;
  long ackTracking = -1;
  Enumeration keyEnum = envelopeMap.keyList();
  while (keyEnum.hasMoreElements()) {
    long clientID = ((Long)keyEnum.nextElement()).longValue();
    EnvelopeAckList envelopeList = (EnvelopeAckList)
                                                         envelopeMap.get(clientID);
    if (envelopeList == null || envelopeList.isEmpty()) {
      continue;
    }
    // One ack-list mgram collects the acks of all clients. It is built only once a non-empty
    // client list is found, and it is given a tracking number only when duplicates are not
    // allowed.
    if (ackListMgram == null) {
      ackListMgram = MgramFactory.getMgramFactory().buildAckList();
      if (!dupsOK) {
        ackTracking = m_parent.genPubTrackingNum();
        ackListMgram.setGuarenteed(ackTracking);
      }
    }
    Iterator iter = envelopeList.iterator();
    while (iter.hasNext()) {
      Envelope envelope = (Envelope)iter.next();
      // The ack form depends on the transaction state of each envelope: non-transacted acks carry
      // no tid, while transacted ones carry m_tid and are also recorded in m_txnAcks for resend
      // and cleanup.
      switch (m_txnstate) {
	case NO_TXN:
	  if (!envelope.isGuaranteed()) {
	    envelope.acknowledge(m_parent, dupsOK, true);
	    break;
	  }
	  final long tracking = envelope.getGuarTracking();
	  // Pub/sub acks and queue acks are encoded differently; a pub/sub message acked as a queue
	  // message uses the queue form together with the client id.
	  if (!envelope.isQueueMessage() && !envelope.pubSubMsgAckedAsQMsg()) {
	    if (envelope.isSplitDeliveryPart())
	      ackListMgram.getAckListHandle().addSplitDeliveryAck(tracking, m_parent.getChannel(),
	          ((short)envelope.getSubject().getSubjectTracking()));
	    else
	      ackListMgram.getAckListHandle().addAck(tracking, m_parent.getChannel());
	  } else {
	      ackListMgram.getAckListHandle().addQAck(tracking, clientID,
	          false, 0, false, 0, m_parent.getChannel());
        }
	  break;
	case LOCAL: /// only need to do this once
	  startAgentTransaction();
	  //break;  Intentional
	case AGENT:
	  final long tracking1 = envelope.getGuarTracking();
	  // This is a list of the acks in the current transaction, we need to preserve
	  // which queue these ack's came from.
	  synchronized (m_txnAcks){
	    m_txnAcks.addElement(envelope);
	    m_txnClients.addElement(new Long(clientID));
	  }

	  if (!envelope.isQueueMessage() && !envelope.pubSubMsgAckedAsQMsg()) {
        if (!envelope.isSplitDeliveryPart())
          ackListMgram.getAckListHandle().addAck(tracking1, clientID, false, 0, true, m_tid, m_parent.getChannel());
        else
          ackListMgram.getAckListHandle().addSplitDeliveryAck(tracking1, clientID, false, 0, true, m_tid, m_parent.getChannel(),
              ((short)envelope.getSubject().getSubjectTracking()));
	  } else {
        ackListMgram.getAckListHandle().addQAck(tracking1, clientID, false, 0, true, m_tid, m_parent.getChannel());
	  }
	  break;
	case LOCAL_PREPARED:
	case PREPARED:
	  throw new ETransactionAlreadyPrepared("");
      }
    }
  }
  // With dupsOK the list is sent without waiting and the acks are recorded as sent; otherwise, and
  // for a transacted sync, the send waits on ackTracking. A dupsOK transacted send uses a tracking
  // number of -1.
  if (ackListMgram != null) {
    if (m_txnstate == NO_TXN) {
      if (dupsOK) {
        m_parent.send(ackListMgram);
        // the call below registers that we have sent the acks on behalf
        // of the client
        m_parent.getConnectionInfo().guarMsgAcked(ackListMgram);
      } else
        m_parent.sendAnyAckSynchonous(ackTracking, ackListMgram, m_parent);
    } else if (!txnSync) {
      // transacted acks are sent asynchronously
      m_parent.send(ackListMgram);
    } else {
      m_parent.sendAnyAckSynchonous(ackTracking, ackListMgram, m_parent);
    }
  }

}

/**
 * This method resends the acks of the current agent transaction in one ack list.
 */
void resendTransactedAcksInBatch ()
    throws ENetworkFailure,
           ESecurityPolicyViolation,
           ETransactionFailure,
           EGeneralException
{
  	// Nothing is resent when there are no transacted acks or the session is not in an agent
  	// transaction.
  	if (m_txnAcks.m_count == 0 || m_txnstate != AGENT) {
	  	return;
  	}

  	if (! m_parent.hierarchicallyConnected())
    		throw new ENotConnected();



	IMgram ackListMgram = MgramFactory.getMgramFactory().buildAckList();

	// there is a non-empty list of acks
	for (int i = 0; i < m_txnAcks.m_count; i++) {
		Envelope envelope = (Envelope) m_txnAcks.m_data[i];
		long clientID = ((Long) m_txnClients.m_data[i]).longValue();
		final long tracking = envelope.getGuarTracking();
		if (!envelope.isQueueMessage() && !envelope.pubSubMsgAckedAsQMsg()) {
			ackListMgram.getAckListHandle().addAck(tracking, clientID, false, 0, true, m_tid, m_parent.getChannel());
		}
		else {
	        ackListMgram.getAckListHandle().addQAck(tracking, clientID, false, 0, true, m_tid, m_parent.getChannel());
		}
	}
	m_parent.send(ackListMgram);
}

/**
 * Marks a guaranteed envelope as undeliverable: sends an undeliverable
 * operation containing the ack for the envelope and waits for it to complete.
 * @param envelope Envelope currently sent by a receiver.
 * @param errorCode The error code.
 * @param clientID The client receiving it.
 * @throws ENetworkFailure Network failure.
 * @throws ESecurityPolicyViolation Security policy is violated.
 * @throws EGeneralException Superclass exception.
 */
public void processUndeliverable(final Envelope envelope,
                 final int errorCode,
                 final long clientID)
  throws ENetworkFailure,
	 ESecurityPolicyViolation,
	 EGeneralException
{
  if (!m_parent.hierarchicallyConnected())
    throw new ENotConnected();

  // the undeliverable processing contains:
  // - ack list (to ack the envelope)
  // - undeliverable op, as mgram, sent to broker, containing
  //   the error code and the ack list
  IMgram m = null;

  if ( envelope.isGuaranteed() ){
    m = MgramFactory.getMgramFactory().buildAckList();
    final long tracking = envelope.getGuarTracking();
    if (!envelope.isQueueMessage() && !envelope.pubSubMsgAckedAsQMsg()) {
      // Pub/sub envelopes are also acked locally as transacted, so the ack is not sent again apart
      // from the undeliverable operation.
      envelope.acknowledge(m_parent, false/*dupsOK*/, true/*txn*/);

      if ( envelope.isSplitDeliveryPart() )
        m.getAckListHandle().addSplitDeliveryAck(tracking, m_parent.getChannel(),
                            (short)envelope.getSubject().getSubjectTracking());
      else
        m.getAckListHandle().addAck(tracking, m_parent.getChannel()); // to be sent...
    }
    else {
      m.getAckListHandle().addQAck(tracking, clientID, false, 0, false, 0, m_parent.getChannel()); // to be sent...
    }
    // create new undeliverable op mgram
    final IMgram mgToSend = buildUndeliverableOp(
                                errorCode,
                                m);

    // The operation is guaranteed, and its job is registered before the send so the reply cannot
    // arrive ahead of its job.
    final long opTrk = m_parent.genPubTrackingNum();
    mgToSend.setGuarenteed(opTrk);
    mgToSend.sync();

    // register a job for the operation and wait for it
    final IJobResolver resolver = new UndelJobResolver( mgToSend, m_parent );
    final Publication job = new Publication( m_parent, null/*no more sub*/, resolver );
    m_parent.addJob(opTrk, job);

    m_parent.send(mgToSend);
    // The envelope is marked as user-acked only after the broker has finished the undeliverable
    // operation.
    job.join();                    // wait for done...

    envelope.setUserAcked();
  }
  else
    throw new ENotImplemented("Session.processUndelivered for nonguaranteed mgram not implemented");

}
private IMgram buildUndeliverableOp(final int errorCode, final IMgram m) {
  final IMgram mg = MgramFactory.getMgramFactory().buildOperationMgram(27);

  final ObjectOutput out = mg.getPayloadOutputStreamHandle();
  try{
    // The error code is written as a short, so only its low 16 bits reach the broker.
    out.writeShort(errorCode);
  }catch(IOException ex){ex.printStackTrace();}
  if ( m != null )
    mg.getOperationHandle().addMgram(m); // ack list for undel mgram
  return mg;
}


/**
 * This method acknowledges the given envelope. If the acknowledgement
 * is part of a transaction, dupsOK is overridden.
 * @param envelope The envelope to acknowledge.
 * @param dupsOK If true, duplicates are acceptable.
 * @param clientID The client the ack belongs to.
 * @throws ENetworkFailure Network failure.
 * @throws ESecurityPolicyViolation Security policy is violated.
 * @throws ETransactionFailure Transaction failure.
 * @throws EGeneralException Superclass exception.
 * @see Session#acknowledge(Envelope)
 * @see Session#acknowledge(Envelope, boolean)
 */
public final void acknowledge(final Envelope envelope,
           final boolean dupsOK,
           final long clientID)
  throws ENetworkFailure,
	 ESecurityPolicyViolation,
	 ETransactionFailure,
	 EGeneralException
{
  if (envelope.isAcked())
    return;

  setTxnMgrUsed(true);
  // Non-guaranteed envelopes are acked at once, even when not connected and whatever the
  // transaction state.
  if (!envelope.isGuaranteed()) {
    envelope.acknowledge(m_parent, dupsOK, false);
    return;
  }
  // Make sure we are connected otherwise we can only check guaranteed
  // messages for acknowledgement.
  if (!m_parent.hierarchicallyConnected())
    throw new ENotConnected();

  switch (m_txnstate) {
    case NO_TXN:
      envelope.acknowledge(m_parent, dupsOK, false);
      break;
    // Falls through to AGENT on purpose, so the first ack of a local transaction opens the agent
    // transaction.
    case LOCAL: /// only need to do this once
      startAgentTransaction();
    case AGENT:
      final long tracking = envelope.getGuarTracking();
      // This is a list of the acks in the current transaction, we need to preserve
      // which queue these ack's came from.
      synchronized (m_txnAcks){
        m_txnAcks.addElement(envelope);
        m_txnClients.addElement(new Long(clientID));
      }

      if (!envelope.isSplitDeliveryPart())
        m_parent.sendAck(tracking, true, m_tid, clientID);
      else
        m_parent.sendSplitDeliveryAck(tracking, true, m_tid, clientID,
            ((short)envelope.getSubject().getSubjectTracking()));
      break;
    case LOCAL_PREPARED:
    case PREPARED:
      throw new ETransactionAlreadyPrepared("");
  }
}

/**
 * This begins a new local transaction.
 * @throws EUnusableConnection Connection not usable.
 * @throws EAlreadyInTransaction Executed in a transaction.
 * @throws ETransactionFailure Transaction failure.
 * @throws EGeneralException Superclass exception.
 * @see Session#commitWork()
 * @see Session#rollbackWork()
 * @see Session#prepareWork(Object)
 * @see Session#beginGlobalTransaction(Object)
 * @see Session#endGlobalTransaction(Object)
 */
public void beginWork()
  throws EUnusableConnection,
	 EAlreadyInTransaction,
	 ETransactionFailure,
	 EGeneralException
{
  if (m_parent.unusable())
    throw new EUnusableConnection();
  if (m_txnstate != NO_TXN)
    throw new EAlreadyInTransaction();
  startAgentTransaction();
}

/**
 * Calls  rollbackWork(false).
 * @throws ENotInTransaction Session is not in a transaction.
 * @throws EUnusableConnection Connection not usable.
 * @throws EUnknownTransaction Unknown transactionID.
 * @throws ETransactionFailure Transaction failure.
 * @throws ENetworkFailure Network failure.
 * @throws ESecurityPolicyViolation Security policy is violated.
 * @throws EGeneralException Superclass exception.
 * @see Session#rollbackWork(boolean)
 * @see Session#rollbackWork(boolean, Object)
 */
public void rollbackWork()
  throws ENotInTransaction,
	 EUnusableConnection,
	 EUnknownTransaction,
	 ETransactionFailure,
	 ENetworkFailure,
	 ESecurityPolicyViolation,
	 EGeneralException
{
  rollbackWork(false);
}

/**
 * Rolls back the local transaction.
 * @param chained start new local after one is rolledback.
 * @throws ENotInTransaction Session is not in a transaction.
 * @throws EUnusableConnection Connection not usable.
 * @throws EUnknownTransaction Unknown transactionID.
 * @throws ETransactionFailure Transaction failure.
 * @throws ENetworkFailure Network failure.
 * @throws ESecurityPolicyViolation Security policy is violated.
 * @throws EGeneralException Superclass exception.
 * @see Session#rollbackWork()
 * @see Session#rollbackWork(boolean, Object)
 */
public void rollbackWork(boolean chained)
  throws ENotInTransaction,
	 EUnusableConnection,
	 EUnknownTransaction,
	 ETransactionFailure,
	 ENetworkFailure,
	 ESecurityPolicyViolation,
	 EGeneralException
{
  rollbackWork( chained, true/*sendRollback*/, null/*no xid*/ );
}

/**
 * Rolls back the local or global (xid) transaction.
 * @param chained start new local after one is rolledback.
 * @param xid for global transaction
 * @throws ENotInTransaction Session is not in a transaction.
 * @throws EUnusableConnection Connection not usable.
 * @throws EUnknownTransaction Unknown transactionID.
 * @throws ETransactionFailure Transaction failure.
 * @throws ENetworkFailure Network failure.
 * @throws ESecurityPolicyViolation Security policy is violated.
 * @throws EGeneralException Superclass exception.
 * @see Session#rollbackWork(boolean)
 * @see Session#rollbackWork()
 */
public void rollbackWork(boolean chained, Object xid)
  throws ENotInTransaction,
	 EUnusableConnection,
	 EUnknownTransaction,
	 ETransactionFailure,
	 ENetworkFailure,
	 ESecurityPolicyViolation,
	 EGeneralException
{
  rollbackWork( chained, true/*sendRollback*/, xid );
}

/**
 * Rolls back the transaction; if sendRollbackToBroker is false only the
 * local state is reset.
 * @param chained start new local after one is rolledback.
 * @see Session#rollbackWork()
 */
public synchronized void rollbackWork(boolean chained, boolean sendRollbackToBroker, Object xid)
  throws ENotInTransaction,
	 EUnusableConnection,
	 EUnknownTransaction,
	 ETransactionFailure,
	 ENotConnected,
	 ENetworkFailure,
	 ESecurityPolicyViolation,
	 EGeneralException
{
  // The tid is unregistered and the pending storage-ack entries are released before anything else,
  // even if the checks below then throw.
  m_parent.removeSessionTid(m_tid);
  this.removeAllPendingTxnMsgs();
  final String FAILURE_MESSAGE = prAccessor.getString("STR131");
  if (m_parent.unusable())
    throw new EUnusableConnection();

  boolean haveNextTx = false;
  int nextTx = 0;
  switch (m_txnstate) {
  case NO_TXN:
    throw new ENotInTransaction(prAccessor.getString("STR132"));

  // A local transaction that never reached the broker only needs its state reset; no request is
  // sent.
  case LOCAL:
  case LOCAL_PREPARED:
    //via reset
    m_txnstate = NO_TXN;
    break;
  case AGENT:
  case PREPARED:
    // With sendRollbackToBroker false only the client state is reset; the broker transaction is
    // left as it is.
    if ( !sendRollbackToBroker ){
      m_txnstate = NO_TXN;
      break;
    }

    try {
      short status;
      if ( isXATxn() ) {
        if ( xid == null )
          throw new EParameterIsNull("xid");
        final byte[] replyBody = requestXATxnOperation(chained, xid, 7);
        int p = 0;
        status = ArrayUtil.readShort( replyBody, p );
        // Reply layout: a 2-byte status, then 2 bytes of txid and a 4-byte brokerinfo size, both
        // skipped, then the next tid when the call is chained.
        p += 2; // txid
        p += 4; // size of brokerinfo ptr

        // For XA, the next tid is read only when the status is 0; the local path below reads it
        // for any status when chained.
        if(status == 0 && chained) {
          nextTx = ArrayUtil.readInt( replyBody, p );
          haveNextTx = true;
        }
      }
      else {
        final Request request = buildLocalAbortTransactionRequest( chained );

        IMgramEnqueuedToSendListener enqueuedListener = request;

        m_parent.send( request.getRequestMgram(), enqueuedListener );
        request.join();

        final IMgram replyMgram = request.getReplyMgram();
        int p = 0;
        final byte[] replyBody = replyMgram.getRawBody();
        status = ArrayUtil.readShort( replyBody, p );
        p += 2; // txid
        p += 4; // size of brokerinfo ptr

        if (chained) {
          nextTx = ArrayUtil.readInt( replyBody, p );
          p += 4;
          haveNextTx = true;
        }
      }

      switch (status) {
        case 0: break;
        // Status 2 for a transaction that is not prepared is treated as already rolled back and
        // counts as success.
        case 2:
          if (m_txnstate == PREPARED) {
            // useless to keep prepared state so just clean it fom client
            m_txnstate = NO_TXN;
            throw new EUnknownTransaction("");
          }
          break;
        case 3:
          throw new ETransactionFailure(125,
                                        prAccessor.getString("STR132"));
        case 6:
          throw new ETransactionFailure(158,
                        SessionConfig.ERRMSG_TXN_ACC_VIOL);
        case 11:
        	if ( xid == null )
                throw new EXADuplicateXidException("null");
  	        throw new EXADuplicateXidException( xid.toString() );
        case 12:
          if ( xid == null )
            throw new EXAThereIsNoXidException("null");
          throw new EXAThereIsNoXidException( xid.toString() );
        default:
          throw new ETransactionFailure(124, FAILURE_MESSAGE);
      }
      m_txnstate = NO_TXN;
      break;
    }
    catch ( ENoSubscribersFound e ) {
      throw new ENetworkFailure(176,
                                SessionConfig.ADMIN_CLIENT_DEAD);
    }
    catch ( ENotConnected e ) {
      throw e;
    }
    catch ( EGeneralException e ) {
      throw e;
    }
  }

  // clean up
  for (int i = 0; i < m_txnSols.size(); i++)
    ((Solicitation)m_txnSols.elementAt(i)).cancel();

  m_txnSols.removeAllElements();

  // Rolling back so all batched acks need to be discarded.
  synchronized (m_txnAcks) {
    // Rolled-back acks are discarded by resetting the counts; the envelopes are not acknowledged.
    m_txnAcks.m_count = 0;
    m_txnClients.m_count = 0;
  }

  if ( haveNextTx )
    setNextTx( nextTx );
}

/**
 * Prepare for 2-phase commitment.
 * @throws ENotInTransaction Session is not in a transaction.
 * @throws ETransactionAlreadyPrepared Transaction is already prepared.
 * @throws ETransactionRollbackByBroker Transaction is rolled back by
 * broker.
 * @throws EUnusableConnection Connection not usable.
 * @throws ETransactionFailure Transaction failure.
 * @throws ENotConnected Client is not connected.
 * @throws ENetworkFailure Network failure.
 * @throws ESecurityPolicyViolation Security policy is violated.
 * @throws EGeneralException Superclass exception.
 * @see Session#commitWork()
 * @see Session#rollbackWork()
 * @see Session#beginGlobalTransaction(Object)
 * @see Session#endGlobalTransaction(Object)
 */
public boolean prepareWork( Object transactionID )
  throws ENotInTransaction,
	 ETransactionAlreadyPrepared,
	 ETransactionRollbackByBroker,
	 EUnusableConnection,
	 ETransactionFailure,
	 ENotConnected,
	 ENetworkFailure,
	 ESecurityPolicyViolation,
	 EGeneralException
{
  final String FAILURE_MESSAGE = prAccessor.getString("STR133");
  final String ALREADY_COMMITTED = prAccessor.getString("STR134");
  if (m_parent.unusable())
    throw new EUnusableConnection();
  switch (m_txnstate) {
  case NO_TXN: throw new ENotInTransaction(prAccessor.getString("STR132"));
  // A local transaction that never reached the broker is marked prepared on the client alone.
  case LOCAL: m_txnstate = LOCAL_PREPARED; break;
  case AGENT:
    try {
      short status;
      if ( isXATxn() ) {
        if ( transactionID == null )
          throw new EParameterIsNull("xid");
        final byte[] replyBody = requestXATxnOperation(false, transactionID, 2);
        int p = 0;
        status = ArrayUtil.readShort( replyBody, p );
      }
      else {
        final Message req = new Message(m_parent.getAdminPrefix() + ".prepareTransaction");
        req.writeInt(m_tid);
        req.writeUTF((String) transactionID);

        final Message rep = request(req, m_parent);
        status = rep.readShort();
      }
      switch (status) {
        case 0: m_txnstate = PREPARED; break;
        case 2:
        // Statuses 2 and 4 mean the broker has dropped the transaction, so the client state is
        // reset before throwing.
        case 4:
          m_txnstate = NO_TXN;
          throw new ETransactionRollbackByBroker("");
        case 3:
          throw new ETransactionFailure(125, ALREADY_COMMITTED);
        case 6:
          throw new ETransactionFailure(158,
                SessionConfig.ERRMSG_TXN_ACC_VIOL);
        case 12:
          if ( transactionID == null )
            throw new EXAThereIsNoXidException("null");
          throw new EXAThereIsNoXidException( transactionID.toString() );
        default: throw new ETransactionFailure(124, FAILURE_MESSAGE);
      }
      break;
    }
    catch ( ENoSubscribersFound e ) {
      throw new ENetworkFailure(176,
                                SessionConfig.ADMIN_CLIENT_DEAD);
    }
    catch ( ENotConnected e ) {
      throw e;
    }
    catch ( EGeneralException e ) {
      throw e;
    }
    catch ( IOException e ) {
      throw new ETransactionFailure(124, FAILURE_MESSAGE);
    }
  // Reached only by the LOCAL_PREPARED and PREPARED states, since the AGENT branch either breaks
  // or throws.
  case LOCAL_PREPARED:
  case PREPARED: throw new ETransactionAlreadyPrepared("");
  }

  return true;
}

private byte[] requestXATxnOperation(boolean chained, Object xid, int op)
			throws   EInterrupted,
			   ENotConnected,
			   ENetworkFailure,
			   ESecurityPolicyViolation,
			   EGeneralException
{
  final IJobResolver xaTXRequestResolver = m_parent;
  final Request request = new Request( null, xaTXRequestResolver );
  final int replyTracking = m_parent.addRequest(request); // register as queue conn. related job
  // create an new req for xaTxn
  final IMgram requestMgram = MgramFactory.getMgramFactory().buildExtendedTxnRequest(
  			 m_parent.isFaultToleranceEnabled(),
                   	chained, m_tid, replyTracking, m_parent.getClientId(), m_parent.getChannel(),
                   	(XidImpl)xid, op);

  request.setRequestMgram( requestMgram );
  request.setXonce(m_parent.isFaultToleranceEnabled());
  IMgramEnqueuedToSendListener enqueuedListener = request;

  m_parent.send( request.getRequestMgram(), enqueuedListener );

  // The connection is checked only after the send; on failure the registered request is removed so
  // it does not wait for a reply that will not come.
  if ( !m_parent.hierarchicallyConnected() ){
    m_parent.removeRequest(replyTracking);
    throw new ENotConnected();
  }
  request.join();

  final IMgram replyMgram = request.getReplyMgram();
  return replyMgram.getRawBody();
}

/**
 * Commits the current transaction, not chained.
 * @throws ENotInTransaction Session is not in a transaction.
 * @throws EUnusableConnection Connection not usable.
 * @throws EUnknownTransaction Unknown transactionID.
 * @throws ETransactionRollbackByBroker Transaction is rolled back by
 * broker.
 * @throws ETransactionFailure Transaction failure.
 * @throws ENetworkFailure Network failure.
 * @throws ESecurityPolicyViolation Security policy is violated.
 * @throws EGeneralException Superclass exception.
 * @see Session#rollbackWork()
 * @see Session#prepareWork(Object)
 * @see Session#beginGlobalTransaction(Object)
 * @see Session#endGlobalTransaction(Object)
 */
public void commitWork()
  throws ENotInTransaction,
	 EUnusableConnection,
	 EUnknownTransaction,
	 ETransactionRollbackByBroker,
	 ETransactionFailure,
	 ENetworkFailure,
	 ESecurityPolicyViolation,
	 EGeneralException
{
  commitWork(false, null, -1, null);
}

/**
 * Commit the local transaction.
 * @param chained start new local after one is commited.
 * @param transactionId The user-defined transactionID.
 * @param lifespan The lifespan the broker should keep this transaction id.
 * @throws ENotInTransaction Session is not in a transaction.
 * @throws EUnusableConnection Connection not usable.
 * @throws EUnknownTransaction Unknown transactionID.
 * @throws ETransactionRollbackByBroker Transaction is rolled back by
 * broker.
 * @throws ETransactionFailure Transaction failure.
 * @throws ENetworkFailure Network failure.
 * @throws ESecurityPolicyViolation Security policy is violated.
 * @throws EGeneralException Superclass exception.
 * @see Session#commitWork()
 * @see Session#commitWork(boolean, String, long, Object)
 */
public synchronized void commitWork( final boolean chained, final String transactionId, final long lifespan )
  throws ENotInTransaction,
	 EUnusableConnection,
	 EUnknownTransaction,
	 ETransactionRollbackByBroker,
	 ETransactionFailure,
	 ENetworkFailure,
	 ESecurityPolicyViolation,
	 EGeneralException
{
    commitWork(chained, transactionId, lifespan, null);
}

/**
 * Commit the local transaction.
 * @param chained start new local after one is commited.
 * @param transactionId The user-defined transactionID.
 * @param lifespan The lifespan the broker should keep this transaction id.
 * @param isChannel {@code true} if this is a dedup channel
 * @param channelStatus The status of the channel involved with this commit.
 * @param channelID If this is a dedup channel commit, the channel id.
 * @throws ENotInTransaction Session is not in a transaction.
 * @throws EUnusableConnection Connection not usable.
 * @throws EUnknownTransaction Unknown transactionID.
 * @throws ETransactionRollbackByBroker Transaction is rolled back by
 * broker.
 * @throws ETransactionFailure Transaction failure.
 * @throws ENetworkFailure Network failure.
 * @throws ESecurityPolicyViolation Security policy is violated.
 * @throws EGeneralException Superclass exception.
 * @see Session#commitWork()
 * @see Session#commitWork(boolean, String, long, Object)
 */
public synchronized void commitWork(final boolean chained, final String transactionId, final long lifespan,
									final boolean isChannel, final int channelStatus,
									final String channelID)
throws ENotInTransaction,
	 EUnusableConnection,
	 EUnknownTransaction,
	 ETransactionRollbackByBroker,
	 ETransactionFailure,
	 ENetworkFailure,
	 ESecurityPolicyViolation,
	 EGeneralException
{
  commitWork(chained, transactionId, lifespan, null, isChannel, channelStatus, channelID);
}


/**
 * Commit the local or given xid transaction.
 * @param chained start new local after one is commited.
 * @param xid It applies only for Global (xid) Transaction.
 * @throws ENotInTransaction Session is not in a transaction.
 * @throws EUnusableConnection Connection not usable.
 * @throws EUnknownTransaction Unknown transactionID.
 * @throws ETransactionRollbackByBroker Transaction is rolled back by
 * broker.
 * @throws ETransactionFailure Transaction failure.
 * @throws ENetworkFailure Network failure.
 * @throws ESecurityPolicyViolation Security policy is violated.
 * @throws EGeneralException Superclass exception.
 * @see Session#commitWork()
 * @see Session#commitWork(boolean, String, long)
 */
public synchronized void commitWork(final boolean chained, final Object xid )
  throws ENotInTransaction,
	 EUnusableConnection,
	 EUnknownTransaction,
	 ETransactionRollbackByBroker,
	 ETransactionFailure,
	 ENetworkFailure,
	 ESecurityPolicyViolation,
	 EGeneralException
{
  commitWork(chained, null, -1, xid);
}


/**
 * Commit the local or given xid transaction.
 * @param chained start new local after one is commited.
 * @param transactionId The user-defined transactionID.
 * @param lifespan The lifespan the broker should keep this transaction id.
 * @param xid It applies only for Global (xid) Transaction.
 * @throws ENotInTransaction Session is not in a transaction.
 * @throws EUnusableConnection Connection not usable.
 * @throws EUnknownTransaction Unknown transactionID.
 * @throws ETransactionRollbackByBroker Transaction is rolled back by
 * broker.
 * @throws ETransactionFailure Transaction failure.
 * @throws ENetworkFailure Network failure.
 * @throws ESecurityPolicyViolation Security policy is violated.
 * @throws EGeneralException Superclass exception.
 * @see Session#commitWork()
 * @see Session#commitWork(boolean, String, long)
 */
public synchronized void commitWork(final boolean chained,
                                    final String transactionId,
                                    final long lifespan,
                                    final Object xid)
  throws ENotInTransaction,
	 EUnusableConnection,
	 EUnknownTransaction,
	 ETransactionRollbackByBroker,
	 ETransactionFailure,
	 ENetworkFailure,
	 ESecurityPolicyViolation,
	 EGeneralException
{
  commitWork(chained, transactionId, lifespan, xid, false, 14, "");
}

/**
 * Commit the local or given xid transaction.
 * @param chained start new local after one is commited.
 * @param transactionId The user-defined transactionID.
 * @param lifespan The lifespan the broker should keep this transaction id.
 * @param xid It applies only for Global (xid) Transaction.
 * @param isChannel {@code true} if this is a dedup channel
 * @param channelStatus The status of the channel involved with this commit.
 * @param channelID If this is a dedup channel commit, the channel id.
 * @throws ENotInTransaction Session is not in a transaction.
 * @throws EUnusableConnection Connection not usable.
 * @throws EUnknownTransaction Unknown transactionID.
 * @throws ETransactionRollbackByBroker Transaction is rolled back by
 * broker.
 * @throws ETransactionFailure Transaction failure.
 * @throws ENetworkFailure Network failure.
 * @throws ESecurityPolicyViolation Security policy is violated.
 * @throws EGeneralException Superclass exception.
 * @see Session#commitWork()
 * @see Session#commitWork(boolean, String, long)
 */
public synchronized void commitWork(final boolean chained,
		                    final String transactionId,
		                    final long lifespan,
		                    final Object xid,
		                    final boolean isChannel,
		                    final int channelStatus,
		                    final String channelID)
  throws ENotInTransaction,
	 EUnusableConnection,
	 EUnknownTransaction,
	 ETransactionRollbackByBroker,
	 ETransactionFailure,
	 ENetworkFailure,
	 ESecurityPolicyViolation,
	 EGeneralException
{
  final String FAILURE_MESSAGE = prAccessor.getString("STR135");
  final String ALREADY_COMMITTED = prAccessor.getString("STR136");
  if (m_parent.unusable())
    throw new EUnusableConnection();
  boolean haveNextTx = false;
  int nextTx = 0;
  txnState:
  switch (m_txnstate) {
  case NO_TXN:
    throw new ENotInTransaction(prAccessor.getString("STR132"));
  case LOCAL:
  case LOCAL_PREPARED:
    //via reset
    m_txnstate = NO_TXN;
    break;
  case AGENT:
  case PREPARED:
    try {
      Request request = null;
      if ( isXATxn() )
        request = buildGlobalCommitTransactionRequest(chained, xid);
      else
        request = buildLocalCommitTransactionRequest(chained, transactionId, lifespan,
        		isChannel, channelStatus, channelID);

      IMgramEnqueuedToSendListener enqueuedListener = request;

      m_parent.send( request.getRequestMgram(), enqueuedListener );
      request.join();

      final IMgram replyMgram = request.getReplyMgram();
      int p = 0;
      final byte[] replyBody = replyMgram.getRawBody();
      short status = ArrayUtil.readShort( replyBody, p );
      p += 2; // txid
      p += 4; // size of brokerinfo ptr
      long ttl = -1;
      // Only status 13 carries an 8-byte ttl after the header, so the next tid sits 8 bytes
      // further on. Example: the next tid is at offset 16 instead of 8.
      if (status == 13) {
    	  // this message contains ttl
    	  ttl = ArrayUtil.readLong(replyBody, p);
    	  p += 8;
      }

      if (chained) {
        nextTx = ArrayUtil.readInt( replyBody, p );
        p += 4;
        haveNextTx = true;
      }

      switch (status) {
        case 0:
          m_txnstate = NO_TXN;
          setUserAcked();
          // Success leaves the whole switch, reaching the normal cleanUp and setNextTx after it.
          break txnState;
        // Status 2 on a transaction that is not prepared falls out of the inner switch into the
        // rollback handling below.
        case 2:
          if (m_txnstate == PREPARED) {
            // useless to keep prepared state so just clean it fom client
            m_txnstate = NO_TXN;
            throw new EUnknownTransaction("");
          }
          break;
        case 3:
          throw new ETransactionFailure(125, ALREADY_COMMITTED);
        case 4:
          m_txnstate = NO_TXN;
          cleanUp();
          if ( haveNextTx )
            setNextTx( nextTx );
          throw new ETransactionRollbackByBroker("");
        case 6:
          throw new ETransactionFailure(158,
                        SessionConfig.ERRMSG_TXN_ACC_VIOL);
        case 7:
        case 8:
        case 9:
        case 10:
          m_txnstate = NO_TXN;
          cleanUp();
          if ( haveNextTx )
            setNextTx( nextTx );
          throw new ETransactionFailure(status, "Duplicate Transaction Detection exception");
        case 11:
        	if ( xid == null )
                throw new EXADuplicateXidException("null");
  	        throw new EXADuplicateXidException( xid.toString() );
        case 12:
          if ( xid == null )
            throw new EXAThereIsNoXidException("null");
          throw new EXAThereIsNoXidException( xid.toString() );
        case 13:
        	// The relative ttl becomes an absolute time. Example: ttl 30000 at time T gives
        	// T+30000; a ttl of 0 or less gives the current time.
        	if (ttl > 0) ttl = System.currentTimeMillis() + ttl;
        	else ttl = System.currentTimeMillis();
        	EChannelTransactionFailure ectf = new EChannelTransactionFailure(status, "Channel active");
        	ectf.setTime(ttl);
        	throw ectf;
        default: throw new ETransactionFailure(124, FAILURE_MESSAGE);
      }
      // clean up, terminate the session
      m_txnstate = NO_TXN;
      cleanUp();
      if ( haveNextTx )
        setNextTx( nextTx );
      throw new ETransactionRollbackByBroker("");
    }
    catch ( ENoSubscribersFound e ) {
      throw new ENetworkFailure(176,
                                SessionConfig.ADMIN_CLIENT_DEAD);
    }
    catch ( EGeneralException e ) {
      throw e;
    }
  }
  // Only local commits and status 0 get here; cleanUp acknowledges every transacted ack before a
  // chained transaction begins.
  cleanUp();
  if ( haveNextTx )
    setNextTx( nextTx );
}

public int getTid()
{
  return m_tid;
}


/**
 * The old tid is unregistered before the new one is registered, so the connection maps each
 * session to one tid at a time; the session is then left in AGENT.
 */
private void setNextTx( int nextTx ){
  if ( m_tid != -1 )
    m_parent.removeSessionTid( m_tid );
  m_tid = nextTx;
  m_txnstate = AGENT;
  m_parent.addSessionTid( this, m_tid );
}

private void cleanUp()
    throws ENetworkFailure,
           ESecurityPolicyViolation,
           EGeneralException
{
  m_txnSols.removeAllElements();
  // Cleaning up on commit commits all the acks in this txn so they can all be discarded from the list.
  synchronized(m_txnAcks){
    // A committed transaction makes every recorded ack final, so each envelope is acknowledged
    // locally before the counts are reset.
    for (int i = 0; i < m_txnAcks.m_count; i++)
      ((Envelope)m_txnAcks.m_data[i]).acknowledge(m_parent, false, true);

    m_txnAcks.m_count = 0;
    m_txnClients.m_count = 0;
  }
  this.removeAllPendingTxnMsgs();

}

// marks all acked envelopes of the transaction as acknowledged by the user
private void setUserAcked(){
  synchronized(m_txnAcks){
  for (int i = 0; i < m_txnAcks.m_count; i++)
    ((Envelope)m_txnAcks.m_data[i]).setUserAcked();
  }
}

/**
 * @return true if the session is in a work scope (in a transaction)
    for internal use
 */
public boolean isInWorkScope(){
  return (m_txnstate != NO_TXN);
}

/**
 * Sends an update of the duplicate detection info of a channel to the broker
 * and returns the status of the reply.
 */
public int updateChannelDupDetectInfo(String uuid, String channelID,
										long ttl, int channelState) throws IOException {

	Request request = buildNoDupChannelUpdateTxnRequest(uuid, ttl,
													channelState,
													channelID);


    IMgramEnqueuedToSendListener enqueuedListener = request;

    m_parent.send( request.getRequestMgram(), enqueuedListener );
    request.join();

    final IMgram replyMgram = request.getReplyMgram();
    int p = 0;
    final byte[] replyBody = replyMgram.getRawBody();
    // Only the leading 2-byte status is read from the reply.
    short status = ArrayUtil.readShort( replyBody, p );
    p += 2;

    return status;
}


public int deleteChannelDupDetectInfo(String uuid, String channelID) throws IOException {

	Request request = buildNoDupChannelDeleteTxnRequest(uuid, channelID);


    IMgramEnqueuedToSendListener enqueuedListener = request;

    m_parent.send( request.getRequestMgram(), enqueuedListener );
    request.join();

    final IMgram replyMgram = request.getReplyMgram();
    int p = 0;
    final byte[] replyBody = replyMgram.getRawBody();
    short status = ArrayUtil.readShort( replyBody, p );
    p += 2;

    return status;
}


// Internal Methods

/**
 * Publish a message on a Subject using the default label.
 * @param msg The User's message to be published.
 * @param timeoutSec Timeout in seconds.  -1 for no timeout.
 * @throws EParameterIsNull A parameter was null.
 * @throws ESubjectNotSet Subject is not set.
 * @throws ETimeout Timed out waiting for a response.
 * @throws ENetworkFailure Network failure.
 * @throws ESecurityPolicyViolation Security policy is violated.
 * @throws EGeneralException Superclass exception.
 * return A reference to this publication.
 */
public Publication publish(final IMessage msg,
			   final int timeoutSec,
			   final boolean returnObject)
  throws EParameterIsNull,
	 ESubjectNotSet,
	 ETimeout,
	 ENetworkFailure,
	 ESecurityPolicyViolation,
	 ETransactionFailure,
	 EGeneralException
{
  if (msg == null)
    throw new EParameterIsNull(SessionConfig.PARAM_IS_NULL);
  if (!m_parent.hierarchicallyConnected())
    throw new ENotConnected();
  if (!msg.isSubjectSet())
    throw new ESubjectNotSet();

  final Envelope publishEnvelope = new Envelope(msg, new Label());
  publishEnvelope.clearSysFields();
  return publishInternal(publishEnvelope, timeoutSec, returnObject, false);
}

/**
 * Publish a message on the Subject identified by the supplied
 * Envelope. Timeout value is in seconds.
 * @param envelope The Envelope to be published.
 * @param timeoutSec Timeout in seconds.
 * @param returnObject If true, return the publication object.
 * @throws EParameterIsNull parameter is null.
 * @throws EEmptyEnvelope Envelope contains no message.
 * @throws ESubjectNotSet Subject is not set.
 * @throws ETimeout Timed out waiting for a response.
 * @throws ENetworkFailure Network failure.
 * @throws ESecurityPolicyViolation Security policy is violated.
 * @throws ETransactionFailure Transaction failure.
 * @throws EGeneralException Superclass exception.
 */
public Publication publish(final Envelope envelope,
			   final int timeoutSec,
			   final boolean returnObject)
  throws EParameterIsNull,
	 EEmptyEnvelope,
	 ESubjectNotSet,
	 ETimeout,
	 ENetworkFailure,
	 ESecurityPolicyViolation,
	 ETransactionFailure,
	 EGeneralException
{
  // Same conversion as publishInternal: only positive values are scaled, and -1 and 0 keep their
  // meaning.
  final int timeoutMs = timeoutSec > 0 ? timeoutSec * 1000 : timeoutSec;
  return publishMs(envelope, timeoutMs, returnObject);
}

  /**
   * Publish a message on the Subject identified by the supplied
   * Envelope. Timeout value is in milliseconds!
   * @param envelope The Envelope to be published.
   * @param timeoutMs Timeout (in MILLISECONDS).
   * @param returnObject If true, return the publication object.
   * @throws EParameterIsNull parameter is null.
   * @throws EEmptyEnvelope Envelope contains no message.
   * @throws ESubjectNotSet Subject is not set.
   * @throws ETimeout Timed out waiting for a response.
   * @throws ENetworkFailure Network failure.
   * @throws ESecurityPolicyViolation Security policy is violated.
   * @throws ETransactionFailure Transaction failure.
   * @throws EGeneralException Superclass exception.
   */
public Publication publishMs(Envelope envelope,
                             final int timeoutMs,
                             final boolean returnObject)
throws EParameterIsNull,
         EEmptyEnvelope,
         ESubjectNotSet,
         ETimeout,
         ENetworkFailure,
         ESecurityPolicyViolation,
         ETransactionFailure,
         EGeneralException
{
  if (envelope == null)
    throw new EParameterIsNull("envelope");
  if (!m_parent.hierarchicallyConnected(timeoutMs))
    throw new ENotConnected();
  final IMessage msg = envelope.getMessage();
  if (msg == null)
    throw new EEmptyEnvelope();
  if (!msg.isSubjectSet())
    throw new ESubjectNotSet();
  envelope.setTimestamp(System.currentTimeMillis());
  // Inside the broker the envelope is cloned before sys fields are cleared, so the caller's object
  // is left as it was.
  if ( SessionConfig.IN_BROKER ){
    envelope = (Envelope)envelope.clone();
  }
  envelope.clearSysFields();
  return publishInternalMs(envelope, timeoutMs, returnObject, false, null);
}

  /**
   * Publish a message on the Subject identified by the supplied
   * Envelope. Timeout value is in seconds!
   * @param envelope The Envelope to be published.
   * @param timeoutSec Timeout (in SECONDS).
   * @param returnObject If true, return the publication object.
   * @param useTxn If false, will not tag with TID.
   * @throws EParameterIsNull parameter is null.
   * @throws EEmptyEnvelope Envelope contains no message.
   * @throws ESubjectNotSet Subject is not set.
   * @throws ETimeout Timed out waiting for a response.
   * @throws ENetworkFailure Network failure.
   * @throws ESecurityPolicyViolation Security policy is violated.
   * @throws ETransactionFailure Transaction failure.
   * @throws EGeneralException Superclass exception.
   */
  public final Publication publish(final Envelope envelope,
      final int timeoutSec,
      final boolean returnObject,
      final boolean useTxn)
  throws EParameterIsNull,
         EEmptyEnvelope,
         ESubjectNotSet,
         ETimeout,
         ENetworkFailure,
         ESecurityPolicyViolation,
         ETransactionFailure,
         EGeneralException
  {
    if (envelope == null)
      throw new EParameterIsNull("envelope");
    if (!m_parent.hierarchicallyConnected())
      throw new ENotConnected();
    final IMessage msg = envelope.getMessage();
    if (msg == null)
      throw new EEmptyEnvelope();
    if (!msg.isSubjectSet())
      throw new ESubjectNotSet();
    envelope.setTimestamp(System.currentTimeMillis());
    envelope.clearSysFields();
    return publishInternal(envelope, timeoutSec, returnObject, !useTxn);
  }

/**
 * Sends a request message with the default label and waits for the reply.
 * @param userRequest The users message to send.
 * @throws ESubjectNotSet Subject is not set.
 * @throws ENoSubscribersFound No subscribers found.
 * @throws ETimeout Timed out waiting for a response.
 * @throws ENetworkFailure Network failure.
 * @throws ESecurityPolicyViolation Security policy is violated.
 * @throws EMessageTypeMismatch Did not get desired reply.
 * @throws EGeneralException Superclass exception.
 * @see Session#request(IMessage)
 * @see Session#request(Envelope)
 * @see Session#request(IMessage, int, IJobResolver)
 */
public Message request(final IMessage userRequest, final int seconds)
  throws ESubjectNotSet,
	 ENoSubscribersFound,
	 ETimeout,
	 ENetworkFailure,
	 ESecurityPolicyViolation,
	 EMessageTypeMismatch,
	 EGeneralException
{
  return request(userRequest, seconds, null);
}

/**
 * Sends a request message with the default label and waits for the reply.
 * @param userRequest The users message to send.
 * @param seconds The timeout to wait for reply.  -1 and 0 mean no timeout.
 * @param resolver A JobResolver.
 * @throws ESubjectNotSet Subject is not set.
 * @throws ENoSubscribersFound No subscribers found.
 * @throws ETimeout Timed out waiting for a response.
 * @throws ENetworkFailure Network failure.
 * @throws ESecurityPolicyViolation Security policy is violated.
 * @throws EMessageTypeMismatch Did not get desired reply.
 * @throws EGeneralException Superclass exception.
 * @see Session#request(IMessage)
 * @see Session#request(IMessage, int)
 * @see Session#request(Envelope)
 */
public Message request(final IMessage userRequest,
		       final int seconds,
		       final IJobResolver resolver)
  throws ESubjectNotSet,
	 ENoSubscribersFound,
	 ETimeout,
	 ENetworkFailure,
	 ESecurityPolicyViolation,
	 EMessageTypeMismatch,
	 EGeneralException
{
  if (!m_parent.hierarchicallyConnected())
    throw new ENotConnected();
  if (!userRequest.isSubjectSet())
    throw new ESubjectNotSet();
  final Envelope requestEnv = new Envelope(userRequest, new Label());
  final IMessage ret = requestInternal(requestEnv, seconds, resolver);

  return (Message) ret;
}

/**
 * This method is like the request method, but it sends the request with
 * the admin priority.
 * @param userRequest The users message to send.
 * @param seconds The timeout to wait for reply.  -1 and 0 mean no timeout.
 * @param resolver A JobResolver.
 * @throws ESubjectNotSet Subject is not set.
 * @throws ENoSubscribersFound No subscribers found.
 * @throws ETimeout Timed out waiting for a response.
 * @throws ENetworkFailure Network failure.
 * @throws ESecurityPolicyViolation Security policy is violated.
 * @throws EMessageTypeMismatch Did not get desired reply.
 * @throws EGeneralException Superclass exception.
 * @see Session#request(IMessage)
 * @see Session#request(IMessage, int, IJobResolver)
 * @see Session#request(Envelope)
 */
public Message requestAdmin(final IMessage userRequest,
			    final int seconds,
			    final IJobResolver resolver)
  throws ESubjectNotSet,
	 ENoSubscribersFound,
	 ETimeout,
	 ENetworkFailure,
	 ESecurityPolicyViolation,
	 EMessageTypeMismatch,
	 EGeneralException
{
  if (!m_parent.hierarchicallyConnected())
    throw new ENotConnected();
  if (!userRequest.isSubjectSet())
    throw new ESubjectNotSet();
  final Envelope requestEnv = new Envelope(userRequest, new Label());
  // Admin requests get priority 12, so they are not held up behind ordinary traffic.
  requestEnv.getLabel().setPriority((byte)12);
  final IMessage ret = requestInternal(requestEnv, seconds, resolver);
  return (Message) ret;
}

/**
 * Sends a request message with the default label and returns the reply
 * wrapped in an envelope.
 * @param userRequest The users message to send.
 * @param seconds The timeout to wait for reply.  -1 and 0 mean no timeout.
 * @param resolver A JobResolver.
 * @throws ESubjectNotSet Subject is not set.
 * @throws ENoSubscribersFound No subscribers found.
 * @throws ETimeout Timed out waiting for a response.
 * @throws ENetworkFailure Network failure.
 * @throws ESecurityPolicyViolation Security policy is violated.
 * @throws EGeneralException Superclass exception.
 * @see Session#request(IMessage)
 * @see Session#request(Envelope)
 */
private Envelope requestEnvelope(final IMessage userRequest,
				 final int seconds,
				 final IJobResolver resolver)
  throws ESubjectNotSet,
	 ENoSubscribersFound,
	 ETimeout,
	 ENetworkFailure,
	 ESecurityPolicyViolation,
	 EGeneralException
{
  if (!m_parent.hierarchicallyConnected())
    throw new ENotConnected();
  if (!userRequest.isSubjectSet())
    throw new ESubjectNotSet();
  final Envelope requestEnv = new Envelope(userRequest, new Label());
  return new Envelope(requestInternal(requestEnv, seconds, resolver));
}

/**
 * This method sends an Envelope message and returns with the reply.
 * @param userRequest The Envelope to send.
 * @param seconds The timeout to wait for reply.  -1 and 0 mean no timeout.
 * @throws EEmptyEnvelope Envelope contains no message.
 * @throws ESubjectNotSet Subject is not set.
 * @throws ENoSubscribersFound No subscribers found.
 * @throws ETimeout Timed out waiting for a response.
 * @throws ENetworkFailure Network failure.
 * @throws ESecurityPolicyViolation Security policy is violated.
 * @throws EMessageTypeMismatch Did not get desired reply.
 * @throws EGeneralException Superclass exception.
 * @see Session#request(IMessage)
 * @see Session#request(Envelope, int, IJobResolver)
 * @see Session#request(IMessage, int, IJobResolver)
 */
public Message request(final Envelope userRequest, final int seconds)
  throws EEmptyEnvelope,
	 ESubjectNotSet,
	 ENoSubscribersFound,
	 ETimeout,
	 ENetworkFailure,
	 ESecurityPolicyViolation,
	 EMessageTypeMismatch,
	 EGeneralException
{
  return request(userRequest, seconds, null);
}

/**
 * This method sends a copy of an Envelope message and returns with the reply.
 * @param userRequest The Envelope to send.
 * @param seconds The timeout to wait for reply.  -1 and 0 mean no timeout.
 * @param resolver A JobResolver.
 * @throws EEmptyEnvelope Envelope contains no message.
 * @throws ESubjectNotSet Subject is not set.
 * @throws ENoSubscribersFound No subscribers found.
 * @throws ETimeout Timed out waiting for a response.
 * @throws ENetworkFailure Network failure.
 * @throws ESecurityPolicyViolation Security policy is violated.
 * @throws EMessageTypeMismatch Did not get desired reply.
 * @throws EGeneralException Superclass exception.
 * @see Session#request(IMessage)
 * @see Session#request(Envelope)
 * @see Session#request(IMessage, int, IJobResolver)
 */
public Message request(final Envelope userRequest,
		       final int seconds,
		       final IJobResolver resolver)
  throws EEmptyEnvelope,
	 ESubjectNotSet,
	 ENoSubscribersFound,
	 ETimeout,
	 ENetworkFailure,
	 ESecurityPolicyViolation,
	 EMessageTypeMismatch,
	 EGeneralException
{
  if (!m_parent.hierarchicallyConnected())
    throw new ENotConnected();
  final IMessage msg = userRequest.getMessage();
  if (msg == null)
    throw new EEmptyEnvelope();
  if (!msg.isSubjectSet())
    throw new ESubjectNotSet();
  if (SessionConfig.DEBUG)
    System.out.println("request: " + userRequest.toString());
  userRequest.setTimestamp(System.currentTimeMillis());
  final IMessage ret = requestInternal((Envelope)userRequest.clone(),
				       seconds, resolver);

  return (Message) ret;
}

/**
 * This method sends a copy of an Envelope message and returns the reply
 * wrapped in an Envelope.
 * @param userRequest The Envelope to send.
 * @param seconds The timeout to wait for reply.  -1 and 0 mean no timeout.
 * @param resolver A JobResolver.
 * @throws EEmptyEnvelope Envelope contains no message.
 * @throws ESubjectNotSet Subject is not set.
 * @throws ENoSubscribersFound No subscribers found.
 * @throws ETimeout Timed out waiting for a response.
 * @throws ENetworkFailure Network failure.
 * @throws ESecurityPolicyViolation Security policy is violated.
 * @throws EGeneralException Superclass exception.
 * @see Session#request(IMessage)
 * @see Session#request(Envelope)
 * @see Session#request(IMessage, int, IJobResolver)
 */
public Envelope requestEnvelope(final Envelope userRequest,
				final int seconds,
				final IJobResolver resolver)
  throws EEmptyEnvelope,
	 ESubjectNotSet,
	 ENoSubscribersFound,
	 ETimeout,
	 ENetworkFailure,
	 ESecurityPolicyViolation,
	 EGeneralException
{
  if (!m_parent.hierarchicallyConnected())
    throw new ENotConnected();
  final IMessage msg = userRequest.getMessage();
  if (msg == null)
    throw new EEmptyEnvelope();
  if (!msg.isSubjectSet())
    throw new ESubjectNotSet();
  if (SessionConfig.DEBUG)
    System.out.println("request: " + userRequest.toString());
  userRequest.setTimestamp(System.currentTimeMillis());

  return new Envelope(requestInternal((Envelope)userRequest.clone(),
                                    seconds, resolver));
}

/**
 * This method solicits replies to a copy of an Envelope.
 * @param userRequest the Request to send down.
 * @param msgHandler The handler receiving the replies.
 * @throws EEmptyEnvelope Envelope contains no message.
 * @throws ESubjectNotSet Subject is not set.
 * @throws ENoSubscribersFound No subscribers found.
 * @throws ENetworkFailure Network failure.
 * @throws ESecurityPolicyViolation Security policy is violated.
 * @throws EGeneralException Superclass exception.
 */
public Solicitation solicit(final Envelope userRequest,
                final MessageHandler msgHandler)
  throws EEmptyEnvelope,
	 ESubjectNotSet,
	 ENoSubscribersFound,
	 ENetworkFailure,
	 ESecurityPolicyViolation,
	 ETransactionFailure,
	 EGeneralException
{
  if (!m_parent.hierarchicallyConnected())
    throw new ENotConnected();
  final IMessage msg = userRequest.getMessage();
  if (msg == null)
    throw new EEmptyEnvelope();
  if (!msg.isSubjectSet())
    throw new ESubjectNotSet();

  userRequest.setTimestamp(System.currentTimeMillis());
  final Envelope solenv = (Envelope)userRequest.clone();
  solenv.clearSysFields();
  return solicitInternal(solenv, msgHandler, -1);
}

/**
 * Replies to a request envelope with a user message, using a clone of the
 * request label, without waiting.
 * @param response The reply message to send.
 * @param request The request that the reply message is answering.
 * @param ret If true, return the publication object.
 * @throws EEnvelopeIsNotRequest Envelope is not a request.
 * @throws ENetworkFailure Network failure.
 * @throws ESecurityPolicyViolation Security policy is violated.
 * @throws EGeneralException Superclass exception.
 * @see Session#reply(IMessage, Envelope)
 */
public Publication reply(final IMessage response,
		  final Envelope request,
		  boolean ret)
  throws EEnvelopeIsNotRequest,
	 ENetworkFailure,
	 ESecurityPolicyViolation,
	 ETransactionFailure,
	 EGeneralException
{
  if (!m_parent.hierarchicallyConnected())
    throw new ENotConnected();
  final Envelope renv = new Envelope(response, (Label)request.getLabel().clone());
  return replyInternal(renv, request, 0, ret);
}

Subscription subscribeInternal(final ISubject subject, final Label label,
  final String selector, final boolean isSelectorAtBroker,
  final boolean enforceDurableMessageOrder, final int flowToDisk,
  final boolean JMSDurable) throws ENetworkFailure,
                                   ESecurityPolicyViolation,
                                   EInvalidTTLException,
                                   EGeneralException
{
  final Subscription s;
  // The subscription is added and configured under the subscription mutex so unsubscribeAll cannot
  // run halfway through.
  synchronized (m_parent.getSubscriptionMutex()){
    s = m_parent.addSubscription(subject);
    // Only set the selector if a selector exists.
    if (selector != null) {
      s.setMessageSelector(selector);
      s.setSelectorAtBroker(isSelectorAtBroker);
    }
    s.setDurableStrictMessageOrder(enforceDurableMessageOrder);
    s.setFlowToDisk(flowToDisk);
    s.setJMSDurable(JMSDurable);
    try {
        s.setDeliveryLabel(label);
        s.setStatus(1);
    }
    catch (EGeneralException e) {
      // If setting the label fails while the status is 3, the status is reset to 0 and the
      // subscription is removed again before the error is rethrown.
      if (s.getStatus() == 3) {
        s.setStatus(0);
        m_parent.removeSubscription(subject);
      }
      throw e;
    }
  }
  return s;
}

  /**
   * Prepare the request message.
   * @param subject ISubject
   * @param label Label
   * @param m_JMSDurable non-zonic durable
   * @return Message
   * @throws EInvalidSubjectSyntax
   */
  protected Message buildSubscribeRequest(final ISubject subject, final Label label, final String messageSelector,
      final boolean isSelectorAtBroker, final boolean enforceDurableMessageOrder, final int flowToDisk,
      final boolean m_JMSDurable)
      throws EInvalidSubjectSyntax
  {

    if (m_parent.getBrokerSessionVer() >= 28) {
      final Message req = new Message(
          SessionConfig.getAdminPrefix(m_parent.getEffectiveUid(), m_parent.getApplicationId())
          + ".subscribeP28");
      try {
        final WrappedDataOutputStream out = new WrappedDataOutputStream(req);
        subject.writeToStream(out);
        label.serialize(req);
        // A null selector is sent as an empty string, because writeUTF cannot write null.
        req.writeUTF(messageSelector == null ? "" : messageSelector); // message selector
        req.writeInt(flowToDisk);

        // Version 28 and later pack the three booleans into one flag byte: 1 for selector at
        // broker, 2 for strict durable order, 4 for JMS durable. Example: all three set gives 7.
        byte flag = 0;
        if (isSelectorAtBroker)
          flag |= 1;
        if (enforceDurableMessageOrder)
          flag |= 2;
        if (m_JMSDurable) {
          flag |= 4;
        }
        req.write(flag);
        return req;
      }
      catch (IOException e) {
        throw new EInvalidSubjectSyntax(prMessageFormat.format(prAccessor.getString("STR138"),
            new Object[] { e.toString() }));
      }
    }else{
      final Message req = new Message(
          SessionConfig.getAdminPrefix(m_parent.getEffectiveUid(), m_parent.getApplicationId())
          + ".subscribe");
      try {
        req.writeUTF(subject.getSubjectString());
        label.serialize(req);
        req.writeUTF(messageSelector == null ? "" : messageSelector); // message selector
        req.writeBoolean(isSelectorAtBroker);
        req.writeBoolean(enforceDurableMessageOrder);
        req.writeInt(flowToDisk);
        return req;
      }
      catch (IOException e) {
        throw new EInvalidSubjectSyntax(prMessageFormat.format(prAccessor.getString("STR138"),
            new Object[] { e.toString() }));
      }
    }
  }

  /**
   * Prepare the request message.
   * @param subject ISubject
   * @return Message
   * @throws EInvalidSubjectSyntax
   */
  protected Message buildUnsubscribeRequest(final ISubject subject)
      throws EInvalidSubjectSyntax
  {
    if(m_parent.getBrokerSessionVer() >= 28){
      final Message req = new Message(
          SessionConfig.getAdminPrefix(m_parent.getEffectiveUid(), m_parent.getApplicationId())
          + ".unsubscribeP28");
      try {
        final WrappedDataOutputStream dos = new WrappedDataOutputStream(req);
        subject.writeToStream(dos);
        return req;
      }
      catch (IOException e) {
        throw new EInvalidSubjectSyntax(prMessageFormat.format(prAccessor.getString("STR138"),
            new Object[] { e.toString() }));
      }
    }else{
      final Message req = new Message(
          SessionConfig.getAdminPrefix(m_parent.getEffectiveUid(), m_parent.getApplicationId())
          + ".unsubscribe");
      try {
        // The older unsubscribe format starts with an int 0 ahead of the subject string.
        req.writeInt(0);
        req.writeUTF(subject.getSubjectString());
        return req;
      }
      catch (IOException e) {
        throw new EInvalidSubjectSyntax(prMessageFormat.format(prAccessor.getString("STR138"),
            new Object[] { e.toString() }));
      }
    }


  }



  //
  // When noTxn is true the envelope is not tagged with the transaction id
  // and the transaction state is not changed.
  //
  public Publication publishInternal(final Envelope env,
				     final int timeoutSec,
				     final boolean ret,
				     final boolean noTxn)
    throws EInterrupted,
	   ETimeout,
	   ENoSubscribersFound,
	   ENetworkFailure,
	   ESecurityPolicyViolation,
	   ETransactionFailure,
	   EGeneralException
  {
    return publishInternal(env, timeoutSec, ret, noTxn, /*correspondingReq*/null);
  }

  /**
   * Published message for an internal framework.
   * @param env Envelope
   * @param timeoutSec int
   * @param ret boolean
   * @param noTxn boolean not tagged with TID if true
   * @param correspondingReq corresponding Request when not null; the
   *   guaranteed publication is registered with it.
   * @return Publication
   * @throws EInterrupted
   * @throws ETimeout
   * @throws ENoSubscribersFound
   * @throws ENetworkFailure
   * @throws ESecurityPolicyViolation
   * @throws ETransactionFailure
   * @throws EGeneralException
   */
  public final Publication publishInternal(final Envelope env,
                                           final int timeoutSec,
                                           final boolean ret, final boolean noTxn,
                                           final Request correspondingReq
      )
      throws EInterrupted,
             ETimeout,
             ENoSubscribersFound,
             ENetworkFailure,
             ESecurityPolicyViolation,
             ETransactionFailure,
             EGeneralException
  {

    // Seconds are converted to milliseconds only when positive, so the special values -1 (wait
    // forever) and 0 (no wait) pass through unchanged. Example: 3 becomes 3000.
    final int timeoutMs = timeoutSec > 0 ? timeoutSec * 1000 : timeoutSec;
    return publishInternalMs(env, timeoutMs, ret, noTxn, correspondingReq);
  }

  /**
   * Published message for an internal framework.
   * @param env Envelope
   * @param timeoutMs Timeout in milliseconds, -1 for no timeout
   * @param ret boolean
   * @param noTxn boolean not tagged with TID if true
   * @param correspondingReq corresponding Request when not null; the
   *   guaranteed publication is registered with it.
   * @return Publication
   * @throws EInterrupted
   * @throws ETimeout
   * @throws ENoSubscribersFound
   * @throws ENetworkFailure
   * @throws ESecurityPolicyViolation
   * @throws ETransactionFailure
   * @throws EGeneralException
   */
public final Publication publishInternalMs(final Envelope env,
					 final int timeoutMs,
					 final boolean ret,
					 final boolean noTxn,
					 final Request correspondingReq
					 )
  throws EInterrupted,
	 ETimeout,
	 ENoSubscribersFound,
	 ENetworkFailure,
	 ESecurityPolicyViolation,
	 ETransactionFailure,
	 EGeneralException
{
  // The envelope's mgram type 11 marks an ack-and-forward publication; such a publication gets an
  // AAFJobResolver and starts with status 3 instead of the plain guaranteed path.
  final boolean isAckAndForward = ( env.getMgram().getType() == 11 );
  // If we are in a transaction add the transaction id to the message.
  if ( !noTxn ) {
    // LOCAL deliberately falls through into AGENT: the first transacted publish asks the broker
    // for a transaction id, then tags the envelope with it. NO_TXN matches no case and leaves the
    // envelope untagged.
    switch (m_txnstate) {
    case LOCAL:
      startAgentTransaction();
    case AGENT:
      env.setTxn(m_tid);
      break;
    case LOCAL_PREPARED:
    case PREPARED:
      throw new ETransactionAlreadyPrepared("");
    }
  }
  IMgramEnqueuedToSendListener enqueuedListener = new MgramEnqueuedToSendListener( correspondingReq, env );
  // no guaranteed mgrams
  if(timeoutMs == 0 && !ret){
    if ( env.getRejectionTracker() != null )
      env.setRejectable(true);
    m_parent.send(env, enqueuedListener);
    return null;
  }

  // Guaranteed
  long tracking = m_parent.genPubTrackingNum();
  env.setGuaranteed(tracking);

  IJobResolver resolver = null;
  if ( isAckAndForward ){
    resolver = new AAFJobResolver( env, m_parent);
  }
  final Publication p = new Publication(m_parent, env.getMessage().getSubject(), resolver);
  if ( env.getRejectionTracker() != null )
    p.setEnvelope(env);

  if ( isAckAndForward ){
    enqueuedListener = new MgramEnqueuedToSendListener( p, env );
    p.setStatus(3);
  }

  if ( correspondingReq != null )
    correspondingReq.setGuarPub( p );

  // On the recovery thread the job goes into a separate recovery registration rather than the
  // normal job table.
  if ( m_parent.isRecoveryThread() ) {
    m_parent.addJobForRecoveryPurposes(tracking,p);
  } else {
    m_parent.addJob(tracking, p);
  }

  // The job is already registered at this point, so it is removed before ENotConnected is thrown;
  // otherwise it would stay pending with no mgram sent.
  if(!m_parent.hierarchicallyConnected(timeoutMs)){
    m_parent.removeJob(tracking);
    throw new ENotConnected();
  }

  // -1 waits with no limit, 0 sends and returns at once, and any other value waits at most
  // timeoutMs in total, including the time the send itself takes.
  switch (timeoutMs) {
  case -1:
    try{
      m_parent.send(env, enqueuedListener);
    }catch(EGeneralException e){
      // release the job on the error path
      m_parent.removeJob(tracking);
      throw e; // pass on
    }
    p.join();
    break;
  case 0:
    try{
      m_parent.send(env, enqueuedListener);
    }catch(EGeneralException e){
      // release the job on the error path
      m_parent.removeJob(tracking);
      throw e; // pass on
    }
    break;
  default:
    // The deadline is fixed before the send so the time spent sending counts against it. Example:
    // timeoutMs 5000 with a send taking 1200 ms leaves 3800 ms for joinMillis.
    final long endtime = System.currentTimeMillis() + timeoutMs;
    try {
      m_parent.send(env, timeoutMs, enqueuedListener);
    } catch(EGeneralException e){
      // release the job on the error path
      m_parent.removeJob(tracking);
      throw e; // pass on
    }
    try{
      p.joinMillis(endtime - System.currentTimeMillis());
    }catch(ETimeout et){
      // remove the job from the in-flight list on timeout
      env.getMgram().setDeliveryCancelled();
      m_parent.removeJob(tracking);
      throw et; // pass on
    }
  }
  // A status of -3 on the finished publication is reported as EIntegrityCompromised rather than as
  // success.
  if ( p.getStatus() == -3 )
    throw new EIntegrityCompromised();
  return ret ? p : null;
}

// Return replyPublication object
private Publication replyInternal(final Envelope response,
         final Envelope request,
         final int timeout,
         final boolean ret
         )
  throws EEnvelopeIsNotRequest,
	 ETimeout,
	 EInterrupted,
	 ENetworkFailure,
	 ESecurityPolicyViolation,
	 ETransactionFailure,
	 EGeneralException
{
  response.clearSysFields();
  response.setReply(request);
  return publishInternal(response, timeout, ret, false);
}

// Internal Methods

private IMessage requestInternal(final Envelope userRequest,
				 final int seconds,
				 final IJobResolver resolver)
  throws ETimeout,
	 EInterrupted,
	 ENoSubscribersFound,
	 ENetworkFailure,
	 ESecurityPolicyViolation,
	 EGeneralException
{
  userRequest.clearSysFields();
  final Request req = new Request(userRequest, resolver);
  // The request must be registered before it is sent, because its tracking number goes into the
  // envelope as the reply address.
  final int tracking = m_parent.addRequest(req);
  userRequest.setRequest(tracking, m_parent.getClientAddrSubject());
  final Label newLabel = (Label)userRequest.getLabel().clone();
  // The reply priority is set on a clone of the label, so the caller's label object is left
  // unchanged.
  newLabel.setReplyPriority((byte)10);
  userRequest.setLabel(newLabel);
  // Both -1 and 0 mean wait for the reply without a limit.
  boolean timeout = (seconds != -1 &&
		     seconds != 0);
  long starttime = 0;
  if (timeout)
    starttime = System.currentTimeMillis();
  // The request itself is published with noTxn true, so it is never tagged with the transaction
  // id, and req is passed in so the guaranteed publication is registered with it.
  publishInternal(userRequest, seconds, false, true, /*correspondingReq*/req);
  if (timeout) {
    // The reply wait gets only what is left of the whole budget after publishing. Example: 10 s
    // with 4 s spent publishing leaves 6000 ms; if nothing is left, ETimeout is thrown without
    // waiting.
    final long millis = (seconds * 1000L) - (System.currentTimeMillis() - starttime);
    if (millis <= 0)
      throw new ETimeout(SessionConfig.REQ_TIMEOUT);
    req.joinMillis(millis);
  }
  else
    req.join();
  return req.getReply().getMessage();
}

public Solicitation solicitInternal(final Envelope userRequest,
				      final MessageHandler msgHandler,
				      final int timeoutSec)
  throws EEmptyEnvelope,
	 ESubjectNotSet,
	 ENoSubscribersFound,
	 ENetworkFailure,
	 ESecurityPolicyViolation,
	 ETransactionFailure,
	 EGeneralException
{
  if (!m_parent.hierarchicallyConnected())
    throw new ENotConnected();
  final IMessage msg = userRequest.getMessage();
  if (msg == null)
    throw new EEmptyEnvelope();
  if (!msg.isSubjectSet())
    throw new ESubjectNotSet();
  // Solicitations join the transaction the same way publications do: LOCAL falls through to AGENT
  // after the broker issues a transaction id, and a prepared transaction rejects new work.
  switch (m_txnstate) {
  case LOCAL:
    startAgentTransaction();
  case AGENT:
    break;
  case LOCAL_PREPARED:
  case PREPARED:
    throw new ETransactionAlreadyPrepared("");
  }
  m_parent.addMessageHandler(msgHandler);
  final Solicitation s = m_parent.addSolicitation(userRequest, msgHandler);
  userRequest.setRequest(s.getTracking(), m_parent.getClientAddrSubject());
  // Only solicitations made inside an agent transaction are tracked, so rollback can cancel them.
  if (m_txnstate == AGENT)
    m_txnSols.addElement(s);
  try {
    publishInternal(userRequest, timeoutSec, false, false);
  }
  catch (EGeneralException e) {
    // If the publish fails, the solicitation is cancelled so it does not stay registered without
    // ever having been sent.
    s.cancel();
    throw e;
  }
  return s;
}

protected final Envelope buildDefaultEnvelope(final IMessage m)
{
  return new Envelope(m, new Label());
}

/**
 * Return true if publish is allow for this subject
 * @param subject The subject you are checking
 **/
public boolean isPublishAllowed(final String subject)
{
  return isOperationAllowed("PUBLISH", subject);
}

/**
 * Return true if subscribe is allow for this subject
 * @param subject The subject you are checking
 **/
public boolean isSubscribeAllowed(final String subject)
{
  return isOperationAllowed("SUBSCRIBE", subject);
}

/**
 * Return true if publish as guaranteed is allow for this subject
 * @param subject The subject you are checking
 **/
public boolean isGuaranteedAllowed(final String subject)
{
  return isOperationAllowed("GUARANTEE", subject);
}

private boolean isOperationAllowed(final String operation,
				   final String subject)
{
  boolean ret = false;
  // No connection or no subject
  if (m_parent.unusable() ||
      !m_parent.hierarchicallyConnected() ||
      subject == null ||
      subject.compareTo("") == 0 )
    return ret;

  try {
    final Message req = new Message(
        m_parent.getAdminPrefix() + "." + "isOperationAllowed");
    req.writeUTF(operation);
    req.writeUTF(subject);
    final IJobResolver resolver = (IJobResolver)m_parent;
    final Message rep = request(req, resolver);
    ret = rep.readBoolean();
  }
  // If we catch an exception set return value to false
  catch (Exception e) {
  }
  return ret;
}

private void startAgentTransaction()
  throws ENetworkFailure,
	 ESecurityPolicyViolation,
	 ETransactionFailure,
	 EGeneralException
{
  try {
    final Request request = buildLocalBeginTransactionRequest();

    IMgramEnqueuedToSendListener enqueuedListener = request;

    m_parent.send( request.getRequestMgram(), enqueuedListener );
    request.join();

    final IMgram replyMgram = request.getReplyMgram();
    int p = 0;
    final byte[] replyBody = replyMgram.getRawBody();
    // A non-zero status fails the begin; the new tid sits at offset 8, after the status, txid and
    // brokerinfo size.
    final short status = ArrayUtil.readShort( replyBody, p );
    if ( status != 0 )
      throw new ETransactionFailure(126, SessionConfig.INVALID_BEG_TXN_REPLY);
    p += 2; // txid
    p += 4; // size of brokerinfo ptr
    final int tid = ArrayUtil.readInt( replyBody, p );
    setNextTx( tid );
    return;
  }
  catch ( ENoSubscribersFound e ) {
    throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD);
  }
  catch ( EGeneralException e ) {
    throw e;
  }
}

private Request buildLocalBeginTransactionRequest()
{
  final IJobResolver localTXRequestResolver = m_parent;
  final Request request = new Request( null, localTXRequestResolver );
  final int replyTracking = m_parent.addRequest(request); // register as queue conn. related job
  final IMgram requestMgram = MgramFactory.getMgramFactory().buildBeginTxnRequest(
			m_parent.isFaultToleranceEnabled(),
                        replyTracking, m_parent.getClientId(), m_parent.getChannel() );
  request.setRequestMgram( requestMgram );
  request.setXonce(m_parent.isFaultToleranceEnabled());
  return request;
}

private Request buildLocalCommitTransactionRequest(final boolean chained,
    final String transactionId,
    final long lifespan,
    final boolean isChannel,
    final int channelStatus,
    final String channelID)
{
  final IJobResolver localTXRequestResolver = m_parent;
  final Request request = new Request( null, localTXRequestResolver );
  final int replyTracking = m_parent.addRequest(request); // register as queue conn. related job
  IMgram requestMgram = null;
  if (transactionId == null)
    requestMgram = MgramFactory.getMgramFactory().buildCommitTxnRequest(
			m_parent.isFaultToleranceEnabled(),
			chained, m_tid, replyTracking, m_parent.getClientId(), m_parent.getChannel());
  else if (isChannel == false)
    requestMgram = MgramFactory.getMgramFactory().buildNoDupCommitTxnRequest(
                          m_parent.isFaultToleranceEnabled(),
    			  chained, m_tid, replyTracking, m_parent.getClientId(),
    			  m_parent.getChannel(), transactionId, lifespan);
  else // dedup channel
	  requestMgram = MgramFactory.getMgramFactory().buildNoDupChannelCommitTxnRequest(
                          m_parent.isFaultToleranceEnabled(),
				  chained, m_tid, replyTracking, m_parent.getClientId(),
				  m_parent.getChannel(), transactionId, lifespan,
				  channelStatus, channelID);

  request.setRequestMgram( requestMgram );
  request.setXonce(m_parent.isFaultToleranceEnabled());
  return request;
}

private Request buildGlobalCommitTransactionRequest(final boolean chained, final Object xid)
{
  final IJobResolver localTXRequestResolver = m_parent;
  final Request request = new Request( null, localTXRequestResolver );
  final int replyTracking = m_parent.addRequest(request);
  final IMgram requestMgram = MgramFactory.getMgramFactory().buildExtendedTxnRequest(
			m_parent.isFaultToleranceEnabled(),
  			chained, m_tid, replyTracking, m_parent.getClientId(), m_parent.getChannel(), (XidImpl)xid,
  			3);
  request.setRequestMgram( requestMgram );
  request.setXonce(m_parent.isFaultToleranceEnabled());
  return request;
}

private Request buildLocalAbortTransactionRequest( boolean chained )
{
  final IJobResolver localTXRequestResolver = m_parent;
  final Request request = new Request( null, localTXRequestResolver );
  final int replyTracking = m_parent.addRequest(request);
  final IMgram requestMgram = MgramFactory.getMgramFactory().buildAbortTxnRequest(
			m_parent.isFaultToleranceEnabled(),
  			chained, m_tid, replyTracking, m_parent.getClientId(), m_parent.getChannel());
  request.setRequestMgram( requestMgram );
  request.setXonce(m_parent.isFaultToleranceEnabled());
  return request;
}

public void setTxnMgrUsed(boolean txnMgrUsed) {
  this.m_isTxnMgrUsed = txnMgrUsed;
}

public boolean isTxnMgrUsed() {
  return this.m_isTxnMgrUsed;
}

private Request buildNoDupChannelUpdateTxnRequest(final String transactionId,
		    final long lifespan, final int channelStatus, final String channelID) {
	  final IJobResolver localTXRequestResolver = m_parent;
	  final Request request = new Request( null, localTXRequestResolver );
	  final int replyTracking = m_parent.addRequest(request); // register as queue conn. related job
	  final IMgram requestMgram = MgramFactory.getMgramFactory().buildNoDupChannelUpdateTxnRequest(
	                        m_parent.isFaultToleranceEnabled(),
	                        replyTracking, m_parent.getClientId(), m_parent.getChannel(),
	                        transactionId, lifespan, channelStatus, channelID);
	  request.setRequestMgram( requestMgram );
	  request.setXonce(m_parent.isFaultToleranceEnabled());
	  return request;
}

private Request buildNoDupChannelDeleteTxnRequest(final String transactionId,
												  final String channelID) {
	  final IJobResolver localTXRequestResolver = m_parent;
	  final Request request = new Request( null, localTXRequestResolver );
	  final int replyTracking = m_parent.addRequest(request); // register as queue conn. related job
	  final IMgram requestMgram = MgramFactory.getMgramFactory().buildNoDupChannelDeleteTxnRequest(
	                        m_parent.isFaultToleranceEnabled(),
	                        replyTracking, m_parent.getClientId(), m_parent.getChannel(),
	                        transactionId, channelID);
	  request.setRequestMgram( requestMgram );
	  request.setXonce(m_parent.isFaultToleranceEnabled());
	  return request;
}


/* GLOBAL TRANSACTION(XID) SUPPORTS */

/**
 * begins a new global transaction.
 * @see Session#rollbackWork(boolean, Object)
 * @see Session#rollbackWork()
 * @see Session#resumeGlobalTransaction(Object)
 * @see Session#commitWork(boolean, Object)
 * @see Session#prepareWork(Object)
 * @see Session#suspendGlobalTransaction(Object)
 * @see Session#endGlobalTransaction(Object)
 */
public void beginGlobalTransaction( final Object xid )
  throws EUnusableConnection,
	 EAlreadyInTransaction,
	 ETransactionFailure,
	 EXADuplicateXidException,
         ENotConnected,
	 EGeneralException
{
  if ( !isXATxn() )
    throw new EUsage( 99, "non XA txn should not start by this method.");
  if ( xid == null )
    throw new EParameterIsNull("xid");

  if (m_parent.unusable() )
    throw new EUnusableConnection();
  if (m_txnstate != NO_TXN)
    throw new EAlreadyInTransaction();

  try {
    final byte[] replyBody = requestXATxnOperation(false, xid, 0);
    int p = 0;
    final short retCode = ArrayUtil.readShort(replyBody, p);
    p += 2; // txid
    // The brokerinfo size is skipped only on success, where the new tid follows at offset 8.
    switch ( retCode ){
    case 0:
      p += 4; // size of brokerinfo ptr
      m_tid = ArrayUtil.readInt( replyBody, p );
      m_txnstate = AGENT;
      // register...
      m_parent.addSessionTid( this, m_tid );
      break;
    case 11:
      throw new EXADuplicateXidException(xid.toString());
    default:
      throw new ETransactionFailure(
                    126,
                    SessionConfig.INVALID_BEG_TXN_REPLY);
    }
  }
  catch ( ENoSubscribersFound e ) {
    throw new ENetworkFailure(176,
                              SessionConfig.ADMIN_CLIENT_DEAD);
  }
  catch(ESecurityPolicyViolation e){
     throw e; // bypass EGeneralException
  }
  catch(EXADuplicateXidException e){
    throw e;
  }
  catch ( EInterrupted e ) {
    throw e;
  }
  catch ( ENotConnected e ) {
    throw e;
  }
  catch ( ENetworkFailure e ) {
    throw e;
  }
  catch(EGeneralException e){
     throw e; // bypass EGeneralException
  }
}


/**
 * resumes a global transaction.
 */
public void resumeGlobalTransaction( final Object xid )
  throws EUnusableConnection,
	 ETransactionFailure,
         EXAThereIsNoXidException,
         ENotConnected,
	 EGeneralException
{
  if ( xid == null )
    throw new EParameterIsNull("xid");

  if ( m_parent.unusable() )
    throw new EUnusableConnection();

  try {
    final byte[] replyBody = requestXATxnOperation(false, xid, 5);
    int p = 0;
    final short retCode = ArrayUtil.readShort(replyBody, p);
    p += 2; // txid
    switch ( retCode )
    {
    case 0:
      m_txnstate = AGENT;
      break;
    case 2:
      throw new ETransactionFailure(
                    126,
                                    "txn("+m_tid+") not found in broker.");
    case 3:
      throw new ETransactionFailure( 126,
                                    "txn("+m_tid+") sequence error in broker.");
    case 12:
      throw new EXAThereIsNoXidException( xid.toString() );
    default:
      throw new ETransactionFailure(
                   126,
                   SessionConfig.INVALID_BEG_TXN_REPLY);
    }
  }
  catch ( ENoSubscribersFound e ) {
    throw new ENetworkFailure(176,
                              SessionConfig.ADMIN_CLIENT_DEAD);
  }
  catch ( ENotConnected e ) {
    throw e;
  }
  catch ( IOException e ) {
    throw new ETransactionFailure(
                   126,
                   prAccessor.getString("INVALID_END_TXN_REPLY"));
  }
}

/**
 * joins a global transaction.
 */
public void joinGlobalTransaction( final Object xid )
  throws EUnusableConnection,
	 ETransactionFailure,
         EXAThereIsNoXidException,
         ENotConnected,
	 EGeneralException
{
  if ( xid == null )
    throw new EParameterIsNull("xid");

  if ( m_parent.unusable() )
    throw new EUnusableConnection();

  try {
      final byte[] rep = requestXATxnOperation(false, xid, 4);
      // Only the status at offset 0 is read; the rest of the reply is not used.
      final short retCode = ArrayUtil.readShort(rep, 0);
      switch ( retCode )
      {
      case 0:
        m_txnstate = AGENT;
        break;
      case 2:
        throw new ETransactionFailure(
                      126, "txn("+m_tid+") not found in broker.");
      case 3:
    	throw new ETransactionFailure( 126, "txn("+m_tid+") sequence error in broker.");
      case 12:
    	throw new EXAThereIsNoXidException( xid.toString() );
      default:
    	throw new ETransactionFailure(
                     126, SessionConfig.INVALID_BEG_TXN_REPLY);
      }
  }
  catch ( ENoSubscribersFound e ) {
    throw new ENetworkFailure(176,
                              SessionConfig.ADMIN_CLIENT_DEAD);
  }
  catch ( ENotConnected e ) {
    throw e;
  }
  catch ( IOException e ) {
    throw new ETransactionFailure(
                   126,
                   prAccessor.getString("INVALID_END_TXN_REPLY"));
  }
}

/**
 * ends a global transaction.
 */
public void endGlobalTransaction( final Object xid )
   throws EParameterIsNull,
          EUnusableConnection,
          ENotConnected,
          ENetworkFailure,
          EXAThereIsNoXidException,
          ETransactionFailure
{
  if ( xid == null )
    throw new EParameterIsNull("xid");

  if ( m_parent.unusable() )
    throw new EUnusableConnection();

  try {
      final byte[] replyBody = requestXATxnOperation(false, xid, 1);
      int p = 0;
      final short retCode = ArrayUtil.readShort(replyBody, p);
      switch ( retCode )
      {
      case 0:
        break;
      case 2:
    	throw new ETransactionFailure( 126, "txn("+m_tid+") not found in broker.");
      case 3:
        throw new ETransactionFailure( 126, "txn("+m_tid+") sequence error in broker.");
      case 12:
	throw new EXAThereIsNoXidException( xid.toString() );
      default:
	throw new ETransactionFailure(
                     126, SessionConfig.INVALID_BEG_TXN_REPLY);
      }
  }
  catch ( ENoSubscribersFound e ) {
    throw new ENetworkFailure(176,
                              SessionConfig.ADMIN_CLIENT_DEAD);
  }
  catch ( ENotConnected e ) {
    throw e;
  }
  catch ( IOException e ) {
    throw new ETransactionFailure(
                   126,
                   prAccessor.getString("INVALID_END_TXN_REPLY"));
  }
}

/**
 * suspends a global transaction.
 */
public void suspendGlobalTransaction( final Object xid )
   throws EParameterIsNull,
           EUnusableConnection,
           ENotConnected,
           ENetworkFailure,
           EXAThereIsNoXidException,
           ETransactionFailure
{
  if ( xid == null )
    throw new EParameterIsNull("xid");

  if ( m_parent.unusable() )
    throw new EUnusableConnection();

  try {
    final byte[] rep = requestXATxnOperation(false, xid, 6);
    final short retCode = ArrayUtil.readShort(rep, 0);
    switch ( retCode )
    {
    case 0:
      break;
    case 2:
      throw new ETransactionFailure(
                        126, "txn("+m_tid+") not found in broker.");
    case 3:
      throw new ETransactionFailure( 126, "txn("+m_tid+") sequence error in broker.");
    case 12:
      throw new EXAThereIsNoXidException( xid.toString() );
    default:
      throw new ETransactionFailure(
                       126, SessionConfig.INVALID_BEG_TXN_REPLY);
    }
  }
  catch ( ENoSubscribersFound e ) {
    throw new ENetworkFailure(176,
                              SessionConfig.ADMIN_CLIENT_DEAD);
  }
  catch ( ENotConnected e ) {
    throw e;
  }
  catch ( IOException e ) {
    throw new ETransactionFailure(
                   126,
                   prAccessor.getString("INVALID_END_TXN_REPLY"));
  }
}


/**
 * Gets all xids which are prepared so far.
 * return Vector of the prepared transactions read from the reply.
 */
public Vector getPreparedGlobalTransactions()
  throws EUnusableConnection,
         ENetworkFailure,
         ETransactionFailure
{
  if ( m_parent.unusable() )
    throw new EUnusableConnection();

  final Vector ret = new Vector();
  try {
    Message req = null;
    req = new Message(m_parent.getAdminPrefix() + ".getPreparedGlobalTransactions");
    final Message rep = request(req, m_parent);
    final int totalTxnInfo = rep.readInt();
    // The reply gives a count followed by that many serialized objects, read in order.
    for (int i = 0; i < totalTxnInfo; i++)
      ret.addElement( rep.readObject() );
    return ret;
  }
  catch ( ENoSubscribersFound e ) {
    throw new ENetworkFailure(176,
                              SessionConfig.ADMIN_CLIENT_DEAD);
  }
  catch ( ClassNotFoundException e ) {
    throw new ENetworkFailure(176,
                              "ClassNotFound from rep.readObject()");
  }
  catch ( IOException e ) {
    throw new ETransactionFailure(
                   126,
                   prAccessor.getString("INVALID_END_TXN_REPLY"));
  }
}

public boolean isThereXid( final Object xid )
        throws EParameterIsNull, EUnusableConnection, ENetworkFailure, ETransactionFailure
{
  if ( xid == null )
    throw new EParameterIsNull("xid");

  if ( m_parent.unusable() )
    throw new EUnusableConnection();

  boolean ret = false;
  try {
    Message req = null;
    req = new Message(m_parent.getAdminPrefix() + ".isThereXid");
    req.writeObject(xid);
    final Message rep = request(req, m_parent);
    ret = rep.readBoolean();
    return ret;
  }
  catch ( ENoSubscribersFound e ) {
    throw new ENetworkFailure(176,
                              SessionConfig.ADMIN_CLIENT_DEAD);
  }
  catch ( IOException e ) {
    throw new ETransactionFailure(
                   126,
                   prAccessor.getString("INVALID_END_TXN_REPLY"));
  }
}

  class MgramEnqueuedToSendListener
      implements IMgramEnqueuedToSendListener
  {

    private Job m_job = null;
    private Envelope m_env = null;

    MgramEnqueuedToSendListener( final Job job, final Envelope env ) {
      m_job = job;
      m_env = env;
    }

    /**
     * This method is called whenever an MGram has been successfully enqueued to send.
     * @param m IMgram
     */
    public void enqueuedToSend(final IMgram m) {
      // Only transacted mgrams with fault tolerance on are recorded as waiting for a storage ack;
      // the job is then marked as enqueued with status 1.
      if (m_parent.isFaultToleranceEnabled() && m.hasTxn()) {
        // transacted messages wait in the pending list for their storage ack
        addToPendingStorageAck(m_env);
      }
      if (m_job != null)
        m_job.setStatus(1);
    }
  }

  private class EnvelopeAckList {
    private ArrayList m_ackedEnvs = new ArrayList();
    private LongHashTable m_splitDeliveryAcks = new LongHashTable();
    /**
     * Split-delivery parts are grouped under their guaranteed tracking number so that iterator()
     * can replace a complete group with a single ack for the parent.
     */
    private final void addAck(final Envelope ackedEnv) {
      if ( ackedEnv.isSplitDeliveryPart() ) {
        ArrayList acks = (ArrayList)m_splitDeliveryAcks.get(ackedEnv.getGuarTracking());
        if (acks == null) {
          acks = new ArrayList(ackedEnv.getUnackedSplitDeliveryCount());
          m_splitDeliveryAcks.put(ackedEnv.getGuarTracking(), acks);
        }
        acks.add(ackedEnv);
      } else
        m_ackedEnvs.add(ackedEnv);
    }

    /**
     * Empty only when there are no plain acks and no split-delivery groups.
     */
    private boolean isEmpty() { return m_ackedEnvs.isEmpty() && m_splitDeliveryAcks.isEmpty(); }
    private Iterator iterator() {
      Enumeration e = m_splitDeliveryAcks.elements();
      while (e.hasMoreElements()) {
        ArrayList acks = (ArrayList)e.nextElement();
        for (int i = 0; i < acks.size(); i ++) {
          Envelope ack = (Envelope)acks.get(i);
          // Only the first part of each group is checked: if the group holds at least as many
          // parts as remain unacked, the parent is acked in place of all parts. Example: 3 unacked
          // parts and 3 batched parts give one parent ack.
          if (i == 0 && ack.getUnackedSplitDeliveryCount() <= acks.size()) {
            // all remaining parts are acked, so ack the parent instead
            if (SessionConfig.DEBUG) {
              System.out.println("Substituting split delivery parent for batched " +
                "ack of: subject: " + ack.getSubject().getSubjectString() + " trk: " + ack.getGuarTracking() + " p sub: " +
                ack.getSplitDeliveryParent().getSubject().getSubjectString() + " p trk: " + ack.getSplitDeliveryParent().getGuarTracking());
            }
            m_ackedEnvs.add(ack.getSplitDeliveryParent());
            break;
          } else {
            if (SessionConfig.DEBUG)
              System.out.println("Adding split delivery ack to batch list for  subject: " + ack.getSubject().getSubjectString() + " trk: " + ack.getGuarTracking());
            m_ackedEnvs.add(ack);
          }
        }
      }
      // The split groups are emptied after being folded into m_ackedEnvs, so a second call does
      // not add them again.
      m_splitDeliveryAcks.clear();
      return m_ackedEnvs.iterator();
    }
  }


  /** Add the tracking number of the envelope to the list of messages whose
   * storage acks are still pending. The order in the list matters: when a
   * storage ack arrives, all earlier entries are removed as well.
   */
  void addToPendingStorageAck(final Envelope env){

    // The list is created lazily on the first transacted message. Methods that synchronize on it
    // without creating it first need this call to have run.
    if ( m_txnMsgsPendingStorageAck == null )
      m_txnMsgsPendingStorageAck = new java.util.ArrayList();
    synchronized(m_txnMsgsPendingStorageAck){
      if (SessionConfig.DEBUG)
        System.out.println("adding " + env.getMgram().memoryLength() + " bytes to txn buffer limiter");
      if (SessionConfig.DEBUG)
        System.out.println("adding msg " + env.getGuarTracking() + " of txn " +
            env.getMgram().getTxnId() + " to pending storage ack list");
      m_txnMsgsPendingStorageAck.add(new Long(env.getGuarTracking()));
    }

  }

  void receivedStorageAck(final long storageTracking){
    final java.util.Vector acksToProcess = new java.util.Vector();
    int p;
    synchronized(m_txnMsgsPendingStorageAck){
      // position of the acked tracking number; all entries up to it are done
      final int count = m_txnMsgsPendingStorageAck.indexOf(new Long(storageTracking));

      // Storage acks are cumulative: the acked tracking number and every entry before it are
      // removed from the head of the list. An unknown number gives indexOf -1, so nothing is
      // removed.
      for (int i = 0; i <= count; i ++){
        final long tracking = ((Long)m_txnMsgsPendingStorageAck.remove(0)).longValue();
        acksToProcess.add(new Long(tracking));
      }
      p = 0;
    }

    // The connection info is acked and the jobs terminated outside the lock, so other threads
    // waiting on the pending list are not blocked by this work.
    for (; p < acksToProcess.size(); p++) {
      final long tracking = ((Long)acksToProcess.elementAt(p)).longValue();
      if ( SessionConfig.DEBUG ){
        System.out.println("receivedStorageAck(): removing msg " + tracking + " from pending storage ack list");
      }
      final IMgram m = m_parent.getConnectionInfo().ack(tracking, null);
      m_parent.terminateJob(tracking, 0);

      if(m != null){
        if ( SessionConfig.DEBUG ){
          System.out.println("receivedStorageAck(): subtracting " + m.memoryLength() + " from txn buffer limiter");
        }
      }
    }

  }

  void removeAllPendingTxnMsgs(){

    // Pending storage acks are recorded only with fault tolerance on, so otherwise there is
    // nothing to release.
    if ( !m_parent.isFaultToleranceEnabled() ||
        m_txnMsgsPendingStorageAck == null  )
      return;
    synchronized(m_txnMsgsPendingStorageAck){
      if(m_txnMsgsPendingStorageAck.isEmpty()){
        return;
      }

      java.util.Iterator iter = m_txnMsgsPendingStorageAck.iterator();
      while(iter.hasNext()){
        final long tracking = ((Long)iter.next()).longValue();
        iter.remove();
        if ( SessionConfig.DEBUG ){
          System.out.println("removeAllPendingTxnMsgs(): removing msg " + tracking + " from pending storage ack list");
        }
        final IMgram m = m_parent.getConnectionInfo().ack(tracking, null);
        if(m != null){
          if ( SessionConfig.DEBUG ){
            System.out.println("removeAllPendingTxnMsgs(): subtracting " + m.memoryLength() + " from txn buffer limiter");
          }
        }
      }
    }
  }

  void removePendingTxnMsg(final long tracking, final IMgram m){
    synchronized(m_txnMsgsPendingStorageAck){
      m_txnMsgsPendingStorageAck.remove(new Long(tracking));
    }
  }


}
