package progress.message.broker;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.security.pcs.AbstractCipherSuite;

import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverter;
import progress.message.msg.MgramConstants;
import progress.message.msg.MgramFactory;
import progress.message.util.ICompressionFactory;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISubject;
import progress.message.zclient.ISubjectFilter;
import progress.message.zclient.Sender;

/**
 * The thread that writes a broker connection's mgrams to its socket. It sends first the mgrams
 * handed to it directly (replies, acks, pings), then what the out queues of the client contexts
 * connected on the connection's channels give, in the mgram version the client speaks. A write
 * can also be made at once on the caller's thread (sendThrough). When the socket fails the
 * connection is closed, which its listener notices.
 */
public class AgentSender extends Sender implements IReenqueuer
{
    private final AgentConnection m_con;
    /**
     * m_writeLock orders every stream write and stream change. 'this' guards m_direct, m_work,
     * m_withdrawn and the converter. The lock order is always m_writeLock then this, never the
     * reverse.
     */
    private final Object m_writeLock = new Object();
    /**
     * Mgrams handed over directly. The thread always sends these before anything from a client
     * context's queue.
     */
    private final LinkedList m_direct = new LinkedList();
    /** client contexts by channel (Integer) */
    private final Hashtable m_ccs = new Hashtable();
    /** queue messages taken back to their queue: not to be sent any more (tracking numbers) */
    private final HashSet m_withdrawn = new HashSet();

    /**
     * Opened on the first write. convertStream replaces it with a compressing stream.
     */
    private OutputStream m_os;
    /**
     * Set to null whenever the version, protection or stream changes, and rebuilt at the next
     * write. Its secure stream wraps m_os.
     */
    private IMgramConverter m_converter;
    private byte m_clientMgramVersion = (byte) 26;
    private IMessageProtection m_mp;

    private volatile boolean m_started = false;
    private volatile boolean m_abort = false;
    private volatile boolean m_failed = false;
    /**
     * Guarded by this. Every notify sets it, so work arriving between the queue checks and the
     * wait is not lost.
     */
    private boolean m_work = false;

    /** the last mgrams written, for the diagnostics dump */
    private final LinkedList m_history = new LinkedList();
    private static final int HISTORY_SIZE = 20;

    public AgentSender(AgentConnection con)
    {
        super("AgentSender");
        m_con = con;
        setDaemon(true);
    }

    public void start()
    {
        // Set before the thread runs, so no later send writes on the caller's thread.
        m_started = true;
        super.start();
    }

    public boolean startIfNotStartedOrShutdown()
    {
        boolean started = super.startIfNotStartedOrShutdown();
        if (started)
            m_started = true;
        return started;
    }

    public boolean isStarted()
    {
        return m_started;
    }

    /** The sender stops at its next turn without writing anything more. */
    public void setAbort()
    {
        m_abort = true;
    }

    // ------------------------------------------------------------------ client contexts

    /** A client context now sends on the given channel of this connection. */
    public void connect(IClientContext cc, int channel)
    {
        m_ccs.put(Integer.valueOf(channel), cc);
        notifySender();
    }

    /** The client contexts of the connection's channels. */
    public Enumeration getCCs()
    {
        // A clone, so the caller can walk it while contexts connect or go.
        return ((Hashtable) m_ccs.clone()).elements();
    }

    /**
     * A client context goes away: the sender no longer takes its messages. With sync (the
     * registrar's withFlush) what the context has queued is written out first. Once the context of
     * channel 0 (the connection's own) goes, the thread stops; with sync, the caller waits for it.
     */
    public void kill(IClientContext cc, boolean sync)
    {
        boolean last = false;
        // The flush comes before the entry is removed: flush finds the context's channel through
        // m_ccs.
        if (sync)
            flush(cc);
        synchronized (m_ccs)
        {
            Enumeration keys = m_ccs.keys();
            while (keys.hasMoreElements())
            {
                Object k = keys.nextElement();
                if (m_ccs.get(k) == cc)
                {
                    m_ccs.remove(k);
                    // Channel 0 is the connection's own context. Its removal stops the sender even
                    // while other channels remain.
                    if (((Integer) k).intValue() == 0)
                        last = true;
                }
            }
            if (m_ccs.isEmpty())
                last = true;
        }
        if (last)
        {
            shutdown();
            notifySender();
            // The sender never joins itself, which would block for the whole timeout. Otherwise
            // the caller waits at most 5 s.
            if (sync && isAlive() && Thread.currentThread() != this)
            {
                try
                {
                    join(5000);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
            }
        }
        else
            notifySender();
    }

    /** Writes out the mgrams a client context still has queued, on the caller's thread. */
    private void flush(IClientContext cc)
    {
        Object[] entries;
        synchronized (m_ccs)
        {
            entries = m_ccs.entrySet().toArray();
        }
        for (int i = 0; i < entries.length; i++)
        {
            java.util.Map.Entry e = (java.util.Map.Entry) entries[i];
            if (e.getValue() != cc)
                continue;
            try
            {
                IMgram m;
                while (!m_failed && !cc.isMgramQueueEmpty() && (m = cc.getNextMgram()) != null)
                {
                    synchronized (this)
                    {
                        // Each tracking number withdraws one mgram: the remove both tests and
                        // clears it.
                        if (m.isGuarenteed() && m_withdrawn.remove(Long.valueOf(m.getGuarenteedTrackingNum())))
                            continue;
                    }
                    write(m, ((Integer) e.getKey()).intValue(), cc);
                }
                synchronized (m_writeLock)
                {
                    if (m_os != null)
                        m_os.flush();
                }
            }
            catch (IOException ex)
            {
                // The failure is only marked; every later write stops on m_failed.
                m_failed = true;
            }
        }
    }

    // ------------------------------------------------------------------ queueing

    public void send(IMgram m)
    {
        // before the connect (the thread starts with channel 0) the handshake's mgrams go out at
        // once on the listener's thread: a secure handshake waits for the client's answers
        if (!m_started)
        {
            try
            {
                write(m, m.getChannel(), null);
            }
            catch (IOException e)
            {
                // With m_failed set, the thread stops at once when it is started.
                m_failed = true;
                if (DEBUG)
                    debug("handshake write failed: " + e);
            }
            return;
        }
        synchronized (this)
        {
            // Queued under this, with m_work set, so a thread about to wait sees the work.
            m_direct.addLast(m);
            m_work = true;
            notifyAll();
        }
    }

    /** Writes m at once on the caller's thread (channel 0 unless the mgram names another). */
    public void sendThrough(IMgram m) throws IOException
    {
        // Takes m_writeLock as the thread does, so its bytes never interleave with another
        // mgram's.
        write(m, m.getChannel(), null);
    }

    public synchronized void notifySender()
    {
        m_work = true;
        notifyAll();
    }

    public void notifyEnqueue(IClientContext cc)
    {
        notifySender();
    }

    public void notifyEnqueue(IClientContext cc, boolean canDelay)
    {
        notifySender();
    }

    /**
     * Unsent queue messages of a client go back to their queue: they are not written any more,
     * their return is logged (the event given) and they are put back on the queue.
     */
    public void notifyReenqueue(IAgentQueue q, Vector toRestore, boolean sync, InDoubtQMsgReenqueueEvt evt)
    {
        synchronized (this)
        {
            // Marked before the restore, so the sender drops these mgrams if it still finds them
            // in a client's out queue.
            for (int i = 0; i < toRestore.size(); i++)
                m_withdrawn.add(Long.valueOf(((IMgram) toRestore.elementAt(i)).getGuarenteedTrackingNum()));
        }
        if (evt != null)
        {
            LogManager lm = AgentRegistrar.getAgentRegistrar().getLogManager();
            // The replication-only event is logged first, without sync; the main event follows
            // with the caller's sync.
            if (evt.getReplOnlyEvt() != null)
                lm.addEvent(evt.getReplOnlyEvt(), false);
            lm.addEvent(evt, sync);
        }
        q.restore(toRestore.elements(), true, true);
    }

    /** notifyReenqueue puts the messages back at once, so nothing is left to flush. */
    public void flushReenqueues()
    {
    }

    public void setMinSendPriority(byte priority, int channel)
    {
        // The priority is not kept here. The notify only makes the thread look at the queues
        // again.
        notifySender();
    }

    // ------------------------------------------------------------------ stream set-up

    public synchronized void setClientMgramVersion(byte version)
    {
        m_clientMgramVersion = version;
        m_converter = null;
    }

    public byte getClientMgramVersion()
    {
        return m_clientMgramVersion;
    }

    /** The link's session key is known: secure mgrams are written encrypted with it. */
    public void initMessageProtection(byte[] sessionKey)
    {
        try
        {
            IMessageProtection mp = AbstractCipherSuite.getNewMessageProtectionInstance(AgentRegistrar.getCipherSuite());
            // If this fails, the previous protection stays in place and the failure is only
            // logged.
            mp.init(1, sessionKey);
            synchronized (this)
            {
                m_mp = mp;
                m_converter = null;
            }
        }
        catch (Exception e)
        {
            BrokerComponent.getComponentContext().logMessage(e, 2);
        }
    }

    /**
     * After the version reply the outgoing stream changes form: with a compression factory,
     * everything written from now on is compressed.
     */
    public void convertStream(byte streamVersion, byte streamFlags, ICompressionFactory factory) throws IOException
    {
        // Without a factory, the stream is left as it is.
        if (factory == null)
            return;
        synchronized (m_writeLock)
        {
            OutputStream os = openStream();
            // The old stream is flushed first, so bytes written before the change are not passed
            // through the deflater.
            os.flush();
            m_os = new BufferedOutputStream(factory.getDeflaterOutputStream(os, m_con));
            // the secure output stream writes over the new stream
            synchronized (this)
            {
                m_converter = null;
            }
        }
    }

    private OutputStream openStream() throws IOException
    {
        if (m_os == null)
        {
            OutputStream raw = m_con.getSocket().getOutputStream(m_con.getMaxSendBufferSize(),
                m_con.getMinSendBufferSize(), m_con.getInitialSendBufferSize());
            m_os = new BufferedOutputStream(raw);
        }
        return m_os;
    }

    private synchronized IMgramConverter getConverter()
    {
        if (m_converter == null)
        {
            IMgramConverter c = MgramFactory.getMgramConverter(m_clientMgramVersion);
            Hashtable props = new Hashtable();
            props.put(MgramConstants.TTE_TTL_CONVERT, Boolean.TRUE);
            if (m_mp != null)
            {
                props.put(MgramConstants.MESSAGE_PROTECTION, m_mp);
                // session-key encryption writes the payload through a secure stream over the connection's
                props.put(MgramConstants.SECURE_OUTPUT_STREAM, m_mp.isSonicCipherSuite()
                    ? (Object) new progress.message.crypto.SecureOutputStream(m_os, m_mp, new byte[progress.message.zclient.SessionConfig.IO_SECURITY_BUFFER_SIZE])
                    : new com.bradetec.security.pcs.PluggableSecureOutputStream(m_os, m_mp));
            }
            c.initializeConverter(props);
            m_converter = c;
        }
        return m_converter;
    }

    // ------------------------------------------------------------------ writing

    private void write(IMgram m, int channel, IClientContext cc) throws IOException
    {
        synchronized (m_writeLock)
        {
            OutputStream os = openStream();
            IMgramConverter conv = getConverter();
            // Format 4 is a multi-subject message. The receiver is the context passed in, or else
            // the channel's context.
            if (m.getSubjectFormat() == 4)
                m = filterSubject(m, cc != null ? cc : (IClientContext) m_ccs.get(Integer.valueOf(channel)));
            ClientSecurityContext csc = null;
            if (m.isSecure())
            {
                if (cc == null)
                    cc = (IClientContext) m_ccs.get(Integer.valueOf(channel));
                // Without a context for the channel, a secure mgram is written by plain deliver.
                if (cc != null)
                    csc = cc.getCSC();
            }
            if (csc != null)
                conv.secureDeliver(m, channel, csc, os, null);
            else
                conv.deliver(m, channel, os, null);
            // Flushes only when no direct mgram waits, so a burst goes out in one flush. Queued
            // client messages do not hold the flush back.
            if (!hasMore())
                os.flush();
            remember(m, channel);
        }
    }

    /**
     * A multi-subject message (subject format 4) goes to a receiver with only the subjects that its
     * subscriptions matched: the filter the broker made for it when it dispatched the message.
     */
    private static IMgram filterSubject(IMgram m, IClientContext cc)
    {
        ISubjectFilter sf = cc == null ? null : m.getBrokerHandle().getSubjectFilter(cc.getSubjectFilterId());
        ISubject s = sf == null ? null : sf.filter(m.getSubject());
        // With no context, no filter or no filtered subject, or with a filter that keeps every
        // subject, m is sent unchanged.
        if (s == null || s.getMultiSubjectCount() == m.getSubject().getMultiSubjectCount())
            return m;
        try
        {
            // A clone, so the mgram shared with other receivers keeps all of its subjects.
            IMgram filtered = (IMgram) m.protectedClone();
            filtered.setSubject(s, 4);
            return filtered;
        }
        catch (CloneNotSupportedException e)
        {
            // If cloning fails, the receiver gets the full subject list.
            return m;
        }
    }

    private void remember(IMgram m, int channel)
    {
        synchronized (m_history)
        {
            // only a guaranteed mgram carries a tracking number (the others' payloads refuse it)
            m_history.addLast("ch=" + channel + " type=" + m.getType() + " trk=" + (m.isGuarenteed() ? m.getGuarenteedTrackingNum() : -1));
            // Keeps only the last 20 entries.
            if (m_history.size() > HISTORY_SIZE)
                m_history.removeFirst();
        }
    }

    /** Writes the last mgrams sent to the debug log. */
    public void dumpMgramHistory()
    {
        synchronized (m_history)
        {
            debug("Last " + m_history.size() + " mgrams sent on " + m_con + ": " + m_history);
        }
    }

    private synchronized boolean hasMore()
    {
        return !m_direct.isEmpty();
    }

    private synchronized IMgram nextDirect()
    {
        return m_direct.isEmpty() ? null : (IMgram) m_direct.removeFirst();
    }

    /** The next queued mgram of a channel's client context with its channel, or null. */
    private Object[] nextQueued()
    {
        Object[] entries;
        synchronized (m_ccs)
        {
            entries = m_ccs.entrySet().toArray();
        }
        for (int i = 0; i < entries.length; i++)
        {
            java.util.Map.Entry e = (java.util.Map.Entry) entries[i];
            IClientContext cc = (IClientContext) e.getValue();
            // an entry removed since the snapshot (kill) has lost its value
            while (cc != null && !cc.isMgramQueueEmpty())
            {
                IMgram m = cc.getNextMgram();
                if (m == null)
                    break;
                synchronized (this)
                {
                    if (m.isGuarenteed() && m_withdrawn.remove(Long.valueOf(m.getGuarenteedTrackingNum())))
                        continue;
                }
                // Returns after one mgram, so the direct queue is checked again before the next
                // queued one.
                return new Object[] { m, e.getKey(), cc };
            }
        }
        return null;
    }

    public void threadMain() throws Exception
    {
        try
        {
            while (!isShuttingDown() && !m_abort && !m_failed)
            {
                IMgram m = nextDirect();
                if (m != null)
                {
                    write(m, m.getChannel(), null);
                    continue;
                }
                Object[] q = nextQueued();
                if (q != null)
                {
                    write((IMgram) q[0], ((Integer) q[1]).intValue(), (IClientContext) q[2]);
                    continue;
                }
                synchronized (this)
                {
                    // If m_work was set since the last pass, new work may be waiting: the thread
                    // looks again instead of waiting.
                    if (!m_work)
                    {
                        int idle = m_con.getIdleTimeout();
                        // The idle timeout is in seconds, e.g. 30 gives 30000 ms. A value of 0 or
                        // less waits until notified.
                        wait(idle > 0 ? idle * 1000L : 0);
                    }
                    // Cleared under the same lock the notifiers set it under. A notify after this
                    // point sets it again.
                    m_work = false;
                }
            }
        }
        catch (InterruptedException e)
        {
            // shut down
        }
        catch (IOException e)
        {
            m_failed = true;
            if (DEBUG)
                debug("sender stopped: " + e);
            // Closing the connection is how its listener learns of the failure.
            m_con.close();
        }
    }

    /** Flushes and forgets the stream; the connection closes the socket. */
    public void close()
    {
        // Taking m_writeLock lets a write in progress finish before the final flush.
        synchronized (m_writeLock)
        {
            try
            {
                if (m_os != null)
                    m_os.flush();
            }
            catch (IOException e)
            {
                // the socket is going
            }
        }
        shutdown();
        notifySender();
    }
}
