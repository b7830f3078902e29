package progress.message.zclient;

import java.text.MessageFormat;

import progress.message.util.EAssertFailure;

/** A class that keeps track of the amount of space messages take up in a 
 * priority queue and allows the caller to determine if adding a message to 
 * the queue would exceed limits for its priority.  There can be 11 thresholds
 * associated with a priority queue.  There is a normal, low to high, threshold
 * associated with each of the 10 normal priorities.  There is one high
 * threshold for high priority messages.  During a non-urgent enqueue, the
 * normal threshold of the message's priority is compared against the current
 * size of the queue and if an enqueue is not allowed because a threshold would
 * be crossed then false is returned.  An enqueue is allowed if the size is 0.
 *
 * Urgent messages are a special case.  There is only one high threshold
 * that applies to urgent messages.  An urgent enqueue is allowed if the
 * current size of the queue is 0, if the size of the urgent messages after
 * adding is not greater than the high threshold, or if the total size after
 * adding stays within the highest normal threshold.
 *
 * The limiter keeps a minPriority that all enqueued requests in a queue must
 * have and reports changes of it to the quencher.  minPriority may be raised
 * or lowered by more than one priority at once if appropriate.
 */

public final class PrioQueueLimiter implements IPrioQueueLimiter
{

  // An enqueue will also be allowed if total size of priority queue is 0.
  public final int[] m_normStopSize = new int[10];
  /**
   * Start sizes sit restartThreshold below the matching stop sizes, so a stopped priority is
   * readmitted only after the queue drains past that gap.
   */
  public final int[] m_normStartSize =
                                  new int[10];
  /**
   * Bytes of every queued message, urgent ones included; m_hiSize counts only priority 10.
   */
  public int m_normSize;

  public final int m_hiStopSize;
  public final int m_hiStartSize;
  public int m_hiSize;

  /**
   * 0 admits all priorities, 10 admits only urgent messages, 11 admits nothing.
   */
  public int m_minPriority = 0;

  public IQuencher m_quencher;

  private boolean m_sizeError;

  /** Builder for a priority queue limiter.  It is constructed like this
   * so PrioQueueLimiter construction can complete all at once and part
   * of the logic can be done prior to limiter construction.
   */
  public static class Builder
  {
    static final int MIN_RESTART_THRESHOLD = 500;
    static final int MIN_RESERVED_MULTIPLIER = 2;
    static final int MIN_HIGH_LIMIT_MULTIPLIER = 2;
    /**
     * A norm limit of at least 15 reserved keeps the priority 0 stop size, normLimit - 9 *
     * reserved, at 6 reserved or more, so its start size stays positive.
     */
    static final int MIN_NORM_LIMIT_MULTIPLIER = 15;
    static final String PARAMETER_CHANGED_PATTERN =
      "{0} too small: {1}.  Increasing to {2}.";

    public Builder()
    {
      this(
        new Callback()
        {
          public void restartThresholdChanged(int old, int current)
          {
            logParameterChange("restartThreshold", old, current);
          }
          public void reservedChanged(int old, int current)
          {
            logParameterChange("reserved", old, current);
          }
          public void highLimitChanged(int old, int current)
          {
            logParameterChange("highLimit", old, current);
          }
          public void normLimitChanged(int old, int current)
          {
            logParameterChange("normLimit", old, current);
          }
        }
      );
    }

    public Builder(Callback cb)
    {
      this.cb = cb;
    }

    public Builder normLimit(int val)
    {
      normLimit = val;
      return this;
    }

    public Builder reserved(int val)
    {
      reserved = val;
      return this;
    }

    public Builder highLimit(int val)
    {
      highLimit = val;
      return this;
    }

    public Builder restartThreshold(int val)
    {
      restartThreshold = val;
      return this;
    }

    public PrioQueueLimiter build(IQuencher quencher)
    {
      // Parameters are corrected on the builder itself, so the getters afterwards report the
      // values the limiter was built with.
      adjustParameters();
      return new PrioQueueLimiter(this, quencher);
    }

    public int getNormLimit()
    {
      return normLimit;
    }

    public int getReserved()
    {
      return reserved;
    }

    public int getHighLimit()
    {
      return highLimit;
    }

    public int getRestartThreshold()
    {
      return restartThreshold;
    }

    // 0 should mean use default and negative is a config error
    // check for this case and use default values for it.
    // Additionally restart threshold must be at least as large as
    // MIN_RESTART_THRESHOLD.
    // If restartThreshold increased, must make sure multiplier
    // constraints still hold and impose them if necessary.
    private void adjustParameters()
    {
      // Order matters: each floor is a multiple of the value adjusted before it, so
      // restartThreshold must be final before reserved, and reserved before both limits.
      adjustRestartThreshold();
      adjustReserved();
      adjustHighLimit();
      adjustNormLimit();
    }

    private void adjustRestartThreshold()
    {
      // Zero or negative takes the floor silently; only a positive value below the floor is
      // reported through the callback. The other adjust methods follow the same rule.
      if (restartThreshold <= 0)
      {
        restartThreshold = MIN_RESTART_THRESHOLD;
      }
      else if (restartThreshold < MIN_RESTART_THRESHOLD)
      {
        int old = restartThreshold;
        restartThreshold = MIN_RESTART_THRESHOLD;
        cb.restartThresholdChanged(old, restartThreshold);
      }
    }
    
    private void adjustReserved()
    {
      if (reserved <= 0)
      {
        reserved = restartThreshold * MIN_RESERVED_MULTIPLIER;
      }
      else if (reserved < restartThreshold * MIN_RESERVED_MULTIPLIER)
      {
        int old = reserved;
        reserved = restartThreshold * MIN_RESERVED_MULTIPLIER;
        cb.reservedChanged(old, reserved);
      }
    }

    private void adjustHighLimit()
    {
      if (highLimit <= 0)
      {
        highLimit = reserved * MIN_HIGH_LIMIT_MULTIPLIER;
      }
      else if (highLimit < reserved * MIN_HIGH_LIMIT_MULTIPLIER)
      {
        int old = highLimit;
        highLimit = reserved * MIN_HIGH_LIMIT_MULTIPLIER;
        cb.highLimitChanged(old, highLimit);
      }
    }

    private void adjustNormLimit()
    {
      // With restartThreshold 500 the defaults become reserved 1000, highLimit 2000 and normLimit
      // 15000.
      if (normLimit <= 0)
      {
        normLimit = reserved * MIN_NORM_LIMIT_MULTIPLIER;
      }
      else if (normLimit < reserved * MIN_NORM_LIMIT_MULTIPLIER)
      {
        int old = normLimit;
        normLimit = reserved * MIN_NORM_LIMIT_MULTIPLIER;
        cb.normLimitChanged(old, normLimit);
      }
    }

    public interface Callback
    {
      public void normLimitChanged(int old, int current);
      public void reservedChanged(int old, int current);
      public void highLimitChanged(int old, int current);
      public void restartThresholdChanged(int old, int current);
    }

    protected int restartThreshold;
    protected int reserved;
    protected int highLimit;
    protected int normLimit;
    protected Callback cb;

    private static void logParameterChange(String item, int old, int current)
    {
      SessionConfig.logMessage(
          MessageFormat.format(PARAMETER_CHANGED_PATTERN,
            item, new Integer(old), new Integer(current)),
          SessionConfig.getLevelWarning());
    }
  }

  private PrioQueueLimiter(Builder b, IQuencher quencher)
  {
    for (int p = 0; p < 10; ++p)
    {
      // Each lower priority stops reserved bytes earlier. With normLimit 15000, reserved 1000 and
      // restartThreshold 500, priority 9 stops at 15000 and restarts at 14500; priority 0 stops at
      // 6000 and restarts at 5500.
      m_normStopSize[p] =
          b.normLimit - (9 - p) *
           b.reserved;
      m_normStartSize[p] =
        m_normStopSize[p] - b.restartThreshold;
    }

    m_hiStopSize = b.highLimit;
    // With the defaults the urgent stop is 2000 and its start is 1500.
    m_hiStartSize = m_hiStopSize - b.restartThreshold;

    m_quencher = quencher;
  }

  /** Add a message with given size to queue.  Adjust minPriority
   * to exclude priorities that are now over the stop limit.
   * @param size the size of the message to add
   * @param priority the priority of the message being added
   * */

  public void add(int size, int priority)
  {
    // updateSize must run first so thresholds are checked against the new size; the sign of size
    // decides whether priorities are stopped or readmitted.
    updateSize(size, priority);
    updateMinPriority(size);
  }

  /** Update size of queue after a message is enqueued or dequeued,
   * without changing minPriority.  A negative size is a dequeue.
   */

  public void updateSize(int size, int priority)
  {
    m_normSize += size;

    // Urgent bytes are counted twice: once in m_normSize and once in m_hiSize.
    if (priority == 10)
    {
      m_hiSize += size;
    }

    if (m_normSize < 0 || m_hiSize < 0)
    {
      // Outside the broker a negative size is fatal; inside it, it is logged once and the counters
      // stay negative.
      if (!SessionConfig.IN_BROKER)
      {
        throw new EAssertFailure("negative queue size");
      }
      else
      {
        if (!m_sizeError)
        {
          SessionConfig.logMessage("Negative queue size: " + size +
              " " + m_normStopSize[9],
              SessionConfig.getLevelWarning());
          // if it goes negative, it probably goes negative often.  Only get one.
          m_sizeError = true;
        }
      }
    }
  }

  /** update minPriority (without modifying size)
   * check watermark levels and update to exclude priorities if appropriate
   * On a dequeue, size is reduced so we need to check if we can
   * include normal priorities again.  On an enqueue we need to check if
   * we must stop priorities since size is larger.
   */

  public void updateMinPriority(int size)
  {
    // Priorities 0-9 are normal, 10 is urgent; a minimum of 11 stops all.
    int newMinPrio = m_minPriority;
    // A positive size only raises the minimum; zero or a negative size only lowers it.
    if (size > 0)
    {
      // A priority stops once the size reaches its stop size, so equality already stops it.
      while (newMinPrio <= 9 &&
              m_normStopSize[newMinPrio] <= m_normSize)
      {
        ++newMinPrio;
      }
  
      // Urgent stops only after every normal priority has stopped and the urgent bytes reach the
      // high stop size.
      if (newMinPrio == 10
          && m_hiSize >= m_hiStopSize)
        ++newMinPrio;
    }
    else
    {
      // Leaving 11 needs urgent bytes below the high start size or total bytes below the priority
      // 9 start size.
      if (newMinPrio == 11 &&
          (m_hiSize < m_hiStartSize || m_normSize <
           m_normStartSize[9]))
        --newMinPrio;

      // When still at 11, normal priorities are not reconsidered.
      if (newMinPrio <= 10)
      {
        // Readmits each lower priority whose start size is above the current size; one dequeue may
        // lower the minimum by several steps.
        while (newMinPrio > 0 && m_normStartSize[newMinPrio - 1] > m_normSize)
          --newMinPrio;
      }
    }

    // The quencher hears only actual changes.
    if (newMinPrio != m_minPriority)
    {
      m_minPriority = newMinPrio;
      m_quencher.setMinEnqueuePriority(m_minPriority);
    }
  }

   /** Return true if adding a message with provided size and
    * priority to the queue would not exceed limits 
    */

  public boolean hasRoom(int size, int priority)
  {
    // Urgent is admitted if it fits under the high stop, the queue is empty, or the total fits
    // under the priority 9 stop. For any priority an empty queue admits one message of any size.
    if (priority == 10)
      return m_hiSize + size <= m_hiStopSize ||
              m_normSize == 0 ||
            m_normSize + size <=
              m_normStopSize[9];
    else if (priority <= 9)
      return m_normSize == 0 ||
        m_normSize + size <= m_normStopSize[priority];
    // Priorities above 10 are never refused.
    return true;
  }

  /** Reset the state of the limiter to match a newly constructed queue
   * with no messages.
   */

  public void reset()
  {
    m_normSize = 0;
    m_hiSize = 0;
    // The quencher is notified only when the minimum was not already 0.
    if (m_minPriority != 0)
    {
      m_minPriority = 0;
      m_quencher.setMinEnqueuePriority(m_minPriority);
    }
  }

  /** Return current size of a priority queue */

public int size()
  {
    return m_normSize;
  }

  // Set the min priority directly, without notifying the quencher.

  public void resetMinPriority(int prior)
  {
    // No range check is done; later updateMinPriority calls start from this value.
    m_minPriority = prior;
  }

}
