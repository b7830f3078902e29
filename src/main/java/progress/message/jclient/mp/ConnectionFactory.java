package progress.message.jclient.mp;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

/**
 * Base of the managed client connection factories: holds the wrapped jclient factory (cf) and
 * the adaptive pacing settings copied into each connection it creates. As the object factory
 * named in their References, it rebuilds a queue or topic managed factory from JNDI.
 */
public class ConnectionFactory implements java.io.Serializable, javax.naming.spi.ObjectFactory
{
  private static final long serialVersionUID = 1L;

  /**
   * Reference address types. getObjectInstance matches on these exact strings, so changing them
   * breaks references already bound in JNDI.
   */
  static final String ADAPTIVE_PACING = "mpAdaptivePacing";
  static final String ADAPTIVE_PACING_BATCH_SIZE = "mpAdaptivePacingBatchSize";
  static final String ADAPTIVE_PACING_TIMER = "mpAdaptivePacingTimer";

  /** The wrapped factory; null when none was set. */
  protected progress.message.jclient.ConnectionFactory cf = null;

  private boolean adaptivePacing = false;
  /**
   * Defaults are a batch of 10 and a timer of 1 second.
   */
  private int adaptivePacingBatchSize = 10;
  private int adaptivePacingTimer = 1;

  public ConnectionFactory()
  {
  }

  /** A managed connection with the factory's default user. */
  public javax.jms.Connection createConnection() throws JMSException
  {
    return createConnection(getDefaultUser(), getDefaultPassword());
  }

  /** A managed connection wrapping one of the wrapped factory, with this factory's pacing settings. */
  public javax.jms.Connection createConnection(String userid, String password) throws JMSException
  {
    // Without a wrapped factory, null is returned instead of throwing.
    if (cf == null) return null;
    progress.message.mpi.Connection connection =
        new progress.message.mpi.Connection(cf.createConnection(userid, password), getConnectID());
    // The values are copied at creation, so later changes to this factory do not reach connections
    // already made.
    connection.setAdaptivePacing(getAdaptivePacing());
    connection.setAdaptivePacingBatchSize(getAdaptivePacingBatchSize());
    connection.setAdaptivePacingTimer(getAdaptivePacingTimer());
    return connection;
  }

  public String getDefaultUser()
  {
    return cf == null ? null : cf.getDefaultUser();
  }

  public String getDefaultPassword()
  {
    return cf == null ? null : cf.getDefaultPassword();
  }

  public String getConnectID()
  {
    return cf == null ? null : cf.getConnectID();
  }

  public void setAdaptivePacing(boolean enable)
  {
    adaptivePacing = enable;
  }

  public boolean getAdaptivePacing()
  {
    return adaptivePacing;
  }

  public void setAdaptivePacingBatchSize(int batchSize) throws JMSException
  {
    // Zero or negative sizes are rejected, and the old value is kept.
    if (batchSize < 1)
      throw new JMSException("Adaptive pacing batch size must be at least 1: " + batchSize);
    adaptivePacingBatchSize = batchSize;
  }

  public int getAdaptivePacingBatchSize()
  {
    return adaptivePacingBatchSize;
  }

  /** The pacing timer in seconds; 0 commits on the batch size only. */
  public void setAdaptivePacingTimer(int seconds) throws JMSException
  {
    if (seconds < 0)
      throw new JMSException("Adaptive pacing timer must not be negative: " + seconds);
    adaptivePacingTimer = seconds;
  }

  public int getAdaptivePacingTimer()
  {
    return adaptivePacingTimer;
  }

  /** Copies the wrapped factory's settings and this factory's pacing settings into mpRef. */
  protected void addWrappedReferences(Reference wrappedRef, Reference mpRef)
  {
    // Stored under its own type so getObjectInstance can rebuild the wrapped class. Rebuilding
    // drops this address again.
    mpRef.add(new StringRefAddr("wrappedClassName", wrappedRef.getClassName()));
    Enumeration addrs = wrappedRef.getAll();
    while (addrs.hasMoreElements())
      mpRef.add((RefAddr) addrs.nextElement());
    mpRef.add(new StringRefAddr(ADAPTIVE_PACING, String.valueOf(adaptivePacing)));
    mpRef.add(new StringRefAddr(ADAPTIVE_PACING_BATCH_SIZE, String.valueOf(adaptivePacingBatchSize)));
    mpRef.add(new StringRefAddr(ADAPTIVE_PACING_TIMER, String.valueOf(adaptivePacingTimer)));
  }

  /** Rebuilds a managed factory from a Reference made by getReference; null for other objects. */
  public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable env) throws Exception
  {
    if (!(obj instanceof Reference))
      return null;
    Reference ref = (Reference) obj;
    ConnectionFactory mp;
    // Any other class name yields null, the ObjectFactory convention for a reference this factory
    // does not handle.
    if (ref.getClassName().equals(QueueConnectionFactory.class.getName()))
      mp = new QueueConnectionFactory();
    else if (ref.getClassName().equals(TopicConnectionFactory.class.getName()))
      mp = new TopicConnectionFactory();
    else
      return null;
    RefAddr wrappedClass = ref.get("wrappedClassName");
    // A reference without the wrapped class name cannot be rebuilt.
    if (wrappedClass == null)
      return null;
    Reference wrapped = new Reference((String) wrappedClass.getContent(),
        progress.message.jclient.AdministeredObjectFactory.class.getName(), null);
    Enumeration addrs = ref.getAll();
    while (addrs.hasMoreElements())
    {
      RefAddr a = (RefAddr) addrs.nextElement();
      String t = a.getType();
      // Pacing addresses go to the managed factory, and all others except the class name go to the
      // wrapped reference. A bad number throws from parseInt or from the setter.
      if (t.equals(ADAPTIVE_PACING))
        mp.setAdaptivePacing(Boolean.valueOf((String) a.getContent()).booleanValue());
      else if (t.equals(ADAPTIVE_PACING_BATCH_SIZE))
        mp.setAdaptivePacingBatchSize(Integer.parseInt((String) a.getContent()));
      else if (t.equals(ADAPTIVE_PACING_TIMER))
        mp.setAdaptivePacingTimer(Integer.parseInt((String) a.getContent()));
      else if (!t.equals("wrappedClassName"))
        wrapped.add(a);
    }
    // If the jclient factory returns null, cf stays null and createConnection then returns null.
    mp.cf = (progress.message.jclient.ConnectionFactory)
        new progress.message.jclient.AdministeredObjectFactory().getObjectInstance(wrapped, name, nameCtx, env);
    return mp;
  }
}
