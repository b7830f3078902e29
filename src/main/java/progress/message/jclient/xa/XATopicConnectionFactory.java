/*
 * Creates XA connections for topic clients from the inherited TopicConnectionFactory settings. It
 * gives both the topic-specific XATopicConnection and the generic XAConnection needed by
 * javax.jms.XATopicConnectionFactory. Each path with explicit credentials rejects a factory that
 * has load balancing on, calls checkSPILoginBind, and only then constructs the connection from
 * getBrokerURL, getConnectID, the credentials, this factory and env. The parameterless creators
 * feed in the default user and password, using an empty string for either when it is null. The
 * user-name and password properties are aliases for those same defaults.
 */
package progress.message.jclient.xa;

import java.util.Hashtable;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.naming.Reference;

import progress.message.jclient.AdministeredObjectFactory;
import progress.message.jclient.TopicConnectionFactory;
import progress.message.jimpl.JMSExceptionUtil;
import progress.message.net.ProgressInetAddress;

public class XATopicConnectionFactory extends TopicConnectionFactory implements javax.jms.XATopicConnectionFactory {
	/**
	 * Changing this explicit ID makes previously serialized instances fail to deserialize with
	 * InvalidClassException.
	 */
	static final long serialVersionUID = 818760016250104417L;

	public XATopicConnectionFactory() throws javax.jms.JMSException
  {
    // With no URL given, the local host name from ProgressInetAddress becomes the broker URL.
    this(ProgressInetAddress.getLocalHostName());
  }

  public XATopicConnectionFactory(String brokerURL) throws javax.jms.JMSException
  {
    super(brokerURL);
  }

  public XATopicConnectionFactory(String brokerURL,
                                  String connectID,
                                  String userName,
                                  String password) throws javax.jms.JMSException
  {
    super(brokerURL, connectID, userName, password);
  }

  protected XATopicConnectionFactory(Hashtable env) throws JMSException
  {
    super(env);
  }
  
	@Override
  public javax.jms.XATopicConnection createXATopicConnection()
       throws javax.jms.JMSException
  {
    // For example, a null default user with default password "pw" becomes
    // createXATopicConnection("", "pw").
    return createXATopicConnection(getDefaultUser() == null ? "" : getDefaultUser(),
                                   getDefaultPassword() == null ? "" : getDefaultPassword());
  }

	@Override
  public javax.jms.XATopicConnection createXATopicConnection(String userName, String password)
       throws javax.jms.JMSException
  {
    // Rejecting here, ahead of checkSPILoginBind, means no login check or connection construction
    // happens for a load-balancing factory.
    if (getLoadBalancing())
      throw JMSExceptionUtil.createJMSException("load-balancing should not be turned on for XA client.", null);
    checkSPILoginBind();
    return new progress.message.jimpl.xa.XATopicConnection(getBrokerURL(),
                                                           getConnectID(),
                                                           userName,
                                                           password,
                                                           this, env);
  }

  /**
   * methods required by XATopicConnectionFactory
   */

  @Override
  public javax.jms.XAConnection createXAConnection() throws javax.jms.JMSException
  {
    // Same null-to-empty-string handling as createXATopicConnection(), but this routes to the
    // generic creator below.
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
    // XATopicConnection returned by createXATopicConnection.
    return new progress.message.jimpl.xa.XAConnection(getBrokerURL(),
                                                      getConnectID(),
                                                      userName,
                                                      password,
                                                      this, env);
  }

  /**
   * These accessors share storage with the default user and password, so setUserName also changes
   * what the no-argument creators send.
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
        // location, so JNDI loads that factory from the local classpath when rebuilding the
        // object.
        Reference ref = new Reference(XATopicConnectionFactory.class.getName(),
    AdministeredObjectFactory.class.getName(),
    null);
        addReferences(ref);
        return ref;
  }
}
