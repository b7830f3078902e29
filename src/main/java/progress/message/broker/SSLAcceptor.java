/*
 * Sets up a broker listener for SSL connections. The constructor passes the "ssl" protocol name to
 * the base acceptor, tags the connection properties with PROTOCOL=SSL and picks a socket factory
 * from ProgressSocketFactory by the protocol's type. createServerSocket later hands the principal,
 * port, backlog, bind address and those properties to that factory. A static setter keeps
 * process-wide SSL defaults that each acceptor can draw on.
 */
package progress.message.broker;

import java.io.IOException;
import java.util.Properties;

import progress.message.net.ESocketConfigException;
import progress.message.net.ProgressSocketFactory;

public class SSLAcceptor extends Acceptor implements IAcceptor 
{
    /**
     * Process-wide SSL defaults shared by every acceptor; each starts null and is filled only
     * through setDefaultSSLParams.
     */
    static String s_DEFAULT_SSL_CERTIFICATE_CHAIN = null;
    static String s_DEFAULT_SSL_CERTIFICATE_CHAIN_FORM = null;
    static String s_DEFAULT_SSL_PRIVATE_KEY = null;  
    static String s_DEFAULT_SSL_PRIVATE_KEY_PASSWORD = null;
    static String s_DEFAULT_SSL_CIPHER_SUITES = null;
    static String s_DEFAULT_SSL_CA_CERTIFICATES_DIR;
    static String s_DEFAULT_SSL_CLIENT_AUTHENTICATION = null;
    static String s_DEFAULT_SSL_PROVIDER_CLASS = null;

    public SSLAcceptor(String principal,                  
                       String bindAddr, 
                       String externalBindAddr, 
                       Properties properties) throws ESocketConfigException
    {
        super(principal, bindAddr, externalBindAddr, "ssl", properties);
        
        // Set before any server socket exists, because createServerSocket passes m_properties
        // straight to the factory.
        m_properties.put("PROTOCOL", "SSL");

        int iType = ProgressSocketFactory.getType(m_protocol);
        m_socketFactory = ProgressSocketFactory.getFactory(iType);
    }

    public static void setDefaultSSLParams(String sslProviderClass,
                                           String SSLCertChain, 
                                           String SSLCertChainForm,                                        
                                           String SSLPvtKey, 
                                           String SSLPvtKeyPasswd, 
                                           String SSLCipherSuites,
                                           String SSLCaCertificates,
                                           String clientAuth)
    {
        // Each default is overwritten only when its argument is non-null, so a null leaves the
        // earlier value in place; for example, a call with only clientAuth set changes just that
        // one default.
        if (sslProviderClass != null)
            s_DEFAULT_SSL_PROVIDER_CLASS = new String(sslProviderClass);

        if (SSLCertChain != null)
            s_DEFAULT_SSL_CERTIFICATE_CHAIN = new String(SSLCertChain);

        if (SSLCertChainForm != null)
            s_DEFAULT_SSL_CERTIFICATE_CHAIN_FORM = new String(SSLCertChainForm);
        
        if (SSLPvtKey != null)
            s_DEFAULT_SSL_PRIVATE_KEY = new String(SSLPvtKey);

        if (SSLPvtKeyPasswd != null)
            s_DEFAULT_SSL_PRIVATE_KEY_PASSWORD = new String(SSLPvtKeyPasswd);

        if (SSLCipherSuites != null)
            s_DEFAULT_SSL_CIPHER_SUITES = new String(SSLCipherSuites);

        if (SSLCaCertificates != null)
            s_DEFAULT_SSL_CA_CERTIFICATES_DIR = new String(SSLCaCertificates);
        
        if (clientAuth != null)
            s_DEFAULT_SSL_CLIENT_AUTHENTICATION = new String(clientAuth);
    }

	void createServerSocket() throws IOException
	{
        // Needs m_socketFactory from the constructor; any IOException from the factory reaches the
        // caller unchanged.
        m_serverSocket = m_socketFactory.createProgressServerSocket(m_principal,
                                                                  m_port,
                                                                  m_backlog,
                                                                  m_bindAddr,
                                                                  m_properties);                    
	}
}
