package progress.message.jclient;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

import progress.message.client.prAccessor;

/**
 * A Topic object encapsulates a provider-specific topic name.  The name is
 * specified by the client. <P>
 *
 * The Topic class provides the same methods as its implementation class,
 * progress.message.jimpl.Topic, and delegates to an instance of it. <P>
 *
 * A pattern similar to that used for ConnectionFactory is used here.  The
 * Topic class stores the name as a string.  The string is used to create an
 * internal implementation of topic. <P>
 *
 * Topics, like JMSConnections, need to be re-instantiated when they are
 * reconstituted by a JNDI server.
 *
 * @see    progress.message.jclient.ConnectionFactory
 * @see    progress.message.jclient.Queue
 */
public class Topic
    implements javax.jms.Topic, Referenceable, Serializable
{
  // Implementation class.
  progress.message.jimpl.Topic m_topic;

  /**
   * Globally ensure that objects from different versions are not used.
   */
  static final long serialVersionUID = 3471113146032658355L;

  /**
   * For serializable objects, the version ID of the release.
   */
  private static final String versionID = "5.0.2";

  /**
   * The Topic name in string format is used as a standin for
   * the protocol specific SubjectString object when the
   * Topic object is persisted as a JNDI object. This is also
   * used to create the internal implementation of this Topic object.
   */
  private String subjectString = null;

  /**
   * Create a Topic given a topic name.
   */
  public Topic(String topicName) throws JMSException
  {
    // The same name is kept in two places: m_topic backs the JMS behaviour, and subjectString is
    // what gets written to JNDI and to a serialized stream. Both must be set together.
    m_topic = new progress.message.jimpl.Topic(topicName, false);
    subjectString = topicName;
  }

  /**
   * Get the topic's name.
   *
   * [Via JMS 1.0, "the name is specified by the client".]
   */
  public String getTopicName() throws JMSException
  {
    // m_topic is null only after the no-argument constructor or setNameOnly has been used, so the
    // stored string is the only name there is.
    if (m_topic == null) {
      return subjectString;
    }
    return m_topic.getTopicName();
  }

  /**
   * This method is used to set the topic's name.
   *
   * <br>
   *
   * [This is an extension to the JMS API. A new internal implementation
   * is created for the given name. To set only the name string, use the
   * SonicMQ - specific method: setNameOnly. ]
   */
  public void setTopicName(String name) throws JMSException {
    // A new implementation object is built before the string is stored. If the name is rejected
    // with a JMSException, both fields keep their old values.
    m_topic = new progress.message.jimpl.Topic(name, false);
    subjectString = name;
  }

  /**
   * The String representation of a topic.
   *
   * @return A String representing this topic.
   * @see progress.message.jclient.ConnectionFactory
   * @see progress.message.jclient.Queue
   */
  public String toString()
  {
    // This falls back to the raw name when no implementation exists. It may return null for a
    // Topic made with the no-argument constructor whose name was never set.
    if (m_topic == null) {
      return subjectString;
    }
    return m_topic.toString();
  }

  /**
   * Do nothing constructor to allow this object to be instantiated as part
   * of a JavaBeans standard JNDI server.
   */
  public Topic()
  {
  }

  /**
   * Return a usable Reference object for this object.
   *
   * The topic name and the version ID are stored as StringRefAddrs in a
   * Reference object. The Reference has its className set to be the
   * name of this class and names AdministeredObjectFactory as its factory.
   *
   * @return An Object which can be written to a JNDI server.
   */
  public Reference getReference() throws NamingException
  {
    // Only the name string and versionID go into the Reference. The implementation object is
    // rebuilt from the name when the factory recreates the Topic.
    Reference ref =
      new Reference(Topic.class.getName(),
                     new StringRefAddr("name", subjectString),
                     AdministeredObjectFactory.class.getName(),
                     null);
    ref.add( new StringRefAddr("versionID", versionID) );
    return ref;
  }

  /**
   * Interface javax.io.Serializable, writeObject method. Here it
   * writes the version ID followed by the topic's name as a String.
   *
   * @param out     The stream to write data into from this object.
   * @throws IOException    An IOException occured while writing
   */
  private void writeObject(ObjectOutputStream out) throws IOException
  {
    // The version goes first because readObject must read and check it before it knows how to read
    // the name.
    out.writeUTF(versionID); // used by the reader to reject incompatible versions
    // writeUTF rejects a null string, so serializing a Topic whose name was never set fails here.
    out.writeUTF(subjectString);
  }

  /**
   * Interface javax.io.Serializable, readObject method. Here it
   * reads the version ID and the topic's name, and sets the name
   * using setTopicName.
   *
   * In fact the java.io package will call us here whenever we are
   * read from an ObjectInputStream.
   *
   * <br>
   * Also note, if by chance the client mistakenly called read on the object
   * stream at a time when it wasn't outputted, we would get an IOException.<P>
   *
   * It is up to the caller to catch it and/or recover.
   * @param in      The stream to read the data for this object off.
   *
   * @throws IOException    An IOException occured while reading
   */
  private void readObject(ObjectInputStream in)
    throws IOException, java.lang.ClassNotFoundException
  {
    String strVersion = null;
    try {
      // Version strings are compared lexically, not numerically. For example, "5.0.2" is at least
      // "2000.5" because '5' sorts after '2'.
      strVersion = in.readUTF();
      // Versions older than 2000.5 are rejected.
      // If end of stream is reached then an EOFException will be thrown.
      if (strVersion.compareTo("2000.5") < 0) {
        throw new IOException();
      }

      // now read the topic name
      setTopicName(in.readUTF());
    }
    catch(IOException e) {
      // A null version means the very first readUTF failed, for example at end of stream. The
      // stream is then reported as the oldest version, "2000.1".
      if (strVersion == null) {
        strVersion = "2000.1";
      }
      // Any IOException, including the deliberate one thrown for an old version, is turned into a
      // single incompatible-version error.
      throw new IOException(prAccessor.getString("INCOMPATIBLE_VERSION") + strVersion);
    }
    catch (JMSException e) {
      // An invalid name is reported as an IOException because readObject cannot throw
      // JMSException.
      throw new IOException(e.getMessage());
    }
  }

  /**
   * This method is used to set the topic's name - synonymous to
   * calling setTopicName().
   *
   * This is required for usage by EJB specification...
   */
  public void setName(String name) throws JMSException {
    setTopicName(name);
  }

  /**
   * This method is used to return the topic's name - synonymous
   * to calling getTopicName()
   *
   * This is required for usage by EJB specification...
   */
  public String getName() throws JMSException {
    return getTopicName();
  }

  /**
   * This method is used to set the topic's name as a String.
   *
   * <br>
   *
   * <P> We use this instead of setTopicName when doing internal
   * SonicMQ setting of topic because this does no parameter
   * checking, and thus is more efficient.
   */
  protected void setNameOnly(String name)
  {
    // No error checking.
    m_topic = null;
    subjectString  = name;
  }

  /**
   * Return a hash code for Topic.
   *
   * Uses the calculation provided by progress.message.jimpl.Topic here.
   * If we have an m_topic member, we let it calculate the hashcode
   * otherwise we calculate a hashcode from the subjectString member.
   */
  public int hashCode()
  {
    // if we have an internal implementation member, use it to
    // get a hashcode for us.
    if (m_topic != null)
      return m_topic.hashCode();

    // If we have a subjectString with which to calculate a hashcode
    // use that to calculate one.
    if (subjectString != null)
      return subjectString.hashCode();

    // Otherwise we have no suitable data for calcuating one
    return super.hashCode();
  }

  /**
   * Compare an Object to this Topic for equality.
   *
   * If the Object is not of the same class, then we return false.
   *
   * If we have an m_topic member, then we call progress.message.jimpl.Topic's
   * equals method to determine its equality. If we don't have a
   * topic member, we compare the topic name strings.
   *
   * @return  True iff what is under question is "equivalent".
   */
  public boolean equals(Object obj)
  {
    // Equality is decided by m_topic when this object has one, and by the name string otherwise.
    // hashCode checks the same fields in the same order, so the two stay consistent.
    if (obj == null)
      return false;

    // are we comparing ourselves to ourselves.
    if (obj == this)
      return true;

    // obj MUST be the same class type as this one.
    if (!getClass().equals( obj.getClass() ) )
      return false;

    // If we have an internal implementation member, use that to
    // do the comparison.
    if (m_topic != null)
      return m_topic.equals( ((Topic)obj).m_topic);

    // Otherwise use the String subjectString fields to do the comparison
    if (subjectString != null ) {
      // When this side has no m_topic but the other side does, they are not equal, as in the reverse comparison.
      if (((Topic)obj).m_topic != null)
        return false;
      String sThis = subjectString;
      String sThat = ((Topic)obj).subjectString;
      return sThis.equals(sThat);
    }

    // Otherwise we have no suitable data for calcuating equality
    return super.equals(obj);
  }

}
