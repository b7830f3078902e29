package progress.message.broker;

import java.io.IOException;
import java.util.Properties;

import progress.message.net.ESocketConfigException;
import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressSocketFactory;

/**
 * Acceptor for plain TCP connections.
 */
public class TCPIPAcceptor extends Acceptor
{
    // ---------------------------------------------------------
    // Constructor
    // ---------------------------------------------------------
    
    /**
     * The constructor.
     * The protocol of this acceptor is "tcp".
     * 
     * @param name        name of the connector
     * @param url         service url
     * @param externalUrl external url
     * @param properties  Properties object for this connector
     * @exception ESocketConfigException  the socket factory could not be configured
     */
    public TCPIPAcceptor(String name, String url, String externalUrl, Properties properties)
        throws ESocketConfigException
    {
        super(name, url, externalUrl, "tcp", properties);
		// This is set after the super constructor runs, so the server socket is created with
		// PROTOCOL=TCP.
		m_properties.put("PROTOCOL", "TCP");
        // The factory is selected from m_protocol, which the super constructor sets from "tcp".
        int socketType = ProgressSocketFactory.getType(m_protocol);
	    m_socketFactory = ProgressSocketFactory.getFactory(socketType);
    }
    
    
    // ---------------------------------------------------------
    // Other Methods
    // ---------------------------------------------------------
    
    /**
     * creates the ServerSocket.
     */
    void createServerSocket()
        throws IOException
	{
		// Assumes the acceptor fields (port, backlog, bind address) are already set, since they
		// are passed straight to the factory.
		m_serverSocket = m_socketFactory.createProgressServerSocket( m_principal,
																	 m_port,
																	 m_backlog,
																	 m_bindAddr,
																	 m_properties);
        ProgressInetAddress.showIPAddressDiagnostic("TCPIPAcceptor " + m_name
                                                    + " created socket for bindAddress " + m_bindAddr
                                                    + " host " + m_hostname + " port = " + m_port, null);

	}
}
