/*
 * Runs the sending end of a channel over JMS queues. Setup builds six sessions, a temporary
 * control queue and a windowed receiver for control traffic. Once the remote queue is known, from
 * a handshake reply or from saved names, it adds two windowed senders: one for control messages
 * and one for fragments. m_state drives the work: 0 while connecting, 1 once open, 2 closed, 3
 * ended, 4 error. Threads blocked in waitProtocolEstablished or getRemoteInformation are woken by
 * the control receiver's listener through shared monitors. cleanUp closes every sender and session
 * and deletes the control queue.
 */
package progress.message.jimpl.channel;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.StreamMessage;

import progress.message.jclient.ChannelActiveException;
import progress.message.jclient.ChannelDuplicateDetectException;
import progress.message.jclient.DeliveryMode;
import progress.message.jimpl.Connection;
import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.Queue;
import progress.message.jimpl.QueueReceiver;
import progress.message.jimpl.QueueSender;
import progress.message.jimpl.QueueSession;
import progress.message.jimpl.Session;
import progress.message.jimpl.TemporaryQueue;
import progress.message.jimpl.channel.util.ChannelQueueSession;
import progress.message.jimpl.channel.util.prAccessor;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;

/**
 * Caller threads and the control receiver's message listener both touch this object's state, so
 * each group of shared fields has its own monitor below.
 */
public class ChannelSender extends DebugObject
{
  /**
   * Supplies the window size, fragment size, retry count, retry interval, timeout and channel ID
   * used to build the queue, the receiver and the senders.
   */
  private Channel                     m_channel;                  //handle to top channel

  /**
   * Every session in initSender is created on this connection.
   */
  private Connection                  m_connection;

  //Windowed senders
  private WindowedSender              m_controlSender;
  /**
   * Created only in startSenders, so it is null until a handshake reply arrives or restoreSenders
   * runs; stop, start, clear, isStopped, continueTrying and setSequenceNumber use it without
   * checking.
   */
  private WindowedSender              m_fragmentSender;
  /**
   * Has no fixed destination; sendErrorMessage(Message, String) names the target queue on each
   * send.
   */
  private QueueSender                 m_unboundedSender;
  //Windowed receiver
  private WindowedReceiver            m_controlReceiver;

  private ChannelQueueSession         m_fragmentSenderSession;
  private Session                     m_controlSenderSession;
  private Session                     m_controlReceiverSession;
  private Session                     m_controlAckSenderSession;
  private Session                     m_ackReceiverSession;
  private Session                     m_unboundedSenderSession;

  /**
   * The control receiver reads this queue, and both windowed senders get their acknowledgements on
   * it.
   */
  private TemporaryQueue              m_controlQueue;   
  /**
   * Target of the control sender, the fragment sender and the control-ack sender; set by
   * handleConnectReply or restoreSenders.
   */
  private Queue                       m_remoteFragmentQueue = null;

  /**
   * True only while waitProtocolEstablished is waiting; close and cancel check it so they fail the
   * waiter instead of sending Close or Cancel.
   */
  private boolean                     m_waitingForSynAck = false;

  /**
   * Guards m_waitingForSynAck and the handshake state change, and is the monitor waited on in
   * waitProtocolEstablished.
   */
  private Object                      m_protocolEstablishedSyncObject = new Object();

  /**
   * Guards m_infoReplyMsg and m_remoteInfoReceived, which form a one-slot mailbox for the remote
   * information reply.
   */
  private Object                      m_infoRequestSyncObject = new Object();

  /**
   * Guards m_channelController.
   */
  private Object                      m_channelControllerSyncObject = new Object();

  /**
   * Holds the first information reply until getRemoteInformation takes it; later replies are
   * dropped while the slot is full.
   */
  private StreamMessage               m_infoReplyMsg = null;

  private ChannelController           m_channelController = null;

  private boolean                     m_initialized = false;

  /**
   * Set when a reply fills the slot, cleared when getRemoteInformation consumes it.
   */
  private boolean                     m_remoteInfoReceived = false;

  // 0 = connecting, 1 = open, 2 = closed, 3 = ended, 4 = error
  private int                         m_state = 0;

  /**
   * Serializes handleError calls.
   */
  private Object                      m_errorSyncObject = new Object();

  /**
   * Set on every path into state 4; waitProtocolEstablished and sendFragment throw it or its
   * linked exception.
   */
  private JMSChannelException         m_sharedException = null;

  /**
   * Taken from the control queue so it can be given back to restoreSenders to reopen the same
   * queue.
   */
  private String                      m_localQueueName = null;
  /**
   * Comes from the handshake reply or from restoreSenders.
   */
  private String                      m_remoteQueueName = null;


  

  

  /**
   * Only stores its arguments; sessions, queues and senders are created later by initSender.
   */
  public ChannelSender( Channel channel, Connection conn )
  {
    // The debug name is passed only when global debugging is on.
    super( DebugState.GLOBAL_DEBUG_ON ? "ChannelSender" : null );
    m_channel = channel;
    m_connection = conn;
  }

  public void initSender() throws JMSException
  {
    // A null name makes initSender create a temporary queue from the channel ID.
    initSender( null );
    //Start the control receiver before the sessions
    m_controlReceiver.start();
    m_controlSenderSession.start();
    m_fragmentSenderSession.start();
    m_controlReceiverSession.start();
  }

  /**
   * Builds the sessions, the control queue, the control receiver and the unbounded sender, but
   * starts none of them; the windowed senders wait until the remote queue is known.
   */
  public void initSender(String localQueueName) throws JMSException
  {
    m_fragmentSenderSession = 
      new ChannelQueueSession( m_connection, false, 
                               1, false, "FragmentSend(RFC)" );
    m_fragmentSenderSession.setFlowControlDisabled(true);

    m_controlSenderSession = 
      new ChannelQueueSession( m_connection, false, 
                               1, false, "ControlSend(RFC)" );
    m_controlSenderSession.setFlowControlDisabled(true);

    m_ackReceiverSession = 
      new ChannelQueueSession( m_connection, false, 
                               1, false, "AckRec(RFC)" );
    m_ackReceiverSession.setFlowControlDisabled(true);

    m_controlReceiverSession = 
      new ChannelQueueSession( 
        m_connection, false, 1, false, "ControlRec(RFC)" );
    m_controlReceiverSession.setFlowControlDisabled(true);

    m_controlAckSenderSession = 
      new ChannelQueueSession ( m_connection, false, 
                                1, false, "ControlAckSend(RFC)" );
    m_controlAckSenderSession.setFlowControlDisabled(true);

    m_unboundedSenderSession =
      new QueueSession (
        m_connection, false, 1, "UnboundSend(RFC)");
    m_unboundedSenderSession.setFlowControlDisabled(true);

    // The queue holds four windows of fragments, in KB; for example a window of 10 fragments of
    // 8192 bytes gives 10*8192*4/1024 = 320.
    int queueSize = ( m_channel.getWindowSize() * m_channel.getFragmentSize() * 4 ) / 1024;  //KB

    //Setup temporary queue to receive control messages (SynAck, FragmentAck, and Response)
    if ( localQueueName == null )
    {
      // With no saved name, the temporary queue is created for the channel ID.
      m_controlQueue = new TemporaryQueue( m_ackReceiverSession, 
                                           m_channel.getChannelID(), queueSize, true );
    }
    else
    {
      // A saved name reopens the named queue, which restoreSenders uses to resume a channel.
      m_controlQueue = new TemporaryQueue( localQueueName, m_ackReceiverSession,
                                           queueSize, true );
    }
    // Keeps the queue's name so a later restore can reopen it.
    m_localQueueName = m_controlQueue.toString();

    //Receive everything on the control queue except fragments
    m_controlReceiver = new WindowedReceiver( 
      new QueueReceiver( m_controlReceiverSession, m_controlQueue,
      "JMS_SonicMQ_channelType <> 2" ),
      m_channel.getWindowSize(), m_channel.getRetryCount(), m_channel.getRetryInterval(),
      null, null );
    // Every message that passes the selector, which is every type except 2, goes to handleMessage.
    m_controlReceiver.setMessageListener( createMessageListenerFriend() );
    // The control receiver's window events go to ControlReceiverController.
    m_controlReceiver.setWindowController( createControlReceiverController() );
     
    // The destination is null here because each send in sendErrorMessage supplies its own queue.
    m_unboundedSender = 
      new QueueSender( m_unboundedSenderSession, null );
  }


  /**
   * Restarts the parts that initSender() starts, in the same order, without rebuilding anything.
   */
  public void continueTransfer() throws JMSException
  {
    m_controlReceiver.start();
    m_controlSenderSession.start();
    m_fragmentSenderSession.start();
    m_controlReceiverSession.start();
  }

  /**
   * Stops the same four parts that continueTransfer started, in the same order.
   */
  public void revertAfterContinueTransferFailed() throws JMSException
  {
    m_controlReceiver.stop();
    m_controlSenderSession.stop();
    m_fragmentSenderSession.stop();
    m_controlReceiverSession.stop();
  }
  
  /**
   * Requires startSenders to have run, since it uses the fragment sender directly.
   */
  public void continueTrying()
  {
    m_fragmentSender.continueTrying();
  }

  /**
   * Starts only the control sessions, so the handshake reply can arrive, then blocks until the
   * channel opens, fails or times out.
   */
  public void completeSender() throws JMSException
  {
    m_controlSenderSession.start();
    m_controlReceiverSession.start();
    waitProtocolEstablished();
  }

  /**
   * Resumes a channel from saved queue names without a handshake.
   */
  public void restoreSenders( String localQueueName, String remoteQueueName ) throws JMSException
  {
    initSender(localQueueName);

    m_remoteFragmentQueue = new Queue( remoteQueueName, true );
    m_remoteQueueName = remoteQueueName;
 
    // Acknowledgements for control messages received here go back to the remote queue through
    // their own session.
    m_controlReceiver.setControlSender(
      m_controlAckSenderSession,
      new QueueSender(
        m_controlAckSenderSession, m_remoteFragmentQueue ) );

    // The senders can be built here because the remote queue was set just above.
    startSenders();
    // Setting state 1 directly means incoming messages go to handleControlMessage rather than
    // handleConnectReply.
    m_state = 1;
  }

  /**
   * Puts the three windowed parts back at saved sequence numbers; restoreSenders must run first so
   * the senders exist.
   */
  public void restoreSN( int fragmentSN, int controlSenderSN, int controlReceiverSN )
  {
    m_fragmentSender.restoreSender(fragmentSN);
    m_controlSender.restoreSender( controlSenderSN );
    m_controlReceiver.restoreReceiver( controlReceiverSN );
  }

  /**
   * Needs m_remoteFragmentQueue to be set; both senders send to it and get their acks from
   * m_ackReceiverSession on the control queue.
   */
  public void startSenders() throws JMSException
  {
    //Both senders send to the remote queue and receive their acks on the control queue
    m_controlSender = new WindowedSender( 
      new QueueSender( m_controlSenderSession, m_remoteFragmentQueue ),
      m_channel.getWindowSize(), m_channel.getRetryCount(), m_channel.getRetryInterval(),
      m_ackReceiverSession, m_controlQueue );
    // Errors on the control path go to ControlSenderController.
    m_controlSender.setWindowController( createControlSenderController() );

    m_fragmentSender = new WindowedSender( 
      new QueueSender( m_fragmentSenderSession, m_remoteFragmentQueue ),
      m_channel.getWindowSize(), m_channel.getRetryCount(), m_channel.getRetryInterval(),
      m_ackReceiverSession, m_controlQueue );
    // Window events for fragments go to FragmentController, which may pass them on to the channel
    // controller.
    m_fragmentSender.setWindowController( createFragmentController() );
  }

  /**
   * Parts not yet created are skipped, so a call before startSenders reaches only the receiver;
   * senders built later take the channel's interval.
   */
  public void setRetryInterval( long milliseconds )
  {
    if ( m_controlSender != null )
      m_controlSender.setRetryInterval( milliseconds );
    if ( m_fragmentSender != null )
      m_fragmentSender.setRetryInterval( milliseconds );
    if ( m_controlReceiver != null )
      m_controlReceiver.setRetryInterval( milliseconds );
  }

  /**
   * Only the fragment sender's sequence number is changed.
   */
  public void setSequenceNumber( int sn )
  {
    m_fragmentSender.setSN(sn);
  }

  /**
   * The listener is dropped if initSender has not run yet.
   */
  public void setListener( InternalChannelListener icl )
  {
    if ( m_controlReceiver != null )
      m_controlReceiver.addListener( icl );
  }

  /**
   * Parts not yet created are skipped, as in setRetryInterval.
   */
  public void setRetryCount( int count )
  {
    if ( m_controlSender != null )
      m_controlSender.setRetryCount( count );
    if ( m_fragmentSender != null )
      m_fragmentSender.setRetryCount( count );
    if ( m_controlReceiver != null )
      m_controlReceiver.setRetryCount( count );
  }

  

  /*default*/ void close( boolean informRemote ) throws JMSException
  {

    // If a thread is waiting for the handshake, close fails it: state 4, a -3002 channel
    // exception, cleanup, then notifyAll so waitProtocolEstablished wakes and throws.
    synchronized (m_protocolEstablishedSyncObject)
  {
      if ( m_waitingForSynAck )
      {
        m_state = 4;
        m_sharedException = new JMSChannelException( prAccessor.getString("CHANNEL_CLOSE"),
                                                     "-3002", null, false );
        closeCleanUp();
        m_protocolEstablishedSyncObject.notifyAll();
        return;
      }
      if ( informRemote )
      {
        try
        {
          // Close goes outside the window; any failure to send it is ignored so local cleanup
          // still happens.
          m_controlSender.sendBypassAll(
            ChannelAdmin.buildClose(), DeliveryMode.NON_PERSISTENT_SYNC,
            Message.DEFAULT_PRIORITY, m_controlSender.getRetryInterval() );
        }
        catch (Exception e)
        {}
      }
    }
    // In this path state 2 is set after the monitor is released.
    m_state = 2;
    closeCleanUp();
  }

  /**
   * Same as close except that it sends Cancel, and it sets state 2 and cleans up while still
   * holding the monitor.
   */
  public void cancel( boolean informRemote ) throws JMSException
  {
    synchronized (m_protocolEstablishedSyncObject)
    {
      if ( m_waitingForSynAck )
      {
        m_state = 4;
        m_sharedException = new JMSChannelException( prAccessor.getString("CHANNEL_CANCELLED"),
                                                     "-3002", null, false );
        closeCleanUp();
        m_protocolEstablishedSyncObject.notifyAll();
        return;
      }
      m_state = 2;
      if ( informRemote )
      {
        try
        {
          m_controlSender.sendBypassAll(
            ChannelAdmin.buildCancel(), DeliveryMode.NON_PERSISTENT_SYNC,
            Message.DEFAULT_PRIORITY, m_controlSender.getRetryInterval() );
        }
        catch (Exception e)
        {}
      }
      closeCleanUp();
    }
  }

  /*default*/ void end() throws JMSException
  {
    // State 3 is set only if cleanUp returns without throwing.
    cleanUp();
    m_state = 3;
  }

  /**
   * stop, start and clear act on the fragment sender alone and need startSenders to have run.
   */
  public void stop()
  {
    m_fragmentSender.stop();
  }

  public void start()
  {
    m_fragmentSender.start();
  }

  public void clear()
  {
    m_fragmentSender.clear();
  }

 

  /*default*/ void waitProtocolEstablished() throws JMSException
  {
    //Raises a JMSException if the protocol is not established within the channel timeout
    long currentTime = System.currentTimeMillis();
    // The deadline is fixed once; for example a timeout of 30000 at time T gives a deadline of
    // T+30000, however many wakeups occur.
    long timeout = m_channel.getTimeout();
    long timeoutTime = currentTime + timeout;
    synchronized( m_protocolEstablishedSyncObject )
    {
      // Returns at once when the handshake has already finished.
      if ( m_state == 1 )
      {
        //already established
        return;
      }
      // Tells close and cancel that a waiter exists and must be failed, not left to time out.
      m_waitingForSynAck = true;
      // Waits until the channel opens, fails, or reaches the deadline.
      while ( m_state != 1 &&
              (m_state != 4)        &&
              ( timeoutTime > System.currentTimeMillis() ) )
      {
        try
        {
          //Interrupts and spurious wakeups could cause premature return
          long t = timeoutTime - System.currentTimeMillis();
          // The guard matters because wait(0) would block with no time limit.
          if (t > 0)
            m_protocolEstablishedSyncObject.wait(t);
        }
        catch ( InterruptedException e )
        {
          // An interrupt is reported as a JMSException with code -24.
          throw JMSExceptionUtil.createJMSException(
            progress.message.client.prAccessor.getString( "STR006" ), "-24", e );
        }
      }
      m_waitingForSynAck = false;
    }
    // Any state other than open after the loop is either an error or a timeout.
    if ( m_state != 1 )
    {
      if ( m_state == 4 )
      {
        // A remote error arrives wrapped by handleError, so the linked JMSException, such as
        // ChannelActiveException, is thrown as it is; close and cancel set no linked exception, so
        // the channel exception itself is thrown.
        JMSChannelException result = m_sharedException;
        Exception ex = result.getLinkedException();
        if (ex != null && (ex instanceof JMSException))
          throw (JMSException)ex;
        else
          throw result;
      }
      else
      {
        //timed out
        JMSException je = JMSExceptionUtil.createJMSException(
          prAccessor.getString( "CHANNEL_TIMEOUT" ),  "-3003", null );
        // If the state is neither open nor error, the deadline passed, and this throws a
        // JMSException with code -3003.
        throw je;
      }
    }
  }

  /**
   * Visits each windowed part that exists, then passes this object to the visitor last.
   */
  public void traverse( ChannelVisitor v ) throws JMSException
  {
    if( m_fragmentSender != null )
      m_fragmentSender.fragmentTraverse( v );
    if( m_controlSender != null )
      m_controlSender.fragmentTraverse( v );
    if( m_controlReceiver != null )
      m_controlReceiver.fragmentTraverse( v );
    
    v.onChannelSender( this );
  }

  /**
   * Replies skip the window, as error messages do.
   */
  public void sendReply( Message msg ) throws JMSException
  {
    m_controlSender.sendBypassAll(msg);
  }

  /**
   * Unlike replies, this goes through the control sender's window.
   */
  public void sendAckSynAck() throws JMSException
  {
    m_controlSender.send( ChannelAdmin.buildAckSynAck() );
  }

  public void sendControlMessage( Message msg ) throws JMSException
  {
    m_controlSender.send( msg );
  }

  /*default*/ void sendErrorMessage( Message msg ) throws JMSException
  {
    m_controlSender.sendBypassAll(msg);
  }

  /*default*/ void sendErrorMessage( Message msg, String queue ) throws JMSException
  {
    // Sends an error to any named queue through the unbounded sender and tags it with sequence
    // number -2; an invalid destination is ignored.
    Queue q = new Queue( queue, true );
    ((progress.message.jimpl.Message)msg).getProperties().put(
      "JMS_SonicMQ_channelSequenceNumber", new Integer( -2 ) );

    try
    {
    m_unboundedSender.send( q, msg, DeliveryMode.NON_PERSISTENT_SYNC,   
       Message.DEFAULT_PRIORITY, 0 );   //time-to-live
    }
    catch (InvalidDestinationException e)
    {}
  }
  /*default*/ boolean isClosed()
  {
    // Only state 2 counts as closed; the ended and error states do not.
    return m_state == 2;
  }

  /*default*/ boolean isStopped()
  {
    // Reflects the fragment sender, not m_state.
    return m_fragmentSender.isStopped();
  }

  /*default*/ boolean isError()
  {
    return m_state == 4;
  }

  /*default*/ void sendFragment( byte[] fragment ) throws JMSException
  {
    // A fragment sent this way is never marked as the last one.
    sendFragment( fragment, false );
  }

  /*default*/ void sendFragment( byte[] fragment, boolean isEnd ) throws JMSException
  {
    // A closed channel refuses the fragment with a channel exception carrying code -3002.
    if ( isClosed() )
    {
      JMSChannelException ce = new JMSChannelException( prAccessor.getString("TRANSFER_CANCELLED"),
                                                       "-3002", null, false );
      throw ce;
    }
    
    // Once in error, the stored exception is thrown for every later fragment.
    if ( isError() )
      throw m_sharedException;

    // Each fragment is built into a message and sent through the fragment window.
    m_fragmentSender.send( ChannelAdmin.buildFragment( fragment, isEnd ),
                           DeliveryMode.NON_PERSISTENT_SYNC, 
                           Message.DEFAULT_PRIORITY, 
                           m_fragmentSender.getRetryInterval() );
    // After the last fragment, waits until every fragment in the window is acknowledged.
    if ( isEnd )
      m_fragmentSender.waitForAllMessagesAcked( 
        DeliveryMode.NON_PERSISTENT_SYNC, Message.DEFAULT_PRIORITY,
        m_fragmentSender.getRetryInterval() );

    // Checked again because handleError, close or cancel may have run while the send or the wait
    // was in progress.
    if ( isError() )
      throw m_sharedException;

    // After sending, a close is reported with a plain JMSException, not a channel exception.
    if ( isClosed() )
    {
      throw JMSExceptionUtil.createJMSException(
        prAccessor.getString("TRANSFER_CANCELLED"), "-3002", null );
    }
  }


  public StreamMessage getRemoteInformation() throws JMSException
  {
    StreamMessage result = null;    

    int retryCount = 0;
    // With a retry count of 3, up to 4 requests go out; each is followed by a wait of the retry
    // interval, and after the fourth miss retryCount reaches 4 and the call fails with -3001.
    int maxRetryCount = m_controlSender.getRetryCount();
    long retryInterval = m_controlSender.getRetryInterval();

    if (DEBUG) debug("Getting remote information");

    synchronized ( m_infoRequestSyncObject )
    {
      while ( retryCount <= maxRetryCount  &&
              (!m_remoteInfoReceived) )
      {
        StreamMessage infoRequest = ChannelAdmin.buildGetInformationRequest();

        // Requests skip the window, so they are not held back by pending fragments.
        m_controlSender.sendBypassAll( infoRequest );

        try
        {
          // wait releases the monitor, so the reply path can fill the slot and notify.
          m_infoRequestSyncObject.wait( retryInterval );
        }
        catch ( InterruptedException e )
        {
          throw JMSExceptionUtil.createJMSException(
            progress.message.client.prAccessor.getString( "STR006" ), "-24", e );
        }

        // An early wakeup without a reply still uses up an attempt.
        if (! m_remoteInfoReceived) 
        {
          retryCount++;
        }

      } // while ( retryCount <= maxRetryCount  &&
        //         (!m_remoteInfoReceived) )

      if ( retryCount > maxRetryCount )
      {
        JMSException je = JMSExceptionUtil.createJMSException( 
                            prAccessor.getString("RETRY_TIMEOUT"), "-3001", null );
        throw je;
      }

      // Empties the slot so that the next call waits for a fresh reply.
      result = m_infoReplyMsg;
      m_infoReplyMsg = null;
      m_remoteInfoReceived = false;
    }

    if (DEBUG) debug("Returning remote information");

    return result;
  }

  /**
   * Fills the same slot as a type 5 control message; if a reply is already waiting, the new one is
   * dropped.
   */
  public void remoteInformationSet(StreamMessage msg)
  {
    synchronized( m_infoRequestSyncObject )
    {
      if ( !m_remoteInfoReceived )
      {
        m_remoteInfoReceived = true;
        m_infoReplyMsg  = msg;
        m_infoRequestSyncObject.notifyAll();
      }
    }
  }


  /**
   * The controller can be set only once; a second call throws EAssertFailure.
   */
  public void setChannelController( ChannelController cc )
  {
    synchronized ( m_channelControllerSyncObject )
    {
      if ( m_channelController != null)
      {
        throw new EAssertFailure("Channel Controller already set");
      }
      m_channelController = cc;
    }
  }

  /**
   * Handles window events from the control sender: status 3 resets and retries the fragment
   * sender, and any other status keeps the control sender trying.
   */
  class ControlSenderController extends DebugObject implements WindowController
  {
    ControlSenderController()
    {
      super( DebugState.GLOBAL_DEBUG_ON ? "ChannelSenderControlPath"  : null );
    }

    public void windowControl( int status, Exception e )
    {
      switch (status)
      {
        case 3:
          //Internal error on the control path: reset the fragment sender and retry
          if ( DEBUG )
          {
            // In debug mode this assumes a JMSException that has a linked exception.
            JMSException je = (JMSException)e;
            debug("INTERNAL_ERROR on ChannelSender ControlSender");
            je.getLinkedException().printStackTrace();
          }
          m_fragmentSender.resetAndRetry();
          break;

        default:
          if ( DEBUG )
          {
            debug("ERROR on ChannelSender ControlSender.  Will continue trying");
            e.printStackTrace();
          }
          m_controlSender.continueTrying();
      }
    }

    /**
     * Cancelling the control path does nothing here.
     */
    public void cancel() {}
  }

  private WindowController createControlSenderController()
  {
    return new ControlSenderController();
  }

  /**
   * Handles window events from the control receiver: status 3 is only logged when debugging, and
   * any other status keeps the receiver trying.
   */
  class ControlReceiverController extends DebugObject implements WindowController
  {
    ControlReceiverController()
    {
      super( DebugState.GLOBAL_DEBUG_ON ? "ChannelReceiverControlPath"  : null );
    }

    public void windowControl( int status, Exception e )
    {
      switch (status)
      {
        case 3:
          //Internal error: only reported when debugging
          if ( DEBUG )
          {
            JMSException je = (JMSException)e;
            debug("INTERNAL_ERROR on ChannelSender ControlSender");
            je.printStackTrace();
          }
          break;

        default:
          if ( DEBUG )
          {
            debug("ERROR on ChannelSender ControlSender.  Will continue trying");
            e.printStackTrace();
          }
          m_controlReceiver.continueTrying();
      }
    }

    public void cancel() {}
  }

  private WindowController createControlReceiverController()
  {
    return new ControlReceiverController();
  }

  /**
   * Passes fragment window status 0 to the channel controller as 0 and status 1 as 3; other
   * statuses, a missing controller, and any exception from the controller are all ignored.
   */
  class FragmentController implements WindowController
  {
    public void windowControl( int status, Exception e )
    {
      // Java monitors are reentrant, so informChannelController can take this same lock again.
      synchronized( m_channelControllerSyncObject )
      {
        if ( hasChannelController() )
        {
          try
          {
            switch (status)
            {
              case 0:
                // Because e is typed as Exception, the informChannelController(int, Exception)
                // overload is the one called.
                informChannelController( 0, e );
                break;
              case 1:
                informChannelController( 3, e );
                break;
            }
          }
          catch ( Exception ex )
          {}
        }
      }
    }

    /**
     * Forwards a cancel from the fragment window to the channel controller, if one is set.
     */
    public void cancel()
    {
      if ( hasChannelController() )
      {
        m_channelController.cancel();
      }
    }
  }

  private WindowController createFragmentController()
  {
    return new FragmentController();
  }

  /**
   * Rethrows the given exception when no controller is set, so the caller learns the status was
   * not delivered.
   */
  private void informChannelController( int s, Exception e ) throws Exception
  {
    synchronized ( m_channelControllerSyncObject )
    {
      if (!hasChannelController())
      {
        throw e;
      }
      m_channelController.channelFragmentControl(s,e);
    }
  }

  /**
   * Same as the overload above, for callers whose exception is typed as JMSException.
   */
  private void informChannelController( int s, JMSException e ) throws JMSException
  {
    synchronized ( m_channelControllerSyncObject )
    {
      if (!hasChannelController())
      {
        throw e;
      }
      m_channelController.channelFragmentControl(s,e);
    }
  }

  private boolean hasChannelController()
  {
    return (m_channelController != null);
  }

  private MessageListener createMessageListenerFriend()
  {
    // A JMSException raised while handling a control message becomes a local error, moving the
    // channel to state 4 and cleaning up.
    MessageListener r = new MessageListener()
    {
      public void onMessage( Message m )
      {
        try
        {
          ChannelSender.this.handleMessage( m );
        }
        catch (JMSException e)
        {
          ChannelSender.this.handleError( e, false );
        }
      }
    };
    return r;
  }


  /**
   * Null until startSenders runs, like getControlSender.
   */
  public WindowedSender getFragmentSender()
  {
    return m_fragmentSender;
  }

  public WindowedSender getControlSender()
  {
    return m_controlSender;
  }
 
  public WindowedReceiver getControlReceiver()
  {
    return m_controlReceiver;
  }

  /**
   * Null after cleanUp.
   */
  public TemporaryQueue getControlQueue()
  {
    return m_controlQueue;
  }

  public String getLocalQueueName()
  {
    return m_localQueueName;
  }

  public String getRemoteQueueName()
  {
    return m_remoteQueueName;
  }

  //callback for the control receiver
  private void handleMessage( Message m ) throws JMSException
  {
    // Every message passed to this listener is assumed to be a StreamMessage.
    StreamMessage msg = (StreamMessage) m;
    // While connecting, only handshake replies are handled; once open, control messages are
    // handled; in states 2, 3 and 4 messages are dropped.
    switch (m_state)
    {
      case 0:
        handleConnectReply(msg);
        break;

      case 1:
        handleControlMessage(msg);
        break;

      default:
        break;
    }
  }

  private void handleControlMessage( StreamMessage msg ) throws JMSException
  {
    // The channel type property decides how the body is read.
    int type = msg.getIntProperty( "JMS_SonicMQ_channelType" );

    switch (type)
    {
      case 0:
        // A repeated handshake reply after the channel is open: if the producer queue named in it
        // differs from the one being sent to, a -3008 error is sent to that queue; otherwise the
        // AckSynAck is sent again.
        msg.readInt(); //channelId
        String fProducerQueue = msg.readString();
        if (! fProducerQueue.equals( m_controlSender.getQueue().getQueueName() ))
        {
          //Send error to consumer queue
          Message error = ChannelAdmin.buildError(
            -3008,
            prAccessor.getString("CHANNEL_ALEADY_ESTABLISHED") );
          sendErrorMessage( error, fProducerQueue );
        }
        else
        {
          if ( DEBUG )
            debug("Sending Ack Syn Ack");
          m_controlSender.send( ChannelAdmin.buildAckSynAck() );
        }
        break;

      case 5:
        // Fills the information reply slot the same way remoteInformationSet does.
        synchronized ( m_infoRequestSyncObject )
        {
          if ( !m_remoteInfoReceived )
          {
            m_infoReplyMsg = msg;
            m_infoRequestSyncObject.notifyAll();
            m_remoteInfoReceived = true;
          }
        }
        break;

      case 8:
        // A remote error message: skips the channel ID, rebuilds the exception from the body, and
        // marks it as remote.
        msg.readInt(); //channelId
        handleError( createJMSException(msg), true );
        break;
      case 11:
        // Tells the fragment sender that every message it sent has been acknowledged.
        m_fragmentSender.allMessagesAcked();
        break;
        
      default:
        // Types not handled here are passed to the channel.
        m_channel.handleMessage(msg);
        break;
    }
  }
 
  /*package*/ void handleError( JMSException e, boolean isRemote )
  {
    // Wraps the exception but keeps the original as its linked exception, which
    // waitProtocolEstablished throws in its place.
    JMSChannelException je = new JMSChannelException( 
      e.getMessage(), e.getErrorCode(), e, isRemote);
    handleError( je );
  }

  /*package*/ void handleError ( JMSChannelException e )
  {
    // The latest error replaces any earlier one; exceptions thrown during cleanup are ignored so
    // the error state still holds.
    synchronized ( m_errorSyncObject )
    {
      m_sharedException = e;
      m_state = 4;
      try
      {
        closeCleanUp();
      }
      catch ( JMSException je )
      {}
    }
  }

  private void handleConnectReply( StreamMessage msg ) throws JMSException
  {
    // Type and channel ID are read before the switch, so the rest of the body is read from after
    // the ID in both cases.
    int type = msg.getIntProperty( "JMS_SonicMQ_channelType" );
    msg.readInt(); //channelId

    switch (type)
    {
      case 0:
        String fProducerQueue = msg.readString();
        // The handshake reply names the remote queue that both senders and the control-ack sender
        // target.
        m_remoteQueueName = fProducerQueue;
        m_remoteFragmentQueue = new Queue( fProducerQueue,  true );

        if (CALLBACK)
          callback("SynAck received, pre state save", 1, null );

        // The whole setup runs while holding the monitor, so a waiter cannot return from wait
        // until the senders exist and the AckSynAck has been sent, even though state 1 is set
        // first.
        synchronized( m_protocolEstablishedSyncObject )
        {
          m_state = 1;

          //Setup the control Sender and fragment Sender
          m_controlReceiver.setControlSender(
            m_controlAckSenderSession,
            new QueueSender(
              m_controlAckSenderSession, m_remoteFragmentQueue ) );

          startSenders();
          m_controlReceiver.synAckReceived(msg);

          if (CALLBACK)
            callback("SynAck received, post state save", 
                     4, null );

          if (CALLBACK)
            callback("Ack syn ack sending", 2, null );
          sendAckSynAck();
          if (CALLBACK)
            callback("Ack syn ack sent", 3, null );
          m_protocolEstablishedSyncObject.notifyAll();
        }
        break;

      case 8:
        synchronized( m_protocolEstablishedSyncObject )
        {
          // An error reply during the handshake puts the channel in state 4; notifyAll wakes the
          // waiter to throw it.
          handleError( createJMSException(msg), true );
          m_protocolEstablishedSyncObject.notifyAll();
        }
        break;


      default:
        //any other channel type is ignored while connecting
        break;
    } // switch (type)  
  }

  /**
   * Reads an error code and text from the body; -3010 gives a ChannelDuplicateDetectException,
   * -3009 also reads a Long time-to-live, and any other code gives a generic JMSException with the
   * code as a string.
   */
  private JMSException createJMSException( StreamMessage msg )
  {
    int errorCode;
    String message;
    JMSException e = null;

    try
    {
      errorCode = msg.readInt();
      message = msg.readString();
      switch ( errorCode )
      {
        case -3010:
          return new ChannelDuplicateDetectException( message );
        case -3009:
          long ttl = ((Long)msg.readObject()).longValue();
          // The time-to-live becomes an absolute time; for example 5000 read at time T gives
          // T+5000.
          return new ChannelActiveException( message, System.currentTimeMillis() + ttl );
        default:  
          e = JMSExceptionUtil.createJMSException( message, errorCode + "", null );
      }
    }
    catch (JMSException ex)
    {}
    // Returns null if reading the body fails.
    return e;
  }

  private void closeCleanUp() throws JMSException
  {
    // Only delegates to cleanUp.
    cleanUp();
  }

  /**
   * Closes the windowed parts before the sessions they use, then deletes the control queue; if any
   * close throws, the steps after it do not run.
   */
  private void cleanUp() throws JMSException
  {

    //Close windowed senders and windowed receiver
    if (m_fragmentSender != null)
      m_fragmentSender.close();

    if (m_controlSender != null)
      m_controlSender.close();

    if (m_controlReceiver != null)
      m_controlReceiver.close();

    if (m_unboundedSender != null)
      m_unboundedSender.close();

    if (m_ackReceiverSession != null)
      m_ackReceiverSession.close();

    if (m_controlReceiverSession != null)
      m_controlReceiverSession.close();

    if (m_unboundedSenderSession != null)
      m_unboundedSenderSession.close();

    if (m_fragmentSenderSession != null)
      m_fragmentSenderSession.close();

    if (m_controlSenderSession != null)
      m_controlSenderSession.close();

    if (m_controlAckSenderSession != null)
      m_controlAckSenderSession.close();
      
    //Delete the temporary control queue, ignoring failures
    if ( m_controlQueue != null )
    {      
      try
      {
        // Failures to delete the queue are ignored.
        m_controlQueue.delete();
      }
      catch (JMSException e)
      {}
      // Cleared so that a second cleanup does not delete the queue again and getControlQueue
      // returns null.
      m_controlQueue = null;
    }
  }
}
