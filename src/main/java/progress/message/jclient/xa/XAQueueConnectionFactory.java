/*
 * Creates XA connections for queue clients from the inherited QueueConnectionFactory settings. It
 * offers both the queue-specific XAQueueConnection and the generic XAConnection that
 * javax.jms.XAQueueConnectionFactory requires. Each two-argument creator first refuses a factory
 * with load balancing turned on, then calls checkSPILoginBind, then builds the connection from the
 * stored broker URL, connect ID and env together with this factory. The no-argument creators pass
 * the default user and password, with null replaced by an empty string.
 */
package progress.message.jclient.xa;

import java.util.Hashtable;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.naming.Reference;

import progress.message.jclient.AdministeredObjectFactory;
import progress.message.jclient.QueueConnectionFactory;
import progress.message.jimpl.JMSExceptionUtil;
import progress.message.net.ProgressInetAddress;

public class XAQueueConnectionFactory extends QueueConnectionFactory implements javax.jms.XAQueueConnectionFactory
{
  static final long serialVersionUID = 25895843573006828L;

  public XAQueueConnectionFactory() throws javax.jms.JMSException
  {
    // With no URL given, the local host name from ProgressInetAddress is used as the broker URL.
    this(ProgressInetAddress.getLocalHostName());
  }

  public XAQueueConnectionFactory(String brokerURL) throws javax.jms.JMSException
  {
    super(brokerURL);
  }

  public XAQueueConnectionFactory(String brokerURL, String connectID, String userName, String password) throws javax.jms.JMSException
  {
    super(brokerURL, connectID, userName, password);
  }

  protected XAQueueConnectionFactory(Hashtable env) throws JMSException
  {
    super(env);
  }

	@Override
  public javax.jms.XAQueueConnection createXAQueueConnection() throws javax.jms.JMSException
  {
    // For example, a null default user with default password "pw" becomes
    // createXAQueueConnection("", "pw").
    return createXAQueueConnection(getDefaultUser() == null ? "" : getDefaultUser(),
                                   getDefaultPassword() == null ? "" : getDefaultPassword());
  }

	@Override
  public javax.jms.XAQueueConnection createXAQueueConnection(String userName, String password) throws javax.jms.JMSException
  {
    // The exception is thrown before checkSPILoginBind, so a load-balancing factory fails without
    // reaching the login check.
    if (getLoadBalancing())
      throw JMSExceptionUtil.createJMSException("load-balancing should not be turned on for XA client.", null);
    checkSPILoginBind();
    return new progress.message.jimpl.xa.XAQueueConnection(getBrokerURL(),
                                                           getConnectID(), userName, password, this, env);
  }

  /**
   * methods required by XAQueueConnectionFactory
   */

  @Override
  public javax.jms.XAConnection createXAConnection() throws javax.jms.JMSException
  {
    return createXAConnection(getDefaultUser() == null ? "" : getDefaultUser(),
                              getDefaultPassword() == null ? "" : getDefaultPassword());
  }

  @Override
  public javax.jms.XAConnection createXAConnection(String userName, String password)
       throws javax.jms.JMSException
  {
    if (getLoadBalancing())
      throw JMSExceptionUtil.createJMSException("load-balancing should not be turned on for XA client.", null);
    checkSPILoginBind();
    // This path builds the generic progress.message.jimpl.xa.XAConnection rather than the
    // XAQueueConnection returned by createXAQueueConnection.
    return new progress.message.jimpl.xa.XAConnection(getBrokerURL(),
           getConnectID(), userName, password, this, env);
  }

  /**
   * These four accessors read and write the same default user and password that the no-argument
   * creators fall back on.
   */
  public String getUserName() {
    return getDefaultUser();
  }

  public String getPassword() {
    return getDefaultPassword();
  }

  public void setUserName(String username) {
    setDefaultUser(username);
  }

  public void setPassword(String password) {
    setDefaultPassword(password);
  }

  @Override
  public Reference getReference() throws NamingException {
          // The Reference names this class and AdministeredObjectFactory, with a null factory
          // location, so JNDI loads that factory from the local classpath.
          Reference ref = new Reference(XAQueueConnectionFactory.class.getName(),
        AdministeredObjectFactory.class.getName(),
        null);
        addReferences(ref);
        return ref;
  }
}
