package progress.message.zclient;

/**
 * The handler of the messages directed to one connection: the replies to its requests and
 * solicitations (bound on the connection's directed subject), and the notices it binds further.
 */
class DirectedMsgHandler extends MessageHandler {
  DirectedMsgHandler(boolean noThread) {
    super(new Handler(), false, noThread);
  }

  /**
   * Replies go to the requests and solicitations they answer; any other message directed to the
   * connection goes, without its directing prefix, to the handlers bound to its subject.
   */
  private static final class Handler implements IMessageHandler {
    private final ReplyHandler m_replies = new ReplyHandler();

    public void handleMessage(Session s, Envelope env) {
      // Replies are answered here and are never redispatched.
      if (env.isReply()) {
        m_replies.handleMessage(s, env);
        return;
      }
      Message m = env.getMessage();
      // The directing prefix is removed so the sorter matches the subject the handlers were bound
      // to.
      m.setSubject(m.getSubject().unDirect());
      s.getConnection().getMsgSorter().redispatch(env);
    }
  }
}
