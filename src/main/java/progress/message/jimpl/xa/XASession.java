package progress.message.jimpl.xa;

import java.util.EventObject;

import javax.jms.JMSException;
import javax.jms.TransactionInProgressException;
import javax.transaction.xa.XAException;

import progress.message.client.EGeneralException;
import progress.message.client.EParameterIsNull;
import progress.message.client.EUnusableConnection;
import progress.message.jimpl.Connection;
import progress.message.jimpl.EventHandler;
import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.Session;
import progress.message.jimpl.SessionCloseEvent;

/**
 * An XASession
 * 
 */

public class XASession 
 	extends Session implements progress.message.jclient.xa.XASession, EventHandler {

	public static final String  XA_PARENT_SESSION_LABEL = "(XA Session)";
	public static final String  XA_CHILD_SESSION_LABEL = "(XA JMS Session)";

    private Connection m_connection = null;

    // -- Internal Session for use within XATransaction (XA enlisted):
    protected Session m_session = null;
    private boolean m_transacted;
    private int		m_acknowledgeMode;
    
    private XAResource	m_xaResource = null;
    
    private boolean m_setFlowControlDisabled_onXASession =false;
    
    private String		m_name = null;
    
	/* package */ XASession(Connection connection, boolean transacted, int acknowledgeMode, String sessionName)
      throws JMSException
	{
		// The name passed up is the user name plus the parent label: null gives "(XA Session)"
		// alone, and "orders" gives "orders(XA Session)".
		super(connection, transacted, acknowledgeMode, true, 
			  ((sessionName == null)?"":sessionName) + XASession.XA_PARENT_SESSION_LABEL);
		debugName("XASession");
		
		// Set up XAResource
		try {
            // The resource is built from this partly constructed session, before the fields below
            // are assigned. Its XAException is rethrown as a JMSException.
            m_xaResource = new XAResource(this);
		} catch (XAException ex) {
			throw JMSExceptionUtil.createJMSException("Exception when creating XAResource", ex);			
		}
		m_connection = connection;

        // This session itself always reports transacted, so these values only configure the
        // internal session built in getSession.
        m_transacted = transacted;
        m_acknowledgeMode = acknowledgeMode;

		// do not store sessionName if it's an empty string
		m_name = (sessionName != null && sessionName.length() == 0)? null: sessionName;
    }

	public javax.transaction.xa.XAResource getXAResource() {
		if (DEBUG) {
			if (m_xaResource == null) {
    			debug("getXAResource() resource is null.");
			} else {
	    		debug("getXAResource() resource=" + m_xaResource.getObjectRefString());
			}
		}
        return m_xaResource;
    }

    public javax.jms.Session getSession() throws JMSException {

        // cleanup
        if (isClosing()) {
            // While this session is closing, the current internal session is returned as it is,
            // possibly null, and is never rebuilt.
            return m_session;
        }

        // A missing or closing internal session is replaced. Settings are copied from this session
        // only at that moment, so later changes here do not reach an internal session that already
        // exists.
        if (m_session == null || m_session.isClosing()) {

            // Construct a session with a name derived from the XA Session
            String sessname = ((m_name == null)?"":m_name) + XA_CHILD_SESSION_LABEL;

            m_session = new Session(m_connection, m_transacted, m_acknowledgeMode, sessname);
            m_session.setFromXASession(true);
            // apply session property "EnforceLocallyTransactedOnXAEnlistment" on internal session.
            m_session.setEnforceLocallyTransactedOnXAEnlistment(getEnforceLocallyTransactedOnXAEnlistment());
            m_session.setUseInternalThreadForCCDelivery(getUseInternalThreadForCCDelivery());
            m_session.setAfterDeliveryListener(getAfterDeliveryListener());
            m_session.setBeforeDeliveryListener(getBeforeDeliveryListener());
            m_session.setServerSessionReleaseListener(getServerSessionReleaseListener());
            // Registered so that close events of the internal session reach handleEvent.
            // closeSession unregisters it again.
            m_session.addEventHandler(this);
        }

        return m_session;
    }

	
	
	
	public void close() throws JMSException {

		super.close();

		// Do close stuff regardless of session state;
		// if we're closing the XASession, we are
		// ultimately going to remove this session
		// from all transactions; so close the XAResource
		// to remove the session from the transaction
		m_xaResource.close();

		// ...And close the "real" underlying session
		closeSession();

    }

    /**
     * Tells whether this session is part of a proper JMS transaction
     * i.e. if a commit or rollback is needed or not.
     *
     * This method will always return true for an XA Session.
     * 
     * @return boolean  true if a commit or rollback is necessary
     * @throws JMSException   if an internal error occurred
     *
     */
    public boolean getTransacted() throws JMSException {
        // Always true, whatever transacted value the session was created with.
        return true;
    }

    /**
     * Not supported on an XASession.
     *
     * @throws JMSException   always, as a TransactionInProgressException
     */
    public void commit() throws JMSException {
        // XASession doesn't implement this method 
        // because it's supposed to be participating in
        // the XA transaction manager's distributed transaction;
        // so commits should be done explicitly via
        // the XA resource holding it's work (XAResource.commit())
        throw new TransactionInProgressException("should not be called for an XASession object");
    }

    /**
     * Not supported on an XASession.
     *
     * @exception JMSException   always, as a TransactionInProgressException
     *
     */
    public void rollback() throws JMSException {
        // XASession doesn't implement this method 
        // because it's supposed to be participating in
        // the XA transaction manager's distributed transaction;
        // so rollbacks should be done explicitly via
        // the XA resource holding it's work (XAResource.rollback())
        throw new TransactionInProgressException("should not be called for an XASession object");
    }


    /**
     * Deferred ack is kept on the internal session, which is created here if it does not exist
     * yet.
     */
    public void setDeferredAck(boolean value) throws JMSException {
    	((Session)getSession()).setDeferredAckInXATxn(value);
    }

    public boolean isDeferredAck() throws JMSException {
    	return ((Session)getSession()).isDeferredAckInXATxn();
    }


    public void handleEvent(EventObject evt) {
        if (evt instanceof SessionCloseEvent) {
            handleSessionCloseEvent((SessionCloseEvent) evt);
        }
    }

    /**
     * Close events of the internal session are accepted and ignored. getSession builds a new one
     * on next use.
     */
    public void handleSessionCloseEvent(SessionCloseEvent evt) {
    }
    
    public String getSessionName() {
		return m_name;
	}

    
    
// For internal use by XASession class only:    
    
    private synchronized void closeSession() throws JMSException {
        if (m_session == null) {
            return;
        }
        // Unregistered before closing, so any close event the internal session raises is not
        // delivered here.
        m_session.removeEventHandler(this);
        m_session.closeInternal();
    }
    
    // remember if user has requested to disable flow control. 
    public void setFlowControlDisabled(boolean disabled) {
    	super.setFlowControlDisabled(disabled);
    	// This is set on any call, true or false. From then on createGTzsession no longer copies
    	// the internal session's flow-control setting to the connection.
    	m_setFlowControlDisabled_onXASession =true;
    }
    
    progress.message.zclient.Session createGTzsession() throws JMSException {
		try {
			// set FlowControl on ZConnection according to setting on internal session,
			// unless flow control was set explicitly on this XASession.
			if (m_session != null && !this.m_setFlowControlDisabled_onXASession) {
				// Applied to the connection before the new session is built. With no internal
				// session yet, the connection keeps its current setting.
				getZconnection().setFlowControlDisabled(m_session.isFlowControlDisabled());
			}
			return
				new progress.message.zclient.Session(getZconnection(), true);
		} catch (EParameterIsNull e) {
			throw JMSExceptionUtil.createJMSException("XASession create z session", e);
		} catch (EUnusableConnection e) {
			throw JMSExceptionUtil.createJMSException("XASession create z session", e);
		} catch (EGeneralException e) {
			throw JMSExceptionUtil.createJMSException("XASession create z session", e);
		}
    }
	
    /**
     * Same flow-control rule as the overload above. Only the session constructor argument differs.
     */
    progress.message.zclient.Session createGTzsession(int tid) throws JMSException {
		try {
			// set FlowControl on ZConnection according to setting on internal session,
			// unless flow control was set explicitly on this XASession.
			if (m_session != null && !this.m_setFlowControlDisabled_onXASession) {
				getZconnection().setFlowControlDisabled(m_session.isFlowControlDisabled());
			}
			return
				new progress.message.zclient.Session(getZconnection(), tid);
		} catch (EParameterIsNull e) {
			throw JMSExceptionUtil.createJMSException("XASession create z session", e);
		} catch (EUnusableConnection e) {
			throw JMSExceptionUtil.createJMSException("XASession create z session", e);
		} catch (EGeneralException e) {
			throw JMSExceptionUtil.createJMSException("XASession create z session", e);
		}
    }
    	
}
