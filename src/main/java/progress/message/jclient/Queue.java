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
 * A Queue object encapsulates a provider-specific queue name.  The name is
 * specified by the client. <P>
 *
 * The Queue class provides the same methods as its implementation class,
 * progress.message.jimpl.Queue, and delegates to an instance of it. <P>
 *
 * A pattern similar to that used for ConnectionFactory is used here.  The
 * Queue class stores the name as a string.  The string is used to create an
 * internal implementation of queue. <P>
 *
 * Queues, like JMSConnections, need to be re-instantiated when they are
 * reconstituted by a JNDI server.
 *
 * @see    progress.message.jclient.ConnectionFactory
 * @see    progress.message.jclient.Topic
 */
public class Queue
    implements javax.jms.Queue, Referenceable, Serializable
{
  // Implementation class.
  progress.message.jimpl.Queue m_queue;

  /**
   * Globally ensure that objects from different versions are not used.
   */
  static final long serialVersionUID = -1391806422590113637L;

  /**
   * For serializable objects, the version ID of the release.
   */
  private static final String versionID = "5.0.2";

  /**
   * The Queue name in string format is used as a standin for
   * the protocol specific SubjectString object when the
   * Queue object is persisted as a JNDI object. This is also
   * used to create the internal implementation of this Queue object.
   */
  private String subjectString = null;

  /**
   * Create a Queue given a queue name.
   */
  public Queue(String queueName) throws JMSException
  {
    // The same name is kept in two places: m_queue backs the JMS behaviour, and subjectString is
    // what gets written to JNDI and to a serialized stream. Both must be set together.
    m_queue = new progress.message.jimpl.Queue(queueName, false);
    subjectString = queueName;
  }

  /**
   * Get the queue's name.
   *
   * [Via JMS 1.0, "the name is specified by the client".]
   */
  public String getQueueName() throws JMSException
  {
    // m_queue is null only after the no-argument constructor or setNameOnly has been used, so the
    // stored string is the only name there is.
    if (m_queue == null) {
      return subjectString;
    }
    // Once an implementation exists, its name is reported instead of subjectString.
    return m_queue.getQueueName();
  }

  /**
   * This method is used to set the queue's name.
   *
   * <br>
   *
   * [This is an extension to the JMS API. A new internal implementation
   * is created for the given name. To set only the name string, use the
   * SonicMQ - specific method: setNameOnly. ]
   */
  public void setQueueName(String name) throws JMSException {
    // A new implementation object is built before the string is stored. If the name is rejected
    // with a JMSException, both fields keep their old values.
    m_queue = new progress.message.jimpl.Queue(name, false);
    subjectString = name;
  }

  /**
   * The String representation of a queue.
   *
   * @return A String representing this queue.
   * @see progress.message.jclient.ConnectionFactory
   * @see progress.message.jclient.Topic
   */
  public String toString()
  {
    // This falls back to the raw name when no implementation exists. It may return null for a
    // Queue made with the no-argument constructor whose name was never set.
    if (m_queue == null) {
      return subjectString;
    }
    return m_queue.toString();
  }

  /**
   * Do nothing constructor to allow this object to be instantiated as part
   * of a JavaBeans standard JNDI server.
   */
  public Queue()
  {
  }

  /**
   * Return a usable Reference object for this object.
   *
   * The queue name and the version ID are stored as StringRefAddrs in a
   * Reference object. The Reference has its className set to be the
   * name of this class and names AdministeredObjectFactory as its factory.
   *
   * @return An Object which can be written to a JNDI server.
   */
  public Reference getReference() throws NamingException
  {
    // Only the name string and versionID go into the Reference. The implementation object is
    // rebuilt from the name when the factory recreates the Queue.
    Reference ref =
      new Reference(Queue.class.getName(),
                     new StringRefAddr("name", subjectString),
                     AdministeredObjectFactory.class.getName(),
                     null);
    // Only these two address types are stored. The name may be null for a Queue that was never
    // named.
    ref.add( new StringRefAddr("versionID", versionID) );
    return ref;
  }

  /**
   * Interface javax.io.Serializable, writeObject method. Here it
   * writes the version ID followed by the queue's name as a String.
   *
   * @param out     The stream to write data into from this object.
   * @throws IOException    An IOException occured while writing
   */
  private void writeObject(ObjectOutputStream out) throws IOException
  {
    // The version goes first because readObject must read and check it before it knows how to read
    // the name.
    out.writeUTF(versionID); // used by the reader to reject incompatible versions
    // writeUTF rejects a null string, so serializing a Queue whose name was never set fails here.
    out.writeUTF(subjectString);
  }

  /**
   * Interface javax.io.Serializable, readObject method. Here it
   * reads the version ID and the queue's name, and sets the name
   * using setQueueName.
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
    // The stream holds only the two strings, so m_queue is always rebuilt here through
    // setQueueName. This is true even for a Queue that was serialized after setNameOnly.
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

      // now read the queue name
      setQueueName(in.readUTF());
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
   * This method is used to set the queue's name - synonymous to
   * calling setQueueName().
   *
   * This is required for usage by EJB specification...
   */
  public void setName(String name) throws JMSException {
    // Like setQueueName, this builds a new implementation and throws JMSException for a name that
    // is rejected.
    setQueueName(name);
  }

  /**
   * This method is used to return the queue's name - synonymous
   * to calling getQueueName()
   *
   * This is required for usage by EJB specification...
   */
  public String getName() throws JMSException {
    // When there is no implementation this returns subjectString, so it returns null for a Queue
    // that was never named.
    return getQueueName();
  }

  /**
   * This method is used to set the queue's name as a String.
   *
   * <br>
   *
   * <P> We use this instead of setQueueName when doing internal
   * SonicMQ setting of queue because this does no parameter
   * checking, and thus is more efficient.
   */
  protected void setNameOnly(String name)
  {
    // No error checking.
    m_queue = null;
    // With m_queue cleared, getQueueName, toString, hashCode and equals all use subjectString.
    // DestinationFactory rebuilds an implementation from the name.
    subjectString  = name;
  }

  /**
   * Return a hash code for Queue.
   *
   * Uses the calculation provided by progress.message.jimpl.Queue here.
   * If we have an m_queue member, we let it calculate the hashcode
   * otherwise we calculate a hashcode from the subjectString member.
   */
  public int hashCode()
  {
    // if we have an internal implementation member, use it to
    // get a hashcode for us.
    if (m_queue != null)
      return m_queue.hashCode();

    // If we have a subjectString with which to calculate a hashcode
    // use that to calculate one.
    if (subjectString != null)
      return subjectString.hashCode();

    // Otherwise we have no suitable data for calcuating one
    return super.hashCode();
  }

  /**
   * Compare an Object to this Queue for equality.
   *
   * If the Object is not of the same class, then we return false.
   *
   * If we have an m_queue member, then we call progress.message.jimpl.Queue's
   * equals method to determine its equality. If we don't have a
   * queue member, we compare the queue name strings.
   *
   * @return  True iff what is under question is "equivalent".
   */
  public boolean equals(Object obj)
  {
    // Equality is decided by m_queue when this object has one, and by the name string otherwise.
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
    if (m_queue != null)
      return m_queue.equals( ((Queue)obj).m_queue);

    // Otherwise use the String subjectString fields to do the comparison
    if (subjectString != null ) {
      // When this side has no m_queue but the other side does, they are not equal, as in the reverse comparison.
      if (((Queue)obj).m_queue != null)
        return false;
      String sThis = subjectString;
      String sThat = ((Queue)obj).subjectString;
      // sThis is non-null here, and a null name on the other side gives false.
      return sThis.equals(sThat);
    }

    // Otherwise we have no suitable data for calcuating equality
    return super.equals(obj);
  }

}
