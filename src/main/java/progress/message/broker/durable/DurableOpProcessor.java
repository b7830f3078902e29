package progress.message.broker.durable;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

import progress.message.broker.Broker;
import progress.message.broker.BrokerDatabase;
import progress.message.zclient.DebugObject;

/**
 * Processes durable operations. The DurableOpProcessor is notify()'d
 *	whenever an operation is enqueued. Each operation's doit() is run,
 *	followed by its postProcess().
 *
 */
public class DurableOpProcessor extends DebugObject implements Runnable {

	
	/**
	 * getTodoList() swaps these two lists: run() drains one outside the lock while
	 * performDurableOperation() appends to the other under this object's monitor.
	 */
	private LinkedList m_ops;
	private LinkedList m_prevOps;
	//
	//
	private boolean m_opsEnqueued;
	
	//
	//	True while the processor thread is running.
	private boolean m_isRunning;
	//
	//	Set to true in the shutdown() method.
	private boolean m_isShutdown;
	//
	//	Use this to keep m_isRunning and m_isShutdown synchronized
	private Object m_runningSyncObject;


	
	//	
	private Thread m_durableOpProcessor;
	
	
	//
	//
	//	CONSTANTS
	//
	//
	
	
	//	Milliseconds to wait for new operations before the processor
	//	thread exits.
	private static final int IDLE_TIMEOUT = 300000;
	
	//	Number of not empty times that we have looped
	private int m_count;

	
	//
	//
	//	CONSTRUCTOR
	//
	//
	public DurableOpProcessor() {
        m_ops = new LinkedList();
		m_prevOps = new LinkedList();
		m_opsEnqueued = false;
		m_isRunning = false;
		m_isShutdown = false;
		m_runningSyncObject = new Object();
		m_durableOpProcessor = null;
		m_count = 0;
	}


	
	
	//
	// Runnable interface
	//
	
	
	/**
	 *	This is the run method for the durableOpProcessor.
	 */
	public void run() {
		//
		//	Go into a loop. The enqueuing method enqueues the operation and
		//	then calls this.notifyAll(). Then we loop over the events in the event queue.
		boolean continueRunning = true;
		//
		//	Get the monitor and synchronize 
		synchronized(m_runningSyncObject) {
			//
			//	take care of a corner case, if we are shutdown and a thread
			//	is created on some other thread responding to a shutdown 
			//	request
			m_durableOpProcessor = Thread.currentThread();
			// A shutdown that came before this thread got the monitor ends it at once, before the
			// loop starts.
			if (m_isShutdown) { 
				return;
			} else {
				m_isRunning = true;
			}
		}
		//
	
		try 
        {
			//	
			while (continueRunning) {
				
				// Checked on every pass, so the interrupt set after an IOException during shutdown
				// ends the loop.
				if (Broker.exiting 
					|| Thread.currentThread().isInterrupted() 
					|| m_isShutdown) 
                    { 
                        continueRunning = false;
                        break;
                    }

				//	We do a bunch of things. First we grab the current list. Then we wait
				//	until there is something to do.  Then we do it, and we loop over.
				LinkedList todo = getTodoList();
				//
				//	null means timed out or shutting down.
				if (todo == null) {
					// An idle timeout also ends the thread; the next performDurableOperation()
					// starts a new one.
					continueRunning = false;
					break;
				}
				//
				//	Take a look at what is on todo, and do it.
				if (DEBUG) { 
					debug("Retrieved TODO list");
				}
			
				if (todo.size() > 0) {
					//
					Iterator iter = todo.iterator();
					while (iter.hasNext()) {
						// Ops are taken with removeFirst(), so the list is empty after the pass
						// and can be reused at the next swap; the iterator's hasNext() turns false
						// once the list is empty.
						IDurableOperation op = (IDurableOperation)todo.removeFirst();
						//
						//
						try {
							// The op runs with a null database. postProcess() runs even when
							// doit() throws IOException.
							op.doit((BrokerDatabase)null);
						} catch (IOException ioe) {
							//	check whether we are shutting down
							if (Broker.exiting) {
								//	make the next run allow the processor to exit
								Thread.currentThread().interrupt();
							}
						}
						//
						//	The operation is responsible for having an internal method
						//	that knows whether we need to take any action when
						//	all is done.
						op.postProcess();
					}
				} else {
					if (DEBUG) { 
						debug("Retrieved TODO list empty");
					}
				} 
			}
		} catch (InterruptedException e) {
			//	exit the processor
		} catch (RuntimeException rte) {
			//	exit the processor
		}
        finally 
        {
            //
            //	and now we are no longer running.
            if (DEBUG) { 
                debug("Exiting DurableOpProcessor");
            }
            // Cleared in finally so that any exit, including a RuntimeException from an op, lets
            // the next enqueue start a new thread.
            synchronized(m_runningSyncObject) {
                m_isRunning = false;
            }
        }
	}
	

	/**
	 *	Starts a new thread running this processor.
	 */
	public void startThread() {
		// performDurableOperation() has already set m_isRunning before this is called.
		Thread t = new Thread(this);
		t.start();
	}

	
	/**
	 *	The shutdown method stops the operation running. This is only
	 *	called and should ONLY be called during shutdown.
	 */
	public void shutdown() {
		//	
		//	Get synchronized, set m_isShutdown and interrupt the running thread.
		synchronized (m_runningSyncObject) {
			//
			//	Note that this method can be called twice
			m_isShutdown = true;
			// Interrupt only while running; before any thread has run, m_durableOpProcessor is
			// null.
			if (m_isRunning) {
				m_durableOpProcessor.interrupt();
			}
		}
	}

	
	
	/**
	 *	This method enqueues a durable operation and starts the processor
	 *	thread if it is not running.
	 */
	public void performDurableOperation(IDurableOperation op) {
	
		//	Fist check that we are not going to shutdown.
		//	If we are then just silently return.
		synchronized (m_runningSyncObject) {
			// Ops offered after shutdown are dropped, and no reply is queued for them.
			if (m_isShutdown || Broker.exiting) { 
				return;
			}
		}
		//	Synchronize on this ....
		synchronized(this) { 
			m_ops.addLast(op);
			m_opsEnqueued = true;
		}
	
		boolean startThread = false;
        Thread durableOpProcessor = null;
		synchronized(m_runningSyncObject) {
			// m_isRunning is set here, before the thread exists, so a second caller in between
			// does not start another thread.
			if (! m_isRunning && !Broker.exiting && ! m_isShutdown) { 
				//	Wait for m_durableOpProcessor to exit
				durableOpProcessor = m_durableOpProcessor;
				startThread = true;
				m_isRunning = true;
			}
		}
		if (startThread) {
            try{
                // The previous thread may still be finishing; joining it first keeps the new
                // thread from overlapping it.
                if(durableOpProcessor != null) durableOpProcessor.join();
            }
            catch (InterruptedException ie){
                //Interrupted while waiting for the previous thread to exit, just return.
                synchronized(m_runningSyncObject) {
                    m_isRunning = false;
                }
                return;
            }
            
            if(DEBUG) debug("Starting durableOpProcessor");
			this.startThread();	
		}
		//	And we wake up the loop when we notify:
		synchronized(this) {
			// Wakes a waiting getTodoList() whether or not a thread was just started.
			notifyAll();
		}
	}

	
		
	//	This is synchronized for safety OUTSIDE of the loop. 
	//	It waits explicitly, because there can be timeouts. 
	private synchronized LinkedList getTodoList() throws InterruptedException {
		//
		//	The loop and who it is waiting for are different, but each wakeup needs a response.
		while ((m_ops.size() == 0) 
                && ! Broker.exiting
                && ! Thread.currentThread().isInterrupted() 
                && ! m_isShutdown) {
			//
			//
			this.wait(IDLE_TIMEOUT);
			//
			//
			if (! m_opsEnqueued) {
				//	we have timed out
				if (DEBUG) { 
					debug("DurableOpProcessor timed out");
				}
				// m_opsEnqueued tells a notify from a timeout: a wait that returns with the flag
				// still false is taken as IDLE_TIMEOUT (300000 ms, five minutes) passing with no
				// work.
				return null;
			}
		}
		//
		//
		if (Broker.exiting 
				|| Thread.currentThread().isInterrupted()
				|| m_isShutdown) {
			return null;
		}
		//
		//	Here something is ready to run
		LinkedList ret = m_ops;
		//
		//	Swap the lists around ...
		m_ops = m_prevOps;
		m_prevOps = ret;
		// Reset so the next wait can again tell a timeout from a new enqueue.
		m_opsEnqueued = false;
		//
		//
		return ret;
	}	

	
}
