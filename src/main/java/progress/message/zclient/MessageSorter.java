package progress.message.zclient;

import java.util.Vector;

import progress.message.util.DebugState;

/**
 * Routes received envelopes to the handlers registered for their subject, falling back to the
 * default handler, and keeps the receive-side byte count in a limiter.
 */
final class MessageSorter extends DebugObject implements IQuencher
{

  private SubjectSpace    m_subjects;

  private MessageHandler  m_defaultHandler;

  private Connection      m_connection;

  private ClientSearchResults  m_matches;
  private int             m_msgno;
  
  private IPrioQueueLimiter  m_limiter;
  private boolean         m_useSingleMessageLimiter = false;
  private Object          m_syncObj = new Object();

  /**
   *  Apparatus for processing the received messages.
   *
   *  1.  Maintain a set of subjects.
   *  2.  For each subject maintain a set of MessageHandlers.
   *  3.  Provide a method to accept a message from underlying transport
   *      and hand it off to all of the registered handlers.
   */

  public MessageSorter(
    Connection           connection,
    SubjectSpace         subjects,
    boolean              useSingleMessageLimiter
    )
  {
    super(DebugState.GLOBAL_DEBUG_ON ? "MessageSorter" : null);
    
    m_useSingleMessageLimiter = useSingleMessageLimiter;
    
    m_subjects       = subjects;
    m_defaultHandler = null;
    m_connection     = connection;

    m_matches        = new ClientSearchResults();
    m_msgno          = 0;

    // The single-message limiter is required if notifyStartOfRecovery and notifyEndOfRecovery are
    // to cast m_limiter to SingleMessageLimiter.
    if (useSingleMessageLimiter)
    {
	m_limiter         = new SingleMessageLimiter(this);
	if (checkDebugFlags(8192))
	{
	debug("connection appId = " + connection.getApplicationId() +
	      " - using alternative limiter " + m_limiter.getClass().getName());
	}
    }
    else
    {
	PrioQueueLimiter.Builder b = new PrioQueueLimiter.Builder();
	// Limits are in bytes as reported by the envelope length; the same sizes are subtracted later
	// in freeQueueMemory.
	b.normLimit(1000000).reserved(5000).
		       highLimit(100000).
		       restartThreshold(1000);

	m_limiter         = b.build(this);
    }

  }

  public void       defaultHandler(MessageHandler msgHandler)
  {
    m_defaultHandler = msgHandler;
  }

  // handle a remote message
  public synchronized void dispatchRemoteEnv(Envelope env) 
    throws InterruptedException
  {

    if (DEBUG)
    {
      try {
        if (env.isReply())
          debug("got reply message " + env.getReplyTracking() + " for " +
                env.getMessage().getSubject());
        else
        {
          IMessage m = env.getMessage();
          debug("got message for " + m.getSubject());
        }
      } catch ( ENoTrackingNum e) {
        debug("got invalid reply message");
      }
    }
	
	int size = env.length();
	int priority = env.getLabel().getPriority();
	// Registers this sorter so handlers can send acks and return the queued size through
	// freeQueueMemory.
	env.setTrackHandlers( this );

	// The limiter is guarded by m_syncObj rather than this, so freeQueueMemory can release memory
	// without waiting for a dispatch in progress.
	synchronized ( m_syncObj ) {
		// Counted before dispatch, so each remote envelope's size must later be returned once
		// through freeQueueMemory with the same priority.
		m_limiter.add( size, priority );
	}

    dispatch(env, true);
  }

  /**
   * Local envelopes are not counted in the limiter and never acknowledge guaranteed receipt.
   */
  public synchronized void dispatchLocalEnv(Envelope env)
  {
    //  make sure the subject object in the metadata and the
    //  message match.

    env.getMgram().setSubject(env.getMessage().getSubject(), 0);
    dispatch(env, false);
  }

  // redispatches a copy of the given envelope without its tracking handlers
  public synchronized void redispatch(Envelope env)
  {
    // Tracking handlers are cleared on the copy so a redispatch does not ack or free memory a
    // second time for the original.
    Envelope newenv = (Envelope)env.clone();
    newenv.clearTrackHandlers();
    dispatch(newenv, false);
  }


  /**
   * Must run while holding this object's lock; m_msgno and m_matches are shared per sorter.
   */
  private void dispatch(Envelope env, boolean remote)
  {

    // Every dispatch gets a new sequence number, shared by all handlers that receive this
    // envelope.
    m_msgno++;
    env.getMessage();

    // look for handlers and process message (or, the default)
    m_matches = new ClientSearchResults();
    m_subjects.get(env.getSubject(), m_matches);
    boolean sysSubject =  env.getSubject().isSystem();
	// Needed for freeing memory if we have multiple multi subject handlers
	env.m_subject_ok = true;


    if (m_matches.m_handlers.m_count > 0)
    {
      int int_count = 0;
      // got one or more MessageHandlers
      if (m_matches.m_handlers.m_count > 0)
      {
        // Receipt of a guaranteed message is recorded before any handler runs; system subjects and
        // local or redispatched envelopes are excluded.
        if (env.isGuaranteed() && !sysSubject && remote )
        {
					if (env.isQueueMessage())
					{
						m_connection.getConnectionInfo().rcvdGuarQMsg(env.getMgram().getGuarenteedTrackingNum(), 
									      null);
					}
					else
						m_connection.getConnectionInfo().rcvdGuarMsg(env.getMgram().getGuarenteedTrackingNum(), 
								    null);

        }

        // Loop through all match vectors
        for (int k = 0; k < m_matches.m_handlers.m_count; k++)
        {
          Vector mh_list = (Vector)m_matches.m_handlers.m_data[k];
          int size = mh_list.size();

          // Loop through all handlers from this match vector
          // Take care of remove() being called while we're looping through
          for (int i=size-1; i>=0; i--)
          {
            HandlerIHandlerContainer hih = null;
            try {
              hih = (HandlerIHandlerContainer)mh_list.elementAt(i);
            }
            catch (ArrayIndexOutOfBoundsException ae) {
              // We assume this is an indication of an element having been removed
              // from the list while we're looping
              continue;
            }
            MessageHandler mh = hih.getHandler();

            if (DEBUG)
            {
              debug("delivering to " + mh);
            }

            // Skip handlers on system subjects whose filter is set
            if(sysSubject && mh.getFilterStatus() )
            {
              continue;
            }
            int_count++;
            hih.newMessage(env, m_msgno);
          }
        }
      }
      // Do not deliver to default handler if we delivered to at least one handler.
      if (int_count == 0 &&
          (!sysSubject || 
           !m_defaultHandler.getFilterStatus()))
      {
        // unkown, call the default handler
        if (DEBUG)
          debug("delivering to default handler");

        m_defaultHandler.newMessage(env, m_msgno);
      }

    }
    else if(!sysSubject || !m_defaultHandler.getFilterStatus() )
    {
      // unkown, call the default handler
      if (DEBUG)
        debug("delivering to default handler");

      m_defaultHandler.newMessage(env, m_msgno);
    }

    // Clean up
    env.noMoreHandlers();

  }

  void      sendAck(long tracking)
  {
    m_connection.sendAck(tracking);
  }

	void 	sendSyncSplitDeliveryAck( long tracking, short subjectTracking ) {
		m_connection.sendSplitDeliveryAck( tracking, subjectTracking );
	}

	/**
	 * Releases memory counted in dispatchRemoteEnv; size must match what was added or the limiter
	 * drifts.
	 */
	void 	freeQueueMemory(int size, int priority)
	{
	    synchronized ( m_syncObj ) {
		m_limiter.add( -size, priority );
	    }
	}

  public void resetMinEnqueuePriority()
  {
    synchronized ( m_syncObj )
    {
	    m_limiter.resetMinPriority( 0 );
    }
  }

  /**
   * Only tells the server; the local limiter is not changed here.
   */
  public void setMinEnqueuePriority(int prio)
  {
    // send control message to server
    m_connection.sendFlowControlMgram( prio );
  }
  
  /**
   * During recovery the single-message limiter lets one message exceed the limits; otherwise the
   * minimum priority is reset to zero.
   */
  public void notifyStartOfRecovery()
  {
    if (m_useSingleMessageLimiter)
    {
      // allow single message to exceed flow control limits during recovery
      ((SingleMessageLimiter)m_limiter).
                             beginDisableFlowControl();
    }
    else
    {
      resetMinEnqueuePriority();
    }
  }
  
  public void notifyEndOfRecovery()
  {
    if (m_useSingleMessageLimiter)
    {
      // re-enable flow control after recovery
      ((SingleMessageLimiter)m_limiter).endDisableFlowControl();
    }
  }

}
