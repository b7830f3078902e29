package progress.message.broker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import com.bradetec.mq.components.BrokerComponent;
import progress.message.util.LinkedList;
import progress.message.util.ListNode;
import progress.message.zclient.DebugObject;

/**
 * Handles postponed msgsaver requests 
 */
public class PostponedMsgSaver extends DebugObject implements Runnable
{

    private MsgSaver m_msgSaver = null;
    private LinkedList m_ops = new LinkedList();

    private HashMap m_idToOplist = new HashMap();
    private int m_count = 0;

    /** Flush operations whose callers are waiting for completion. */
    private ArrayList m_flushOps = new ArrayList();

    /** Set to true when PostponedMsgSaver has been started */
    private boolean m_isRunning = false;
    /** Set to true during shutdown. */
    private volatile boolean m_isShutdown = false;

    /** Single thread that dequeues and executes ops. */
    private Thread m_postponedMsgSaverThread = null;

    /** Each time we create a new thread, increment the counter, make this part
     * of the thread's name.
     */
    private int m_threadCount;

    /* The default time out in msecs after which the we exit if we do not
     * receive any more requests. We will be restarted when we get a new
     * request.
     */
    private static final int SERVICE_TIME_OUT = 300000;

    public PostponedMsgSaver(MsgSaver msgSaver)
    {
        super("PostponedMsgSaver");
        m_msgSaver = msgSaver;
    }

    /**
     * Start the thread, but if the broker is shutting down, if we already
     * have a  thread running, or if this service has been shutdown, don't
     * start another.
     */
    public synchronized void checkStartThread()
    {
        if (m_isRunning == true || Broker.exiting || m_isShutdown == true)
            return;

        ++m_threadCount;
        m_postponedMsgSaverThread =
            new Thread(this, "Postponed Message Saver " + m_threadCount);
        m_postponedMsgSaverThread.start();
        m_isRunning = true;

        if (DEBUG)
            debug("checkStartThread: Started thread " + m_postponedMsgSaverThread.getName());
    }

    /**
     * This service is shutting down.  Wake up the thread and make it
     * go away.
     */
    public synchronized void shutdown()
    {
        m_isShutdown = true;

        if (m_isRunning == true && m_postponedMsgSaverThread.isAlive())
            m_postponedMsgSaverThread.interrupt();

        Iterator it = m_flushOps.iterator();
        while (it.hasNext())
        {
            PostponedMsgFlushOp flushOp = (PostponedMsgFlushOp)it.next();
            synchronized (flushOp)
            {
                flushOp.notifyAll();
            }
        }
    }

    public void run()
    {
        IPostponedOperation op = null;
        long numOps = 0;

        try
        {
            if (DEBUG)
                debug("Thread starting " + Thread.currentThread().getName());

            while (true)
            {
                if (Broker.exiting ||
                    Thread.currentThread().isInterrupted() ||
                    m_isShutdown == true)
                {
                    return;
                }

                op = getNextOp();

                if (op == null)
                    break;

                // Perform the operation; a failed one is reported and the ones
                // queued after it still run
                try
                {
                    m_msgSaver.performPostponedOperation(op);
                }
                catch (RuntimeException e)
                {
                    BrokerComponent.logMessage(e, BrokerComponent.getLevelSevere());
                }
                ++numOps;
                if (DEBUG && (numOps % 100) == 0)
                {
                    debug("run: numOps= " +  numOps + " " + Thread.currentThread().getName());
                }
            } // while (true)

        }
        catch (InterruptedException e)
        {
        }
        catch (RuntimeException e)
        {
        }
        finally
        {
            if (DEBUG)
            {
                debug("run: Exiting PostponedMsgSaver; numOps= " +  numOps +
                    " thread= " + Thread.currentThread().getName());
            }
            threadExiting(Thread.currentThread());
        }
    }

    public synchronized void performPostponedOperation(IPostponedOperation op)
    {
        if (m_isShutdown == true || Broker.exiting)
            return;

        ListNode node = m_ops.append(op);
        long id = op.getId();

        if (id != -1)
        {
            Long ID = new Long(id);
            ArrayList list = (ArrayList)m_idToOplist.get(ID);
            if (list == null)
            {
                list = new ArrayList();
                m_idToOplist.put(ID, list);
            }
            list.add(node);
            m_count++;
        }

        checkStartThread();
        notifyAll();
    }

    /**
     * This method cancels the scheduled operations identified by the ID.
     */
    public void cancel(long id) throws InterruptedException
    {
        Long ID = new Long(id);
        ArrayList canceledOpList = null;

        synchronized (this)
        {
            canceledOpList = (ArrayList)m_idToOplist.get(ID);
            if (canceledOpList != null)
            {
                int size = canceledOpList.size();
                m_count -= size;
                m_idToOplist.remove(ID);
                Iterator it = canceledOpList.iterator();
                while (it.hasNext())
                {
                    ListNode node = (ListNode)it.next();
                    m_ops.remove(node);
                }
                if (DEBUG)
                {
                    debug("cancel: canceled " + size + " ID= " + ID +
                        " totalOps= " + m_ops.count());
                }
            }
        }

        if (canceledOpList != null)
        {
            while (canceledOpList.size() > 0)
            {
                ListNode node = (ListNode)canceledOpList.remove(0);
                IPostponedOperation op = (IPostponedOperation)node.obj;
                op.postProcess();
            }
        }
    }

    /**
     * This method makes sure all the operations on the postponed queue
     * earlier than this request are executed. this method will block
     * till the flush operation is completed.  
     */
    public void flush() throws InterruptedException
    {
        PostponedMsgFlushOp op = null;
        synchronized (this) 
        {
            if (m_isRunning == false || m_isShutdown == true)
                return;

            op = new PostponedMsgFlushOp();
            performPostponedOperation(op);
            m_flushOps.add(op);
        }
        if (DEBUG)
            debug("flush: Enqueued flush request");

        try
        {
            synchronized(op)
            {  // Now wait for the completion of these operations
                while (op.isCompleted() == false &&
                        !m_isShutdown &&
                        !Broker.exiting &&
                        !Thread.currentThread().isInterrupted())
                {
                    op.wait();   // Wait till we are notified that we are done.
                    if (m_isShutdown)
                        break;
                }
            }
        }
        finally
        {
            synchronized (this)
            {
                m_flushOps.remove(op);
            }
        }
        if (DEBUG)
            debug("Flush completed");
    }

    final class PostponedMsgFlushOp implements IPostponedOperation
    {
        boolean flushCompleted = false;

        // This method is called when the event is being processed. We set a
        // flag and notify the waiting thread of completion of this event
        public void preProcess()
        {
            synchronized (this)
            {
                flushCompleted = true;
                this.notifyAll();
            }
        }

        public void postProcess()
        {
        }

        public boolean isPostProcessed()
        {
            return false;
        }

        public MsgSaverOp getOperation()
        {
            return null;
        }

        public long getId()
        {
            return -1;
        }

        public int memsize()
        {
            return 0;
        }

        boolean isCompleted()
        {
            return flushCompleted;
        }

        public String toString()
        {
            return "PostponedMsgFlushOp ";
        }
    }

    /**
     * Release the thread/service if there have not been any requests for more
     * than  SERVICE_TIME_OUT msecs or we are in the process of shutting down.
     * In that case the calling thread is marked as exiting and null is returned.
     */
    private synchronized IPostponedOperation getNextOp() throws InterruptedException
    {
        Thread caller = Thread.currentThread();

        while (m_ops.isEmpty() == true &&
               Broker.exiting == false &&
               Thread.currentThread().isInterrupted() == false &&
               m_isShutdown == false)
        {
            wait(SERVICE_TIME_OUT);

            if (m_ops.isEmpty() == true)
            {
                threadExiting(caller);
                if (DEBUG)
                    debug("getNextOp: PostponedMsgSaver timed out ");
                return null;
            }
        }

        if (Broker.exiting == true ||
          Thread.currentThread().isInterrupted() == true ||
              m_isShutdown == true)
        {
            threadExiting(caller);
            return null;
        }

        IPostponedOperation op = (IPostponedOperation)m_ops.dequeue();
        long opid = op.getId();

        if (opid != -1)
        {
            Long ID = new Long(op.getId());

            ArrayList list = (ArrayList)m_idToOplist.get(ID);
            if (list != null)
            {
                if (list.size() > 0)
                {
                    list.remove(0);
                    m_count--;
                    if (list.size() == 0)
                        m_idToOplist.remove(ID);
                }
                else
                {
                    if (DEBUG)
                        debug("******** getNextOp: Removed op from m_ops; no corresponding op; id= " + ID);
                }
            }
            else
            {
                if (DEBUG)
                    debug("******** getNextOp: Removed op from m_ops; no corresponding id; id= " + ID);
            }
        }
        return op;
    }

    /**
     * We use this to determine whether we need to start a new thread.
     */
    private synchronized void threadExiting(Thread t)
    {
        if (m_isRunning == true &&
            t != null &&
            t == m_postponedMsgSaverThread)
        {
            m_isRunning = false;

            if (DEBUG)
                debug("threadExiting: " + t.getName());
        }
    }

}  // PostponedMsgSaver
