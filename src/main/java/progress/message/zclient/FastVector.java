package progress.message.zclient;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * An unsynchronized growable array whose count and data are open to its users, so that hot loops
 * can walk m_data[0..m_count) directly.
 */
public class FastVector implements Cloneable {
  /**
   * Only m_data[0..m_count) holds elements; a slot freed by a removal is set to null.
   */
  public Object[] m_data;
  public int m_count;

  public FastVector() {
    this(10);
  }

  public FastVector(int capacity) {
    // The capacity is at least 1 because addElement grows by doubling, and 0 doubled would stay 0.
    m_data = new Object[Math.max(capacity, 1)];
  }

  /** A new vector with the elements of other. */
  public FastVector(FastVector other) {
    // The copy's capacity is just other.m_count (at least 1), so its first add grows the array.
    this(other.m_count);
    System.arraycopy(other.m_data, 0, m_data, 0, other.m_count);
    m_count = other.m_count;
  }

  public final void addElement(Object o) {
    if (m_count == m_data.length) {
      // The capacity doubles, for example 10 to 20 to 40, so adding stays cheap on average.
      Object[] d = new Object[m_data.length * 2];
      System.arraycopy(m_data, 0, d, 0, m_count);
      m_data = d;
    }
    m_data[m_count++] = o;
  }

  public final void add(Object o) {
    addElement(o);
  }

  /** Adds every element of the other vector. */
  public final void append(FastVector other) {
    for (int i = 0; i < other.m_count; i++) {
      addElement(other.m_data[i]);
    }
  }

  public final int indexOf(Object o) {
    for (int i = 0; i < m_count; i++) {
      if (o == null ? m_data[i] == null : o.equals(m_data[i])) {
        return i;
      }
    }
    return -1;
  }

  /** The index of o at or after start, or -1. */
  public final int indexOf(Object o, int start) {
    // A negative start is taken as 0.
    for (int i = Math.max(start, 0); i < m_count; i++) {
      if (o == null ? m_data[i] == null : o.equals(m_data[i])) {
        return i;
      }
    }
    return -1;
  }

  public final Object elementAt(int i) {
    // Only the upper bound is checked here; a negative index fails on the array access itself.
    if (i >= m_count) {
      throw new ArrayIndexOutOfBoundsException(i + " >= " + m_count);
    }
    return m_data[i];
  }

  public final void removeElementAt(int i) {
    if (i >= m_count) {
      throw new ArrayIndexOutOfBoundsException(i + " >= " + m_count);
    }
    int moved = m_count - i - 1;
    if (moved > 0) {
      System.arraycopy(m_data, i + 1, m_data, i, moved);
    }
    // The freed last slot is cleared so the vector no longer refers to the removed element.
    m_data[--m_count] = null;
  }

  public final boolean removeElement(Object o) {
    int i = indexOf(o);
    if (i < 0) {
      return false;
    }
    removeElementAt(i);
    return true;
  }

  public final int size() {
    return m_count;
  }

  public final Object[] toArray() {
    Object[] ret = new Object[m_count];
    System.arraycopy(m_data, 0, ret, 0, m_count);
    return ret;
  }

  public final Enumeration elements() {
    return new Enumeration() {
      int m_next = 0;

      public boolean hasMoreElements() {
        // The enumeration reads the live count and array, so changes made while enumerating are
        // seen.
        return m_next < m_count;
      }

      public Object nextElement() {
        if (m_next >= m_count) {
          throw new NoSuchElementException();
        }
        return m_data[m_next++];
      }
    };
  }

  public Object clone() {
    // The clone keeps the same capacity but shares the element objects.
    FastVector v = new FastVector(m_data.length);
    System.arraycopy(m_data, 0, v.m_data, 0, m_count);
    v.m_count = m_count;
    return v;
  }
}
