/*
 * Provides an XA session whose enlisted child is a topic session. getSession and the deferred-ack
 * methods all go through getTopicSession, which builds the child on first use or once it starts
 * closing, copies this session's delivery settings onto it and registers this object for its
 * events. close runs the inherited close first, then detaches from and closes the child.
 */
package progress.message.jimpl.xa;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TopicSession;

import progress.message.jimpl.TopicConnection;

/**
 * An XATopicSession
 * 
 */

public class XATopicSession 
 	extends XASession implements progress.message.jclient.xa.XATopicSession {

    /**
     * Kept as a TopicConnection so getTopicSession can build a topic child, since the parent's
     * connection field is private and typed more broadly.
     */
    private TopicConnection m_connection = null;

    private boolean m_transacted;
    private int		m_acknowledgeMode;
    
	/* package */ XATopicSession(TopicConnection connection, boolean transacted, int acknowledgeMode, String sessionName)
      throws JMSException
	{
		super(connection, transacted, acknowledgeMode, sessionName);
		
		m_connection = connection;
        m_transacted = transacted;
        m_acknowledgeMode = acknowledgeMode;
	}
	
    
    public Session getSession() throws JMSException {
    	return getTopicSession();
    }

    public TopicSession getTopicSession() throws JMSException {
        // cleanup
        if (isClosing()) {
            // While this session is closing, the current child is returned as is, possibly null,
            // and no new one is made.
            return (TopicSession) m_session;
        }

        if (m_session == null || m_session.isClosing()) {

            // Construct a session with a name derived from the XA Session
            String sessname = getSessionName();
            // A session named orders gives a child named orders(XA JMS Session), and a null name
            // gives just the label.
            sessname = ((sessname == null)?"":sessname) + XASession.XA_CHILD_SESSION_LABEL;

            m_session = new progress.message.jimpl.TopicSession(m_connection, m_transacted, m_acknowledgeMode, sessname);
            m_session.setFromXASession(true);
            m_session.setEnforceLocallyTransactedOnXAEnlistment(getEnforceLocallyTransactedOnXAEnlistment());
            m_session.setUseInternalThreadForCCDelivery(getUseInternalThreadForCCDelivery());
            m_session.setAfterDeliveryListener(getAfterDeliveryListener());
            m_session.setBeforeDeliveryListener(getBeforeDeliveryListener());
            m_session.setServerSessionReleaseListener(getServerSessionReleaseListener());
            // Registering here routes the child's events to the inherited handleEvent.
            m_session.addEventHandler(this);
        }

        return (TopicSession)m_session;
    }

	
	
	public void close() throws JMSException {

		super.close();

		// ...And close the "real" underlying session
		closeTsession();

    }
	
	// override and delegate
	public void setDeferredAck(boolean value) throws JMSException {
    	((progress.message.jimpl.TopicSession)getTopicSession()).setDeferredAckInXATxn(value);
    }

	// override and delegate
	public boolean isDeferredAck() throws JMSException {
    	return ((progress.message.jimpl.TopicSession)getTopicSession()).isDeferredAckInXATxn();
    }


// For internal use by XATopicSession class only:    
    
    private synchronized void closeTsession() throws JMSException {
        if (m_session == null) {
            return;
        }
        m_session.removeEventHandler(this);
        m_session.closeInternal();
    }

    
}
