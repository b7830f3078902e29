package progress.message.jimpl;

import java.util.LinkedList;

import javax.jms.JMSException;

import progress.message.client.prAccessor;
import progress.message.jclient.RejectionListener;
import progress.message.zclient.DebugObject;
import progress.message.zclient.SessionConfig;

/**
 * This class encapsulates logic for processing rejected
 * messages. For each connection, there may be a
 * rejected message listener.
 */
public class RejectionProcessor 
extends DebugObject 
implements Runnable
{
  /** Idle timeout: 2 minutes */
  private static final long IDLE_TIMEOUT = 1000 * 60 * 2;
  
  /** Rejected message listener. */
  private RejectionListener m_listener = null;
  
  /** Name */
  private String m_name;
  
  /** Thread processing rejected messages. */
  private Thread m_thread;
  
  /** Indicates whether thread is running. */
  private boolean m_running = false;
  
  /** Indicates whether shutdown has been called. */
  private boolean m_shutdown = false;
  
  /** Indicates whether queue is being processed. */
  private boolean m_processing = false;
  
  /** Queue of rejections to be processed. */
  private final LinkedList m_queue = new LinkedList();
  
  
  /**
   * Create an instance, not yet associated with a connect id.
   */
  public RejectionProcessor( Connection conn )
  {
    // The connection argument is not kept; the name only gains a connect ID once onConnected is
    // called.
    super("RejectionProcessor");
    m_name = "RejectionProcessor (UNCONNECTED)";
  }
  
  /**
   * Called when the connection this object is registered with
   * becomes connected ...
   */
  public final void onConnected( Connection c )
  {
    m_name = "RejectionProcessor for " + c.getConnectID();
  }
  
  
  /**
   * Sets a rejected message listener for this processor.
   * 
   * @param listener
   *            The rejected message listener.
   */
  public final synchronized void setRejectionListener(RejectionListener listener)
  {
    m_listener = listener;
  } // setRejectionListener()
  
  
  /**
   * Indicates whether a rejected message listener is set.
   */
  public final boolean hasRejectionListener()
  {
    return ( m_listener != null );
  }
  

  /**
   * Asks the rejection proccessor to shut down.  The caller will
   * block until processing of rejections has been completed.
   */
  public final void shutdown()
  {
    // Shutdown sets the flag, waits until neither processing nor the thread is active, clears what
    // is left in the queue, and then joins the thread outside the lock.
    Thread thread = null;
    
    boolean interrupted = false;
    
    synchronized( this )
    {
      // first set shutdown flag, reference to thread, and
      // notify run() in case it is sleeping
      m_shutdown = true;
      thread = m_thread;
      // Wakes run() from its idle wait so it can see the shutdown flag.
      notifyAll();
      
      // now wait for anything being processed to be completed
      while( m_processing || m_running )
      {
        if ( DEBUG )
          debug(m_name + " Waiting for rejection processing to complete (" + 
            m_processing + "/" + m_running );
          
        try
        {
          wait();
        }
        catch( InterruptedException e )
        {
          if ( DEBUG )
            debug(m_name + " Interrupted waiting for rejection processing to complete" );
          // An interrupt does not stop the wait; it is recorded and restored on exit so callers
          // still see it.
          interrupted = true;
        }
      }

      // now clear queue of any messages accrued
      m_queue.clear();
    }
    
    // The join happens outside the lock, because the exiting thread needs the lock to clear
    // m_running.
    if ( thread != null )
    {
      if ( DEBUG )
        debug(m_name + " Joining rejection processor thread...");
        
      try
      {
        thread.join();
      }
      catch( InterruptedException e )
      {
        interrupted = true;
      }
      if ( DEBUG )
        debug(m_name + " joined rejection processor thread...");
    }
    
    if ( interrupted )
      Thread.currentThread().interrupt();
    
  }// shutdown
  
  
  
  /**
   * Queues a rejected message together with the reason for rejection.
   */
  public final void handleRejection( JMSException jmse, javax.jms.Message m, boolean sync )
  {
    handleRejection(new RejectionElem( jmse, m), sync);
  }
  
  
  /**
   * Queues a rejection; processes it in the caller's thread when sync is
   * set, otherwise in the processor thread.
   */
  public final void handleRejection( IRejectedMsgHolder rejection, boolean sync )
    
  {
    synchronized( this )
    {
      // With no listener, or after shutdown, rejections are dropped without being queued.
      if ( m_listener == null || m_shutdown )
        /**
         * No listener, or shutting down. Won't accept further
         * rejection notifications
         */
        return;
        
      
      // Asynchronous rejections start a worker thread on demand, and only when none is running.
      if ( ! sync )
      {
        if ( ! m_running )
        {
          if ( DEBUG )
            debug(m_name + "starting thread." );
          
          // if we're not running, spawn the thread ...
          m_thread = new Thread( this, m_name );
          m_thread.start();
          m_running = true;
        }
      }
      
      // add rejection to queue, notify
      m_queue.add( rejection );
      notifyAll();
      
    }// synchronized
    
    // Synchronous rejections are processed in the caller's thread after the lock is released, so
    // the listener never runs while this object is locked.
    if ( sync )
    {
      // rejection is to be handled synchronously ...
      // process the queue ...
      processRejections();
    }
    
  }// handleRejection
  
  
  /**
   * Processes queued rejections until shutdown or until idle for
   * the idle timeout.
   */
  public final void run()
  {
    for(;;)
    {
      synchronized( this )
      {
        // first, wait for idle timeout, if necessary ...
        final long idleTimeout = System.currentTimeMillis() + IDLE_TIMEOUT;
        
        while( m_queue.isEmpty() && ! m_shutdown ) 
        {
          long timeToWait = idleTimeout - System.currentTimeMillis();
          if ( timeToWait <= 0 ) 
          {
            if ( DEBUG )
              debug(m_name + " idle timeout reached ... exiting");
            // m_running is cleared under the lock before returning, so handleRejection will spawn
            // a new thread instead of queueing work nobody drains.
            m_running = false;
            notifyAll();
            return;
          }
          
          try
          {
            wait( timeToWait );
          }
          catch( InterruptedException e )
          {
            if ( DEBUG )
              debug(m_name + " interrupted ... ignoring");
          }
        }
      
      }
      
      processRejections();
      
      synchronized( this )
      {
        // Without shutdown, the thread loops back and waits for more work.
        if ( ! m_shutdown )
          continue;
        
        if ( DEBUG )
          debug(m_name + " shutdown ... exiting");
        m_running = false;
        notifyAll();
      }
      return;
    }
    
  }// run
  
  /**
   * Delivers all queued rejections to the listener; only one caller
   * processes the queue at a time.
   */
  private final void processRejections()
  {
    boolean interrupted = false;
    
    // first wait for thread to be free ...
    synchronized( this )
    {
      // Only one caller, worker or synchronous, drains the queue at a time; others wait here until
      // the flag clears.
      while( m_processing )
      {
        try
        {
          this.wait();
        }
        catch( InterruptedException e )
        {
          interrupted = true;
        }
      }
      
      m_processing = true;
    }
    
    try
    {
      for(;;)
      {
        
        IRejectedMsgHolder rmh = null;
        RejectionListener listener = null;
        synchronized( this )
        {
          if ( m_queue.isEmpty() )
            return;
          
          // If the listener was removed after items were queued, the remaining items are
          // discarded.
          if ( m_listener == null )
          {
            // not concerned about unprocessed Rejections
            m_queue.clear();
            return;
          }
          listener = m_listener;
          // Each item is removed under the lock, but the listener is called outside it, so new
          // rejections can be queued during a callback.
          rmh = (IRejectedMsgHolder)m_queue.removeFirst();
        }
        
        if ( DEBUG )
          debug(m_name + " Processing rejected message: " + rmh );
          
        // Pending interrupts are recorded before callbacks and cleared after each one, then
        // restored in the finally block.
        interrupted = interrupted || Thread.interrupted();
        while( rmh.hasRejections() )
        {
          javax.jms.Message m   = rmh.getMessage();
          JMSException     jmse = rmh.getException();
          
          try
          {
            // Note that it's possible that more than one rejection will occur.
            // We assume, however, that the message may not be valid after leaving 
            // this method, so we make sure that it is only processed once ...
            listener.onRejectedMessage(m, jmse);
          }
          catch( Throwable thrown )
          {
            SessionConfig.logMessage( 
              prAccessor.getString("REJECTION_LISTENER_EXCEPTION"), 
              thrown,
              SessionConfig.WARNING);
          }
          
          // we've noted interruptions, so we can clear it here ...
          Thread.interrupted();          
          
          // make sure that the rejection is not processed again ...
          rmh.rejectionProcessed();
          
        }// while
        
        if ( DEBUG )
          debug(m_name + " Completed processing rejected message: " + rmh );
          
      }// while
    }// try
    finally
    {
      synchronized( this )
      {
        // The processing flag is always cleared, even if the loop exits through an exception, and
        // waiters in shutdown and waitForRejectionProcessing are woken.
        m_processing = false;
        notifyAll();
        
        if ( interrupted )
          Thread.currentThread().interrupt();
      }
    }
    
  }// processRejections
  
  
  /**
   * Blocks until the queue is drained and no processing is in progress,
   * or until shutdown.
   */
  public final void waitForRejectionProcessing()
  {
    boolean interrupted = false;
    
    synchronized( this )
    {
      
      // The wait ends early on shutdown even if items remain, since shutdown clears them.
      while( (!m_queue.isEmpty() || m_processing ) && ! m_shutdown )
      {
        try
        {
          wait();
        }
        catch( InterruptedException e )
        {
          interrupted = true;
        }
      }
    }
    
    if ( interrupted )
      Thread.currentThread().interrupt();
      
  }// waitForRejectionProcessing
  
  
  /**
   * A holder of a rejected message and the reason for its rejection.
   */
  private final class RejectionElem implements IRejectedMsgHolder
  {
    /**
     * Once rejectionProcessed is called, the getters return null, so a holder never yields its
     * message twice.
     */
    JMSException  m_jmse;
    javax.jms.Message m_msg;
    boolean       m_processed = false;

    RejectionElem( JMSException jmse, javax.jms.Message m ) 
    {
      m_jmse = jmse;
      m_msg  = m;
    }
    
    public String toString()
    {
      return "Rejected Message: " + m_msg + " -- " + m_jmse;
    }
    
    /**
     * Indicate whether this element is valid. When
     * rejection has been processed, this element is no
     * longer valid.
     */
    public boolean hasRejections()
    {
      return ! m_processed;
    }
    

    /**
     * Returns an exception indicating reason for rejection.
     * 
     * @return the rejection exception if still valid, null otherwise
     */
    public JMSException getException()
    {
      if ( ! m_processed )
        return m_jmse;
      else
        return null;
    }


    /**
     * Returns the message which was rejected
     */         
    public javax.jms.Message getMessage()
    {
      if ( ! m_processed )
        return m_msg;
      else 
        return null;
    }   
    
    
    /**
     * Signals that the rejection has been processed and is no
     * longer valid
     */      
    public void rejectionProcessed()
    {
      m_processed = true;
    }
    
    
  }// RejectionElem

  
}// RejectionProcessor
