/*
 * Implements a JMS topic subscriber on top of a lower-level client API: each subscriber opens its
 * own child connection linked to its parent connection, binds a handler to the topic's subject,
 * then submits a subscription. In the session path, incoming envelopes pass through the inner
 * IHandler, which drops messages this connection published when no-local is set and applies the
 * selector locally when the broker does not evaluate it. Rejected messages go to the session's
 * acknowledge queue and accepted ones go to the received-messages queue. A second constructor
 * serves connection consumers with a caller-supplied handler and registers with the connection
 * instead of the session. Closing is deferred while a session cannot yet release the consumer;
 * otherwise it drains queued messages, cancels the subscription, unbinds and disconnects.
 */
package progress.message.jimpl;

import java.util.Enumeration;

import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;

import progress.message.client.EGeneralException;
import progress.message.client.EInvalidSelectorException;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.EParameterIsNull;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.EUnusableConnection;
import progress.message.client.prAccessor;
import progress.message.jclient.DestinationFactory;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.ISubject;
import progress.message.zclient.Label;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Subscription;

public class TopicSubscriber extends MessageConsumer implements javax.jms.TopicSubscriber
{      
    /**
     * Plain subscriber: no selector and no-local off, so no local filtering is set up.
     */
    public TopicSubscriber(Session s, javax.jms.Topic d)
        throws JMSException
    {
        this(s, d, null, false);
    }
    
    /**
     * Builds the session-owned subscriber; on any failure after the try begins, the child
     * connection is deregistered and cleaned up before the exception is rethrown as a JMS
     * exception.
     */
    public TopicSubscriber(Session s, javax.jms.Topic d, String selOrg, boolean nl)
        throws JMSException
    {
        super (s);       
        if (d == null)
        {
            throw new InvalidDestinationException(
                prAccessor.getString("TOP_PUB_UNIDENT_TOPIC")) ;
        }

        // Must be set before setupTopic, which reads the connection's routing node name.
        m_jconnection = m_jsession.m_jconnection;

        setupTopic(d);

        ISubject subj = m_dest.getSubject();

        // subj is reassigned to the returned subject, and that subject is the one bound and
        // subscribed below.
        subj = subj.clearSubjectTracking();

        try   // catch exception and remove m_zconnection
        {  
            m_selectorString = selOrg;
            m_isSelectorAtBroker = m_jconnection.isSelectorAtBroker();
            m_flowToDisk = m_jsession.getFlowToDisk();

            // No-local is recorded only for subjects without a group; with a group the flag stays
            // false, so getNoLocal reports false and IHandler never drops local messages even when
            // nl is true.
            if (!subj.hasGroup())
                m_inhibitLocalDelivery = nl;

            m_ihandler = new IHandler();
        
            // A local selector is built only when the broker does not evaluate selectors and the
            // selector is non-empty; null or "" leaves m_selector unset and every message passes.
            if (!m_isSelectorAtBroker && m_selectorString != null && m_selectorString.length() > 0)
            {
                ISelectorFactory selFac = null;
                try
                {
                    // The selector factory is loaded by class name; any failure becomes a
                    // JMSException, which the outer JMSException handler turns into cleanup and a
                    // rethrow.
                    Class selClass = Class.forName(MESSAGE_SELECTOR_FACTORY_CLASS);
                    selFac = (ISelectorFactory)selClass.newInstance();
                }
                catch (Exception e)
                {
                    throw JMSExceptionUtil.createJMSException(
                        prAccessor.getString("LOAD_CLASS_FAILED")+MESSAGE_SELECTOR_FACTORY_CLASS, e);
                }

                if (selFac != null)
                    m_selector = selFac.createMessageSelector(m_selectorString);
            }

            // Messages dropped here by no-local or by the local selector are put on the session's
            // acknowledge queue, so that queue is started if the session has none yet.
            if (nl || (!m_isSelectorAtBroker && m_selector!= null))
            {
              Session sess = m_jsession;
              if( sess.getAcknowledgeQueue() == null )
                 sess.startSAP() ;
            }

            m_zmessageHandler = new MessageHandler(null, true, true);


            // isGuaranteed is passed to handlerDone when queued envelopes are released during
            // close or enqueue.
            m_zmessageHandler.setGuaranteed(true);
            String clientId = "$NONDURABLE$";          

            // The subscriber-traffic setting of the parent connection chooses between the two
            // child connection constructors.
            if (m_jconnection.getMinimizeSubscriberTraffic()) {
                m_zconnection = new progress.message.zclient.Connection(
                                               clientId, null,
                                               m_zmessageHandler, true);
            } else {
                m_zconnection = new progress.message.zclient.Connection(
                                                         clientId, null, m_zmessageHandler);
            }
            
            // Registered before connecting so every catch block below can remove it, even when
            // connect itself fails.
            m_jconnection.addZConnection(m_zconnection);
            long parentID = m_jsession.m_zconnection.getClientId();
            
            m_zconnection.setAckMode(m_jsession.getZAckMode());
            // The child connects through the parent's client connection, using the session's
            // client id as parent id and the session's acknowledge mode set just before.
            m_zconnection.connect(m_jconnection.m_zconnection,parentID);

            progress.message.zclient.Session zs = m_zmessageHandler.getSession();
            // A missing session after connect is reported as not connected rather than continuing
            // with a null session.
            if (zs == null)
            {
               throw new ENotConnected();
            }
            
            // Binding happens before the subscription is submitted, so messages sent right after
            // it reach the handler; the subscriber joins the session only after both succeed.
            m_zmessageHandler.bind(subj, m_ihandler);

            m_subscription = zs.submitJMSSubscription(subj, new Label(), m_selectorString,
                                                        m_isSelectorAtBroker, 
                                                        false, m_flowToDisk, false);
                                                        
            // The subscriber joins the session only after the subscription is accepted, so a
            // failed subscribe leaves the session unchanged.
            s.addTopicSubscriber(this);
        }
        catch (InvalidSelectorException ise)
        {
          // The null check guards the case where the failure happened before the child connection
          // was created, such as a selector parse error.
          m_jconnection.removeZConnection(m_zconnection);
          if(m_zconnection != null) m_zconnection.cleanUp() ;
          throw ise;
        }
        catch (EInvalidSelectorException eise)
        {
          m_jconnection.removeZConnection(m_zconnection);
          if(m_zconnection != null) m_zconnection.cleanUp() ;
          // Adds topic and selector context; for selector a>1 the message ends with (Topic:
          // <topic>, Selector: "a>1"), and a null selector prints null unquoted.
          throw new InvalidSelectorException (eise.getMessage() +
                                              " (Topic: " + m_appTopic +
                                              ", Selector: " + 
                                              (m_selectorString == null ?
                                               "null" : 
                                               "\"" + m_selectorString + "\"") +
                                              ")") ;
        }
        catch (ESecurityPolicyViolation espv)
        {
          m_jconnection.removeZConnection(m_zconnection);
          if(m_zconnection != null) m_zconnection.cleanUp() ;
          throw JMSExceptionUtil.createJMSSecurityException(espv) ;
        }
        catch (EParameterIsNull epis)
        {
          m_jconnection.removeZConnection(m_zconnection);
          if(m_zconnection != null) m_zconnection.cleanUp() ;
          throw JMSExceptionUtil.createJMSException(epis) ;
        }
        catch (EInvalidSubjectSyntax eiss)
        {
          m_jconnection.removeZConnection(m_zconnection);
          if(m_zconnection != null) m_zconnection.cleanUp() ;
          throw JMSExceptionUtil.createJMSException(eiss) ;
        }
        catch (ENetworkFailure enf)
        {
          m_jconnection.removeZConnection(m_zconnection);
          if(m_zconnection != null) m_zconnection.cleanUp() ;
          throw JMSExceptionUtil.createJMSException(enf) ;
        }
        catch (EUnusableConnection euc)
        {
          m_jconnection.removeZConnection(m_zconnection);
          if(m_zconnection != null) m_zconnection.cleanUp() ;
          throw JMSExceptionUtil.createJMSException(euc) ;
        }
    
        catch (EGeneralException ege)
        {
          m_jconnection.removeZConnection(m_zconnection);
          if(m_zconnection != null) m_zconnection.cleanUp() ;
          throw JMSExceptionUtil.createJMSException(ege) ;
        }
        catch(JMSException jmse)
        {
          m_jconnection.removeZConnection( m_zconnection );
          if( m_zconnection != null )  m_zconnection.cleanUp() ;
          throw jmse ;
        }
    }
    
    /**
     * Connection-consumer subscriber: messages go to the supplied handler rather than IHandler, so
     * IHandler's no-local and local-selector filtering do not run on this path.
     */
    public TopicSubscriber( Connection conn, Session sess,
                             javax.jms.Topic dest, String msgSelector,
                             IMessageHandler ihr )
        throws JMSException 
    {
        super(sess) ;
        
        m_jconnection = conn ;
        
        m_jconnection = m_jsession.m_jconnection ;
  
        // setupTopic reads m_jconnection, which by this point holds the session's connection.
        setupTopic(dest);
        
        ISubject subj = m_dest.getSubject();

        subj = subj.clearSubjectTracking();  
     
        m_selectorString = msgSelector;
        m_isSelectorAtBroker = m_jconnection.isSelectorAtBroker() ;
        // Flow-to-disk comes from the connection here, while the session constructor takes it from
        // the session.
        m_flowToDisk = m_jconnection.getFlowToDisk() ;
        
        m_ihandler = ihr; 

        // m_isCC selects the connection-wide checks and cleanup in closeInternalConsumer.
        m_isCC = true ;

        try
        {  
            if (!m_isSelectorAtBroker && m_selectorString != null && m_selectorString.length() > 0)
            {
                ISelectorFactory selFac = null;
                try
                {
                    Class selClass = Class.forName(MESSAGE_SELECTOR_FACTORY_CLASS);
                    selFac = (ISelectorFactory)selClass.newInstance();
                }
                catch (Exception e)
                {
                    throw JMSExceptionUtil.createJMSException(
                        prAccessor.getString("LOAD_CLASS_FAILED")+MESSAGE_SELECTOR_FACTORY_CLASS, e);
                }

                if (selFac != null)
                    m_selector = selFac.createMessageSelector(m_selectorString);
            }

            // With m_isCC true the third argument is false, unlike the session constructor which
            // passes true.
            m_zmessageHandler = new MessageHandler(null, true, !m_isCC);
            m_zmessageHandler.setName("TopicSubscriber msg handler");
            m_zmessageHandler.setGuaranteed( true ) ;

            if(m_jconnection.getMinimizeSubscriberTraffic())
            {
              m_zconnection = new progress.message.zclient.Connection("$CC$$TS$",
                                     null, m_zmessageHandler, true );
            }
            else
            {
              m_zconnection = new progress.message.zclient.Connection("$CC$$TS$",
                                     null, m_zmessageHandler ) ;
            }
            
            m_jconnection.addZConnection(m_zconnection);
            // Parent id comes from the connection's client connection, not from the session's as
            // in the other constructor.
            long parentID = m_jconnection.m_zconnection.getClientId();

            m_zconnection.setAckMode(m_jsession.getZAckMode());

            m_zconnection.connect(m_jconnection.m_zconnection,parentID);


            // Binding precedes the subscription so no message delivered right after subscribing is
            // missed by the supplied handler.
            m_zmessageHandler.bind(subj, m_ihandler);

            m_subscription =
                m_zmessageHandler.getSession().
                submitJMSSubscription(subj, new Label(),
                    m_selectorString,
                    m_isSelectorAtBroker,
                    false, m_flowToDisk, false);


            // Registered on the connection, matching removeNondurableCC in closeInternalConsumer.
            m_jconnection.addTopicSubscriber(this);
        }               
        catch (ESecurityPolicyViolation espv)
        {
          m_jconnection.removeZConnection(m_zconnection);
          if(m_zconnection != null) m_zconnection.cleanUp() ;
          // The security error names the topic, using a message key specific to receiving.
          throw JMSExceptionUtil.createJMSSecurityException(
                       prAccessor.getString("NOT_AUTH_RECV") +
                           m_appTopic.getTopicName(), espv) ;
    
        }
        catch (EParameterIsNull epis)
        {
          m_jconnection.removeZConnection(m_zconnection);
          if(m_zconnection != null) m_zconnection.cleanUp() ;
          throw JMSExceptionUtil.createJMSException(epis) ;
        }
        catch (EInvalidSubjectSyntax eiss)
        {
          m_jconnection.removeZConnection(m_zconnection);
          if(m_zconnection != null) m_zconnection.cleanUp() ;
          throw JMSExceptionUtil.createJMSException(eiss) ;
    
        }
        catch (ENetworkFailure enf)
        {
          m_jconnection.removeZConnection(m_zconnection);
          if(m_zconnection != null) m_zconnection.cleanUp() ;
          throw JMSExceptionUtil.createJMSException(enf) ;
    
        }
        catch (EUnusableConnection euc)
        {
          m_jconnection.removeZConnection(m_zconnection);
          if(m_zconnection != null) m_zconnection.cleanUp() ;
          throw JMSExceptionUtil.createJMSException(euc) ;
        }
        catch (InvalidSelectorException ise)
        {
          m_jconnection.removeZConnection(m_zconnection);
          if(m_zconnection != null) m_zconnection.cleanUp() ;
          throw ise;
        }
        catch (EInvalidSelectorException eise)
        {
          m_jconnection.removeZConnection(m_zconnection);
          if(m_zconnection != null) m_zconnection.cleanUp() ;
          // Unlike the session constructor, the message carries no topic or selector context.
          throw new InvalidSelectorException (eise.getMessage()) ;
    
        }
        catch (EGeneralException ege)
        {
          m_jconnection.removeZConnection(m_zconnection);
          if(m_zconnection != null) m_zconnection.cleanUp() ;
          throw JMSExceptionUtil.createJMSException( ege ) ;
        }
        catch(JMSException jmse)
        {
          m_jconnection.removeZConnection( m_zconnection );
          if( m_zconnection != null )  m_zconnection.cleanUp() ;
          throw jmse ;
        }
    }
  
    /**
     * Converts the application topic into the provider destination and validates it before any
     * connection work starts.
     */
    private final void setupTopic(javax.jms.Topic t)
        throws JMSException
    {
        m_appTopic = t;
        
        m_dest =
           (Destination) DestinationFactory.createSonicDestination(m_appTopic) ;
     
        // A routed topic is accepted only when its routing name is null, empty or equal to this
        // client's routing node; any other node is rejected as remote.
        if(m_dest.hasRouting())
        {
            String rname = m_dest.getRouting() ;
            String clientRouting = m_jconnection.getRoutingNodeName();
            if (rname != null &&
                !rname.equals(clientRouting) &&
                !rname.equals(""))
            {
                throw new InvalidDestinationException
                    (prAccessor.getString("TOPICSUBSCRIBER_CANNOT_USE_REMOTE_TOPIC"));
            }
        }

        ISubject subj = m_dest.getSubject();
        if (!subj.isSubjectSet())
            throw JMSExceptionUtil.createJMSException
                (new EInvalidSubjectSyntax(prAccessor.getString("STR128")));

        // For a multi-subject destination both m_dest and m_appTopic are replaced by the result of
        // protectedClone, so they refer to the same MultiTopic object.
        if (subj.isMultiSubject())
        {

            m_dest = ((MultiTopic)m_dest).protectedClone();
            m_appTopic = (MultiTopic)m_dest;
        }    
    }
    

    /**
     * Closes the subscriber or, if a session still needs it for acknowledgements, stops it, sets
     * m_pendingClose and returns without tearing anything down.
     */
    void closeInternalConsumer()
        throws JMSException
    {  
        // Session subscribers consult only their own session; connection consumers consult every
        // session of the connection unless the connection itself is closing.
        if( !m_isCC )
        {
          if (!m_jsession.okToCloseConsumer(this))
          {
              //we can't close yet because this is an ack
              //send queue.
              stop();
              m_pendingClose = true;
              return;
          }
        }
        else
        {
          if( ! m_jconnection.isClosing() )
          {
             for( Enumeration sessEnum = m_jconnection.getSessions() ;
                                           sessEnum.hasMoreElements() ; )
             {
               Session currSession = (Session)sessEnum.nextElement() ;
               if(! currSession.okToCloseConsumer(this))
               {
                  stop() ;
                  m_pendingClose = true ;
                  return ;
               }
             }
          }
        }

        // Reached only when closing proceeds, so a previous deferral is cleared.
        m_pendingClose = false;

        try
        {
          // A JMSException here is swallowed only when its linked exception is ENotConnected; any
          // other cause, or none, is rethrown.
          m_jsession.setDelayedAcknowledgeMessage( null) ;
        }
        // a lost connection is tolerated here
        catch (javax.jms.JMSException jmsex)
        {
          Exception jmse = jmsex.getLinkedException() ;
          if (jmse != null)
          {
            if (jmse instanceof ENotConnected) { /* move on */ }
            else throw jmsex ;
          }            
          else throw jmsex ;
        }

        try
        {
           if( !m_isCC )
           {                      
              Message[] msgs = null;
              
              // Draining and notifyAll happen under the queue lock so receivers blocked on the
              // queue wake up and see it empty.
              synchronized (getReceivedMessagesQueue())
              {
                   msgs = getReceivedMessagesQueue().removeAllMessages();

                   getReceivedMessagesQueue().notifyAll();
              }
                  
              // Each drained envelope is released through handlerDone, since none of them will
              // reach the application.
              for (int i = 0; i < msgs.length; i++)
              {
                msgs[i].getEnvelope().handlerDone(m_zmessageHandler.
                                                    isGuaranteed(), false);
              }
              
              m_jsession.removeConsumer(this);

              m_jconnection.removeZConnection(m_zconnection);
           }
           else
           {
              m_jconnection.removeZConnection(m_zconnection);
              m_jconnection.removeNondurableCC( this ) ;
           }
              
           try
           {
               // Cancelling first stops new deliveries before the handler is unbound and the
               // connection dropped.
               m_subscription.cancel();
           }
            
           catch (ENotConnected nc)
           {
               // We must be in the middle of a failure handling,
               // so this subscription must be dead already.
               // The goal here is to close this sub, so if it is dead,
               // we just continue
           }
          
           // Unbinds using m_dest's subject and the same handler object that was bound in the
           // constructor.
           m_zmessageHandler.unbind(m_dest.getSubject(),m_ihandler); 

           if (m_zconnection != null)
           {              
               try
               {
                   // ENotConnected is ignored because the aim is only to release the child
                   // connection.
                   m_zconnection.disconnect(false);
               }
               catch (ENotConnected nc) { } // just need to cleanup
           }                    

        }
        catch (EParameterIsNull epin)
        {
          throw JMSExceptionUtil.createJMSException(epin) ;
        }
        catch (ENetworkFailure enf)
        {
          throw JMSExceptionUtil.createJMSException(enf) ;
        }
        catch (ESecurityPolicyViolation espv)
        {
          throw JMSExceptionUtil.createJMSSecurityException(espv) ;
        }
        catch (EGeneralException ege)
        {
          throw JMSExceptionUtil.createJMSException(ege) ;
        }
    }

    /**
     * Gets the <CODE>Topic</CODE> associated with this 
     * subscriber.
     *
     * @return this subscriber's <CODE>topic</CODE>
     * @exception JMSException if JMS fails to get topic for 
     *                         this subscriber 
     *                         due to internal error.
     */
   
    public javax.jms.Topic getTopic() throws JMSException
    {
        // Reads fail once the subscriber or its session is closing.
        if( isClosing() || m_jsession.isClosing() )
            throw m_jsession.getJMSObjectClosedException() ;
        else return m_appTopic ;
    }

    /**
     * Gets the <CODE>NoLocal</CODE> attribute for this subscriber.
     * The default value for this attribute is false.
     *
     * @return true if local messages should not be delivered;
     *         otherwise false
     * @exception JMSException if JMS fails to get the 
     *                         <CODE>NoLocal</CODE> attribute for 
     *                         this subscriber 
     *                         due to internal error.
     */
    public boolean getNoLocal() throws JMSException
    {
        if( isClosing() || m_jsession.isClosing()  )
            throw m_jsession.getJMSObjectClosedException() ;
        else return m_inhibitLocalDelivery ;
    }         
    
    /**
     * Transacted sessions acknowledge through the session's acknowledge session, batched when the
     * ack list is enabled; otherwise the ack goes through this subscriber's own client session,
     * and a missing session becomes a wrapped ENotConnected.
     */
    void acknowledge(Envelope m) throws JMSException
    {
      if( m_jsession.getTransactedFlag() )
      {
        if( m_jsession.getAckListEnabled() )
          batchAck( m ) ;
        else
          acknowledge( m, m_jsession.getAckSession() ) ;
      }
      else
      {
        progress.message.zclient.Session zs = m_zmessageHandler.getSession();
        if (zs == null)
            throw JMSExceptionUtil.createJMSException(new ENotConnected()) ;
        acknowledge( m, zs ) ;
      }
    }
    
    /**
     * The batch entry is tagged with the child connection's client id; the acknowledge session is
     * used when transacted, this subscriber's session otherwise.
     */
    void batchAck(Envelope m) throws JMSException  
    {
        try
        {
          if( m_jsession.getTransactedFlag() )
              m_jsession.getAckSession().batchAck(m, m_zconnection.getClientId());
          else
              m_zmessageHandler.getSession().batchAck(m, m_zconnection.getClientId());   
        }
        catch (ENetworkFailure enf)
        {
          throw JMSExceptionUtil.createJMSException( enf ) ;
        }
        catch (EGeneralException ege)
        {
          throw JMSExceptionUtil.createJMSException( ege ) ;
        }
    }
    
    /**
     * Topic subscribers take no action on undeliverable envelopes.
     */
    void processUndeliverable( Envelope env, 
                               int bounceCode )
        throws JMSException
    {
         //nothing to do
    }
    
    
    /**
     * Returns the message unchanged; no undeliverable check applies to topics.
     */
    public Message checkUndeliverable(Message m)
        throws JMSException
    {
         //nothing to do
        return m ;
    }
    
    /**
     * All three receive variants reject calls once the subscriber or session is closing, then
     * defer to MessageConsumer.
     */
    public javax.jms.Message receive() throws JMSException
    {
        if( isClosing() || m_jsession.isClosing() )
            throw m_jsession.getJMSObjectClosedException() ;
        else return super.receive() ;
    }
    
    public javax.jms.Message receive( long timeout) throws JMSException
    {
        if( isClosing() || m_jsession.isClosing() )
            throw m_jsession.getJMSObjectClosedException() ;
        else return super.receive(timeout) ;
    }
    
    public javax.jms.Message receiveNoWait() throws JMSException
    {
        if( isClosing() || m_jsession.isClosing() )
            throw m_jsession.getJMSObjectClosedException() ;
        else return super.receiveNoWait() ;
    }

    /**
     * -1 for both prefetch getters reports that prefetch does not apply to topic subscribers.
     */
    public int getPrefetchCount()
    {
        return -1 ;
    }

    public int getPrefetchThreshold()
    {
        return -1 ;
    }

    /**
     * Both prefetch setters always throw, because prefetch is a point-to-point setting.
     */
    public void setPrefetchCount( int count ) throws JMSException
    {
      throw new javax.jms.IllegalStateException("Prefetch Settings are " +
        "PTP domain specific settings");
    }

    public void setPrefetchThreshold( int th) throws JMSException
    {
      throw new javax.jms.IllegalStateException("Prefetch Settings are " +
        "PTP domain specific settings");
    }
    
    
    // a message arriving while closing is released instead of queued
    protected final void enqueueReceivedMessage( Envelope env,
                                                  Message msg)
        throws JMSException
    {
      // Holding the queue lock, which close also holds while draining, makes the closing check and
      // the enqueue one step; a message arriving while closing is released with handlerDone
      // instead.
      synchronized( getReceivedMessagesQueue() )
      {
        if( !isClosing() )
          super.enqueueReceivedMessage( env, msg ) ;
        else
          env.handlerDone(m_zmessageHandler.isGuaranteed(), false) ;
      }
    }
    

    /**
     * Session-path handler: decides per envelope whether to deliver or to route it straight to the
     * acknowledge queue.
     */
    private class IHandler implements IMessageHandler
    {
        public void handleMessage
            (progress.message.zclient.Session session, Envelope m)
        {
            Message sm = null;
       
            // The sender check applies only to messages from the same broker as this connection.
            if (m_inhibitLocalDelivery &&
                m.getBrokerID() == m_jsession.m_jconnection.getBrokerID())
            {
       
                // This is where we check for no local messages.

                // First, we extract the connection ID from the
                // message. 0xFFFFFFFFFFFF   <- remove the 4 LSB hex
                // (16 bits)since the connection really only
                // has 48 bit ID (value is stored on 8 byte type).
                // This gives us the connection that sent the
                // message.

                long connID = m_jsession.m_jconnection.getConnectionID();
                long msgID = m.getConnectionAndLocalID();
                // Example: a combined id of 0x0000123456780001 shifted right by 16 gives
                // 0x0000000012345678, the sending connection's id.
                long connIDInMessage = msgID>>16;
                   
                // Also treats ids that wasOldConnID recognises for this connection as local.
                if (connIDInMessage == connID ||
                    m_jsession.m_jconnection.wasOldConnID(connIDInMessage))
                {
                    // The message was published from this connection,
                    // so it is dropped as a no-local message. It is not
                    // handed to the user, so it is put on the
                    // acknowledge queue.

                    try
                    {
                        // The dropped message is still extracted and tied to this consumer so the
                        // acknowledge queue can acknowledge it.
                        sm = extract(m);
                            
                        sm.setConsumer(TopicSubscriber.this);
                        SessionAcknowledgeQueue queue;                            
                            
                        queue=m_jsession.getAcknowledgeQueue();
                            
                        synchronized (queue)
                        {
                            queue.addMessage(sm);
                        }
                    }
                    catch(Exception je)
                    {
                        // Failures are only printed; the message is then neither
                        // acknowledged-queued nor delivered.
                        je.printStackTrace();
                    }                      
    
                    return;
            
                }

            }

            try
            {
                sm = extract(m);

                // Local selector check; a non-matching message is acknowledged through the queue
                // rather than delivered.
                if (m_selector != null && !m_selector.match(sm))
                {
                    // Local selector says no

                    try
                    {
                        sm.setConsumer(TopicSubscriber.this);
                        SessionAcknowledgeQueue queue = m_jsession.getAcknowledgeQueue();

                        synchronized (queue)
                        {
                            queue.addMessage(sm);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }                                            
                    return;
                }

                // Accepted messages go through enqueueReceivedMessage, which discards them if the
                // subscriber is closing.
                enqueueReceivedMessage(m,sm);
            }
            catch (JMSException jmse)
            {
                // A JMSException from extraction or enqueue drops the message silently.
                return;
            }                
        }
    }

    /**
     * Loaded by name only when a non-empty selector must be evaluated on the client.
     */
    private static final String MESSAGE_SELECTOR_FACTORY_CLASS = "progress.message.jimpl.parser.SelectorFactory";
    
    /**
     * Read by IHandler for each message and by getNoLocal.
     */
    boolean m_inhibitLocalDelivery = false;
    
    /**
     * Topic handed back by getTopic; replaced by the cloned MultiTopic for multi-subject topics.
     */
    javax.jms.Topic m_appTopic = null;
    
    /**
     * Provider destination whose subject is used for binding, subscribing and unbinding.
     */
    Destination m_dest = null;  
   
    
    /**
     * Bound in the constructor and unbound with the same reference in closeInternalConsumer.
     */
    private IMessageHandler m_ihandler;
     
    /**
     * Cancelled during close; ENotConnected from the cancel is ignored.
     */
    private Subscription m_subscription = null;
    
    /**
     * When true the selector string goes to the broker and no local selector is built.
     */
    private boolean m_isSelectorAtBroker = false;
    
    /**
     * Taken from the session or connection and passed unchanged to submitJMSSubscription.
     */
    private int m_flowToDisk = 0;
}
