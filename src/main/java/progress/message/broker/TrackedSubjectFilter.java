/*
 * Narrows a tracked subject down to a set of valid subject tracking ids, and throws EAssertFailure
 * for an untracked subject. Ids can also be removed from that set. protectedClone makes two
 * filters share one set and marks both, so a later removal on either one copies the set before
 * changing it.
 */
package progress.message.broker;

import java.util.Collection;
import java.util.HashSet;

import progress.message.util.EAssertFailure;
import progress.message.zclient.ISubject;
import progress.message.zclient.ISubjectFilter;

/**
 * A subject filter that restricts tracked subjects to a set of valid
 * subject tracking ids.
 */
public class TrackedSubjectFilter implements ISubjectFilter
{
    HashSet m_validSubjectIds;
    /**
     * Set once the id set may be shared with a clone; while it is true, each removal first works
     * on a fresh copy of the set.
     */
    private boolean m_protected = false;

    public TrackedSubjectFilter(HashSet validSubjectIds)
    {
        m_validSubjectIds = validSubjectIds;
    }

    private TrackedSubjectFilter(TrackedSubjectFilter filter)
    {
        m_validSubjectIds = filter.m_validSubjectIds;
    }

    public synchronized ISubject filter(ISubject s)
    {
        if(!s.hasSubjectTracking()) {
            throw new EAssertFailure("Unable to filter untracked subject");
        }
        return s.filterBySubjectTracking(m_validSubjectIds);
    }

    public synchronized Collection filterTrackingNums(ISubject s)
    {
        return m_validSubjectIds;
    }

  public synchronized void removeTrackingNum(ISubject s, short tracking)
  {
    if (m_validSubjectIds != null)
      {
        unprotect();
        // The short id is wrapped as a Short to match the set's entries; an id that is not present
        // leaves the set unchanged.
        m_validSubjectIds.remove(new Short(tracking));
      }
  }

  private final void unprotect()
  {
    if (m_protected)
      m_validSubjectIds = (HashSet) m_validSubjectIds.clone();
  }

  public short filterSize()
  {
    return (short)m_validSubjectIds.size();
  }

  public final synchronized ISubjectFilter protectedClone()
  {
    TrackedSubjectFilter ret = new TrackedSubjectFilter(this);
    ret.m_protected = true; // allows us to do copy on write
    ret.m_validSubjectIds = m_validSubjectIds;
    m_protected = true;
    return ret;
  }


}
