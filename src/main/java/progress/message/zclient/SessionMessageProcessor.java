package progress.message.zclient;

/**
 * A thread of a message handler: it hands the handler's queued envelopes to their handlers, one
 * after the other.
 */
class SessionMessageProcessor extends DebugThread {
  /**
   * The handler whose queued work this thread runs; several processors can share one handler.
   */
  private final MessageHandler m_handler;
  /**
   * Passed to doNextWorkItem, which may use it to tell this thread's work apart from other
   * threads'.
   */
  private final int m_threadId;

  SessionMessageProcessor(MessageHandler handler, int threadId, String name) {
    super(name);
    m_handler = handler;
    m_threadId = threadId;
    // A daemon thread, so a processor idle between items does not keep the JVM from exiting.
    setDaemon(true);
  }

  public void threadMain() throws Exception {
    try {
      while (!isShuttingDown()) {
        // The loop runs one item per pass, so the shutdown flag is seen only between items.
        m_handler.doNextWorkItem(m_threadId);
      }
    } catch (InterruptedException e) {
      // shut down
    }
  }
}
