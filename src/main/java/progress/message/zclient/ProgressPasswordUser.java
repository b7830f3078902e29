package progress.message.zclient;

import java.security.MessageDigest;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Vector;

import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;

/**
 * Support class, represents a Communication User, which is authenticated
 * against username/password authentication only!
 * 
 * @see progress.message.zclient.ProgressPrincipal
 * @see java.security.Principal
 * @see java.security.acl.Group
 */
public final class ProgressPasswordUser extends ProgressPrincipal
{

  /**
   * Loaded by name on first use and cached in m_shaClass; it must implement ISHA and have an
   * accessible no-argument constructor, or hashing fails with EAssertFailure.
   */
  private static final String SHA_CLASS = "progress.message.crypto.SHA";
  static private Class m_shaClass = null;

  private String m_username;
  private String m_routingNodeName;
  private byte[] m_passwordHash;
  private short m_logOperation;
  private Vector m_groups;
  /**
   * Set only by the delayHash constructor; the hash is derived from it on the first getTestPattern
   * call.
   */
  private String m_clearPassword;

  // List of external groups of this user.
  private ArrayList m_externalGroups;

  /**
   * Stored in m_logOperation: DB_CTOR for users built from a stored hash, OTHER_CTOR for users
   * built from a clear password; ProgressGroup sets GROUP_ADD and GROUP_DELETE.
   */
  public final static short DB_CTOR = 0;
  public final static short OTHER_CTOR = 1;
  public final static short GROUP_ADD = 2;
  public final static short GROUP_DELETE = 3;

  /**
   * Constructor (Don't create ProgressPasswordUser objects; let the message
   * service do this).. Construct an object to represent a new user.
   * 
   * @param username
   *          java.lang.String
   * @param clear_password
   *          java.lang.String
   */
  public ProgressPasswordUser(String username, String clear_password)
  {
    super(DebugState.GLOBAL_DEBUG_ON ? "ProgressPasswordUser" : null);
    m_username = username;
    m_passwordHash = doSHA(clear_password);
    m_logOperation = OTHER_CTOR;
    m_groups = new Vector();
    m_routingNodeName = null;
    m_isInternalUser = true;
  }

  /**
   * Constructor (Don't create ProgressPasswordUser objects; let the message
   * service do this). Construct an object to represent a new user.
   * 
   * @param username
   *          java.lang.String
   * @param clear_password
   *          java.lang.String
   * @param delayHash
   *          boolean
   */
  public ProgressPasswordUser(String username, String clear_password,
      boolean delayHash)
  {
    super(DebugState.GLOBAL_DEBUG_ON ? "ProgressPasswordUser" : null);
    m_username = username;
    m_logOperation = OTHER_CTOR;
    m_groups = new Vector();
    m_routingNodeName = null;
    // With delayHash the hash stays null until getTestPattern computes it.
    if (delayHash)
    {
      m_clearPassword = clear_password;
    }
    else
    {
      m_passwordHash = doSHA(clear_password);
    }
    m_isInternalUser = true;
  }

  /**
   * Constructor (Don't create ProgressPasswordUser objects; let the message
   * service do this). Construct an object to represent an existing user.
   * 
   * @param username
   *          java.lang.String
   * @param password_hash
   *          byte[]
   */
  public ProgressPasswordUser(String username, byte[] password_hash)
  {
    super(DebugState.GLOBAL_DEBUG_ON ? "ProgressPasswordUser" : null);
    m_username = username;
    m_passwordHash = password_hash;
    m_logOperation = DB_CTOR;
    m_groups = new Vector();
    m_routingNodeName = null;
    m_isInternalUser = true;
  }

  /**
   * Equality and hashCode go by user name only; password hash, groups and routing node are
   * ignored.
   */
  public boolean equals(Object another)
  {
    if (DEBUG) debug("in equals(...)");
    if ((another instanceof ProgressPasswordUser)
        && (m_username.equals(((ProgressPasswordUser) another).getName())))
    {
      return (true);
    }
    return (false);
  }

  public String toString()
  {
    if (DEBUG) debug("in toString()");
    String str = prAccessor.getString("STR188");
    Object [] args = new Object[2];
    args[0] = m_username;
    args[1] = Integer.toString(m_logOperation);
    return (MessageFormat.format(str, args));
  }

  public String getName()
  {
    if (DEBUG) debug("in getName()");
    return (m_username);
  }

  public String getRoutingNodeName()
  {
    return (m_routingNodeName);
  }

  public void setRoutingNodeName(String routingNodeName)
  {
    m_routingNodeName = routingNodeName;
  }

  public final void setExternalGroups(ArrayList externalGroups)
  {
    m_externalGroups = externalGroups;
  }

  public final ArrayList getExternalGroups()
  {
    return (m_externalGroups);
  }


  public int hashCode()
  {
    if (DEBUG) debug("in hashCode()");
    return (m_username.hashCode());
  }

  /**
   * Returns the password hash, computing it first if hashing was delayed.
   */
  public byte[] getTestPattern()
  {
    // An already set hash always wins; setPasswordHash(null) makes the next call rehash the kept
    // clear password, if any.
    if (m_passwordHash == null && m_clearPassword != null)
    {
      m_passwordHash = doSHA(m_clearPassword);
    }
    return (m_passwordHash);
  }

  public void setPasswordHash(byte hash[])
  {
    m_passwordHash = hash;
  }

  public short getlogOperation()
  {
    return (m_logOperation);
  }

  public void setlogOperation(short state_indicator)
  {
    m_logOperation = state_indicator;
  }

  /**
   * Authenticates the user against a plain text password by running a SHA
   * hashing algorithm against the password.
   * 
   * @return boolean
   * 
   * @param plainTextPassword
   *          java.lang.String
   */
  public boolean authenticate(String plainTextPassword)
  {
    // The supplied password is hashed the same way and compared byte by byte with the stored hash,
    // which is computed first if hashing was delayed.
    byte[] hash = doSHA(plainTextPassword);
    byte[] expected = getTestPattern();
    return MessageDigest.isEqual(hash, expected);
  }

  public Vector getGroups()
  {
    // Returns the live vector, not a copy.
    return (m_groups);
  }

  public void addGroup(ProgressGroup g)
  {
    m_groups.addElement(g);
  }

  public void removeGroup(ProgressGroup g)
  {
    m_groups.removeElement(g);
  }

  private byte[] doSHA(String in)
  {
    byte[] hash = null;

    try
    {
      // The lazy load is shared by both doSHA overloads; each call uses a fresh ISHA instance.
      if (m_shaClass == null)
      {
        m_shaClass = Class.forName(SHA_CLASS);
      }
      ISHA sha = (ISHA) m_shaClass.newInstance();
      sha.add(in);
      hash = sha.digest();
    }
    catch (Exception e)
    {
      // Any failure to load, create or run the digest becomes an EAssertFailure carrying the
      // exception text.
      String str = prAccessor.getString("STR189");
      String [] args = new String[1];
      args[0] = e.toString();
      throw new EAssertFailure ( MessageFormat.format(str,args)
      );

    }

    return hash;
  }

  /**
   * Static byte[] variant, with the same loading and error handling as the String form.
   */
  static public byte[] doSHA(byte[] in)
  {
    byte[] hash = null;

    try
    {
      if (m_shaClass == null)
      {
        m_shaClass = Class.forName(SHA_CLASS);
      }
      ISHA sha = (ISHA) m_shaClass.newInstance();

      sha.add(in);
      hash = sha.digest();
    }
    catch (Exception e)
    {
      String str = prAccessor.getString("STR189");
      String [] args = new String[1];
      args[0] = e.toString();
      throw new EAssertFailure ( MessageFormat.format(str,args)
      );
    }

    return hash;
  }

}
