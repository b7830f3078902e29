package progress.message.jclient.mp;

import javax.jms.JMSException;

/**
 * <br>
 * Wrapper TopicConnectionFactory - This class implements Topic Connection Factory interface
 * and JNDI Reference and ObjectFactory interface methods to provide a mechanism for
 * configuring and obtaining reference to TopicConnectionFactory
 *
 */

public class TopicConnectionFactory extends ConnectionFactory implements 
											   javax.jms.TopicConnectionFactory,
		  									   java.io.Serializable,
		  									   javax.naming.Referenceable,
		  									   javax.naming.spi.ObjectFactory
{

  // *****
  // ***** Variables
  // *****

  private static final java.util.Random randomGen = new java.util.Random(System.currentTimeMillis());
  private static final java.text.DecimalFormat dFormat  = new java.text.DecimalFormat("0");

  // *****
  // ***** Constructors
  // *****

  /**
   * Constructs a new TopicConnectionFactory object wrapping a default
   * progress.message.jclient.TopicConnectionFactory.
   * 
   * @exception JMSException An internal error has occurred.
   */
	
  public TopicConnectionFactory() throws JMSException
  {
    // The no-argument constructor wraps a default progress.message.jclient.TopicConnectionFactory;
    // every constructor sets cf, and the create methods return null while cf is null.
    cf = new progress.message.jclient.TopicConnectionFactory();
  }

  /**
   * Constructs a new TopicConnectionFactory object connecting to the broker specified by the brokerURL.
   * 
   * @param brokerURL specifies the broker URL to which this TopicConnectionFactory connects.
   * The format of the brokerURL is [protocol]://[broker address] or protocol://:[listening port],
   * where protocol specifies the transport protocol to be used, for example, "tcp" --
   * for normal socket connection between the client runtime and the broker; "ssl" --
   * for using JSSE/SSL between the clent runtime and the broker. broker address specifies the
   * address of the machine where the broker runs. 
   * 
   * @exception JMSException An internal error has occurred.
   */
	
  public TopicConnectionFactory(String brokerURL) throws JMSException
  {
    cf = new progress.message.jclient.TopicConnectionFactory(brokerURL);
  }

  /**
   * Constructs a TopicConnectionFactory object using the given host, port and protocol that the
   * TopicConnectionFactory connects to with the user information provided
   * 
   * @param brokerHostName broker host name, for example "localhost" when using both
   * the client runtime and the broker on the same machine.
   * @param brokerPort the port number that the broker listens on
   * @param brokerProtocol the transport protocol, for example, "tcp" -- for normal
   * socket connection between the client runtime and the broker;
   * "ssl" -- for using JSSE/SSL between the client runtime and the broker.
   * @param defaultUserName default User Name that the TopicConnectionFactory uses when
   * connecting with the broker. This is used as the default argument when creating a
   * topic connection by using this topic connection factory.
   * @param defaultPassword the default password that the TopicConnectionFactory uses when
   * connecting to the broker. This is used as the default argument when creating a topic
   * connection by using this topic connection factory.
   * 
   * @exception JMSException An internal error has occurred.
   */
	
  public TopicConnectionFactory(String brokerHostName, int brokerPort, String brokerProtocol,
                            String defaultUserName, String defaultPassword) throws JMSException
  {
    cf = new progress.message.jclient.TopicConnectionFactory(brokerHostName, brokerPort, brokerProtocol, 
																			defaultUserName, defaultPassword);
  }

  /**
   * Constructs a TopicConnectionFactory object using the given host, port, protocol and metadata
   * that the TopicConnectionFactory connects to with the user information provided.
   * 
   * @param brokerHostName broker host name, for example "localhost" when using both
   * the client runtime and the broker on the same machine.
   * @param brokerPort the port number that the broker listens on.
   * @param brokerProtocol the transport protocol, for example, "tcp" --
   * for normal socket connection between the client runtime and the broker;
   * "ssl" -- for using JSSE/SSL between the client runtime and the broker.
   * @param connectID connection metadata, used for identifying the client runtime
   * to the broker.
   * @param defaultUserName default User Name that the TopicConnectionFactory uses when
   * connecting with the broker. This is used as the default argument when creating a
   * topic connection by using this topic connection factory.
   * @param defaultPassword the default password that the TopicConnectionFactory uses when
   * connecting to the broker. This is used as the default argument when creating a topic
   * connection by using this topic connection factory.
   * 
   * @exception JMSException An internal error has occurred.
   */
				
  public TopicConnectionFactory(String brokerHostName, int brokerPort, String brokerProtocol,
                               String connectID, String defaultUserName, 
                               String defaultPassword) throws JMSException
  {
    cf = new progress.message.jclient.TopicConnectionFactory(brokerHostName, brokerPort, brokerProtocol, connectID,
																			defaultUserName, defaultPassword);
  }

  /**
   * Constructs a TopicConnectionFactory object using the given broker URL and
   * metadata that the TopicConnectionFactory connects to
   * 
   * @param brokerURL specifies the service URL to which this TopicConnectionFactory connects.
   * The format of the brokerURL is [protocol]://[service address] or protocol://:[listening port],
   * where protocol specifies the transport protocol to be used, for example, "tcp" --
   * for normal socket connection between the client runtime and the broker; "ssl" --
   * for using JSSE/SSL between the client runtime and the service. service address specifies the
   * address of the machine where the broker runs.
   * @param connectID connection metadata, used for identifying the client runtime
   * to the broker.
   * 
   * @exception JMSException An internal error has occurred.
   */
				
  public TopicConnectionFactory(String brokerURL, String connectID) throws JMSException
  {
    cf = new progress.message.jclient.TopicConnectionFactory(brokerURL, connectID);
  }

  /**
   * Constructs a TopicConnectionFactory object using the given broker URL, default
   * user name and default password to make connections with the user information provided
   * 
   * @param brokerURL specifies the service URLthat this TopicConnectionFactory connects to. The
   * format of the brokerURL is [protocol]://[service address] or protocol://:[listening port],
   * where protocol specifies the transport protocol to be used, for example, "tcp" --
   * for normal socket connection between the client runtime and the broker; "ssl" --
   * for using JSSE/SSL between the clent runtime and the broker. service address specifies the
   * address of the machine where the broker runs.
   * @param defaultUserName default User Name for using this TopicConnectionFactory to
   * create topic connections.
   * @param defaultPassword Default password of the user.
   * 
   * @exception JMSException An internal error has occurred.
   */
			
  public TopicConnectionFactory(String brokerURL, String defaultUserName, 
								String defaultPassword) throws JMSException
  {
    cf = new progress.message.jclient.TopicConnectionFactory(brokerURL, defaultUserName, defaultPassword);
  }

  /**
   * Constructs a TopicConnectionFactory object using the given broker URL, metadata,
   * default user name and default password to make connections with the user.
   * 
   * @param brokerURL specifies the broker URL to which this TopicConnectionFactory connects.
   * The format of the brokerURL is [protocol]://[service address] or protocol://:[listening port],
   * where protocol specifies the transport protocol to be used, for example, "tcp" --
   * for normal socket connection between the client runtime and the broker; "ssl" --
   * for using JSSE/SSL between the clent runtime and the broker. broker address specifies the
   * address of the machine where the broker runs.
   * @param connectID connection metadata, used for identifying the client runtime
   * to the broker.
   * @param defaultUserName default User Name for using this TopicConnectionFactory
   * to create topic connections
   * @param defaultPassword Default password of the user.
   * 
   * @exception JMSException An internal error has occurred.
   */
		
  public TopicConnectionFactory(String brokerURL, String connectID, String defaultUserName, 
												 String defaultPassword) throws JMSException
  {
    cf = new progress.message.jclient.TopicConnectionFactory(brokerURL, connectID, defaultUserName, defaultPassword);
  }

  // *****
  // ***** Connection Factory Methods 
  // *****

  /**
   * Creates a topic connection with the default user identity.
   *
   * @return returns a newly created TopicConnection object, or null if there is
   * no wrapped connection factory.
   * @exception JMSException: An internal error has occurred.
   *
   */

  public javax.jms.TopicConnection createTopicConnection() throws JMSException
  {
    // With no wrapped factory there is nothing to connect through, so null is returned rather than
    // an exception.
    if (cf == null) return (null);
			
    // Uses the factory's default credentials, so the two-argument overload is the single path that
    // builds and configures the wrapper.
    return createTopicConnection(this.getDefaultUser(), this.getDefaultPassword());
  }

  /**
   * Creates a topic connection with the specified user identity.
   * 
   * @param userid the caller's user name.
   * @param password the caller's password.
   * @return returns a newly created TopicConnection object, or null if there is
   * no wrapped connection factory.
   * @exception JMSException An internal error has occurred.
   */
	
  public javax.jms.TopicConnection createTopicConnection(String userid, String password) throws JMSException
  {
    if (cf == null) return (null);
			
    // The cast holds because every constructor stores a
    // progress.message.jclient.TopicConnectionFactory in cf.
    javax.jms.TopicConnection conn = 
			((progress.message.jclient.TopicConnectionFactory) cf).createTopicConnection(userid, password);

	// Return the Managed Client Connection wrapper around the Topic Connection.	
    TopicConnection connection = new progress.message.mpi.TopicConnection(conn, 
																		this.getConnectID());
		// The pacing settings are copied once, when the connection is created. Changing them on
		// this factory later does not affect connections already handed out.
		connection.setAdaptivePacing(this.getAdaptivePacing());
		connection.setAdaptivePacingBatchSize(this.getAdaptivePacingBatchSize());
		connection.setAdaptivePacingTimer(this.getAdaptivePacingTimer());	
		// The caller gets the wrapper, never the raw connection, so sessions created from it
		// follow the pacing settings copied above.
		return connection;

  }

  @Override
  public javax.naming.Reference getReference() throws javax.naming.NamingException
  {
    if (cf != null)
    {
      // Read first because its contents are carried over into the new Reference built below.
      javax.naming.Reference wrappedCFRef = cf.getReference();

      // New Reference naming this class, with ConnectionFactory as its factory class;
      // the wrapped factory's reference contents are added to it.
      javax.naming.Reference mpRef = new javax.naming.Reference(
							TopicConnectionFactory.class.getName(),
                            ConnectionFactory.class.getName(), null);

      // Copies the wrapped factory's reference contents into mpRef.
      addWrappedReferences(wrappedCFRef, mpRef);
		
		
      return mpRef;
    }
    // With no wrapped factory there is nothing to bind, so null is returned.
    return null;
  }
}
