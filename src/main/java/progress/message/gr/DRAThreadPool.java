package progress.message.gr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import progress.message.broker.Broker;
import progress.message.broker.Config;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;
import progress.message.zclient.DebugThread;

/**
 * This pool provides worker threads that execute queued DRA tasks.
 * The pool grows on demand up to the configured maximum size.
 *
 * There is no guarantee tasks will be processed in any order
 * whatsoever.
 */
public class DRAThreadPool extends DebugObject
{    
    private int               m_initialPoolSize = 1;
    private int               m_configMaxPoolSize;
    private int               m_currentPoolSize;
    private ArrayList         m_busyThreads;
    private ArrayList         m_availableThreads;    
    
    private long              m_numPoolWaits;        // task waits on pool
    private long              m_numTasks;            // total 
    private long              m_maxWaitingTasks;        
    private int               m_workerId;
    private boolean           m_started;
    private LinkedList        m_workQueue;
    private ITaskCompletionListener m_taskCompletionListener;

    private boolean           DEBUG1; 
    private int     m_mod = 100;

    public DRAThreadPool()
    {
	super("DRAThreadPool");

	m_configMaxPoolSize = Config.ROUTING_THREADS;

	// With a configured maximum of 0 no worker is created at start, and tasks stay queued until
	// the maximum is raised.
	m_initialPoolSize = Math.min(m_initialPoolSize, m_configMaxPoolSize);
	
	m_workQueue = new LinkedList();

	DEBUG1 = (debugFlags&0x40) > 0;
	
	if (DEBUG1)
	    debug("constructed; m_configMaxPoolSize= "+m_configMaxPoolSize);
    }

    synchronized void start()
    {
	if (m_started)
	    return;
	
	m_busyThreads      = new ArrayList();
	m_availableThreads = new ArrayList();
	
	// An empty queue gets the initial pool size. Tasks added before start are already queued with
	// no notify, so the pool is sized to them instead.
	if (m_workQueue.isEmpty()) {
	    for (int i = 0; i < m_initialPoolSize; i++)
		createNewWorkerThread();

	    if (DEBUG1)
		debug("Starting worker threads; initialPoolSize= "+m_initialPoolSize);
	}
	else { // tasks were queued, so increasing pool size
	    int workQSize = m_workQueue.size();
	    increaseThreadPool();
	    if (DEBUG1)
		debug("Starting worker threads; workQSize= "+workQSize+
		      " initialPoolSize= "+m_currentPoolSize);
	}
	
	m_started = true;
    }
    
    public void setTaskCompletionListener(ITaskCompletionListener obj)
    {
	m_taskCompletionListener = obj;
    }

    void stopThreads()
    {	
	if (DEBUG1)
	    debug("Stopping All Worker Threads; Broker.exiting= "+Broker.exiting);

	// Workers waiting for tasks wake and check Broker.exiting. This only makes them leave if the
	// exit flag is already set.
	synchronized (this) {
	    notifyAll();
	}
	
	ArrayList availableThreads = null;
	ArrayList busyThreads      = null;

	// Works on copies because exiting workers remove themselves from the live lists under this
	// lock while the joins below run without it.
	synchronized (this) {
	    availableThreads = (ArrayList)m_availableThreads.clone();
	    busyThreads      = (ArrayList)m_busyThreads.clone();
	}
	
	if (DEBUG1)
	    debug("Stopping busy threads "+busyThreads.size());
	
	Iterator it = busyThreads.iterator();
	while (it.hasNext()) {
	    DRAWorkerThread worker = (DRAWorkerThread)it.next();
	    if (worker != null && worker.isAlive()) {
		if (DEBUG1)
		    debug("Shutting down (busy): "+worker);
		worker.shutdown();
	    }
	}
	
	if (DEBUG1)
	    debug("Stopping available threads "+availableThreads.size());
	
	it = availableThreads.iterator();
	while (it.hasNext()) {
	    DRAWorkerThread worker = (DRAWorkerThread)it.next();
	    if (worker != null && worker.isAlive()) {
		if (DEBUG1)
		    debug("Shutting down (available): "+worker);
		worker.shutdown();
	    }
	}
	
	if (DEBUG1)
	    debug("Waiting for available threads to exit ");
	
	it = availableThreads.iterator();
	while (it.hasNext()) {
	    DRAWorkerThread worker = (DRAWorkerThread)it.next();
	    if (worker != null && worker.isAlive()) {
	       	// An interrupt during the join is swallowed and the next worker is joined, so shutdown
	       	// does not stop part way.
	       	try {
		    worker.join();
		}
		catch (InterruptedException ex) {}
	    }
	}
	
	if (DEBUG1)
	    debug("Waiting for busy threads to exit ");
	
	it = busyThreads.iterator();
	while (it.hasNext()) {
	    DRAWorkerThread worker = (DRAWorkerThread)it.next();
	    if (worker != null && worker.isAlive()) {
		try {
		    worker.join();
		}
		catch (InterruptedException ex) {}
	    }
	}
	
	if (DEBUG1)
	    debug("All Threads exited");
	
	m_started = false;
    }
    
    synchronized void setConfigMaxPoolSize(int size)
    {
	if (size == m_configMaxPoolSize)
	    return;

	if (size < 0)
	    throw new EAssertFailure("setConfigMaxPoolSize: pool size < 0 "+
				     size);
	
	int oldMaxSize       = m_configMaxPoolSize;
	m_configMaxPoolSize  = size;

	if (DEBUG1)
	    debug(" setConfigMaxPoolSize: oldMaxSize= "+oldMaxSize+
		  " newMaxSize= "+m_configMaxPoolSize+
		  " currentSize= "+m_currentPoolSize+
		  " numBusy= "+m_busyThreads.size()+
		  " numAvailable= "+m_availableThreads.size()+
		  " taskQueueSize= "+m_workQueue.size());

	// Growing starts threads only for queued work. Shrinking just wakes idle workers, which exit
	// on their own once the pool is above the maximum.
	if (m_configMaxPoolSize > oldMaxSize)
	    increaseThreadPool();
	else
	    decreaseThreadPool();
    }

    /**
     * Adds a task to the execution queue.  If the pool is started, an
     * available worker thread is woken up, or the pool is grown when
     * there are not enough available workers for the queued tasks.
     */
    synchronized void addDRATask(IDRATask task)
    {
	m_workQueue.add(task);
	m_numTasks++;
	
	if (!m_started)
	    return;

	// enough available threads for the queued tasks
	if (m_availableThreads.size() >= m_workQueue.size()) {
            // One notify per task is enough here because every queued task already has an idle
            // worker that can take it.
            notify();
	}
	else {
	    boolean increasedPool = false;

            if (m_availableThreads.size() < m_workQueue.size()) {
                increasedPool = increaseThreadPool();    
	    }

	    // The task stays queued and is picked up when some busy worker finishes its current task.
	    if (!increasedPool) {
		// none available and could not increase pool
		m_numPoolWaits++;
		// Logs only every m_mod-th wait, for example at the 100th, 200th and so on with the
		// default of 100.
		if (DEBUG1 && m_numPoolWaits%m_mod == 0)
		    debug("addDRATask: task wait stats: totTasks= "+m_numTasks+
			  " numPoolWaits "+m_numPoolWaits+
			  " taskQueueSize= "+m_workQueue.size()+
			  " poolSize "+m_currentPoolSize);
	    }
	}

	if (DEBUG)
	    debug("addDRATask: added "+task+" ident= "+task.getTargetObjectIdent()+
		  " taskQueueSize= "+m_workQueue.size()+
		  " availableThreads= "+m_availableThreads.size());

	if (m_workQueue.size() > m_maxWaitingTasks) {
	    m_maxWaitingTasks = m_workQueue.size();
	    if (DEBUG1)
		debug("MaxWorkQueueSize= "+m_maxWaitingTasks);
	}
    }

    // worker thread calls this as it is going away
    synchronized void workerThreadExiting(DRAWorkerThread worker)
    {
	// Dropping a worker from either list lowers the pool size only once, so a second call for the
	// same worker changes nothing.
	boolean removed = false;

	if (m_availableThreads.contains(worker)) {
	    m_availableThreads.remove(worker);
	    removed = true;
	}

	if (m_busyThreads.contains(worker)) {
	    m_busyThreads.remove(worker);
	    removed = true;
	}

	if (removed) {
	    m_currentPoolSize--;
	    if (DEBUG1)
		debug("workerThreadExiting: "+worker+" m_currentPoolSize= "+
		      m_currentPoolSize);	
	}
    }

    /**
     * A Worker thread will always wait-around for tasks to execute.
     * That is, if there are no tasks to handle and the current pool
     * size is equal to the currently configure max, the worker thread
     * just hangs around.  If the current pool size is greater than
     * the maximum the worker thread will exit; this is the
     * decreaseThreadPool case.
     */
    synchronized IDRATask getNextDRATask() throws InterruptedException
    {
        IDRATask task    = null;
        // Must be called from a pool worker thread, otherwise the cast fails.
        DRAWorkerThread worker = (DRAWorkerThread)Thread.currentThread();

        while (!Broker.exiting && m_workQueue.size() == 0 &&  // no work
	       m_currentPoolSize <= m_configMaxPoolSize ) 
	{

	    // The worker moves to the available list before it waits, so addDRATask counts it as able
	    // to take new work.
	    setWorkerAvailable(worker);
	    
            try  {
                wait();
            }
            catch (InterruptedException ex) {
		// remove worker from lists and pass the wake-up on
		workerThreadExiting(worker);
		// Passes on a notify this worker may have taken, so a queued task is not left without a
		// worker being woken.
		notify();
                throw ex;
            }
        }

        // Reached with no work only when exiting or over the maximum. Exiting here is how
        // decreaseThreadPool shrinks the pool, one worker per wake-up.
        if (Broker.exiting || m_currentPoolSize > m_configMaxPoolSize) {
            // broker is exiting or the pool is above the configured
            // max size; this worker goes away.
	    workerThreadExiting(worker);
	    if (DEBUG1)
		debug("getNextDRATask: threadExiting; "+worker+
		      " numBusy= "+m_busyThreads.size()+
		      " numAvailable= "+m_availableThreads.size());
	    // Chains the wake-up so another waiting worker also checks whether it should exit or take
	    // a task.
	    notify();
	    return null;
	}
        else {
            task = (IDRATask)m_workQueue.removeFirst(); 
	    setWorkerBusy(worker);
            return task;
        }
    }

    /**
     * notify task listener, if any, that a task has completed.
     */
    void taskCompleted(IDRATask task)
    {
	if (m_taskCompletionListener != null)
	    m_taskCompletionListener.taskCompleted(task);
    }

    /**
     * Simple worker thread .
     */
    class DRAWorkerThread extends DebugThread
    {
        private int      m_id;
        private IDRATask    m_currentTask = null;
        
	private boolean DEBUG1;

        DRAWorkerThread(int id)
        {
            super("DRAWorkerThread "+id);
            m_id = id;
	    
	    DEBUG1 = (debugFlags&0x40) > 0;
        }

	public void threadMain()
        {
            IDRATask task = null;
            long tasks = 0;

	    if (DEBUG1)
		debug("Starting");
	    
	    try {
		// Exits after the current task once Broker.exiting is set or the thread is interrupted.
		while (!Broker.exiting && !isInterrupted()) {		
                    if ((task = getNextDRATask()) == null)
                        break;

		    try {
			if (DEBUG)
			    debug("About to execute "+task.toString());
			task.execute();
			tasks++;
			if (DEBUG)
			    debug("Completed "+task.toString()+"; totTasks= "+tasks);
			if (DEBUG1 && tasks%m_mod == 0)
			    debug("totTasks= "+tasks);	
		    }
		    finally {
			// the listener is notified even if the task failed
			taskCompleted(task);
		    }
		}
	    }
	    catch (InterruptedException ie) {
		// interrupted; the thread exits
	    }
	    finally {
		// Runs on every exit path so the pool size stays correct even when a task throws.
		workerThreadExiting(this);
		if (DEBUG1)
		    debug("Exiting, broker exiting = "+
			  Broker.exiting+"; numTasksCompleted= "+tasks);
	    }
        }
    }

    // starts a worker thread; precondition: caller synch on this
    private void createNewWorkerThread()
    {	    		
	// Ids start at 1 and are never reused, so thread names stay unique for the life of the pool.
	DRAWorkerThread newWorker = new DRAWorkerThread(++m_workerId);
	m_currentPoolSize++;
        
        // Daemon threads do not keep the JVM alive if stopThreads is never called.
        newWorker.setDaemon(true);
        // Listed as available before it starts, so addDRATask can count it right away.
        m_availableThreads.add(newWorker);
        newWorker.start();
    }

    // increase pool if more pool and work available
    private boolean increaseThreadPool() 
    {
	boolean increased = false;

        // Adds only enough threads for the queued tasks that have no idle worker, and never goes
        // past the maximum. For example, 5 queued tasks, 2 available, current 3, maximum 4 adds
        // one thread.
        while (m_workQueue.size() > 0 && 
	       m_availableThreads.size() < m_workQueue.size() &&
	       m_currentPoolSize < m_configMaxPoolSize)
	{
            createNewWorkerThread();
	    increased = true;
        }

	return increased;
    }

    // decrease pool, wake-up a thread to go away
    private void decreaseThreadPool() 
    {
	if (m_configMaxPoolSize < m_currentPoolSize) {
	    int decrement =  m_currentPoolSize - m_configMaxPoolSize;
	    // Only idle workers can be woken to exit. Busy ones leave later, when they next ask for a
	    // task.
	    decrement = Math.min(decrement, m_availableThreads.size());
	    
	    for (int i=0; i < decrement; i++) {
		// Each notify wakes at most one waiting worker, which then sees the pool over the maximum
		// and exits.
		notify(); // passes to allow one to go away
	    }   
	}
    }
    
    // precondition: caller synch on this, worker in available list
    private void setWorkerBusy(DRAWorkerThread worker)
    {
	if (m_availableThreads.contains(worker)) {
	    m_availableThreads.remove(worker);
	    m_busyThreads.add(worker);
	}
    }
    
    // precondition: caller synch on this, worker in busy list
    private void setWorkerAvailable(DRAWorkerThread worker)
    {
	if (m_busyThreads.contains(worker)) {
	    m_busyThreads.remove(worker);
	    m_availableThreads.add(worker);		
	}
    }

}
