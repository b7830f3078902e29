/*
 * Creates XA-capable JMS connections from the broker URL and other settings held by the inherited
 * ConnectionFactory. Every create call rejects a factory with load balancing turned on, runs
 * checkSPILoginBind, and then builds a progress.message.jimpl.xa.XAConnection from the stored URL,
 * connect ID and env. The no-argument form passes the default user and password. The user-name and
 * password accessors are aliases for those same defaults, and getReference lets JNDI rebuild the
 * factory.
 */
package progress.message.jclient.xa;

import java.util.Hashtable;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.naming.Reference;

import progress.message.jclient.AdministeredObjectFactory;
import progress.message.jclient.ConnectionFactory;
import progress.message.jimpl.JMSExceptionUtil;
import progress.message.net.ProgressInetAddress;

/**
 * XAConnectionFactory interface implementation
 */
public class XAConnectionFactory extends ConnectionFactory implements javax.jms.XAConnectionFactory {
  /**
   * Changing this ID makes previously serialized instances fail to deserialize with
   * InvalidClassException.
   */
  static final long serialVersionUID = 1L;

  /**
   * With no URL given, the local host name from ProgressInetAddress serves as the broker URL.
   */
  public XAConnectionFactory() throws javax.jms.JMSException
  {
    this(ProgressInetAddress.getLocalHostName());
  }

  public XAConnectionFactory(String brokerURL) throws javax.jms.JMSException
  {
    super(brokerURL, "", "");
  }

  public XAConnectionFactory(String brokerURL, String connectID, String userName, String password) throws javax.jms.JMSException
  {
    super(brokerURL, connectID, userName, password);
  }

  protected XAConnectionFactory(Hashtable env) throws JMSException
  {
    super(env);
  }

  @Override
  public javax.jms.XAConnection createXAConnection() throws JMSException
  {
    // Null defaults become empty strings, so a factory with no default user connects with "" and
    // "".
    return createXAConnection(getDefaultUser() == null ? "" : getDefaultUser(),
            getDefaultPassword() == null ? "" : getDefaultPassword());
  }

  @Override
  public javax.jms.XAConnection createXAConnection(String userName, String password) throws JMSException
  {
    // This check runs on every create path, before any connection object exists.
    if (getLoadBalancing())
      throw JMSExceptionUtil.createJMSException("load-balancing should not be turned on for XA client.", null);
    checkSPILoginBind();
    return new progress.message.jimpl.xa.XAConnection(getBrokerURL(),
            getConnectID(), userName, password, this, env);
  }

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
        // A null factory location means JNDI loads AdministeredObjectFactory from the local
        // classpath when it dereferences this Reference.
        Reference ref = new Reference(XAConnectionFactory.class.getName(),
    AdministeredObjectFactory.class.getName(),
    null);
    addReferences(ref);
    return ref;
    }
} // XAConnectionFactory
