/*
 * Runs queued remote restores one start at a time on a starter thread that is created on demand
 * and exits when idle. Two locks split the state: m_runningSyncObject guards the running and
 * shutdown flags, while the instance lock guards the queue, the active set and m_startingCC. The
 * instance lock's wait and notifyAll link enqueue, completion and cancellation to the starter
 * loop. cancelRemoteRestore either drops a queued context or ends an active one, then blocks until
 * the starter is no longer starting it.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.util.HashSet;
import java.util.LinkedList;

import progress.message.zclient.DebugObject;

/**
 * RemoteRestoreManager queues client contexts awaiting a remote restore and starts their
 * delivery from a single starter thread, as long as the number of active restores does not
 * exceed Config.REMOTE_RESTORE_THREAD_CAP.
 */
public class RemoteRestoreManager extends DebugObject implements Runnable {

    protected LinkedList s_remoteRestoreQueue = new LinkedList();
    /**
     * Contexts whose delivery has been started and not yet reported finished or cancelled; its
     * size is compared against the cap.
     */
    protected HashSet s_activeRemoteRestoreThreads = new HashSet();
    private Thread m_restoreStarterThread = null;
    /**
     * Once set, the starter loop stops, and no new work or thread is accepted.
     */
    private boolean m_isShutdown = false;
    /**
     * checkStartRestoreStarterThread creates a thread only while this is false; run() clears it on
     * exit.
     */
    private boolean m_isRunning = false;
    /**
     * After this long with nothing queued and nothing active, the starter thread ends.
     */
    private final long IDLE_TIMEOUT = 5 * 60 * 1000L; // ms, 5 minutes
    private Object m_runningSyncObject = new Object();
    /**
     * Context whose startDelivery is in progress on the starter thread; cancelRemoteRestore waits
     * while it equals the context being cancelled.
     */
    private IClientContext m_startingCC = null;

    
    public RemoteRestoreManager() {
        super("RemoteRestoreManager");
    }

    public void run() {

        if (DEBUG) {
            BrokerComponent.getComponentContext().logMessage("RemoteRestoreManager thread started.", 3);
        }

        boolean doRestart = false;
        try {
            
            while (!Broker.exiting && !Thread.currentThread().isInterrupted()) {
            
                synchronized(m_runningSyncObject) {
                    if (m_isShutdown) break;
                }
                
                
                IClientContext cc = null;
                
                synchronized (this) {
                    //first check to see if we can service any requests
                
                    if (s_remoteRestoreQueue.size() == 0 || (s_activeRemoteRestoreThreads.size()) > Config.REMOTE_RESTORE_THREAD_CAP) {
                        
                        int activeCount = s_activeRemoteRestoreThreads.size();
                        
                        // Woken early by enqueue, completion or cancellation through notifyAll; an
                        // interrupt from shutdown ends the loop through the catch below.
                        wait(IDLE_TIMEOUT);
                        // Worked case: if the queue is still empty after the wait, the thread
                        // stays when restores are active now or were active before waiting; only
                        // when both counts are 0 does it break and exit.
                        if (s_remoteRestoreQueue.size() == 0) {

                            // nothing to do on the queue
                            // if there are still active threads, hang around
                            // if the activecount has gone down, hang around
                            
                            if (s_activeRemoteRestoreThreads.size() != 0 || activeCount != 0) {
                                continue;
                                
                            } else {
                                // the idle timeout expired, restart the thread when work is enqueued
                                break;
                            }
                        }
                        
                    } // fall through to ensure the cap still applies 
                    
                    // Also reached when the queue was non-empty, so the cap is checked again after
                    // any wait; a full active set loops back to waiting.
                    if(s_activeRemoteRestoreThreads.size() > Config.REMOTE_RESTORE_THREAD_CAP) {
                        continue;
                    }
                    // The queue is non-empty here: each path to this line either found it
                    // non-empty before waiting or checked it again after.
                    cc = (IClientContext)(s_remoteRestoreQueue.removeFirst());
                    s_activeRemoteRestoreThreads.add(cc);
                    // Set under the lock so cancelRemoteRestore can see which context is being
                    // started.
                    m_startingCC  = cc;
                }

                if (m_startingCC != null) {
                    try {
                        if (DEBUG) {
                            BrokerComponent.getComponentContext().logMessage(this + ": Starting delivery for: " + m_startingCC, 3);
                        }
                        // Called outside the instance lock, so cancelRemoteRestore and
                        // remoteRestoreDone, which need that lock, can run while delivery starts.
                        m_startingCC.startDelivery(null);
                    } finally {
                        synchronized (this) {
                            m_startingCC = null;
                            notifyAll(); // wakes cancelRemoteRestore() callers waiting for this cc
                        }
                    }
                }
                
            }
        } catch(InterruptedException ie) {
            // interrupted while waiting; exit the thread
        } finally {
            synchronized(m_runningSyncObject) {
                if (DEBUG) {
                    BrokerComponent.getComponentContext().logMessage(this + ": Exiting RemoteRestoreManager thread", 3);   
                }
                m_isRunning = false;
                // Restart only when the exit was not requested; checkStartRestoreStarterThread
                // then starts a new thread only if work is queued, so an idle exit with an empty
                // queue leaves no thread running.
                if (!Broker.exiting && !m_isShutdown) {
                    doRestart = true;
                }
            }
            if (doRestart) {
                checkStartRestoreStarterThread();    
            }
        }
    }

    public void shutdown() {
        synchronized(m_runningSyncObject) {
            m_isShutdown = true;
            // The interrupt breaks a wait in run(); the shutdown flag stops the loop at its next
            // check.
            if (m_restoreStarterThread != null && m_isRunning && m_restoreStarterThread.isAlive()) {
                try {
                    m_restoreStarterThread.interrupt();
                } catch(Exception ex) {
                }
            }
        }
    }
    
    void enqueueRemoteRestore(IClientContext cc) {
        synchronized(m_runningSyncObject) {
            if (m_isShutdown || Broker.exiting) {
                return;
            }
        }
        synchronized (this) {
            // A context that is already queued or already active is not added again.
            if (s_activeRemoteRestoreThreads.contains(cc) || s_remoteRestoreQueue.contains(cc)) {
                return;
            }
            s_remoteRestoreQueue.addLast(cc);
            if (DEBUG) {
                BrokerComponent.getComponentContext().logMessage(this + ": Enqueued remote restore for: " + cc, 3);
            }
            notifyAll();
        }
        checkStartRestoreStarterThread();
    }
    
    private void checkStartRestoreStarterThread() {

        boolean needStart = false;

        synchronized (this) {
            // Checked under the instance lock, which is released before m_runningSyncObject is
            // taken, so this method never holds both locks at once.
            if (s_remoteRestoreQueue.size() > 0) {
                needStart = true;
            }
        }

        if (!needStart) {
            return;
        }

        synchronized (m_runningSyncObject) {
            if (!m_isRunning && !Broker.exiting && !m_isShutdown) {
                m_isRunning = true;
                if (DEBUG) {
                    BrokerComponent.getComponentContext().logMessage(this + ": Starting RemoteRestoreStarter", 3);
                }
                try {
                    // The manager itself is the Runnable; the thread is named by toString().
                    m_restoreStarterThread = new Thread( this, toString() );
                    m_restoreStarterThread.start();
                } catch(Throwable thrown) {
                    BrokerComponent.getComponentContext().logMessage( thrown, 2 );
                }
            }
        }
    }
    
    synchronized void cancelRemoteRestore(IClientContext cc) {
        if (s_remoteRestoreQueue.remove(cc)) {
            if (DEBUG) {
                BrokerComponent.getComponentContext().logMessage(this + ": Cancelled remote restore for: " + cc, 3);
            }
        } else {
            // A context that is not queued is active or already finished; removing it from the
            // active set frees its slot and wakes the starter.
            remoteRestoreDone(cc);
            // if the Remote Restore Thread is cancelling itself, then we can carry on without blocking,
            // otherwise we block here until it actually gets done.
            if (Thread.currentThread() != m_restoreStarterThread) {
                boolean interrupted = false;
                // wait() releases the lock so the starter can clear m_startingCC in its finally
                // block and notify.
                while(m_startingCC == cc) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // An interrupt does not end the wait early; it is remembered and restored
                        // afterwards.
                        interrupted = true;
                    }
                }
                if (interrupted) {
                    // restore the interrupt status
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    synchronized void remoteRestoreDone(IClientContext cc) {
        
        // Only an actual removal notifies, so a repeated or unknown completion has no effect.
        if (s_activeRemoteRestoreThreads.remove(cc)) {
            if (DEBUG) {
                BrokerComponent.getComponentContext().logMessage(this + ": Remote restore finished for: " + cc, 3);
            }
            notifyAll();
            
        }
    }

    public String toString() {
        return "RemoteRestoreManager";
    }

}
