package progress.message.jclient;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;

import progress.message.client.prAccessor;
import progress.message.net.ProgressInetAddress;
import progress.message.zclient.SessionConfig;

/**
 * TopicConnectionFactory objects are used for creating TopicConnections
 * (JMS Pub/Sub) objects.
 * (It is used to encapsulate a set of configuration information
 * to be able to create TopicConnections).
 *
 * @see ConnectionFactory
 */
public class TopicConnectionFactory
    extends ConnectionFactory
    implements javax.jms.TopicConnectionFactory, Referenceable, Serializable
{
  /**
   * Globally ensure that objects from different versions are not used.
   */
  static final long serialVersionUID = -2773995350633634265L;

  /**
   * Default constructor is for the JavaBeans standard.
   */
  public TopicConnectionFactory() throws JMSException
  {
    // With no arguments the broker URL defaults to the local host name.
    super(ProgressInetAddress.getLocalHostName());
  }

  /**
   * For JNDI, pick up the settings from the environment.
   */
  protected TopicConnectionFactory(Hashtable env) throws JMSException
  {
    super(env);
  }

  /**
   * Constructor for SonicMQ.
   * This does not use the default connectID.
   * @param       brokerURL The unique URL for the broker
   * @see         progress.message.jclient.ConnectionFactory
   */
  public TopicConnectionFactory(String brokerURL) throws JMSException
  {
    super(brokerURL);
  }

  /**
   * Constructor for SonicMQ.
   * This uses the default userid and password.
   * @param       brokerURL     The unique URL for the broker
   * @param       connectID  The connection id for the connection
   * @see         progress.message.jclient.ConnectionFactory
   */
  public TopicConnectionFactory(String brokerURL, String connectID) throws JMSException
  {
    super(brokerURL, connectID);
  }

  /**
   * Constructor for SonicMQ.
   * This does not use the default connectID.
   * @param       brokerURL       The unique URL for the broker
   * @param       defaultUserName The default userName
   * @param       defaultPassword The default password
   * @see         progress.message.jclient.ConnectionFactory
   */
  public TopicConnectionFactory(String brokerURL, String defaultUserName, String defaultPassword) throws JMSException
  {
    super(brokerURL, defaultUserName, defaultPassword);
  }

  /**
   * Constructor for SonicMQ.
   * @param       brokerURL       The unique URL for the broker
   * @param       connectID       The connection id for the connection
   * @param       defaultUserName The default userName
   * @param       defaultPassword The default password
   * @see         progress.message.jclient.ConnectionFactory
   */
  public TopicConnectionFactory(String brokerURL, String connectID, String defaultUserName, String defaultPassword)
    throws JMSException
  {
    super(brokerURL, connectID, defaultUserName, defaultPassword);
  }

  /**
   * Constructor for SonicMQ.
   * This does not use the default connectID.
   * @param       brokerHostName  The hostname for the broker
   * @param       brokerPort      The port to connect to on the broker
   * @param       brokerProtocol  The protocol for the connection
   * @param       defaultUserName The default userName
   * @param       defaultPassword The default password
   * @see         progress.message.jclient.ConnectionFactory
   */
  public TopicConnectionFactory(String brokerHostName, int brokerPort, String brokerProtocol, String defaultUserName,
                                String defaultPassword) throws JMSException
  {
    super(brokerHostName, brokerPort, brokerProtocol, defaultUserName, defaultPassword);
  }

  /**
   * Constructor for SonicMQ.
   * @param       brokerHostName  The hostname for the broker
   * @param       brokerPort      The port to connect to on the broker
   * @param       brokerProtocol  The protocol for the connection
   * @param       connectID       The connection id for the connection
   * @param       defaultUserName The default userName
   * @param       defaultPassword The default password
   * @see         progress.message.jclient.ConnectionFactory
   */
  public TopicConnectionFactory(String brokerHostName, int brokerPort, String brokerProtocol, String connectID,
                                String defaultUserName, String defaultPassword) throws JMSException
  {
    super(brokerHostName, brokerPort, brokerProtocol, connectID, defaultUserName, defaultPassword);
  }

  /**
   * Create a topic connection to the default URL and connectId, using the
   * default user and password.
   * @return  An instance of the JMS TopicConnection interface.
   */
  public javax.jms.TopicConnection createTopicConnection()
    throws JMSException
  {
    // The connection is made with the default user and password that this factory holds.
    return createTopicConnection(getDefaultUser(), getDefaultPassword());
  }

  /**
   * Create an authenticated topic connection to the default URL and connectID.
   * <br>
   * This is called by the client code. If you are implementing the interface
   * ConnectionFactory, please take a look at getClientID method that describes
   * how to get client id when creating an connection on behalf of client code.
   *
   * @return  An instance of the JMS TopicConnection interface.
   *
   * @param userName The user for this connection to be authenticated for.
   * @param password The password for authentication
   */
  public javax.jms.TopicConnection createTopicConnection(String userName,
                                                         String password)
    throws JMSException
  {
    // Both checks run before the connection is built, so any login or proxy setting is in place
    // when the connection object is created.
    checkSPILoginBind();
    SessionConfig.initHTTPSProxySetting();
    // Here we just allocate a new connection
    return new progress.message.jimpl.TopicConnection
      (getBrokerURL(), getConnectID(), userName, password, getApplet(), getClientID(),
       getEnv());
  }

  /**
   * Return a usable Reference object for this object.
   *
   * The Reference has its className set to be the classname of this
   * TopicConnectionFactory, so that AdministeredObjectFactory instantiates
   * this class rather than ConnectionFactory. The settings are added
   * by addReferences.
   *
   * @return An Object which can be written to a JNDI server.
   */
  @Override
  public Reference getReference() throws NamingException
  {
    // The class name is the subclass name, so a lookup rebuilds a TopicConnectionFactory rather
    // than the base ConnectionFactory.
    Reference ref =  new Reference(TopicConnectionFactory.class.getName(),
                                   AdministeredObjectFactory.class.getName(),
                                   null);
    addReferences( ref );
    return ref;
  }

  /**
   * Interface javax.io.Serializable, writeObject method. Here it
   * writes the version ID followed by the factory's settings.
   *
   * @param out     The stream to write data into from this object.
   * @throws IOException    An IOException occured while writing
   */
  private void writeObject(ObjectOutputStream out) throws IOException
  {
    // The fields below must stay in exactly this order. readObject reads them back in the same
    // sequence, gated by this version string.
    out.writeUTF("5.0.2"); // used by the reader to reject incompatible versions
    out.writeObject(getBrokerURL());
    // writeUTF throws on null, so the host name, protocol, user and password must be non-null when
    // the factory is serialized.
    out.writeUTF(getBrokerHostName());
    out.writeUTF(getBrokerProtocol());
    out.writeInt(getBrokerPort());
    out.writeUTF(getDefaultUser());
    out.writeUTF(getDefaultPassword());
    // written as objects so that null values are preserved.
    out.writeObject(getConnectID());
    out.writeObject(getClientID());
    out.writeBoolean(getSequential());
    out.writeBoolean(getLoadBalancing());
    out.writeObject(getConnectionURLs());
    out.writeBoolean(getPersistentDelivery());
    out.writeBoolean(getSelectorAtBroker());
    out.writeInt(getMonitorInterval());
    out.writeLong(getPingInterval());
    out.writeBoolean(getDurableMessageOrder());
    out.writeInt(getDefaultTxnBatchSize());
   }

  /**
   * Interface java.io.Serializable, readObject method. Here it
   * reads the version ID and the settings written for that version.
   *
   * @param in      The stream to read the data for this object off.
   * @throws IOException    An IOException occured while reading
   */
  private void readObject(ObjectInputStream in) throws IOException, java.lang.ClassNotFoundException
  {
    String strVersion = null;
    try {
      strVersion = in.readUTF();
      // This is a lexical string comparison, not a numeric one. A version written as "10.0" would
      // sort below "2000.5" and be rejected.
      if (strVersion.compareTo("2000.5") < 0) {
        throw new IOException();
      }

      // 2000.5 wrote the broker URL as a UTF string, later versions as an object.
      if (strVersion.equals("2000.5")) {
        setBrokerURL(in.readUTF());
      }
      else {
        Object url = in.readObject();
        // A null URL or connect ID read from the stream leaves the value set by the constructor
        // unchanged.
        if (url != null) {
          setBrokerURL((String) url);
        }
      }
      setBrokerHostName(in.readUTF());
      setBrokerProtocol(in.readUTF());
      setBrokerPort(in.readInt());
      setDefaultUser(in.readUTF());
      setDefaultPassword(in.readUTF());

      if (strVersion.equals("2000.5")) {
        setConnectID(in.readUTF());
      }
      else {
        Object connectID = in.readObject();
        if (connectID != null) {
          setConnectID((String) connectID);
        }
      }

      try {
        // Make sure we set the ClientID properly
        if (strVersion.equals("2000.5")) {
          setClientID(in.readUTF());
        }
        else {
          Object clientID = in.readObject();
          if (clientID != null) {
            setClientID((String) clientID);
          }
        }
      }
      catch (JMSException jmse) {
        throw new IOException(jmse.getMessage());
      }

      // Each block reads only the fields that existed in that version, in the order they were
      // added. A stream from version 3.0 stops after the connection URLs.
      if (strVersion.compareTo("3.0") >= 0) {
        setSequential(in.readBoolean());
        setLoadBalancing(in.readBoolean());
        Object conURLs = in.readObject();
        if (conURLs != null) {
          setConnectionURLs((String) conURLs);
        }
      }
      if (strVersion.compareTo("3.5.1") >= 0) {
        setPersistentDelivery(in.readBoolean());
      }
      if (strVersion.compareTo("4.0") >= 0) {
        setSelectorAtBroker(new Boolean(in.readBoolean()));
        setMonitorInterval(new Integer(in.readInt()));
      }
      if (strVersion.compareTo("4.0.1") >= 0) {
        setPingInterval(in.readLong());
      }
      if (strVersion.compareTo("5.0") >= 0) {
        setDurableMessageOrder(new Boolean(in.readBoolean()));
      }
      if (strVersion.compareTo("5.0.2") >= 0) {
        setDefaultTxnBatchSize(in.readInt());
      }
      // Defaults are applied only after every field the stream held has been read.
      setDefaultProperties();
    }
    catch(IOException e) {
      // A null version means the stream ended or failed before anything was read, so it is
      // reported as "2000.1".
      if (strVersion == null) {
        strVersion = "2000.1";
      }
      throw new IOException(prAccessor.getString("INCOMPATIBLE_VERSION") + strVersion);
    }
  }

}
