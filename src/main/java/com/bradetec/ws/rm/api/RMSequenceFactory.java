package com.bradetec.ws.rm.api;

import java.net.URL;
import java.util.HashMap;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.components.jms.JMSVendorAdapter;
import org.apache.axis.components.jms.JMSVendorAdapterFactory;
import org.apache.axis.transport.jms.JMSConnector;
import org.apache.axis.transport.jms.JMSConnectorManager;
import org.apache.axis.transport.jms.JMSTransport;
import org.apache.axis.transport.jms.JMSURLHelper;

/**
 * Factory for creating RMSequence objects. The constructor is passed all
 * necessary information to create the client's side of a reliable
 * messaging sequence between a client application and an ultimate endpoint.
 * Upon creation it uses information provided by the configuration directive
 * "setPolicy" to offer a sequence. If the offer is accepted, an RMSequence
 * will be created and returned, otherwise an exception will be raised.
 * 
 *
 */
public class RMSequenceFactory
{
	// variables initialized in constructor or by the configuration methods
	String m_username;
	String m_password;
	String m_jmsEndpointAddr;
	JMSVendorAdapter m_vendorAdapter = null;
	HashMap m_connectorProperties = null; 
	HashMap m_connectionFactoryProperties = null;
	long m_sequenceExpires = 300000L;	
	long m_returnSequenceExpires = 300000L;		
	String m_ultimateEndpoint = null;	
	boolean m_bidirectional = false;
	String m_mgmtUrl;
	String m_brokerName;
	
	String m_policy = "<wsp:Policy wsu:Id=\"MyPolicy\" xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\" xmlns:wsu=\"http://schemas.xmlsoap.org/ws/2002/07/utility\"><wsp:ExactlyOne><wsp:All><wsrm:RMAssertion xmlns:wsrm=\"http://schemas.xmlsoap.org/ws/2005/02/rm/policy\"><wsrm:InactivityTimeout Milliseconds=\"3000000\" /><wsrm:BaseRetransmissionInterval Milliseconds=\"3000\" /><wsrm:AcknowledgementInterval Milliseconds=\"200\" /></wsrm:RMAssertion></wsp:All></wsp:ExactlyOne></wsp:Policy>";


	// JMS resources opened in the constructor and the interactor set up in create(), used by the created sequences
    QueueConnectionFactory   m_connectionFactory;   
    JMSConnector             m_connector;           
    QueueConnection          m_connection;          
    QueueSession             m_senderSession;       
    QueueSession             m_receiverSession;     
    QueueSender              m_sender;              
    QueueReceiver            m_receiver;            
	ReliableSequenceInteractorConfiguration m_interactorConfig;
    ReliableSequenceInteractorForJMS m_interactor;
    
/**
 * OPTIONAL METHOD. This method accepts the url of a Sonic Management Domain and a broker name to be used for
 * management operations. If this method is used, the getOutstandingMessageCount and isActive methods of the closeable objects
 * returned by the create method can be used.
 * 
 * @param mgmtUrl a url of a sonic management domain
 * @param brokerName a broker name that will be used for management operations.
 */   							
public void setManageable(String mgmtUrl, String brokerName) {
	m_mgmtUrl = mgmtUrl;
	m_brokerName = brokerName;
}

/**
 * OPTIONAL METHOD. This method accepts an ws-policy string for offer to ultimate endpoint. If this method is not called, a default
 * policy is used.
 * 
 * @param policy a ws-policy string.
 */   							
public void setPolicy(String policy) {
	m_policy = policy;
}

/**
 * OPTIONAL METHOD. This method determines the default sequence expires. If this method is not called, a default
 * expires of 5 minutes is used. The time value is in milliseconds.
 * 
 * @param expires desired sequence expires.
 */   							
public void setSequenceExpires(long expires) {
	m_sequenceExpires = expires;
}

/**
 * OPTIONAL METHOD. This method determines the default return sequence expires. If this method is not called, a default
 * expires of 5 minutes is used. The time value is in milliseconds. This value is used only when setBidirectional is enabled.
 * 
 * @param expires desired sequence expires.
 */   							
public void setReturnSequenceExpires(long expires) {
	m_returnSequenceExpires = expires;
}

/**
 * OPTIONAL METHOD. This method enables and disables offering a reply sequence if desired.
 * 
 * @param bidirectional should is be bidirectional?
 */   							
public void setBidirectional(boolean bidirectional) {
	m_bidirectional = bidirectional;
}

/**
	 * Constructor. Takes a username and password, jms endpoint
	 * address and the ultimate endpoint address of the service.
	 * 
	 * For JMS, this minimum information is needed to open the connection so
	 * we do it here. 
	 * 
 * @param username 				The username used to open the jms connection.
 * @param password				The password used to open the jms connection.
 * @param jmsEndpointAddress	The service endpoint URL using the jms: protocol.
 * @param ultimateEndpoint		The ultimate endpoint address of the service.
 * @throws Exception			If a fault occurs, an exception will be raised.
 */ 
     public RMSequenceFactory(String username, String password, String jmsEndpointAddress, String ultimateEndpoint ) throws Exception
  {
        // Registering the JMS transport for the "jms" protocol must happen before the jms: URL is
        // parsed and used, so calls made through this factory can resolve that scheme.
        Call.setTransportForProtocol("jms", JMSTransport.class);
        JMSURLHelper jmsurl = null;
		 
        m_username = username;
        m_password = password;
        m_jmsEndpointAddr = jmsEndpointAddress;
        m_ultimateEndpoint = ultimateEndpoint;
		
        jmsurl = new JMSURLHelper(new URL(jmsEndpointAddress));

    	String vendorId = jmsurl.getVendor();
    	// A URL with no vendor parameter falls back to the JNDI adapter instead of failing.
    	if (vendorId == null) {
    	    vendorId = "JNDI";
    	}
        m_vendorAdapter = JMSVendorAdapterFactory.getJMSVendorAdapter(vendorId);
        // A missing adapter is reported here as an AxisFault, before any connector or connection
        // is opened.
        if (m_vendorAdapter == null) {
            throw new AxisFault("cannotLoadAdapterClass:" + vendorId);
        }
        m_connectorProperties = m_vendorAdapter.getJMSConnectorProperties(jmsurl);
        m_connectionFactoryProperties = m_vendorAdapter.getJMSConnectionFactoryProperties(jmsurl);
        
        // The connector comes from the shared connector manager keyed by these properties and
        // credentials, and finalize shuts it down together with the connection.
        m_connector = JMSConnectorManager.getInstance().getConnector(m_connectorProperties,m_connectionFactoryProperties, m_username,  m_password, m_vendorAdapter);
        m_connectionFactory = (QueueConnectionFactory)m_connector.getConnectionFactory();

 		// The connection uses the caller's credentials explicitly, not any default user carried in
 		// the URL.
 		m_connection = m_connectionFactory.createQueueConnection(m_username, m_password);

        
    final    boolean UNTRANSACTED = false;
        // Two separate sessions keep sending and receiving apart, since a JMS session is meant for
        // one thread at a time; both auto-acknowledge and are untransacted, so nothing is rolled
        // back on failure.
        m_receiverSession = m_connection.createQueueSession(UNTRANSACTED, javax.jms.Session.AUTO_ACKNOWLEDGE);
        m_senderSession = m_connection.createQueueSession(UNTRANSACTED, javax.jms.Session.AUTO_ACKNOWLEDGE);

        m_sender = m_senderSession.createSender(m_vendorAdapter.getQueue(m_senderSession, jmsurl.getDestination()));
        // Replies arrive on a temporary queue that exists only while this connection is open, so
        // closing the connection ends reception for every sequence made by this factory.
        m_receiver = m_receiverSession.createReceiver(m_receiverSession.createTemporaryQueue());
       
        // Start is called last so that no message is delivered before the sender and receiver
        // exist.
        m_connection.start();
    }

	/**
	 * Create method that creates a JMS sequence.
	 * 
	 * @return  	 				An RMSequence object.
	 * @throws Exception			If a fault occurs, an exception will be raised.
	 */ 
	public RMSequence create() throws Exception
	{
		// Each call rebuilds the interactor from the current settings, so configuration methods
		// called after construction still take effect here, but a later create replaces the
		// interactor that earlier terminators use.
		initializeInterractor();
		
		// The terminator reads m_interactor when invoked, not when created, so it acts through
		// whichever interactor the factory holds at that moment.
		ISequenceTerminator terminator = new ISequenceTerminator() {
			public void sendLast(String sequenceID, int lastMessageNumber) throws Exception {
				m_interactor.sendLast(sequenceID,lastMessageNumber);				
			}
			
			public void terminate(String sequenceID) throws Exception {
				 m_interactor.performTerminateReliableSequenceInteraction(sequenceID);				
			}
			
		};
		
		ISequenceStatusReporter reporter;
		// The management reporter is loaded by name and built by reflection with four strings:
		// management URL, username, password and broker name, in that order. Any load or
		// constructor failure propagates out of create.
		if (m_mgmtUrl != null) {
			Class[] pTypes = new Class[] { String.class, String.class, String.class, String.class};
			Object[] parms = new Object[] { m_mgmtUrl, m_username, m_password, m_brokerName};
			reporter = (ISequenceStatusReporter) Class.forName("com.bradetec.ws.rm.api.SequenceStatusReporterImpl").getConstructor(pTypes).newInstance(parms);
		}
		else {
			// Without setManageable, the status methods of the sequence always throw rather than
			// returning a guessed value.
			reporter = new ISequenceStatusReporter() {

				public long getOutstandingMessageCount(String sequenceID)
						throws Exception {
					throw new Exception("Unsupported operation, use the RMSequenceFactory setManageable method to supply URL of the Sonic Management Domain and the broker name to manage.");
				}

				public boolean isActive(String sequenceID) throws Exception {
					throw new Exception("Unsupported operation, use the RMSequenceFactory setManageable method to supply URL of the Sonic Management Domain and the broker name to manage.");
		}
	};
		}
		
		// The sequence is offered only after the interactor is set up; a refusal or fault surfaces
		// as an exception and no RMSequence is returned.
		String id = createSequence();
		return new RMSequence(id, m_policy, terminator,reporter);
	}

	/**
	 * Finalize method. Allows resources to be freed.
	 */
	public void finalize()
	{
		try
		{
	        // If the constructor failed before the connection existed, this line throws and the
	        // catch also skips the connector shutdown.
	        m_connection.close();	// this also closes its open session associated with it			
        	m_connector.shutdown();
		}
		catch (Exception e)
		{
			// ignore it
		}

	}
	

	/*
	 * Open an Interactor that is used later to create a session using the provided information.
	 */   
    protected void initializeInterractor() throws Exception
    {
        m_interactorConfig = new ReliableSequenceInteractorConfiguration();

        // Set up the interactor configuration using the information passed into this function.
        m_interactorConfig.setSenderSession(m_senderSession);
        m_interactorConfig.setSender( m_sender);
        m_interactorConfig.setReceiver(m_receiver);                

        m_interactorConfig.setEndpointURL(m_ultimateEndpoint);
        // Content-Type is set to text/xml to match the SOAP envelopes written into the message
        // body.
        m_interactorConfig.getProperties().setProperty("Content-Type", "text/xml");

        if (m_bidirectional) 
        {   
		// if a reply sequence is desired, set the properties for the reply sequence here
            m_interactorConfig.setOfferedReturnSequenceIdentifier("REQUEST_SYSTEM_ASSIGNED");
            m_interactorConfig.setOfferedReturnSequenceExpires(m_returnSequenceExpires);
        } 

		// if the policy is specified, it is used
        m_interactorConfig.setPolicy(m_policy);

		// set the request sequence expires value
        m_interactorConfig.setSequenceExpires(m_sequenceExpires);

	   	// Make sure we use our WS-RM version
        m_interactorConfig.setReliableMessagingVersion("WSRMVersionFEB2005");

	   	// Make sure we use our SOAP version
		m_interactorConfig.setSOAPVersion("SOAP 1.1");

		// Set our desired reply timeout
        m_interactorConfig.setReplyTimeout(60000);

		// we always want to use bytesmessage
        m_interactorConfig.setUseBytesMessage(true);

        m_interactor = new ReliableSequenceInteractorForJMS(m_interactorConfig);        
    }
        
	/*
	 * Create the request sequence using this interactor.
	 */   
    protected String createSequence() throws JMSException, ReliableSequenceInteractorException  
    {           
        return m_interactor.performCreateReliableSequenceInteraction();
        
    }
    
    // for testing   
    private static String TESTEP = "http://testhost.example:52019/axis";
	/**
	 * The test endpoint names the vendor in the URL, so the SonicMQ adapter is chosen rather than
	 * the JNDI fallback; numRetries=0 disables retries.
	 */
	private static String JMSEP = "jms:/WS::WS?vendor=SonicMQ&brokerURL=localhost:52010&defaultUser=Administrator&defaultPassword=Administrator&transport.jms.numRetries=0";
    public static void main(String args[])
    {
        try
        {
            RMSequenceFactory fac = new RMSequenceFactory("Administrator","Administrator", JMSEP, TESTEP);
            RMSequence seq = fac.create();
            seq.close();
            // finalize is called directly here to release the connection and connector right away
            // instead of waiting for garbage collection.
            fac.finalize();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }  
}
