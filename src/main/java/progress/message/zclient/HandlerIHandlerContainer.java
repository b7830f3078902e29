/*
 * Pairs a message handler with the handler object that receives its messages and counts the
 * subject bindings that share this pair. It routes each new envelope either straight to the client
 * or onto the handler's queue.
 */
package progress.message.zclient;

final class HandlerIHandlerContainer implements ISubjectMatchObject
{
    private MessageHandler  m_mh;
    private IMessageHandler m_imh;
    private MessageHandlerQueue m_queue;
    private int m_bindCount;
    private int m_lastMsgNo;

    HandlerIHandlerContainer(MessageHandler mh, IMessageHandler imh)
    {
        super();
        m_mh = mh;
        m_imh = imh;
        m_queue = mh.getMessageQueue();
    }

    MessageHandler getHandler() { return m_mh; }
    IMessageHandler getIHandler() { return m_imh; }
    int incBindCount() { return ++m_bindCount; }
    int decBindCount() { return --m_bindCount; }
    /**
     * Skips a repeat of the last message number, so one message that matches several bindings of
     * this pair is handed over only once.
     */
    void newMessage(Envelope env, int msgno) 
    {  
        if (msgno != m_lastMsgNo) {
            newMessage(env);             
            m_lastMsgNo = msgno;
        }
    }

    void newMessage(Envelope env) 
    {  
        boolean guar = m_mh.isGuaranteed();

        // A non-guaranteed handler drops guaranteed envelopes marked as successors before the
        // envelope records the handler.
        if (!guar && env.isGuaranteed() && env.isSuccessor()) {
            return;
        }
        env.addHandler(guar);
        if (m_mh.isNoThread()) {
            m_mh.deliverToClient(env, m_imh);
        }
        else {
            m_queue.addElement(env, m_imh);
        }
    }

    /**
     * Bind and unbind rely on this pair equality to find an existing container.
     */
    public boolean equals(Object obj)
    {
        if (!(obj instanceof HandlerIHandlerContainer)) {
            return false;
        }
        HandlerIHandlerContainer hih = (HandlerIHandlerContainer)obj;
        return (hih.m_mh.equals(m_mh) && hih.m_imh.equals(m_imh));
    }

    public final void prefixMatch(ISubject subject, SearchResults result)
    {

    }

    public final boolean localEffect() { return true; }

    public boolean isBatchable() { return false; }

    public boolean isBatchAtomic(boolean guar) { return false; }

}
