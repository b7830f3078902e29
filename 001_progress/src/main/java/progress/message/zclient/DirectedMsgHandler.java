package progress.message.zclient;

/**
 * The handler of the messages directed to one connection: the replies to its requests and
 * solicitations (bound on the connection's directed subject), and the notices it binds further.
 */
class DirectedMsgHandler extends MessageHandler {
  DirectedMsgHandler(boolean noThread) {
    super(new ReplyHandler(), false, noThread);
  }
}
