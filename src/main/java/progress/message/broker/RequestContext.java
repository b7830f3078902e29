/*
 * Keeps per-thread request state: push stores a new context for the calling thread, the static
 * getters read fields of that thread's context, and pop removes it. Every getter returns a neutral
 * default of 0 or false when the thread has no context, so callers outside a request need no null
 * checks. setReplyStatus is the only way a field changes after construction.
 */
package progress.message.broker;

import java.util.Hashtable;

import progress.message.zclient.DebugObject;

/**
 * A class used to stash information about the current request being processed.
 * Can be globally accessed from the same thread (by any Connection) to read them.
 */
public class RequestContext extends DebugObject {

    /**
     * Keyed by Thread object; Hashtable synchronizes each call, so threads can push and pop
     * concurrently. Each entry lives until pop is called on the same thread.
     */
    private static Hashtable  m_contexts       = new Hashtable();
    private int      m_requestId                = 0;
    private boolean  m_xonce                    = false;
    private boolean  m_chained                  = false;
    private short    m_replyStatus              = 0;

    public RequestContext(boolean xonce, int requestId, boolean chained) {
        m_xonce     = xonce;
        m_requestId = requestId;
        m_chained   = chained;
    }
    
    /**
     * A push on a thread that already has a context replaces it rather than nesting, so a single
     * pop clears the thread's state.
     */
    public static void push(boolean xonce, int requestId, boolean chained) {
        m_contexts.put(Thread.currentThread(), new RequestContext(xonce, requestId, chained));
    }

    private static RequestContext get() {
        return (RequestContext)m_contexts.get(Thread.currentThread());
    }

    /**
     * Returns the removed context, or null when the thread had none.
     */
    public static RequestContext pop() {
        return (RequestContext)m_contexts.remove(Thread.currentThread());
    }

    /**
     * Silently ignored when the calling thread has no pushed context.
     */
    public static void setReplyStatus(short replyStatus) {
        RequestContext rc = get();
        if (rc != null)
            rc.m_replyStatus = replyStatus;
    }
    
    public static int  getRequestId()       { 
        RequestContext rc = get();
        if (rc == null) return 0;
        return rc.m_requestId; }

    public static long getRequestIdAsLong() { 
        RequestContext rc = get();
        int req = 0;
        if (rc != null) req = rc.m_requestId;
        // The mask reads the int as unsigned, so a request id of -1 comes back as 4294967295
        // rather than -1.
        return (req & 0xffffffffL); }

    public static boolean getXonce()        { 
        RequestContext rc = get();
        if (rc == null) return false;
        return rc.m_xonce; }

    public static boolean getChained()      { 
        RequestContext rc = get();
        if (rc == null) return false;
        return rc.m_chained; }

    public static short getReplyStatus()    { 
        RequestContext rc = get();
        if (rc == null) return 0;
        return rc.m_replyStatus; }
}
