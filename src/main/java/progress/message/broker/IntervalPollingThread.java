/*
 * Daemon thread that wakes once per configured interval and calls onEndInterval on every
 * registered object. Registration is kept in a synchronized table, and each round takes a snapshot
 * of it before making the callbacks. An interval of zero or less turns the whole mechanism off:
 * the thread is never started, and registration does nothing.
 */
package progress.message.broker;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import progress.message.zclient.DebugThread;

//////////////////////////////
// Class IntervalPollingThread
//////////////////////////////

public class IntervalPollingThread extends DebugThread {
    private int m_pollingInterval;

    private Hashtable /*IIntervalCheck, IIntervalCheck */ m_monitoredObjects = null;

    IntervalPollingThread() {
        super("IntervalPollingThread");
        m_monitoredObjects = new Hashtable();
        // The setting is in seconds, so a value of 30 gives a 30000 ms sleep.
        m_pollingInterval = Config.ACKNOWLEDGE_MONITOR_INTERVAL * 1000;

        if (DEBUG) debug("Constructed; m_pollingInterval= " + m_pollingInterval);
    }

    public void startThread() {
        if (m_pollingInterval > 0) {
            setDaemon(true);
            start();
        }
        else if (DEBUG) {
            debug("startThread: Thread not started; Config.ACKNOWLEDGE_MONITOR_INTERVAL= " + Config.ACKNOWLEDGE_MONITOR_INTERVAL);
         }
    }

    ////////////////////////////
    // public methods
    ////////////////////////////

    public void register(IIntervalCheck monitoredObject) {
        // Skips registration when polling is off, so nothing accumulates in a table no thread
        // reads.
        if (m_pollingInterval <= 0) return;
        synchronized (m_monitoredObjects) {
            // The key and value are the same object, so a value lookup works here like a key
            // lookup.
            if (!m_monitoredObjects.contains(monitoredObject)) {
                m_monitoredObjects.put(monitoredObject, monitoredObject);
                if (DEBUG) debug("Registered " + monitoredObject + " size= " + m_monitoredObjects.size());
            }
        }
    }

    public void unregister(IIntervalCheck monitoredObject) {
        synchronized (m_monitoredObjects) {
            Object obj = m_monitoredObjects.remove(monitoredObject);
            if (DEBUG && obj != null) {
               debug("Unregistered " + obj + " size= " + m_monitoredObjects.size());
	    }
	}
    }

    public void threadMain() {
        IIntervalCheck monitoredObject;
        Enumeration elements = null;

        if (DEBUG) debug("Started");
        while (!Thread.interrupted()) {
            // break out of this thread if the system is going down
            if (Broker.getBroker().isInShutdown()) break;
            try {
                // The sleep comes first, so the first callbacks happen one full interval after
                // start.
                Thread.sleep(m_pollingInterval);

                // Copy the objects to be monitored into a temporary array.
                // Use list so that updates by processing objects do not modify the enumeration

                ArrayList monobjs = null;
                synchronized (m_monitoredObjects) {
                    // Skips to the next sleep and releases the lock on the way out.
                    if (m_monitoredObjects.size() == 0) continue;
                    monobjs = new ArrayList();
                    elements = m_monitoredObjects.elements();
                    while (elements.hasMoreElements()) {
                        monitoredObject = (IIntervalCheck) elements.nextElement();
                        monobjs.add(monitoredObject);
                    }
                }

                Iterator it = monobjs.iterator();
                while (it.hasNext()) {
                    monitoredObject = (IIntervalCheck) it.next();
                    // Callbacks run outside the lock, so they can register or unregister objects.
                    // An object removed after the snapshot is still called once in this round.
                    monitoredObject.onEndInterval();
                }
            }
            catch (InterruptedException ex) {
                // An interrupt during the sleep ends the thread. So does a broker shutdown,
                // checked at the top of each loop.
                break;
            }
        }
        
        if (DEBUG) debug("Exiting size= " + m_monitoredObjects.size());
    }
}
