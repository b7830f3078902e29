package com.zenvenix;

import com.zenvenix.imp.ObjectManager;

import java.util.Properties;

/**
 * A session: the context in which databases are opened and transactions run. Threads join a
 * session to work in it; a thread belongs to at most one session at a time.
 */
public abstract class Session {

    private static final ThreadLocal current = new ThreadLocal();
    private static int sessionCounter = 0;

    private final String name;
    private boolean active = true;

    protected Session(String name) {
        if (name == null) {
            synchronized (Session.class) {
                name = "Session-" + (++sessionCounter);
            }
        }
        this.name = name;
    }

    /**
     * Creates a session; the creating thread is not joined to it.
     *
     * @param host the server host, null for the local storage
     * @param properties session properties, may be null
     */
    public static Session create(String host, Properties properties) {
        return create(host, properties, null);
    }

    /** Creates a session with the given name. */
    public static Session create(String host, Properties properties, String name) {
        if (properties == null) {
            properties = new Properties();
        }
        return new ObjectManager(host, properties, name);
    }

    /** Returns the session the current thread has joined, or null. */
    public static Session getCurrent() {
        return (Session) current.get();
    }

    /** Detaches the current thread from its session, if any. */
    public static void leave() {
        current.remove();
    }

    /** Joins the current thread to this session. */
    public void join() {
        assureActive("join");
        Session s = getCurrent();
        if (s == this) {
            return;
        }
        if (s != null) {
            throw new WrongSessionException("The thread " + Thread.currentThread()
                    + " is already associated with session " + s.getName() + ".");
        }
        current.set(this);
    }

    public String getName() {
        return name;
    }

    public synchronized boolean isActive() {
        return active;
    }

    /** Throws NoSessionException when this session has been terminated. */
    public synchronized void assureActive(String operation) {
        if (!active) {
            throw new NoSessionException("Attempt to " + operation + " session " + name
                    + " which has been terminated.");
        }
    }

    /** Ends this session, aborting a transaction in progress and closing its databases. */
    public void terminate() {
        terminate(false);
    }

    public void terminate(boolean failOver) {
        synchronized (this) {
            if (!active) {
                return;
            }
            abortTransactionInTerminate();
            terminateInternal();
            active = false;
        }
        if (getCurrent() == this) {
            leave();
        }
    }

    public String toString() {
        return "Session " + name;
    }

    /** The transaction in progress in this session. */
    public abstract Transaction currentTransaction();

    /** Whether a transaction is in progress in this session. */
    public abstract boolean inTransaction();

    public abstract Properties getCounters(boolean reset);

    public abstract Properties getSessionProperties();

    public abstract String getSessionProperty(String name);

    public abstract void addTransactionSynchronization(TransactionSynchronization sync);

    public abstract void removeTransactionSynchronization(TransactionSynchronization sync);

    protected abstract void abortTransactionInTerminate();

    protected abstract void terminateInternal();
}
