package progress.message.zclient;

class ReplyHandler implements IMessageHandler
{
  // What this does:
  // If the envelope is a reply envelope, look for any pending jobs its
  // assoc. with. If the operation is a request, grab its reply pushhback,
  // and if the operation is a solicitation, send the new reply.
  public void handleMessage(Session s, Envelope env)
  {
    try
    {
      if (!env.isReply())	// If not a reply, do nothing.
        return;

      Connection con = s.getConnection();

      // The tracking number is read as unsigned 32 bits, so -1 becomes 4294967295.
      long jid = env.getReplyTracking() & 0xffffffffl;
      Job j = con.getJob(jid);
      if (j instanceof Request)
      {
        // A request is removed from the job table before its reply is stored; a solicitation stays
        // registered, so later replies still reach it.
        con.removeJob(jid);
        ((Request)j).setReply(env);
      }
      else if (j instanceof Solicitation)
      {
        ((Solicitation)j).newReply(env);
      }
    }
    catch (ENoTrackingNum e)	// no tracking number, nothing to match
    {}
  }
} // ReplyHandler
