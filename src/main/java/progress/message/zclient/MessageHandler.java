/*
 * Wraps a user handler and keeps its subject bindings in m_bindings, each pointing at a container
 * from m_handlerContainers whose bind count tracks how many bindings share it. Bindings are
 * registered with a Connection only while one is assigned: assignConnection replays them all and
 * deassignConnection removes them. Messages reach the handler in one of two ways. In no-thread
 * mode the container calls deliverToClient on the caller's thread. Otherwise envelopes are queued
 * and SessionMessageProcessor threads drain them through doNextWorkItem, each using its own
 * Session.
 */
package progress.message.zclient;

import java.util.Vector;

import progress.message.client.EGeneralException;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.EParameterIsNull;
import progress.message.client.EUnusableConnection;

/** 
 * @exclude
 */
public class MessageHandler implements IMessageHandler
{
    private IMessageHandler  m_handler;
    private Vector           m_bindings;
    private Vector           m_handlerContainers;
    private HandlerIHandlerContainer m_defHandlerContainer;
    private boolean          m_guaranteed;
    private MessageHandlerQueue          m_queue;
    private boolean          m_internalsys;
    private boolean          m_jms                   = false;
    private boolean          m_noThread              = false;
    private int              m_numSMPThreads         = 1;
    private Session[]        m_SMPSessions;
    private SessionMessageProcessor[] m_threads;

    private Connection       m_conn;

    private String m_name;
    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        m_name = name;
    }

    private boolean m_okToInterrupt = true;

    public boolean isOkToInterrupt() {
        return m_okToInterrupt;
    }

    public void setOkToInterrupt(boolean okToInterrupt) {
        m_okToInterrupt = okToInterrupt;
    }

    private boolean m_interrupted = false;

    public boolean wasInterrupted() {
        return m_interrupted;
    }

    public void setInterrupted(boolean interrupted) {
        m_interrupted = interrupted;
    }


    /**
     * Setting the thread count to 0 makes assignConnection build one Session and start no dispatch
     * threads.
     */
    public MessageHandler(IMessageHandler mh, boolean jms, boolean noThread) 
    {
        this(mh);
        m_jms = jms;
        m_noThread = noThread;
        if (noThread) {
            m_numSMPThreads = 0;
        }
    }

    public MessageHandler(IMessageHandler mh, boolean jms) 
    {
        this(mh);
        m_jms = jms;
    }

    public MessageHandler(IMessageHandler mh) 
    {
        m_handler = mh;
        m_bindings = new Vector();
        m_handlerContainers = new Vector();
        m_guaranteed = false;
        m_queue = new MessageHandlerQueue();
        m_internalsys = false;
        m_conn = null;
        // The default container pairs this handler with itself and starts at bind count 1.
        // bind(subject) then finds it by equality and raises the count to 2, so it is not listed
        // twice. Unbinding lowers the count back to 1, so it is never removed.
        m_defHandlerContainer = new HandlerIHandlerContainer(this, this);
        m_defHandlerContainer.incBindCount();
        m_handlerContainers.addElement(m_defHandlerContainer);
        filterInternal(m_internalsys);
    }
    
    public MessageHandler()
    {
        this(null);
    }

    /**
     * Only takes effect if called before assignConnection, which sizes the thread and session
     * arrays from this count.
     */
    public void setNumSMPThreads(int num) {
        m_numSMPThreads = num;
    }

    public void doNextWorkItem(int threadid) throws InterruptedException {
        Envelope tempEnv;
        IMessageHandler tempImh;
        // The envelope and its target handler are taken together under the queue lock so the pair
        // stays matched when several threads dequeue at once.
        synchronized (m_queue) {
            tempEnv = m_queue.nextEnvelope();
            tempImh = m_queue.nextIHandler();
         }
        try {
            // Thread ids start at 1, so thread n uses session n-1. A RuntimeException from the
            // handler is logged and the thread goes on.
            tempImh.handleMessage(m_SMPSessions[threadid - 1], tempEnv);
        }
        catch (RuntimeException e) {
            SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
        }
        // handlerDone is skipped for JMS handlers and for a thread that has been interrupted.
        if (!m_jms && !Thread.currentThread().isInterrupted()) {
            tempEnv.handlerDone(m_guaranteed);
        }
        tempEnv = null;
        tempImh = null;
    }

    /**
     * Needs m_SMPSessions, which only assignConnection builds. The JMS rule for handlerDone is the
     * same as in doNextWorkItem.
     */
    public void deliverToClient(Envelope env, IMessageHandler imh) {
        try {
            // We don't pass the thread id from the message handler
            // to the user specified handler, we always pass 0
        	imh.handleMessage(m_SMPSessions[0], env);
        }
        catch (RuntimeException e) {
            SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
        }
        if (!m_jms) {
            env.handlerDone(m_guaranteed);
        }
    }

    public final void bind(String subject) 
        throws EGeneralException, EInvalidSubjectSyntax 
    {
        bind(subject, (IMessageHandler)this);
    }

    public final void bind(ISubject subject) 
        throws EGeneralException, EInvalidSubjectSyntax 
    {
        bind(subject, (IMessageHandler)this);
    }

    public final void bind(String subject, IMessageHandler ihandler) 
        throws EGeneralException, EInvalidSubjectSyntax 
    {
        bind(new Subject(subject), ihandler);
    }
    
    public final synchronized void bind(ISubject subject, IMessageHandler ihandler) 
        throws EGeneralException, EInvalidSubjectSyntax 
    {
        // A null subject makes no binding, and a null handler means this handler itself.
        if (subject != null) {
            if (ihandler == null) {
                ihandler = (IMessageHandler)this;
            }
            HandlerIHandlerContainer hih = new HandlerIHandlerContainer(this, ihandler);
            // An equal container already in use replaces the new one, so every binding for the
            // same handler pair shares one bind counter.
            int i = m_handlerContainers.indexOf(hih);
            if (i > -1) {
                hih = (HandlerIHandlerContainer)m_handlerContainers.elementAt(i);
            }
            HandlerBinding hb = new HandlerBinding(subject, hih);
            // A repeated subject and container pair is ignored. The connection is told before the
            // binding is recorded, so if addSubject throws, nothing is recorded.
            if (!m_bindings.contains(hb)) {
                if (m_conn != null) {
                    m_conn.addSubject(subject, hih);
                }
                m_bindings.addElement(hb);
                // A count of 1 means the container is newly in use, so it is listed now.
                if (hih.incBindCount() == 1) {
                    m_handlerContainers.addElement(hih);
                }
            }
        }
    }
    
    public final void unbind(String subjectExp) 
    {
        unbind(new Subject(subjectExp));
    }

    public final synchronized void unbind(ISubject subject) 
    {
        // Walks backwards so removing an element does not skip the next one. Every binding with an
        // equal subject is removed, whatever its handler.
        for (int i=m_bindings.size()-1; i >= 0; i--) {
            HandlerBinding hb = (HandlerBinding)m_bindings.elementAt(i);
            if (hb.getSubject().equals(subject)) { 
                m_bindings.removeElementAt(i);
                HandlerIHandlerContainer hih = hb.getHandlerIHandler();
                // The container leaves the list once its last binding is gone.
                if (hih.decBindCount() == 0) {
                    m_handlerContainers.removeElement(hih);
                }
                if (m_conn != null) {
                    m_conn.removeSubject(subject, hih);
                }
            }
        }
    }

    public final void unbind(String subject, IMessageHandler ihandler) 
    {
        unbind(new Subject(subject), ihandler);
    }

    public final synchronized void unbind(ISubject subject, IMessageHandler ihandler) 
    {
        // Matches by building a binding equal to the stored one. Only the first match is removed.
        int i = m_bindings.indexOf(new HandlerBinding(subject, new HandlerIHandlerContainer(this, ihandler)));
        if (i > -1) {
            HandlerBinding hb = (HandlerBinding)m_bindings.elementAt(i);
            HandlerIHandlerContainer hih = hb.getHandlerIHandler();
            m_bindings.removeElementAt(i);
            if (hih.decBindCount() == 0) {
                m_handlerContainers.removeElement(hih);
            }
            if (m_conn != null) {
                m_conn.removeSubject(subject, hih);
            }
        }
    }
    
    public final synchronized void setGuaranteed(boolean on) 
    {
        m_guaranteed = on;
    }

    public final synchronized boolean isGuaranteed() 
    {
        return m_guaranteed;
    }

    public final synchronized IMessageHandler replaceHandler(IMessageHandler mh)
        throws EParameterIsNull, EGeneralException
    {
        if (mh == null) {
            throw new EParameterIsNull("userMessageHandler");
        }
        // Returns the old handler; handleMessage uses the new one from its next call.
        IMessageHandler oldHandler = m_handler;
        m_handler = mh;
        return oldHandler;
    }

    public IMessageHandler getHandler()
    {
        return m_handler;
    }

    public final synchronized void filterInternal(boolean applyfilter) 
    {
        m_internalsys = applyfilter;
    }

    public boolean getFilterStatus() 
    {
        return m_internalsys;
    }

    /**
     * Passes the message on to the wrapped handler, if there is one.
     */
    public void handleMessage(Session s, Envelope env) 
    {
        if (m_handler != null) {
            m_handler.handleMessage(s, env);
        }
    }

    void newMessage(Envelope env, int msgno) 
    {
        m_defHandlerContainer.newMessage(env, msgno);
    }

    void newMessage(Envelope env) 
    {
        m_defHandlerContainer.newMessage(env);
    }

    synchronized void assignConnection(Connection c) 
        throws EUnusableConnection, EGeneralException 
    {
        // Moving to a new connection first detaches this handler from the previous one.
        if (m_conn != null) {
            m_conn.removeMessageHandler(this);
        }
        m_conn = c;
        if (m_numSMPThreads == 0) {
            m_SMPSessions = new Session[1];
            m_SMPSessions[0] = new Session(c);
        }
        else {
            // Set up the dispatch threads
            m_threads = new SessionMessageProcessor[m_numSMPThreads];
            m_SMPSessions = new Session[m_numSMPThreads];
            for (int i = 0; i < m_numSMPThreads; i++) {
                // Each thread is labelled with the security context's user id and the application
                // id joined by a colon, or with the application id alone when there is no security
                // context.
                m_threads[i] = new SessionMessageProcessor(this, i + 1, 
                                                           m_conn.getSecurityContext() != null ? 
                                                           (m_conn.getSecurityContext().getUid() + ":" + m_conn.getApplicationId()) : 
                                                           m_conn.getApplicationId());
                m_SMPSessions[i] = new Session(c);
                m_threads[i].start();
            }
        }
        FastVector badBindings = null;
        for (int i=m_bindings.size()-1; i >= 0; i--) {
            HandlerBinding hb = (HandlerBinding)m_bindings.elementAt(i);
            try {
                c.addSubject(hb.getSubject(), hb.getHandlerIHandler());
            }
            catch (EInvalidSubjectSyntax e) {
                // Bindings with invalid subject syntax are collected rather than unbound inside
                // this loop, so the loop's indexes stay valid.
                if (badBindings == null) {
                    badBindings = new FastVector();
                }
                badBindings.addElement(hb);
            }
        }
        if (badBindings != null) {
            for (int i=0; i < badBindings.m_count; i++) {
                HandlerBinding hb = (HandlerBinding)badBindings.m_data[i];
                // Unbinds by subject and the user-level handler of the binding's container,
                // matching how bind created it.
                unbind(hb.getSubject(), hb.getHandlerIHandler().getIHandler());
            }
        }   
    }

    synchronized void deassignConnection()
    {
        if (m_conn == null) {
            return;
        }
        for (int i=m_bindings.size()-1; i >= 0; i--) {
            HandlerBinding hb = (HandlerBinding)m_bindings.elementAt(i);
            m_conn.removeSubject(hb.getSubject(), hb.getHandlerIHandler());
        }
        if (m_numSMPThreads == 0) {
            m_SMPSessions[0] = null;
        }
        else {
            for (int i = 0; i < m_numSMPThreads; i++) {
                // When interruption is not allowed, the threads are not shut down and only the
                // interrupted flag is set.
                if (isOkToInterrupt()) {
                    m_threads[i].shutdown();
                }
                else {
                    setInterrupted(true);
                }
                m_SMPSessions[i] = null;
            }
        }
        if (m_queue != null) {
            synchronized (m_queue) {
                // Wakes any thread waiting on the queue's monitor so it can see the connection is
                // gone.
                m_queue.notifyAll();
            }
        }
        m_conn = null;
        // With the count reset to 0, a later assignConnection builds one Session and no threads
        // unless setNumSMPThreads is called again.
        m_numSMPThreads = 0;
        m_threads = null;
    }


    public MessageHandlerQueue getMessageQueue()
    {
        return m_queue;
    }

    public int getQueueSize() 
    {
        return m_queue.getQueueSize();
    }
    
    public synchronized Session getSession()
    {
        // Zero or one dispatch thread means one session. With more there is no single session to
        // return, so the stack is dumped and null returned.
        if (m_numSMPThreads <= 1) {
            return m_SMPSessions[0];
        }
        else {
            Thread.dumpStack();
            return null;
        }
    }

    boolean isVisible() { return true; }

    boolean isNoThread() { return m_noThread; }

    boolean isJMS() { return m_jms; }

    
    // Returns the subject check result cached in the envelope.
    boolean checkSubjectIntegrity(Envelope env) {
        // Reads the subject check result already stored on the envelope; no check is done here.
        return (env.m_subject_ok);
    }
}
