package progress.message.zclient;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

/**
 * the quality of protection class
 */
public class QOP implements IQop, ISubjectMatchObject, Serializable
{
  /** the actual protection level **/
  private short m_qop;

  /**
   * a 16 bit unsigned value so really an unsigned int
   * 
   * @param qop
   *          the protection level
   */
  public QOP(int qop)
  {
    // The cast keeps the low 16 bits, so 65535 is stored as -1; read it back as unsigned with
    // getProtection() & 0xFFFF.
    m_qop = (short) qop;
  }

  /** @see IQop */
  public short getProtection()
  {
    return (m_qop);
  }

  /** @see IQop */
  public short setProtection(short qop)
  {
    // Returns the previous level.
    short lastQop = m_qop;
    m_qop = qop;
    return (lastQop);
  }

  /**
   * @param qop
   *          the QOP to compare
   * @return true if qop is the same as this qop
   */
  public boolean equals(short qop)
  {
    // This overloads equals with a short argument; it does not override equals(Object).
    return (m_qop == qop);
  }

  /**
   * Records this QOP for the subject in the search results.
   * 
   * @param subject
   *          the subject involved
   * @param result
   *          the object accumulating states of involved objects in the matching
   *          process.
   */
  final public void prefixMatch(ISubject subject, SearchResults result)
  {
    result.setQOP(subject, this);
  }

  /**
   * A QOP object has no local effect.
   * 
   * @return false
   */
  final public boolean localEffect()
  {
    return (false);
  }

  /** @see ISubjectMatchObject */
  public void serialize(DataOutput dos) throws IOException
  {
    // Writes exactly two bytes; unserialize reads them back with readShort, so every value
    // round-trips unchanged.
    dos.writeShort(getProtection());
  }

  /** @see ISubjectMatchObject */
  public static QOP unserialize(DataInput dis) throws IOException
  {
    return (new QOP(dis.readShort()));
  }

  /**
   * A QOP object is not batchable.
   */
  public boolean isBatchable()
  {
    return (false);
  }

  /**
   * A QOP object is not atomically batchable.
   * 
   * @param batchAtomicIfNonDurable
   *          is irrelevant since the QOP object is not even batchable.
   * @return false
   */
  public boolean isBatchAtomic(boolean batchAtomicIfNonDurable)
  {
    return (false);
  }
}
