package progress.message.zclient;

import progress.message.client.EConnectionNotResumable;
import progress.message.client.EGeneralException;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.EInterrupted;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ETimeout;
import progress.message.msg.IMgram;

/**
 * Holds a single request, and is used to wait for the reply.
 */
public class Request extends Job implements IMgramEnqueuedToSendListener
{
  /** the low level reply pushback from the broker (null if not gotten yet) */
  private Envelope m_reply;
  /** the reply in mgram form */
  private IMgram m_replyMgram;
  /** the request in mgram form **/
  private IMgram m_requestMgram;
  /** resolves this job */
  private IJobResolver m_resolver;
  /** the low level request pushback from the broker */
  private Envelope m_request;
  /** if this request is tied to a guaranteed publication. **/
  private Publication m_guarPub;
  /**
   * whether a response to the request is pending
   */
  private boolean m_pendingResponse;
  /** whether this is an X-once request */

  private boolean m_xonce;

  /**
   * Constructor without request or resolver.
   */
  Request()
  {
    this(null, null);
  }

  /**
   * Constructor.
   * 
   * @param request
   *          the user's request
   * @param resolver
   *          resolves this job
   */
  Request(Envelope request, IJobResolver resolver)
  {
    m_resolver = resolver;
    m_request = request;

    if (m_request != null)
      m_requestMgram = m_request.getMgram();

    // Starting status; setReply and setReplyMgram set 0, enqueuedToSend sets 1, and join succeeds
    // only on 0.
    m_status = 3;
    debugName("Request");
  }

  /**
   * @see Job
   */
  public synchronized void resolve()
  {
    // Without a resolver this does nothing beyond debug output.
    if (m_resolver != null)
    {
      m_resolver.resolveJob(this);
      if (DEBUG)
        debug("Resolving Request: " + this + "(" + hashCode() + ")");
    }
    else
    {
      if (DEBUG)
        debug("Not resolving Request: " + this);
    }
  }

  /**
   * @return the user's request
   */
  public Envelope getRequest()
  {
    return (m_request);
  }

  /**
   * @return the reply envelope
   */
  Envelope getReply()
  {
    return (m_reply);
  }

  /**
   * @return the reply as a message
   */
  IMgram getReplyMgram()
  {
    return (m_replyMgram);
  }

  /**
   * Set the request in mgram form.
   * 
   * @param requestMgram
   *          the request message as a mgram
   */
  void setRequestMgram(IMgram requestMgram)
  {
    m_requestMgram = requestMgram;
  }

  /**
   * @return the request message as a mgram
   */
  IMgram getRequestMgram()
  {
    return (m_requestMgram);
  }

  /**
   * Tie this request to a guaranteed publication.
   * 
   * @param guarPub
   *          the guaranteed publication sent as the request
   */
  void setGuarPub(Publication guarPub)
  {
    m_guarPub = guarPub;
  }

  /**
   * Store the reply envelope and wake up waiters.
   */
  void setReply(Envelope reply)
  {
    if (DEBUG)
      debug("setReply: " + this + "(" + hashCode() + ")");
    // If a tied guaranteed publication is still running, finish it as well.
    if (m_guarPub != null)
    {
      // The publication's lock is released before this request's lock is taken, so the two are
      // never held together here.
      synchronized (m_guarPub)
      {
        // Only a tied publication that is still running is finished with status 0.
        if (m_guarPub.isRunning())
          m_guarPub.setStatus(0);
      }
    }
    synchronized (this)
    {
      // Status and reply are set under the same lock as notifyAll, so a woken waiter sees both.
      m_status = 0;
      m_reply = reply;
      notifyAll();
    }
  }

  /**
   * Store the reply mgram and wake up waiters.
   */
  void setReplyMgram(IMgram replyMgram)
  {
    if (DEBUG)
      debug("setReplyMgram: " + this + "(" + hashCode() + ")");
    // If a tied guaranteed publication is still running, finish it as well.
    if (m_guarPub != null)
    {
      synchronized (m_guarPub)
      {
        if (m_guarPub.isRunning())
          m_guarPub.setStatus(0);
      }
    }
    // Same as setReply, but for the mgram form; m_reply is left untouched.
    synchronized (this)
    {
      m_status = 0;
      m_replyMgram = replyMgram;
      notifyAll();
    }
  }

  /**
   * @see Job
   */
  public synchronized void join() throws EInterrupted, ENetworkFailure,
      ESecurityPolicyViolation, EGeneralException
  {
    // After the wait, status 0 returns and the listed negative codes map to specific exceptions;
    // any other status, including one still set when the wait ends, becomes ENetworkFailure code
    // 155.
    super.join();

    switch (m_status)
    {
    case -39 :
      throw new EConnectionNotResumable();
    case -17 :
      throw new EConnectionClosing();
    case -5 :
      throw new ENotConnected();
    case -3 :
      throw new EIntegrityCompromised();
    case 0 :
      return;
    default :
      throw new ENetworkFailure(155,
          SessionConfig.UNKNOWN_REQ_CODE + ": " + m_status);
    }
  }

  /**
   * @see Job
   */
  public void join(int seconds) throws EInterrupted, ETimeout, ENetworkFailure,
      ESecurityPolicyViolation, EGeneralException
  {
    // seconds * 1000 is computed in int, so seconds must not exceed 2147483.
    joinMillis(seconds * 1000);
  }

  /**
   * @see Job
   */
  synchronized void joinMillis(long millis) throws EInterrupted, ETimeout,
      ENetworkFailure, ESecurityPolicyViolation, EGeneralException
  {
    super.joinMillis(millis);

    // Keep this mapping in step with join().
    switch (m_status)
    {
    case -39 :
      throw new EConnectionNotResumable();
    case -17 :
      throw new EConnectionClosing();
    case -5 :
      throw new ENotConnected();
    case -3 :
      throw new EIntegrityCompromised();
    case 0 :
      return;
    default :
      throw new ENetworkFailure(155,
          SessionConfig.UNKNOWN_REQ_CODE + ": " + m_status);
    }
  }

  /**
   * @see Job
   */
  public void start()
  {
    // Nothing to do at the start.
  }

  /**
   * @see Job
   */
  public void suspend()
  {}

  /**
   * @see Job
   */
  public void cancel()
  {}

  /**
   * @see IMgramEnqueuedToSendListener
   */
  public void enqueuedToSend(IMgram m)
  {
    // Marks the request as enqueued to send; only status 0 counts as done.
    setStatus(1);
  }

  /**
   * set whether the request is pending a response
   */
  public void setPendingResponse(boolean pendingResponse)
  {
    m_pendingResponse = pendingResponse;
  }

  /**
   * find out is a response to the request is pending
   * 
   * @return true if the request has been sent, but the response has not yet
   *         been received
   */
  public boolean getPendingResponse()
  {
    return m_pendingResponse;
  }

  /**
   * set that the request should be treated as a X-once request
   */
  public void setXonce(boolean xonce)
  {
    m_xonce = xonce;
  }

  /**
   * @return true if this request is supposed to be treated as a X-once request
   */
  public boolean getXonce()
  {
    return m_xonce;
  }

  /*
   * This method is used to return information about the request being waited on
   * by this request's Job thread.
   * 
   * @return String with the tracking numbers, subject, etc. filled in.
   * 
   * @see progress.message.zclient.Job
   */
  protected String getDiagnosticThreadInfo()
  {
    // Each lookup has its own try block, so a failing one, for example with no request mgram,
    // keeps its default of -1 or "<unknown>" without hiding the others.
    long rtracking = -1;
    long gtracking = -1;
    String subject = "<unknown>";

    try
    {
      // The reply tracking number is shown as unsigned 32 bits.
      rtracking = m_requestMgram.getReplySubject().getSubjectTracking() & 0xffffffffL;
    }
    catch (Exception e)
    {
    }

    try
    {
      gtracking = m_requestMgram.getGuarenteedTrackingNum();
    }
    catch (Exception e)
    {
    }

    try
    {
      subject = m_requestMgram.getSubject().getSubjectString();
    }
    catch (Exception e)
    {
    }

    return "Request: subject " + subject + ", request " + rtracking + ", guar "
        + gtracking;
  } // getDiagnosticThreadInfo()
} // class Request
