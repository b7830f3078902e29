/*
 * Runs a durable topic subscription over its own underlying client connection, which the
 * constructor opens as a child of the application connection's connection under an app id built
 * from the client id and the durable name. The constructor checks the topic and, if selectors are
 * evaluated locally, builds a selector. It then uses checkUnsubscribe to choose between submitting
 * a new subscription and reusing an existing one, binds a message handler, and registers with the
 * session or the connection. Incoming messages pass through IHandler unless a handler is supplied.
 * IHandler sends local or non-matching messages to the session's acknowledge queue and queues the
 * rest for the consumer. Closing stops the delivery thread, unbinds, discards queued messages,
 * deregisters and disconnects. Any setup failure removes and cleans up the underlying connection
 * before rethrowing.
 */
package progress.message.jimpl;

import java.util.Enumeration;

import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;

import progress.message.client.EAlreadyConnected;
import progress.message.client.EAnonymousConnectionDisallowed;
import progress.message.client.EBrokerVersionMismatch;
import progress.message.client.EConnectionLimitExceeded;
import progress.message.client.ECredentialInUse;
import progress.message.client.EDefaultHandlerNotSet;
import progress.message.client.EGeneralException;
import progress.message.client.EInauthenticBroker;
import progress.message.client.EInvalidApplicationId;
import progress.message.client.EInvalidSelectorException;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.EParameterIsNull;
import progress.message.client.EPasswordExpired;
import progress.message.client.ESecurityGeneralException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.EUnknownBrokerHost;
import progress.message.client.EUnusableConnection;
import progress.message.client.EUserAlreadyConnected;
import progress.message.client.prAccessor;
import progress.message.jclient.DestinationFactory;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.ISubject;
import progress.message.zclient.Label;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;
import progress.message.zclient.Subscription;

public class DurableSubscriber extends MessageConsumer implements javax.jms.TopicSubscriber
{
  /**
   * Upper bound on the derived app id. An id of 1025 characters fails with APPID_TOO_LONG before
   * any underlying connection is created.
   */
  public static final int AppIdMaxLength = 1024;

  /**
   * Loaded by reflection only when the selector is evaluated on the client side with a non-empty
   * string.
   */
  private static final String MESSAGE_SELECTOR_FACTORY_CLASS = "progress.message.jimpl.parser.SelectorFactory";

  String	m_clientId			= null;
  String	m_name				= null;
  /**
   * The topic given by the caller, or the clone made in setupTopic for a multi-subject topic;
   * getTopic returns this.
   */
  javax.jms.Topic	m_appTopic		= null;
  Destination	m_dest				= null;

  /**
   * Copied from the connection once, at construction. When true, the selector string goes to the
   * broker with the subscription and no local selector is built here.
   */
  private boolean m_isSelectorAtBroker = false;

  /**
   * The noLocal flag as applied. It stays false for subjects with a group, whatever the caller
   * passed.
   */
  boolean m_inhibitLocalDelivery	= false;
  private IMessageHandler m_ihandler;

  /**
   * Either the subscription submitted by the constructor or the existing one reused by
   * checkUnsubscribe; unsubscribe cancels it.
   */
  private Subscription m_subscription = null;
  /**
   * True only while closeInternalConsumer is stopping the session's delivery thread, so a close
   * re-entered during that stop takes its own path in closeImpl.
   */
  private boolean	m_waitingForDeliveryStop = false;

  /**
   * Both copied from the session; on older brokers checkUnsubscribe compares them with an existing
   * subscription.
   */
  private boolean m_enforceCWADSStrictMessagOrder = false;
  private int m_flowToDisk = 0;

  /**
   * These overloads pass a null selector, noLocal false, a null handler and a time to live of -1
   * where none is given. Only a value above zero sets an expiration.
   */
  public DurableSubscriber(Connection jconnection, Session jsession, String name, javax.jms.Topic topic) throws JMSException
  {
    this(jconnection, jsession, name, topic, null, false, null, -1);
  }

  public DurableSubscriber(Connection jconnection, Session jsession, String name, javax.jms.Topic topic,
      long timeToLive) throws JMSException
  {
    this(jconnection, jsession, name, topic, null, false, null, timeToLive);
  }

  public DurableSubscriber(Connection jconnection, Session jsession, String name, javax.jms.Topic topic,
      String messageSelector, boolean noLocal) throws JMSException
  {
    this(jconnection, jsession, name, topic, messageSelector, noLocal, null, -1);
  }

  public DurableSubscriber(Connection jconnection, Session jsession, String name, javax.jms.Topic topic,
      String messageSelector, boolean noLocal, long timeToLive) throws JMSException
  {
    this(jconnection, jsession, name, topic, messageSelector, noLocal, null, timeToLive);
  }
  
  public DurableSubscriber(Connection jconnection, Session jsession, String name, javax.jms.Topic topic,
      String messageSelector, boolean noLocal, IMessageHandler ihr) throws JMSException
  {
    this(jconnection, jsession, name, topic, messageSelector, noLocal, ihr, -1);
  }

  /**
   * setupTopic reads m_jconnection, so the connection must be assigned before it is called.
   */
  public DurableSubscriber(Connection jconnection, Session jsession, String name, javax.jms.Topic topic,
      String messageSelector, boolean noLocal, IMessageHandler ihr, long timeToLive) throws JMSException
  {
    super(jsession);
    m_jconnection = jconnection;
    setupTopic(topic);
    // Temporary subjects are rejected before the try block, so no underlying connection exists yet
    // and nothing needs cleaning up.
    ISubject subject = m_dest.getSubject().clearSubjectTracking();
    if (subject.hasTemporary())
      throw JMSExceptionUtil.createJMSException(prAccessor.getString("DURABLESUBSCRIPTION_INVALID_TEMP_TOPIC"), null);
    try
    {
      m_name = name;
      if (!subject.hasGroup())
        m_inhibitLocalDelivery = noLocal;

      m_selectorString = messageSelector;
      m_isSelectorAtBroker = m_jconnection.isSelectorAtBroker();

      // An empty selector string counts as no selector, and no local selector is built when the
      // broker evaluates selectors.
      if (!m_isSelectorAtBroker && m_selectorString != null && m_selectorString.length() > 0)
      {
        ISelectorFactory factory = null;
        try
        {
          Class c = Class.forName(MESSAGE_SELECTOR_FACTORY_CLASS);
          factory = (ISelectorFactory) c.newInstance();
        }
        catch (Exception e)
        {
          throw JMSExceptionUtil.createJMSException(prAccessor.getString("LOAD_CLASS_FAILED")
            + MESSAGE_SELECTOR_FACTORY_CLASS, e);
        }
        if (factory != null)
          m_selector = factory.createMessageSelector(m_selectorString);
      }

      m_enforceCWADSStrictMessagOrder = jsession.getDurableMessageOrder();
      m_flowToDisk = jsession.getFlowToDisk();

      m_clientId = m_jconnection.getClientID();
      String appId = null;
      long parentID = 0;
      // A consumer on the connection's default session becomes a connection consumer: it takes its
      // parent id from the connection's own underlying connection and builds the app id with true.
      // Other sessions use their own underlying connection and false.
      if (jsession == jconnection.getDefaultJSession())
      {
        m_isCC = true;
        parentID = m_jconnection.m_zconnection.getClientId();
        appId = SessionConfig.createDurableAppid(m_clientId, name, true);
      }
      else
      {
        parentID = jsession.m_zconnection.getClientId();
        appId = SessionConfig.createDurableAppid(m_clientId, name, false);
      }
      if (appId.length() > AppIdMaxLength)
      {
        throw JMSExceptionUtil.createJMSException(prAccessor.getString("APPID_TOO_LONG"), null);
      }
      // The handler receives true for an ordinary session subscriber and false for a connection
      // consumer.
      m_zmessageHandler = new DefaultHandler(!m_isCC);
      m_zmessageHandler.setGuaranteed(true);
      if (m_jconnection.getMinimizeSubscriberTraffic())
        m_zconnection = new progress.message.zclient.Connection(appId, null, m_zmessageHandler, true);
      else
        m_zconnection = new progress.message.zclient.Connection(appId, null, m_zmessageHandler);
      m_zconnection.setAckMode(m_jsession.getZAckMode());
      // Registered before connect, so every failure path below can undo it through
      // removeZConnection.
      m_jconnection.addZConnection(m_zconnection);// For closing connection
      m_zconnection.connect(m_jconnection.m_zconnection, parentID);
      if (ihr != null)
      {
        m_ihandler = ihr;
      }
      else
      {
        m_ihandler = new IHandler();
      }
      Label label = new Label();
      label.setPersistent(true);
      // A time to live of 0 or -1 leaves the label without an expiration, which checkUnsubscribe
      // later reads through getExpirationTime.
      if (timeToLive > 0)
        label.setExpirationTime(timeToLive);

      // Must run after connect, because it queries the connected underlying connection for its
      // broker version and subscriptions.
      boolean sendSubscribe = checkUnsubscribe(subject, label);

      // The handler is bound once an old subscription is settled, and before a new one is
      // submitted, so messages sent right after the submit reach it.
      m_zmessageHandler.bind(subject, m_ihandler);

      // When false, checkUnsubscribe has already put the reused subscription in m_subscription.
      if (sendSubscribe)
      {
        m_subscription = m_zmessageHandler.getSession().submitJMSSubscription(subject, label,
          m_selectorString, m_isSelectorAtBroker, m_enforceCWADSStrictMessagOrder, m_flowToDisk, true);
      }

      if (!m_isCC)
      {
        Session sess = jsession;
        sess.addDurableSubscriber(name, this);

        // IHandler puts local messages and selector misses into the session's acknowledge queue,
        // so that queue must exist whenever either filter can divert a message.
        if (noLocal || (!m_isSelectorAtBroker && m_selector != null))
        {
          if (sess.getAcknowledgeQueue() == null)
          {
            // Start the SessionAcknowledgeQueue for filtering.
            sess.startSAP();
          }
        }
      }
      else
      {
        m_jconnection.addDurableCC(name, this);
      }
    }
    catch (EDefaultHandlerNotSet e)
    {
      // Every catch here except the two selector ones goes through handleException, which removes
      // and cleans up the underlying connection and then always throws. Only a connection-limit
      // failure gets its own error code, -26.
      handleException(e);
    }
    catch (EInvalidSubjectSyntax e)
    {
      handleException(e);
    }
    catch (ENetworkFailure e)
    {
      handleException(e);
    }
    catch (EBrokerVersionMismatch e)
    {
      handleException(e);
    }
    catch (EParameterIsNull e)
    {
      handleException(e);
    }
    catch (EConnectionLimitExceeded e)
    {
      handleException(e, -26, e.getMessage());
    }
    catch (ECredentialInUse e)
    {
      handleException(e);
    }
    catch (EUnknownBrokerHost e)
    {
      handleException(e);
    }
    catch (EAlreadyConnected e)
    {
      handleException(e);
    }
    catch (EInauthenticBroker e)
    {
      handleException(e);
    }
    catch (EUserAlreadyConnected e)
    {
      handleException(e);
    }
    catch (EAnonymousConnectionDisallowed e)
    {
      handleException(e);
    }
    catch (EInvalidApplicationId e)
    {
      handleException(e);
    }
    catch (EPasswordExpired e)
    {
      handleException(e);
    }
    catch (EUnusableConnection e)
    {
      handleException(e);
    }
    catch (ESecurityPolicyViolation e)
    {
      handleException(e);
    }
    catch (ESecurityGeneralException e)
    {
      handleException(e);
    }
    catch (InvalidSelectorException ise){
      m_jconnection.removeZConnection(m_zconnection);
      if (m_zconnection != null) m_zconnection.cleanUp();
      throw ise;
    }
    catch (EInvalidSelectorException e)
    {
      m_jconnection.removeZConnection(m_zconnection);
      if (m_zconnection != null) m_zconnection.cleanUp();
      // Rewrapped with context. For example, name sub1 and selector a>1 give "(Topic: <topic>,
      // Durable Name: sub1, Selector: "a>1")", while a null selector shows null without quotes.
      throw new InvalidSelectorException(e.getMessage()
        + " (Topic: " + m_appTopic + ", Durable Name: "+m_name
        + ", Selector: "+(m_selectorString==null ? "null" : "\""+m_selectorString+"\"")+")");
    }
    catch (EGeneralException e)
    {
      handleException(e);
    }
    catch (JMSException e)
    {
      handleException(e);
    }
  }

  /**
   * Rejects a null topic, a topic routed to another node, and a subject that is not set.
   */
  private final void setupTopic(javax.jms.Topic topic) throws JMSException 
  {
    if (topic == null)
      throw new InvalidDestinationException(prAccessor.getString("TOP_PUB_UNIDENT_TOPIC"));
    m_appTopic = topic;
    m_dest = (Destination) DestinationFactory.createSonicDestination(m_appTopic);
    

    if (m_dest.hasRouting())
    {
      String routingNodeName = m_dest.getRouting();
      String localRoutingNodeName = m_jconnection.getRoutingNodeName();
      // A null or empty routing name passes, as does one equal to the local node's name; any other
      // name fails.
      if (routingNodeName != null && 
        !routingNodeName.equals(localRoutingNodeName) &&
        !routingNodeName.equals(""))
      {
        throw new InvalidDestinationException(prAccessor.getString("TOPICSUBSCRIBER_CANNOT_USE_REMOTE_TOPIC"));
      }
    }
    
    ISubject subject = m_dest.getSubject();
    if (!subject.isSubjectSet())
      throw JMSExceptionUtil.createJMSException(new EInvalidSubjectSyntax(prAccessor.getString("STR128")));
    if (subject.isMultiSubject())
    {
      // m_dest and m_appTopic both become the clone, so later reads use it and not the caller's
      // object.
      m_dest = ((MultiTopic) m_dest).protectedClone();
      m_appTopic = (MultiTopic) m_dest;
    }
  }

  /*
   * Decides whether a subscription has to be submitted. On older brokers an
   * existing subscription for this durable name whose subject or selector
   * differs is cancelled first; an identical one is reused. More than one
   * existing subscription is an error.
   */
  private final boolean checkUnsubscribe(ISubject newSubject, Label label)
    throws JMSException, EGeneralException 
  {
    // From session version 28 on, a subscription is always submitted and existing ones are not
    // examined.
    if (m_zconnection.getBrokerSessionVer() >= 28)
    {
      return true;
    }
    Subscription[] subs = m_zconnection.getSubscriptions(new Subject("#"), true);

    // The number of existing subscriptions picks the case: none means submit, one means compare,
    // and more than one is an error.
    if (subs.length == 0)
      return true;
    else if (subs.length == 1)
    {
      ISubject oldSubject = subs[0].getSubject();
      String oldSelectorString = subs[0].getMessageSelector();
      boolean newSelectorExists = m_selectorString != null && !m_selectorString.equals("");
      boolean sameGroup = false;
      // Cancels when the subject differs, when the old selector is "" and a new one exists, or
      // when the old selector is non-empty and differs from the new one. For example, old "a>1"
      // with new null cancels; old "" with new null keeps; a null old selector never forces a
      // cancel.
      if (!newSubject.strictlyEquals(oldSubject)
	|| (oldSelectorString != null &&
	    ((oldSelectorString.equals("") && newSelectorExists) ||
	     !(oldSelectorString.equals("") || oldSelectorString.equals(m_selectorString)))
	  )
	)
      {
        subs[0].cancel();
        return true;
      }
      else
      {
        // Same subject and selector, but an expiration on either side or a difference in ordering,
        // flow-to-disk or selector location submits again without cancelling the old one.
        if (subs[0].getExpiration() != null)
        {
          return true;
        }
        else if (label.getExpirationTime() != -1)
        {
          return true;
        }
        if (m_enforceCWADSStrictMessagOrder != subs[0].getDurableStrictMessageOrder())
        {
          return true;
        }
        if (m_flowToDisk != subs[0].getFlowToDisk())
        {
          return true;
        }
        if (m_isSelectorAtBroker != subs[0].getSelectorAtBroker())
        {
          return true;
        }
        // Only a fully matching subscription is reused, and the submit is skipped.
        m_subscription = subs[0];
        return false;
      }
    }

    else
    {// more than one
      // The connection is cleaned up here before throwing, and the constructor's JMSException
      // catch then runs handleException as well.
      if (m_zconnection != null)
        m_zconnection.cleanUp();
      throw JMSExceptionUtil.createJMSException("", null);
    }
  }

  /**
   * Also runs when the underlying connection was never created, as with an app id that is too
   * long; only cleanUp is guarded by the null check. JMSExceptions pass through and others are
   * wrapped.
   */
  private void handleException(Exception e) throws JMSException
  {
    m_jconnection.removeZConnection(m_zconnection);
    if (m_zconnection != null)
      m_zconnection.cleanUp();
    if (e instanceof JMSException)
      throw (JMSException)e;
    throw JMSExceptionUtil.createJMSException(e);
  }
  
  /**
   * Non-JMS exceptions are wrapped with the given reason and the code as a string, so -26 becomes
   * "-26".
   */
  private void handleException(Exception e, int errorCode, String reason) throws JMSException
  {
    m_jconnection.removeZConnection(m_zconnection);
    if (m_zconnection != null)
      m_zconnection.cleanUp();
    if (e instanceof JMSException)
      throw (JMSException)e;
    throw JMSExceptionUtil.createJMSException(reason, "" + errorCode, e);
  }

  /**
   * Unlike getNoLocal, this does not check whether the subscriber or session is closing.
   */
  public javax.jms.Topic getTopic() throws JMSException
  {
    return m_appTopic;
  }

  public boolean getNoLocal() throws JMSException 
  {
    if(isClosing() || m_jsession.isClosing()) throw m_jsession.getJMSObjectClosedException();
    return m_inhibitLocalDelivery;
  }

  /**
   * If any session involved is not ready for this consumer to close, the close is only marked
   * pending and the method returns. A connection consumer checks every session unless the
   * connection itself is closing.
   */
  @Override
  void closeInternalConsumer() throws JMSException
  {
    if (m_started) stop();

    if(!m_isCC)
    {
        if(!m_jsession.okToCloseConsumer(this))
        {
            m_pendingClose = true;
            return;
        }
    }
    else if(!m_jconnection.isClosing())
    {
        for(Enumeration sessions = m_jconnection.getSessions(); sessions.hasMoreElements();)
        {
            Session sess = (Session)sessions.nextElement();
            if(!sess.okToCloseConsumer(this))
            {
                m_pendingClose = true;
                return;
            }
        }
    }
    
    m_pendingClose = false;

    // An exception that links ENotConnected is ignored; any other is rethrown before anything is
    // torn down.
    try {
        m_jsession.setDelayedAcknowledgeMessage(null);
    }catch (JMSException e) {
        Exception ex = e.getLinkedException();
        if (ex == null || !(ex instanceof ENotConnected)) throw e;
    }
    m_jconnection.removeZConnection(m_zconnection);

    // Stop the session's delivery thread (unless we are running on it)
    // before unbinding the handler.
    boolean needToRestartDeliveryThread = false;
    // Stopped only for session subscribers and only from another thread. The waiting flag is
    // cleared in finally even if stopping throws.
    if (!m_isCC && m_jsession.isDeliveryThreadStarted() && (m_jsession.m_thread != Thread.currentThread()))
    {
      needToRestartDeliveryThread = true;
      m_waitingForDeliveryStop = true;
      try
      {
        m_jsession.stopDeliveryThread();
      }
      finally
      {
        m_waitingForDeliveryStop = false;
      }
    }
    m_zmessageHandler.unbind(m_dest.getSubject());

    try
    {
      if (!m_isCC)
      {
        // Discards queued messages and wakes any thread waiting on the queue's monitor.
        synchronized (getReceivedMessagesQueue())
        {
          getReceivedMessagesQueue().removeAllMessages();    // discard all remaining messages
          getReceivedMessagesQueue().notifyAll();
        }
        m_jsession.removeDurableSubscriber(m_name);
      }
      else
      {
        m_jconnection.removeDurableCC(m_name);
      }

      try
      {
        // An already disconnected connection is not an error here.
        m_zconnection.disconnect(false);
      }
      catch (ENotConnected e)
      {
      }
      // Restarted only if this method stopped it and the session is not closing.
      if (!m_isCC && needToRestartDeliveryThread && !m_jsession.isClosing())
      {
        m_jsession.startDeliveryThread();
      }
    }
    catch (ESecurityPolicyViolation e)
    {
      throw JMSExceptionUtil.createJMSException(e);
    }
    catch (EUnusableConnection e)
    {
      throw JMSExceptionUtil.createJMSException(e);
    }
    catch (ENotConnected e)
    {
      throw JMSExceptionUtil.createJMSException(e);
    }
    catch (ENetworkFailure e)
    {
      throw JMSExceptionUtil.createJMSException(e);
    }
    catch (EDefaultHandlerNotSet e)
    {
      throw JMSExceptionUtil.createJMSException(e);
    }
    catch (EGeneralException e)
    {
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  /**
   * endWaitForSession runs even when closeImpl throws.
   */
  @Override
  public void close() throws JMSException
  {
    m_jsession.beginWaitForSession();
    try
    {
      closeImpl();
    }
    finally
    {
      m_jsession.endWaitForSession();
    }
  }

  private void closeImpl() throws JMSException
  {
    synchronized (m_closeSyncObject)
    {
      // A close that re-enters while closeInternalConsumer stops the delivery thread stops that
      // thread again and returns, leaving the outer close to finish.
      if (isClosing() && !isClosePending() && m_waitingForDeliveryStop)
      {
        // Re-entrant close while the delivery thread is being stopped.
        m_jsession.stopDeliveryThread();
        return;
      }

      // A finished close does nothing, while a pending close is retried.
      if (isClosing() && !isClosePending()) return;

      try
      {
        if (m_jsession.m_transacted && m_jsession.getAckListEnabled()) sendBatch(false, true);
      }
      catch (JMSException e)
      {}   // close() throws no exception for a failed batch send
      // Set before teardown, so DefaultHandler from here on reports its envelopes with true.
      m_closing = true;
      closeInternalConsumer();
    }
  }

  /**
   * Transacted sessions with an ack list batch the acknowledgement; other transacted sessions
   * acknowledge by this subscriber's client id; non-transacted ones use the handler's session and
   * fail with ENotConnected when it is absent.
   */
  @Override
  void acknowledge(Envelope env) throws JMSException
  {
    if (m_jsession.getTransactedFlag())
    {
      if (m_jsession.getAckListEnabled())
        batchAck(env);
      else
        acknowledge(env, m_zconnection.getClientId());
    }
    else
    {
      progress.message.zclient.Session zs = m_zmessageHandler.getSession();
      if (zs == null) 
        throw JMSExceptionUtil.createJMSException(new ENotConnected());
      acknowledge(env, zs);
    }
  }

  /**
   * Both paths use this subscriber's own client id; transacted sessions go through the session's
   * ack session.
   */
  @Override
  void batchAck(Envelope env) throws JMSException
  {
    try
    {
      long clientId = m_zconnection.getClientId();
      if (m_jsession.getTransactedFlag())
        m_jsession.getAckSession().batchAck(env, clientId);
      else
        m_zmessageHandler.getSession().batchAck(env, clientId);
    }
    catch (ENetworkFailure e)
    {
      throw JMSExceptionUtil.createJMSException(e);
    }
    catch (EGeneralException e)
    {
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  /**
   * Undeliverable handling does nothing here, and checkUndeliverable returns the message
   * unchanged.
   */
  @Override
  void processUndeliverable(Envelope env, int nackTo) throws JMSException
  {}   //no op

  @Override
  public Message checkUndeliverable(Message msg) throws JMSException
  {
    return msg;
  }

  /**
   * Relies on m_subscription, which the constructor set by submitting or by reuse.
   */
  void unsubscribe() throws JMSException, ENetworkFailure, ENotConnected,
      ESecurityPolicyViolation, EGeneralException
  {
    m_subscription.cancel();
  }

  /**
   * Prefetch does not apply to topics: the getters return -1 and the setters always throw.
   */
  public int getPrefetchCount()
  {
    return -1;
  }

  public int getPrefetchThreshold()
  {
    return -1;
  }

  public void setPrefetchCount(int count) throws JMSException
  {
    throw new javax.jms.IllegalStateException("Prefetch Settings are PTP domain specific settings");
  }

  public void setPrefetchThreshold(int threshold) throws JMSException
  {
    throw new javax.jms.IllegalStateException("Prefetch Settings are PTP domain specific settings");
  }

  /**
   * Default consumer-side handler. It sends local messages and selector misses to the session's
   * acknowledge queue instead of the consumer's queue; exceptions there are printed and the
   * message dropped.
   */
  private class IHandler implements IMessageHandler
  {
    public void handleMessage(progress.message.zclient.Session session, Envelope env)
    {
      Message msg = null;

      if (m_inhibitLocalDelivery && env.getBrokerID() == m_jconnection.getBrokerID())
      {
        long connID = m_jconnection.getConnectionID();
        // For example, connection id 5 and message id 327683, which is 5<<16 plus 3, shift down to
        // 5 and match.
        long msgID = env.getConnectionAndLocalID();
        // The connection id is held in the upper bits of the message id.
        if ((msgID >> 16) == connID)
        {
          try
          {
            msg = extract(env);
            msg.setConsumer(DurableSubscriber.this);
            SessionAcknowledgeQueue msgQueue = m_jsession.getAcknowledgeQueue();
            synchronized (msgQueue)
            {
              msgQueue.addMessage(msg);
            }
          }
          catch (Exception ex)
          {
            ex.printStackTrace();
          }
          return;
        }
      }
      try
      {
        msg = extract(env);
        // m_selector is non-null only when the selector was built locally.
        if (m_selector != null && !m_selector.match(msg))
        {
          try
          {
            msg.setConsumer(DurableSubscriber.this);
            SessionAcknowledgeQueue msgQueue = m_jsession.getAcknowledgeQueue();
            synchronized (msgQueue)
            {
              msgQueue.addMessage(msg);
            }
          }
          catch (Exception ex)
          {
            ex.printStackTrace();
          }
          return;
        }
        // Matching messages go to the consumer's queue. A JMSException from extraction is
        // swallowed, so that message is dropped.
        enqueueReceivedMessage(env, msg);
      }
      catch (JMSException e)
      {}
    }
  }

  /**
   * Reports each envelope done at once with the guaranteed flag, passing true only while the
   * subscriber is closing.
   */
  private class DefaultHandler extends MessageHandler
  {

    DefaultHandler(boolean noThread)
    {
      super(null, true, noThread);
      setName("DurableSubscriber msg handler");
    }

    @Override
    public void handleMessage(progress.message.zclient.Session s, Envelope env)
    {
      if (DurableSubscriber.this.isClosing()) 
      {
        env.handlerDone(m_zmessageHandler.isGuaranteed(), true);
      } else 
      {
        env.handlerDone(m_zmessageHandler.isGuaranteed(), false);
      }
    }
  }
  
  /**
   * Both release overloads report the envelope done with true, as DefaultHandler does during
   * close.
   */
  @Override
  public void release(Message msg)
  {
    msg.getEnvelope().handlerDone(m_zmessageHandler.isGuaranteed(), true);
    
  }
  
  @Override
  public void release(Envelope env)
  {
    env.handlerDone(m_zmessageHandler.isGuaranteed(), true);
    
  }
}
