/*
 * Connection that also creates XA sessions. It reuses the base connection setup and returns itself
 * as its plain connection. The no-argument and name-only createXASession overloads pass the class
 * defaults, transacted true and acknowledge mode 1, to the full overload, which builds an
 * XASession on this connection.
 */
package progress.message.jimpl.xa;

import java.util.Hashtable;

import javax.jms.JMSException;

import progress.message.jclient.ConnectionFactory;
import progress.message.jimpl.Connection;

public class XAConnection 
    extends Connection
    implements progress.message.jclient.xa.XAConnection {


    private final static boolean defaultTransactMode = true;

    /**
     * 1 is the value of javax.jms.Session.AUTO_ACKNOWLEDGE.
     */
    private final static int defaultAcknowledgeMode = 1;


    /**
     * Passes null for the base constructor's fifth argument and takes the client ID from the
     * factory, so connFactory must not be null.
     */
    public XAConnection(String  brokerAddress,
                        String  connectId,
                        String  user,
                        String  password,
                        ConnectionFactory connFactory,
                        Hashtable overrideProperties)throws JMSException
    {
        super(brokerAddress, connectId, 
              user, password, null, connFactory.getClientID(), overrideProperties);
    }



    /**
     * The XA connection is itself the plain JMS connection, so no separate connection is created.
     */
    public javax.jms.Connection getConnection() throws JMSException{
        return this;
    }



    public javax.jms.XASession createXASession() throws JMSException{
        return createXASession(defaultTransactMode, defaultAcknowledgeMode, null);
    }


    public javax.jms.XASession createXASession(String sessionName) throws JMSException{
        return createXASession(defaultTransactMode, defaultAcknowledgeMode, sessionName);
    }




    /**
     * transacted and acknowledgeMode are passed through to XASession unchanged; the shorter
     * overloads always pass true and 1.
     */
    public javax.jms.XASession createXASession(boolean transacted, 
                                               int acknowledgeMode,
                                               String sessionName)
        throws JMSException{

        return new XASession(this, transacted, acknowledgeMode, sessionName);

    }

}
