package progress.message.broker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.StringTokenizer;

import progress.message.net.http.client.tunnel.IHttpProxyConfig;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;
import progress.message.zclient.ISubject;
import progress.message.zclient.ISubjectMatchObject;
import progress.message.zclient.SearchResults;
import progress.message.zclient.SessionConfig;

/**
 * Represents an external SonicMQ Broker the router will connect to.
 *
 * <P>
 * Contains the connectionURLs, the username and password, and other connection
 * and subscription information. The URL is a comma-separated list of URLs, for
 * example "tcp://broker1.example:12000,tcp://broker2.example:8321".
 */

public class RoutingConnectionInfo extends DebugObject
    implements Cloneable, Serializable, ISubjectMatchObject {

  private String        m_routingNodeName = null;        //Routing Node Name
  private String        m_connectionURLs = null;         //List of Connection URLs
  private String []     m_arrayOfConnectionURLs = null;  //Parsed list above
  private String         m_userName = null;
  private byte []       m_passwordBytes = null;
  private String        m_passwordString = null;
  private boolean       m_loadBalance = false;             //Load Balance
  private boolean       m_sequentialLoadBalancing = false; //Sequential Load Balancing
  private int           m_timeoutSecs = 0;                 //timeout in seconds
  private long          m_globalSubscriptionExpiration = 0; //for propagating to gl.sub.
  private boolean       m_forwardRoutings=false;         //Forward routings
  private boolean       m_staticRouting=false;           //Static routing
  private String        m_outboundBrokerName=null;       //Broker name
  /**
   * Messages are grouped by URL unless turned off.
   */
  private boolean       m_groupMessagesByUrl = true;    //whether to group messages by URL
  private boolean       m_advertised = false;           //Advertised
  /**
   * This starts as "" rather than null so serialize can write it even when no acceptor is set.
   */
  private String        m_routingAcceptor = "";         //routing acceptor name
  private boolean       m_propagateJMSXUserID = false;  //propagate jmsxuserid
  private IHttpProxyConfig m_proxyConfig;
  private String        m_utName = null;
  private char []       m_utPassword = null;
  private String        m_x509Alias = null;
  private char []       m_x509Password = null;
  private String        m_destX509IssuerName = null;
  private String        m_destX509SerialNumber = null;
  private long          m_rmIdleTimeout = 0;     //WSRM idle connection timeout

  private long          m_rmSequenceExpiration = 0; //WSRM sequence expiration


  public static int ROUTE_TYPE_SONIC = 0; // Sonic to sonic
  public static int ROUTE_TYPE_DIRECT = 1; // Sonic to Web Service - DIRECT TUNNELING.
  public static int ROUTE_TYPE_JMS = 2;
  public static int ROUTE_TYPE_SOAP = 3;
  public static int ROUTE_TYPE_WS = 4;
  private int         m_routeType = ROUTE_TYPE_SONIC;


  public RoutingConnectionInfo() {
    // The debug name is registered only when global debugging is on, and the node name stays null
    // until set.
    super ( DebugState.GLOBAL_DEBUG_ON ? "RoutingConnectionInfo" : null);
    m_routingNodeName = null;
  }
  /**
   * Instantiate a routing connection info
   *
   * @param routingNodeName Name of the connection
   */

  public RoutingConnectionInfo ( String routingNodeName ) {
      this(routingNodeName , ROUTE_TYPE_SONIC);
  }
  
  
  /**
   * Instantiate a routing connection info
   *
   * @param routingNodeName Name of the connection
   * @param routeType the type of connection, ie SONIC, ws direct, ws enabled
   */    
    
  public RoutingConnectionInfo ( String routingNodeName, int routeType )
  {
    super ( DebugState.GLOBAL_DEBUG_ON ? "RoutingConnectionInfo" : null);
    m_routingNodeName = routingNodeName;
    setRouteType(routeType);
    
  }

  /**
   * Return routing node name
   *
   * @return the routing node name
   */

  public String getRoutingNodeName() {
    return m_routingNodeName;
  }

  /**
   * Return the connection URLs
   *
   * @return the list of connection URLs
   */

  public String getConnectionURLs() {
    return m_connectionURLs;
  }

  /**
   * Return the user name of the connecting broker
   *
   * @return the user name
   */

  public String getUserName() {
    return m_userName;
  }

  /**
   * Return the password in a byte array
   *
   * @return the password of the connecting broker
   */

  public byte[] getPasswordBytes() {
    return m_passwordBytes;
  }

  /**
   * Return the password String
   *
   * @return the password of the connecting broker
   */

  public String getPassword()
  {
    return m_passwordString;
  }

  /**
   * Return the timeout
   *
   * @return the timeout in seconds
   */

  public int getTimeout() {
    return m_timeoutSecs;
  }

  /**
   * Set the global subscription expiration, which is in seconds
   *
   */

  public void setGlobalSubscriptionExpiration(long globalSubscriptionExpiration) {
    m_globalSubscriptionExpiration = globalSubscriptionExpiration;
  }

  /**
   * Return the global subscription expiration, in seconds
   *
   * @return the global subscription expiration in seconds
   */

  public long getGlobalSubscriptionExpiration() {
    return m_globalSubscriptionExpiration;
  }

  /**
   * Return whether to load balance
   *
   * @return whether load balancing
   */

  public boolean isLoadBalance() {
    return m_loadBalance;
  }

  /**
   * Return whether to use sequential load balancing
   *
   * @return whether sequential load balancing is used
   */

  public boolean isSequentialLoadBalancing() {
    return m_sequentialLoadBalancing;
  }

  /**
   * Return forward routings
   *
   * @return forward routings
   */

  public boolean isForwardRoutings() {
    return m_forwardRoutings;
  }

  /**
   * Return static routings
   *
   * @return static routings
   */

  public boolean isStaticRouting() {
    return m_staticRouting;
  }


  /**
   * Return the outbound broker name
   *
   * @return the broker name
   */

  public String getOutboundBrokerName() {
    return m_outboundBrokerName;
  }

  /**
   * Return the type of the connection
   *
   * @return the routetype
   */

  public int getRouteType() {
    return m_routeType;
  }

  /**
   * DirectTunnel specific
   *
   * @return whether the destination is advertised
   */

  public boolean isAdvertised() {
    return m_advertised;
  }

  /**
   * Return whether to group messages by URL
   *
   * @return true, false
   */

  public boolean groupMessagesByUrl() {
    return m_groupMessagesByUrl;
  }
  /**
   * Return username token name
   *
   * @return the username token name
   */
  public String getUsernameTokenName () {
    return m_utName;
  }
  /**
   * Return the username token password
   *
   * @return the username token password
   */
  public char [] getUsernameTokenPassword () {
    return m_utPassword;
  }
  /**
   * Return the X509 alias
   *
   * @return the X509 alias
   */
  public String getX509Alias () {
    return m_x509Alias;
  }
  /**
   * Return the X509 keystore password
   *
   * @return the X509 keystore password
   */
  public char [] getX509Password () {
    return m_x509Password;
  }
  /**
   * Return destination certificate's issuer name
   *
   * @return the issuer name
   */
  public String getDestinationX509IssuerName () {
    return m_destX509IssuerName;
  }

  /**
   * Return destination certificate's serial number
   *
   * @return the serial number
   */
  public String getDestinationX509SerialNumber () {
    return m_destX509SerialNumber;
  }

  /**
   * Return routing acceptor
   *
   * @return the routing acceptor name
   */
  public String getRoutingAcceptor() {
    return m_routingAcceptor;
  }


  /**
   * Return WSRM idle connection timeout
   *
   * @return the idle connection timeout
   */
  public long getRmIdleTimeout() {
    return m_rmIdleTimeout;
  }

  
  /**
   * Return WSRM sequence expiration
   *
   * @return the sequence expiration
   */
  
  public long getRmSequenceExpiration() {
    return m_rmSequenceExpiration;
  }

  /**
   * Return whether to propagate the JMSXUserID
   *
   * @return whether to propagate the JMSXUserID
   */
  public boolean getPropagateJMSXUserID() {
    return m_propagateJMSXUserID;
  }

  /**
   * Set the username token name
   *
   * @param utName the name
   */
  public void setUsernameTokenName(String utName) {
    if (DEBUG) debug("Routing node " + m_routingNodeName +
                      ": setting UsernameToken name to " + utName);

    SessionConfig.logMessage("Configuring node \"" + m_routingNodeName +
                             "\" - Username token name \"" +
                             utName + "\"",
                             SessionConfig.getLevelInfo());

    m_utName = utName;
  }
  /**
   * Set the username token password
   *
   * @param pwd the password
   */
  public void setUsernameTokenPassword(char [] pwd) {
    if (DEBUG) debug("Routing node " + m_routingNodeName +
                      ": setting UsernameToken password");


    // Only the fact of a change is logged, never the secret. The same holds for the X509 password
    // setter.
    SessionConfig.logMessage("Configuring node \"" + m_routingNodeName +
                             "\" - Username token password is (re)set",
                             SessionConfig.getLevelInfo());

    // The array is stored as passed, not copied.
    m_utPassword = pwd;
  }
  /**
   * Set the X509 alias
   *
   * @param alias the alias
   */
  public void setX509Alias(String alias) {
    if (DEBUG) debug("Routing node " + m_routingNodeName +
                      ": setting X509V3 token alias to " + alias);


    SessionConfig.logMessage("Configuring node \"" + m_routingNodeName +
                             "\" - X509V3 token alias \"" +
                             alias + "\"",
                             SessionConfig.getLevelInfo());

    m_x509Alias = alias;
  }
  /**
   * Set the X509 keystore password
   *
   * @param pwd password
   */
  public void setX509Password(char [] pwd) {
    if (DEBUG) debug("Routing node " + m_routingNodeName +
                      ": setting X509V3 token password");


    SessionConfig.logMessage("Configuring node \"" + m_routingNodeName +
                             "\" - X509V3 token password is (re)set",
                             SessionConfig.getLevelInfo());

    m_x509Password = pwd;
  }
  /**
   * Set the destination certificate's issuer name
   *
   * @param issuer issuer name
   */
  public void setDestinationX509IssuerName(String issuer) {
    if (DEBUG) debug("Routing node " + m_routingNodeName +
                      ": setting destination X509v3 token, issuer name = " +
                      issuer);


    SessionConfig.logMessage("Configuring node \"" + m_routingNodeName +
                             "\" - destination X509V3 token issuer \"" +
                             issuer + "\"",
                             SessionConfig.getLevelInfo());

    m_destX509IssuerName = issuer;
  }

  /**
   * Set the destination certificate's serial number
   *
   * @param sn serial number
   */
  public void setDestinationX509SerialNumber(String sn) {
    if (DEBUG) debug("Routing node " + m_routingNodeName +
                      ": setting destination X509V3 token, serial " +
                     "number = " + sn);

    SessionConfig.logMessage("Configuring node \"" +
                             m_routingNodeName +
                             "\" - destination X509V3 token serial number \"" +
                             sn + "\"",
                             SessionConfig.getLevelInfo());

    m_destX509SerialNumber = sn;
  }

  /**
   * Set the routing node name
   *
   * @param routingNodeName Name of the routing node
   */

    public void setRoutingNodeName(String routingNodeName) {
    m_routingNodeName = routingNodeName;
  }

  /**
   * Set the connection URLs string from the passed-in string
   *
   * @param URLString URL String
   */

  public void setConnectionURLs(String URLString) {
    // The parsed array is rebuilt immediately so getArrayOfURLs always matches the latest string.
    m_connectionURLs = URLString;
    setArrayOfURLs();
  }

  /**
   * Set the user name
   *
   * @param userName the username
   */

  public void setUserName(String userName) {
    m_userName = userName;

  }

  /**
   * Sets the password
   *
   * @param passwordBytes password
   */

  public void setPassword(byte passwordBytes[]) {
    // The bytes are decoded as big-endian UTF-16, two bytes per char, the same layout
    // setPassword(String) produces. For example, 6 bytes give 3 chars. With an odd length the last
    // byte is dropped from the string but kept in m_passwordBytes. A null array throws
    // NullPointerException on the length read below. The array is stored as passed, so later
    // changes by the caller show through.
    m_passwordBytes = passwordBytes;
    char passwordChars[] = new char[m_passwordBytes.length/2];
    DataInputStream dis = new DataInputStream(
      new ByteArrayInputStream(m_passwordBytes));
    try{
      for (int i = 0; i < passwordChars.length; ++i) {
        // Every index stays below length/2, so readChar never runs past the end of the array.
        passwordChars[i] = dis.readChar();
      }
    } catch (IOException e) {
      // this shouldn't happen since it is reading from a bytearray
    }
    m_passwordString = new String( passwordChars );
  }

  public void setPassword(String password)
  {
    // Both the string and byte forms are stored so either getter returns matching data. writeChars
    // emits two bytes per char, so "abc" becomes 6 bytes. A null password throws
    // NullPointerException in writeChars after m_passwordString has already been set to null.
    m_passwordString = password;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);

    try{
      dos.writeChars(password);
      dos.flush();
    } catch (IOException e) {
      // this shouldn't happen since it is writing to a bytearray
    }

    m_passwordBytes = baos.toByteArray();
  }

  /**
   * Set the timeout in seconds
   *
   * @param timeoutSecs the timeout in seconds
   */

  public void setTimeout(int timeoutSecs) {
    m_timeoutSecs = timeoutSecs;
  }

  /**
   * Whether or not to load balance
   *
   * @param loadBalance true, false
   */

  public void setLoadBalance(boolean loadBalance) {
    m_loadBalance = loadBalance;
  }

  /**
   * Whether or not to use sequential load balancing
   *
   * @param sequentialLoadBalancing true, false
   */

  public void setSequentialLoadBalancing(boolean sequentialLoadBalancing) {
    m_sequentialLoadBalancing = sequentialLoadBalancing;
  }

  /**
   * Whether to forward routings or not
   *
   * @param forwardRoutings true, false
   */

  public void setForwardRoutings(boolean forwardRoutings) {
    m_forwardRoutings = forwardRoutings;
  }

  /**
   * Whether to set static routings
   *
   * @param staticRouting true, false
   */

  public void setStaticRouting(boolean staticRouting) {
    m_staticRouting = staticRouting;
  }

  /**
   * Set the outbound broker name; null is stored as an empty string
   *
   * @param outboundBrokerName outboundBrokerName
   */

  public void setOutboundBrokerName(String outboundBrokerName) {
    // Null is turned into "" so serialize can write the name with writeUTF.
    m_outboundBrokerName = outboundBrokerName ==  null ? "" : outboundBrokerName;
  }

  /**
   * Whether to group messages by url.
   *
   * @param groupByUrl true, false
   */
  public void setGroupByUrl(boolean groupByUrl) {
    m_groupMessagesByUrl = groupByUrl;
  }

  public void setAdvertised(boolean advertised)
  {
    m_advertised = advertised;
  }

  public void setRouteType( int rt)
  {
    m_routeType = rt;
  }

  /**
   * Set the routing acceptor; null is stored as an empty string
   *
   * @param routingAcceptor the routing acceptor name
   */
  public void setRoutingAcceptor(String routingAcceptor) {
    m_routingAcceptor = routingAcceptor == null ? "" : routingAcceptor;
  }
  /**
   * Set the WSRM idle connection timeout
   *
   * @param rmIdleTimeout idle connection timeout
   */
  public void setRmIdleTimeout (long rmIdleTimeout) {
    m_rmIdleTimeout = rmIdleTimeout;
  }

  /**
   * Set the WSRM sequence expiration
   *
   * @param rmSequenceExpiration sequence expiry timeout
   */
  
  public void setRmSequenceExpiration(long rmSequenceExpiration) {
    m_rmSequenceExpiration = rmSequenceExpiration;
  }
  
  /**
   * Set whether to propagate the JMSXUserID
   *
   * @param propagateJMSXUserID whether to propagate JMSXUserID
   */

  public void setPropagateJMSXUserID(boolean propagateJMSXUserID) {
    m_propagateJMSXUserID = propagateJMSXUserID;
  }

  /**
   * Get array of url Strings
   * @return array of url Strings
   */

  public String[] getArrayOfURLs() {
    // The array is built lazily for objects whose URLs were set before parsing or restored without
    // it.
    if ( m_arrayOfConnectionURLs == null) {
      setArrayOfURLs();
    }
    return m_arrayOfConnectionURLs;
  }

  /**
   * Set array of connectionURL's out of the String
   */

  public void setArrayOfURLs() {
      // Split the comma-separated URL list
      StringTokenizer st = new StringTokenizer(m_connectionURLs, ",");
      int numBrokers = st.countTokens();
      if (numBrokers > 0) {
        m_arrayOfConnectionURLs = new String[numBrokers];
        for (int i=0; i<numBrokers; i++) {
          m_arrayOfConnectionURLs[i] = st.nextToken();
        }
      } else {
        // An empty string or one made only of commas leaves the array null, so getArrayOfURLs
        // re-parses it on every call and returns null.
        m_arrayOfConnectionURLs = null;
      }
  }

  /**
   * Creates and returns a copy of this object.
   *
   * @return a copy of the object
   */

  public Object clone()  {
    RoutingConnectionInfo clone = null;

    try
    {
      // This is a shallow copy. The password byte array, the token and X509 char arrays, the URL
      // array and the proxy config object are shared with the original, so changing one's contents
      // changes the other's.
      clone = (RoutingConnectionInfo)super.clone();
    }
    catch ( CloneNotSupportedException e ){
      // CloneNotSupportedException cannot occur because this class implements Cloneable; it is
      // turned into an assertion failure instead of being declared.
      throw new EAssertFailure( "caught: " + e, e );
    }

    return clone;
  }

  /**
   * Serialize Routing Connection Info
   *
   * @param output the output
   * @throws IOException if I/O fails
   */

  public void serialize(DataOutput output) throws IOException {
    // The field order written here is the wire format, and unserialize reads it back in exactly
    // this order; adding, removing or reordering a field on one side only breaks every stream
    // between them. Only these twelve fields travel; route type, proxy config, token and X509
    // settings, WSRM timeouts, advertised, group-by-URL and the JMSXUserID flag are not written.
    output.writeUTF(getRoutingNodeName());
    // writeUTF throws NullPointerException on null, so the node name, URLs, user name, password
    // and outbound broker name must all be set before serializing. Each string is also limited to
    // 65535 encoded bytes, or writeUTF throws UTFDataFormatException.
    output.writeUTF(getConnectionURLs());
    output.writeUTF(getUserName());
    output.writeUTF(getPassword());
    output.writeBoolean(isLoadBalance());
    output.writeBoolean(isSequentialLoadBalancing());
    output.writeInt(getTimeout());
    output.writeLong(getGlobalSubscriptionExpiration());
    output.writeBoolean(isForwardRoutings());
    output.writeBoolean(isStaticRouting());
    output.writeUTF(getOutboundBrokerName());
    // The routing acceptor starts as "" and its setter maps null to "", so this write cannot fail
    // on null.
    output.writeUTF(getRoutingAcceptor());      
  }

  /**
   * Unserialize Routing Connection Info
   *
   * @param input the input
   * @throws IOException if I/O fails
   */

  public void unserialize(DataInput input) throws IOException {
    setRoutingNodeName(input.readUTF());
    if (DEBUG) debug ("routing node: " + getRoutingNodeName() );
    // This goes through the setter so the parsed URL array is rebuilt from the incoming string
    // rather than left stale.
    setConnectionURLs(input.readUTF());
    if (DEBUG) debug ("connectionURLs: " + getConnectionURLs() );
    setUserName(input.readUTF());
    if (DEBUG) debug ("username: " + getUserName() );
    // The String setter also regenerates the byte form, keeping both password fields in step after
    // reading.
    setPassword(input.readUTF());
    if (DEBUG) debug ("password: (not shown)" );
    setLoadBalance(input.readBoolean());
    if (DEBUG) debug ("load balance: " + isLoadBalance() );
    setSequentialLoadBalancing(input.readBoolean());
    if (DEBUG) debug ("sequential: " + isSequentialLoadBalancing() );
    setTimeout(input.readInt());
    if (DEBUG) debug ("timeout: " + getTimeout() );
    setGlobalSubscriptionExpiration(input.readLong());
    if (DEBUG) debug ("sub expi: " + getGlobalSubscriptionExpiration() );
    setForwardRoutings(input.readBoolean());
    if (DEBUG) debug ("forward routings: " + isForwardRoutings() );
    setStaticRouting(input.readBoolean());
    if (DEBUG) debug ("static routing: " + isStaticRouting() );
    // An empty string read here stays empty; it is not turned back into null.
    setOutboundBrokerName(input.readUTF());
    if (DEBUG) debug ("broker name: " + getOutboundBrokerName() );
    setRoutingAcceptor(input.readUTF());
    if (DEBUG) debug ("routing acceptor: " + getRoutingAcceptor() );
  }

  /**
   * Handle serialization of state by delegating to serialize.
   * @param out the output stream
   * @throws IOException when I/O fails
   */

  private void writeObject(ObjectOutputStream out) throws IOException {
    // This replaces default field serialization, so a Java-serialized copy carries only what
    // serialize writes. Every other field comes back as whatever the deserialized object holds,
    // not the value it had when written.
    serialize(out);
  }

  /**
   * Handle deserialization of state by delegating to unserialize.
   * @param in the input stream
   * @throws IOException when I/O fails
   * @throws ClassNotFoundException when a class is not found
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    if ( DebugState.GLOBAL_DEBUG_ON )
      debugName( "RoutingConnectionInfo" );
    // The constructors are not run on deserialization, so the debug name is set here by hand
    // before unserialize logs through debug().
    unserialize(in);
  }

  /**
   * Prints the result of the toString method
   *
   * @return the toString of the object
   */

  public String toString () {
    // Passwords and the proxy password are left out of the text on purpose, so this string can be
    // logged.
    return "RoutingConnectionInfo("
      + "Node:" + m_routingNodeName + ","
      + "URLs:\"" + m_connectionURLs + "\","
      + "User:" + m_userName + ","
      + "LB:" + m_loadBalance + ","
      + "Seq:" + m_sequentialLoadBalancing + ","
      + "Timeout:" + m_timeoutSecs + ","
      + "Glob Sub Exp:" + m_globalSubscriptionExpiration + ","
      + "FWD:" + m_forwardRoutings + ","
      + "Static:" + m_staticRouting + ","
      + "Outbound Broker:" + m_outboundBrokerName + ","
      + "proxyHost:" + (m_proxyConfig!=null?m_proxyConfig.getHost(): " null") + ","
      + "proxyPort:" + (m_proxyConfig!=null?Integer.toString(m_proxyConfig.getPort()): " null") + ","
      + "proxyUserName:" + (m_proxyConfig!=null?m_proxyConfig.getUserName(): " null") + ","
      + "proxyUserPassword:" + "DO NOT DISPLAY" + ")"
      +"," + "routingAcceptor:" + m_routingAcceptor
      ;
  }

  /**
   * Getter for proxy config.
   */

  public IHttpProxyConfig getProxyConfig() {
    return m_proxyConfig;
  }

  /**
   * Set the proxy config.
   */

   public void setProxyConfig(IHttpProxyConfig config) {
     m_proxyConfig = config;
   }

  public final void prefixMatch(ISubject subject, SearchResults result)
  {
    // Every subject matches; the node adds itself to the results without looking at the subject.
    result.addRoutingNode(this);
  }
  public final boolean localEffect()
  {
    // Matching this object has no effect on local delivery.
    return false;
  }

  public boolean isBatchable() {
    return false;
  }

  public boolean isBatchAtomic(boolean batchAtomicIfNonDurable) {
    return false;
  }
}
